/** Stand-in for the maker's banking library: an originator (debtor or creditor) used in payments, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Query;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_originator")
public class PaymentOriginator {

    @Enumerated(EnumType.STRING) private PaymentType paymentType;
    @ManyToOne private Account defaultAccount;
    @Id private Integer id;
    private String name;
    @ManyToOne private Tenant tenant;
    /** The details of a DTAZV or MT101 originator, as JSON (DtazvOriginatorData, MT101OriginatorData). */
    @javax.persistence.Lob private String data;

    public static PaymentOriginator findById(Integer id, User user) {
        PaymentOriginator o = id == null ? null : DB.find(PaymentOriginator.class, id);
        return o != null && user != null && user.getVisibleTenants().contains(o.getTenant()) ? o : null;
    }

    public static List<PaymentOriginator> findOriginatorsForPaymentType(PaymentType type, List<Tenant> tenants) {
        return findOriginatorsForPaymentTypes(List.of(type), tenants);
    }

    public static List<PaymentOriginator> findOriginatorsForPaymentTypes(List<PaymentType> types, List<Tenant> tenants) {
        return DB.find(PaymentOriginator.class).where().in("paymentType", types).in("tenant", tenants).orderBy("name").findList();
    }

    public static List<PaymentOriginator> findSEPAOriginators(List<Tenant> tenants) {
        return findOriginatorsForPaymentType(PaymentType.SEPA, tenants);
    }

    public static PaymentOriginator findOriginatorByName(PaymentType type, String name, Tenant tenant) {
        return DB.find(PaymentOriginator.class).where().eq("paymentType", type).eq("name", name).eq("tenant", tenant)
                .setMaxRows(1).findOne();
    }

    /** Originators of the user's visible tenants. */
    public static Query<PaymentOriginator> findQueryforUser(User user) {
        return DB.find(PaymentOriginator.class).where().in("tenant", user.getVisibleTenants()).query();
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType v0) {
        this.paymentType = v0;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account v0) {
        this.defaultAccount = v0;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public void save() {
        DB.save(this);
    }
}
