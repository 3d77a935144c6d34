/** Stand-in for the maker's banking library: a bank's settings for fetching the customer protocol, kept as preferences. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBank;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.bcs.core.YYMMDD;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CustomerProtocolSettings {

    private final BankSettings bank;
    private final DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.TRANSFER, null, null);

    private CustomerProtocolSettings(BankSettings bank) {
        this.bank = bank;
    }

    public static CustomerProtocolSettings byBank(BankSettings bank) {
        return new CustomerProtocolSettings(bank);
    }

    public List<ProtocolFormat> getSupportedProtocolFormats() {
        return Arrays.asList(ProtocolFormat.values());
    }

    public boolean isProtocolActivated() {
        return Boolean.parseBoolean(store.getString(key("active")));
    }

    /** The format of the protocol: as stored, else HAC for EBICS 3.0 banks and PTK for older ones. */
    public ProtocolFormat getProtocolFormat() {
        String value = store.getString(key("format"));
        if (value != null) {
            return ProtocolFormat.valueOf(value);
        }
        return BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) ? ProtocolFormat.HAC : ProtocolFormat.PTK;
    }

    public void set(boolean active, ProtocolFormat format) {
        store.setValue(key("active"), active);
        store.setValue(key("format"), format == null ? null : format.name());
    }

    public CmBank.FetchMode getProtocolFetchMode() {
        String value = store.getString(key("fetchMode"));
        return value == null ? CmBank.FetchMode.NEW : CmBank.FetchMode.valueOf(value);
    }

    public void setProtocolFetchMode(CmBank.FetchMode mode) {
        store.setValue(key("fetchMode"), mode == null ? null : mode.name());
    }

    /** The day from which the next protocol is fetched, or null. */
    public Date getLastProtocolFetchDate() {
        String value = store.getString(key("lastFetch"));
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyMMdd").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setLastProtocolFetchDate(YYMMDD date) {
        store.setValue(key("lastFetch"), date == null ? null : date.toString());
    }

    private DatabasePreferenceConstant key(String name) {
        return new DatabasePreferenceConstant("customerProtocol." + bank.getBankId() + "." + name,
                DatabasePreferenceConstant.DataType.STRING, null, DatabasePreferenceConstant.Scope.SYSTEM);
    }
}
