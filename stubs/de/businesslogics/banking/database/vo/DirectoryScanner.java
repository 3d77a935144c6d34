/** Stand-in for the maker's banking library: a directory watched for order files to send, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_directory_scanner")
public class DirectoryScanner {

    @ManyToOne private BankSettings bank;
    private String directory;
    @Id private Integer id;
    private String orderOrFileType;

    public BankSettings getBank() {
        return bank;
    }

    public String getDirectory() {
        return directory;
    }

    public Integer getId() {
        return id;
    }

    public String getOrderOrFileType() {
        return orderOrFileType;
    }
}
