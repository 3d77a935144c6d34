/** Stand-in for the maker's banking library: a stored payment recipient or SEPA mandate, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_payment_recipient")
public class PaymentRecipient {

    @Id private Integer id;
    @Enumerated(EnumType.STRING) private PaymentType paymentType;
    private String displayName;
    private String name;
    private String accountNumber;
    private String bankCode;
    private String sepaMandateId;
    private String purpose;
    private String reference;
    private Date vopDate;
    private String vopResult;
    private String vopName;
    @ManyToOne private Tenant tenant;
    private String bankName;
    /** The details of the payment kind (address, mandate, verification of payee), as RecipientData keeps them. */
    @javax.persistence.Lob private String data;

    private static ExpressionList<PaymentRecipient> of(List<PaymentType> types, List<Tenant> tenants) {
        return DB.find(PaymentRecipient.class).where().in("paymentType", types).in("tenant", tenants);
    }

    public static PaymentRecipient findByIdAndTenants(Integer id, List<Tenant> tenants) {
        return DB.find(PaymentRecipient.class).where().idEq(id).in("tenant", tenants).findOne();
    }

    public static PaymentRecipient findRecipientByDisplayName(List<PaymentType> types, String displayName, Tenant tenant) {
        return of(types, List.of(tenant)).eq("displayName", displayName).setMaxRows(1).findOne();
    }

    public static PaymentRecipient findRecipientByDisplayName(PaymentType type, String displayName, Tenant tenant) {
        return findRecipientByDisplayName(List.of(type), displayName, tenant);
    }

    public static List<PaymentRecipient> findRecipientByName(List<PaymentType> types, String name, Tenant tenant) {
        return of(types, List.of(tenant)).eq("name", name).findList();
    }

    public static List<PaymentRecipient> findRecipientByName(PaymentType type, String name, Tenant tenant) {
        return findRecipientByName(List.of(type), name, tenant);
    }

    /** Recipients whose name, display name or account number contains the text (ignoring case). */
    public static List<PaymentRecipient> findRecipientsByNameOrAccountNumberLike(List<PaymentType> types, String text, List<Tenant> tenants) {
        String p = "%" + (text == null ? "" : text.trim()) + "%";
        return of(types, tenants).or().ilike("name", p).ilike("displayName", p).ilike("accountNumber", p).endOr()
                .orderBy("name").findList();
    }

    public static int countRecipientsForPaymentTypes(List<PaymentType> types, List<Tenant> tenants) {
        return of(types, tenants).findCount();
    }

    public static List<PaymentRecipient> findRecipientsForPaymentType(PaymentType type, List<Tenant> tenants) {
        return of(List.of(type), tenants).orderBy("name").findList();
    }

    /** The recipient with that name, account number and bank code; a null bank code matches any. */
    public static PaymentRecipient findRecipientByAccountInfo(List<PaymentType> types, String name, String accountNumber, String bankCode, List<Tenant> tenants) {
        ExpressionList<PaymentRecipient> where = of(types, tenants).eq("name", name).eq("accountNumber", accountNumber);
        where = bankCode == null ? where : where.eq("bankCode", bankCode);
        return where.setMaxRows(1).findOne();
    }

    public static PaymentRecipient findRecipientByAccountInfo(PaymentType type, String name, String accountNumber, String bankCode, Tenant tenant) {
        return findRecipientByAccountInfo(List.of(type), name, accountNumber, bankCode, List.of(tenant));
    }

    public static PaymentRecipient findSepaMandateByMandateId(String mandateId, Tenant tenant) {
        return DB.find(PaymentRecipient.class).where().eq("paymentType", PaymentType.MANDATE).eq("sepaMandateId", mandateId)
                .eq("tenant", tenant).setMaxRows(1).findOne();
    }

    public Integer getId() {
        return id;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType v0) {
        this.paymentType = v0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String v0) {
        this.displayName = v0;
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String v0) {
        this.accountNumber = v0;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String v0) {
        this.bankCode = v0;
    }

    public String getSepaMandateId() {
        return sepaMandateId;
    }

    public void setSepaMandateId(String v0) {
        this.sepaMandateId = v0;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getReference() {
        return reference;
    }

    public Date getVopDate() {
        return vopDate;
    }

    public String getVopResult() {
        return vopResult;
    }

    public String getVopName() {
        return vopName;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public void setBankName(String v0) {
        this.bankName = v0;
    }
}
