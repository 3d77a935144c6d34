/** Stand-in for the maker's banking library: which EBICS order type or business transaction format (BTF) a bank uses for each payment type; defaults after the EBICS standard, per-bank changes kept as preferences. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import io.ebean.DB;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SendParameters {

    private static final String VOP_OPTION = "VOO";

    /** Default order type and BTF (service, option, message) of each payment type. */
    private static final Map<String, String[]> DEFAULTS = new HashMap<>();

    static {
        defaults("SEPA_TRANSFER", "CCT", "SCT", null, "pain.001");
        defaults("SEPA_URGENT_TRANSFER", "CCU", "SCT", "URG", "pain.001");
        defaults("SEPA_INSTANT_TRANSFER", "CIP", "SCI", null, "pain.001");
        defaults("SEPA_CONFIDENTAL_TRANSFER", "CCC", "SCT", "SAL", "pain.001");
        defaults("SEPA_URGENT_CONFIDENTAL_TRANSFER", "CCC", "SCT", "SAL", "pain.001");
        defaults("SEPA_FOREIGN_TRANSFER", "XCT", "MCT", null, "pain.001");
        defaults("SEPA_URGENT_FOREIGN_TRANSFER", "XCT", "MCT", "URG", "pain.001");
        defaults("SEPA_FOREIGN_CURRENCY_TRANSFER", "XCT", "MCT", null, "pain.001");
        defaults("SEPA_FOREIGN_CHEQUE", "XCT", "MCT", "CHQ", "pain.001");
        defaults("SEPA_CORE_DIRECT_DEBIT", "CDD", "SDD", "COR", "pain.008");
        defaults("SEPA_COR1_DIRECT_DEBIT", "C1C", "SDD", "COR1", "pain.008");
        defaults("SEPA_B2B_DIRECT_DEBIT", "CDB", "SDD", "B2B", "pain.008");
        defaults("SWISS_SEPA_CORE_DIRECT_DEBIT", "CDD", "SDD", "COR", "pain.008");
        defaults("SWISS_SEPA_B2B_DIRECT_DEBIT", "CDB", "SDD", "B2B", "pain.008");
        defaults("DTAZV_TRANSFER", "AZV", "DTZ", null, "dtazv");
        defaults("MT101_TRANSFER", "AXZ", "MCT", null, "mt101");
        defaults("RELAY_TRANSFER", "RTX", "SCT", null, "pain.001");
        defaults("C55_CALLBACK", "C55", "SCT", "REQ", "camt.055");
        defaults("C55_SDD_CALLBACK", "C55", "SDD", "REQ", "camt.055");
        defaults("AT_THM_PAYMENTS", "CCT", "SCT", null, "pain.001");
        defaults("AT_THM_INST_PAYMENTS", "CIP", "SCI", null, "pain.001");
        defaults("AUSTRIAN_FOREIGN", "XCT", "MCT", null, "pain.001");
        defaults("AUSTRIAN_FOREIGN_SEPA_CHEQUE", "XCT", "MCT", "CHQ", "pain.001");
        defaults("AUSTRIAN_POSTBAR_PAYMENT", "CCT", "SCT", null, "pain.001");
        defaults("AUSTRIAN_TAX_PAYMENT", "CCT", "SCT", null, "pain.001");
        defaults("AUSTRIAN_URGENT_TAX_PAYMENT", "CCU", "SCT", "URG", "pain.001");
    }

    private final PmtType pmtType;
    private String orderType;
    private String orderTypeVop;
    private String btf;
    private String btfVop;
    private PaymentTransferType.Scheme scheme;

    private SendParameters(BankSettings bank, PmtType pmtType) {
        this.pmtType = pmtType;
        String[] d = DEFAULTS.get(pmtType.name());
        if (d != null) {
            orderType = d[0];
            btf = btf(d[1], scopeOf(bank), d[2], d[3]);
            btfVop = isCredit(d[1]) ? btf(d[1], scopeOf(bank), VOP_OPTION, d[3]) : null;
        }
        String stored = store().getString(key(bank, pmtType));
        if (stored != null) {
            String[] parts = stored.split(";", -1);
            orderType = emptyToNull(parts[0]);
            orderTypeVop = parts.length > 1 ? emptyToNull(parts[1]) : null;
            btf = parts.length > 2 ? emptyToNull(parts[2]) : null;
            btfVop = parts.length > 3 ? emptyToNull(parts[3]) : null;
            scheme = parts.length > 4 && !parts[4].isEmpty() ? PaymentTransferType.Scheme.valueOf(parts[4]) : null;
        }
    }

    public PmtType getPmtType() {
        return pmtType;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderTypeVop() {
        return orderTypeVop;
    }

    public void setOrderTypeVop(String orderTypeVop) {
        this.orderTypeVop = orderTypeVop;
    }

    public String getBtf() {
        return btf;
    }

    public void setBtf(String btf) {
        this.btf = btf;
    }

    public String getBtfVop() {
        return btfVop;
    }

    public void setBtfVop(String btfVop) {
        this.btfVop = btfVop;
    }

    public PaymentTransferType.Scheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentTransferType.Scheme scheme) {
        this.scheme = scheme;
    }

    /** Stores these parameters for the bank. */
    public void save(BankSettings forBank) {
        String value = String.join(";", nullToEmpty(orderType), nullToEmpty(orderTypeVop), nullToEmpty(btf),
                nullToEmpty(btfVop), scheme == null ? "" : scheme.name());
        store().setValue(key(forBank, pmtType), value);
    }

    public static List<SendParameters> getSendParametersForPmtTypes(BankSettings bank, Collection<PmtType> pmtTypes) {
        List<SendParameters> result = new ArrayList<>();
        for (PmtType pmtType : pmtTypes) {
            result.add(new SendParameters(bank, pmtType));
        }
        return result;
    }

    public static String getOrderType(BankSettings bank, PmtType pmtType) {
        return pmtType == null ? null : new SendParameters(bank, pmtType).orderType;
    }

    public static String getBTF(BankSettings bank, PmtType pmtType) {
        return pmtType == null ? null : new SendParameters(bank, pmtType).btf;
    }

    public static String getOrderTypeVop(BankSettings bank, PmtType pmtType) {
        return pmtType == null ? null : new SendParameters(bank, pmtType).orderTypeVop;
    }

    public static String getBTFVop(BankSettings bank, PmtType pmtType) {
        return pmtType == null ? null : new SendParameters(bank, pmtType).btfVop;
    }

    /** The BTF for EBICS 3.0 banks, else the order type. */
    public static String getTransferTypeByBank(BankSettings bank, PmtType pmtType) {
        return BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) ? getBTF(bank, pmtType) : getOrderType(bank, pmtType);
    }

    /** As {@link #getTransferTypeByBank}, for orders with verification of payee. */
    public static String getTransferTypeVopByBank(BankSettings bank, PmtType pmtType) {
        return BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) ? getBTFVop(bank, pmtType) : getOrderTypeVop(bank, pmtType);
    }

    public static String getTransferTypeByAccount(String accountId, PmtType pmtType) {
        Account account = accountId == null || accountId.isEmpty() ? null : DB.find(Account.class, Integer.valueOf(accountId));
        return account == null ? null : getTransferTypeByBank(account.getBank(), pmtType);
    }

    public static String getTransferTypeByAccount(Integer accountId, PmtType pmtType) {
        return accountId == null ? null : getTransferTypeByAccount(accountId.toString(), pmtType);
    }

    /** The transfer types of a payment type at all banks of a user. */
    public static String[] getTransferTypesForUser(User user, PmtType pmtType) {
        Set<String> result = new LinkedHashSet<>();
        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            String type = getTransferTypeByBank(bank, pmtType);
            if (type != null) {
                result.add(type);
            }
        }
        return result.toArray(new String[0]);
    }

    /** The first payment type the bank sends with the given order type or BTF. */
    public static PmtType getPmtType(BankSettings bank, String orderTypeOrBtf) {
        Set<PmtType> types = getPmtTypes(bank, orderTypeOrBtf);
        return types.isEmpty() ? null : types.iterator().next();
    }

    /** All payment types the bank sends with the given order type or BTF. */
    public static Set<PmtType> getPmtTypes(BankSettings bank, String orderTypeOrBtf) {
        Set<PmtType> result = new LinkedHashSet<>();
        if (orderTypeOrBtf == null) {
            return result;
        }
        for (PmtType pmtType : PmtType.values()) {
            SendParameters p = new SendParameters(bank, pmtType);
            if (orderTypeOrBtf.equals(p.orderType) || orderTypeOrBtf.equals(p.orderTypeVop)
                    || orderTypeOrBtf.equals(p.btf) || orderTypeOrBtf.equals(p.btfVop)) {
                result.add(pmtType);
            }
        }
        return result;
    }

    /** The order type of the first payment type whose default BTF has the service's name, option and message; null if none. */
    static String getDefaultOrderType(RestrictedServiceType service) {
        for (PmtType pmtType : PmtType.values()) {
            String[] d = DEFAULTS.get(pmtType.name());
            if (d != null && d[1].equals(service.getServiceName()) && Objects.equals(d[2], service.getServiceOption())
                    && d[3].equals(service.getMessageName())) {
                return d[0];
            }
        }
        return null;
    }

    /** The same service with the verification-of-payee option switched over. */
    public static RestrictedServiceType reverseVOO(RestrictedServiceType service) {
        String option = VOP_OPTION.equalsIgnoreCase(service.getServiceOption()) ? null : VOP_OPTION;
        return new RestrictedServiceType(service.getServiceName(), service.getScope(), option, service.getContainerFlag(),
                service.getMessageName(), service.getVariant(), service.getVersion(), service.getFormat());
    }

    /** After a bank changed its country, drops its stored parameters so the new country's defaults apply. */
    public static void updateDefaultTransferTypesInPaymentTables(BankSettings bank, String oldCountry) {
        if (oldCountry != null && oldCountry.equals(bank.getCountryCode())) {
            return;
        }
        DatabasePreferenceStore store = store();
        for (PmtType pmtType : PmtType.values()) {
            store.resetPreference(key(bank, pmtType));
        }
    }

    private static void defaults(String pmtType, String orderType, String service, String option, String message) {
        DEFAULTS.put(pmtType, new String[] {orderType, service, option, message});
    }

    private static boolean isCredit(String service) {
        return "SCT".equals(service) || "SCI".equals(service) || "MCT".equals(service);
    }

    private static String btf(String service, String scope, String option, String message) {
        return new RestrictedServiceType(service, scope, option, null, message, null, null, null).toString();
    }

    private static String scopeOf(BankSettings bank) {
        String country = bank == null ? null : bank.getCountryCode();
        return country != null && country.matches("[A-Z]{2}") ? country : null;
    }

    private static DatabasePreferenceStore store() {
        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, null, null);
    }

    private static DatabasePreferenceConstant key(BankSettings bank, PmtType pmtType) {
        return new DatabasePreferenceConstant("sendParameters." + bank.getBankId() + "." + pmtType.name(),
                DatabasePreferenceConstant.DataType.STRING, null, DatabasePreferenceConstant.Scope.SYSTEM);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
