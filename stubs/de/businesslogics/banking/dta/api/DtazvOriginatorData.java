/** Stand-in for the maker's banking library: the DTAZV details of a payment originator (name lines, address, contact). */
package de.businesslogics.banking.dta.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.io.IOException;

/** The name is the originator's; the other details are kept as JSON in the originator entity's {@code data} column. */
public class DtazvOriginatorData {

    private static final ObjectMapper JSON = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @JsonIgnore private PaymentOriginator paymentOriginator;
    private String name;
    private String name2;
    private String street;
    private String town;
    private String contact;

    /** Binds this data to a stored originator and loads its details. */
    public void setPaymentOriginator(PaymentOriginator originator) throws IOException {
        this.paymentOriginator = originator;
        if (originator == null) {
            return;
        }
        BeanType<PaymentOriginator> type = DB.getDefault().pluginApi().beanType(PaymentOriginator.class);
        if (type.property("data") != null && type.property("data").value(originator) instanceof String json && !json.isBlank()) {
            JSON.readerForUpdating(this).readValue(json);
        }
        name = originator.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PaymentOriginator getPaymentOriginator() {
        return paymentOriginator;
    }

    public de.businesslogics.banking.database.vo.Tenant getTenant() {
        return paymentOriginator == null ? null : paymentOriginator.getTenant();
    }

    public void setTenant(de.businesslogics.banking.database.vo.Tenant tenant) {
        paymentOriginator.setTenant(tenant);
    }

    public de.businesslogics.banking.database.vo.Account getDefaultAccount() {
        return paymentOriginator == null ? null : paymentOriginator.getDefaultAccount();
    }

    public void setDefaultAccount(de.businesslogics.banking.database.vo.Account account) {
        paymentOriginator.setDefaultAccount(account);
    }

    /** Stores the originator with its name; the details go into its {@code data} column. */
    public void save() throws IOException {
        paymentOriginator.setName(name);
        BeanType<PaymentOriginator> type = DB.getDefault().pluginApi().beanType(PaymentOriginator.class);
        if (type.property("data") != null) {
            type.expressionPath("data").pathSet(paymentOriginator, JSON.writeValueAsString(this));
        }
        DB.save(paymentOriginator);
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
