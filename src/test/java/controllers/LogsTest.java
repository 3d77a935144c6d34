/*
 * Starts a Play application with two tenants, their users and a user who manages only tenant Nord,
 * then writes five log entries: three logins and two account renames. The logins go through the
 * HTTP routes and the renames through the account form. Each check first calls a Logs action that
 * changes the sort, page or filter, then renders the index again and reads the row ids from its
 * HTML. The index therefore shows settings that earlier requests of the same user left behind, so
 * each setting is undone before the next check relies on seeing every row.
 */
package controllers;

import static controllers.Installation.tenant;
import static controllers.Installation.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Log;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import models.AccountForm;
import play.inject.guice.GuiceApplicationBuilder;
import play.test.Helpers;

/** The log table over entries written by logins and account changes: sort, page, filter, and what a tenant's administrator sees. */
public class LogsTest {

    /** An account of the tenant, renamed through the account form's save as the account page does. */
    private static Account renamedAccount(Tenant tenant, String iban, String name, User operator) {
        // Each call makes a new bank tied to the given tenant, so the account belongs to that
        // tenant. The closing check depends on this: the Nord manager must see only the Nord
        // account's change.
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Bank " + tenant.getName());
        bank.setTenant(tenant);
        bank.save();
        Account account = new Account();
        account.setBank(bank);
        account.setName("Konto");
        account.setIban(iban);
        account.setBic("COBADEFFXXX");
        account.setCurrency("EUR");
        account.save();
        // The form starts from the saved account and is then changed. Its save, with the operator
        // given, writes the ACCOUNT_MODIFIED entry that logOf later finds by the admin as actor
        // and the new name in the parameters.
        AccountForm form = new AccountForm(account, Accounts.AccountType.DOMESTIC);
        form.name = name;
        form.iban = iban; // as the form's validation leaves it, without the spaces of the page's display form
        form.save(account, Accounts.AccountType.DOMESTIC, false, operator);
        return account;
    }

    /** The log ids of the table's rows, in their order. */
    private static List<Integer> rows(Logs controller, String userName) {
        // Takes the id from each element id of the form log_detail_<id>_row_, in page order. For
        // example, id="log_detail_17_row_0" adds 17. A page with no rows gives an empty list.
        String page = contentAsString(controller.index(Installation.get("/logs", userName)));
        List<Integer> ids = new ArrayList<>();
        Matcher m = Pattern.compile("id=\"log_detail_(\\d+)_row_").matcher(page);
        while (m.find()) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        return ids;
    }

    /**
     * Ebean's findOne fails when more than one row matches, and no match makes getId throw, so
     * each lookup must hit exactly one entry. Passing "" as the parameter matches any parameters,
     * which is how the login entries are found by message and actor alone.
     */
    private static Integer logOf(String messageName, String actor, String parameter) {
        return DB.find(Log.class).where().eq("messageName", messageName).eq("actor.name", actor).contains("parameters", parameter)
                .findOne().getId();
    }

    @Test
    public void logTableSortsPagesFiltersAndShowsTenantAdministratorsTheirTenant() throws Exception {
        File root = Installation.newRoot();
        // Sets the configured delay after a wrong password to zero, so the two failed logins below
        // return without waiting.
        play.Application app = new GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Tenant nord = tenant("Nord");
            Tenant sued = tenant("Sued");
            user("clerk", nord);
            user("other", sued);
            // The chef user is given Nord as a managed tenant and nothing else. The last assertion
            // expects exactly that tenant's entries, and only the account change.
            User chef = new User();
            chef.setName("chef");
            chef.setManagedTenants(List.of(nord));
            chef.save();

            // One successful and two failed logins, plus the two renames below, make the five
            // entries that the first row count expects.
            Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"));
            Installation.post(app, "/login", Map.of("username", "clerk", "password", "falsch"));
            Installation.post(app, "/login", Map.of("username", "other", "password", "falsch"));
            Account giro = renamedAccount(nord, "DE89370400440532013000", "Girokonto", admin);
            renamedAccount(sued, "DE02120300000000202051", "Festgeld", admin);

            Integer adminLogin = logOf("LOGIN_SUCCESSFUL", "admin", "");
            Integer clerkFailed = logOf("LOGIN_FAILED", "clerk", "");
            Integer otherFailed = logOf("LOGIN_FAILED", "other", "");
            Integer giroRenamed = logOf("ACCOUNT_MODIFIED", "admin", "Girokonto");
            Integer festRenamed = logOf("ACCOUNT_MODIFIED", "admin", "Festgeld");

            Logs controller = app.injector().instanceOf(Logs.class);
            List<Integer> all = rows(controller, "admin");
            assertEquals(5, all.size());
            assertTrue(all.containsAll(List.of(adminLogin, clerkFailed, otherFailed, giroRenamed, festRenamed)));

            // Column 1 descending puts the actor names in reverse order: "other" before "clerk"
            // before "admin". So the two failed logins come first, and only those two positions
            // are checked because the three admin entries follow in an unchecked order.
            controller.indexSort(Installation.get("/logs/sort", "admin"), 1, false);
            List<Integer> byActorDescending = rows(controller, "admin");
            assertEquals(List.of(otherFailed, clerkFailed), byActorDescending.subList(0, 2));
            // Column 0 ascending gives the entries in the order they were written, which is the
            // order of the ids above.
            controller.indexSort(Installation.get("/logs/sort", "admin"), 0, true);
            assertEquals(List.of(adminLogin, clerkFailed, otherFailed, giroRenamed, festRenamed), rows(controller, "admin"));

            // The page index is zero-based. With a page size of 2, page 1 holds the third and
            // fourth entries in id order: otherFailed and giroRenamed. The page size is then
            // raised to 200, so the later checks see all five rows on page 0.
            controller.indexPage(Installation.get("/logs/page", "admin"), 1, 2);
            assertEquals(List.of(otherFailed, giroRenamed), rows(controller, "admin"));
            controller.indexPage(Installation.get("/logs/page", "admin"), 0, 200);

            // Filtering by the id of the Nord account leaves only its rename, because the logins
            // and the other rename don't refer to that account.
            controller.filterForm(Installation.post("/logs_filterForm", Map.of("account", giro.getId().toString()), "admin"), true);
            assertEquals(List.of(giroRenamed), rows(controller, "admin"));

            // written as the form's date field reads it in the request's language
            String today = new controllers.util.DateFormatter().print(new Date(), Locale.GERMAN);
            // Comparator "0" with today as both bounds keeps all five entries, because they were
            // all written during this run. The count of 5 also shows that this post replaced the
            // earlier account filter rather than adding to it.
            controller.filterForm(Installation.post("/logs_filterForm", Map.of("dateComparator", "0", "dateFrom", today, "dateTo", today), "admin"), true);
            assertEquals(5, rows(controller, "admin").size());
            // No failed login was written with the admin as its user, so this combination matches
            // nothing.
            controller.filterForm(Installation.post("/logs_filterForm", Map.of("type", "LOGIN_FAILED", "filterUser", admin.getId().toString()), "admin"), true);
            assertTrue(rows(controller, "admin").isEmpty());
            // Posting with false and no body turns the filter off, and all five rows come back.
            controller.filterForm(Installation.asUser(fakeRequest(POST, "/logs_filterForm"), "admin").build(), false);
            assertEquals(5, rows(controller, "admin").size());

            // the administrator of tenant Nord sees the change of Nord's account, not the other tenant's nor the logins
            assertEquals(List.of(giroRenamed), rows(controller, "chef"));
        } finally {
            // Stopping inside finally releases the application even when an assertion fails.
            Helpers.stop(app);
        }
    }
}
