/*
 * Checks which branding the bl.branding setting selects and what that branding changes in setup,
 * login and the start page. Each test builds and starts its own application over a fresh
 * installation root and stops it in a finally block. The selected branding lives in static state
 * behind Branding.getBranding(). configure rebuilds Setup with an altered configuration to switch
 * that branding inside the running application. Later requests then see the new choice, so the
 * order of the steps matters. The start page's sort, paging and filter calls change state that the
 * following index calls read.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueFactory;

import controllers.branding.Branding;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.DefaultApplication;
import play.cache.SyncCacheApi;
import play.data.FormFactory;
import play.i18n.MessagesApi;
import play.inject.Injector;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.ws.WSClient;
import play.mvc.Result;
import play.test.Helpers;

/** The branding chosen by bl.branding, as Setup reads it, and what brandings add to setup, login and the start page. */
public class BrandingTest {

    /** Setup built as Guice builds it, with the running application's configuration but for bl.branding (null: unset). */
    private static Branding configure(play.Application app, String branding) {
        // Null removes the key entirely, so Setup sees the setting as missing rather than as an
        // empty value; any other string, including the empty one, is set as given.
        Config config = branding == null ? app.config().withoutPath("bl.branding")
                : app.config().withValue("bl.branding", ConfigValueFactory.fromAnyRef(branding));
        // The real application's injector supplies every other constructor argument, so only the
        // configuration differs from what Guice would build.
        Injector injector = app.injector();
        // The DefaultApplication wraps the running Scala application with the altered
        // configuration. Setup gets a fresh, separate lifecycle object.
        new Setup(injector.instanceOf(FormFactory.class), new DefaultApplication(app.asScala(), config, injector, app.environment()),
                app.environment(), new play.api.inject.DefaultApplicationLifecycle().asJava(), injector.instanceOf(MessagesApi.class),
                injector.instanceOf(SyncCacheApi.class), injector.instanceOf(WSClient.class));
        // The result is read from Branding's static accessor after Setup is constructed. The test
        // therefore relies on that construction to store the choice globally, and the running
        // application sees it on later requests.
        return Branding.getBranding();
    }

    /**
     * Saves a tenant, a bank filled from the current branding's defaults, a user and the BankUser
     * joining them, with the given default EBICS user id. The returned BankUser is already saved,
     * so callers that change its state must save it again.
     */
    private static BankUser bankUser(String tenantName, String customerId, String userName, String ebicsUserId, String url) {
        Tenant tenant = new Tenant();
        tenant.setName(tenantName);
        tenant.setCustomerId(customerId);
        tenant.save();
        BankSettings bank = new BankSettings();
        // Depends on whichever branding is active at call time, so the bank data follows the
        // test's configured branding.
        Branding.getBranding().fillBankData(bank);
        // A null url keeps the address that fillBankData put in, so users made this way share one
        // bank address. A given url puts the user at a different bank.
        bank.setUrl(url == null ? bank.getUrl() : url);
        bank.setCustomerId(customerId);
        bank.setTenant(tenant);
        bank.save();
        User user = new User();
        user.setName(userName);
        user.save();
        BankUser bankUser = BankUser.createBankUser(bank, user);
        bankUser.setDefaultUser(ebicsUserId);
        bankUser.save();
        return bankUser;
    }

    /**
     * Compares by simple class name, so each map entry below states the expected class as a short
     * name.
     */
    private static String selected(play.Application app, String branding) {
        return configure(app, branding).getClass().getSimpleName();
    }

    @Test
    public void configuredBrandingSelectsItsClassGuidesSetupAndLogin() throws Exception {
        File root = Installation.newRoot();
        // The branding is fixed in the application configuration before start, so the first setup
        // step already picks it.
        play.Application app = new GuiceApplicationBuilder().in(root).configure("bl.branding", "geva_daimler").build();
        Helpers.start(app);
        try {
            File workspace = new File(root, "workspace");
            // The branding is checked only after this first setup step, which is where the running
            // application gets its branding from the configuration.
            Installation.post(app, "/setup/1", Map.of("workspaceDir", workspace.getAbsolutePath()));
            assertEquals("GevaDaimlerBranding", Branding.getBranding().getClass().getSimpleName());

            // Until an EBICS user is ready, the GEVA branding sends the setup on to its own page; then the setup is complete.
            Result database = Installation.post(app, "/setup/3", Map.of("url", "jdbc:h2:file:" + workspace.getAbsolutePath() + "/bl",
                    "username", "bl", "password", "_bl_"));
            // The database step does not finish setup while no ready bank user exists; it
            // redirects to the branding's own setup page instead.
            assertEquals("/setup/geva", database.redirectLocation().get());
            // Requesting /setup again with the setup session gives the same detour, and the
            // completion flag stays false.
            assertEquals("/setup/geva", Helpers.route(app, fakeRequest(GET, "/setup").session(Installation.setupSession(app))).redirectLocation().get());
            assertFalse(Setup.SETUP_COMPLETE);
            // A bank user only counts once its state is READY and saved. The next /setup request
            // then redirects to the start page and sets the completion flag.
            BankUser ready = bankUser("GEVA", "G-1", "geva", "GEVA0001", null);
            ready.setState(BankUser.UserState.READY);
            ready.save();
            assertEquals("/", Helpers.route(app, fakeRequest(GET, "/setup").session(Installation.setupSession(app))).redirectLocation().get());
            assertTrue(Setup.SETUP_COMPLETE);

            // The GEVA login page has neither masthead nor created-by line; the default branding shows both.
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The login page needs an administrator to exist before it shows the form, so the
            // admin is created first.
            String gevaLogin = contentAsString(Helpers.route(app, fakeRequest(GET, "/login")));
            assertTrue(gevaLogin.contains("login_form") && !gevaLogin.contains("bl-masthead") && !gevaLogin.contains("Created by the maker"));

            // A LinkedHashMap keeps insertion order, and each selected(...) call replaces the
            // global branding. The last entry therefore decides which branding the login check at
            // the end sees.
            Map<String, String> classes = new LinkedHashMap<>();
            classes.put("bawag", "BAWAGBranding");
            classes.put("santander", "SantanderBranding");
            classes.put("vwfs", "VwfsBranding");
            classes.put("icici", "ICICIBranding");
            classes.put("geva_dz_bank", "GevaDzBankBranding");
            classes.put("kdbank", "KDBankBranding");
            classes.put("ten31", "Ten31Branding");
            classes.put("cflox", "CfloxBranding");
            classes.put("portal", "PortalBranding");
            classes.put("dkm", "DKMBankBranding");
            classes.put("geva_daimler", "GevaDaimlerBranding");
            // The names are matched case-sensitively: a differently capitalised name, an unset key
            // and an empty value all fall back to the base Branding class.
            classes.put("Santander", "Branding");
            classes.put(null, "Branding");
            classes.put("", "Branding");
            // String.valueOf turns the null key into "null" so the assertion message stays
            // readable for every entry.
            classes.forEach((name, type) -> assertEquals(String.valueOf(name), type, selected(app, name)));

            // The last configure call left the base Branding active, so the same login page now
            // shows the masthead and the created-by line.
            String login = contentAsString(Helpers.route(app, fakeRequest(GET, "/login")));
            assertTrue(login.contains("login_form") && login.contains("bl-masthead") && login.contains("Created by the maker"));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void santanderStartPageListsBankUsersFilteredSortedAndPaged() throws Exception {
        File root = Installation.newRoot();
        // This second test configures the branding whose start page shows one bank's user table.
        play.Application app = new GuiceApplicationBuilder().in(root).configure("bl.branding", "santander").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            // This flag is what makes index render the bank-user table checked below.
            assertTrue(Branding.getBranding().showUserTableForOneBankAtStartpage());
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The tenants are created out of alphabetical order and with customer ids that do not
            // follow it, so the ordering asserted below comes from sorting rather than from
            // insertion order.
            bankUser("Beta AG", "K-200", "berta", "EBU2", null);
            bankUser("Alpha GmbH", "K-300", "anton", "EBU3", null);
            bankUser("Gamma KG", "K-100", "gustav", "EBU1", null);
            // This user gets a different bank url, so it belongs to another bank; its id EBU4 must
            // stay off the one-bank table.
            bankUser("Delta SE", "K-400", "dora", "EBU4", "https://other.example/ebics");

            // The controller is called directly with built requests rather than through the
            // router, so each call's side effects on the user's stored view state stay in place
            // for the next call.
            Application controller = app.injector().instanceOf(Application.class);
            String index = contentAsString(controller.index(Installation.get("/", "admin")));
            // The default order is by tenant name: Alpha GmbH, then Beta AG, then Gamma KG.
            // indexOf(...) > 0 also proves the first name is present at all.
            assertTrue(index.indexOf("Alpha GmbH") < index.indexOf("Beta AG") && index.indexOf("Beta AG") < index.indexOf("Gamma KG"));
            assertTrue(index.indexOf("Alpha GmbH") > 0 && index.contains("K-300") && !index.contains("EBU4"));

            // Sorting by column 2 with false gives EBU3, EBU2, EBU1. The sort is kept for the user
            // and is still in force for the paging calls that follow.
            String sorted = contentAsString(controller.usersSort(Installation.get("/sort", "admin"), 2, false));
            assertTrue(sorted.indexOf("EBU3") > 0 && sorted.indexOf("EBU3") < sorted.indexOf("EBU2") && sorted.indexOf("EBU2") < sorted.indexOf("EBU1"));

            // With page size 2 under that sort, page 1 holds only the third row, EBU1.
            String second = contentAsString(controller.usersWithPage(Installation.get("/page", "admin"), 1, 2));
            assertTrue(second.contains("EBU1") && !second.contains("EBU2") && !second.contains("EBU3"));
            // Page 0 holds EBU3 then EBU2. The page stays at 0 for the filter checks below.
            String first = contentAsString(controller.usersWithPage(Installation.get("/page", "admin"), 0, 2));
            assertTrue(first.indexOf("EBU3") > 0 && first.indexOf("EBU3") < first.indexOf("EBU2") && !first.contains("EBU1"));

            // Posting the filter with true stores the text "gustav" and redirects to the start
            // page. The next index call shows only that user's EBU1.
            Result filter = controller.usersFilter(Installation.post("/index_filter", Map.of("text", "gustav"), "admin"), true);
            assertEquals("/", filter.redirectLocation().get());
            String filtered = contentAsString(controller.index(Installation.get("/", "admin")));
            assertTrue(filtered.contains("EBU1") && !filtered.contains("EBU2") && !filtered.contains("EBU3"));
            // Calling with false clears the filter without any form text.
            controller.usersFilter(Installation.get("/index_filter", "admin"), false);
            // With the filter gone, sort and paging still apply: page 0 of size 2 shows EBU3 and
            // EBU2 but not EBU1.
            String unfiltered = contentAsString(controller.index(Installation.get("/", "admin")));
            assertTrue(unfiltered.contains("EBU3") && unfiltered.contains("EBU2") && !unfiltered.contains("EBU1"));
        } finally {
            Helpers.stop(app);
        }
    }
}
