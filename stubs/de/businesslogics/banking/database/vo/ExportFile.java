/** Stand-in for the maker's banking library: a file written by an automatic export, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_export_file")
public class ExportFile {

    @Id private Integer id;
    /** The full path of the written file. */
    private String path;
    @javax.persistence.ManyToOne private WorkspaceFile workspaceFile;
    private java.util.Date lastUpdate;
    @javax.persistence.ManyToOne private Tenant tenant;

    public Integer getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public WorkspaceFile getWorkspaceFile() {
        return workspaceFile;
    }

    public java.util.Date getLastUpdate() {
        return lastUpdate;
    }

    /** The name of the tenant the export belongs to, empty without one. */
    public String getTenantName() {
        return tenant == null ? "" : tenant.getName();
    }
}
