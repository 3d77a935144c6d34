/*
 * Tests the account pages end to end on a started application with an admin user, a one-entry bank
 * code directory and one bank. A domestic account form first has its IBAN worked out from account
 * number and bank code, and its BIC and bank code from an IBAN. Then invalid saves are rejected,
 * three accounts are saved, and sorting, paging, filtering and the tenant switch are checked.
 * Sort, page and filter settings carry over to later list calls, so each step undoes its setting
 * before the next. Finally two accounts are deleted with the open payment, standing order and
 * template of one of them, and those pages must still render.
 */
package controllers;

import static controllers.FetchScheduleTest.get;
import static controllers.FetchScheduleTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The account list, a new account with IBAN and BIC worked out, its edit, and deleting accounts. */
public class AccountsTest {

    /**
     * Saves a bank of the current tenant; the host id takes the name's length, so "Commerzbank"
     * gets "HOST11".
     */
    static BankSettings bank(String name) {
        BankSettings bank = new BankSettings();
        bank.setDisplayName(name);
        bank.setTenant(Tenant.getATenant());
        bank.setHostId("HOST" + name.length());
        bank.setCustomerId("KUNDE1");
        bank.setUrl("http://localhost/ebics");
        bank.setProtocolVersion("H005");
        bank.save();
        return bank;
    }

    /** A bank code directory with one entry, in the Bundesbank's fixed columns. */
    static void bankCodeDirectory(File workspace) throws Exception {
        // Bank code in 8 columns, a "1", then the name in 58 columns: 67 characters so far, which
        // the loop pads with spaces to 139 so the BIC starts at column 140.
        StringBuilder line = new StringBuilder(String.format("%-8s1%-58s", "37040044", "Commerzbank"));
        while (line.length() < 139) {
            line.append(' ');
        }
        line.append("COBADEFFXXX");
        File data = new File(workspace, "data");
        data.mkdirs();
        // The file is written in ISO-8859-1 with a CRLF line end before BLZCache is initialised on
        // the same workspace, so the cache sees the entry.
        Files.writeString(new File(data, "blz.txt").toPath(), line + "\r\n", StandardCharsets.ISO_8859_1);
        BLZCache.initialize(workspace, null);
    }

    /**
     * Finds the first <input> tag whose name attribute is exactly the given name, fails the test
     * if there is none, and returns its value attribute, or "" when the tag has none.
     */
    private static String inputValue(String page, String name) {
        Matcher m = Pattern.compile("<input[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(page);
        assertTrue(name, m.find());
        Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
        return v.find() ? v.group(1) : "";
    }

    @Test
    public void listCreateEditAndDeleteAccounts() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            bankCodeDirectory(workspace);
            BankSettings bank = bank("Commerzbank");
            Accounts controller = app.injector().instanceOf(Accounts.class);

            // The domestic new-account page must offer the account number field.
            assertTrue(contentAsString(controller.create(get("/accounts/new/DOMESTIC"), "DOMESTIC")).contains("name=\"accountNumber\""));

            Map<String, String> form = new HashMap<>(Map.of("bank", bank.getBankId().toString(), "name", "Girokonto",
                    "accountNumber", "532013000", "bankCode", "37040044", "currency", "EUR", "creditLimit", "7500",
                    "allowPaymentRecording", "true"));
            // Account number 532013000 padded to ten digits follows bank code 37040044 in the
            // expected IBAN, and the BIC comes from the directory entry.
            String withIban = contentAsString(controller.calculateIban(post("/accounts/calcIban/DOMESTIC", form), "DOMESTIC", true, 0, "ACCOUNT_LIST"));
            // Spaces are removed because the page may show the IBAN in groups.
            assertEquals("DE89370400440532013000", inputValue(withIban, "iban").replace(" ", ""));
            assertEquals("COBADEFFXXX", inputValue(withIban, "bic"));
            Map<String, String> byIban = new HashMap<>(Map.of("iban", "DE89370400440532013000"));
            // From the IBAN alone the page fills in both the BIC and the bank code.
            String withBic = contentAsString(controller.calculateBic(post("/accounts/calcBic/DOMESTIC", byIban), "DOMESTIC", true, 0, "ACCOUNT_LIST"));
            assertEquals("COBADEFFXXX", inputValue(withBic, "bic"));
            assertEquals("37040044", inputValue(withBic, "bankCode"));

            // A wrong IBAN and an unknown bank code give the form back with the field's error.
            form.put("iban", "DE89370400440532013001");
            // The IBAN differs from the worked-out one in its last digit; the form comes back with
            // status 200 rather than a redirect.
            Result wrongIban = controller.saveNew(post("/accounts/new/DOMESTIC", form), "DOMESTIC");
            assertEquals(Helpers.OK, wrongIban.status());
            // Either attribute order of name and the is-invalid class counts.
            assertTrue(Pattern.compile("name=\"iban\"[^>]*is-invalid|is-invalid[^>]*name=\"iban\"").matcher(contentAsString(wrongIban)).find());
            // A copy, so the valid form stays untouched; with the IBAN blank, the unknown bank
            // code is reported on the account number field.
            Map<String, String> unknownBank = new HashMap<>(form);
            unknownBank.put("iban", "");
            unknownBank.put("bankCode", "12345678");
            Result unknown = controller.saveNew(post("/accounts/new/DOMESTIC", unknownBank), "DOMESTIC");
            assertTrue(Pattern.compile("name=\"accountNumber\"[^>]*is-invalid|is-invalid[^>]*name=\"accountNumber\"").matcher(contentAsString(unknown)).find());
            // Neither rejected save may have stored an account.
            assertEquals(0, DB.find(Account.class).findCount());

            form.put("iban", "DE89370400440532013000");
            form.put("bic", "COBADEFFXXX");
            Result created = controller.saveNew(post("/accounts/new/DOMESTIC", form), "DOMESTIC");
            // A successful save redirects with 303.
            assertEquals(Helpers.SEE_OTHER, created.status());
            Account giro = DB.find(Account.class).where().eq("name", "Girokonto").findOne();
            assertNotNull(giro);
            assertEquals(Account.Type.MANUAL, giro.getType());
            assertEquals(bank.getBankId(), giro.getBank().getBankId());
            assertEquals("DE89370400440532013000", giro.getIban());
            assertEquals("COBADEFFXXX", giro.getBic());
            assertEquals("532013000", giro.getGermanAccountNumber());
            assertEquals("37040044", giro.getGermanBankCode());
            // compareTo, not equals, because BigDecimal equals also compares scale, so 7500 and
            // 7500.00 would differ.
            assertEquals(0, giro.getCreditLimit().compareTo(new java.math.BigDecimal("7500")));

            Map<String, String> second = new HashMap<>(Map.of("bank", bank.getBankId().toString(), "name", "Tagesgeld",
                    "iban", "DE02120300000000202051", "accountNumber", "202051", "bankCode", "12030000", "currency", "EUR",
                    "allowPaymentRecording", "true"));
            Map<String, String> foreign = new HashMap<>(Map.of("bank", bank.getBankId().toString(), "name", "Compte Paris",
                    "accountNumber", "0001234567", "bankCode", "30004", "currency", "EUR", "allowPaymentRecording", "true"));
            // The foreign account number "0001234567" is stored as national number "1234567",
            // without its leading zeros.
            assertEquals(Helpers.SEE_OTHER, controller.saveNew(post("/accounts/new/FOREIGN", foreign), "FOREIGN").status());
            Account paris = DB.find(Account.class).where().eq("name", "Compte Paris").findOne();
            assertEquals("1234567", paris.getNationalAccountNumber());
            // The second account is saved with its IBAN only, without account number and bank
            // code.
            second.remove("accountNumber");
            second.remove("bankCode");
            assertEquals(Helpers.SEE_OTHER, controller.saveNew(post("/accounts/new/DOMESTIC", second), "DOMESTIC").status());

            String list = contentAsString(controller.index(get("/accounts")));
            assertTrue(list.contains("Girokonto") && list.contains("Tagesgeld"));
            // The sort is kept, so the next list shows Tagesgeld before Girokonto.
            controller.indexSort(get("/accounts_sort"), 1, false);
            list = contentAsString(controller.index(get("/accounts")));
            assertTrue(list.indexOf("Tagesgeld") < list.indexOf("Girokonto"));
            // A page size of 1 leaves only the first row under that sort, Tagesgeld.
            controller.indexWithPage(get("/accounts_page"), 0, 1);
            list = contentAsString(controller.index(get("/accounts")));
            assertTrue(list.contains("Tagesgeld") && !list.contains("Girokonto"));
            // Page size 200 brings all rows back before the filter is tried.
            controller.indexWithPage(get("/accounts_page"), 0, 200);
            controller.indexWithFilter(post("/accounts/filter", Map.of("name", "Giro", "nameComparator", "0")), true);
            list = contentAsString(controller.index(get("/accounts")));
            assertTrue(list.contains("Girokonto") && !list.contains("Tagesgeld"));
            // Switching the filter off and choosing the tenant again must show both accounts.
            controller.indexWithFilter(get("/accounts/filter"), false);
            controller.index_tenant(get("/accounts_tenant"), Tenant.getATenant().getId());
            list = contentAsString(controller.index(get("/accounts")));
            assertTrue(list.contains("Girokonto") && list.contains("Tagesgeld"));

            // The edit page saved unchanged but for its description keeps the credit limit.
            assertTrue(contentAsString(controller.view(get("/accounts/" + giro.getId()), giro.getId(), "ACCOUNT_LIST", null)).contains("Girokonto"));
            // Each field the edit page shows is copied with its current value, so the update
            // changes nothing but the description.
            String edit = contentAsString(controller.edit(get("/accounts/" + giro.getId() + "/edit"), giro.getId(), "ACCOUNT_LIST", null));
            Map<String, String> update = new HashMap<>();
            for (String field : new String[] {"bank", "name", "accountNumber", "bankCode", "iban", "bic", "currency", "creditLimit", "investmentAmount"}) {
                if (edit.contains("name=\"" + field + "\"")) {
                    update.put(field, inputValue(edit, field));
                }
            }
            // inputValue reads only <input> tags, so the bank and the payment-recording flag are
            // set by hand.
            update.put("bank", bank.getBankId().toString());
            update.put("allowPaymentRecording", "true");
            update.put("description", "Hauptkonto");
            Result updated = controller.update(post("/accounts/" + giro.getId(), update), giro.getId(), "DOMESTIC", "ACCOUNT_LIST");
            assertEquals(Helpers.SEE_OTHER, updated.status());
            // Reloaded so the assertions see what was stored, not the object loaded before the
            // update.
            giro = Account.findById(giro.getId());
            assertEquals("Hauptkonto", giro.getDescription());
            assertEquals(0, giro.getCreditLimit().compareTo(new java.math.BigDecimal("7500")));

            Account tagesgeld = DB.find(Account.class).where().eq("name", "Tagesgeld").findOne();
            // deleted with its open payment, as its question says; the open payments page still shows
            PaymentTemplatesTest.call(app, "POST", "/openpayments/create", OpenPaymentsTest.transfer(giro, "Lager AG",
                    "DE75512108001245126199", "45,60", "Miete"), r -> app.injector().instanceOf(OpenPayments.class).saveNewPayment(r, "SEPA_TRANSFER"));
            // and with its standing order and template, after which their pages still show
            Map<String, String> standing = OpenPaymentsTest.transfer(giro, "Lager AG", "DE75512108001245126199", "45,60", "Miete");
            // The standing order starts on the transfer's execution date and repeats monthly.
            standing.putAll(Map.of("firstExecution", standing.get("executionDate"), "executionInterval", "MONTHLY"));
            PaymentTemplatesTest.call(app, "POST", "/periodicpayments/create", standing,
                    r -> app.injector().instanceOf(PeriodicPayments.class).saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT"));
            standing.put("templateName", "Miete");
            PaymentTemplatesTest.call(app, "POST", "/paymenttemplates/create", standing, r -> app.injector().instanceOf(PaymentTemplates.class).create(r, "SEPA_TRANSFER"));
            // The question comes back as a completion stage; get() waits for the page.
            String single = contentAsString(controller.deleteSingleAccountQuestion(post("/accounts/" + giro.getId() + "/deleteQuestion", Map.of()), giro.getId())
                    .toCompletableFuture().get());
            assertTrue(single.contains("Girokonto") && !single.contains("Tagesgeld") && single.contains("1 open payments")
                    && single.contains("1 standing orders") && single.contains("1 payment templates"));
            // Both accounts, comma-separated, as the multi-delete question and the delete read
            // them.
            String ids = giro.getId() + "," + tagesgeld.getId();
            String question = contentAsString(controller.deleteQuestion(post("/accounts/deleteQuestion", Map.of("text", ids))).toCompletableFuture().get());
            assertTrue(question.contains("Girokonto") && question.contains("Tagesgeld"));
            assertEquals(Helpers.SEE_OTHER, controller.delete(post("/accounts/delete", Map.of("text", ids))).status());
            // Both accounts are gone, and no payment, standing order or template still refers to
            // Girokonto.
            assertNull(Account.findById(giro.getId()));
            assertNull(Account.findById(tagesgeld.getId()));
            assertEquals(0, de.businesslogics.banking.database.vo.OpenPayment.countByAccount(giro));
            assertEquals(0, de.businesslogics.banking.database.vo.PeriodicPayment.countByAccount(giro)
                    + de.businesslogics.banking.database.vo.PaymentTemplate.countByAccount(giro));
            // The pages of open payments, standing orders and templates still answer 200 after
            // those rows were deleted with the account.
            assertEquals(Helpers.OK, app.injector().instanceOf(OpenPayments.class)
                    .index(Installation.asUser(Helpers.fakeRequest("GET", "/openpayments"), "admin").build(), false).status());
            assertEquals(Helpers.OK, app.injector().instanceOf(PeriodicPayments.class)
                    .index(Installation.asUser(Helpers.fakeRequest("GET", "/periodicpayments"), "admin").build(), false).status());
            assertEquals(Helpers.OK, app.injector().instanceOf(PaymentTemplates.class).index(Installation.get("/paymenttemplates", "admin"), false).status());
            // Compte Paris was not in the list, so one account remains.
            assertFalse(DB.find(Account.class).findList().isEmpty());
        } finally {
            // Stopped in finally so a failed assertion does not leave the application running.
            Helpers.stop(app);
        }
    }
}
