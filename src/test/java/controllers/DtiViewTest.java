/*
 * Imports an MT940 statement, a camt.053 statement, a later MT940 statement and a camt.054
 * notification into one installation, then drives the DtiView controller through the
 * notification's single payments: by account, by file, sorted, paged, filtered and under the
 * statement's collective booking. Sort, page size and filter set by one controller call stay in
 * effect for the later dti calls, so each change is undone before the next check. The collective
 * booking shows its single payments only after Bookings.reconnectDti has linked them, and the
 * balance check needs recalculateCurrentBalances to have run after that link. The application is
 * stopped in finally whatever the assertions do.
 */
package controllers;

import static controllers.CmAccountOverviewTest.body;
import static controllers.CmAccountOverviewTest.get;
import static controllers.CmAccountOverviewTest.importFile;
import static controllers.CmAccountOverviewTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import io.ebean.DB;
import play.Application;
import play.test.Helpers;

/** The single payments of an imported camt.054 notification: by account, file and collective booking, sorted, paged and filtered. */
public class DtiViewTest {

    @Test
    public void dtiEntriesOfImportedNotification() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            importFile(app, "camt053.xml", CmAccountOverviewTest.CAMT053);
            // The third file is a giro statement with one 100,00 credit (950,00 to 1050,00), dated
            // after the notification's group header, so its place in the balance order can be
            // checked below.
            importFile(app, "spaeter.sta", String.join("\r\n", ":20:STARTUMS", ":25:" + CmAccountOverviewTest.GIRO, ":28C:5/1", ":60F:C261215EUR950,00",
                    ":61:2612151215C100,00NTRFNONREF", ":86:Zinsen", ":62F:C261215EUR1050,00", "-"));
            // Removing the CreDtTm element leaves the notification without a creation time of its
            // own, so its date must come from the group header.
            importFile(app, "camt054.xml", CmAccountOverviewTest.CAMT054.replace("<CreDtTm>2026-12-14T18:00:00</CreDtTm><Acct>", "<Acct>"));
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            Account tagesgeld = CmAccountOverviewTest.account(CmAccountOverviewTest.TAGESGELD);
            DtiView controller = app.injector().instanceOf(DtiView.class);
            // The giro account's id is the account argument of every dti call below.
            int id = giro.getId();

            String page = body(app, controller.dti(get("/dti"), id, null, null));
            assertTrue(page.contains("Rechnung 4711") && page.contains("Rechnung 4712") && page.contains("Lieferant Eins"));
            assertFalse(page.contains("Strom") || page.contains("Sammelueberweisung"));
            // An account id of -1 is not refused the way the tagesgeld account is, and the
            // notification's payments still appear.
            assertTrue(body(app, controller.dti(get("/dti"), -1, null, null)).contains("Rechnung 4712"));
            // The first notification file of the giro account, taken from the model, is then
            // passed as the file argument to show the same payments by file.
            CmStatement notification = CmStatement.findDtiFiles(giro, 0, 10, true, null, null, false).getList().get(0);
            assertTrue(body(app, controller.dti(get("/dti"), id, notification.getId(), null)).contains("Rechnung 4711"));
            // An account without transaction files is refused.
            assertEquals(Helpers.SEE_OTHER, controller.dti(get("/dti"), tagesgeld.getId(), null, null).status());

            // By amount ascending, one to a page: the larger debit.
            controller.dti_sort(get("/dti/sort"), id, null, null, 4, true);
            // Page 0 with size 1 after the ascending amount sort leaves just the first row, the
            // larger debit.
            controller.dti_pageSize(get("/dti/page"), id, null, null, 0, 1);
            String paged = body(app, controller.dti(get("/dti"), id, null, null));
            assertTrue(paged.contains("Rechnung 4712") && !paged.contains("Rechnung 4711"));
            // The page size is set back to 50 because it persists and would otherwise hide rows
            // from the checks below.
            controller.dti_pageSize(get("/dti/page"), id, null, null, 0, 50);

            // A booking date filter outside the notification's day leaves nothing; a wrong date is marked.
            controller.dti_filterForm(post("/dti/filter", Map.of("bookingDateComparator", "0", "bookingDateFrom", "01.12.2026", "bookingDateTo", "10.12.2026")),
                    id, null, null, true);
            // The date filter set above is still active for this plain GET.
            assertFalse(body(app, controller.dti(get("/dti"), id, null, null)).contains("Rechnung 4711"));
            // A date field that cannot be read comes back marked invalid instead of being applied.
            assertTrue(body(app, controller.dti_filterForm(post("/dti/filter", Map.of("bookingDateComparator", "0", "bookingDateFrom", "kein Datum")),
                    id, null, null, true)).contains("is-invalid"));
            controller.dti_filterForm(get("/dti/filter"), id, null, null, false);

            // The single payments of the statement's collective booking, once linked.
            CmBooking collective = DB.find(CmBooking.class).where().eq("account", giro).eq("purpose", "Sammelueberweisung").findOne();
            // Before reconnectDti runs, the collective booking has no single payments attached.
            assertFalse(body(app, controller.dtiByBooking(get("/dti/booking"), collective.getId())).contains("Rechnung 4711"));
            app.injector().instanceOf(Bookings.class).reconnectDti(get("/bookings/reconnect"), id);
            String linked = body(app, controller.dtiByBooking(get("/dti/booking"), collective.getId()));
            assertTrue(linked.contains("Rechnung 4711") && linked.contains("Rechnung 4712") && !linked.contains("Strom"));
            // The notification without its own date has its group header's (14 December), so it comes before the statement of the 15th.
            app.injector().instanceOf(Bookings.class).recalculateCurrentBalances(get("/bookings/recalc"), id);
            String balances = body(app, controller.dtiByBooking(get("/dti/booking"), collective.getId()));
            // 1.230,00 exceeds the expected 1.130,00 by exactly the 100,00 credit of the later
            // statement, so its absence shows that credit is not counted before the notification.
            assertTrue(balances.contains("1.130,00 EUR") && balances.contains("950,00 EUR") && !balances.contains("1.230,00"));
            // An unknown booking id gives a redirect, not an error page.
            assertEquals(Helpers.SEE_OTHER, controller.dtiByBooking(get("/dti/booking"), 9999).status());
        } finally {
            // Stopping in finally releases the application even when an assertion above fails.
            Helpers.stop(app);
        }
    }
}
