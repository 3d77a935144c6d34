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
    /** The export that wrote the file; null once the export is deleted. */
    @javax.persistence.ManyToOne private AutomaticExport automaticExport;

    /** Records a file an automatic export wrote: its path, a copy in the workspace and the time; a file written again keeps its row. */
    public static ExportFile record(AutomaticExport export, java.io.File written, User user) throws java.io.IOException {
        java.nio.file.Path copy = java.nio.file.Files.createTempFile("export", ".tmp");
        java.nio.file.Files.copy(written.toPath(), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ExportFile file = DB.find(ExportFile.class).where().eq("path", written.getAbsolutePath()).setMaxRows(1).findOne();
        file = file == null ? new ExportFile() : file;
        file.store(export, written, de.businesslogics.banking.api.WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.values()[0], copy.toFile(),
                written.length(), user, export.getTenant()));
        return file;
    }

    /** Sets the fields in an instance method, where Ebean's enhancement sees the writes, saves them and deletes the old copy. */
    private void store(AutomaticExport export, java.io.File written, WorkspaceFile copy) {
        WorkspaceFile old = workspaceFile;
        path = written.getAbsolutePath();
        workspaceFile = copy;
        lastUpdate = new java.util.Date();
        tenant = export.getTenant();
        automaticExport = export;
        DB.save(this);
        de.businesslogics.banking.api.WorkspaceFileSystem.delete(old);
    }

    public AutomaticExport getAutomaticExport() {
        return automaticExport;
    }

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
