package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The signature overview: the fetched open orders listed and filtered, signed and cancelled at the bank, their details and payments. */
public class DesOverviewTest {

    private static final String PASSWORD = "Geheim-2026!x";

    private static String hvuOrder(String orderId, String type, int required, int done, String user, String name) {
        return "<OrderDetails><OrderType>" + type + "</OrderType><OrderID>" + orderId + "</OrderID><OrderDataSize>900</OrderDataSize>"
                + "<SigningInfo readyToBeSigned=\"true\" NumSigRequired=\"" + required + "\" NumSigDone=\"" + done + "\"/>"
                + "<OriginatorInfo><PartnerID>KUNDE1</PartnerID><UserID>" + user + "</UserID><Name>" + name + "</Name>"
                + "<Timestamp>2026-12-14T09:30:00Z</Timestamp></OriginatorInfo></OrderDetails>";
    }

    /** The admin's open order with the order number. */
    private static DsOpenOrder order(String orderId) {
        return DB.find(DsOpenOrder.class).where().eq("orderId", orderId).eq("bankUser.user.name", "admin").findOne();
    }

    private static Map<String, String> withPassword(String ids, String password) {
        return new HashMap<>(Map.of("text", ids, "password", password));
    }

    @Test
    public void overviewListsFiltersSignsCancelsAndShowsOrders() throws Exception {
        File root = Installation.newRoot();
        play.Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", PASSWORD);
            BankSettings bank = AccountsTest.bank("Commerzbank");
            // The country the new-bank page gives a bank (NewBankForm.countryCode)
            bank.setCountryCode("DE");
            bank.save();
            BankUser bankUser = FetchScheduleTest.readyBankUser(bank, admin, "ADMIN01");
            DsBank ds = DsBank.get(bank);
            ds.setActivated(true);
            ds.save();
            StandInBank.put(bank, "HVU", "hvu.xml", ("<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\">"
                    + hvuOrder("B001", "CCT", 2, 0, "OTHER01", "Erika Muster")
                    + hvuOrder("B002", "CDD", 1, 0, "OTHER02", "Hans Lastschrift")
                    + hvuOrder("B003", "CCT", 2, 1, "OTHER03", "Otto Ruecklauf")
                    + "</HVUResponseOrderData>").getBytes());
            // The bank holds B001's order data (two SEPA transfers, HVD) and B003's detail list (HVT).
            String painText = SentTest.pain001("B001", "DE44500105175407324931",
                    new String[] {"Clara Kunde", "DE89370400440532013000", "COBADEFFXXX", "310.00", "Rechnung 1"},
                    new String[] {"Dora Partner", "DE02120300000000202051", "BYLADEM1001", "42.10", "Rechnung 2"});
            StandInBank.put(bank, "HVD", "B001", painText.getBytes());
            StandInBank.put(bank, "HVT", "B003", ("<HVTResponseOrderData xmlns=\"urn:org:ebics:H004\">"
                    + payment("Anna Lieferant", "DE89370400440532013000", "120.50")
                    + payment("Bernd Dienstleister", "DE02120300000000202051", "75.25") + "</HVTResponseOrderData>").getBytes());
            DesOverview controller = app.injector().instanceOf(DesOverview.class);
            assertTrue(contentAsString(controller.fetchDesOverview(FetchScheduleTest.get("/desoverview/fetch"))).contains("\"success\""));
            assertEquals(3, DsOpenOrder.queryForBankUser(bankUser).findCount());
            assertEquals(PmtType.SEPA_TRANSFER, order("B001").getPmtType());
            assertEquals(0, new java.math.BigDecimal("352.10").compareTo(order("B001").getAmount()));
            // B003's bank data is its detail list only: its amount is the sum of the list's payments.
            assertEquals(0, new java.math.BigDecimal("195.75").compareTo(order("B003").getAmount()));

            // The overview lists the fetched orders, each with its type and number.
            String page = contentAsString(controller.index(FetchScheduleTest.get("/desoverview")));
            assertTrue(page.contains("Erika Muster") && page.contains("Hans Lastschrift") && page.contains("Otto Ruecklauf"));
            assertTrue(page, page.contains("Order CCT B001") && page.contains("Order CDD B002"));

            // The filter keeps the order with the number; an unknown bank is refused; switched off, all are back.
            Map<String, String> filter = new HashMap<>(Map.of("orderNumber", "B002", "orderNumberComparator", "0"));
            assertEquals(Helpers.SEE_OTHER, controller.filter(FetchScheduleTest.post("/desoverview/filter", filter), true).status());
            page = contentAsString(controller.index(FetchScheduleTest.get("/desoverview")));
            assertTrue(page.contains("Hans Lastschrift"));
            assertFalse(page.contains("Erika Muster") || page.contains("Otto Ruecklauf"));
            filter.put("bank", "9999");
            Result refused = controller.filter(FetchScheduleTest.post("/desoverview/filter", filter), true);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            controller.filter(FetchScheduleTest.post("/desoverview/filter?active=false", Map.of()), false);
            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/desoverview"))).contains("Erika Muster"));

            // Signing: the chosen orders and the password field; a wrong password changes nothing.
            String ids = order("B001").getId() + "_s," + order("B002").getId() + "_s";
            page = contentAsString(controller.prepareDesOperation(FetchScheduleTest.post("/desoverview/prepareorders?operation=sign",
                    Map.of("text", ids)), "sign", -1));
            assertTrue(page.contains("B001") && page.contains("B002") && !page.contains("B003") && page.contains("name=\"password\""));
            Result wrong = controller.signDesOrders(FetchScheduleTest.post("/desoverview/signorders", withPassword(ids, "falsch")));
            assertEquals(Helpers.BAD_REQUEST, wrong.status());
            assertTrue(contentAsString(wrong).contains("is-invalid") && contentAsString(wrong).contains("The password is wrong."));
            assertEquals(0, order("B001").getNumSigDone().intValue());
            Result signed = controller.signDesOrders(FetchScheduleTest.post("/desoverview/signorders", withPassword(ids, PASSWORD)));
            assertEquals("/desoverview", signed.redirectLocation().get());
            // B001 waits for its second signature, B002 had all it needs; the bank got a signature (HVE) for each.
            assertEquals(1, order("B001").getNumSigDone().intValue());
            assertFalse(order("B001").isSignable());
            assertNull(order("B002"));
            // Filtered as the choice "Filter signed" posts it (false), the signed B001 stays and the unsigned B003 goes.
            controller.filter(FetchScheduleTest.post("/desoverview/filter", Map.of("isSigned", "false")), true);
            page = contentAsString(controller.index(FetchScheduleTest.get("/desoverview")));
            assertTrue(page.contains("Erika Muster") && !page.contains("Otto Ruecklauf"));
            controller.filter(FetchScheduleTest.post("/desoverview/filter?active=false", Map.of()), false);
            String bankLog = Files.readString(StandInBank.outbox(bank).resolve("orders.log"));
            assertTrue(bankLog.contains("HVE") && bankLog.contains("order B001") && bankLog.contains("order B002"));
            // B002 waits in the history for the customer protocol, with the data it had as an open order.
            DsOrderDetails b002 = DB.find(DsOrderDetails.class).where().eq("orderId", "B002").findOne();
            assertTrue(b002.getState() == DsOrderDetails.State.WAITING && b002.getType() == DsOrderDetails.Type.SIGNED
                    && "Hans Lastschrift".equals(b002.getUserName()) && b002.getNumSigDone() == 1 && b002.getNumSigRequired() == 1);
            // A refresh fetches the orders the bank still holds: B001 waits for another signer, B002 is gone; another user
            // of the bank gets them, B001 ready for his signature.
            assertFalse(contentAsString(controller.fetchDesOverview(FetchScheduleTest.get("/desoverview/fetch"))).contains("\"error\""));
            assertTrue(order("B001").getNumSigDone() == 1 && !order("B001").isSignable() && order("B002") == null && order("B003") != null);
            BankUser second = FetchScheduleTest.readyBankUser(bank, LoginsTest.createAdmin(app, "second", PASSWORD), "SECOND01");
            assertTrue(contentAsString(controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"))).contains("\"success\""));
            DsOpenOrder forSecond = DsOpenOrder.queryForBankUser(second).where().eq("orderId", "B001").findOne();
            assertTrue(forSecond.isSignable() && forSecond.getNumSigDone() == 1 && DsOpenOrder.queryForBankUser(second).findCount() == 2);

            // The order's page and its payments, read from its detail list (HVT).
            DsOpenOrder b003 = order("B003");
            assertTrue(contentAsString(controller.orderDetails(FetchScheduleTest.get("/desoverview/details/" + b003.getId()), b003.getId())).contains("Otto Ruecklauf"));
            page = contentAsString(controller.paymentDetails(FetchScheduleTest.get("/desoverview/payment/" + b003.getId()), b003.getId(), 1, "", ""));
            assertTrue(page.contains("Bernd Dienstleister") && page.contains("75") && !page.contains("Anna Lieferant"));
            assertEquals("/desoverview/details/" + b003.getId(), controller.paymentDetails(FetchScheduleTest.get("/desoverview/payment/"
                    + b003.getId()), b003.getId(), 2, "", "").redirectLocation().get());

            // B001 with its order data (two SEPA transfers): saved as it is, printed with its payments, exported as CSV;
            // saved together with B003 (its detail list), both in a ZIP.
            DsOpenOrder b001 = order("B001");
            assertEquals(painText, new String(Installation.bytes(app, controller.save(FetchScheduleTest.get("/desoverview/save"), b001.getId() + "_s"))));
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Installation.bytes(app,
                    controller.save(FetchScheduleTest.get("/desoverview/save"), b001.getId() + "," + b003.getId()))))) {
                assertTrue(zip.getNextEntry() != null && zip.getNextEntry() != null && zip.getNextEntry() == null);
            }
            String printed = Installation.pdfText(app, controller.print(FetchScheduleTest.get("/desoverview/print"), b001.getId().toString()));
            assertTrue(printed, printed.contains("SEPA transfer B001") && printed.contains("Erika Muster") && printed.contains("Clara Kunde") && printed.contains("Dora Partner"));
            String csv = new String(Installation.bytes(app, controller.exportOverview(FetchScheduleTest.get("/desoverview/exportcsv"), b001.getId())));
            assertTrue(csv, csv.contains("Clara Kunde") && csv.contains("Dora Partner") && csv.contains("42.1"));

            // The sent order B003 and a signed payment of it: their cancel pages show the open order; the sent order's
            // password dialog cancels it at the bank (HVS).
            Send send = new Send();
            send.setBank(bank);
            send.setOrderNumber("B003");
            send.setOrderType("CCT");
            send.setSendingUser(admin);
            DB.save(send);
            SignedPayment signedPayment = new SignedPayment();
            signedPayment.setSend(send);
            DB.save(signedPayment);
            page = contentAsString(controller.prepareCancelSignedPayments(FetchScheduleTest.post("/desoverview/preparecancelsigned",
                    Map.of("text", signedPayment.getId().toString()))));
            assertTrue(page.contains("B003") && page.contains("name=\"password\""));
            page = contentAsString(controller.prepareCancelSent(FetchScheduleTest.post("/desoverview/preparecancelsent",
                    Map.of("text", send.getId().toString()))));
            assertTrue(page.contains("B003") && !page.contains("B001"));
            Result cancelled = controller.cancelSentOrders(FetchScheduleTest.post("/sent/cancelorders?id=" + send.getId(),
                    withPassword("", PASSWORD)), send.getId());
            assertEquals("/sent/details/" + send.getId(), cancelled.redirectLocation().get());
            assertNull(order("B003"));

            // The overview's own cancel leaves B001 at the bank cancelled too.
            controller.cancelDesOrders(FetchScheduleTest.post("/desoverview/cancelorders", withPassword(order("B001").getId().toString(), PASSWORD)));
            assertNull(order("B001"));
            bankLog = Files.readString(StandInBank.outbox(bank).resolve("orders.log"));
            assertTrue(bankLog.contains("HVS") && bankLog.contains("order B003") && bankLog.lastIndexOf("order B001") > bankLog.indexOf("HVS"));
            // The bank holds no order now: its answer is an empty list, and the second user's refresh empties his overview.
            controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"));
            assertEquals(0, DsOpenOrder.queryForBankUser(second).findCount());

            // The bank's customer data give ADMIN01 a first signature (A) for CCT: a file it sends waits at the bank for a
            // second signature, and the refresh lists it, ready for the second user's signature.
            firstSignature(bank, bankUser);
            de.businesslogics.banking.database.vo.Account giro = new de.businesslogics.banking.database.vo.Account();
            giro.setBank(bank);
            giro.setIban("DE89370400440532013000");
            giro.setCurrency("EUR");
            giro.save();
            Sent sent = app.injector().instanceOf(Sent.class);
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "zwei.xml", SentTest.pain001("MSG-VEU", giro.getIban(),
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "980.40", "Rechnung 7"}).getBytes()));
            String sentOrder = DB.find(Send.class).where().eq("origFileName", "zwei.xml").findOne().getOrderNumber();
            assertTrue(contentAsString(controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"))).contains("\"success\""));
            DsOpenOrder waiting = DsOpenOrder.queryForBankUser(second).where().eq("orderId", sentOrder).findOne();
            assertTrue(waiting.isSignable() && waiting.getNumSigDone() == 1 && waiting.getNumSigRequired() == 2
                    && "ADMIN01".equals(waiting.getUserId()) && new java.math.BigDecimal("980.40").compareTo(waiting.getAmount()) == 0);
            // The second user signs it: his signature (HVE) gets an order number no other order of the customer has, and
            // after the protocol fetch the history lists both signers, ADMIN01's signature given with the upload.
            controller.signDesOrders(Installation.post("/desoverview/signorders", withPassword(waiting.getId() + "_s", PASSWORD), "second"));
            java.util.List<String> numbers = Files.readAllLines(StandInBank.outbox(bank).resolve("orders.log")).stream()
                    .map(l -> l.split("\t")[1]).filter(n -> !n.isEmpty()).toList();
            assertEquals(numbers.size(), new java.util.HashSet<>(numbers).size());
            sent.update(Installation.get("/sent/update", "second")).toCompletableFuture().get();
            assertEquals(java.util.Set.of("ADMIN01", "SECOND01"), DB.find(DsOrderDetails.class).where().eq("orderId", sentOrder).findOne()
                    .getSigningInfos().stream().map(i -> i.getUserId()).collect(java.util.stream.Collectors.toSet()));

            // The bank's customer data no longer give ADMIN01 the HVU download: the refresh reports the bank's refusal.
            StandInBank.put(bank, "HTD", "htd2.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><UserInfo><UserID Status=\"1\">ADMIN01</UserID>"
                    + "<Permission AuthorisationLevel=\"A\"><OrderTypes>CCT HAC</OrderTypes></Permission></UserInfo></HTDResponseOrderData>").getBytes());
            assertTrue(Banks.updateHTD(bankUser, null).get());
            String refusedFetch = contentAsString(controller.fetchDesOverview(FetchScheduleTest.get("/desoverview/fetch")));
            assertTrue(refusedFetch, refusedFetch.contains("\"error\"") && refusedFetch.contains("HVU 090003"));

            // At this EBICS 3.0 bank the customer data give ADMIN01 the first signature (A) for BTU with the SEPA transfer's
            // service, without a scope, so for the bank's country (DE) too: a file it sends waits at the bank for the second
            // signature, as at an EBICS 2.5 bank.
            StandInBank.put(bank, "HTD", "htd3.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H005\"><UserInfo><UserID Status=\"1\">ADMIN01"
                    + "</UserID><Permission AuthorisationLevel=\"A\"><AdminOrderType>BTU</AdminOrderType><Service><ServiceName>SCT</ServiceName>"
                    + "<MsgName>pain.001</MsgName></Service></Permission></UserInfo></HTDResponseOrderData>").getBytes());
            assertTrue(Banks.updateHTD(bankUser, null).get());
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "drei.xml", SentTest.pain001("MSG-H005", giro.getIban(),
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "55.00", "Rechnung 8"}).getBytes()));
            String h005Order = DB.find(Send.class).where().eq("origFileName", "drei.xml").findOne().getOrderNumber();
            assertTrue(contentAsString(controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"))).contains("\"success\""));
            DsOpenOrder held = DsOpenOrder.queryForBankUser(second).where().eq("orderId", h005Order).findOne();
            assertTrue(held != null && held.isSignable() && held.getNumSigDone() == 1 && held.getNumSigRequired() == 2
                    && "ADMIN01".equals(held.getUserId()));
            // An order the bank holds under the SEPA transfer's BTF: its print names it by the order type the BTF stands for
            // and lists its payments.
            StandInBank.put(bank, "HVU", "hvu3.xml", ("<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\">"
                    + hvuOrder("B004", "SCT:DE:::pain.001:::", 2, 1, "OTHER04", "Emil Drei") + "</HVUResponseOrderData>").getBytes());
            StandInBank.put(bank, "HVD", "B004", painText.getBytes());
            controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"));
            DsOpenOrder b004 = DsOpenOrder.queryForBankUser(second).where().eq("orderId", "B004").findOne();
            printed = Installation.pdfText(app, controller.print(Installation.get("/desoverview/print", "second"), b004.getId().toString()));
            assertTrue(printed, printed.contains("SEPA transfer B004") && printed.contains("Clara Kunde") && printed.contains("Dora Partner"));

            // A DTAZV and an MT101 order as the payment pages make them wait at an EBICS 2.5 bank under their order types and at
            // this EBICS 3.0 bank under their BTFs: the overview lists their amounts, each print is titled in words and lists its
            // payment, all four print together, and the sent list's print names them.
            giro.setGermanBankCode("37040044");
            giro.setGermanAccountNumber("532013000");
            giro.save();
            Map<String, String> form = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "recipientName", "Tokyo Trading Co", "recipientStreet", "1 Ginza", "recipientTown", "Tokyo", "recipientCountry", "JP",
                    "recipientAccount", "123456789", "recipientBankCode", "BOTKJPJTXXX", "amount", "3.210,50", "currency", "USD"));
            form.putAll(Map.of("executionDate", OpenPaymentsTest.transfer(giro, "", "", "", "").get("executionDate"), "purpose", "Invoice 99", "feeType", "01"));
            OpenPayments openPayments = app.injector().instanceOf(OpenPayments.class);
            byte[] dtazv = PaymentsTest.saveOpen(app, openPayments, "DTAZV_TRANSFER", form, "Tokyo Trading Co").getPaymentData();
            form.putAll(Map.of("recipientName", "Nordic Supplies AB", "recipientBankCode", "ESSESESSXXX", "amount", "12.345,00", "currency", "SEK", "feeType", "SHA"));
            byte[] mt101 = PaymentsTest.saveOpen(app, openPayments, "MT101_TRANSFER", form, "Nordic Supplies AB").getPaymentData();
            BankSettings bank25 = AccountsTest.bank("Sparkasse");
            bank25.setProtocolVersion("H004");
            bank25.setCountryCode("DE");
            bank25.save();
            FetchScheduleTest.readyBankUser(bank25, User.getUser("second"), "SECOND25");
            DsBank ds25 = DsBank.get(bank25);
            ds25.setActivated(true);
            ds25.save();
            String[][] orders = {{"D001", "AZV", "Foreign payment (DTAZV)", "Tokyo Trading Co", "Foreign transfer (DTAZV)"},
                {"D002", "AXZ", "Foreign payment (MT101)", "Nordic Supplies AB", "Transfer (MT101)"},
                {"D003", "DTZ:DE:::dtazv:::", "Foreign payment (DTAZV)", "Tokyo Trading Co", "Foreign transfer (DTAZV)"},
                {"D004", "MCT:DE:::mt101:::", "Foreign payment (MT101)", "Nordic Supplies AB", "Transfer (MT101)"}};
            for (BankSettings at : java.util.List.of(bank25, bank)) {
                String[] azv = orders[at == bank ? 2 : 0], mt = orders[at == bank ? 3 : 1];
                StandInBank.put(at, "HVU", "foreign.xml", ("<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\">" + hvuOrder(azv[0], azv[1], 2, 1, "OTHER05", "Ida Ausland")
                        + hvuOrder(mt[0], mt[1], 2, 1, "OTHER05", "Ida Ausland") + "</HVUResponseOrderData>").getBytes());
                StandInBank.put(at, "HVD", azv[0], dtazv);
                StandInBank.put(at, "HVD", mt[0], mt101);
            }
            assertFalse(contentAsString(controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"))).contains("\"error\""));
            page = contentAsString(controller.index(Installation.get("/desoverview", "second")));
            assertTrue(page, page.contains("3.210,50") && page.contains("12.345,00"));
            java.util.List<String> foreignIds = new java.util.ArrayList<>();
            for (String[] o : orders) {
                DsOpenOrder foreign = DB.find(DsOpenOrder.class).where().eq("orderId", o[0]).findOne();
                foreignIds.add(foreign.getId().toString());
                printed = Installation.pdfText(app, controller.print(Installation.get("/desoverview/print", "second"), foreign.getId().toString()));
                assertTrue(printed, printed.contains(o[2] + " " + o[0]) && printed.contains(o[3]));
                Send foreignSend = new Send();
                foreignSend.setBank(foreign.getBankUser().getBank());
                foreignSend.setOrderNumber(o[0]);
                foreignSend.setOrderType(o[1]);
                foreignSend.setPmtType(foreign.getPmtType());
                foreignSend.setSendingUser(admin);
                foreignSend.setSize(0L);
                DB.save(foreignSend);
                printed = Installation.pdfText(app, sent.printOrder(Installation.get("/sent/print", "admin"), foreignSend.getId()).toCompletableFuture().get());
                assertTrue(printed, printed.contains(o[4] + " order " + o[0]));
            }
            assertEquals(4, SentTest.zipFiles(app, controller.print(Installation.get("/desoverview/print", "second"), String.join(",", foreignIds))).size());

            // A COR1 direct debit file sent under C1C, the send page's order type for it, by a first signer at the EBICS 2.5
            // bank: the sent list names its payment type, the overview's and, once the second user signed, the history's
            // prints list its debits, and the sent list's print is titled in words with them.
            BankUser admin25 = FetchScheduleTest.readyBankUser(bank25, admin, "ADMIN25");
            StandInBank.put(bank25, "HTD", "htd.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><UserInfo><UserID Status=\"1\">ADMIN25"
                    + "</UserID><Permission AuthorisationLevel=\"A\"><OrderTypes>C1C HAC</OrderTypes></Permission></UserInfo></HTDResponseOrderData>").getBytes());
            assertTrue(Banks.updateHTD(admin25, null).get());
            de.businesslogics.banking.database.vo.Account creditor = new de.businesslogics.banking.database.vo.Account();
            creditor.setBank(bank25);
            creditor.setIban("DE44500105175407324931");
            creditor.setCurrency("EUR");
            creditor.save();
            StringBuilder debits = new StringBuilder();
            for (String[] d : new String[][] {{"Mueller Verein", "30.00", "DE89370400440532013000"}, {"Neumann Sport", "12.50", "DE02120300000000202051"}}) {
                debits.append("<DrctDbtTxInf><PmtId><EndToEndId>NOTPROVIDED</EndToEndId></PmtId><InstdAmt Ccy=\"EUR\">").append(d[1])
                        .append("</InstdAmt><DrctDbtTx><MndtRltdInf><MndtId>M-").append(d[1]).append("</MndtId><DtOfSgntr>2026-01-02</DtOfSgntr>")
                        .append("</MndtRltdInf></DrctDbtTx><DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><Dbtr><Nm>").append(d[0])
                        .append("</Nm></Dbtr><DbtrAcct><Id><IBAN>").append(d[2]).append("</IBAN></Id></DbtrAcct><RmtInf><Ustrd>Beitrag</Ustrd></RmtInf></DrctDbtTxInf>");
            }
            String pain008 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.008.001.02\"><CstmrDrctDbtInitn>"
                    + "<GrpHdr><MsgId>MSG-COR1</MsgId><CreDtTm>2026-12-14T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs><CtrlSum>42.50</CtrlSum><InitgPty><Nm>Muster GmbH"
                    + "</Nm></InitgPty></GrpHdr><PmtInf><PmtInfId>MSG-COR1-1</PmtInfId><PmtMtd>DD</PmtMtd><NbOfTxs>2</NbOfTxs><CtrlSum>42.50</CtrlSum><PmtTpInf>"
                    + "<SvcLvl><Cd>SEPA</Cd></SvcLvl><LclInstrm><Cd>COR1</Cd></LclInstrm><SeqTp>RCUR</SeqTp></PmtTpInf><ReqdColltnDt>"
                    + java.time.LocalDate.now().plusDays(3) + "</ReqdColltnDt><Cdtr><Nm>Muster GmbH</Nm></Cdtr><CdtrAcct><Id><IBAN>DE44500105175407324931</IBAN>"
                    + "</Id></CdtrAcct><CdtrAgt><FinInstnId><BIC>INGDDEFFXXX</BIC></FinInstnId></CdtrAgt><CdtrSchmeId><Id><PrvtId><Othr><Id>DE98ZZZ09999999999</Id>"
                    + "<SchmeNm><Prtry>SEPA</Prtry></SchmeNm></Othr></PrvtId></Id></CdtrSchmeId>" + debits + "</PmtInf></CstmrDrctDbtInitn></Document>";
            SentTest.sign(sent, SentTest.sendFilePage(app, sent, "cor1.xml", pain008.getBytes()));
            Send cor1 = DB.find(Send.class).where().eq("origFileName", "cor1.xml").findOne();
            assertTrue(cor1.getPmtType() == PmtType.SEPA_COR1_DIRECT_DEBIT && "C1C".equals(cor1.getOrderType()));
            assertTrue(contentAsString(sent.index(FetchScheduleTest.get("/sent"))).contains("SEPA COR1 direct debit"));
            controller.fetchDesOverview(Installation.get("/desoverview/fetch", "second"));
            DsOpenOrder c1c = DB.find(DsOpenOrder.class).where().eq("orderId", cor1.getOrderNumber()).findOne();
            printed = Installation.pdfText(app, controller.print(Installation.get("/desoverview/print", "second"), c1c.getId().toString()));
            assertTrue(printed, printed.contains("Mueller Verein") && printed.contains("Neumann Sport"));
            controller.signDesOrders(Installation.post("/desoverview/signorders", withPassword(c1c.getId() + "_s", PASSWORD), "second"));
            sent.update(Installation.get("/sent/update", "second")).toCompletableFuture().get();
            DsOrderDetails history = DB.find(DsOrderDetails.class).where().eq("orderId", cor1.getOrderNumber()).findOne();
            printed = Installation.pdfText(app, app.injector().instanceOf(DesHistory.class).print(Installation.get("/deshistory/print", "second"), true,
                    history.getId().toString()).toCompletableFuture().get());
            assertTrue(printed, printed.contains("Mueller Verein") && printed.contains("Neumann Sport"));
            printed = Installation.pdfText(app, sent.printOrder(FetchScheduleTest.get("/sent/print"), cor1.getId()).toCompletableFuture().get());
            assertTrue(printed, printed.contains("SEPA core direct debit (SEPA) order " + cor1.getOrderNumber()) && printed.contains("Neumann Sport"));
        } finally {
            Helpers.stop(app);
        }
    }

    /** The bank's customer data give the bank user a first signature (A) for CCT. */
    static void firstSignature(BankSettings bank, BankUser bankUser) throws Exception {
        StandInBank.put(bank, "HTD", "htd.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><PartnerInfo>"
                + "<OrderInfo><OrderType>CCT</OrderType><TransferType>Upload</TransferType></OrderInfo></PartnerInfo>"
                + "<UserInfo><UserID Status=\"1\">" + bankUser.getDefaultUser() + "</UserID><Name>Admin</Name><Permission AuthorisationLevel=\"A\">"
                + "<OrderTypes>CCT HVU HVD HVT HVE HVS HAC</OrderTypes></Permission></UserInfo></HTDResponseOrderData>").getBytes());
        assertTrue(Banks.updateHTD(bankUser, null).get());
    }

    static String payment(String name, String iban, String amount) {
        return "<OrderInfo><AccountInfo Role=\"Originator\" Currency=\"EUR\"><AccountNumber>DE44500105175407324931</AccountNumber>"
                + "<AccountHolder>Firma GmbH</AccountHolder></AccountInfo><AccountInfo Role=\"Recipient\" Currency=\"EUR\"><AccountNumber>"
                + iban + "</AccountNumber><AccountHolder>" + name + "</AccountHolder></AccountInfo>"
                + "<ExecutionDate>2026-12-15</ExecutionDate><Amount Currency=\"EUR\" Credit=\"true\">" + amount + "</Amount>"
                + "<Description Type=\"Purpose\">Rechnung</Description></OrderInfo>";
    }
}
