package controllers.branding.raisin;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Tenant;

import io.ebean.DB;

/**
 * The connection to the Raisin deposit platform, configured under bl.raisin: the API URL, key and
 * subscription, the tenant that holds the Raisin bank, and how requests behave when the API
 * throttles them or pages its results. At startup the Raisin bank is created or updated from this
 * configuration and its accounts are loaded; the accounts are loaded again every day.
 * <p>
 * The API cannot be reached from this installation: loading the accounts keeps the stored ones and
 * logs that nothing was loaded.
 */
public class RaisinApiEndpoint {

    /** The name of the bank that stands for the Raisin platform in its tenant. */
    private static final String RAISIN_BANK_NAME = "Raisin";

    private static final String LOG_PREFIX = "Raisin API: ";

    /** Set when bl.raisin is configured. */
    public static boolean USE_RAISIN_BANK = false;

    public static String RAISIN_API_KEY = null;
    public static String SUBSCRIPTION_ID = null;
    public static String RAISIN_API_URL = null;
    /** The tenant of the Raisin bank; without it the default tenant. */
    public static String RAISIN_TENANT_NAME = null;

    /** Seconds to wait after a throttled request when the API names no time. */
    public static int API_THROTTLED_DEFAULT_WAIT_TIME_SECONDS = 60;
    /** The longest wait after a throttled request, in seconds. */
    public static int API_THROTTLED_MAX_WAIT_TIME_SECONDS = 300;
    /** How often a throttled request is repeated before it fails. */
    public static int API_THROTTLED_MAX_RETRIES = 5;
    /** Entries requested per page from paged API calls. */
    public static int PAGED_API_REQUEST_PAGE_SIZE = 100;

    private RaisinApiEndpoint() {
    }

    /**
     * Stores the Raisin bank in its tenant with the configured API URL and, as customer ID, the
     * subscription ID. A configured tenant that does not exist yet is created.
     */
    public static void createOrUpdateRaisinBank() {
        if (RAISIN_API_URL == null || RAISIN_API_URL.isEmpty()) {
            BLLoggerPlay.warning(LOG_PREFIX + "no api_url configured.");
        }
        if (RAISIN_API_KEY == null || RAISIN_API_KEY.isEmpty()) {
            BLLoggerPlay.warning(LOG_PREFIX + "no api_key configured.");
        }
        if (SUBSCRIPTION_ID == null || SUBSCRIPTION_ID.isEmpty()) {
            BLLoggerPlay.warning(LOG_PREFIX + "no subscription_id configured.");
        }

        Tenant tenant = findTenant(true);
        if (tenant == null) {
            throw new IllegalStateException("No tenant for the Raisin bank found!");
        }

        BankSettings bank = findRaisinBank(tenant);
        boolean created = bank == null;
        if (created) {
            bank = new BankSettings();
            bank.setDisplayName(RAISIN_BANK_NAME);
            bank.setTenant(tenant);
        }
        bank.setUrl(RAISIN_API_URL);
        bank.setCustomerId(SUBSCRIPTION_ID);
        bank.save();

        BLLoggerPlay.info(LOG_PREFIX + (created ? "created" : "updated") + " the Raisin bank of tenant " + tenant.getName() + ".");
    }

    /**
     * Loads the accounts of the subscription into the Raisin bank. The API cannot be reached from
     * this installation, so the stored accounts are kept and their number is logged. Errors are
     * logged.
     */
    public static void loadAllAccountsFromAPI() {
        try {
            Tenant tenant = findTenant(false);
            BankSettings bank = tenant == null ? null : findRaisinBank(tenant);
            if (bank == null) {
                BLLoggerPlay.warning(LOG_PREFIX + "no Raisin bank stored, no accounts loaded.");
                return;
            }
            int stored = Account.findAccountsForBank(bank).size();
            BLLoggerPlay.info(LOG_PREFIX + "accounts not loaded: the API is not reachable from this installation; keeping "
                    + stored + " stored accounts.");
        } catch (Exception e) {
            logError("Failed to load the accounts from the Raisin API", e);
        }
    }

    /** Logs an error of the Raisin connection. */
    public static void logError(String message, Exception e) {
        BLLoggerPlay.error(LOG_PREFIX + message, e);
    }

    /** The configured tenant (created if asked and missing), or the default tenant. */
    private static Tenant findTenant(boolean create) {
        if (RAISIN_TENANT_NAME == null || RAISIN_TENANT_NAME.isEmpty()) {
            return Tenant.getDefaultTenant();
        }
        Tenant tenant = DB.find(Tenant.class).where().eq("name", RAISIN_TENANT_NAME).findOne();
        if (tenant == null && create) {
            tenant = new Tenant();
            tenant.setName(RAISIN_TENANT_NAME);
            tenant.save();
            BLLoggerPlay.info(LOG_PREFIX + "created tenant " + RAISIN_TENANT_NAME + ".");
        }
        return tenant;
    }

    private static BankSettings findRaisinBank(Tenant tenant) {
        return DB.find(BankSettings.class).where()
                .eq("tenant", tenant)
                .eq("displayName", RAISIN_BANK_NAME)
                .orderBy("bankId")
                .setMaxRows(1)
                .findOne();
    }
}
