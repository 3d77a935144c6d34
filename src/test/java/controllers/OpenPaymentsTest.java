/*
 * Drives the OpenPayments controller end to end through PaymentTemplatesTest.call, checking
 * results in the database, in rendered pages, in PDF text and in written order files. The first
 * test covers a payment's life on the list: entry, sorting and paging, folders, editing,
 * transfer-kind changes, copies, bulk changes, filters, locks, print and export, deletion, and
 * payments made from imported bookings. The second test signs chosen payments and checks the order
 * files that reach the bank's outbox and the Send rows recorded for them. Its last parts load HTD
 * customer data for an H004 bank and for an H005 bank. Payment ids are joined with commas in the
 * text field wherever several are selected.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** Open payments: entered, listed, foldered, edited, transformed, copied, changed, locked, printed, exported, deleted, signed and sent. */
public class OpenPaymentsTest {

    /**
     * findOne fails when more than one payment has the recipient, so lookups by name are made only
     * while the name is unique. After the copies the test looks payments up by id instead.
     */
    private static OpenPayment byRecipient(String recipient) {
        return io.ebean.DB.find(OpenPayment.class).where().eq("recipient", recipient).findOne();
    }

    private static String list(OpenPayments controller) {
        // Renders the open-payment list as the admin. The list shows the sort, page and filter
        // state that earlier actions left for that user.
        return contentAsString(controller.index(Installation.asUser(play.test.Helpers.fakeRequest(GET, "/openpayments"), "admin").build(), false));
    }

    /**
     * Set at the start of each test from the running application, then used by bytes and pdfText
     * to read streamed results.
     */
    private static org.apache.pekko.stream.Materializer materializer;

    private static String bytes(Result result) {
        // ISO-8859-1 maps every byte to one character, so any export or order file can be read for
        // contains checks without a decoding error.
        return new String(Helpers.contentAsBytes(result, materializer).toArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(Result result) throws Exception {
        return Installation.pdfText(Helpers.contentAsBytes(result, materializer).toArray());
    }

    /** The SEPA transfer form of the template test with an execution date on the next working day. */
    static Map<String, String> transfer(Account account, String recipient, String iban, String amount, String purpose) {
        // Starts from tomorrow and skips Saturday (6) and Sunday (7). For example, on a Friday,
        // tomorrow is Saturday, then Sunday, then Monday (1), which is used. Only the weekday is
        // checked. The date is written as dd.MM.yyyy, as the form expects.
        Map<String, String> form = PaymentTemplatesTest.sepaTransfer(account, recipient, iban, amount, purpose);
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(1);
        while (day.getDayOfWeek().getValue() > 5) {
            day = day.plusDays(1);
        }
        form.put("executionDate", day.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        return form;
    }

    @Test
    public void openPaymentsAreEnteredListedEditedLockedPrintedExportedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        Application app = PaymentsTest.start(root);
        try {
            Account[] accounts = PaymentsTest.bankWithAccounts();
            Account giro = accounts[0];
            Account savings = accounts[1];
            OpenPayments controller = app.injector().instanceOf(OpenPayments.class);
            materializer = app.injector().instanceOf(org.apache.pekko.stream.Materializer.class);

            // The entry page for a SEPA transfer must render before anything is posted.
            assertEquals(Helpers.OK, PaymentTemplatesTest.call(app, GET, "/openpayments/new", null, r -> controller.newPayment(r, "SEPA_TRANSFER")).status());
            Map<String, String> rentNew = transfer(giro, "Lager AG", "DE75512108001245126199", "1.200,00", "Miete Dezember");
            // The recipient's postcode, town and country are added so the view and the order file
            // can later be checked for the town.
            rentNew.putAll(Map.of("recipientPostcode", "20095", "recipientTown", "Hamburg", "recipientCountry", "DE"));
            Result saved = PaymentTemplatesTest.call(app, POST, "/openpayments/create", rentNew, r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            // The assertion message is empty on success. When the form comes back with 200, the
            // message collects each is-invalid or alert marker with up to 300 following
            // characters, showing why the save was refused.
            assertEquals(saved.status() == 200 ? contentAsString(saved).replaceAll("(?s).*?(is-invalid.{0,300}|alert.{0,300})", "$1\n"): "", Helpers.SEE_OTHER, saved.status());
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(giro, "Stadtwerke",
                    "DE12500105170648489890", "80,50", "Strom Abschlag"), r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            OpenPayment rent = byRecipient("Lager AG");
            OpenPayment power = byRecipient("Stadtwerke");
            // The German-formatted amount "1.200,00" is stored as 1200.00. compareTo is used
            // because BigDecimal.equals also compares scale.
            assertEquals(0, new BigDecimal("1200.00").compareTo(rent.getAmount()));
            assertEquals(giro.getId(), power.getAccount().getId());

            // The list, sorted by id descending by default, then sorted, paged and filtered.
            String page = list(controller);
            assertTrue(page.contains("Lager AG") && page.contains("Stadtwerke"));
            // Page 0 with one row per page shows exactly one of the two payments, hence the !=
            // between the two contains checks. The page size is then set back to 50 so that later
            // lists show every payment.
            PaymentTemplatesTest.call(app, GET, "/openpayments_pages", null, r -> controller.indexWithPage(r, 0, 1, -1));
            String paged = list(controller);
            assertTrue(paged.contains("Stadtwerke") != paged.contains("Lager AG"));
            PaymentTemplatesTest.call(app, GET, "/openpayments_pages", null, r -> controller.indexWithPage(r, 0, 50, -1));
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, GET, "/openpayments_sort", null, r -> controller.indexSort(r, 1, true)).status());
            // Folders: create, rename, move the rent in, delete keeping the payment.
            Tenant tenant = Tenant.getATenant();
            // The folder is created for the tenant, and the redirect shows it was accepted.
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/newfolder", Map.of("name", "Fix",
                    "tenantId", tenant.getId().toString()), controller::createNewFolder).status());
            PaymentFolder folder = io.ebean.DB.find(PaymentFolder.class).where().eq("name", "Fix").findOne();
            PaymentTemplatesTest.call(app, POST, "/openpayments/changefolder", Map.of("name", "Fixkosten", "tenantId", tenant.getId().toString(),
                    "folderId", folder.getId().toString()), controller::changeFolderName);
            assertEquals("Fixkosten", io.ebean.DB.find(PaymentFolder.class, folder.getId()).getName());
            // The move names the payment context OPEN_PAYMENT and the ids to move. Afterwards the
            // rent payment refers to the folder.
            PaymentTemplatesTest.call(app, POST, "/openpayments/move", Map.of("folderId", folder.getId().toString(), "paymentContextType", "OPEN_PAYMENT",
                    "paymentIds", rent.getId().toString()), controller::moveToFolder);
            assertEquals(folder.getId(), byRecipient("Lager AG").getFolder().getId());
            // Every policy is "dontdelete", so deleting the folder keeps its payments, and the
            // rent payment is left with no folder.
            PaymentTemplatesTest.call(app, POST, "/openpayments/deletefolder", Map.of("delete_folderId", folder.getId().toString(), "folderName", "Fixkosten",
                    "policyForOpenPayments", "dontdelete", "policyForSignedPayments", "dontdelete", "policyForPaymentTemplates", "dontdelete",
                    "policyForPeriodicPayments", "dontdelete"), controller::deleteFolder);
            assertNull(io.ebean.DB.find(PaymentFolder.class, folder.getId()));
            assertNull(byRecipient("Lager AG").getFolder());

            // View, edit and update.
            String view = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/" + rent.getId(), null, r -> controller.payment(r, rent.getId())));
            assertTrue(view.contains("Lager AG") && view.contains("Hamburg"));
            assertEquals(Helpers.OK, PaymentTemplatesTest.call(app, GET, "/openpayments/paymentEdit", null, r -> controller.paymentEdit(r, rent.getId())).status());
            // The same transfer is posted with the amount raised to 1.250,00. The update redirects
            // and stores 1250.00.
            Map<String, String> rentForm = transfer(giro, "Lager AG", "DE75512108001245126199", "1.250,00", "Miete Dezember");
            rentForm.putAll(Map.of("recipientPostcode", "20095", "recipientTown", "Hamburg", "recipientCountry", "DE"));
            Result updated = PaymentTemplatesTest.call(app, POST, "/openpayments/update", rentForm, r -> controller.update(r, rent.getId()));
            assertEquals(Helpers.SEE_OTHER, updated.status());
            assertEquals(0, new BigDecimal("1250.00").compareTo(byRecipient("Lager AG").getAmount()));
            // without its originator account the edit page comes back with its message, the payment unchanged
            Map<String, String> noAccount = new HashMap<>(rentForm);
            noAccount.putAll(Map.of("originatorAccountId", "", "amount", "1.300,00"));
            Result withoutAccount = PaymentTemplatesTest.call(app, POST, "/openpayments/update", noAccount, r -> controller.update(r, rent.getId()));
            assertEquals(Helpers.OK, withoutAccount.status());
            // \s* allows for the template's whitespace between the feedback element and its
            // message.
            assertTrue(java.util.regex.Pattern.compile("originatorAccountId-feedback\" class=\"invalid-feedback\">\\s*This field is required")
                    .matcher(contentAsString(withoutAccount)).find());
            assertEquals(0, new BigDecimal("1250.00").compareTo(byRecipient("Lager AG").getAmount()));

            // Transformations between the SEPA transfer kinds.
            PaymentTemplatesTest.call(app, GET, "/openpayments/transformToInstantTransfer", rentForm, r -> controller.transformToInstantTransfer(r, rent.getId()));
            assertEquals(PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER, byRecipient("Lager AG").getPmtType());
            PaymentTemplatesTest.call(app, GET, "/openpayments/transformToUrgentTransfer", rentForm, r -> controller.transformToUrgentTransfer(r, rent.getId()));
            assertEquals(PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER, byRecipient("Lager AG").getPmtType());
            PaymentTemplatesTest.call(app, GET, "/openpayments/transformToTransfer", rentForm, r -> controller.transformToTransfer(r, rent.getId()));
            assertEquals(PaymentTransferType.PmtType.SEPA_TRANSFER, byRecipient("Lager AG").getPmtType());

            // Copies: both, then the power payment alone.
            String both = rent.getId() + "," + power.getId();
            // Duplicating both, then the power payment, then the rent payment gives each recipient
            // 3 payments: rent is original + 2 copies, and power is original + 2 copies.
            PaymentTemplatesTest.call(app, POST, "/openpayments/duplicate", Map.of("text", both), controller::duplicate);
            PaymentTemplatesTest.call(app, GET, "/openpayments/duplicatePayment", null, r -> controller.duplicatePayment(r, power.getId()));
            PaymentTemplatesTest.call(app, POST, "/openpayments/duplicateAction", null, r -> controller.duplicateAction(r, rent.getId()));
            assertEquals(3, io.ebean.DB.find(OpenPayment.class).where().eq("recipient", "Lager AG").findCount());
            assertEquals(3, io.ebean.DB.find(OpenPayment.class).where().eq("recipient", "Stadtwerke").findCount());

            // Change both: amount raised by 10, purpose replaced, then to the savings account.
            Map<String, String> modify = new HashMap<>(Map.of("paymentIds", both, "modifyAmount", "true", "amountOperation", "ADD", "amount", "10,00",
                    "modifyPurpose", "true", "replacePurpose", "Dezember", "byPurpose", "Januar"));
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/modify", modify, controller::modifyPayments).status());
            assertEquals(0, new BigDecimal("1260.00").compareTo(io.ebean.DB.find(OpenPayment.class, rent.getId()).getAmount()));
            assertEquals("Miete Januar", io.ebean.DB.find(OpenPayment.class, rent.getId()).getPurpose());
            // Only the power payment is moved to the savings account. The filter below tells the
            // payments apart by this.
            PaymentTemplatesTest.call(app, POST, "/openpayments/modify", Map.of("paymentIds", power.getId().toString(), "modifyOriginatorAccount", "true",
                    "originatorAccount", savings.getId().toString()), controller::modifyPayments);
            assertEquals(savings.getId(), io.ebean.DB.find(OpenPayment.class, power.getId()).getAccount().getId());

            // Filter on the savings account: only the power payment is left.
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments_filterForm", Map.of("account", savings.getId().toString()),
                    r -> controller.filterForm(r, true)).status());
            String filtered = list(controller);
            assertTrue(filtered.contains("Stadtwerke") && !filtered.contains("Lager AG"));
            PaymentTemplatesTest.call(app, POST, "/openpayments_filterForm", Map.of(), r -> controller.filterForm(r, false));

            // Lock and unlock.
            PaymentTemplatesTest.call(app, POST, "/openpayments/lock", Map.of("text", both), controller::lockPayments);
            User admin = User.getUser("admin");
            assertEquals(admin, io.ebean.DB.find(OpenPayment.class, rent.getId()).getLockingUser());
            assertEquals(admin, io.ebean.DB.find(OpenPayment.class, power.getId()).getLockingUser());
            PaymentTemplatesTest.call(app, POST, "/openpayments/unlock", Map.of("text", both), controller::unlockPayments);
            assertNull(io.ebean.DB.find(OpenPayment.class, rent.getId()).getLockingUser());
            PaymentTemplatesTest.call(app, GET, "/openpayments/lockPayment", null, r -> controller.lockPayment(r, rent.getId()));
            assertEquals(admin, io.ebean.DB.find(OpenPayment.class, rent.getId()).getLockingUser());
            PaymentTemplatesTest.call(app, GET, "/openpayments/unlockPayment", null, r -> controller.unlockPayment(r, rent.getId()));
            assertNull(io.ebean.DB.find(OpenPayment.class, rent.getId()).getLockingUser());

            // A payment locked by another user is not changed by an edit; the form shows the error.
            OpenPayment.lockPayment(LoginsTest.createAdmin(app, "kasse", "Geheim-2026!y"), io.ebean.DB.find(OpenPayment.class, rent.getId()));
            rentForm.put("amount", "5,00");
            Result refused = PaymentTemplatesTest.call(app, POST, "/openpayments/update", rentForm, r -> controller.update(r, rent.getId()));
            assertEquals(Helpers.OK, refused.status());
            assertTrue(contentAsString(refused).contains("alert"));
            assertEquals(0, new BigDecimal("1260.00").compareTo(io.ebean.DB.find(OpenPayment.class, rent.getId()).getAmount()));
            OpenPayment.unlockPayments(List.of(io.ebean.DB.find(OpenPayment.class, rent.getId())));

            // Print and export of the two.
            String pdf = pdfText(PaymentTemplatesTest.call(app, POST, "/openpayments/printoverview", Map.of("text", both), controller::printOverview));
            assertTrue(pdf, pdf.contains("Lager AG") && pdf.contains("Stadtwerke") && pdf.contains("1.260,00"));
            String csv = bytes(PaymentTemplatesTest.call(app, POST, "/openpayments/exportoverview", Map.of("text", both), controller::exportOverview));
            assertTrue(csv, csv.contains("Lager AG") && csv.contains("Stadtwerke") && csv.contains("90,50"));

            // An IBAN whose bank the lookup knows returns that BIC as the body. One it cannot
            // resolve answers 400.
            assertEquals("COBADEFFXXX", contentAsString(controller.getBicFromIban("DE89370400440532013000")));
            assertEquals(Helpers.BAD_REQUEST, controller.getBicFromIban("DE00999999990000000000").status());

            // Delete: the copies by selection, then one by its id.
            List<Integer> copies = io.ebean.DB.find(OpenPayment.class).where().notIn("id", rent.getId(), power.getId()).findIds();
            assertEquals(4, copies.size());
            // Two copies are deleted by selection, one by deletePayment and one by
            // deleteOpenPayments. Only the two originals are left.
            PaymentTemplatesTest.call(app, POST, "/openpayments/delete", Map.of("text", copies.get(0) + "," + copies.get(1)), controller::deletePayments);
            PaymentTemplatesTest.call(app, GET, "/openpayments/deletePayment", null, r -> controller.deletePayment(r, copies.get(2)));
            PaymentTemplatesTest.call(app, POST, "/openpayments/deleteOpenPayments", null, r -> controller.deleteOpenPayments(r, copies.get(3)));
            assertEquals(2, io.ebean.DB.find(OpenPayment.class).findCount());

            // Payments made from two imported bookings: both stored at once; one booking, or a DTI entry, opens the entry page filled.
            giro.setAccountHolder("Muster GmbH");
            giro.save();
            File sta = new File(root, "giro.sta");
            // A statement for the giro IBAN with two debit bookings, lines ending in CRLF. Each
            // :86: field carries the purpose, the counterparty's BIC, IBAN and name in its ?20,
            // ?30, ?31 and ?32 subfields, which the payments below must take over.
            java.nio.file.Files.writeString(sta.toPath(), String.join("\r\n", ":20:STARTUMS", ":25:DE89370400440532013000", ":28C:1/1",
                    ":60F:C261210EUR1000,00", ":61:2612111211D99,90NTRFNONREF", ":86:177?00UEBERWEISUNG?20Rechnung 4711?30COBADEFFXXX?31DE02120300000000202051?32Buero Bedarf",
                    ":61:2612111211D45,00NTRFNONREF", ":86:177?00UEBERWEISUNG?20Abo 12?30DEUTDEFFXXX?31DE75512108001245126199?32Zeitschrift",
                    ":62F:C261211EUR855,10", "-") + "\r\n");
            // The import returns null when it succeeds, and messages are resolved in German.
            assertNull(new models.ImportStatementsForm().importAll(User.getUser("admin"), List.of(sta),
                    app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(List.of(play.i18n.Lang.forCode("de")))));
            List<Integer> bookings = io.ebean.DB.find(de.businesslogics.banking.database.vo.CmBooking.class).orderBy("id").findIds();
            assertEquals(2, bookings.size());
            // With two bookings selected, both payments are stored at once and the action
            // redirects. Each payment takes the booking's amount and the giro account as
            // originator.
            Result fromBookings = PaymentTemplatesTest.call(app, GET, "/openpayments/createFromBookings", Map.of("text", bookings.get(0) + "," + bookings.get(1)),
                    r -> controller.createFromBookings(r, giro.getId(), null, null, null));
            assertEquals(Helpers.SEE_OTHER, fromBookings.status());
            OpenPayment office = byRecipient("Buero Bedarf");
            assertEquals(0, new BigDecimal("99.90").compareTo(office.getAmount()));
            assertEquals(giro.getId(), office.getAccount().getId());
            // Spaces are removed because the stored account may be written in groups.
            assertEquals("DE75512108001245126199", byRecipient("Zeitschrift").getRecipientAccount().replace(" ", ""));
            // With one booking selected, the entry page comes back filled instead of a payment
            // being stored. The same happens for a DTI entry and for the combined action with a
            // return route.
            String one = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/createFromBookings", Map.of("text", bookings.get(1).toString()),
                    r -> controller.createFromBookings(r, giro.getId(), null, null, null)));
            assertTrue(one.contains("Zeitschrift") && one.contains("Abo 12"));
            String dti = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/createFromDti", Map.of("text", bookings.get(0).toString()),
                    r -> controller.createFromDti(r, giro.getId(), null)));
            assertTrue(dti.contains("Buero Bedarf"));
            String either = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/createFromBookings", Map.of("text", bookings.get(0).toString()),
                    r -> controller.createFromBookingOrDti(r, routes.Bookings.bookings(giro.getId(), null, null, null, null, null), true, giro.getId(), null, null, null)));
            assertTrue(either.contains("Buero Bedarf") && either.contains("Rechnung 4711"));
            // A received SEPA credit transfer (GVC 166), payment types shown: its payment has RRCT chosen, and the page's form
            // posted as shown keeps it in the payment's file.
            new de.businesslogics.banking.api.DatabasePreferenceStore(de.businesslogics.banking.database.vo.Preference.ApplicationId.SEPA, User.getUser("admin"))
                    .setValue(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_TYPES, true);
            // A new statement, sequence 2/1, with one credit booking of GVC 166, found below by
            // that code.
            java.nio.file.Files.writeString(sta.toPath(), String.join("\r\n", ":20:STARTUMS", ":25:DE89370400440532013000", ":28C:2/1",
                    ":60F:C261211EUR855,10", ":61:2612121212C25,00NTRFNONREF", ":86:166?00GUTSCHRIFT?20Erstattung 9?30DEUTDEFFXXX?31DE75512108001245126199?32Kunde Sieben",
                    ":62F:C261212EUR880,10", "-") + "\r\n");
            assertNull(new models.ImportStatementsForm().importAll(User.getUser("admin"), List.of(sta),
                    app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(List.of(play.i18n.Lang.forCode("de")))));
            Integer received = io.ebean.DB.find(de.businesslogics.banking.database.vo.CmBooking.class).where().eq("gvc", "166").findOne().getId();
            String refund = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/createFromBookings", Map.of("text", received.toString()),
                    r -> controller.createFromBookings(r, giro.getId(), null, null, null)));
            assertTrue(refund, refund.contains("value=\"RRCT\" selected"));
            // formOf takes the form as rendered. Posting it unchanged must carry the chosen RRCT
            // code into the payment's XML data.
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/create", BanksTest.formOf(refund),
                    r -> controller.saveNewPayment(r, "SEPA_TRANSFER")).status());
            assertTrue(new String(byRecipient("Kunde Sieben").getPaymentData()).contains("<Cd>RRCT</Cd>"));

            // A cheque, whose pages show no account, entered with "remember recipient" and changed from its edit page.
            Map<String, String> cheque = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "originatorTown", "Berlin", "originatorCountry", "DE", "recipientName", "John Smith", "recipientTown", "New York",
                    "recipientCountry", "US", "amount", "100,00", "currency", "USD", "purpose", "Cheque 1"));
            cheque.putAll(Map.of("executionDate", rentForm.get("executionDate"), "chktype", "BCHQ", "deliveryMethod", "MLDB", "rememberRecipient", "true"));
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/create", cheque,
                    r -> controller.saveNewPayment(r, "SEPA_FOREIGN_CHEQUE")).status());
            Integer chequeId = byRecipient("John Smith").getId();
            String chequePage = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/paymentEdit", null, r -> controller.paymentEdit(r, chequeId)));
            // The cheque's edit page has the amount field but no recipient account field.
            assertTrue(chequePage.contains("name=\"amount\"") && !chequePage.contains("name=\"recipientAccount\""));
            cheque.put("amount", "150,00");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/update", cheque, r -> controller.update(r, chequeId)).status());
            assertEquals(0, new BigDecimal("150.00").compareTo(byRecipient("John Smith").getAmount()));
            // Creating with "remember recipient" stores the recipient once. The later update
            // doesn't add a second record.
            assertEquals(1, io.ebean.DB.find(de.businesslogics.banking.database.vo.PaymentRecipient.class).where().eq("name", "John Smith").findCount());
        } finally {
            Helpers.stop(app);
        }
    }

    /** The hidden and text fields of a page's form, unescaped as the browser posts them. */
    static Map<String, String> fields(String page) {
        // Matches only inputs written exactly as type="hidden", then name, then value, in that
        // order. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        Map<String, String> form = new HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            form.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&#x27;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return form;
    }

    /** A multipart request of the payment import page with the file under import_payment_file. */
    static play.mvc.Http.Request upload(Application app, Map<String, String> form, File file) throws Exception {
        // Copies the file into a Play temporary file, because the multipart file part holds a
        // TemporaryFile.
        play.libs.Files.TemporaryFile temporary = app.injector().instanceOf(play.libs.Files.TemporaryFileCreator.class).create("import", ".dat");
        java.nio.file.Files.copy(file.toPath(), temporary.path(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Map<String, String[]> data = new HashMap<>();
        // Each form field is posted with a single value.
        form.forEach((k, v) -> data.put(k, new String[] {v}));
        List<play.mvc.Http.MultipartFormData.FilePart> files = List.of(new play.mvc.Http.MultipartFormData.FilePart<>("import_payment_file", file.getName(),
                "application/octet-stream", temporary, file.length()));
        return Installation.asUser(play.test.Helpers.fakeRequest(POST, "/payments/import").header("Accept-Language", "de").bodyMultipart(data, files), "admin").build();
    }

    @Test
    public void chosenPaymentsAreSignedAndSentToTheBankAsOneOrder() throws Exception {
        File root = Installation.newRoot();
        Application app = PaymentsTest.start(root);
        try {
            Account giro = PaymentsTest.bankWithAccounts()[0];
            // Gives the admin's bank user one-byte signature, encryption and authentication keys
            // before any signing.
            de.businesslogics.banking.database.vo.BankUser bankUser = de.businesslogics.banking.database.vo.BankUser.findBankUser(giro.getBank(), User.getUser("admin"));
            bankUser.setSigKey(new byte[] {1});
            bankUser.setEncrKey(new byte[] {2});
            bankUser.setAuthKey(new byte[] {3});
            bankUser.save();
            OpenPayments controller = app.injector().instanceOf(OpenPayments.class);
            materializer = app.injector().instanceOf(org.apache.pekko.stream.Materializer.class);
            Map<String, String> rentForm = transfer(giro, "Lager AG", "DE75512108001245126199", "1.200,00", "Miete Dezember");
            rentForm.putAll(Map.of("recipientPostcode", "20095", "recipientTown", "Hamburg", "recipientCountry", "DE"));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", rentForm, r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(giro, "Stadtwerke", "DE12500105170648489890", "80,50", "Strom Abschlag"),
                    r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            String both = byRecipient("Lager AG").getId() + "," + byRecipient("Stadtwerke").getId();

            // The order file of the two, as saved for the user.
            String file = bytes(PaymentTemplatesTest.call(app, POST, "/openpayments/save", Map.of("text", both), controller::savePayments));
            assertTrue(file, file.contains("<Nm>Lager AG</Nm>") && file.contains("DE12500105170648489890") && file.contains("<NbOfTxs>2</NbOfTxs>"));

            // Signing with no payment chosen goes back to the list; nothing is locked.
            Result none = PaymentTemplatesTest.call(app, POST, "/openpayments/sign", Map.of("text", ""), controller::prepareSign);
            assertEquals(Helpers.SEE_OTHER, none.status());
            assertNull(byRecipient("Lager AG").getLockingUser());

            // Preparing to sign locks the selected payments for the admin and renders hidden
            // fields. One field per order is named bankOrdersStrings[n], and two transfers from
            // one account give only index 0.
            String page = contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/sign", Map.of("text", both), controller::prepareSign));
            Map<String, String> sign = fields(page);
            assertTrue(page, sign.containsKey("bankOrdersStrings[0]"));
            assertEquals(User.getUser("admin"), byRecipient("Stadtwerke").getLockingUser());

            // A wrong password: the form again with the field marked, nothing sent.
            sign.put("password", "falsch");
            Result wrong = PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", sign, controller::signOrder);
            assertEquals(Helpers.OK, wrong.status());
            assertTrue(contentAsString(wrong).contains("is-invalid"));
            assertEquals(2, io.ebean.DB.find(OpenPayment.class).findCount());
            // No password: the form again with the field's message, nothing sent.
            sign.put("password", "");
            String empty = contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", sign, controller::signOrder));
            assertTrue(empty, empty.contains("This field is required") && io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).findCount() == 0);

            sign.put("password", "Geheim-2026!x");
            // With the right password, both open payments become signed payments. One Send row
            // records the total, 1200.00 + 80.50 = 1280.50, and its order file appears in the
            // bank's outbox under the Send's order number.
            Result sent = PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", sign, controller::signOrder);
            assertEquals(sent.status() == 200 ? contentAsString(sent).replaceAll("(?s).*?(is-invalid.{0,300}|alert.{0,400})", "$1\n") : "", Helpers.SEE_OTHER, sent.status());
            assertEquals(0, io.ebean.DB.find(OpenPayment.class).findCount());
            assertEquals(List.of("Lager AG", "Stadtwerke"), io.ebean.DB.find(de.businesslogics.banking.database.vo.SignedPayment.class).orderBy("recipient")
                    .findList().stream().map(de.businesslogics.banking.database.vo.SignedPayment::getRecipient).toList());
            de.businesslogics.banking.database.vo.Send send = io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).findOne();
            assertEquals(0, new BigDecimal("1280.50").compareTo(send.getAmount()));
            java.nio.file.Path outbox = de.businesslogics.banking.core.StandInBank.outbox(giro.getBank());
            List<java.nio.file.Path> orders;
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(outbox)) {
                orders = files.filter(f -> f.toString().endsWith(".dat")).toList();
            }
            assertEquals(List.of(outbox.resolve(send.getOrderNumber() + ".dat")), orders);
            String order = java.nio.file.Files.readString(orders.get(0));
            // The order's group header carries the count and control sum, and the transactions
            // carry names, IBANs, the recipient's town and purposes.
            assertTrue(order, order.contains("<NbOfTxs>2</NbOfTxs>") && order.contains("<CtrlSum>1280.50</CtrlSum>") && order.contains("<Nm>Stadtwerke</Nm>")
                    && order.contains("DE75512108001245126199") && order.contains("<TwnNm>Hamburg</TwnNm>") && order.contains("Strom Abschlag"));

            // A transfer and an instant transfer: one payment at a time saved and shown for signing, then both signed together as two
            // orders with their own order numbers.
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(giro, "Wasserwerk", "DE12500105170648489890", "40,00", "Wasser"),
                    r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(giro, "Spedition", "DE75512108001245126199", "300,00", "Fracht"),
                    r -> controller.saveNewPayment(r, "SEPA_INSTANT_TRANSFER"));
            int water = byRecipient("Wasserwerk").getId();
            int freight = byRecipient("Spedition").getId();
            // Saving one payment gives a file with its amount, 40.00 EUR.
            assertTrue(bytes(PaymentTemplatesTest.call(app, GET, "/openpayments/savePayment", null, r -> controller.savePayment(r, water))).contains("<InstdAmt Ccy=\"EUR\">40.00</InstdAmt>"));
            // Preparing one payment gives one order and locks it, so it is unlocked before the
            // next action uses it.
            String single = contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/prepareSignPayment", null, r -> controller.prepareSignPayment(r, freight)));
            assertTrue(fields(single).containsKey("bankOrdersStrings[0]") && !fields(single).containsKey("bankOrdersStrings[1]"));
            OpenPayment.unlockPayments(List.of(byRecipient("Spedition")));
            assertTrue(bytes(PaymentTemplatesTest.call(app, POST, "/openpayments/savePaymentsAction", null, r -> controller.savePaymentsAction(r, freight))).contains("<Nm>Spedition</Nm>"));
            // A payment dated further ahead than the bank now takes is not signed as it is; fixing moves its date to the latest the bank takes.
            Map<String, String> later = transfer(giro, "Versicherung", "DE12500105170648489890", "500,00", "Police 7");
            java.time.LocalDate far = java.time.LocalDate.now().plusDays(60);
            while (far.getDayOfWeek().getValue() > 5) {
                far = far.plusDays(1);
            }
            later.put("executionDate", far.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", later, r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            int insurance = byRecipient("Versicherung").getId();
            // the bank now takes payments at most 30 days ahead
            de.businesslogics.banking.database.vo.PaymentProperties properties = de.businesslogics.banking.database.vo.PaymentProperties.findForBank(giro.getBank());
            properties.setSepaMaxExecDate(30);
            properties.save();
            // Signing as it is redirects with a sign_prepare flash message and leaves the payment
            // unlocked.
            Result tooEarly = PaymentTemplatesTest.call(app, GET, "/openpayments/prepareSignPayment", null, r -> controller.prepareSignPayment(r, insurance));
            assertEquals(Helpers.SEE_OTHER, tooEarly.status());
            assertTrue(tooEarly.flash().get("sign_prepare").isPresent());
            assertNull(byRecipient("Versicherung").getLockingUser());
            // Fixing moves the date back to at most 30 days ahead. Since far is at least 60 days
            // ahead, far minus 25 is at least 35 days ahead, so the fixed date must lie before it.
            assertTrue(fields(contentAsString(PaymentTemplatesTest.call(app, GET, "/openpayments/fixPaymentsAndPrepareSignPayment", null,
                    r -> controller.fixPaymentsAndPrepareSignPayment(r, insurance)))).containsKey("bankOrdersStrings[0]"));
            assertTrue(byRecipient("Versicherung").getExecutionDate().toLocalDateTime().toLocalDate().isBefore(far.minusDays(25)));
            // Unlocked and deleted so that it doesn't join the next signing.
            OpenPayment.unlockPayments(List.of(byRecipient("Versicherung")));
            io.ebean.DB.delete(OpenPayment.class, insurance);
            // Fixing and preparing from the water payment gives at least one order. The test
            // unlocks both the water and the freight payment afterwards.
            assertTrue(fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/fixPaymentsAndPrepareSignPayments", null,
                    r -> controller.fixPaymentsAndPrepareSignPayments(r, water)))).containsKey("bankOrdersStrings[0]"));
            OpenPayment.unlockPayments(List.of(byRecipient("Spedition"), byRecipient("Wasserwerk")));
            // The transfer and the instant transfer become two orders, so index 1 exists. Signing
            // both writes two more order files and Send rows.
            Map<String, String> two = fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/fixandsign", Map.of("text", water + "," + freight),
                    controller::fixPaymentsAndPrepareSign)));
            assertTrue(two.containsKey("bankOrdersStrings[1]"));
            two.put("password", "Geheim-2026!x");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", two, controller::signOrder).status());
            // The listing is sorted by file name. Files 1 and 2 are taken as the new orders, so
            // their names must sort after the first order's.
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(outbox)) {
                orders = files.filter(f -> f.toString().endsWith(".dat")).sorted().toList();
            }
            assertEquals(3, orders.size());
            String second = java.nio.file.Files.readString(orders.get(1)) + java.nio.file.Files.readString(orders.get(2));
            assertTrue(second, second.contains("<Nm>Wasserwerk</Nm>") && second.contains("<Nm>Spedition</Nm>"));
            assertEquals(3, io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).findCount());

            // A DTAZV and an MT101 payment signed together: two orders, neither file overwritten at the bank.
            String day = transfer(giro, "", "", "", "").get("executionDate");
            // The German bank code is set on the giro account before the DTAZV and MT101 payments
            // are entered.
            giro.setGermanBankCode("37040044");
            giro.save();
            Map<String, String> dtazv = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientStreet", "1 Main Street", "recipientTown", "New York", "recipientCountry", "US",
                    "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX", "amount", "1.200,00", "currency", "USD"));
            dtazv.putAll(Map.of("executionDate", day, "purpose", "Invoice 99", "feeType", "01", "targetFolder", "-2"));
            Result azvSaved = PaymentTemplatesTest.call(app, POST, "/openpayments/create", dtazv, r -> controller.saveNewPayment(r, "DTAZV_TRANSFER"));
            // On a refused save, the message shows the page's text with tags removed and
            // whitespace collapsed.
            assertEquals(azvSaved.status() == 200 ? contentAsString(azvSaved).replaceAll("(?s)<[^>]*>", "").replaceAll("\\s+", " ") : "", Helpers.SEE_OTHER, azvSaved.status());
            Map<String, String> mt101 = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Two", "recipientAccount", "987654321", "recipientBankCode", "CHASUS33XXX", "amount", "800,00",
                    "currency", "USD", "executionDate", day, "purpose", "Invoice 100", "feeType", "SHA"));
            mt101.put("targetFolder", "-2");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/create", mt101, r -> controller.saveNewPayment(r, "MT101_TRANSFER")).status());
            Map<String, String> foreign = fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/sign",
                    Map.of("text", byRecipient("Supplier Inc").getId() + "," + byRecipient("Supplier Two").getId()), controller::prepareSign)));
            foreign.put("password", "Geheim-2026!x");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", foreign, controller::signOrder).status());
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(outbox)) {
                orders = files.filter(f -> f.toString().endsWith(".dat")).sorted().toList();
            }
            // Five order files so far. The DTAZV and MT101 files are read as ISO-8859-1 so that
            // any byte decodes.
            assertEquals(5, orders.size());
            String azvAndMt = java.nio.file.Files.readString(orders.get(3), java.nio.charset.StandardCharsets.ISO_8859_1)
                    + java.nio.file.Files.readString(orders.get(4), java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(azvAndMt, azvAndMt.contains("Invoice 99") && azvAndMt.contains("Invoice 100"));
            // the sent orders show their amounts and currency, the MT101 order as the DTAZV one
            List<String> sentSums = io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).orderBy("id desc").setMaxRows(2).findList().stream()
                    .map(s -> (s.getAmount() == null ? "" : s.getAmount().stripTrailingZeros().toPlainString()) + " " + s.getCurrency()).sorted().toList();
            assertEquals(List.of("1200 USD", "800 USD"), sentSums);

            // A transfer imported from a file and one entered by hand, from the same account, become one order.
            File pain = new File(root, "one.xml");
            // A pain.001.001.03 file with one 70.00 EUR transfer from the giro IBAN, dated three
            // days ahead.
            java.nio.file.Files.writeString(pain.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">"
                    + "<CstmrCdtTrfInitn><GrpHdr><MsgId>IMPORT-1</MsgId><CreDtTm>2026-12-14T10:00:00</CreDtTm><NbOfTxs>1</NbOfTxs><CtrlSum>70.00</CtrlSum>"
                    + "<InitgPty><Nm>Muster GmbH</Nm></InitgPty></GrpHdr><PmtInf><PmtInfId>P1</PmtInfId><PmtMtd>TRF</PmtMtd><NbOfTxs>1</NbOfTxs>"
                    + "<CtrlSum>70.00</CtrlSum><PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl></PmtTpInf><ReqdExctnDt>" + java.time.LocalDate.now().plusDays(3)
                    + "</ReqdExctnDt><Dbtr><Nm>Muster GmbH</Nm></Dbtr><DbtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></DbtrAcct>"
                    + "<DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><ChrgBr>SLEV</ChrgBr><CdtTrfTxInf><PmtId><EndToEndId>NOTPROVIDED</EndToEndId>"
                    + "</PmtId><Amt><InstdAmt Ccy=\"EUR\">70.00</InstdAmt></Amt><CdtrAgt><FinInstnId><BIC>BYLADEM1001</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>Druckerei</Nm>"
                    + "</Cdtr><CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct><RmtInf><Ustrd>Flyer</Ustrd></RmtInf></CdtTrfTxInf></PmtInf></CstmrCdtTrfInitn></Document>");
            // importPayment completes asynchronously. Waiting with get() makes the imported
            // payment exist before the next steps.
            Result imported = app.injector().instanceOf(Payments.class).importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "SEPA",
                    "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(giro.getBank().getBankId())), pain)).toCompletableFuture().get();
            assertEquals(Helpers.SEE_OTHER, imported.status());
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(giro, "Kantine", "DE12500105170648489890", "12,00", "Essen"),
                    r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            // The imported transfer and the hand-entered one share an account and a kind, so they
            // form a single order. All open payments are unlocked afterwards.
            Map<String, String> mixed = fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/sign",
                    Map.of("text", byRecipient("Druckerei").getId() + "," + byRecipient("Kantine").getId()), controller::prepareSign)));
            assertTrue(mixed.containsKey("bankOrdersStrings[0]") && !mixed.containsKey("bankOrdersStrings[1]"));
            OpenPayment.unlockPayments(io.ebean.DB.find(OpenPayment.class).findList());

            // A relay transfer signed with a transfer: its own RTX order, whose pain.001 names the sending institute as forwarding agent.
            Map<String, String> relay = transfer(giro, "Relay Empfaenger", "DE02120300000000202051", "55,00", "Weiterleitung");
            relay.put("senderBic", "DEUTDEFFXXX");
            Result relaySaved = PaymentTemplatesTest.call(app, POST, "/openpayments/create", relay, r -> controller.saveNewPayment(r, "RELAY_TRANSFER"));
            assertEquals(relaySaved.status() == 200 ? contentAsString(relaySaved).replaceAll("(?s)<[^>]*>", "").replaceAll("\\s+", " ") : "", Helpers.SEE_OTHER, relaySaved.status());
            Map<String, String> relayed = fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/sign",
                    Map.of("text", byRecipient("Relay Empfaenger").getId() + "," + byRecipient("Kantine").getId()), controller::prepareSign)));
            relayed.put("password", "Geheim-2026!x");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", relayed, controller::signOrder).status());
            // findOne requires exactly one RTX order. The relay transfer is the only payment of
            // that kind signed so far.
            de.businesslogics.banking.database.vo.Send relaySend = io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).where().eq("orderType", "RTX").findOne();
            assertNotNull(relaySend);
            String relayOrder = java.nio.file.Files.readString(outbox.resolve(relaySend.getOrderNumber() + ".dat"));
            // The forwarding agent must sit inside the group header. The relay order holds one
            // transaction and not the transfer signed with it.
            assertTrue(relayOrder, relayOrder.matches("(?s).*<GrpHdr>.*<FwdgAgt>\\s*<FinInstnId>\\s*<BIC>DEUTDEFFXXX</BIC>.*</GrpHdr>.*")
                    && relayOrder.contains("<NbOfTxs>1</NbOfTxs>") && !relayOrder.contains("Kantine"));

            // The HTD report: none while the bank sent no customer data; then the data the bank holds for download are fetched
            // and stored, and the report lists the subscriber, the account and its order types with the signature class.
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, GET, "/openpayments/htdreport", null, controller::printHTDReport).status());
            // Puts an H004 HTD response where the bank serves downloads. updateHTD then fetches
            // and stores it, and its future yields true on success.
            de.businesslogics.banking.core.StandInBank.put(giro.getBank(), "HTD", "htd.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><PartnerInfo><AddressInfo><Name>Muster GmbH</Name></AddressInfo>"
                    + "<AccountInfo ID=\"k1\" Currency=\"EUR\" Description=\"Girokonto\"><AccountNumber international=\"false\">532013000</AccountNumber>"
                    + "<AccountNumber international=\"true\">DE89370400440532013000</AccountNumber><BankCode international=\"false\">37040044</BankCode>"
                    + "<AccountHolder>Muster GmbH Holding</AccountHolder></AccountInfo>"
                    + "<OrderInfo><OrderType>CCT</OrderType><TransferType>Upload</TransferType><Description>SEPA Ueberweisung</Description></OrderInfo>"
                    + "<OrderInfo><OrderType>STA</OrderType><TransferType>Download</TransferType></OrderInfo></PartnerInfo>"
                    + "<UserInfo><UserID Status=\"1\">ADMIN001</UserID><Name>Erika Muster</Name><Permission AuthorisationLevel=\"E\">"
                    + "<OrderTypes>CCT</OrderTypes><AccountID>k1</AccountID></Permission></UserInfo></HTDResponseOrderData>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            assertTrue(Banks.updateHTD(bankUser, null).get());
            String report = pdfText(PaymentTemplatesTest.call(app, GET, "/openpayments/htdreport", null, controller::printHTDReport));
            // The report lists the user's name and id, the account number, the holder, the
            // permitted order type and the authorisation level as "E-".
            assertTrue(report, report.contains("Erika Muster") && report.contains("ADMIN001") && report.contains("532013000")
                    && report.contains("Muster GmbH Holding") && report.contains("CCT") && report.contains("E-"));

            // An EBICS 3 (H005) bank, as the new-bank form makes it, names its payment kinds as BTU services in its HTD:
            // the new-payment menu offers them.
            String menu = list(controller);
            assertTrue(!menu.contains("pmtType=SEPA_CORE_DIRECT_DEBIT") && !menu.contains("pmtType=DTAZV_TRANSFER"));
            de.businesslogics.banking.database.vo.BankSettings h005 = Installation.bank("Bank 3.0", Tenant.getATenant());
            h005.setProtocolVersion("H005");
            h005.setCountryCode("DE");
            h005.save();
            // The bank user is ready, has keys, and has the user id ADMIN002 that the HTD's
            // UserInfo names.
            de.businesslogics.banking.database.vo.BankUser h005User = de.businesslogics.banking.database.vo.BankUser.createBankUser(h005, User.getUser("admin"));
            h005User.setDefaultUser("ADMIN002");
            h005User.setState(de.businesslogics.banking.database.vo.BankUser.UserState.READY);
            h005User.setSigKey(new byte[] {1});
            h005User.setEncrKey(new byte[] {2});
            h005User.setAuthKey(new byte[] {3});
            h005User.save();
            // Three upload services (SCT with pain.001, SDD COR with pain.008, DTZ with dtazv) are
            // permitted to the user. A BTD download service is listed too.
            String sct = "<Service><ServiceName>SCT</ServiceName><Scope>DE</Scope><MsgName version=\"09\">pain.001</MsgName></Service>";
            String sdd = "<Service><ServiceName>SDD</ServiceName><Scope>DE</Scope><ServiceOption>COR</ServiceOption><MsgName version=\"08\">pain.008</MsgName></Service>";
            String azv = "<Service><ServiceName>DTZ</ServiceName><Scope>DE</Scope><MsgName>dtazv</MsgName></Service>";
            de.businesslogics.banking.core.StandInBank.put(h005, "HTD", "htd.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<HTDResponseOrderData xmlns=\"urn:org:ebics:H005\"><PartnerInfo><AddressInfo><Name>Muster GmbH</Name></AddressInfo>"
                    + "<AccountInfo ID=\"k1\" Currency=\"EUR\"><AccountNumber international=\"true\">DE02120300000000202051</AccountNumber>"
                    + "<BankCode international=\"true\">BYLADEM1001</BankCode><AccountHolder>Muster GmbH</AccountHolder></AccountInfo>"
                    + "<OrderInfo><AdminOrderType>BTU</AdminOrderType>" + sct + "<Description>SEPA Ueberweisung</Description></OrderInfo>"
                    + "<OrderInfo><AdminOrderType>BTU</AdminOrderType>" + sdd + "</OrderInfo><OrderInfo><AdminOrderType>BTU</AdminOrderType>" + azv + "</OrderInfo>"
                    + "<OrderInfo><AdminOrderType>BTD</AdminOrderType><Service><ServiceName>EOP</ServiceName><Scope>DE</Scope><MsgName>camt.053</MsgName></Service></OrderInfo>"
                    + "</PartnerInfo><UserInfo><UserID Status=\"1\">ADMIN002</UserID><Name>Erika Muster</Name>"
                    + "<Permission AuthorisationLevel=\"E\"><AdminOrderType>BTU</AdminOrderType>" + sct + "<AccountID>k1</AccountID></Permission>"
                    + "<Permission AuthorisationLevel=\"E\"><AdminOrderType>BTU</AdminOrderType>" + sdd + "<AccountID>k1</AccountID></Permission>"
                    + "<Permission AuthorisationLevel=\"E\"><AdminOrderType>BTU</AdminOrderType>" + azv + "</Permission>"
                    + "</UserInfo></HTDResponseOrderData>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Once this HTD is stored, the menu offers direct debits and DTAZV transfers.
            assertTrue(Banks.updateHTD(h005User, null).get());
            menu = list(controller);
            assertTrue(menu, menu.contains("pmtType=SEPA_CORE_DIRECT_DEBIT") && menu.contains("pmtType=DTAZV_TRANSFER"));

            // There, two relay transfers signed with a transfer go out as three orders: each relay alone, naming its own
            // sending institute as forwarding agent, and the transfer without one.
            Account savings = io.ebean.DB.find(Account.class).where().eq("bank", giro.getBank()).eq("iban", "DE02120300000000202051").findOne();
            savings.setBank(h005);
            savings.save();
            Map<String, String> relay2 = transfer(savings, "Acme", "DE75512108001245126199", "1.111,11", "Relay 1");
            relay2.put("senderBic", "DEUTDEFFXXX");
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", relay2, r -> controller.saveNewPayment(r, "RELAY_TRANSFER"));
            // The second relay reuses the map with its recipient, amount and sending institute
            // changed.
            relay2.putAll(Map.of("recipientName", "Oranje", "amount", "222,22", "senderBic", "COBADEFF370"));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", relay2, r -> controller.saveNewPayment(r, "RELAY_TRANSFER"));
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", transfer(savings, "Domestic", "DE12500105170648489890", "1.334,46", "Inland"),
                    r -> controller.saveNewPayment(r, "SEPA_TRANSFER"));
            Map<String, String> three = fields(contentAsString(PaymentTemplatesTest.call(app, POST, "/openpayments/sign", Map.of("text",
                    byRecipient("Acme").getId() + "," + byRecipient("Oranje").getId() + "," + byRecipient("Domestic").getId()), controller::prepareSign)));
            three.put("password", "Geheim-2026!x");
            assertEquals(Helpers.SEE_OTHER, PaymentTemplatesTest.call(app, POST, "/openpayments/signorder", three, controller::signOrder).status());
            List<String> h005Orders = new java.util.ArrayList<>();
            // For each Send of the H005 bank, reads its order file and records the forwarding
            // agent's BIC, or "-" if there is none, followed by the group header's control sum.
            for (de.businesslogics.banking.database.vo.Send h005Send : io.ebean.DB.find(de.businesslogics.banking.database.vo.Send.class).where().eq("bank", h005).findList()) {
                String data = java.nio.file.Files.readString(de.businesslogics.banking.core.StandInBank.outbox(h005).resolve(h005Send.getOrderNumber() + ".dat"));
                java.util.regex.Matcher agent = java.util.regex.Pattern.compile("<FwdgAgt>\\s*<FinInstnId>\\s*<BIC>(\\w+)<").matcher(data);
                // The lazy match keeps the first CtrlSum after <GrpHdr>. For example, the plain
                // transfer yields "- 1334.46".
                h005Orders.add((agent.find() ? agent.group(1) : "-") + " " + data.replaceAll("(?s).*?<GrpHdr>.*?<CtrlSum>([\\d.]+)<.*", "$1"));
            }
            // Sorting puts "-" before letters and "COBADEFF370" before "DEUTDEFFXXX". So the plain
            // transfer comes first, with no agent, then each relay with its own sending institute
            // and amount.
            assertEquals(List.of("- 1334.46", "COBADEFF370 222.22", "DEUTDEFFXXX 1111.11"), h005Orders.stream().sorted().toList());
        } finally {
            Helpers.stop(app);
        }
    }
}
