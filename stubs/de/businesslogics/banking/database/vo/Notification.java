/** Stand-in for the maker's banking library: a status report or notification fetched from the bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_notification")
public class Notification {

    public enum Type {
        PTK
    }

    @Id private Integer id;
    @ManyToOne private WorkspaceFile file;
    private String orderType;
    @ManyToOne private BankSettings bank;
    @Enumerated(EnumType.STRING) private Type type;
    private java.util.Date fetched;
    private Integer nbOfRjct;

    public Type getType() {
        return type;
    }

    public java.util.Date getFetched() {
        return fetched;
    }

    /** The number of rejected transactions the report names. */
    public Integer getNbOfRjct() {
        return nbOfRjct;
    }

    public Integer getId() {
        return id;
    }

    /** A customer protocol (PTK) rather than a status report. */
    public boolean isProtocolType() {
        return type == Type.PTK;
    }

    public WorkspaceFile getFile() {
        return file;
    }

    public String getOrderType() {
        return orderType;
    }

    public BankSettings getBank() {
        return bank;
    }
}
