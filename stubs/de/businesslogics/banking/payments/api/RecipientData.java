/** Stand-in for the maker's banking library: a stored payment recipient with the details of its payment kind. */
package de.businesslogics.banking.payments.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import io.ebean.plugin.Property;
import java.io.IOException;

/**
 * The common values (names, account, bank, purpose, tenant) live in the recipient entity's own
 * columns; the details of a payment kind are kept as JSON in the entity's {@code data} column.
 */
public abstract class RecipientData {

    private static final String[] ENTITY_PROPERTIES = {
        "displayName", "name", "accountNumber", "bankCode", "bankName", "purpose", "leiNumber"};

    private static final ObjectMapper JSON = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @JsonIgnore private PaymentRecipient paymentRecipient;
    @JsonIgnore private Tenant tenant;
    private String displayName;
    private String name;
    private String accountNumber;
    private String bankCode;
    private String bankName;
    private String purpose;
    private String leiNumber;
    /** Set when a saved change awaits the release by a second user. */
    private boolean releasePending;

    /** The kind of payment this data belongs to. */
    protected abstract PaymentType getPaymentType();

    public PaymentRecipient getPaymentRecipient() {
        return paymentRecipient;
    }

    /** Binds this data to a stored recipient and loads its values. */
    public void setPaymentRecipient(PaymentRecipient recipient) throws IOException {
        this.paymentRecipient = recipient;
        if (recipient == null) {
            return;
        }
        Object data = get(recipient, "data");
        if (data instanceof String json && !json.isBlank()) {
            JSON.readerForUpdating(this).readValue(json);
        }
        displayName = (String) get(recipient, "displayName");
        name = (String) get(recipient, "name");
        accountNumber = (String) get(recipient, "accountNumber");
        bankCode = (String) get(recipient, "bankCode");
        purpose = (String) get(recipient, "purpose");
        bankName = valueOr(get(recipient, "bankName"), bankName);
        leiNumber = valueOr(get(recipient, "leiNumber"), leiNumber);
        tenant = (Tenant) get(recipient, "tenant");
    }

    /** Writes the values into the recipient entity and stores it. */
    public void save(User user, boolean fourEyes) throws IOException {
        if (paymentRecipient == null) {
            paymentRecipient = new PaymentRecipient();
        }
        releasePending = fourEyes;
        set(paymentRecipient, "paymentType", getPaymentType());
        Object[] values = {displayName, name, accountNumber, bankCode, bankName, purpose, leiNumber};
        for (int i = 0; i < ENTITY_PROPERTIES.length; i++) {
            set(paymentRecipient, ENTITY_PROPERTIES[i], values[i]);
        }
        if (tenant != null) {
            set(paymentRecipient, "tenant", tenant);
        }
        set(paymentRecipient, "data", JSON.writeValueAsString(this));
        try {
            DB.save(paymentRecipient);
        } catch (RuntimeException e) {
            throw new IOException("Failed to store recipient " + displayName, e);
        }
    }

    /** The given name, or the name with the lowest free number appended, among the tenant's recipients of that kind. */
    public static String getUniqueDisplayName(String displayName, PaymentType type, Tenant tenant) {
        String candidate = displayName;
        for (int i = 2; DB.find(PaymentRecipient.class).where().eq("paymentType", type).eq("tenant", tenant)
                .eq("displayName", candidate).exists(); i++) {
            candidate = displayName + " (" + i + ")";
        }
        return candidate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getLeiNumber() {
        return leiNumber;
    }

    public void setLeiNumber(String leiNumber) {
        this.leiNumber = leiNumber;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    private static String valueOr(Object value, String otherwise) {
        return value instanceof String s ? s : otherwise;
    }

    /** Reads a property of the entity; null where the entity has no such property. */
    protected static Object get(PaymentRecipient recipient, String property) {
        Property p = beanType().property(property);
        return p == null ? null : p.value(recipient);
    }

    /** Writes a property of the entity where the entity has it. */
    protected static void set(PaymentRecipient recipient, String property, Object value) {
        BeanType<PaymentRecipient> type = beanType();
        if (type.property(property) != null) {
            type.expressionPath(property).pathSet(recipient, value);
        }
    }

    private static BeanType<PaymentRecipient> beanType() {
        return DB.getDefault().pluginApi().beanType(PaymentRecipient.class);
    }
}
