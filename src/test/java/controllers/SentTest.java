package controllers;

import static controllers.FetchScheduleTest.get;
import static controllers.FetchScheduleTest.post;
import static controllers.Installation.bytes;
import static controllers.Installation.pdfText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.Application;
import play.libs.Files.TemporaryFileCreator;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** Sending files to the stand-in bank, signed; the sent orders list, their protocols, prints, exports and recall. */
public class SentTest {

    /**
     * Used both to create the admin and as the password field when signing, including the cancel
     * at the bank.
     */
    static final String PASSWORD = "Geheim-2026!x";

    /**
     * Builds one CdtTrfTxInf element whose end-to-end id is the purpose with spaces removed, e.g.
     * purpose "Invoice 1" gives id "Invoice1"; values are concatenated without XML escaping, so
     * they must be plain text.
     */
    private static String transaction(String name, String iban, String bic, String amount, String purpose) {
        return "<CdtTrfTxInf><PmtId><EndToEndId>" + purpose.replace(" ", "") + "</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"EUR\">" + amount
                + "</InstdAmt></Amt><CdtrAgt><FinInstnId><BIC>" + bic + "</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>" + name + "</Nm></Cdtr>"
                + "<CdtrAcct><Id><IBAN>" + iban + "</IBAN></Id></CdtrAcct><RmtInf><Ustrd>" + purpose + "</Ustrd></RmtInf></CdtTrfTxInf>";
    }

    /** A SEPA credit transfer file from the account, one transaction per recipient given as name, IBAN, BIC, amount, purpose. */
    static String pain001(String msgId, String debtorIban, String[]... payments) {
        // The execution date is three days from today, so the requested date always lies ahead at
        // run time.
        return pain001(msgId, debtorIban, java.time.LocalDate.now().plusDays(3), payments);
    }

    /**
     * Each payment row is name, IBAN, BIC, amount, purpose in that order; amounts are summed as
     * BigDecimal into the control sum, written with the transaction count in both the group header
     * and the payment info, e.g. 100.00 and 250.00 give NbOfTxs 2 and CtrlSum 350.00, and the
     * payment info id is the message id with -1 appended.
     */
    static String pain001(String msgId, String debtorIban, java.time.LocalDate execution, String[]... payments) {
        StringBuilder tx = new StringBuilder();
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (String[] p : payments) {
            tx.append(transaction(p[0], p[1], p[2], p[3], p[4]));
            sum = sum.add(new java.math.BigDecimal(p[3]));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">"
                + "<CstmrCdtTrfInitn><GrpHdr><MsgId>" + msgId + "</MsgId><CreDtTm>2026-12-14T10:00:00</CreDtTm><NbOfTxs>" + payments.length
                + "</NbOfTxs><CtrlSum>" + sum + "</CtrlSum><InitgPty><Nm>Muster GmbH</Nm></InitgPty></GrpHdr><PmtInf><PmtInfId>" + msgId
                + "-1</PmtInfId><PmtMtd>TRF</PmtMtd><NbOfTxs>" + payments.length + "</NbOfTxs><CtrlSum>" + sum + "</CtrlSum>"
                + "<PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl></PmtTpInf><ReqdExctnDt>" + execution
                + "</ReqdExctnDt><Dbtr><Nm>Muster GmbH</Nm></Dbtr><DbtrAcct><Id><IBAN>" + debtorIban + "</IBAN></Id></DbtrAcct>"
                + "<DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><ChrgBr>SLEV</ChrgBr>" + tx
                + "</PmtInf></CstmrCdtTrfInitn></Document>";
    }

    /** An order of the distributed signature history at the bank, submitted now. */
    static DsOrderDetails desOrder(BankSettings bank, String fileType, String orderId, DsOrderDetails.Type type) {
        return desOrder(bank, fileType, orderId, type, new java.sql.Timestamp(System.currentTimeMillis()));
    }

    /**
     * Creates and saves a CONFIRMED order of the given type, with the current time as submission
     * date when called through the shorter overload.
     */
    static DsOrderDetails desOrder(BankSettings bank, String fileType, String orderId, DsOrderDetails.Type type, java.sql.Timestamp submitted) {
        DsOrderDetails order = new DsOrderDetails();
        order.setType(type);
        order.setState(DsOrderDetails.State.CONFIRMED);
        // bank, fileType, orderId, customerId and submissionDate are written by property name
        // through Ebean's bean type paths; the customer id is copied from the bank settings.
        io.ebean.plugin.BeanType<DsOrderDetails> beanType = DB.getDefault().pluginApi().beanType(DsOrderDetails.class);
        beanType.expressionPath("bank").pathSet(order, bank);
        beanType.expressionPath("fileType").pathSet(order, fileType);
        beanType.expressionPath("orderId").pathSet(order, orderId);
        beanType.expressionPath("customerId").pathSet(order, bank.getCustomerId());
        beanType.expressionPath("submissionDate").pathSet(order, submitted);
        // Saved before returning, so a controller can load the entry by its id.
        order.save();
        return order;
    }

    static Account readyBankWithAccount(User admin) {
        return readyBankWithAccount(admin, "Commerzbank");
    }

    /** A bank with a ready bank access of the admin and a giro account. */
    static Account readyBankWithAccount(User admin, String name) {
        // The bank gets a ready bank user with id ADMIN01 for the admin; that id later shows up in
        // the protocol as "admin (ADMIN01)".
        BankSettings bank = AccountsTest.bank(name);
        FetchScheduleTest.readyBankUser(bank, admin, "ADMIN01");
        Account giro = new Account();
        giro.setBank(bank);
        giro.setName("Girokonto");
        // Every call saves an account with this same IBAN, so a second bank made this way holds
        // the same account number, which the second-bank step below relies on.
        giro.setIban("DE89370400440532013000");
        giro.setCurrency("EUR");
        giro.save();
        return giro;
    }

    /**
     * Finds the value attribute directly after name="..." in the page, failing with the whole page
     * in the message if absent; Pattern.quote lets names like bankOrdersStrings[0] match
     * literally, and the entity replacements turn the HTML-escaped value back into the text to
     * post.
     */
    static String field(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(name + " in " + page, m.find());
        return m.group(1).replace("&quot;", "\"").replace("&amp;", "&").replace("&#x27;", "'").replace("&lt;", "<").replace("&gt;", ">");
    }

    /** Signs the orders of the sign page with the password and sends them; answers the redirect. */
    static Result sign(Sent sent, String signPage) throws Exception {
        // Posts back the request string and only bankOrdersStrings[0] with the admin password, so
        // it fits sign pages with a single order; get() waits for the asynchronous action.
        return sent.sendFile(post("/sent/send", Map.of("requestString", field(signPage, "requestString"),
                "bankOrdersStrings[0]", field(signPage, "bankOrdersStrings[0]"), "password", PASSWORD)), null)
                .toCompletableFuture().get();
    }

    /** The file of a SEPA credit transfer of two payments, sent through the upload form; answers the sign page. */
    static String sendFilePage(Application app, Sent sent, String name, byte[] content) throws Exception {
        // Writes the bytes to a temporary file from Play's creator and posts it as a SEPA_FILE
        // multipart upload as the admin; the rendered answer is the sign page, the form with
        // is-invalid marks, or a bank choice page, as the steps below show.
        TemporaryFileCreator files = app.injector().instanceOf(TemporaryFileCreator.class);
        play.libs.Files.TemporaryFile file = files.create("upload", ".xml");
        Files.write(file.path(), content);
        Http.Request request = Installation.asUser(fakeRequest(POST, "/sent/checksend").bodyMultipart(
                Map.of("sendFileType", new String[] {"SEPA_FILE"}),
                List.of(new Http.MultipartFormData.FilePart<>("send_order_file", name, "text/xml", file))), "admin").build();
        return contentAsString(sent.prepareSendFile(request).toCompletableFuture().get());
    }

    /** The answers of the sign page's web socket to the messages; the page goes away after them. */
    static List<String> talk(Application app, Sent sent, String... messages) throws Exception {
        // right.get() takes the flow side of the Either the web socket action answers, and throws
        // if the connection was refused instead.
        org.apache.pekko.stream.javadsl.Flow<play.http.websocket.Message, play.http.websocket.Message, ?> flow = sent.signPaymentsController()
                .apply(fakeRequest(GET, "/ws/sent/sendcontroller").build()).toCompletableFuture().get().right.get();
        // Each message is sent as a text frame and each answer read back as text; Sink.seq
        // collects until the flow completes, so the call returns only after the server side ends
        // the stream.
        return org.apache.pekko.stream.javadsl.Source.from(java.util.Arrays.asList(messages))
                .map(m -> (play.http.websocket.Message) new play.http.websocket.Message.Text(m)).via(flow)
                .map(m -> ((play.http.websocket.Message.Text) m).data())
                .runWith(org.apache.pekko.stream.javadsl.Sink.seq(), app.asScala().materializer()).toCompletableFuture().get();
    }

    /**
     * An order counts as listed when the page links to its details page.
     */
    private static boolean shows(String list, Send send) {
        return list.contains("href=\"/sent/details/" + send.getId() + "\"");
    }

    static Map<String, byte[]> zipFiles(Application app, Result result) throws Exception {
        // A TreeMap keeps entries sorted by name; readAllBytes reads only to the end of the
        // current entry, so each name gets its own bytes.
        Map<String, byte[]> files = new java.util.TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(app, result)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        }
        return files;
    }

    @Test
    public void filesAreSentSignedListedPrintedExportedAndRecalled() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", PASSWORD);
            // Bank, admin bank access and giro account; every order below goes to this bank unless
            // a step chooses another.
            Account giro = readyBankWithAccount(admin);
            BankSettings bank = giro.getBank();
            Sent sent = app.injector().instanceOf(Sent.class);
            // The blank send form must contain the file field.
            assertTrue(contentAsString(sent.sendFileForm(get("/sent/send"))).contains("send_order_file"));

            // A SEPA credit transfer of two payments: detected, its bank chosen by the debtor account, signed and sent.
            byte[] first = pain001("MSG-1", giro.getIban(), new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "100.00", "Rechnung 1"},
                    new String[] {"Schulz KG", "DE75512108001245126199", "SOGEDEFFXXX", "250.00", "Rechnung 2"}).getBytes(StandardCharsets.UTF_8);
            String signPage = sendFilePage(app, sent, "zahlungen.xml", first);
            assertTrue(signPage, signPage.contains("requestString"));
            // The ticket is printed from the pending order string, before anything is signed.
            Result ticket = sent.printTicket(get("/sent/printticket"), field(signPage, "bankOrdersStrings[0]")).toCompletableFuture().get();
            assertTrue(pdfText(app, ticket).contains("Meyer Bau"));
            // No password: the sign form again with the field's message, nothing sent.
            String empty = contentAsString(sent.sendFile(post("/sent/send", Map.of("requestString", field(signPage, "requestString"),
                    "bankOrdersStrings[0]", field(signPage, "bankOrdersStrings[0]"), "password", "")), null).toCompletableFuture().get());
            // A count of zero shows the empty password stopped the send before any Send row was
            // saved.
            assertTrue(empty, empty.contains("This field is required") && DB.find(Send.class).findCount() == 0);
            Result done = sign(sent, signPage);
            assertEquals(routes.Sent.index().url(), done.redirectLocation().orElse(null));
            Send firstOrder = DB.find(Send.class).findOne();
            assertEquals("zahlungen.xml", firstOrder.getOrigFileName());
            // The outbox file is named after the order number plus .dat and must hold the uploaded
            // bytes unchanged.
            assertArrayEquals(first, Files.readAllBytes(StandInBank.outbox(bank).resolve(firstOrder.getOrderNumber() + ".dat")));
            // Ordered by amount, so the 100.00 payment is index 0 and the 250.00 payment index 1;
            // both belong to the one Send.
            List<SignedPayment> payments = DB.find(SignedPayment.class).orderBy("amount").findList();
            assertEquals(2, payments.size());
            assertEquals("Meyer Bau", payments.get(0).getRecipient());
            assertEquals(firstOrder.getId(), payments.get(1).getSend().getId());

            // A second file through the chunked upload, in two chunks, then signed: it keeps its name.
            byte[] second = pain001("MSG-2", giro.getIban(), new String[] {"Lieferant Drei", "DE02120300000000202051", "BYLADEM1001", "75.50", "Rechnung 3"})
                    .getBytes(StandardCharsets.UTF_8);
            TemporaryFileCreator files = app.injector().instanceOf(TemporaryFileCreator.class);
            // Chunks cover bytes 0 to 99 and 100 to the end under the same upload id dz-1; this
            // needs a file longer than 100 bytes, which the XML header of pain001 already ensures.
            for (int[] range : new int[][] {{0, 100}, {100, second.length}}) {
                play.libs.Files.TemporaryFile chunk = files.create("chunk", ".tmp");
                Files.write(chunk.path(), java.util.Arrays.copyOfRange(second, range[0], range[1]));
                assertEquals(Helpers.OK, sent.uploadChunk(Installation.asUser(fakeRequest(POST, "/sent/upload").bodyMultipart(
                        Map.of("dzuuid", new String[] {"dz-1"}), List.of(new Http.MultipartFormData.FilePart<>("file", "ueberweisung.xml", "text/xml", chunk))),
                        "admin").build()).status());
            }
            // The body of uploadDone is the id that both uploadDoneNowSign calls below take.
            String uploadId = contentAsString(sent.uploadDone(get("/sent/upload/dz-1"), "dz-1", "ueberweisung.xml"));
            // another user's call with that id is refused and leaves the file
            User clerk = new User();
            clerk.setName("kasse");
            clerk.save();
            Result foreign = sent.uploadDoneNowSign(Installation.get("/sent/upload", "kasse"), uploadId).toCompletableFuture().get();
            assertEquals(routes.Sent.index().url(), foreign.redirectLocation().orElse(null));
            sign(sent, contentAsString(sent.uploadDoneNowSign(get("/sent/upload"), uploadId).toCompletableFuture().get()));
            Send secondOrder = DB.find(Send.class).where().eq("origFileName", "ueberweisung.xml").findOne();
            assertArrayEquals(second, Files.readAllBytes(StandInBank.outbox(bank).resolve(secondOrder.getOrderNumber() + ".dat")));

            // Payments of a CSV file, its columns assigned, become an order signed and sent.
            play.libs.Files.TemporaryFile csvFile = files.create("payments", ".csv");
            // Semicolon-separated with a headline row and decimal commas; read with number format
            // de, 20,00 reaches the sent file as 20.00.
            Files.writeString(csvFile.path(), "Empfaenger;IBAN;Betrag;Zweck\nKunde A;DE02120300000000202051;10,50;Gutschrift A\n"
                    + "Kunde B;DE75512108001245126199;20,00;Gutschrift B\n");
            // The CSV goes through the same upload action with bank, payment type and encoding;
            // the answer is a column mapping page whose form action carries the file type, md5 and
            // file id in its query.
            String mapping = contentAsString(sent.prepareSendFile(Installation.asUser(fakeRequest(POST, "/sent/checksend").bodyMultipart(
                    Map.of("sendFileType", new String[] {"CSV_PAYMENT_FILE"}, "bankId", new String[] {bank.getBankId().toString()},
                            "pmtTypeName", new String[] {"SEPA_TRANSFER"}, "encoding", new String[] {"UTF-8"}),
                    List.of(new Http.MultipartFormData.FilePart<>("send_order_file", "kunden.csv", "text/csv", csvFile))), "admin").build())
                    .toCompletableFuture().get());
            // The query is taken from that form action; &amp; is unescaped before splitting on &,
            // each value is URL-decoded, and a key without = gets an empty value.
            Matcher csvAction = Pattern.compile("action=\"/sent/checksend/csv\\?([^\"]*)\"").matcher(mapping);
            assertTrue(mapping, csvAction.find());
            Map<String, String> query = new java.util.HashMap<>();
            for (String pair : csvAction.group(1).replace("&amp;", "&").split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            // Columns are zero-based and match the CSV: 0 recipient, 1 IBAN, 2 amount, 3 purpose;
            // originator account and name are fixed values given by the _fix keys rather than
            // columns.
            Map<String, String> columns = Map.of("hasHeadline", "true", "numberFormat", "de", "originatorAccount_fix", giro.getIban(),
                    "originatorName_fix", "Muster GmbH", "recipientName", "0", "recipientAccount", "1", "amount", "2", "purpose", "3");
            String csvSign = contentAsString(sent.prepareSendFromCsvOrder(post("/sent/checksend/csv", columns), bank.getBankId(), "SEPA_TRANSFER",
                    query.get("orderOrFileType"), null, query.get("md5"), query.get("fileId"), "UTF-8", "kunden.csv").toCompletableFuture().get());
            sign(sent, csvSign);
            Send csvOrder = DB.find(Send.class).where().eq("origFileName", "kunden.csv").findOne();
            String csvSent = Files.readString(StandInBank.outbox(bank).resolve(csvOrder.getOrderNumber() + ".dat"));
            assertTrue(csvSent, csvSent.contains("Kunde A") && csvSent.contains("20.00") && csvSent.contains("Gutschrift B"));
            // The same two payments as relay transfers, at an EBICS 2.5 bank (order type RTX): a relay order carries one payment.
            bank.setProtocolVersion("H004");
            bank.save();
            String relayCsv = contentAsString(sent.prepareSendFile(Installation.asUser(fakeRequest(POST, "/sent/checksend").bodyMultipart(
                    Map.of("sendFileType", new String[] {"CSV_PAYMENT_FILE"}, "bankId", new String[] {bank.getBankId().toString()},
                            "pmtTypeName", new String[] {"RELAY_TRANSFER"}, "encoding", new String[] {"UTF-8"}),
                    List.of(new Http.MultipartFormData.FilePart<>("send_order_file", "relay.csv", "text/csv", csvFile))), "admin").build())
                    .toCompletableFuture().get());
            assertTrue(relayCsv, relayCsv.contains("Too many payments to relay: 2"));
            bank.setProtocolVersion("H005");
            bank.save();

            // A file of no known format is refused on the form; nothing is sent.
            String refused = sendFilePage(app, sent, "notiz.xml", "<notiz>kein Auftrag</notiz>".getBytes(StandardCharsets.UTF_8));
            assertTrue(refused.contains("is-invalid"));
            // Three orders so far, the first file, the chunked file and the CSV; neither the
            // refused relay CSV nor the refused file added one.
            assertEquals(3, DB.find(Send.class).findCount());

            // A sign page reports its order over the web socket; left without sending, the order is discarded.
            String abandoned = field(sendFilePage(app, sent, "verworfen.xml", pain001("MSG-9", giro.getIban(),
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "9.00", "Rechnung 9"}).getBytes(StandardCharsets.UTF_8)),
                    "bankOrdersStrings[0]");
            // Before the web socket talk the pending order is still found by its string.
            assertTrue(controllers.util.BankOrder.fromString(admin, abandoned, java.util.Locale.ENGLISH) != null);
            // A message that is not JSON answers ERROR; a valid one naming the admin and the
            // pending order answers an empty text, and then the stream ends.
            assertEquals(List.of("ERROR", ""), talk(app, sent, "kein JSON", "{\"user\":\"admin\",\"ords\":[{\"info\":\"" + abandoned + "\"}]}"));
            // The discard is awaited by polling up to 100 times at 100 ms, about ten seconds,
            // before the assertion below.
            for (int i = 0; i < 100 && controllers.util.BankOrder.fromString(admin, abandoned, java.util.Locale.ENGLISH) != null; i++) {
                Thread.sleep(100);
            }
            assertEquals(null, controllers.util.BankOrder.fromString(admin, abandoned, java.util.Locale.ENGLISH));

            // The list: both orders, sorted, paged, filtered by order number.
            String ids = firstOrder.getId() + "," + secondOrder.getId();
            String list = contentAsString(sent.index(get("/sent")));
            assertTrue(shows(list, firstOrder) && shows(list, secondOrder));
            // Sorting by column 1 with a page size of one row leaves exactly one of the two orders
            // on the page, which the next index call shows.
            sent.indexSort(get("/sent/sort"), 1, true);
            sent.indexPageSize(get("/sent/pagesize"), 0, 1);
            list = contentAsString(sent.index(get("/sent")));
            assertTrue(shows(list, firstOrder) != shows(list, secondOrder));
            // Page size back to 200 so the later list checks see every order.
            sent.indexPageSize(get("/sent/pagesize"), 0, 200);
            sent.index_tenant(get("/sent_tenant"), bank.getTenant().getId());
            // Filtering by the second order's number with comparator 0 leaves only that order in
            // the list.
            sent.filter(post("/sent/filter", Map.of("orderNumber", secondOrder.getOrderNumber(), "orderNumberComparator", "0")), true);
            list = contentAsString(sent.index(get("/sent")));
            assertTrue(!shows(list, firstOrder) && shows(list, secondOrder));
            sent.filter(post("/sent/filter", Map.of()), false);

            // The customer protocol of the bank is fetched and shown with each order.
            assertTrue(contentAsString(sent.protocol(get("/sent/protocol"), firstOrder.getId())).contains("\"error\""));
            Result updated = sent.update(get("/sent/update")).toCompletableFuture().get();
            assertTrue(updated.flash().get("success").isPresent());
            String protocol = contentAsString(sent.protocol(get("/sent/protocol"), firstOrder.getId()));
            // After the fetch the JSON holds hacs entries with the order number and the user shown
            // with its bank user id.
            assertTrue(protocol, protocol.contains("\"hacs\"") && protocol.contains(firstOrder.getOrderNumber()) && protocol.contains("admin (ADMIN01)"));
            // The print marks the order as processed and must not show raw HacAction names.
            String printedProtocol = pdfText(app, sent.printProtocol(get("/sent/printprotocol"), secondOrder.getId()).toCompletableFuture().get());
            assertTrue(printedProtocol, printedProtocol.contains(secondOrder.getOrderNumber()) && printedProtocol.contains("Order processed")
                    && !printedProtocol.contains("HacAction"));

            // Details, payment details, prints and exports.
            assertTrue(contentAsString(sent.orderDetails(get("/sent/details"), firstOrder.getId())).contains("zahlungen.xml"));
            assertTrue(contentAsString(sent.paymentDetails(get("/sent/paymentdetails"), firstOrder.getId(), 0)).contains("Meyer Bau"));
            assertTrue(contentAsString(sent.paymentDetails(get("/sent/paymentdetails"), firstOrder.getId(), 1)).contains("Schulz KG"));
            // A page past the last payment leads back to the sent order's page.
            assertEquals(routes.Sent.orderDetails(firstOrder.getId()).url(), sent.paymentDetails(get("/sent/paymentdetails"), firstOrder.getId(), 2).redirectLocation().orElse(null));
            String exported = new String(bytes(app, sent.exportSend(get("/sent/paymentdetails/exportcsv"), firstOrder.getId()).toCompletableFuture().get()),
                    StandardCharsets.UTF_8);
            assertTrue(exported, exported.contains("Meyer Bau") && exported.contains("Schulz KG"));
            String report = pdfText(app, sent.printOrder(get("/sent/print"), firstOrder.getId()).toCompletableFuture().get());
            assertTrue(report, report.contains(firstOrder.getOrderNumber()));
            // The report's ticket is the order's display text: its type, number of payments and sum.
            assertTrue(report, report.contains("Number of payments: 2") && report.contains("Amount: 350.00 EUR") && !report.contains("CstmrCdtTrfInitn"));
            // One print per order id in the zip, so two entries for the two ids.
            assertEquals(2, zipFiles(app, sent.printOrders(post("/sent/print", Map.of("sendItemIds", ids))).toCompletableFuture().get()).size());
            String overview = pdfText(app, sent.printOverview(post("/sent/printOverview", Map.of("text", ids))).toCompletableFuture().get());
            assertTrue(overview, overview.contains(firstOrder.getOrderNumber()) && overview.contains(secondOrder.getOrderNumber()));
            String csv = new String(bytes(app, sent.exportOverview(post("/sent/exportOverview", Map.of("text", ids))).toCompletableFuture().get()),
                    StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains(firstOrder.getOrderNumber()) && csv.contains(secondOrder.getOrderNumber()));
            // The saved zip holds the sent files, each equal to one of the two uploaded byte
            // arrays.
            Map<String, byte[]> saved = zipFiles(app, sent.save(get("/sent/save"), ids).toCompletableFuture().get());
            assertEquals(2, saved.size());
            assertTrue(saved.values().stream().anyMatch(b -> java.util.Arrays.equals(b, first))
                    && saved.values().stream().anyMatch(b -> java.util.Arrays.equals(b, second)));

            // The first order recalled: the recall is signed and sent to the bank.
            String recallPage = contentAsString(sent.prepareCallbackOrders(post("/sent/prepareCallbackOrders", Map.of("text", firstOrder.getId().toString())),
                    "SENT_PAYMENT"));
            // The recall form asks for a reason; DUPL is posted, and the recall file must carry it
            // together with the recalled file's message id MSG-1.
            assertTrue(recallPage, recallPage.contains("callbackReason"));
            String recallSign = contentAsString(sent.callbackOrders(post("/sent/callbackOrders", Map.of("paymentContextTypeName", "SENT_PAYMENT",
                    "sentItemIds", firstOrder.getId().toString(), "callbackReason", "DUPL"))));
            sign(sent, recallSign);
            // The recall is the fourth Send, found as the only order whose id is none of the three
            // sent before.
            assertEquals(4, DB.find(Send.class).findCount());
            Send recall = DB.find(Send.class).where().notIn("id", firstOrder.getId(), secondOrder.getId(), csvOrder.getId()).findOne();
            String recallFile = Files.readString(StandInBank.outbox(bank).resolve(recall.getOrderNumber() + ".dat"));
            assertTrue(recallFile, recallFile.contains("DUPL") && recallFile.contains("MSG-1"));

            // An order of the distributed signature history finds its sent order and takes over its data file.
            DsOrderDetails des = desOrder(bank, "CCT", secondOrder.getOrderNumber(), DsOrderDetails.Type.SIGNED);
            // The history entry is matched to the second order, the answer redirects to that
            // order's details, and the entry takes over the order's file and its amount of 75.50.
            Result found = sent.findForEdsOrder(get("/sent/findForEdsOrder"), des.getId());
            assertEquals(routes.Sent.orderDetails(secondOrder.getId()).url(), found.redirectLocation().orElse(null));
            assertEquals(secondOrder.getFile().getId(), DB.find(DsOrderDetails.class, des.getId()).getDataFile().getId());
            // compareTo rather than equals, because BigDecimal equals also compares the scale, so
            // 75.50 and 75.5 would differ.
            assertEquals(0, new java.math.BigDecimal("75.50").compareTo(DB.find(DsOrderDetails.class, des.getId()).getAmount()));

            // ADMIN01 with a first signature (A) for CCT: an order sent now waits at the bank for a second signature, which the
            // protocol fetch marks as missing; cancelled at the bank, the order finished with an error.
            DesOverviewTest.firstSignature(bank, de.businesslogics.banking.database.vo.BankUser.findBankUser(bank, admin));
            sign(sent, sendFilePage(app, sent, "veu.xml", pain001("MSG-4", giro.getIban(),
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "12.00", "Rechnung 5"}).getBytes(StandardCharsets.UTF_8)));
            sent.update(get("/sent/update")).toCompletableFuture().get();
            Send veu = DB.find(Send.class).where().eq("origFileName", "veu.xml").findOne();
            // The update after sending reads the missing second signature into the order's state,
            // which the list then shows.
            assertEquals(Send.State.SIGNATURE_STILL_MISSING, veu.getState());
            assertTrue(contentAsString(sent.index(get("/sent"))).contains("Signature still missing"));
            // The bank's distributed signature service is switched on before the overview fetch;
            // the cancel then posts an empty text and the admin password.
            de.businesslogics.banking.database.vo.DsBank ds = de.businesslogics.banking.database.vo.DsBank.get(bank);
            ds.setActivated(true);
            ds.save();
            DesOverview signatures = app.injector().instanceOf(DesOverview.class);
            signatures.fetchDesOverview(get("/desoverview/fetch"));
            signatures.cancelSentOrders(post("/sent/cancelorders?id=" + veu.getId(), Map.of("text", "", "password", PASSWORD)), veu.getId());
            // A further update reads the cancellation back, leaving the order finished with an
            // error.
            sent.update(get("/sent/update")).toCompletableFuture().get();
            assertEquals(Send.State.FINISHED_ERROR, DB.find(Send.class, veu.getId()).getState());

            // The account is also kept at a second bank: the sender chooses the bank, and the file goes there with its name.
            Account other = readyBankWithAccount(admin, "Sparkasse");
            String select = sendFilePage(app, sent, "sparkasse.xml", pain001("MSG-3", giro.getIban(),
                    new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "42.00", "Rechnung 4"}).getBytes(StandardCharsets.UTF_8));
            // The choice form's action carries an id query value; it is unescaped and URL-decoded,
            // then passed back with the chosen bank per file entry.
            Matcher action = Pattern.compile("action=\"/sent/checksend/bank\\?id=([^\"]*)\"").matcher(select);
            assertTrue(select, action.find());
            String chosen = contentAsString(sent.prepareSendSelectBank(post("/sent/checksend/bank", Map.of(
                    "entries[0].fileName", "sparkasse.xml", "entries[0].selectedBankId", other.getBank().getBankId().toString(),
                    "entries[0].bankOrderString", field(select, "entries[0].bankOrderString"))),
                    java.net.URLDecoder.decode(action.group(1).replace("&amp;", "&"), StandardCharsets.UTF_8)).toCompletableFuture().get());
            sign(sent, chosen);
            // Only this order was sent to the second bank, so findOne picks it.
            Send atSparkasse = DB.find(Send.class).where().eq("bank", other.getBank()).findOne();
            assertEquals("sparkasse.xml", atSparkasse.getOrigFileName());
            assertTrue(Files.exists(StandInBank.outbox(other.getBank()).resolve(atSparkasse.getOrderNumber() + ".dat")));
        } finally {
            Helpers.stop(app);
            // the payment details export is written to the working folder under its fixed name
            new File("Payment details.csv").delete();
        }
    }
}
