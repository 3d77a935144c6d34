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


    private Integer dateComparatorIndex;

    public FilterComparator.Date getDateComparator() {
        return dateComparatorIndex == null || dateComparatorIndex < 0 || dateComparatorIndex >= FilterComparator.Date.values().length
                ? null : FilterComparator.Date.values()[dateComparatorIndex];
    }

    public void setDateComparator(FilterComparator.Date comparator) {
        this.dateComparatorIndex = comparator == null ? null : comparator.ordinal();
    }

    public Integer getDateComparatorIndex() {
        return dateComparatorIndex;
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
