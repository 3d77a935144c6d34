/** Stand-in for the maker's banking library: the SEPA data of a payment originator (creditor id, tax number, BICs, address), kept with the originator. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.format.AddressData;
import io.ebean.DB;
import io.ebean.plugin.ExpressionPath;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

public class SepaOriginatorData {

    private static final String[] ADDRESS_FIELDS = {"department", "subDepartment", "streetName", "buildingNumber",
        "buildingName", "floor", "postBox", "room", "postCode", "townName", "townLocationName", "districtName",
        "countrySubDivision", "country"};

    private PaymentOriginator paymentOriginator;
    private final Properties data = new Properties();

    public SepaOriginatorData() {
    }

    /** Loads the SEPA data stored for the originator. */
    public void setPaymentOriginator(PaymentOriginator originator) throws IOException {
        this.paymentOriginator = originator;
        data.clear();
        if (originator != null && originator.getId() != null) {
            String stored = store().getString(key(originator.getId()));
            if (stored != null) {
                data.load(new StringReader(stored));
            }
        }
    }

    public PaymentOriginator getPaymentOriginator() {
        return paymentOriginator;
    }

    public Integer getId() {
        return paymentOriginator == null ? null : paymentOriginator.getId();
    }

    public PaymentType getPaymentType() {
        return paymentOriginator == null ? null : paymentOriginator.getPaymentType();
    }

    public String getName() {
        String name = data.getProperty("name");
        return name != null ? name : paymentOriginator == null ? null : paymentOriginator.getName();
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getCreditorId() {
        return data.getProperty("creditorId");
    }

    public void setCreditorId(String creditorId) {
        set("creditorId", creditorId);
    }

    public String getTaxNumber() {
        return data.getProperty("taxNumber");
    }

    public void setTaxNumber(String taxNumber) {
        set("taxNumber", taxNumber);
    }

    public String getSenderBic() {
        return data.getProperty("senderBic");
    }

    public void setSenderBic(String senderBic) {
        set("senderBic", senderBic);
    }

    public String getReceiverBic() {
        return data.getProperty("receiverBic");
    }

    public String getContact() {
        return data.getProperty("contact");
    }

    public String getStreet() {
        return data.getProperty("address.streetName");
    }

    public String getTown() {
        return data.getProperty("address.townName");
    }

    public Tenant getTenant() {
        return paymentOriginator == null ? null : (Tenant) path("tenant").pathGet(paymentOriginator);
    }

    public void setTenant(Tenant tenant) {
        path("tenant").pathSet(paymentOriginator, tenant);
    }

    public Account getDefaultAccount() {
        return paymentOriginator == null ? null : paymentOriginator.getDefaultAccount();
    }

    public void setDefaultAccount(Account account) {
        path("defaultAccount").pathSet(paymentOriginator, account);
    }

    /** The structured address, or null if none is stored. */
    public AddressData getAddress() {
        boolean any = false;
        AddressData address = new AddressData();
        for (String field : ADDRESS_FIELDS) {
            String value = data.getProperty("address." + field);
            any |= value != null;
        }
        if (!any) {
            return null;
        }
        address.setDepartment(data.getProperty("address.department"));
        address.setSubDepartment(data.getProperty("address.subDepartment"));
        address.setStreetName(data.getProperty("address.streetName"));
        address.setBuildingNumber(data.getProperty("address.buildingNumber"));
        address.setBuildingName(data.getProperty("address.buildingName"));
        address.setFloor(data.getProperty("address.floor"));
        address.setPostBox(data.getProperty("address.postBox"));
        address.setRoom(data.getProperty("address.room"));
        address.setPostCode(data.getProperty("address.postCode"));
        address.setTownName(data.getProperty("address.townName"));
        address.setTownLocationName(data.getProperty("address.townLocationName"));
        address.setDistrictName(data.getProperty("address.districtName"));
        address.setCountrySubDivision(data.getProperty("address.countrySubDivision"));
        address.setCountry(data.getProperty("address.country"));
        return address;
    }

    public void setAddress(AddressData address) {
        for (String field : ADDRESS_FIELDS) {
            data.remove("address." + field);
        }
        addAddress(address);
    }

    /** Takes the parts of the address that are set. */
    public void addAddress(AddressData address) {
        if (address == null) {
            return;
        }
        set("address.department", address.getDepartment());
        set("address.subDepartment", address.getSubDepartment());
        set("address.streetName", address.getStreetName());
        set("address.buildingNumber", address.getBuildingNumber());
        set("address.buildingName", address.getBuildingName());
        set("address.floor", address.getFloor());
        set("address.postBox", address.getPostBox());
        set("address.room", address.getRoom());
        set("address.postCode", address.getPostCode());
        set("address.townName", address.getTownName());
        set("address.townLocationName", address.getTownLocationName());
        set("address.districtName", address.getDistrictName());
        set("address.countrySubDivision", address.getCountrySubDivision());
        set("address.country", address.getCountry());
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    /** Stores the originator and its SEPA data. */
    public void save() {
        if (data.getProperty("name") != null) {
            path("name").pathSet(paymentOriginator, data.getProperty("name"));
        }
        DB.save(paymentOriginator);
        StringWriter out = new StringWriter();
        try {
            data.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        store().setValue(key(paymentOriginator.getId()), out.toString());
    }

    private void set(String name, String value) {
        if (value == null || value.isEmpty()) {
            data.remove(name);
        } else {
            data.setProperty(name, value);
        }
    }

    /** An entity property, reached through Ebean's metadata. */
    private static ExpressionPath path(String property) {
        return DB.getDefault().pluginApi().beanType(PaymentOriginator.class).expressionPath(property);
    }

    private static DatabasePreferenceStore store() {
        return new DatabasePreferenceStore(ApplicationId.SEPA, null, null);
    }

    private static DatabasePreferenceConstant key(Integer originatorId) {
        return new DatabasePreferenceConstant("sepaOriginator." + originatorId, DatabasePreferenceConstant.DataType.STRING,
                null, DatabasePreferenceConstant.Scope.SYSTEM);
    }
}
