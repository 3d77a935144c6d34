/** Stand-in for the maker's banking library: an audit log entry, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_log")
public class Log {

    private String parameters;
    private String messageName;
    @ManyToOne private User actor;
    @Id private Integer id;
    private Date logTime;
    @ManyToOne private Tenant tenant;
    @ManyToOne private Account account;

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String v0) {
        this.parameters = v0;
    }

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String v0) {
        this.messageName = v0;
    }

    public User getActor() {
        return actor;
    }

    public void setActor(User v0) {
        this.actor = v0;
    }

    public Integer getId() {
        return id;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date v0) {
        this.logTime = v0;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public void setAccount(Account v0) {
        this.account = v0;
    }

    public void save() {
        DB.save(this);
    }
}
