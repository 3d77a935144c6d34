/*
 * Tests the start page, the decimal sums and product, the per-currency totals and the statements
 * overview CSV export on an application prepared by CmAccountOverviewTest. Amounts go in as JSON
 * strings; text that is not a number answers 400. In the totals each entry is amount-currency, and
 * an entry with no amount is counted and noted. The export then imports an MT940 statement and
 * checks the CSV columns in the order requested.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

/** The start page and the amount arithmetic, behind the licence check as the Authenticated action hands requests on. */
public class ApplicationTest {

    @Test
    public void startPageAndAmountArithmetic() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            Application controller = app.injector().instanceOf(Application.class);

            // The start page answers 200 and shows the user's name.
            Result index = controller.index(Installation.get("/", "admin"));
            assertEquals(Helpers.OK, index.status());
            assertTrue(contentAsString(index).contains("admin"));

            // 10.50 + 2 - 0.25 = 12.25.
            Result sum = controller.addDecimals(Installation.asUser(fakeRequest(POST, "/find/addDecimals")
                    .bodyJson(Json.parse("{\"data\":[\"10.50\",\"2\",\"-0.25\"]}")), "admin").build());
            assertTrue(contentAsString(sum).contains("12.25"));

            // 1.5 * 2 = 3.0.
            Result product = controller.multiplyDecimals(Installation.asUser(fakeRequest(POST, "/find/multiplyDecimals")
                    .bodyJson(Json.parse("{\"data\":[\"1.5\",\"2\"]}")), "admin").build());
            assertTrue(contentAsString(product).contains("3.0"));

            Result sums = controller.addSumsWithCurrencyDecimals(Installation.asUser(fakeRequest(POST, "/find/addSumsWithCur")
                    .bodyJson(Json.parse("{\"data\":[\"10.50-EUR\",\"2-USD\",\"5-EUR\"]}")), "admin").build());
            assertEquals(Helpers.OK, sums.status());
            String sumsText = contentAsString(sums);
            // Totals per currency, 10.50 + 5 = 15.50 EUR and 2.00 USD, in either order and with
            // either decimal separator.
            assertTrue(sumsText, sumsText.matches(".*\"sum\":\"3 payments, total [^\"]*(15[.,]50[^\"]*2[.,]00|2[.,]00[^\"]*15[.,]50)[^\"]*\".*"));
            assertTrue(sumsText, sumsText.contains("\"sumFiles\":\"3 files, total "));
            // "-EUR" has an empty amount: it counts as a payment, the total stays 10.50 and the
            // text adds "(1 without amount)".
            String noAmount = contentAsString(controller.addSumsWithCurrencyDecimals(Installation.asUser(fakeRequest(POST, "/find/addSumsWithCur")
                    .bodyJson(Json.parse("{\"data\":[\"10.50-EUR\",\"-EUR\"]}")), "admin").build()));
            assertTrue(noAmount, noAmount.matches(".*\"sum\":\"2 payments, total [^\"]*10[.,]50[^\"]* \\(1 without amount\\)\".*"));
            assertEquals(Helpers.BAD_REQUEST, controller.addSumsWithCurrencyDecimals(Installation.asUser(fakeRequest(POST, "/find/addSumsWithCur")
                    .bodyJson(Json.parse("{\"data\":[\"zehn-EUR\"]}")), "admin").build()).status());
            // The leading minus of "-10.50-EUR" is a sign, not an empty amount: -10.50 + 5 gives
            // -5.50 and no "without amount".
            String negative = contentAsString(controller.addSumsWithCurrencyDecimals(Installation.asUser(fakeRequest(POST, "/find/addSumsWithCur")
                    .bodyJson(Json.parse("{\"data\":[\"-10.50-EUR\",\"5-EUR\"]}")), "admin").build()));
            assertTrue(negative, negative.matches(".*\"sum\":\"2 payments, total [^\"]*-[^\"]*5[.,]50[^\"]*\".*") && !negative.contains("without amount"));

            Result notANumber = controller.addDecimals(Installation.asUser(fakeRequest(POST, "/find/addDecimals")
                    .bodyJson(Json.parse("{\"data\":[\"zehn\"]}")), "admin").build());
            assertEquals(Helpers.BAD_REQUEST, notANumber.status());

            // The statements overview's CSV: the columns as the page numbers them, 0 the account.
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            // The description is what the "Name in bank profile" column shows.
            giro.setDescription("Hauptkonto");
            giro.save();
            CmAccountOverviewTest.importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            // All 18 columns visible, semicolons, and German decimals, so the balance reads
            // 1.250,00.
            Map<String, String> export = new HashMap<>(Map.of("export_tableId", "CM_STATEMENT", "export_column_visibility", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1",
                    "table_export_format", "CSV", "table_export_csv_separator", ";", "table_export_csv_encoding", "UTF-8",
                    "table_export_csv_decimal_separator", "de", "accountIds", CmAccountOverviewTest.ids(giro)));
            // Columns 0, 1, 2 and 5 give account, standard name, profile name and booking balance,
            // in that order.
            export.put("export_column_order", "0,1,2,5");
            String csv = CmAccountOverviewTest.body(app, controller.exportOverview(Installation.post("/sorting/exportOverview", export, "admin")));
            assertEquals("Account;Standard name;Name in bank profile;Booking balance\r\nGirokonto;Girokonto;Hauptkonto;1.250,00\r\n", csv);
            // Column 4 is the date, which sits between account and balance in the requested order.
            export.put("export_column_order", "0,4,5");
            csv = CmAccountOverviewTest.body(app, controller.exportOverview(Installation.post("/sorting/exportOverview", export, "admin")));
            assertTrue(csv, csv.startsWith("Account;Date;Booking balance\r\nGirokonto;"));
        } finally {
            Helpers.stop(app);
        }
    }
}
