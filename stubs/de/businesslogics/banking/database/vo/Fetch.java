/** Stand-in for the maker's banking library: a fetched file of a scheduled download, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_fetch")
public class Fetch {

    @Id private Integer id;
    @ManyToOne private BankUser bankUser;
    @ManyToOne private Scheduler scheduler;
    /** The order or file type the file was fetched as. */
    private String orderType;
    /** The file's name at the bank. */
    private String fileName;
    private Date fetchTime;
    /** The fetched file in the workspace. */
    @ManyToOne private WorkspaceFile data;
    /** The bank's return code where it refused the order type (then no file); null for a fetched file. */
    private String returnCode;
    /** What went wrong when the file was last post-processed; null if nothing did. */
    private String postProcessingError;

    /** Records a fetched file of the bank user's fetch for the schedule (null: a fetch of no stored schedule). */
    public static Fetch create(BankUser bankUser, Scheduler scheduler, String orderType, String fileName, WorkspaceFile data) {
        return create(bankUser, scheduler, orderType, fileName, data, null);
    }

    /** Records the bank's refusal of the order type, with its return code, in the bank user's fetch for the schedule. */
    public static Fetch refused(BankUser bankUser, Scheduler scheduler, String orderType, String returnCode) {
        return create(bankUser, scheduler, orderType, null, null, returnCode);
    }

    private static Fetch create(BankUser bankUser, Scheduler scheduler, String orderType, String fileName, WorkspaceFile data, String returnCode) {
        Fetch fetch = new Fetch();
        fetch.returnCode = returnCode;
        fetch.bankUser = bankUser;
        fetch.scheduler = scheduler == null || scheduler.getId() == null ? null : scheduler;
        fetch.orderType = orderType;
        fetch.fileName = fileName;
        fetch.fetchTime = new Date();
        fetch.data = data;
        DB.save(fetch);
        return fetch;
    }

    public Integer getId() {
        return id;
    }

    public BankUser getBankUser() {
        return bankUser;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getFetchTime() {
        return fetchTime;
    }

    public WorkspaceFile getData() {
        return data;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getPostProcessingError() {
        return postProcessingError;
    }

    public void setPostProcessingError(String postProcessingError) {
        this.postProcessingError = postProcessingError;
    }
}
