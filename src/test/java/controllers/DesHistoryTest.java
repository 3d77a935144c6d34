package controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.DsSigningInfo;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** The history of orders signed or rejected under distributed signature: list, filter, details, prints, save, export and merge. */
public class DesHistoryTest {

    private static boolean shows(String list, DsOrderDetails order) {
        return list.contains("/deshistory/" + order.getId() + "?") || list.contains("/deshistory/" + order.getId() + "\"");
    }

    @Test
    public void historyListedFilteredShownPrintedSavedExportedAndMerged() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", SentTest.PASSWORD);
            Account giro = SentTest.readyBankWithAccount(admin);
            BankSettings bank = giro.getBank();
            // An order of two payments sent and its customer protocol fetched from the stand-in bank.
            Sent sent = app.injector().instanceOf(Sent.class);
            byte[] file = SentTest.pain001("MSG-1", giro.getIban(), new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "100.00", "Rechnung 1"},
                    new String[] {"Schulz KG", "DE75512108001245126199", "SOGEDEFFXXX", "250.00", "Rechnung 2"}).getBytes(StandardCharsets.UTF_8);
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "zahlungen.xml", file));
            Send order = DB.find(Send.class).findOne();
            assertArrayEquals(file, Files.readAllBytes(StandInBank.outbox(bank).resolve(order.getOrderNumber() + ".dat")));
            sent.update(SentTest.get("/sent/update")).toCompletableFuture().get();

            // The history of the bank: two signed orders (one of them the sent order, signed by a second user), one rejected.
            DsOrderDetails signed = SentTest.desOrder(bank, "CCT", order.getOrderNumber(), DsOrderDetails.Type.SIGNED);
            signed.setDataFile(order.getFile());
            signed.setPmtType(order.getPmtType());
            signed.setFilename("zahlungen.xml");
            signed.setUserId("ADMIN01");
            signed.setUserName("Anna Admin");
            DsSigningInfo signer = new DsSigningInfo();
            io.ebean.plugin.BeanType<DsSigningInfo> signerType = DB.getDefault().pluginApi().beanType(DsSigningInfo.class);
            signerType.expressionPath("userId").pathSet(signer, "BB01");
            signerType.expressionPath("userName").pathSet(signer, "Bernd Bank");
            signerType.expressionPath("signDate").pathSet(signer, new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse("14.12.2026 09:30:00"));
            DB.save(signer);
            signed.getSigningInfos().add(signer);
            signed.save();
            Timestamp submitted = new Timestamp(System.currentTimeMillis() - 3600_000);
            DsOrderDetails other = SentTest.desOrder(bank, "CCT", "B777", DsOrderDetails.Type.SIGNED, submitted);
            other.setFilename("andere.xml");
            other.save();
            DsOrderDetails rejected = SentTest.desOrder(bank, "CCT", "C888", DsOrderDetails.Type.REJECTED);
            DesHistory history = app.injector().instanceOf(DesHistory.class);

            String list = contentAsString(history.index(SentTest.get("/deshistory"), true));
            assertTrue(shows(list, signed) && shows(list, other) && !shows(list, rejected));
            String rejectedList = contentAsString(history.index(SentTest.get("/deshistory"), false));
            assertTrue(shows(rejectedList, rejected) && !shows(rejectedList, signed));
            history.indexSort(SentTest.get("/deshistory_sort"), 1, true, true);
            list = contentAsString(history.index(SentTest.get("/deshistory"), true));
            assertTrue(list.indexOf("/deshistory/" + other.getId()) < list.indexOf("/deshistory/" + signed.getId()));
            history.indexPage(SentTest.get("/deshistory_page"), 0, 1, true);
            list = contentAsString(history.index(SentTest.get("/deshistory"), true));
            assertTrue(shows(list, other) && !shows(list, signed));
            history.indexPage(SentTest.get("/deshistory_page"), 0, 200, true);
            history.filterSigned(SentTest.post("/deshistory/filterSigned", Map.of("orderNumber", "B777", "orderNumberComparator", "0")), true);
            list = contentAsString(history.index(SentTest.get("/deshistory"), true));
            assertTrue(shows(list, other) && !shows(list, signed));
            history.filterSigned(SentTest.post("/deshistory/filterSigned", Map.of()), false);
            history.filterRejected(SentTest.post("/deshistory/filterRejected", Map.of("orderNumber", "X1", "orderNumberComparator", "0")), true);
            assertTrue(!shows(contentAsString(history.index(SentTest.get("/deshistory"), false)), rejected));
            history.filterRejected(SentTest.post("/deshistory/filterRejected", Map.of()), false);

            // Details with the fetched protocol, the payments of the order, prints, save and export.
            String details = contentAsString(history.details(SentTest.get("/deshistory/" + signed.getId()), true, signed.getId()));
            assertTrue(details.contains(order.getOrderNumber()) && details.contains("Bernd Bank"));
            assertTrue(contentAsString(history.paymentDetails(SentTest.get("/deshistory/paymentdetails"), true, signed.getId(), 0)).contains("Meyer Bau"));
            assertTrue(contentAsString(history.paymentDetails(SentTest.get("/deshistory/paymentdetails"), true, signed.getId(), 1)).contains("Schulz KG"));
            String printed = SentTest.pdfText(app, history.print(SentTest.get("/deshistory/print"), true, signed.getId().toString()).toCompletableFuture().get());
            assertTrue(printed, printed.contains("Bernd Bank") && printed.contains("14.12.2026 09:30:00") && printed.contains("Anna Admin"));
            assertEquals(2, SentTest.zipFiles(app, history.print(SentTest.get("/deshistory/print"), true, signed.getId() + "," + other.getId())
                    .toCompletableFuture().get()).size());
            String protocol = SentTest.pdfText(app, history.printProtocol(SentTest.get("/deshistory/printprotocol"), true, signed.getId())
                    .toCompletableFuture().get());
            assertTrue(protocol, protocol.contains(order.getOrderNumber()) && protocol.contains("ADMIN01"));
            assertArrayEquals(file, SentTest.bytes(app, history.save(SentTest.get("/deshistory/save"), true, signed.getId().toString())
                    .toCompletableFuture().get()));
            String csv = new String(SentTest.bytes(app, history.exportHistory(SentTest.get("/deshistory/exportcsv"), true, signed.getId())
                    .toCompletableFuture().get()), StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("Meyer Bau") && csv.contains("Schulz KG") && csv.contains("250"));
            // An order without a data file has nothing to save.
            assertEquals(routes.DesHistory.index(true).url(), history.save(SentTest.get("/deshistory/save"), true, other.getId().toString())
                    .toCompletableFuture().get().redirectLocation().orElse(null));

            // The same order recorded twice is merged into the older record, keeping the data the other had.
            DsOrderDetails duplicate = SentTest.desOrder(bank, "CCT", "B777", DsOrderDetails.Type.SIGNED, submitted);
            duplicate.setNumSigRequired(2);
            duplicate.setUserName("Carla Chef");
            duplicate.save();
            Result merged = history.merge(SentTest.get("/deshistory/merge"), true, duplicate.getId());
            assertEquals(routes.DesHistory.details(true, other.getId()).url(), merged.redirectLocation().orElse(null));
            assertEquals(1, DB.find(DsOrderDetails.class).where().eq("orderId", "B777").findCount());
            DsOrderDetails kept = DB.find(DsOrderDetails.class, other.getId());
            assertEquals(2, kept.getNumSigRequired().intValue());
            assertEquals("Carla Chef", kept.getUserName());
        } finally {
            Helpers.stop(app);
            // the payment details export is written to the working folder under its fixed name
            new File("Payment details.csv").delete();
        }
    }
}
