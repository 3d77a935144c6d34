/*
 * Checks the balance lists of the BalanceLists controller across two imported accounts on one
 * running application. A form post sets the date range, and sort, page and group calls set what
 * the following list, print and CSV calls show, so the calls run in this order and each step
 * leaves state for the next. The numbers checked are the account balances per day and the per-day
 * sums over the listed accounts, first for all accounts, then for a group built from a folder and
 * then changed to hold one account.
 */
package controllers;

import static controllers.CmAccountOverviewTest.body;
import static controllers.CmAccountOverviewTest.get;
import static controllers.CmAccountOverviewTest.importFile;
import static controllers.CmAccountOverviewTest.post;
import static controllers.Installation.bytes;
import static controllers.Installation.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.DB;
import play.Application;
import play.test.Helpers;

/**
 * Balance lists of 11 to 13 December from the imported statements: Girokonto 1.250,00 on each day,
 * Tagesgeld 6.000,00 then 5.500,00, summing 7.250,00 then 6.750,00; groups of accounts and folders.
 */
public class BalanceListsTest {

    @Test
    public void balanceListsGroupsPrintAndCsv() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            Account tagesgeld = CmAccountOverviewTest.account(CmAccountOverviewTest.TAGESGELD);
            BalanceLists controller = app.injector().instanceOf(BalanceLists.class);
            String tenantId = Tenant.getATenant().getId().toString();

            // Three days counted from the start date in ascending order give three balance
            // columns, which the CSV rows below show as three values per account.
            controller.balancelists_form(post("/balancelists/form", Map.of("dateFrom", "11.12.2026", "dateCount", "3", "dateSort", "ASC")), false);
            // Both balance kinds show the same figures for these days, so one set of checks serves
            // the two flag values.
            for (boolean valueBalances : List.of(false, true)) {
                String page = body(app, controller.balancelists(get("/balancelists"), valueBalances));
                assertTrue(page.contains("1.250,00") && page.contains("6.000,00") && page.contains("5.500,00"));
                assertTrue(page.contains("7.250,00") && page.contains("6.750,00"));
                // 1.200,00 was the Girokonto balance on an earlier day before this range, so it
                // must not appear.
                assertFalse(page.contains("1.200,00"));
            }

            // One account to a page, by name: Girokonto, then Tagesgeld; the sums stay.
            controller.balancelists_sort(get("/balancelists/sort"), false, 1, true);
            // A page size of 1 splits the two accounts over pages 0 and 1.
            controller.balancelists_page(get("/balancelists/page"), 0, 1, false);
            String first = body(app, controller.balancelists(get("/balancelists"), false));
            // The sum still reads 7.250,00 (1.250,00 + 6.000,00) though the page lists only
            // Girokonto, so the sums cover all accounts, not just the shown page.
            assertTrue(first.contains("1.250,00") && !first.contains("6.000,00") && first.contains("7.250,00"));
            controller.balancelists_page(get("/balancelists/page"), 1, 1, false);
            assertTrue(body(app, controller.balancelists(get("/balancelists"), false)).contains("6.000,00"));
            // Back to 50 rows a page, so print and CSV see both accounts.
            controller.balancelists_page(get("/balancelists/page"), 0, 50, false);

            String pdf = pdfText(bytes(app, controller.print(get("/balancelists/print"), false)));
            assertTrue(pdf, pdf.contains("Girokonto") && pdf.contains("Tagesgeld") && pdf.contains("6.750,00"));
            String csv = body(app, controller.createCSVExport(get("/balancelists/csv"), false));
            // The CSV uses plain decimal commas without thousands separators; Tagesgeld falls from
            // 6000,00 to 5500,00 and keeps that on the last day, so the sums run 7250,00, 6750,00,
            // 6750,00.
            assertTrue(csv, csv.contains("Girokonto") && csv.contains("Tagesgeld") && csv.contains("Tagesgeld;EUR;6000,00;5500,00;5500,00") && csv.contains("7250,00;6750,00;6750,00"));

            // A group needs a name; one holding the folder of Girokonto lists that account and sums it alone.
            assertTrue(body(app, controller.newGroup(post("/balancelists/newGroup", Map.of("name", "", "tenantId", tenantId)), false)).contains("is-invalid"));
            assertEquals(0, DB.find(CmValueGroup.class).findCount());
            // The folder is saved straight to the database and Girokonto moved into it, so the
            // group built on that folder holds only that account.
            CmFolder folder = new CmFolder();
            folder.setName("Inland");
            folder.setTenant(Tenant.getATenant());
            DB.save(folder);
            giro.setFolder(folder);
            giro.save();
            assertEquals(Helpers.SEE_OTHER, controller.newGroup(post("/balancelists/newGroup",
                    Map.of("name", "Inlandsgruppe", "tenantId", tenantId, "folders", folder.getId().toString())), false).status());
            CmValueGroup group = DB.find(CmValueGroup.class).where().eq("name", "Inlandsgruppe").findOne();
            assertNotNull(group);
            // Choosing the group makes the following CSV and list calls use it.
            controller.balancelists_group(get("/balancelists/group"), group.getId(), false);
            String grouped = body(app, controller.createCSVExport(get("/balancelists/csv"), false));
            // Without Tagesgeld the sum is 1250,00 alone, so 6750,00 must be absent.
            assertTrue(grouped.contains("Girokonto;EUR;1250,00") && !grouped.contains("Tagesgeld") && !grouped.contains("6750,00"));
            String groupPage = body(app, controller.balancelists(get("/balancelists"), false));
            assertTrue(groupPage.contains("1.250,00") && !groupPage.contains("6.000,00") && !groupPage.contains("7.250,00"));

            // The group changed to hold Tagesgeld only, then deleted.
            controller.editGroup(post("/balancelists/editGroup", Map.of("groupId", group.getId().toString(), "name", "Sparen",
                    "accounts", tagesgeld.getId().toString(), "folders", "")), false);
            // The edit posted an empty folder list and only the Tagesgeld id, so the chosen group
            // now lists Tagesgeld and not Girokonto.
            String edited = body(app, controller.createCSVExport(get("/balancelists/csv"), false));
            assertTrue(edited.contains("Tagesgeld") && !edited.contains("Girokonto"));
            assertEquals("Sparen", DB.find(CmValueGroup.class, group.getId()).getName());
            // Deleting takes the group id from the form.
            controller.deleteGroup(post("/balancelists/deleteGroup", Map.of("groupId", group.getId().toString())), false);
            assertNull(DB.find(CmValueGroup.class, group.getId()));
        } finally {
            // Stopped in finally so a failed check still ends the application.
            Helpers.stop(app);
        }
    }
}
