/** Stand-in for the maker's banking library: a status report or notification fetched from the bank, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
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
