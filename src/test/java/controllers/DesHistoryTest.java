/*
 * Runs one end-to-end scenario for the distributed signature history. A payment file is sent to
 * the StandInBank and signed, and the bank is given an HVU answer with three orders waiting for
 * signatures and an HVT detail list for one of them. The overview fetches these, two orders are
 * signed and one is cancelled, and the sent update brings the history rows. The DesHistory
 * controller is then checked for its signed and rejected lists, sorting, paging, filters, details,
 * payment details, PDF prints, the saved data file, CSV export and the merging of a duplicate
 * record. Rows are read again from the database wherever a controller call changed them.
 */
package controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The history of orders signed or rejected under distributed signature: list, filter, details, prints, save, export and merge. */
public class DesHistoryTest {

    /**
     * A row links to its details as /deshistory/ plus the id, followed by a query or the closing
     * quote, so the id must end there; without that, id 1 would also match the link of id 12.
     */
    private static boolean shows(String list, DsOrderDetails order) {
        return list.contains("/deshistory/" + order.getId() + "?") || list.contains("/deshistory/" + order.getId() + "\"");
    }

    /**
     * Builds one OrderDetails element of an HVU answer: a CCT order with the given number, the
     * required and given signature counts, the submitter, and the submission time written as the
     * Instant's ISO text.
     */
    private static String hvuOrder(String orderId, int required, int done, java.time.Instant submitted) {
        return "<OrderDetails><OrderType>CCT</OrderType><OrderID>" + orderId + "</OrderID><OrderDataSize>900</OrderDataSize>"
                + "<SigningInfo readyToBeSigned=\"true\" NumSigRequired=\"" + required + "\" NumSigDone=\"" + done + "\"/>"
                + "<OriginatorInfo><PartnerID>KUNDE1</PartnerID><UserID>OTHER01</UserID><Name>Erika Muster</Name>"
                + "<Timestamp>" + submitted + "</Timestamp></OriginatorInfo></OrderDetails>";
    }

    /** The id of the open order with the order number, as the overview selects it. */
    private static String open(String orderId) {
        // The overview marks selectable open orders with the "_s" suffix; the print call below
        // strips it again.
        return DB.find(DsOpenOrder.class).where().eq("orderId", orderId).findOne().getId() + "_s";
    }

    private static DsOrderDetails history(String orderId, DsOrderDetails.Type type) {
        return DB.find(DsOrderDetails.class).where().eq("orderId", orderId).eq("type", type).findOne();
    }

    @Test
    public void historyListedFilteredShownPrintedSavedExportedAndMerged() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", SentTest.PASSWORD);
            Account giro = SentTest.readyBankWithAccount(admin);
            BankSettings bank = giro.getBank();
            // An order of two payments sent to the stand-in bank.
            Sent sent = app.injector().instanceOf(Sent.class);
            // Two payments of 100.00 and 250.00, so this order's history row later carries 350.00.
            byte[] file = SentTest.pain001("MSG-1", giro.getIban(), new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "100.00", "Rechnung 1"},
                    new String[] {"Schulz KG", "DE75512108001245126199", "SOGEDEFFXXX", "250.00", "Rechnung 2"}).getBytes(StandardCharsets.UTF_8);
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "zahlungen.xml", file));
            Send order = DB.find(Send.class).findOne();
            // The bank's outbox must hold the sent file byte for byte under the order number.
            assertArrayEquals(file, Files.readAllBytes(StandInBank.outbox(bank).resolve(order.getOrderNumber() + ".dat")));
            // Truncated to whole seconds, so the submission time read back from the stored row can
            // equal it exactly.
            java.time.Instant now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);

            // The bank holds it and two more orders for signatures (its HVU answer); the overview fetches them, the sent
            // order and B777 get their last signature, C888 is cancelled; the customer protocol brings the history.
            DsBank ds = DsBank.get(bank);
            ds.setActivated(true);
            ds.save();
            // The sent order needs 2 signatures and has 1, submitted a minute earlier; B777 needs
            // 1 and C888 needs 2, with none given yet.
            StandInBank.put(bank, "HVU", "hvu.xml", ("<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\">" + hvuOrder(order.getOrderNumber(), 2, 1, now.minusSeconds(60))
                    + hvuOrder("B777", 1, 0, now) + hvuOrder("C888", 2, 0, now) + "</HVUResponseOrderData>").getBytes(StandardCharsets.UTF_8));
            // B777's detail list holds two payments of 120.50 and 75.25, which sum to the 195.75
            // checked on its history row.
            StandInBank.put(bank, "HVT", "B777", ("<HVTResponseOrderData xmlns=\"urn:org:ebics:H004\">" + DesOverviewTest.payment("Anna Lieferant",
                    "DE89370400440532013000", "120.50") + DesOverviewTest.payment("Bernd Dienstleister", "DE02120300000000202051", "75.25")
                    + "</HVTResponseOrderData>").getBytes(StandardCharsets.UTF_8));
            // The fetch reads the HVU and HVT answers and stores them as open orders.
            app.injector().instanceOf(Application.class).fetchDesOverview(FetchScheduleTest.get("/index/fetch_desoverview"));
            // The open order of the sent one carries the file the bank received (HVD).
            assertArrayEquals(file, Files.readAllBytes(de.businesslogics.banking.api.WorkspaceFileSystem.getFile(DB.find(DsOpenOrder.class)
                    .where().eq("orderId", order.getOrderNumber()).findOne().getOrderData()).toPath()));
            DesOverview overview = app.injector().instanceOf(DesOverview.class);
            // B777's open order, known by its detail list only, prints with its payments.
            String openPrinted = Installation.pdfText(app, overview.print(FetchScheduleTest.get("/desoverview/print"), open("B777").replace("_s", "")));
            assertTrue(openPrinted, openPrinted.contains("Anna Lieferant") && openPrinted.contains("Bernd Dienstleister"));
            String openCsv = new String(Installation.bytes(app, overview.exportOverview(FetchScheduleTest.get("/desoverview/exportcsv"),
                    DB.find(DsOpenOrder.class).where().eq("orderId", "B777").findOne().getId())), StandardCharsets.UTF_8);
            assertTrue(openCsv, openCsv.contains("Anna Lieferant") && openCsv.contains("120.50"));
            // Both orders are signed in one post with their selection ids comma separated; the
            // sent order then has 2 of 2 signatures, and B777 has its only one.
            overview.signDesOrders(FetchScheduleTest.post("/desoverview/signorders", Map.of("text", open(order.getOrderNumber()) + "," + open("B777"),
                    "password", SentTest.PASSWORD)));
            // The cancelled order becomes a rejected row, which the assertions expect with ADMIN01
            // as signer and error code DS02.
            overview.cancelDesOrders(FetchScheduleTest.post("/desoverview/cancelorders", Map.of("text", open("C888"), "password", SentTest.PASSWORD)));
            // update returns a completion stage, and get() waits for it so the history rows exist
            // before they are queried.
            sent.update(FetchScheduleTest.get("/sent/update")).toCompletableFuture().get();
            DsOrderDetails signed = history(order.getOrderNumber(), DsOrderDetails.Type.SIGNED);
            DsOrderDetails other = history("B777", DsOrderDetails.Type.SIGNED);
            DsOrderDetails rejected = history("C888", DsOrderDetails.Type.REJECTED);
            assertEquals("ADMIN01", signed.getSigningInfos().get(0).getUserId());
            assertEquals("ADMIN01", rejected.getSigningInfos().get(0).getUserId());
            assertEquals("DS02", rejected.getErrorCode());
            // The rows keep what the open orders held: submitter, submission time, amount, signatures needed and given, data.
            assertTrue(other.getUserId().equals("OTHER01") && other.getUserName().equals("Erika Muster") && other.getSubmissionDate().toInstant().equals(now));
            assertTrue(signed.getNumSigRequired() == 2 && signed.getNumSigDone() == 2 && rejected.getNumSigRequired() == 2);
            assertEquals(0, new java.math.BigDecimal("350.00").compareTo(signed.getAmount()));
            assertArrayEquals(file, Files.readAllBytes(de.businesslogics.banking.api.WorkspaceFileSystem.getFile(signed.getDataFile()).toPath()));
            // The sent order's payments are taken over from the sent order it was found as.
            sent.findForEdsOrder(FetchScheduleTest.get("/sent/findForEdsOrder"), signed.getId());
            signed = DB.find(DsOrderDetails.class, signed.getId());
            DesHistory history = app.injector().instanceOf(DesHistory.class);

            // The boolean picks the signed list when true and the rejected list when false.
            String list = contentAsString(history.index(FetchScheduleTest.get("/deshistory"), true));
            assertTrue(shows(list, signed) && shows(list, other) && !shows(list, rejected));
            String rejectedList = contentAsString(history.index(FetchScheduleTest.get("/deshistory"), false));
            assertTrue(shows(rejectedList, rejected) && !shows(rejectedList, signed));
            // The sort is kept for later index calls; the assertion expects B777, submitted a
            // minute after the sent order, to come first.
            history.indexSort(FetchScheduleTest.get("/deshistory_sort"), 2, false, true);
            list = contentAsString(history.index(FetchScheduleTest.get("/deshistory"), true));
            assertTrue(list.indexOf("/deshistory/" + other.getId()) < list.indexOf("/deshistory/" + signed.getId()));
            // A page of size 1 shows only the first row in that order; the page size is then set
            // to 200 so the later lists hold every row.
            history.indexPage(FetchScheduleTest.get("/deshistory_page"), 0, 1, true);
            list = contentAsString(history.index(FetchScheduleTest.get("/deshistory"), true));
            assertTrue(shows(list, other) && !shows(list, signed));
            history.indexPage(FetchScheduleTest.get("/deshistory_page"), 0, 200, true);
            // The order number filter with comparator "0" keeps only B777; the empty post with
            // false clears it before the rejected list is filtered.
            history.filterSigned(FetchScheduleTest.post("/deshistory/filterSigned", Map.of("orderNumber", "B777", "orderNumberComparator", "0")), true);
            list = contentAsString(history.index(FetchScheduleTest.get("/deshistory"), true));
            assertTrue(shows(list, other) && !shows(list, signed));
            history.filterSigned(FetchScheduleTest.post("/deshistory/filterSigned", Map.of()), false);
            // No rejected order has the number X1, so the rejected row is hidden, and the next
            // call clears that filter again.
            history.filterRejected(FetchScheduleTest.post("/deshistory/filterRejected", Map.of("orderNumber", "X1", "orderNumberComparator", "0")), true);
            assertTrue(!shows(contentAsString(history.index(FetchScheduleTest.get("/deshistory"), false)), rejected));
            history.filterRejected(FetchScheduleTest.post("/deshistory/filterRejected", Map.of()), false);

            // Details with the fetched protocol, the payments of the order, prints, save and export.
            String details = contentAsString(history.details(FetchScheduleTest.get("/deshistory/" + signed.getId()), true, signed.getId()));
            // The details page must name the order and contain signInfo_1 for the fetched
            // signature.
            assertTrue(details.contains(order.getOrderNumber()) && details.contains("signInfo_1"));
            // A signer is shown with the time and the user's name.
            assertTrue(details, details.contains(", admin") && !details.contains("customer admin"));
            // The protocol's additional information has its label.
            assertTrue(details, details.contains("<td>Additional information</td>"));
            // The last argument picks a payment by its position in the order data: 0 is the first
            // and 1 the second payment of the sent file.
            assertTrue(contentAsString(history.paymentDetails(FetchScheduleTest.get("/deshistory/paymentdetails"), true, signed.getId(), 0)).contains("Meyer Bau"));
            assertTrue(contentAsString(history.paymentDetails(FetchScheduleTest.get("/deshistory/paymentdetails"), true, signed.getId(), 1)).contains("Schulz KG"));
            // B777's bank data is its detail list only (HVT): the row has the sum of its payments, and they show.
            assertEquals(0, new java.math.BigDecimal("195.75").compareTo(other.getAmount()));
            assertTrue(contentAsString(history.paymentDetails(FetchScheduleTest.get("/deshistory/paymentdetails"), true, other.getId(), 1)).contains("Bernd Dienstleister"));
            // It is the SEPA transfer its order type (CCT) names: its details page offers its payment details, its print lists its payments.
            assertEquals(de.businesslogics.banking.database.vo.PaymentTransferType.PmtType.SEPA_TRANSFER, other.getPmtType());
            assertTrue(contentAsString(history.details(FetchScheduleTest.get("/deshistory/" + other.getId()), true, other.getId())).contains("Display payment details"));
            String otherPrinted = Installation.pdfText(app, history.print(FetchScheduleTest.get("/deshistory/print"), true, other.getId().toString()).toCompletableFuture().get());
            assertTrue(otherPrinted, otherPrinted.contains("Anna Lieferant") && otherPrinted.contains("Bernd Dienstleister") && otherPrinted.contains("75.25"));
            // Its CSV export lists its payments.
            String otherCsv = new String(Installation.bytes(app, history.exportHistory(FetchScheduleTest.get("/deshistory/exportcsv"), true, other.getId())
                    .toCompletableFuture().get()), StandardCharsets.UTF_8);
            assertTrue(otherCsv, otherCsv.contains("Anna Lieferant") && otherCsv.contains("DE02120300000000202051") && otherCsv.contains("75.25"));
            // The list's originator account fills each row's Originator and Originator IBAN columns.
            String[] csvLines = otherCsv.split("\r\n");
            // split with limit -1 keeps trailing empty fields, so each row's fields line up with
            // the header's column positions.
            java.util.List<String> columns = java.util.List.of(csvLines[0].split(";", -1));
            String[] firstRow = csvLines[1].split(";", -1);
            assertTrue(otherCsv, "Firma GmbH".equals(firstRow[columns.indexOf("Originator")])
                    && "DE44500105175407324931".equals(firstRow[columns.indexOf("Originator IBAN")]));
            String printed = Installation.pdfText(app, history.print(FetchScheduleTest.get("/deshistory/print"), true, signed.getId().toString()).toCompletableFuture().get());
            // Formatted the way the print shows times, so the first signer's sign time can be
            // found in the PDF text.
            String signedAt = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(signed.getSigningInfos().get(0).getSignDate());
            assertTrue(printed, printed.contains("ADMIN01") && printed.contains(signedAt) && printed.contains("SEPA transfer " + order.getOrderNumber()));
            // Printing two ids at once answers a ZIP with one file per order.
            assertEquals(2, SentTest.zipFiles(app, history.print(FetchScheduleTest.get("/deshistory/print"), true, signed.getId() + "," + other.getId())
                    .toCompletableFuture().get()).size());
            // The protocol print must name the order, the signer and the distributed signature
            // text, with no HacAction entry.
            String protocol = Installation.pdfText(app, history.printProtocol(FetchScheduleTest.get("/deshistory/printprotocol"), true, signed.getId())
                    .toCompletableFuture().get());
            assertTrue(protocol, protocol.contains(order.getOrderNumber()) && protocol.contains("ADMIN01")
                    && protocol.contains("Signature in distributed") && !protocol.contains("HacAction"));
            // save answers the stored data file, byte for byte the file that was sent.
            assertArrayEquals(file, Installation.bytes(app, history.save(FetchScheduleTest.get("/deshistory/save"), true, signed.getId().toString())
                    .toCompletableFuture().get()));
            String csv = new String(Installation.bytes(app, history.exportHistory(FetchScheduleTest.get("/deshistory/exportcsv"), true, signed.getId())
                    .toCompletableFuture().get()), StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("Meyer Bau") && csv.contains("Schulz KG") && csv.contains("250"));
            // An order without a data file has nothing to save.
            assertEquals(routes.DesHistory.index(false).url(), history.save(FetchScheduleTest.get("/deshistory/save"), false, rejected.getId().toString())
                    .toCompletableFuture().get().redirectLocation().orElse(null));

            // The same order recorded twice is merged into the older record, keeping the data the other had.
            DsOrderDetails duplicate = SentTest.desOrder(bank, "CCT", "B777", DsOrderDetails.Type.SIGNED, other.getSubmissionDate());
            duplicate.setNumSigRequired(2);
            duplicate.setUserName("Carla Chef");
            duplicate.setAdditionalOrderInfo("Dezember");
            duplicate.save();
            // merge redirects to the older record's details; only one B777 row is left, with the
            // required count and additional information of the duplicate and the user name of the
            // older record.
            Result merged = history.merge(FetchScheduleTest.get("/deshistory/merge"), true, duplicate.getId());
            assertEquals(routes.DesHistory.details(true, other.getId()).url(), merged.redirectLocation().orElse(null));
            assertEquals(1, DB.find(DsOrderDetails.class).where().eq("orderId", "B777").findCount());
            DsOrderDetails kept = DB.find(DsOrderDetails.class, other.getId());
            assertEquals(2, kept.getNumSigRequired().intValue());
            assertEquals("Erika Muster", kept.getUserName());
            assertEquals("Dezember", kept.getAdditionalOrderInfo());
        } finally {
            Helpers.stop(app);
            // the payment details export is written to the working folder under its fixed name
            new File("Payment details.csv").delete();
        }
    }
}
