/*
 * Collects and checks the input for registering a new EBICS bank connection, then stores it. The
 * fields come from user input, from a known-bank entry or from the license properties. validate
 * normalizes them, checks their formats and asks the bank's HEV endpoint which protocol versions
 * it supports. It also resolves the tenant and collects the selected users into private state.
 * storeBank reads that state (tenant and usersToAdd), so validate must have run fully on the same
 * instance first; storeBank then saves the bank and its bank users in one transaction.
 */
package models;

import controllers.Banks;
import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.LicenseHandler;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.KnownBanks;
import de.businesslogics.banking.bank.PropertiesKeys;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.client.EbicsHttpEngineImpl;
import de.businesslogics.ebics.client.EbicsSession;
import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.ReturnCode;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Transaction;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

public final class NewBankForm {

    /**
     * Key under which failures of the HEV lookup are recorded; formHasErrors can leave errors
     * under this key out of the count, so such a failure alone does not add the general form
     * error.
     */
    public static final String HEV_ERROR_KEY = "hev_fetch_failed";

    public Integer tenantId;
    /**
     * Branding default, replaced by fillFromKnownBank or fillFromLicenseInfo when one of them
     * runs.
     */
    public String icon = Branding.getBranding().getDefaultBankIcon();

    @Constraints.Required
    public String bankname;

    @Constraints.Required
    public String url;
    
    @Constraints.Required
    public String hostId;
    
    @Constraints.Required
    public String customerId;

    @Constraints.Required
    public ProtocolVersion protocolVersion = ProtocolVersion.H005;

    public String e002Hash;
    public String x002Hash;
    public boolean startIni;
    public boolean ignoreHevError;
    public boolean createFetchSchedule;
    /**
     * Selected users keyed by user id; validate counts only entries mapped to Boolean.TRUE whose
     * id belongs to a user of the resolved tenant.
     */
    public Map<Integer, Boolean> users = new HashMap<>();

    /**
     * Set by validate and read by storeBank; both stay unset if validate returns early on a tenant
     * error.
     */
    private List<User> usersToAdd;
    private Tenant tenant;

    public String countryCode = "DE";

    /**
     * Takes the first known bank whose name matches exactly (case-sensitive) and copies its
     * connection data; customerId and protocolVersion are kept. If no name matches, the form is
     * left unchanged.
     */
    public void fillFromKnownBank(String bankName) {
        for (KnownBanks.KnownBank b: Banks.getKnownBanks()) {
            if (!b.name().equals(bankName)) {
                continue;
            }
            this.bankname = b.name();
            this.hostId = b.hostId();
            this.url = b.url();
            this.icon = Banks.getIcon(b.icon());
            this.e002Hash = b.e002Cert();
            this.x002Hash = b.x002Cert();
            this.countryCode = b.countryCode().name();
            break;
        }
    }

    /**
     * Missing properties are handled differently: the protocol version falls back to H004 (not the
     * field's H005 default), icon and digests become empty strings, and name, customer id, host id
     * and URL become null.
     */
    public void fillFromLicenseInfo(User user) throws IOException {
        Properties p = LicenseHandler.getInstance().getLicenseProperties(user).getProperties();
        this.bankname = p.getProperty(PropertiesKeys.Bank.DISPLAY_NAME.name());
        this.customerId = p.getProperty(PropertiesKeys.Bank.CUSTOMER_ID.name());
        this.hostId = p.getProperty(PropertiesKeys.Bank.HOST_ID.name());
        this.url = p.getProperty(PropertiesKeys.Bank.URL.name());
        this.protocolVersion = ProtocolVersion.getInstance(p.getProperty(PropertiesKeys.Bank.PROTOCOL_VERSION.name(), ProtocolVersion.H004.getValue()));
        this.icon = p.getProperty(PropertiesKeys.Bank.ICON.name(), "");
        // The property key is the E002 name followed by the _DIGEST name; X002 below uses the same
        // pattern.
        this.e002Hash = p.getProperty(PropertiesKeys.Bank.E002.name() + PropertiesKeys.Bank._DIGEST.name(), "");
        this.x002Hash = p.getProperty(PropertiesKeys.Bank.X002.name() + PropertiesKeys.Bank._DIGEST.name(), "");
    }

    /**
     * Example: with two errors, one under HEV_ERROR_KEY, and includeHevError false, 2 > 1 gives
     * true; with only the HEV error, 1 > 1 gives false.
     */
    private static boolean formHasErrors(Form<NewBankForm> form, boolean includeHevError) {
        // Without includeHevError, errors of the HEV check alone do not count
        return includeHevError ? form.hasErrors() : form.errors().size() > form.errors(HEV_ERROR_KEY).size();
    }

    /**
     * Mutates this object's fields by normalizing them, and adds each problem to the returned
     * form; since withError returns a new form, every result is reassigned. All checks run, except
     * that a tenant error returns at once.
     */
    public Form<NewBankForm> validate(Form<NewBankForm> form, User user, Messages messages) {
        hostId = StringUtils.trim(hostId);
        customerId = StringUtils.trim(customerId);
        // Digests are upper-cased and stripped of all whitespace, so " ab 12 cd " becomes "AB12CD"
        // before the hex check, and grouped input is accepted.
        e002Hash = StringUtils.trimAndUpperCase(e002Hash);
        e002Hash = StringUtils.removeAllWhitespace(e002Hash);
        x002Hash = StringUtils.trimAndUpperCase(x002Hash);
        x002Hash = StringUtils.removeAllWhitespace(x002Hash);

        // Null or empty values are not checked here; only non-empty values must match the EBICS
        // pattern.
        if (hostId != null && !hostId.isEmpty() && !StringUtils.check(hostId, RegularExpressions.EBICS_V24_HOST_ID)) {
            form = form.withError("hostId", "bankdetails.hostid.invalid");
        }

        if (customerId != null && !customerId.isEmpty() && !StringUtils.check(customerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
            form = form.withError("customerId", "general.error.invalidCharacters");
        }

        if (e002Hash != null && !e002Hash.isEmpty() && !StringUtils.check(e002Hash, RegularExpressions.HEX_STRING)) {
            form = form.withError("e002Hash", "bankdetails.hash.hexValue");
        }

        if (x002Hash != null && !x002Hash.isEmpty() && !StringUtils.check(x002Hash, RegularExpressions.HEX_STRING)) {
            form = form.withError("x002Hash", "bankdetails.hash.hexValue");
        }

        if (url != null && !url.isEmpty()) {
            try {
                // A malformed string ends in the catch block below as URISyntaxException or
                // IOException, recorded under the HEV key.
                URL u = new URI(url).toURL();
                // The scheme is compared case-insensitively; a non-HTTPS URL gets a localized
                // error and no network request is made.
                if (!"HTTPS".equalsIgnoreCase(u.getProtocol())) {
                    form = form.withError(
                            "url",
                            BankingApiMessages
                                    .getString(messages.lang().locale(), "GeneralMessages.urlNoHttps"));
                } else {
                    // Network call to the bank, logged into the user's log directory; a null
                    // response skips the version check.
                    EbicsHEVResponse hev = EbicsSession.getEbicsVersions(u, hostId, new EbicsHttpEngineImpl(), EbicsUtil.getLogDir(user));
                    if (hev != null && !hev.can(protocolVersion)) {
                        // Builds a comma-separated list of display names of the versions the bank
                        // does support, to show next to the error; it is empty if the bank
                        // supports none of them.
                        Map<String, String> versionsMap = Banks.protocolVersionsMap(true);

                        StringBuilder supported = new StringBuilder();
                        for (String version: versionsMap.keySet()) {
                            if (!hev.can(ProtocolVersion.getInstance(version))) {
                                continue;
                            }
                            if (!supported.isEmpty()) {
                                supported.append(", ");
                            }
                            supported.append(versionsMap.get(version));
                        }
                        form = form.withError("protocolVersion", "bank.create.invalidprotocolversion", Collections.singletonList(supported.toString()));
                    }
                }
            } catch (IOException | URISyntaxException | EbicsException e) {
                // Do not log stacktraces for EbicsExceptions
                if (e instanceof EbicsException) {
                    BLLoggerPlay.error("An error occurred while checking the EBICS URL: " + e.getMessage());
                } else {
                    BLLoggerPlay.error("An error occurred while checking the EBICS URL!", e);
                }
                String error = Utils.getLocalizedMessage(e, messages);
                // Test for "Invalid host ID" return code and display this as global error
                if (e instanceof EbicsException ebics) {
                    // An invalid host ID becomes a global error, so it counts in formHasErrors and
                    // also suppresses the general form message below; every other failure goes
                    // under HEV_ERROR_KEY.
                    if (ebics.getReturnCode().equals(ReturnCode.EBICS_INVALID_HOSTID)) {
                        form = form.withGlobalError(error);
                    } else {
                        form = form.withError(HEV_ERROR_KEY, error);
                    }
                } else {
                    form = form.withError(HEV_ERROR_KEY, error);
                }
            }
        } else {
            // The url field is checked here as well as by the annotation, so a missing URL gets an
            // error even when validate is called directly.
            form = form.withError("url", "error.required");
        }

        // Check and get tenant
        String tenantError = TenantUtils.checkTenantId(tenantId, user, true);
        // Returning here skips the duplicate and user checks and leaves tenant and usersToAdd
        // unset for this call.
        if (tenantError != null) {
            return form.withError("tenantId", tenantError);
        }
        tenant = TenantUtils.getTenantByIdAndUser(tenantId, user, true);

        // Add "form has errors" message, except if there only are HEV errors
        if (formHasErrors(form, false) && !form.hasGlobalErrors()) {
            // Added only when no global error exists yet, so an invalid host ID message is not
            // joined by the generic one.
            form = form.withGlobalError("general.formerror");
        }

        // Check if a bank with the given credentials already exists for the same tenant
        List<BankSettings> existingBanks = BankSettings.findByCustomer(url, hostId, customerId, tenant);
        // Runs even when earlier checks failed; a bank with the same URL, host id and customer id
        // in this tenant is rejected.
        if (existingBanks != null && !existingBanks.isEmpty()) {
            form = form.withGlobalError("bank.create.alreadyexists");
        }

        // Check if at least one user was selected
        this.usersToAdd = new ArrayList<>();
        // Only the tenant's users are eligible; ids of users outside it are dropped even if marked
        // true.
        for (User u : User.getAllForTenants(Collections.singletonList(tenant), true)) {
            if (Boolean.TRUE.equals(this.users.get(u.getId()))) {
                usersToAdd.add(u);
            }
        }
        if (usersToAdd.isEmpty()) {
            form = form.withGlobalError("bank.create.nousers");
        }

        return form;
    }

    public BankSettings storeBank(User user) {
        // If any step throws before commit, the transaction is closed without committing, so no
        // bank or bank user is kept.
        try (Transaction t = DB.beginTransaction()){
            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

            // Create and configure bank
            BankSettings bank = new BankSettings();
            bank.setCustomerId(customerId);
            bank.setDisplayName(bankname);
            bank.setExpectedDigestE002(e002Hash);
            bank.setExpectedDigestX002(x002Hash);
            bank.setHostId(hostId);
            bank.setIcon(icon);
            bank.setProtocolVersion(protocolVersion.getValue());
            bank.setUrl(url);
            bank.setTenant(tenant);
            bank.setCountryCode(countryCode);
            // Branding may still change the bank before it is saved.
            Branding.getBranding().updateNewBank(bank);
    
            // Saved before the bank users are created so they can refer to the stored bank.
            bank.save();
            logger.logBankCreated(user, bank);
            
            // Create new bankuser for the selected users
            for (User u : usersToAdd) {
                BankUser.createBankUser(bank, u);
                logger.logBankAddedUser(user, u, bank);
            }
            t.commit();

            return bank;
        }
    }
}
