/** Stand-in for the maker's banking library: the stored filter of the export file list, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import static de.businesslogics.banking.database.vo.FilterExpressions.*;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_export_file_filter")
public class ExportFileFilter {

    @Id private Integer id;
    private Integer automaticExportId;
    private Integer fileNameComparator;
    private String fileName;
    private Date fromDate;
    private Date toDate;
    private boolean exportFileActive;
    @javax.persistence.ManyToOne private User user;

    /** The user's filter; a new, inactive one if he has none yet. */
    public static ExportFileFilter getFilter(User user) {
        ExportFileFilter f = DB.find(ExportFileFilter.class).where().eq("user", user).setMaxRows(1).findOne();
        if (f == null) {
            f = new ExportFileFilter();
            f.user = user;
        }
        return f;
    }

    /** Criteria for the export files (export, file name, time written); null if the filter is off. */
    public io.ebean.Expression getExpression() {
        if (!exportFileActive) {
            return null;
        }
        io.ebean.Expression e = automaticExportId == null ? null : io.ebean.Expr.eq("automaticExport.id", automaticExportId);
        if (fileName != null && !fileName.isBlank()) {
            e = and(e, textExpr("path", fileName, getFileNameComparator()));
        }
        return and(e, rangeExpr("lastUpdate", fromDate, toDate, getDateComparator()));
    }

    public void setExportFileActive(boolean active) {
        this.exportFileActive = active;
    }

    public void save() {
        DB.save(this);
    }


    private Integer dateComparatorIndex;

    public FilterComparator.Date getDateComparator() {
        return dateComparatorIndex == null || dateComparatorIndex < 0 || dateComparatorIndex >= FilterComparator.Date.values().length
                ? null : FilterComparator.Date.values()[dateComparatorIndex];
    }

    public void setDateComparator(FilterComparator.Date comparator) {
        this.dateComparatorIndex = comparator == null ? null : comparator.ordinal();
    }

    /** The stored date comparator's index; -1 for none. */
    public Integer getDateComparatorIndex() {
        return dateComparatorIndex == null ? -1 : dateComparatorIndex;
    }

    public void setDateComparatorIndex(Integer index) {
        this.dateComparatorIndex = index;
    }

    public Integer getAutomaticExportId() {
        return automaticExportId;
    }

    public void setAutomaticExportId(Integer v0) {
        this.automaticExportId = v0;
    }

    public FilterComparator.Text getFileNameComparator() {
        return byIndex(FilterComparator.Text.values(), fileNameComparator);
    }

    public void setFileNameComparator(Integer v0) {
        this.fileNameComparator = v0;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String v0) {
        this.fileName = v0;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date v0) {
        this.fromDate = v0;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date v0) {
        this.toDate = v0;
    }

    public boolean isExportFileActive() {
        return exportFileActive;
    }
}
