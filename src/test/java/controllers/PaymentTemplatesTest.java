/*
 * Drives the payment template controller end to end against a freshly installed application. The
 * single test starts the application in a new root, sets it up, creates an administrator and two
 * accounts at separate banks. It then takes templates through creation, validation, listing,
 * sorting, paging, filtering, folders, editing, payment generation, copying and deletion. Every
 * controller call goes through call, which signs a fake request in as the administrator and waits
 * on asynchronous answers. Each step is checked with Ebean queries and relies on the names,
 * folders and ids made by the steps before it, so reordering steps breaks the counts and names
 * asserted.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.Tenant;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** Payment templates: made through the program's form, listed, foldered, edited, turned into open payments, copied and deleted. */
public class PaymentTemplatesTest {

    /** An account at a bank of its own, which the user reaches through a bank access. */
    static Account account(String name, String iban) {
        // Each call creates a fresh bank named after the account, so the giro and the savings
        // account in the test sit at different banks.
        BankSettings bank = Installation.bank("Testbank " + name, Tenant.getATenant());
        // The administrator is looked up by name, so this helper can only run after the
        // administrator has been created.
        de.businesslogics.banking.database.vo.BankUser.createBankUser(bank, de.businesslogics.banking.database.vo.User.getUser("admin"));
        return CmAccountOverviewTest.account(bank, name, iban);
    }

    /** The fields of the SEPA transfer form as the page posts them. */
    static Map<String, String> sepaTransfer(Account account, String recipient, String iban, String amount, String purpose) {
        // Amounts are passed as the page posts them, with a comma decimal: "1.200,00" is stored as
        // 1200.00. Callers add templateName themselves, and a form without one is refused.
        Map<String, String> form = new HashMap<>();
        form.put("originatorAccountId", account.getId().toString());
        form.put("originatorName", "Muster GmbH");
        form.put("recipientName", recipient);
        form.put("recipientAccount", iban);
        form.put("recipientBankCode", "DEUTDEFFXXX");
        form.put("amount", amount);
        form.put("currency", "EUR");
        form.put("purpose", purpose);
        form.put("targetFolder", "-2");
        return form;
    }

    /**
     * Builds a fake request with the given method and path and adds the form body only when one is
     * given. The request is handed, signed in as admin, to the action. Actions may answer with a
     * Result or a CompletionStage. A CompletionStage is awaited with get, so a failing controller
     * future surfaces as an ExecutionException in the test.
     */
    static Result call(Application app, String method, String path, Map<String, String> form, java.util.function.Function<play.mvc.Http.Request, Object> action) throws Exception {
        play.mvc.Http.RequestBuilder builder = fakeRequest(method, path);
        if (form != null) {
            builder.bodyForm(form);
        }
        Object result = action.apply(Installation.asUser(builder, "admin").build());
        if (result instanceof java.util.concurrent.CompletionStage<?> stage) {
            return (Result) stage.toCompletableFuture().get();
        }
        return (Result) result;
    }

    /**
     * Ebean's findOne gives null when no template has the name, which the copy checks rely on. It
     * throws when several match, so each name looked up here must be unique, as the numbering of
     * copies keeps it.
     */
    private static PaymentTemplate template(String name) {
        return io.ebean.DB.find(PaymentTemplate.class).where().eq("name", name).findOne();
    }

    @Test
    public void templatesAreMadeListedFolderedEditedGeneratedCopiedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Account giro = account("Girokonto", "DE89370400440532013000");
            Account tagesgeld = account("Tagesgeld", "DE02120300000000202051");
            PaymentTemplates controller = app.injector().instanceOf(PaymentTemplates.class);

            // The new-template page for the SEPA transfer type must render before any template
            // exists.
            assertEquals(Helpers.OK, call(app, GET, "/paymenttemplates/new", null, r -> controller.newTemplate(r, "SEPA_TRANSFER")).status());
            Map<String, String> miete = sepaTransfer(giro, "Lager AG", "DE75512108001245126199", "1.200,00", "Miete Lager {MM}/{YYYY}");
            miete.put("templateName", "Miete");
            // A successful create answers with a redirect rather than the form. The {MM}/{YYYY}
            // placeholders are kept unfilled in the generic purpose.
            Result created = call(app, POST, "/paymenttemplates/create", miete, r -> controller.create(r, "SEPA_TRANSFER"));
            assertEquals(Helpers.SEE_OTHER, created.status());
            Map<String, String> strom = sepaTransfer(tagesgeld, "Stadtwerke", "DE12500105170648489890", "80,50", "Strom Abschlag");
            strom.put("templateName", "Strom");
            call(app, POST, "/paymenttemplates/create", strom, r -> controller.create(r, "SEPA_TRANSFER"));
            PaymentTemplate rent = template("Miete");
            PaymentTemplate power = template("Strom");
            assertEquals(0, new BigDecimal("1200.00").compareTo(rent.getAmount()));
            assertEquals("Miete Lager {MM}/{YYYY}", rent.getGenericPurpose());
            // The template keeps the originator account chosen in the form, here the savings
            // account.
            assertEquals(tagesgeld.getId(), power.getAccount().getId());

            // A template without a name is refused with the field marked; nothing is stored.
            Map<String, String> noName = sepaTransfer(giro, "Lager AG", "DE75512108001245126199", "5,00", "Ohne Namen");
            Result refused = call(app, POST, "/paymenttemplates/create", noName, r -> controller.create(r, "SEPA_TRANSFER"));
            assertEquals(Helpers.OK, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(2, io.ebean.DB.find(PaymentTemplate.class).findCount());

            // index is called with a fresh request each time, so the sort, page and filter
            // settings made by the calls below must outlive their own requests. Before any
            // sorting, Miete is listed ahead of Strom.
            String list = contentAsString(controller.index(Installation.get("/paymenttemplates", "admin"), false));
            assertTrue(list.contains("Miete") && list.contains("Strom"));
            assertTrue(list.indexOf("Miete") < list.indexOf("Strom"));
            // The sort call's own answer is ignored. It only changes the ordering that the next
            // index call shows, now with Strom ahead of Miete.
            call(app, GET, "/paymenttemplates_sort", null, r -> controller.indexSort(r, 0, false));
            String sorted = contentAsString(controller.index(Installation.get("/paymenttemplates", "admin"), false));
            assertTrue(sorted.indexOf("Strom") < sorted.indexOf("Miete"));
            // A page size of one leaves only the first row under the current order, Strom, so the
            // rent's recipient vanishes. The next call sets the size back to 50 so later lists
            // show every template.
            call(app, GET, "/paymenttemplates_page", null, r -> controller.indexPage(r, 0, 1, -1));
            String paged = contentAsString(controller.index(Installation.get("/paymenttemplates", "admin"), false));
            assertTrue(paged.contains("Strom") && !paged.contains("Lager AG"));
            call(app, GET, "/paymenttemplates_page", null, r -> controller.indexPage(r, 0, 50, -1));

            // Filter on the account: only the rent is left.
            Result filtered = call(app, POST, "/paymentstemplates_filterForm", Map.of("account", giro.getId().toString()), r -> controller.filterForm(r, true));
            // The filter form answers with a redirect, and the filter stays in force for the
            // following index call.
            assertEquals(Helpers.SEE_OTHER, filtered.status());
            String filteredList = contentAsString(controller.index(Installation.get("/paymenttemplates", "admin"), false));
            assertTrue(filteredList.contains("Lager AG") && !filteredList.contains("Stadtwerke"));
            // Posting an empty form with false clears the filter, so later steps see both
            // templates again.
            call(app, POST, "/paymentstemplates_filterForm", Map.of(), r -> controller.filterForm(r, false));

            // Folders: create, rename, move the rent in, then delete the folder keeping the template.
            Tenant tenant = Tenant.getATenant();
            // A folder belongs to a tenant, which is passed by id. The new folder is then found
            // again by its name.
            assertEquals(Helpers.SEE_OTHER, call(app, POST, "/paymenttemplates/newfolder", Map.of("name", "Fix", "tenantId", tenant.getId().toString()),
                    controller::createNewFolder).status());
            PaymentFolder folder = io.ebean.DB.find(PaymentFolder.class).where().eq("name", "Fix").findOne();
            assertNotNull(folder);
            call(app, POST, "/paymenttemplates/changefolder", Map.of("name", "Fixkosten", "tenantId", tenant.getId().toString(),
                    "folderId", folder.getId().toString()), controller::changeFolderName);
            assertEquals("Fixkosten", io.ebean.DB.find(PaymentFolder.class, folder.getId()).getName());
            // moveToFolder takes a comma list of ids together with the context type. Only the rent
            // is moved, so Strom keeps no folder.
            call(app, POST, "/paymenttemplates/move", Map.of("folderId", folder.getId().toString(), "paymentContextType", "PAYMENT_TEMPLATE",
                    "paymentIds", rent.getId().toString()), controller::moveToFolder);
            assertEquals(folder.getId(), template("Miete").getFolder().getId());
            assertNull(template("Strom").getFolder());

            // Details, edit page and a changed amount.
            String details = contentAsString(call(app, GET, "/paymenttemplates/" + rent.getId(), null, r -> controller.details(r, rent.getId())));
            assertTrue(details.contains("Lager AG"));
            assertEquals(Helpers.OK, call(app, GET, "/paymenttemplates/" + rent.getId() + "/edit", null, r -> controller.detailsEdit(r, rent.getId())).status());
            assertEquals(Helpers.OK, call(app, GET, "/paymenttemplates/detailsEditmode", null, r -> controller.detailsEditmode(r, rent.getId(), true)).status());
            Map<String, String> changed = sepaTransfer(giro, "Lager AG", "DE75512108001245126199", "1.250,00", "Miete Lager {MM}/{YYYY}");
            changed.put("templateName", "Miete");
            changed.put("targetFolder", "-3");
            // The update keeps the name and raises the amount from 1200.00 to 1250.00.
            Result updated = call(app, POST, "/paymenttemplates/update/" + rent.getId(), changed, r -> controller.update(r, rent.getId()));
            assertEquals(Helpers.SEE_OTHER, updated.status());
            assertEquals(0, new BigDecimal("1250.00").compareTo(template("Miete").getAmount()));

            // Open payments from both templates, the amount raised by 10, with the purpose filled for today.
            Result generated = call(app, POST, "/paymenttemplates/generate", Map.of("paymentIds", rent.getId() + "," + power.getId(),
                    "generateNumber", "1", "generateFolderId", "-2", "modifyAmount", "true", "amountOperation", "ADD", "amount", "10,00"),
                    controller::generate);
            assertEquals(Helpers.SEE_OTHER, generated.status());
            // Ordered by amount, the payment from Strom comes first (80.50 + 10.00 = 90.50) and
            // the rent's comes second (1250.00 + 10.00 = 1260.00).
            List<OpenPayment> open = io.ebean.DB.find(OpenPayment.class).orderBy("amount").findList();
            assertEquals(2, open.size());
            assertEquals(0, new BigDecimal("90.50").compareTo(open.get(0).getAmount()));
            assertEquals(tagesgeld.getId(), open.get(0).getAccount().getId());
            assertEquals(0, new BigDecimal("1260.00").compareTo(open.get(1).getAmount()));
            // The expected purpose is built at run time with the same MM/yyyy pattern that the
            // placeholders are filled with.
            assertEquals("Miete Lager " + new SimpleDateFormat("MM/yyyy").format(new Date()), open.get(1).getPurpose());
            // generateNumber 2 makes two payments from one template. Together with the one from
            // the bulk step, the savings account then has three.
            call(app, POST, "/paymenttemplates/" + power.getId() + "/generate", Map.of("generateNumber", "2", "generateFolderId", "-3"),
                    r -> controller.generatePayment(r, power.getId()));
            assertEquals(3, io.ebean.DB.find(OpenPayment.class).where().eq("account", tagesgeld).findCount());

            // Copies: both at once, then one; names get a number.
            call(app, POST, "/paymenttemplates/duplicate", Map.of("text", rent.getId() + "," + power.getId()), controller::duplicate);
            call(app, POST, "/paymenttemplates/" + power.getId() + "/duplicate", Map.of(), r -> controller.duplicatePayment(r, power.getId()));
            assertNotNull(template("Miete (2)"));
            assertNotNull(template("Strom (2)"));
            assertNotNull(template("Strom (3)"));
            // A copy keeps the folder of its source and the generic purpose with its placeholders
            // unfilled.
            assertEquals(folder.getId(), template("Miete (2)").getFolder().getId());
            assertEquals("Miete Lager {MM}/{YYYY}", template("Miete (2)").getGenericPurpose());

            // The folder goes, its templates stay without a folder.
            call(app, POST, "/paymenttemplates/deletefolder", Map.of("delete_folderId", folder.getId().toString(), "folderName", "Fixkosten",
                    "policyForOpenPayments", "dontdelete", "policyForSignedPayments", "dontdelete", "policyForPaymentTemplates", "dontdelete",
                    "policyForPeriodicPayments", "dontdelete"), controller::deleteFolder);
            assertNull(io.ebean.DB.find(PaymentFolder.class, folder.getId()));
            assertNull(template("Miete").getFolder());

            // Delete: two selected, then one by its id.
            call(app, POST, "/paymenttemplates/delete", Map.of("text", template("Miete (2)").getId() + "," + template("Strom (3)").getId()), controller::delete);
            call(app, POST, "/paymenttemplates/" + power.getId() + "/delete", Map.of(), r -> controller.deletePayment(r, power.getId()));
            // Deleting the two selected copies and then the original Strom leaves exactly Miete
            // and the second Strom copy, as the list ordered by name shows.
            assertEquals(List.of("Miete", "Strom (2)"), io.ebean.DB.find(PaymentTemplate.class).orderBy("name").findList().stream().map(PaymentTemplate::getName).toList());

            // A DTAZV template fills the placeholders of its purpose as the SEPA ones do.
            giro.setGermanBankCode("37040044");
            giro.setGermanAccountNumber("532013000");
            giro.save();
            // The form is built in two steps because Map.of takes at most ten pairs. Wrapping it
            // in a HashMap keeps it mutable for the later change of amount.
            Map<String, String> azv = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientStreet", "1 Main Street", "recipientTown", "New York", "recipientCountry", "US",
                    "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX", "amount", "1.200,00", "currency", "USD"));
            azv.putAll(Map.of("purpose1", "Invoice Q{Q}/{YYYY}", "purpose2", "Vertrag OM-77", "feeType", "01", "templateName", "Supplier"));
            Result azvTemplate = call(app, POST, "/paymenttemplates/create", azv, r -> controller.create(r, "DTAZV_TRANSFER"));
            // The failure message is the page's error texts only when the form came back with 200,
            // so a refused create explains itself.
            assertEquals(azvTemplate.status() == Helpers.OK ? PaymentsTest.errors(contentAsString(azvTemplate)) : "", Helpers.SEE_OTHER, azvTemplate.status());
            Integer supplier = template("Supplier").getId();
            call(app, POST, "/paymenttemplates/" + supplier + "/generate", Map.of("generateNumber", "1", "generateFolderId", "-2"),
                    r -> controller.generatePayment(r, supplier));
            java.util.Calendar today = java.util.Calendar.getInstance();
            // {Q} becomes the quarter, computed as month index / 3 + 1 because Calendar months
            // start at 0: November gives 10 / 3 + 1 = 4. In the payment's purpose the two lines
            // are joined without a separator.
            assertEquals("Invoice Q" + (today.get(java.util.Calendar.MONTH) / 3 + 1) + "/" + today.get(java.util.Calendar.YEAR) + "Vertrag OM-77",
                    io.ebean.DB.find(OpenPayment.class).where().eq("recipient", "Supplier Inc").findOne().getPurpose());
            Integer azvPayment = io.ebean.DB.find(OpenPayment.class).where().eq("recipient", "Supplier Inc").findOne().getId();
            // its purpose lines stay lines
            String azvEdit = contentAsString(app.injector().instanceOf(OpenPayments.class).paymentEdit(Installation.get("/openpayments/" + azvPayment + "/edit", "admin"), azvPayment));
            // The edit page of the generated payment still splits the purpose into its two input
            // fields.
            assertTrue(azvEdit.contains("name=\"purpose1\" value=\"Invoice Q") && azvEdit.contains("name=\"purpose2\" value=\"Vertrag OM-77\""));
            // The template's edit page shows its generic purpose's lines with their placeholders; an edit of the amount keeps it.
            String azvTemplateEdit = contentAsString(call(app, GET, "/paymenttemplates/" + supplier + "/edit", null, r -> controller.detailsEdit(r, supplier)));
            assertTrue(azvTemplateEdit.contains("name=\"purpose1\" value=\"Invoice Q{Q}/{YYYY}\"") && azvTemplateEdit.contains("name=\"purpose2\" value=\"Vertrag OM-77\""));
            azv.put("amount", "1.300,00");
            call(app, POST, "/paymenttemplates/update/" + supplier, azv, r -> controller.update(r, supplier));
            assertEquals(0, new BigDecimal("1300.00").compareTo(template("Supplier").getAmount()));
            // The template stores its purpose lines joined by a newline with the placeholders
            // unfilled, and an amount change to 1300.00 leaves them so.
            assertEquals("Invoice Q{Q}/{YYYY}\nVertrag OM-77", template("Supplier").getGenericPurpose());
            // Its copy keeps the generic purpose with its placeholders.
            call(app, POST, "/paymenttemplates/" + supplier + "/duplicate", Map.of(), r -> controller.duplicatePayment(r, supplier));
            assertEquals("Invoice Q{Q}/{YYYY}\nVertrag OM-77", template("Supplier (2)").getGenericPurpose());

            // An MT101 template keeps its generic purpose too; the payment made from it gets the lines filled for today.
            Map<String, String> mt101 = new HashMap<>(Map.of("originatorAccountId", giro.getId().toString(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Two", "recipientAccount", "987654321", "recipientBankCode", "CHASUS33XXX", "amount", "800,00",
                    "currency", "USD", "feeType", "SHA", "templateName", "Order"));
            mt101.putAll(Map.of("purpose1", "Order {MM}/{YYYY}", "purpose2", "Kontrakt NS-9", "targetFolder", "-2"));
            assertEquals(Helpers.SEE_OTHER, call(app, POST, "/paymenttemplates/create", mt101, r -> controller.create(r, "MT101_TRANSFER")).status());
            assertEquals("Order {MM}/{YYYY}\nKontrakt NS-9", template("Order").getGenericPurpose());
            Integer order = template("Order").getId();
            call(app, POST, "/paymenttemplates/" + order + "/generate", Map.of("generateNumber", "1", "generateFolderId", "-2"), r -> controller.generatePayment(r, order));
            Integer mtPayment = io.ebean.DB.find(OpenPayment.class).where().eq("recipient", "Supplier Two").findOne().getId();
            String mtEdit = contentAsString(app.injector().instanceOf(OpenPayments.class).paymentEdit(Installation.get("/openpayments/" + mtPayment + "/edit", "admin"), mtPayment));
            // The first line's {MM}/{YYYY} is filled with today's month and year, and the second
            // line, which has no placeholders, stays as typed.
            assertTrue(mtEdit.contains("name=\"purpose1\" value=\"Order " + new SimpleDateFormat("MM/yyyy").format(new Date()) + "\"")
                    && mtEdit.contains("name=\"purpose2\" value=\"Kontrakt NS-9\""));
        } finally {
            // Runs whether or not an assertion failed, so the started application is always
            // stopped.
            Helpers.stop(app);
        }
    }
}
