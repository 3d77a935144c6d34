/*
 * Imports an MT940 statement for one of two accounts and checks the start page's account table
 * through the controller class Application of this package; the Play application type is written
 * in full. The first test covers balances, a CSV export of the converted amount columns, sorting,
 * paging and a value group. The second covers saving column order and visibility, CSV and PDF
 * export, storing a push subscription, disabling a login message and the fetch overview. Sort and
 * page calls store the choice for the user, so each later table call shows it.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.LoginMessage;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.StatementImporter;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Result;
import play.test.Helpers;

/** The start page's account table with the balances of imported statements, paged and sorted per user. */
public class StartPageTest {

    private static Account account(String name, String iban) {
        // Both accounts are created on one bank, Testbank, on the tenant from Tenant.getATenant(),
        // so one table lists them together.
        return CmAccountOverviewTest.account(Installation.bank("Testbank", Tenant.getATenant()), name, iban);
    }

    @Test
    public void accountTableShowsBalancesOfImportedStatements() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Account giro = account("Girokonto", "DE89370400440532013000");
            account("Tagesgeld", "DE02120300000000202051");
            // The balance list shows on the start page only with this CM preference set for the
            // user.
            new DatabasePreferenceStore(Preference.ApplicationId.CM, admin).setValue(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE, true);

            File mt940 = new File(root, "statement.sta");
            // The statement belongs to the first account's IBAN. An opening balance of 1000,00
            // plus a credit of 250,00 gives the closing balance of 1250,00 that the table must
            // show. Its lines are joined with CRLF.
            Files.writeString(mt940.toPath(), String.join("\r\n", ":20:STARTUMS", ":25:DE89370400440532013000", ":28C:1/1",
                    ":60F:C261210EUR1000,00", ":61:2612111211C250,00NTRFNONREF", ":86:Gutschrift", ":62F:C261211EUR1250,00", "-"));
            // The test expects 1 back for this single statement.
            assertEquals(1, new StatementImporter(admin, null).importFile(mt940));

            Application controller = app.injector().instanceOf(Application.class);
            Result index = controller.handleAccountTableBookingBalance(Installation.get("/bookbalance", "admin"));
            String page = contentAsString(index);
            assertTrue(page.contains("Girokonto"));
            // Either grouping is accepted because the request's language decides the number
            // format.
            assertTrue(page.contains("1.250,00") || page.contains("1,250.00"));
            // Without a stored sort, Girokonto is listed before Tagesgeld.
            assertTrue(page.indexOf("Girokonto") < page.indexOf("Tagesgeld"));
            // Only columns 16 and 17 are ordered and visible: sixteen zeros, then 1,1. With the de
            // decimal separator, both converted EUR columns read 1.250,00. The exact string below
            // checks this, including the CRLF between header and row.
            String euroColumns = contentAsString(controller.exportOverview(Installation.asUser(fakeRequest("POST", "/sorting/exportOverview").bodyForm(Map.of(
                    "export_tableId", "CM_STATEMENT", "export_column_order", "16,17", "export_column_visibility", "0,".repeat(16) + "1,1", "table_export_format", "CSV",
                    "table_export_csv_separator", ";", "table_export_csv_encoding", "UTF-8", "table_export_csv_decimal_separator", "de",
                    "accountIds", giro.getId().toString())), "admin").build()), app.asScala().materializer());
            assertEquals("Converted EUR;Converted EUR\r\n1.250,00;1.250,00", euroColumns.strip());

            // Sorting column 0 with false reverses the default order, so Tagesgeld comes first.
            Result sorted = controller.accountsWithSort(Installation.get("/bookbalance/sort", "admin"), false, 0, false);
            String sortedPage = contentAsString(sorted);
            assertTrue(sortedPage.indexOf("Tagesgeld") < sortedPage.indexOf("Girokonto"));

            // Page 0 of size 1 follows the stored sort and so holds Tagesgeld alone.
            Result firstPage = controller.accountsWithPage(Installation.get("/bookbalance/page", "admin"), 0, 1, false);
            assertTrue(contentAsString(firstPage).contains("Tagesgeld"));
            assertTrue(!contentAsString(firstPage).contains("Girokonto"));

            // The value group holds only the Girokonto, and the group view must list that account
            // alone.
            de.businesslogics.banking.database.vo.CmValueGroup group = new de.businesslogics.banking.database.vo.CmValueGroup();
            group.setName("Giro");
            group.setTenant(Tenant.getATenant());
            group.getAccounts().add(Account.findById(giro.getId()));
            io.ebean.DB.save(group);
            // Page size 200 is stored again, so the group view is not cut to one row.
            controller.accountsWithPage(Installation.get("/bookbalance/page", "admin"), 0, 200, false);
            String grouped = contentAsString(controller.handleAccountTable_group(Installation.get("/balancelists/group", "admin"), group.getId(), false));
            assertTrue(grouped.contains("Girokonto") && !grouped.contains("Tagesgeld"));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void tableColumnsExportPushSubscriptionAndLoginMessage() throws Exception {
        File root = Installation.newRoot();
        // The push notification keys are configured for this application only. The first test
        // starts without them.
        play.Application app = new GuiceApplicationBuilder().in(root)
                .configure(Map.of("bl.pushnotification.publicKey", "pub", "bl.pushnotification.privateKey", "priv")).build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Account giro = account("Girokonto", "DE89370400440532013000");
            Application controller = app.injector().instanceOf(Application.class);

            // column_order and column_visibility are comma lists of equal length. The stored order
            // starts with the posted order, and further columns follow after its trailing comma.
            Result columns = controller.setTableColumns(Installation.asUser(Helpers.fakeRequest("POST", "/sorting/setTableColumns")
                    .bodyForm(Map.of("tableId", "CM_STATEMENT", "column_order", "2,0,1", "column_visibility", "1,0,1")), "admin").build());
            assertEquals(Helpers.SEE_OTHER, columns.status());
            assertTrue(new controllers.util.SortingHandler(admin, de.businesslogics.banking.database.vo.Sorting.Table.CM_STATEMENT)
                    .getColumnOrderString().startsWith("2,0,1,"));

            // Here the decimal separator is posted as a comma, while the first test posts de.
            Result csv = controller.exportOverview(Installation.asUser(Helpers.fakeRequest("POST", "/sorting/exportOverview")
                    .bodyForm(Map.of("export_tableId", "CM_STATEMENT", "export_column_order", "0,1", "export_column_visibility", "1,1",
                            "table_export_format", "CSV", "table_export_csv_separator", ";", "table_export_csv_encoding", "UTF-8",
                            "table_export_csv_decimal_separator", ",", "accountIds", giro.getId().toString())), "admin").build());
            assertEquals(Helpers.OK, csv.status());
            assertTrue(contentAsString(csv, app.asScala().materializer()).contains("Girokonto"));
            Result pdf = controller.exportOverview(Installation.asUser(Helpers.fakeRequest("POST", "/sorting/exportOverview")
                    .bodyForm(Map.of("export_tableId", "CM_STATEMENT", "export_column_order", "0,1", "export_column_visibility", "1,1",
                            "table_export_format", "PDF", "accountIds", giro.getId().toString())), "admin").build());
            // A PDF body begins with the %PDF signature.
            assertTrue(contentAsString(pdf, app.asScala().materializer()).startsWith("%PDF"));

            // The subscription JSON is Base64url-encoded as a whole, with its two key values
            // encoded without padding inside it.
            String subscription = Base64.getUrlEncoder().encodeToString(("{\"endpoint\":\"https://push.example/1\",\"keys\":{\"p256dh\":\""
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[] {4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46,
                            47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64})
                    + "\",\"auth\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[16]) + "\"}}").getBytes());
            controller.registerUserNotification(Installation.asUser(Helpers.fakeRequest("POST", "/register_user_notification")
                    .bodyForm(Map.of("text", subscription)), "admin").build()).toCompletableFuture().get();
            // The registration is stored as exactly one preference under push_notification for the
            // user.
            assertEquals(1, io.ebean.DB.find(Preference.class).where().eq("user", admin).eq("key", "push_notification").findCount());

            LoginMessage message = new LoginMessage();
            message.setMessage("Wartung am Samstag");
            io.ebean.DB.save(message);
            // The new message applies to the admin until he disables it through its id.
            assertEquals(1, LoginMessage.getLoginMessages(admin).size());
            controller.disableLoginMessage(Installation.get("/loginmessage/" + message.getId(), "admin"), message.getId());
            assertTrue(LoginMessage.getLoginMessages(admin).isEmpty());

            Result des = controller.fetchDesOverview(Installation.get("/index/fetch_desoverview", "admin"));
            // The fetch overview answers JSON, and with no orders fetched its count of new orders
            // is 0.
            assertTrue(contentAsString(des).contains("\"numberOfNewDesOrders\":0"));
        } finally {
            Helpers.stop(app);
        }
    }
}
