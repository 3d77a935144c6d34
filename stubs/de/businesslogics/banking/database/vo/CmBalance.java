/** Stand-in for the maker's banking library: a value-dated balance of an account, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_balance")
public class CmBalance {

    @Id private Integer id;

    @ManyToOne
    private Account account;
    private Date valueDate;
    private BigDecimal valueBalance;
    private BigDecimal valueBalanceWithAdvice;

    /** The value date (the name keeps the spelling the views use). */
    public Date getVauleDate() {
        return valueDate;
    }

    public BigDecimal getValueBalance() {
        return valueBalance;
    }
}
