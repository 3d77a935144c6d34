/** Stand-in for the maker's banking library: a licence key with its downloaded licence file content, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

@Entity
@javax.persistence.Table(name = "app_license")
public class License {

    @Id
    private String id;
    @Lob
    private byte[] content;

    public static License findById(String id) {
        return id == null ? null : DB.find(License.class, id);
    }

    public void save() {
        DB.save(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
