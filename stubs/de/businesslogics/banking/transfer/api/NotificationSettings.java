/**
 * Stand-in for the maker's banking library: a bank's settings for fetching SEPA notifications (payment status
 * reports): on or off, since when and how, and which kinds with which order type. Kept as installation-wide
 * preferences of the transfer application, one key per bank and setting; setters take effect on save().
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceConstant.DataType;
import de.businesslogics.banking.api.DatabasePreferenceConstant.Scope;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBank;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.bcs.core.YYMMDD;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationSettings {
    private static final String ACTIVE = "active";
    private static final String LAST_FETCH = "lastFetch";
    private static final String MODE = "fetchMode";

    private final String prefix;
    private final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null);
    private final Map<String, String> changes = new LinkedHashMap<>();

    private NotificationSettings(BankSettings bank) {
        this.prefix = "notifications." + bank.getUniqueKey() + ".";
    }

    public static NotificationSettings getForBank(BankSettings bank) {
        return new NotificationSettings(bank);
    }

    public boolean isActivated() {
        return Boolean.parseBoolean(get(ACTIVE));
    }

    public void setIsActivated(boolean active) {
        set(ACTIVE, String.valueOf(active));
    }

    /** The day of the last fetch, null if none yet. */
    public Date getLastFetchDate() {
        String millis = get(LAST_FETCH);
        return millis == null || millis.isEmpty() ? null : new Date(Long.parseLong(millis));
    }

    public void setLastFetchDate(YYMMDD date) {
        set(LAST_FETCH, date == null ? null : String.valueOf(date.getTime()));
    }

    /** Fetch only what is new, or everything since the last fetch date; NEW unless set. */
    public CmBank.FetchMode getFetchMode() {
        String mode = get(MODE);
        return mode == null ? CmBank.FetchMode.NEW : CmBank.FetchMode.valueOf(mode);
    }

    public void setFetchMode(CmBank.FetchMode mode) {
        set(MODE, mode == null ? null : mode.name());
    }

    public boolean fetchCreditNotifications() {
        return flag("credit");
    }

    public void setFetchCreditNotifications(boolean fetch) {
        setFlag("credit", fetch);
    }

    public String getFetchTypeForCreditNotifications() {
        return type("credit", "CRZ");
    }

    public void setFetchTypeForCreditNotifications(String type) {
        setType("credit", type);
    }

    public boolean fetchInstantNotifications() {
        return flag("instant");
    }

    public void setFetchInstantNotifications(boolean fetch) {
        setFlag("instant", fetch);
    }

    public String getFetchTypeForInstantNotifications() {
        return type("instant", "CIZ");
    }

    public void setFetchTypeForInstantNotifications(String type) {
        setType("instant", type);
    }

    public boolean fetchDebitNotifications() {
        return flag("debit");
    }

    public void setFetchDebitNotifications(boolean fetch) {
        setFlag("debit", fetch);
    }

    public String getFetchTypeForDebitNotifications() {
        return type("debit", "CDZ");
    }

    public void setFetchTypeForDebitNotifications(String type) {
        setType("debit", type);
    }

    public boolean fetchCallbackNotifications() {
        return flag("callback");
    }

    public void setFetchCallbackNotifications(boolean fetch) {
        setFlag("callback", fetch);
    }

    public String getFetchTypeForCallbackNotifications() {
        return type("callback", null);
    }

    public void setFetchTypeForCallbackNotifications(String type) {
        setType("callback", type);
    }

    public boolean fetchForeignNotifications() {
        return flag("foreign");
    }

    public void setFetchForeignNotifications(boolean fetch) {
        setFlag("foreign", fetch);
    }

    public String getFetchTypeForForeignNotifications() {
        return type("foreign", null);
    }

    public void setFetchTypeForForeignNotifications(String type) {
        setType("foreign", type);
    }

    public boolean fetchVopNotifications() {
        return flag("vop");
    }

    public void setFetchVopNotifications(boolean fetch) {
        setFlag("vop", fetch);
    }

    public String getFetchTypeForVopNotifications() {
        return type("vop", null);
    }

    public void setFetchTypeForVopNotifications(String type) {
        setType("vop", type);
    }

    /** Stores the changed settings. */
    public void save() {
        changes.forEach((name, value) -> store.setValue(key(name), value));
        changes.clear();
    }

    private boolean flag(String kind) {
        return Boolean.parseBoolean(get(kind + ".fetch"));
    }

    private void setFlag(String kind, boolean fetch) {
        set(kind + ".fetch", String.valueOf(fetch));
    }

    private String type(String kind, String defaultType) {
        String type = get(kind + ".type");
        return type == null || type.isBlank() ? defaultType : type;
    }

    private void setType(String kind, String type) {
        set(kind + ".type", type == null || type.isBlank() ? null : type.trim());
    }

    private String get(String name) {
        return changes.containsKey(name) ? changes.get(name) : store.getString(key(name));
    }

    private void set(String name, String value) {
        changes.put(name, value);
    }

    private DatabasePreferenceConstant key(String name) {
        return new DatabasePreferenceConstant(prefix + name, DataType.STRING, null, Scope.SYSTEM);
    }
}
