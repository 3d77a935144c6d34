/** Stand-in for the maker's banking library: the stored sorting, paging and column settings of a user for one table, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.StringJoiner;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_sorting")
public class Sorting {

    public enum Table {
        ACCOUNT, AWZEL_ENTRY, AWZEL_PARTICIPANT, BANK_LIST, CM_BOOKING_TREE, CM_CONVERTER, CM_DTI, CM_EXPORT, CM_EXPORT_FILES, CM_PDF_STATEMENT, CM_STATEMENT, CM_VALUE_BALANCES, CM_VALUE_BALANCES2, DIRECTORY_SCANNER, DIRECTORY_SCANNER_FILES, DS_OPEN, DS_REJECTED, DS_SIGNED, FETCH, LOGS, NOTIFICATION, NOTIFICATION_TRX, PMT_MANDATES, PMT_OPEN, PMT_ORIGINATOR, PMT_PERIODIC, PMT_RECIPIENT, PMT_SIGNED, PMT_TEMPLATE, SCHEDULER, SEND, START_PAGE_USERS, TENANT, TENANT_USERS, USERS, YUBIKEYS
    }

    /** Upper bound of rows a sorted list query returns. */
    public static final int MAX_RESULT_SIZE = 10000;

    @Id private Integer id;
    private String additionalInformation;
    private Integer sortingColumn;
    @ManyToOne private User user;
    private boolean sortAscending;
    private Integer pageSize;
    @Enumerated(EnumType.STRING) @Column(name = "table_") private Sorting.Table table;
    private String columnSizes;

    public static void deleteByUserAndTable(User user, Table table) {
        DB.find(Sorting.class).where().eq("user", user).eq("table", table).delete();
    }

    /** Column order, stored comma separated. */
    private String columnOrder;

    public int[] getColumnOrder() {
        if (columnOrder == null || columnOrder.isEmpty()) {
            return null;
        }
        String[] parts = columnOrder.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    public void setColumnOrder(int[] order) {
        if (order == null) {
            columnOrder = null;
            return;
        }
        StringJoiner j = new StringJoiner(",");
        for (int i : order) {
            j.add(String.valueOf(i));
        }
        columnOrder = j.toString();
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String v0) {
        this.additionalInformation = v0;
    }

    public Integer getSortingColumn() {
        return sortingColumn;
    }

    public void setSortingColumn(Integer v0) {
        this.sortingColumn = v0;
    }

    public User getUser() {
        return user;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean v0) {
        this.sortAscending = v0;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer v0) {
        this.pageSize = v0;
    }

    public Sorting.Table getTable() {
        return table;
    }

    public String getColumnSizes() {
        return columnSizes;
    }

    public void setColumnSizes(String v0) {
        this.columnSizes = v0;
    }

    public void save() {
        DB.save(this);
    }

    public static Sorting getSorting(User p0, Table p1) {
        Sorting f = DB.find(Sorting.class).where().eq("user", p0).eq("table", p1).setMaxRows(1).findOne();
        if (f == null) {
            f = new Sorting();
            f.user = p0;
            f.table = p1;
        }
        return f;
    }
}
