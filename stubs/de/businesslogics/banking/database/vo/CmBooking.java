/** Stand-in for the maker's banking library: a booking of an account statement or DTI file, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import de.businesslogics.util.Currency;
import io.ebean.DB;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_booking")
public class CmBooking {

    @Id private Integer id;
    private String customerReference;
    @ManyToOne private CmBooking parentBooking;
    private BigDecimal balance;
    private BigDecimal amount;
    @ManyToOne private Account account;
    @ManyToOne private CmStatement statement;
    private String localParty;
    private String counterParty;
    private String counterPartyAccountNumber;
    private String counterPartyBankCode;
    private String purpose;
    private String gvc;
    @ManyToOne private CmPage page;
    private boolean collective;

    public static CmBooking findById(Integer id) {
        return id == null ? null : DB.find(CmBooking.class, id);
    }

    public static CmBooking findById(int id) {
        return DB.find(CmBooking.class, id);
    }

    private java.sql.Date bookingDate;
    private Date valueDate;
    private Integer pos;
    private String purposeOverview;
    private String additionalInformation;
    /** ISO code of the booking's money. */
    private String currencyCode;
    /** The bank's reference of the booking (MT940 :61: after "//", camt AcctSvcrRef). */
    private String bankReference;
    /** The bank's text of the kind of booking (MT940 :86: ?00, camt additional entry information or transaction code). */
    private String bookingText;

    public Currency getCurrency() {
        return currencyCode == null ? null : Currency.getInstance(currencyCode);
    }

    /** The purpose in one line, shortened for lists. */
    public String getPurposeOverview() {
        if (purposeOverview != null) {
            return purposeOverview;
        }
        if (purpose == null) {
            return null;
        }
        String oneLine = purpose.replaceAll("\\s+", " ").trim();
        return oneLine.length() > 80 ? oneLine.substring(0, 77) + "..." : oneLine;
    }

    /** A collective booking groups single bookings (those pointing to it as parent). */
    public boolean isCollective() {
        return id != null && DB.find(CmBooking.class).where().eq("parentBooking", this).exists();
    }

    public java.sql.Date getBookingDate() {
        return bookingDate;
    }

    public Integer getId() {
        return id;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    public CmBooking getParentBooking() {
        return parentBooking;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal v0) {
        this.balance = v0;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Account getAccount() {
        return account;
    }

    public CmStatement getStatement() {
        return statement;
    }

    public String getLocalParty() {
        return localParty;
    }

    public String getCounterParty() {
        return counterParty;
    }

    public String getCounterPartyAccountNumber() {
        return counterPartyAccountNumber;
    }

    public String getCounterPartyBankCode() {
        return counterPartyBankCode;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getGvc() {
        return gvc;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public CmPage getPage() {
        return page;
    }
}
