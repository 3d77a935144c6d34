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
    private String regex;
    private String archiveDirectory;

    /** The watched directories of the banks. */
    public static java.util.List<DirectoryScanner> findForBanks(java.util.List<BankSettings> banks) {
        if (banks.isEmpty()) {
            return java.util.List.of();
        }
        return DB.find(DirectoryScanner.class).where().in("bank", banks).findList();
    }

    public static DirectoryScanner findById(Integer id) {
        return DB.find(DirectoryScanner.class, id);
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }

    public void setBank(BankSettings bank) {
        this.bank = bank;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setOrderOrFileType(String orderOrFileType) {
        this.orderOrFileType = orderOrFileType;
    }

    /** Pattern of the file names to send; null for every file. */
    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /** Where sent files are moved; null to leave them. */
    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    public void setArchiveDirectory(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }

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
