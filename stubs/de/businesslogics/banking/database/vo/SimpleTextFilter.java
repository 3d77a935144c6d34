/** Stand-in for the maker's banking library: a stored text filter of a user for one list, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_simple_text_filter")
public class SimpleTextFilter {

    public enum View {
        ACCOUNTS, CM_OVERVIEW, MANDATES, RECIPIENTS, TENANTS, USERS
    }

    @Id private Integer id;
    private String filterText;
    private boolean filterActive;
    @ManyToOne private User user;
    @Enumerated(EnumType.STRING) private SimpleTextFilter.View view;

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String v0) {
        this.filterText = v0;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void setFilterActive(boolean v0) {
        this.filterActive = v0;
    }

    public void save() {
        DB.save(this);
    }

    public static SimpleTextFilter getFilter(User p0, SimpleTextFilter.View p1) {
        SimpleTextFilter f = DB.find(SimpleTextFilter.class).where().eq("user", p0).eq("view", p1).setMaxRows(1).findOne();
        if (f == null) {
            f = new SimpleTextFilter();
            f.user = p0;
            f.view = p1;
        }
        return f;
    }
}
