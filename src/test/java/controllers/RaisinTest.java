/*
 * Checks that Setup, with the bl.raisin keys configured, creates the Raisin bank settings and then
 * loads that subscription's accounts from the API served by api. It also checks that a later daily
 * run updates the stored accounts and adds new ones. The API pages its answers by two and
 * throttles once, so the request count shows both paging and the repeated request. Setup stores
 * the API URL and subscription id in the bank settings, and the loads read accounts by IBAN and
 * currency. The static RaisinApiEndpoint.USE_RAISIN_BANK flag is reset at the end, whatever
 * happens.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import controllers.branding.raisin.RaisinApiEndpoint;
import controllers.branding.raisin.RaisinDailyScheduler;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import io.ebean.DB;
import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.test.Helpers;
import standin.raisin.RaisinApiStandIn;

/** With bl.raisin configured, Setup creates the Raisin bank and loads its accounts from the API, at start and daily. */
public class RaisinTest {

    /**
     * Builds one account entry as the API returns it, always in EUR, with the partner bank derived
     * from the name.
     */
    private static Map<String, Object> deposit(String iban, String name, String balance) {
        return Map.of("iban", iban, "name", name, "currency", "EUR", "balance", balance, "partner_bank", "Partnerbank " + name);
    }

    @Test
    public void accountsOfTheSubscriptionAreLoadedPageByPageAfterAThrottledAnswer() throws Exception {
        File root = Installation.newRoot();
        try (RaisinApiStandIn api = new RaisinApiStandIn("key-1", 1)) {
            api.setAccounts("SUB-7", List.of(deposit("DE02120300000000202051", "Festgeld 12M", "10000.00"),
                    deposit("DE89370400440532013000", "Tagesgeld", "2500.50"), deposit("DE75512108001245126199", "Festgeld 24M", "5000.00")));
            // A second subscription holds one more account, so the count of three below shows that
            // only SUB-7 is loaded.
            api.setAccounts("SUB-8", List.of(deposit("DE12500105170648489890", "Fremd", "1.00")));
            // With page size 2, each load of the three accounts takes two pages.
            Application app = new GuiceApplicationBuilder().in(root).configure(Map.of("bl.raisin.api_key", "key-1",
                    "bl.raisin.subscription_id", "SUB-7", "bl.raisin.api_url", api.url(), "bl.raisin.api_page_size", 2,
                    "bl.raisin.default_wait_seconds_after_throttled", 5, "bl.raisin.max_wait_seconds_after_throttled", 1,
                    "bl.raisin.max_retries_after_throttled", 2)).build();
            Helpers.start(app);
            try {
                Installation.setUp(app, root);
                BankSettings raisin = DB.find(BankSettings.class).where().eq("displayName", "Raisin").findOne();
                assertNotNull(raisin);
                assertEquals(api.url(), raisin.getUrl());
                assertEquals("SUB-7", raisin.getCustomerId());
                // Setup's load and the first daily one at start: one of them is throttled once and repeats its request.
                for (int i = 0; i < 100 && api.requests() < 5; i++) {
                    Thread.sleep(100);
                }
                // Five requests come from two loads of two pages each, plus the one throttled
                // request that is repeated.
                assertEquals(5, api.requests());
                assertEquals(3, Account.findAccountsForBank(raisin).size());
                Account tagesgeld = Account.findAccountByIban(raisin, "DE89370400440532013000", "EUR");
                assertEquals("Tagesgeld", tagesgeld.getName());
                // compareTo rather than equals, because BigDecimal.equals also compares scale, so
                // 2500.50 and 2500.5 would differ.
                assertEquals(0, new BigDecimal("2500.50").compareTo(tagesgeld.getInvestmentAmount()));

                // The daily load updates the stored accounts and adds new ones.
                api.setAccounts("SUB-7", List.of(deposit("DE89370400440532013000", "Tagesgeld", "2600.00"),
                        deposit("DE02120300000000202051", "Festgeld 12M", "10000.00"), deposit("DE75512108001245126199", "Festgeld 24M", "5000.00"),
                        deposit("DE91100000000123456789", "Festgeld 36M", "7000.00")));
                // Runs one daily load on the test thread, and any error it reports fails the test.
                new RaisinDailyScheduler(e -> { throw new AssertionError(e); }).run();
                // Four accounts means the three stored ones were matched by IBAN despite the new
                // order, and only the fourth was added.
                assertEquals(4, Account.findAccountsForBank(raisin).size());
                assertTrue(new BigDecimal("2600.00").compareTo(Account.findAccountByIban(raisin, "DE89370400440532013000", "EUR").getInvestmentAmount()) == 0);
            } finally {
                Helpers.stop(app);
                // The flag is static, so it is reset here to keep it from carrying into other
                // tests in the same JVM.
                RaisinApiEndpoint.USE_RAISIN_BANK = false;
            }
        }
    }
}
