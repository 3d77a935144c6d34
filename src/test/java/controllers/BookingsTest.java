/*
 * Installs the application in a fresh root, imports an MT940 statement, a camt.053 statement and a
 * camt.054 notification, and then drives the Bookings controller against that data. The controller
 * calls share state through the database and through stored view settings. Sort, page size and
 * filter calls change what every later bookings() call renders, so the page size is set back after
 * its check. The steps run in order: balances are recalculated before and after the single
 * payments are linked, and the page and statement deletions remove data that later assertions
 * expect to be gone.
 */
package controllers;

import static controllers.CmAccountOverviewTest.body;
import static controllers.CmAccountOverviewTest.get;
import static controllers.CmAccountOverviewTest.importFile;
import static controllers.CmAccountOverviewTest.post;
import static controllers.CmAccountOverviewTest.showsAmount;
import static controllers.Installation.bytes;
import static controllers.Installation.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** The bookings of an account from imported statements: listed, sorted, paged, filtered, printed, exported, relinked, recalculated and deleted. */
public class BookingsTest {

    /**
     * Writes a property by its name through Ebean's bean descriptor instead of a setter. The test
     * uses it for balances, pages and statement links. Nothing is stored: each caller saves the
     * bean itself afterwards.
     */
    private static <T> void set(T bean, String property, Object value) {
        // The cast is needed because getClass() yields a wildcard class type. It holds because the
        // descriptor is looked up from the bean's own class.
        @SuppressWarnings("unchecked")
        BeanType<T> type = (BeanType<T>) DB.getDefault().pluginApi().beanType(bean.getClass());
        // The expression path resolves the named property of the bean type, and pathSet writes the
        // value straight onto this instance.
        type.expressionPath(property).pathSet(bean, value);
    }

    /**
     * One long scenario rather than several tests, because each step builds on the imports and on
     * the changes made by the steps before it.
     */
    @Test
    public void bookingsListPrintsExportsAndDeletes() throws Exception {
        // A new root per run, so the database starts empty and the imports below are the only
        // bookings.
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            // The admin user is kept for the delete preference set near the end.
            User admin = CmAccountOverviewTest.install(app, root);
            // The import order fixes the booking ids, which the index-based picks from the
            // bookings list below rely on.
            importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            importFile(app, "camt053.xml", CmAccountOverviewTest.CAMT053);
            importFile(app, "camt054.xml", CmAccountOverviewTest.CAMT054);
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            Bookings controller = app.injector().instanceOf(Bookings.class);
            // The account id is passed as the route parameter of nearly every controller call
            // below.
            int id = giro.getId();

            // The account's bookings, not those of the other account, nor the single payments of the notification.
            String page = body(app, controller.bookings(get("/bookings"), id, null, null, null, null, null));
            // The purpose is passed as the assertion message, so a failure names the missing
            // booking.
            for (String purpose : List.of("Gehalt Dezember", "Miete Dezember", "Strom", "Erstattung", "Sammelueberweisung")) {
                assertTrue(purpose, page.contains(purpose));
            }
            assertFalse(page.contains("Umbuchung") || page.contains("Rechnung 4711"));
            // Amounts are rendered in German format, with a dot for thousands and a comma for
            // decimals.
            assertTrue(showsAmount(page, "1.300,00") && showsAmount(page, "950,00"));
            // An unknown account id gives a redirect instead of a page.
            assertEquals(Helpers.SEE_OTHER, controller.bookings(get("/bookings"), 9999, null, null, null, null, null).status());
            // Opened with no account, as a print's fallback redirect does, it shows all accounts.
            assertEquals(Helpers.OK, controller.bookings(get("/bookings"), null, null, null, null, null, null).status());

            // Sorted by amount ascending, two to a page: the two debits of 300,00 and 200,00.
            controller.bookings_sort(get("/bookings/sort"), id, null, null, null, null, 4, true);
            // Page index 0 with size 2; the setting is kept and applies to the following
            // bookings() call.
            controller.bookings_pageSize(get("/bookings/page"), id, null, null, null, null, 0, 2);
            String paged = body(app, controller.bookings(get("/bookings"), id, null, null, null, null, null));
            // Only the two smallest amounts appear, so both the ascending sort and the page size
            // took effect.
            assertTrue(paged.contains("Sammelueberweisung") && paged.contains("Miete Dezember") && !paged.contains("Strom") && !paged.contains("Gehalt Dezember"));
            // Set back to 50 so later listings show every booking. The ascending sort stays in
            // place.
            controller.bookings_pageSize(get("/bookings/page"), id, null, null, null, null, 0, 50);

            // Filtered to the bookings of 8 to 11 December; a date that is none is refused with the field marked.
            controller.bookings_filterForm(post("/bookings/filter", Map.of("bookingDateComparator", "0", "bookingDateFrom", "08.12.2026", "bookingDateTo", "11.12.2026")),
                    id, null, null, null, null, true, null);
            // The filter is stored, so this plain GET renders only the bookings within the date
            // range.
            String filtered = body(app, controller.bookings(get("/bookings"), id, null, null, null, null, null));
            assertTrue(filtered.contains("Strom") && filtered.contains("Erstattung") && !filtered.contains("Gehalt Dezember"));
            // An unparsable date is not applied; the form comes back with Bootstrap's is-invalid
            // class on the field.
            Result wrong = controller.bookings_filterForm(post("/bookings/filter", Map.of("bookingDateComparator", "0", "bookingDateFrom", "kein Datum")),
                    id, null, null, null, null, true, null);
            assertTrue(body(app, wrong).contains("is-invalid"));
            // A GET with the flag false, unlike the two POSTs above.
            controller.bookings_filterForm(get("/bookings/filter"), id, null, null, null, null, false, null);

            // Prints: all bookings of the account, chosen bookings, one statement, one page.
            String all = pdfText(bytes(app, controller.printAllBookings(post("/bookings/print", Map.of("printradio", "all")), false, id, null, null, null, null, null)
                    .toCompletableFuture().get()));
            // The PDF is reduced to its text, so purposes can be checked by substring.
            assertTrue(all.contains("Gehalt Dezember") && all.contains("Erstattung") && all.contains("Sammelueberweisung") && !all.contains("Umbuchung"));
            // A January range holds no bookings, so there is no PDF, only a warning flash.
            assertEquals("Nothing to print for the chosen dates", controller.printAllBookings(post("/bookings/print", Map.of("printradio", "timerange",
                    "fromDate", "01.01.2026", "toDate", "31.01.2026")), false, id, null, null, null, null, null).toCompletableFuture().get().flash().get("warning").orElse(null));
            // A broken date ends in an error flash rather than an exception reaching the test.
            assertEquals("Error: print unsuccessful", controller.printAllBookings(post("/bookings/print", Map.of("printradio", "timerange",
                    "fromDate", "kein Datum")), false, id, null, null, null, null, null).toCompletableFuture().get().flash().get("error").orElse(null));
            // Only bookings that have a purpose, ordered by id. Indices 0 and 2 are Gehalt
            // Dezember and Strom, as the check on the chosen print shows.
            List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("account", giro).isNotNull("purpose").orderBy("id").findList();
            // The chosen bookings are sent as ids joined by a comma in the text field.
            String chosen = pdfText(bytes(app, controller.printBookings(post("/bookings/printBookings",
                    Map.of("text", bookings.get(0).getId() + "," + bookings.get(2).getId()))).toCompletableFuture().get()));
            assertTrue(chosen.contains("Gehalt Dezember") && chosen.contains("Strom") && !chosen.contains("Miete Dezember"));
            // Index 0 of the account's statements is the one holding Gehalt Dezember and Miete
            // Dezember, so Strom belongs to a different statement.
            CmStatement first = CmStatement.findByAccount(giro, CmStatement.StatementTypes, false, null, null).get(0);
            String statement = pdfText(bytes(app, controller.printStatement(get("/bookings/printStatement"), id, null, first.getId()).toCompletableFuture().get()));
            assertTrue(statement.contains("Gehalt Dezember") && statement.contains("Miete Dezember") && !statement.contains("Strom"));
            assertTrue(showsAmount(statement, "1.300,00"));

            // Exports: the bookings through a conversion made on its page as CSV in its columns, as PDF, and the notification's single payments.
            Conversion conversion = ConversionsTest.buchhaltung(app);
            // The conversion's columns decide the CSV. Values are quoted, separated by semicolons
            // and end in CRLF, with dd.MM.yyyy dates and comma decimals.
            String csv = body(app, controller.exportBookings(post("/bookings/export", Map.of("exportConverter", conversion.getId().toString())), id, null, null, null, null)
                    .toCompletableFuture().get());
            assertTrue(csv, csv.startsWith("\"bookingDate\";\"amount\";\"purpose\"\r\n") && csv.contains("\"07.12.2026\";\"500,00\";\"Gehalt Dezember\"\r\n")
                    && csv.contains("Strom") && !csv.contains("Umbuchung"));
            // A conversion with the columns the booking keeps under other names, the account, the bank's reference and text, and
            // the GVC (MT940: :86:, camt: the proprietary transaction code's second part).
            app.injector().instanceOf(Conversions.class).postForm(post("/cm/conversions/new",
                    ConversionsTest.form("Referenzen", "CURRENCY,COUNTER_PARTY_ACCOUNT,ACCOUNT,BANK_REFERENCE,BOOKING_TEXT,GVC")), null);
            // The conversion just posted is looked up by its name to get its id.
            csv = body(app, controller.exportBookings(post("/bookings/export", Map.of("exportConverter",
                    DB.find(Conversion.class).where().eq("name", "Referenzen").findOne().getId().toString())), id, null, null, null, null).toCompletableFuture().get());
            // GVC 166 comes from the MT940 booking and 191 from the camt booking. The collective
            // booking has no counterparty account, so that column is empty.
            assertTrue(csv, csv.contains("\"EUR\";\"DE02120300000000202051\";\"" + CmAccountOverviewTest.GIRO + "\";\"B0815\";\"GUTSCHRIFT\";\"166\"\r\n")
                    && csv.contains("\"EUR\";\"\";\"" + CmAccountOverviewTest.GIRO + "\";\"B1\";\"Sammelueberweisung\";\"191\"\r\n"));
            // The value PDF instead of a conversion id selects the PDF export.
            String pdf = pdfText(bytes(app, controller.exportBookings(post("/bookings/export", Map.of("exportConverter", "PDF")), id, null, null, null, null)
                    .toCompletableFuture().get()));
            assertTrue(pdf.contains("Erstattung"));
            // exportIds narrows the PDF to the two chosen bookings, the same pair as in the chosen
            // print.
            String chosenPdf = pdfText(bytes(app, controller.exportBookings(post("/bookings/export", Map.of("exportConverter", "PDF",
                    "exportIds", bookings.get(0).getId() + "," + bookings.get(2).getId())), id, null, null, null, null).toCompletableFuture().get()));
            assertTrue(chosenPdf.contains("Gehalt Dezember") && chosenPdf.contains("Strom") && !chosenPdf.contains("Miete Dezember"));
            // The DTI export lists the notification's single payments and none of the statement
            // bookings.
            String dti = body(app, controller.exportDtiBookings(post("/bookings/exportDti", Map.of("exportConverter", conversion.getId().toString())), id, null, null)
                    .toCompletableFuture().get());
            assertTrue(dti.contains("Rechnung 4711") && dti.contains("Rechnung 4712") && !dti.contains("Strom"));

            // Recalculated before they are linked, the single payments are not counted beside their collective booking.
            controller.recalculateCurrentBalances(get("/bookings/recalculate"), id);
            CmBooking collective = DB.find(CmBooking.class).where().eq("account", giro).eq("purpose", "Sammelueberweisung").findOne();
            // compareTo ignores scale, so 950.0 and 950.00 count as equal, which equals() would
            // not.
            assertEquals(0, new BigDecimal("950.00").compareTo(DB.find(CmBooking.class, collective.getId()).getBalance()));
            // Unlinked, the single payment gets no balance at all.
            assertNull(DB.find(CmBooking.class).where().eq("purpose", "Rechnung 4712").findOne().getBalance());

            // The notification's single payments are linked to the statement's collective booking.
            assertEquals(Helpers.SEE_OTHER, controller.reconnectDti(get("/bookings/reconnect"), id).status());
            // Both single payments now point to the collective booking as their parent.
            assertEquals(2, DB.find(CmBooking.class).where().eq("parentBooking", collective).findCount());

            // A stored balance gone wrong is recalculated from the statements.
            CmBooking strom = DB.find(CmBooking.class).where().eq("purpose", "Strom").findOne();
            set(strom, "balance", new BigDecimal("1.00"));
            // Saved so that the recalculation reads the wrong value from the database.
            DB.save(strom);
            controller.recalculateCurrentBalances(get("/bookings/recalculate"), id);
            // The stored 1.00 is replaced by 1200.00, derived again from the statement balances.
            assertEquals(0, new BigDecimal("1200.00").compareTo(DB.find(CmBooking.class, strom.getId()).getBalance()));
            // Linked, they run from the balance before the collective booking to the one after it.
            assertEquals(0, new BigDecimal("1130.00").compareTo(DB.find(CmBooking.class).where().eq("purpose", "Rechnung 4711").findOne().getBalance()));
            // The last single payment ends on the collective booking's own balance of 950.00.
            assertEquals(0, new BigDecimal("950.00").compareTo(DB.find(CmBooking.class).where().eq("purpose", "Rechnung 4712").findOne().getBalance()));

            // A page of a statement: printed with its bookings, deleted with them and, as the last page, with its statement.
            CmPage cmPage = new CmPage();
            set(cmPage, "statement", first);
            set(cmPage, "pageNumber", 1);
            // Saved first so the page has an id before the statement and bookings refer to it.
            DB.save(cmPage);
            set(first, "hasPages", true);
            DB.save(first);
            // Every booking of the first statement is moved onto the page, so printing or deleting
            // the page covers them all.
            for (CmBooking booking : DB.find(CmBooking.class).where().eq("statement", first).findList()) {
                set(booking, "page", cmPage);
                DB.save(booking);
            }
            String printedPage = pdfText(bytes(app, controller.printPage(get("/bookings/printPage"), id, null, first.getId(), cmPage.getId()).toCompletableFuture().get()));
            assertTrue(printedPage.contains("Gehalt Dezember") && printedPage.contains("Miete Dezember"));
            // The delete preference is set for the admin user before any delete call.
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, admin).setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, true);
            // This is the statement's only page, so deleting it also removes the statement.
            controller.deletePage(get("/bookings/deletePage"), id, null, first.getId(), cmPage.getId());
            assertNull(DB.find(CmStatement.class, first.getId()));
            assertEquals(0, DB.find(CmBooking.class).where().eq("purpose", "Miete Dezember").findCount());

            // A statement deleted with its bookings; the page and a new import still work.
            CmStatement second = CmStatement.findByAccount(giro, CmStatement.StatementTypes, false, null, null).get(0);
            // The first statement is gone, so index 0 now returns the remaining statement.
            controller.deleteStatement(get("/bookings/deleteStatement"), id, null, second.getId());
            assertNull(DB.find(CmStatement.class, second.getId()));
            assertEquals(0, DB.find(CmBooking.class).where().eq("purpose", "Strom").findCount());
            // The listing no longer shows the deleted bookings.
            assertFalse(body(app, controller.bookings(get("/bookings"), id, null, null, null, null, null)).contains("Strom"));
            // Importing the same MT940 file again brings the deleted statement's bookings back.
            importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            assertTrue(body(app, controller.bookings(get("/bookings"), id, null, null, null, null, null)).contains("Strom"));
        } finally {
            // Stopped in finally, so the application is shut down even when an assertion fails.
            Helpers.stop(app);
        }
    }
}
