package controllers.branding.raisin;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Tenant;

import com.fasterxml.jackson.databind.JsonNode;

import io.ebean.DB;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import play.libs.Json;

/**
 * The connection to the Raisin deposit platform, configured under bl.raisin: the API URL, key and
 * subscription, the tenant that holds the Raisin bank, and how requests behave when the API
 * throttles them or pages its results. At startup the Raisin bank is created or updated from this
 * configuration and its accounts are loaded; the accounts are loaded again every day.
 * <p>
 * The accounts come from GET {api_url}/subscriptions/{subscription}/accounts?page=n&amp;size=m with the
 * key in the X-API-Key header, page after page ({"page", "total_pages", "accounts": [{"iban", "name",
 * "currency", "balance", "partner_bank"}]}); a throttled request (429) is repeated after the
 * Retry-After seconds (else the default wait), at most the longest wait, up to the retries.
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
     * Loads the accounts of the subscription into the Raisin bank: an account is found by its IBAN
     * or added, and gets the name, currency, partner bank and balance (as investment amount) the API
     * names. One load at a time, as the start and the daily load may meet. Errors are logged.
     */
    public static synchronized void loadAllAccountsFromAPI() {
        try {
            Tenant tenant = findTenant(false);
            BankSettings bank = tenant == null ? null : findRaisinBank(tenant);
            if (bank == null) {
                BLLoggerPlay.warning(LOG_PREFIX + "no Raisin bank stored, no accounts loaded.");
                return;
            }
            HttpClient client = HttpClient.newHttpClient();
            int loaded = 0;
            int pages = 1;
            for (int page = 0; page < pages; page++) {
                JsonNode body = request(client, RAISIN_API_URL.replaceAll("/+$", "") + "/subscriptions/"
                        + URLEncoder.encode(SUBSCRIPTION_ID, StandardCharsets.UTF_8) + "/accounts?page=" + page + "&size=" + PAGED_API_REQUEST_PAGE_SIZE);
                for (JsonNode entry : body.path("accounts")) {
                    String iban = entry.path("iban").asText();
                    String currency = entry.path("currency").asText("EUR");
                    Account account = Account.findAccountByIban(bank, iban, currency);
                    if (account == null) {
                        account = new Account();
                        account.setBank(bank);
                        account.setIban(iban);
                        account.setCurrency(currency);
                        account.setType(Account.Type.CASH_MANAGEMENT);
                    }
                    account.setName(entry.path("name").asText(null));
                    account.setDescription(entry.path("partner_bank").asText(null));
                    account.setInvestmentAmount(entry.hasNonNull("balance") ? new BigDecimal(entry.get("balance").asText()) : null);
                    account.save();
                    loaded++;
                }
                pages = body.path("total_pages").asInt(0);
            }
            BLLoggerPlay.info(LOG_PREFIX + loaded + " accounts loaded.");
        } catch (Exception e) {
            logError("Failed to load the accounts from the Raisin API", e);
        }
    }

    /** The answer of a GET request, repeated after throttled answers. */
    private static JsonNode request(HttpClient client, String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("X-API-Key", String.valueOf(RAISIN_API_KEY))
                .header("Accept", "application/json").GET().build();
        for (int attempt = 0; ; attempt++) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 429 && attempt < API_THROTTLED_MAX_RETRIES) {
                long wait = response.headers().firstValue("Retry-After").map(Long::parseLong).orElse((long) API_THROTTLED_DEFAULT_WAIT_TIME_SECONDS);
                Thread.sleep(1000L * Math.min(wait, API_THROTTLED_MAX_WAIT_TIME_SECONDS));
                continue;
            }
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url + ": " + response.body());
            }
            return Json.parse(response.body());
        }
    }

    /** Logs an error of the Raisin connection. */
    public static void logError(String message, Exception e) {
        BLLoggerPlay.error(LOG_PREFIX + message, e);
    }

    /** The configured tenant, or the default tenant (either created if asked and missing). */
    private static Tenant findTenant(boolean create) {
        if (RAISIN_TENANT_NAME == null || RAISIN_TENANT_NAME.isEmpty()) {
            if (create) {
                Tenant.ensureDefaultTenant();
            }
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
