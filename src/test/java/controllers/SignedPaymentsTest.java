/*
 * Creates signed payments by sending and signing two payment files, then calls the SignedPayments
 * controller's actions directly with requests built by FetchScheduleTest. Sort, page, filter and
 * folder choices made by one action stay in force for the next list. Each step therefore reads a
 * fresh list afterwards and sets page size and folder back so later checks see every row. The
 * helpers find a payment's link in the list HTML and load a stored payment by its recipient. After
 * listing come single payments, print and CSV export, protocol redirects, a recall, folders and
 * the repair action.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** The signed payments of sent orders: list, filter, a payment, prints, exports, protocol and folders. */
public class SignedPaymentsTest {

    /**
     * A link counts only when the id is followed by a quote or a question mark, so payment 1 is
     * not found inside a link to payment 12.
     */
    private static boolean shows(String list, SignedPayment payment) {
        return list.contains("/signedpayments/" + payment.getId() + "\"") || list.contains("/signedpayments/" + payment.getId() + "?");
    }

    /** A date as the filter form takes it (the medium date of the request's language). */
    private static String day(LocalDate date) {
        // The pattern is fixed here instead of taken from the request's locale, so the filter
        // checks assume the request language formats dates this way.
        return java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy").format(date);
    }

    private static SignedPayment payment(String recipient) {
        // Ebean's findOne fails when more than one row matches, so every recipient used in this
        // test must be distinct.
        return DB.find(SignedPayment.class).where().eq("recipient", recipient).findOne();
    }

    private static String list(SignedPayments controller) {
        // index is called with false and renders under whatever sort, page size, filter and folder
        // the earlier controller calls left in place.
        return contentAsString(controller.index(FetchScheduleTest.get("/signedpayments"), false));
    }

    private static void filter(SignedPayments controller, Map<String, String> form) {
        // Passing true applies the posted form as the active filter. The test ends filtering
        // further down by posting an empty form with false.
        controller.filterForm(FetchScheduleTest.post("/signedpayments_filterForm", form), true);
    }

    @Test
    public void signedPaymentsListedFilteredShownPrintedExportedAndFiled() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", SentTest.PASSWORD);
            User other = LoginsTest.createAdmin(app, "other", SentTest.PASSWORD);
            // The account's IBAN is the payer in both files, and its bank later receives the
            // recall order.
            Account giro = SentTest.readyBankWithAccount(admin);
            Sent sent = app.injector().instanceOf(Sent.class);
            // The dates lie 3 and 20 days ahead. A range of one day around the later date, 19 to
            // 21 days ahead, holds only the later file's payment.
            LocalDate soon = LocalDate.now().plusDays(3);
            LocalDate later = LocalDate.now().plusDays(20);
            // The first file carries two transfers and the second one. Signing sends each file as
            // an order, giving the three signed payments loaded below.
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "zahlungen.xml", SentTest.pain001("MSG-1", giro.getIban(), soon,
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "100.00", "Rechnung 1"},
                    new String[] {"Schulz KG", "DE75512108001245126199", "SOGEDEFFXXX", "250.00", "Rechnung 2"}).getBytes(StandardCharsets.UTF_8)));
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "spaeter.xml", SentTest.pain001("MSG-2", giro.getIban(), later,
                    new String[] {"Lieferant Drei", "DE02120300000000202051", "BYLADEM1001", "75.50", "Rechnung 3"}).getBytes(StandardCharsets.UTF_8)));
            SignedPayment meyer = payment("Meyer Bau");
            SignedPayment schulz = payment("Schulz KG");
            SignedPayment drei = payment("Lieferant Drei");
            SignedPayments controller = app.injector().instanceOf(SignedPayments.class);
            // Payments signed from files are listed besides those entered by hand.
            new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, admin).setValue(PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS, true);

            String list = list(controller);
            assertTrue(shows(list, meyer) && shows(list, schulz) && shows(list, drei));
            // With the default salary permission ("0") the amounts of payments that aren't salaries are shown and sorted.
            controller.indexSort(FetchScheduleTest.get("/signedpayments_sort"), 5, true);
            list = list(controller);
            assertTrue(list, list.contains("75,50") && list.indexOf("/signedpayments/" + drei.getId()) < list.indexOf("/signedpayments/" + meyer.getId())
                    && list.indexOf("/signedpayments/" + meyer.getId()) < list.indexOf("/signedpayments/" + schulz.getId()));
            // With column 7 sorted and one row per page, page 0 must hold one payment of the first
            // file and not the later one.
            controller.indexSort(FetchScheduleTest.get("/signedpayments_sort"), 7, true);
            // The last argument -1 selects no folder. A folder id is passed there further down to
            // view only that folder.
            controller.indexWithPage(FetchScheduleTest.get("/signedpayments_pages"), 0, 1, -1);
            list = list(controller);
            assertTrue(!shows(list, drei) && (shows(list, meyer) || shows(list, schulz)));
            // Page size 200 brings every row back before filtering.
            controller.indexWithPage(FetchScheduleTest.get("/signedpayments_pages"), 0, 200, -1);

            // Filtered by recipient text, by execution date range and by the submitting user.
            filter(controller, Map.of("text", "Meyer", "textComparator", "0"));
            list = list(controller);
            assertTrue(shows(list, meyer) && !shows(list, schulz) && !shows(list, drei));
            // From later minus one to later plus one day, for example 19 to 21 days from today,
            // only the payment executed 20 days ahead falls in.
            filter(controller, Map.of("executionDateFrom", day(later.minusDays(1)), "executionDateTo", day(later.plusDays(1)),
                    "executionDateComparator", "0"));
            list = list(controller);
            assertTrue(shows(list, drei) && !shows(list, meyer));
            // The other administrator submitted nothing, so filtering on him hides the admin's
            // payments.
            filter(controller, Map.of("submittingUser", other.getId().toString()));
            assertTrue(!shows(list(controller), meyer));
            filter(controller, Map.of("submittingUser", admin.getId().toString()));
            list = list(controller);
            assertTrue(shows(list, meyer) && shows(list, drei));
            // An empty form with false ends filtering before single payments and exports are
            // tried.
            controller.filterForm(FetchScheduleTest.post("/signedpayments_filterForm", Map.of()), false);

            // A payment, the overview printed and exported, the protocol of its order.
            assertTrue(contentAsString(controller.payment(FetchScheduleTest.get("/signedpayments/" + schulz.getId()), schulz.getId(), null)).contains("Schulz KG"));
            // Print and export take the selected ids comma-separated in the text field. The later
            // payment is not among them, which the missing 75,50 in both outputs proves.
            String ids = meyer.getId() + "," + schulz.getId();
            String printed = Installation.pdfText(app, controller.printOverview(FetchScheduleTest.post("/signedpayments/printoverview", Map.of("text", ids)))
                    .toCompletableFuture().get());
            assertTrue(printed, printed.contains("Meyer Bau") && printed.contains("100,00") && printed.contains("250,00") && !printed.contains("75,50"));
            String csv = new String(Installation.bytes(app, controller.exportOverview(FetchScheduleTest.post("/signedpayments/exportoverview", Map.of("text", ids)))
                    .toCompletableFuture().get()), StandardCharsets.UTF_8);
            // The CSV uses semicolons, decimal commas and the IBAN grouped in fours. Split on
            // ;CCT; with limit -1, it yields 3 parts when the order type occurs twice, once per
            // exported row.
            assertTrue(csv, csv.contains("Meyer Bau;DE02 1203 0000 0000 2020 51;100,00") && csv.contains("Schulz KG") && !csv.contains("75,50"));
            // The order type column names the type of the order that sent them.
            assertEquals(3, csv.split(";CCT;", -1).length);
            Send order = meyer.getSend();
            // Protocol and printed protocol of a signed payment are not rendered here; both
            // redirect to the Sent routes of the order that carried the payment.
            assertEquals(routes.Sent.protocol(order.getId()).url(), controller.protocol(FetchScheduleTest.get("/signedpayments/protocol"), meyer.getId())
                    .redirectLocation().orElse(null));
            assertEquals(routes.Sent.printProtocol(order.getId()).url(), controller.printProtocol(FetchScheduleTest.get("/signedpayments/printptk"), meyer.getId())
                    .redirectLocation().orElse(null));

            // One payment of an order recalled from the signed payments: the recall names only that payment.
            String recallPage = contentAsString(sent.prepareCallbackOrders(FetchScheduleTest.post("/sent/prepareCallbackOrders",
                    Map.of("text", schulz.getId().toString())), "SIGNED_PAYMENT"));
            // The prepare step only renders the form asking for a callback reason. callbackOrders
            // then builds the recall for the listed payment id, and its page is signed like a
            // send.
            assertTrue(recallPage, recallPage.contains("callbackReason"));
            SentTest.sign(sent, contentAsString(sent.callbackOrders(FetchScheduleTest.post("/sent/callbackOrders", Map.of("paymentContextTypeName", "SIGNED_PAYMENT",
                    "signedPaymentIds", schulz.getId().toString(), "callbackReason", "DUPL")))));
            // The newest Send by id is taken as the recall, so nothing else may be sent between
            // the callback and this lookup.
            Send recall = DB.find(Send.class).orderBy("id desc").setMaxRows(1).findOne();
            // The sent file lies in the outbox of the account's bank under the order number plus
            // .dat.
            String recallFile = java.nio.file.Files.readString(de.businesslogics.banking.core.StandInBank.outbox(giro.getBank())
                    .resolve(recall.getOrderNumber() + ".dat"));
            // The check looks for the second transfer's reference in the joined form it has in the
            // file, and requires the first transfer's reference to be absent.
            assertTrue(recallFile, recallFile.contains("Rechnung2") && !recallFile.contains("Rechnung1"));

            // Folders: created (an empty name is refused), renamed, filled, deleted.
            String tenant = giro.getBank().getTenant().getId().toString();
            // Folders belong to a tenant, here the tenant of the account's bank, passed as
            // tenantId.
            Result noName = controller.createNewFolder(FetchScheduleTest.post("/signedpayments/newfolder", Map.of("name", "", "tenantId", tenant)));
            assertTrue(contentAsString(noName).contains("is-invalid"));
            // No folder in the database shows that the refused form saved nothing.
            assertEquals(0, DB.find(PaymentFolder.class).findCount());
            controller.createNewFolder(FetchScheduleTest.post("/signedpayments/newfolder", Map.of("name", "Lieferanten", "tenantId", tenant)));
            PaymentFolder folder = DB.find(PaymentFolder.class).where().eq("name", "Lieferanten").findOne();
            controller.changeFolderName(FetchScheduleTest.post("/signedpayments/changefolder", Map.of("name", "Bau", "tenantId", tenant,
                    "folderId", folder.getId().toString())));
            assertEquals("Bau", DB.find(PaymentFolder.class, folder.getId()).getName());
            // Only the first file's first payment is moved, so the folder view below shows it and
            // hides the file's other payment.
            controller.moveToFolder(FetchScheduleTest.post("/signedpayments/move", Map.of("folderId", folder.getId().toString(),
                    "paymentContextType", "SIGNED_PAYMENT", "paymentIds", meyer.getId().toString())));
            assertEquals(folder.getId(), payment("Meyer Bau").getFolder().getId());
            // Passing the folder id restricts the list to that folder. The following call with -1
            // returns to all payments so later lists are not cut.
            controller.indexWithPage(FetchScheduleTest.get("/signedpayments_pages"), 0, 200, folder.getId());
            list = list(controller);
            assertTrue(shows(list, meyer) && !shows(list, schulz));
            controller.indexWithPage(FetchScheduleTest.get("/signedpayments_pages"), 0, 200, -1);
            // Every policy is dontdelete, so the folder goes while its payment stays and merely
            // loses its folder, as the next two checks show.
            controller.deleteFolder(FetchScheduleTest.post("/signedpayments/deletefolder", Map.of("delete_folderId", folder.getId().toString(), "folderName", "Bau",
                    "policyForOpenPayments", "dontdelete", "policyForSignedPayments", "dontdelete", "policyForPaymentTemplates", "dontdelete",
                    "policyForPeriodicPayments", "dontdelete")));
            assertNull(DB.find(PaymentFolder.class, folder.getId()));
            assertNull(payment("Meyer Bau").getFolder());

            // Repair: the filter set back to today's payments of the first account; none is due today.
            controller.repairOverview(FetchScheduleTest.get("/signedpayments/repair"));
            list = list(controller);
            assertTrue(!shows(list, meyer) && !shows(list, drei));
        } finally {
            Helpers.stop(app);
        }
    }
}
