/*
 * Checks the per-day value balances of one account, computed by the Balances controller from the
 * imported MT940 statements, on one running application. Sort and page calls set what the
 * following balances call shows, so they run before it and the page size is put back before
 * printing. The CSV carries each day's booking balance forward to today, and recalculation
 * rebuilds the stored CmBalance rows after they are deleted.
 */
package controllers;

import static controllers.CmAccountOverviewTest.body;
import static controllers.CmAccountOverviewTest.get;
import static controllers.CmAccountOverviewTest.importFile;
import static controllers.Installation.bytes;
import static controllers.Installation.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import io.ebean.DB;
import play.Application;
import play.test.Helpers;

/** The value balances of an account computed from its imported statements: listed, sorted, paged, printed, exported and recalculated. */
public class BalancesTest {

    @Test
    public void balancesListPrintExportAndRecalculation() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            Balances controller = app.injector().instanceOf(Balances.class);
            // The account id is passed to every controller call below.
            int id = giro.getId();

            // The balance after each value day of the statements: 1.300,00, 1.200,00, 1.250,00.
            String page = body(app, controller.balances(get("/balances"), id));
            // Girokonto's three value days; the Tagesgeld balance 5.500,00 must not appear on this
            // account's page.
            assertTrue(page.contains("1.300,00") && page.contains("1.200,00") && page.contains("1.250,00"));
            assertFalse(page.contains("5.500,00"));
            // An account id that has no account gets a redirect instead of a page.
            assertEquals(Helpers.SEE_OTHER, controller.balances(get("/balances"), 9999).status());

            // Sorted by value balance, one to a page: the lowest.
            controller.balances_sort(get("/balances/sort"), id, 1, true);
            // With the sort by value balance ascending and one row a page, page 0 holds the lowest
            // balance only.
            controller.balances_pageSize(get("/balances/page"), id, 0, 1);
            String lowest = body(app, controller.balances(get("/balances"), id));
            assertTrue(lowest.contains("1.200,00") && !lowest.contains("1.300,00"));
            // The page size goes back to 50 so the print shows all days.
            controller.balances_pageSize(get("/balances/page"), id, 0, 50);

            String pdf = pdfText(bytes(app, controller.print(get("/balances/print"), id)));
            assertTrue(pdf.contains("1.300,00") && pdf.contains("1.200,00") && pdf.contains("1.250,00"));

            // The CSV gives each day the booking balance of the last statement closed up to it, also today's without a statement.
            String csv = body(app, controller.createCSVExport(get("/balances/csv"), id));
            // The German medium date format gives dd.MM.yyyy, the form the CSV rows start with.
            String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN).format(new Date());
            // Quotes are removed before comparing, as the CSV fields may be quoted.
            String todayRow = csv.lines().filter(line -> line.replace("\"", "").startsWith(today)).findFirst().orElse(null);
            assertNotNull(csv, todayRow);
            // Columns 1 and 2 of today's row both read 1250,00: the closing balance of the last
            // statement is carried to days without a statement.
            assertEquals(List.of("1250,00", "1250,00"), List.of(todayRow.replace("\"", "").split(";")).subList(1, 3));
            String eighth = csv.lines().filter(line -> line.replace("\"", "").startsWith("08.12.2026")).findFirst().orElse("");
            // The day with the 100,00 debit: 1300,00 less 100,00 gives 1200,00 in both columns.
            assertEquals(List.of("1200,00", "1200,00"), List.of(eighth.replace("\"", "").split(";")).subList(1, 3));

            // Balances gone are computed again from the statements.
            DB.find(CmBalance.class).where().eq("account", giro).delete();
            // Recalculation reads the account's statements again to rebuild the deleted rows.
            controller.recalculateValueBalances(get("/balances/recalculate"), id);
            CmBalance latest = DB.find(CmBalance.class).where().eq("account", giro).orderBy("valueDate desc").setMaxRows(1).findOne();
            // compareTo ignores scale, so 1250.00 matches whatever scale the stored value has.
            assertEquals(0, new BigDecimal("1250.00").compareTo(latest.getValueBalance()));
        } finally {
            Helpers.stop(app);
        }
    }
}
