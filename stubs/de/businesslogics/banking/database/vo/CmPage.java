/** Stand-in for the maker's banking library: a page of a statement file, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_page")
public class CmPage {

    @Id private Integer id;
    @ManyToOne private WorkspaceFile file;
    @ManyToOne private CmStatement statement;

    /** The pages of a statement in page order ({@code newestFirst}: reversed). */
    public static List<CmPage> findByStatement(CmStatement statement, boolean newestFirst) {
        return DB.find(CmPage.class).where().eq("statement", statement).orderBy(newestFirst ? "pageNumber desc" : "pageNumber asc").findList();
    }

    private Integer pageNumber;
    private java.util.Date creationDate;

    public Integer getId() {
        return id;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public WorkspaceFile getFile() {
        return file;
    }

    public CmStatement getStatement() {
        return statement;
    }

    public static int findCountForStatement(CmStatement p0) {
        return DB.find(CmPage.class).where().eq("statement", p0).findCount();
    }
}
