/*
 * Exercises the payments controllers over a started application whose daily jobs read local files
 * instead of remote sources. start writes a bank directory CSV, an exchange-rate XML and a bank
 * code file, points the configuration at them, sets up the installation and creates an
 * administrator. One test covers the look-ups: banks, BICs, bank codes, IBAN computation,
 * originators, recipients, currency conversion and discounts. Another enters each payment kind as
 * open payment, standing order or template, including refusals and print-outs, and a third imports
 * payment files, CSV rows and spreadsheet rows. Shared helpers build forms in the request's
 * locale, post them as the administrator, scrape error markers from pages and read saved payments
 * back.
 */
package controllers;

import static controllers.FetchScheduleTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.util.FetchBicListScheduler;
import controllers.util.FetchExchangeRatesScheduler;
import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentExchangeRate;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** The payment look-ups, the entry and saving of each payment kind, the imports, print-outs and the data fetched by the daily jobs. */
public class PaymentsTest {

    /** A line of the Bundesbank's bank code file (fixed columns: code, marker, name, BIC at 140). */
    private static String blzLine(String code, String name, String bic) {
        // Writes the code, then the marker 1, then the name padded to 58 characters, so an 8-digit
        // code gives 8 + 1 + 58 = 67 characters. Spaces then fill the line to 139 characters so
        // that the BIC, padded to 11, starts at the 140th column.
        StringBuilder line = new StringBuilder(code).append('1').append(String.format("%-58s", name));
        while (line.length() < 139) line.append(' ');
        return line.append(String.format("%-11s", bic)).append(" 0000000000").toString();
    }

    /** The application with the sources of the daily jobs pointed at files in the test folder, set up, with an administrator. */
    static play.Application start(File root) throws Exception {
        // The directory lists three BICs. The Austrian one offers only SCT, which later makes a
        // core direct debit to it fail.
        File scl = new File(root, "scl.csv");
        Files.writeString(scl.toPath(), String.join("\n", "Gueltig ab / valid from: 01.12.2026",
                "BIC;Name;Service SCT;Service SDD;Service COR1;Service B2B;Service SCC",
                "COBADEFFXXX;Commerzbank;SCT;SDD;COR1;B2B;", "DEUTDEFFXXX;Deutsche Bank;SCT;SDD;COR1;B2B;",
                "BKAUATWWXXX;UniCredit Bank Austria;SCT;;;;"));
        // The file holds two currencies, so the rate job stores two rows, and the time attribute
        // becomes the latest rate date.
        File rates = new File(root, "rates.xml");
        Files.writeString(rates.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\""
                + " xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\"><Cube><Cube time=\"2026-12-11\">"
                + "<Cube currency=\"USD\" rate=\"1.0850\"/><Cube currency=\"CHF\" rate=\"0.9400\"/></Cube></Cube></gesmes:Envelope>");
        // The job sources are given as file URIs pointing into the test folder, and in(root) makes
        // that folder the application's root.
        play.Application app = new GuiceApplicationBuilder().in(root).configure(Map.of("bl.bicList.url", scl.toURI().toString(),
                "bl.exchangeRates.url", rates.toURI().toString())).build();
        Helpers.start(app);
        File workspace = Installation.setUp(app, root);
        LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
        File data = new File(workspace, "data");
        data.mkdirs();
        // The bank code file is written with CRLF line ends in ISO-8859-1, before
        // BLZCache.initialize is called with the workspace. The later empty search returns exactly
        // its three banks.
        Files.writeString(new File(data, "blz.txt").toPath(), String.join("\r\n", blzLine("37040044", "Commerzbank", "COBADEFFXXX"),
                blzLine("50070010", "Deutsche Bank", "DEUTDEFFXXX"), blzLine("12030000", "Deutsche Kreditbank Berlin", "BYLADEM1001")) + "\r\n",
                java.nio.charset.StandardCharsets.ISO_8859_1);
        BLZCache.initialize(workspace, null);
        return app;
    }

    /** A bank of the first tenant with a ready bank user for the administrator and a giro and a savings account. */
    static Account[] bankWithAccounts() {
        BankSettings bank = Installation.bank("Testbank", Tenant.getATenant());
        BankUser bankUser = BankUser.createBankUser(bank, User.getUser("admin"));
        bankUser.setDefaultUser("ADMIN001");
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        Account giro = account(bank, "Girokonto", "DE89370400440532013000", "532013000");
        Account savings = account(bank, "Tagesgeld", "DE02120300000000202051", "202051");
        return new Account[] {giro, savings};
    }

    private static Account account(BankSettings bank, String name, String iban, String number) {
        Account account = new Account();
        account.setBank(bank);
        account.setName(name);
        account.setIban(iban);
        account.setBic("COBADEFFXXX");
        account.setCurrency("EUR");
        account.setGermanAccountNumber(number);
        // In a German IBAN the eight characters after the country code and check digits are the
        // bank code, and substring(4, 12) takes exactly these.
        account.setGermanBankCode(iban.substring(4, 12));
        account.save();
        return account;
    }

    static PaymentOriginator originator(PaymentType type, String name, Account account) throws Exception {
        PaymentOriginator originator = new PaymentOriginator();
        originator.setPaymentType(type);
        originator.setName(name);
        originator.setTenant(Tenant.getATenant());
        originator.setDefaultAccount(account);
        originator.save();
        return originator;
    }

    /**
     * The display name is set equal to the name, which is why the tab-separated look-up answers
     * show it twice.
     */
    static PaymentRecipient recipient(PaymentType type, String name, String account, String bankCode) {
        PaymentRecipient recipient = new PaymentRecipient();
        recipient.setPaymentType(type);
        recipient.setName(name);
        recipient.setDisplayName(name);
        recipient.setAccountNumber(account);
        recipient.setBankCode(bankCode);
        recipient.setTenant(Tenant.getATenant());
        io.ebean.DB.save(recipient);
        return recipient;
    }

    /**
     * A POST with a JSON body, signed in as admin, for the endpoints that read JSON.
     */
    static Http.Request json(String path, JsonNode body) {
        return Installation.asUser(fakeRequest(POST, path).bodyJson(body), "admin").build();
    }

    @Test
    public void lookUpsAnswerFromTheDirectoriesTheDailyJobsFetchAndTheStoredData() throws Exception {
        File root = Installation.newRoot();
        play.Application app = start(root);
        try {
            // the daily jobs run once when Setup starts them
            long until = System.currentTimeMillis() + 20000;
            while ((io.ebean.DB.find(de.businesslogics.banking.database.vo.SclDirectory.class).findCount() < 3
                    || io.ebean.DB.find(PaymentExchangeRate.class).findCount() < 2) && System.currentTimeMillis() < until) {
                Thread.sleep(100);
            }
            assertEquals(3, io.ebean.DB.find(de.businesslogics.banking.database.vo.SclDirectory.class).findCount());
            assertEquals(2, io.ebean.DB.find(PaymentExchangeRate.class).findCount());
            assertEquals(0, new java.math.BigDecimal("1.0850").compareTo(io.ebean.DB.find(PaymentExchangeRate.class).where().eq("currencyCode", "USD").findOne().getExchangeRate()));
            assertEquals(java.sql.Date.valueOf("2026-12-11").getTime(), PaymentExchangeRate.getLatestExchangeRateDate().getTime());
            // Both jobs are pointed at a file that does not exist. Each run reports exactly one
            // failure to the consumer, and the stored rows stay at 3 and 2.
            String source = FetchBicListScheduler.SOURCE;
            List<Throwable> failures = new ArrayList<>();
            FetchBicListScheduler.SOURCE = new File(root, "missing.csv").toURI().toString();
            FetchExchangeRatesScheduler.SOURCE = FetchBicListScheduler.SOURCE;
            new FetchBicListScheduler(failures::add).run();
            new FetchExchangeRatesScheduler(failures::add).run();
            FetchBicListScheduler.SOURCE = source;
            assertEquals(2, failures.size());
            assertEquals(3, io.ebean.DB.find(de.businesslogics.banking.database.vo.SclDirectory.class).findCount());
            assertEquals(2, io.ebean.DB.find(PaymentExchangeRate.class).findCount());
            // A rate keeps the decimals its source gives.
            Files.writeString(new File(root, "finer.xml").toPath(), "<Cube><Cube time=\"2026-12-11\"><Cube currency=\"CHF\" rate=\"0.940123\"/></Cube></Cube>");
            FetchExchangeRatesScheduler.SOURCE = new File(root, "finer.xml").toURI().toString();
            // Rerunning the rate job with a single CHF rate updates the one stored CHF row to all
            // six decimals.
            new FetchExchangeRatesScheduler(failures::add).run();
            assertEquals(0, new java.math.BigDecimal("0.940123").compareTo(io.ebean.DB.find(PaymentExchangeRate.class).where().eq("currencyCode", "CHF").findOne().getExchangeRate()));

            Account[] accounts = bankWithAccounts();
            SepaOriginatorData sepa = new SepaOriginatorData();
            // The first originator gets a creditor id through its SEPA data, and the second has
            // none.
            sepa.setPaymentOriginator(originator(PaymentType.SEPA, "Muster GmbH", accounts[0]));
            sepa.setCreditorId("DE98ZZZ09999999999");
            sepa.save();
            originator(PaymentType.SEPA, "Andere AG", accounts[1]);
            recipient(PaymentType.SEPA, "Lieferant Eins", "DE02120300000000202051", "BYLADEM1001");
            recipient(PaymentType.SEPA, "Lieferant Zwei", "DE89370400440532013000", "COBADEFFXXX");
            // A DTAZV recipient whose name also matches "Lieferant", so the SEPA searches below
            // prove the type filter.
            recipient(PaymentType.DTAZV, "Lieferant Drei", "US12345", "CHASUS33");
            int tenantId = Tenant.getATenant().getId();

            Payments payments = app.injector().instanceOf(Payments.class);
            // Unknown bank codes and BICs answer with an empty body.
            assertEquals("Commerzbank", contentAsString(payments.findBankFromBlz("37040044")));
            assertEquals("", contentAsString(payments.findBankFromBlz("99999999")));
            assertEquals("Deutsche Bank", contentAsString(payments.findBankFromBic("DEUTDEFFXXX")));
            assertEquals("", contentAsString(payments.findBankFromBic("NOTABIC")));
            String bics = contentAsString(payments.findBics("deutsche", null));
            assertEquals("DEUTDEFFXXX - Deutsche Bank", bics);
            // BIC search matches names case-insensitively, as "deutsche" finds the Deutsche Bank
            // entry, and the service filter also ignores case. With SCT, "bank" matches all three
            // directory rows and DEFF matches both German BICs. SDD drops the Austrian entry,
            // whose SDD column is empty.
            assertEquals(2, contentAsString(payments.findBics("DEFF", "Sct")).split("\n").length);
            assertEquals(3, contentAsString(payments.findBics("bank", "Sct")).split("\n").length);
            assertEquals("COBADEFFXXX - Commerzbank\nDEUTDEFFXXX - Deutsche Bank", contentAsString(payments.findBics("bank", "Sdd")));
            assertEquals("37040044 - Commerzbank", contentAsString(payments.findGermanBankcodes("3704")));
            // An empty search returns every entry of the bank code file, one per line.
            assertEquals(3, contentAsString(payments.findGermanBankcodes("")).split("\n").length);
            assertEquals("Commerzbank", contentAsString(payments.bankNameForIban("DE89370400440532013000")));
            assertEquals("", contentAsString(payments.bankNameForIban("DE00999999990000000000")));

            // From an account number and a bank code the IBAN is computed, with the BIC and the
            // bank name taken from the directories. An unknown bank code gives an empty IBAN and a
            // non-empty error text instead.
            JsonNode iban = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(get("/find/ibanAndBic"), "532013000", "37040044")));
            assertEquals("DE89370400440532013000", iban.get("recipientIban").asText());
            assertEquals("COBADEFFXXX", iban.get("recipientBic").asText());
            assertEquals("Commerzbank", iban.get("recipientBank").asText());
            assertEquals("", iban.get("recipientIbanError").asText());
            JsonNode unknownBank = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(get("/find/ibanAndBic"), "532013000", "99999999")));
            assertEquals("", unknownBank.get("recipientIban").asText());
            assertTrue(!unknownBank.get("recipientIbanError").asText().isEmpty());
            // Without a blz.txt in the workspace the directory of hbci4j-core answers.
            Files.delete(new File(de.businesslogics.banking.api.Util.WORKSPACEDIR, "data/blz.txt").toPath());
            // Clearing the cache forces a reload without the file. The bank code is still
            // answered, and the BIC for the IBAN is now COBADEFF370 rather than the XXX one from
            // the deleted file, which shows that the other directory is used.
            BLZCache.CACHE = null;
            assertEquals("37040044 - Commerzbank", contentAsString(payments.findGermanBankcodes("37040044")));
            assertEquals("COBADEFF370", contentAsString(app.injector().instanceOf(OpenPayments.class).getBicFromIban("DE89370400440532013000")));
            assertEquals("", contentAsString(payments.findBankFromBlz("99999999")));

            // An empty search gives both SEPA originators as tab-separated lines with Andere AG
            // first. The creditor id appears as the third field where one is stored.
            String originators = contentAsString(payments.findOriginators(get("/find/originators"), "", -1, "SEPA"));
            assertEquals(2, originators.split("\n").length);
            assertTrue(originators.startsWith("SEPA\tAndere AG\t"));
            assertTrue(originators.contains("SEPA\tMuster GmbH\tDE98ZZZ09999999999\t"));
            // "Lieferant" matches three recipients, but only the two SEPA ones come back. A null
            // type returns nothing at all.
            String recipients = contentAsString(payments.findRecipients(get("/find/recipients"), "Lieferant", tenantId, "SEPA"));
            assertEquals(2, recipients.split("\n").length);
            assertTrue(recipients.contains("\tSEPA\tLieferant Eins\tLieferant Eins\tDE02120300000000202051\tBYLADEM1001\t"));
            assertTrue(contentAsString(payments.findRecipientsAt(get("/find/recipientsAt"), "Drei", tenantId, "DTAZV")).contains("\tDTAZV\tLieferant Drei\t"));
            assertEquals("", contentAsString(payments.findRecipients(get("/find/recipients"), "Lieferant", tenantId, null)));
            // The DTAZV customer number of an originator account is the account's German account
            // number.
            assertEquals("532013000", contentAsString(payments.findDtazvCustomerNumberForOriginatorAccount(get("/payments/findDtazvCustomerNumberForOriginatorAccount"), accounts[0].getId())));
            // a user of no tenant learns nothing of the account
            User guest = new User();
            guest.setName("gast");
            guest.save();
            assertEquals("", contentAsString(payments.findDtazvCustomerNumberForOriginatorAccount(
                    Installation.get("/payments/findDtazvCustomerNumberForOriginatorAccount", "gast"), accounts[0].getId())));

            // The USD rate fetched earlier is 1.0850. Converting to EUR divides: 100 / 1.0850 =
            // 92.1658... is rounded to two places as 92.17, and 100 / 3 gives 33.33. Converting to
            // the foreign currency multiplies: 100.00 * 1.0850 = 108.50. A non-numeric amount is
            // answered with 400.
            JsonNode converted = Json.parse(contentAsString(payments.convertAmount(json("/payments/convertAmount", Json.newObject().put("amount", "100")
                    .put("conversionFactor", io.ebean.DB.find(PaymentExchangeRate.class).where().eq("currencyCode", "USD").findOne().getExchangeRate().toPlainString())
                    .put("convertToEur", "true")))));
            assertEquals("92.17", converted.get("convertedAmount").asText());
            JsonNode third = Json.parse(contentAsString(payments.convertAmount(json("/payments/convertAmount", Json.newObject().put("amount", "100")
                    .put("conversionFactor", "3").put("convertToEur", "true")))));
            assertEquals("33.33", third.get("convertedAmount").asText());
            JsonNode toForeign = Json.parse(contentAsString(payments.convertAmount(json("/payments/convertAmount", Json.newObject().put("amount", "100.00")
                    .put("conversionFactor", "1.0850").put("convertToEur", "false")))));
            assertEquals(0, new java.math.BigDecimal("108.50").compareTo(new java.math.BigDecimal(toForeign.get("convertedAmount").asText())));
            assertEquals(Helpers.BAD_REQUEST, payments.convertAmount(json("/payments/convertAmount", Json.newObject().put("amount", "x")
                    .put("conversionFactor", "3").put("convertToEur", "true"))).status());

            // A percentage above 100 is capped at the amount: 150 % of 200.00 gives a discount of
            // 200, not 300. With 3 %, the discounted amount is 200 - 6 = 194.
            JsonNode discount = Json.parse(contentAsString(payments.calculateDiscount(json("/find/calculateDiscount",
                    Json.newObject().put("amount", "200.00").put("discountPercentage", "150")))));
            assertEquals(0, new java.math.BigDecimal("200").compareTo(new java.math.BigDecimal(discount.get("discountAmount").asText())));
            JsonNode discount3 = Json.parse(contentAsString(payments.calculateDiscount(json("/find/calculateDiscount",
                    Json.newObject().put("amount", "200.00").put("discountPercentage", "3")))));
            assertEquals(0, new java.math.BigDecimal("194").compareTo(new java.math.BigDecimal(discount3.get("discountedAmount").asText())));
        } finally {
            Helpers.stop(app);
        }
    }
    /** The form fields of a payment as the page posts them, with the date and amount written in the request's language. */
    static Map<String, String> fields(play.Application app, Http.Request request, Object... pairs) {
        // pairs alternate field name and value, so an odd count fails with an index error. Dates
        // use the date-picker pattern and BigDecimals the number format of the locale MessagesApi
        // prefers for the request, so 150.25 is posted as 150,25 under German. Any other value
        // goes through String.valueOf, which turns ids into their decimal text.
        java.util.Locale locale = app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(request).lang().locale();
        Map<String, String> form = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            form.put((String) pairs[i], value instanceof java.util.Date d ? views.Utils.getJavaDatePickerFormat(locale).format(d)
                    : value instanceof java.math.BigDecimal b ? java.text.NumberFormat.getNumberInstance(locale).format(b) : String.valueOf(value));
        }
        return form;
    }

    static Result post(play.Application app, String path, Map<String, String> form, java.util.function.Function<Http.Request, Result> action) {
        // The form request is built by Installation.post as admin, and the action must answer with
        // a Result directly, not a CompletionStage.
        return action.apply(Installation.post(path, form, "admin"));
    }

    static java.util.Date inDays(int days) {
        // Today moved by the given number of days; a negative number gives a past date, as used
        // for the mandate sign date.
        return views.Utils.addToDate(new java.util.Date(), days);
    }

    /** Whether the page marks the input of the field invalid. */
    static boolean invalid(String page, String field) {
        // The id must come before is-invalid inside the same tag, since [^>]* cannot cross the
        // tag's end. A class attribute written before the id would therefore not match.
        return java.util.regex.Pattern.compile("<(input|select|textarea)[^>]*id=\"" + java.util.regex.Pattern.quote(field) + "\"[^>]*is-invalid").matcher(page).find();
    }

    /** The text of a PDF answer, read back with OpenPDF. */
    static String pdfText(play.Application app, Result result) throws Exception {
        assertEquals("application/pdf", result.contentType().orElse(""));
        return Installation.pdfText(app, result);
    }

    /** The error texts a page shows, for failure messages. */
    static String errors(String page) {
        // Takes each element whose id ends in -feedback, or that carries alert-danger, together
        // with the text up to the next tag, and joins them with " | ". A page without such
        // markers, or an empty page, gives an empty string.
        java.util.regex.Matcher errors = java.util.regex.Pattern.compile("(id=\"[^\"]*-feedback\"|alert-danger)[^>]*>([^<]*)").matcher(page);
        StringBuilder found = new StringBuilder();
        while (errors.find()) found.append(" | ").append(errors.group(0).trim());
        return found.toString();
    }

    /** Saves a new open payment of the kind from the form and returns it, with its payment file holding the text. */
    static de.businesslogics.banking.database.vo.OpenPayment saveOpen(play.Application app, OpenPayments controller, String pmtType,
            Map<String, String> form, String expected) {
        // Counting before and after proves that exactly one row was added, and the newest row by
        // id is taken as the saved payment.
        int before = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount();
        Result saved = post(app, "/openpayments/create", form, r -> controller.saveNewPayment(r, pmtType));
        // On a redirect the body is not read. On 200 the re-rendered form's errors become the
        // failure message.
        String page = saved.status() == Helpers.OK ? contentAsString(saved) : "";
        assertEquals(pmtType + errors(page), Helpers.SEE_OTHER, saved.status());
        de.businesslogics.banking.database.vo.OpenPayment payment = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class)
                .orderBy("id desc").setMaxRows(1).findOne();
        assertEquals(before + 1, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());
        assertEquals(pmtType, payment.getPmtType().name());
        // ISO-8859-1 maps every byte to one character, so the text search works on XML and on the
        // fixed-format files alike.
        String data = new String(payment.getPaymentData(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pmtType + ": " + data, data.contains(expected));
        try {
            // The stored bytes are parsed back by the handler for the payment's type, and amount
            // and currency must match the row. Any exception is reported as an assertion failure
            // naming the type.
            models.payments.PaymentHandler<?> readBack = models.payments.PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
            assertEquals(0, readBack.getAmount().compareTo(payment.getAmount()));
            assertEquals(payment.getAmountCurrency(), readBack.getCurrencyCode());
        } catch (Exception e) {
            throw new AssertionError(pmtType, e);
        }
        return payment;
    }

    @Test
    public void eachPaymentKindIsEnteredAndSavedAsOpenPaymentStandingOrderOrTemplate() throws Exception {
        File root = Installation.newRoot();
        play.Application app = start(root);
        try {
            Account[] accounts = bankWithAccounts();
            OpenPayments openPayments = app.injector().instanceOf(OpenPayments.class);
            Http.Request base = get("/openpayments/create");
            Map<String, String> transfer = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Lieferant Eins", "recipientAccount", "DE89370400440532013000", "recipientBankCode", "COBADEFFXXX",
                    "amount", new java.math.BigDecimal("150.25"), "executionDate", inDays(3), "purpose", "Rechnung 4711");
            Result saved = post(app, "/openpayments/create", transfer, r -> openPayments.saveNewPayment(r, "SEPA_TRANSFER"));
            // On failure, the returned page body becomes the message.
            assertEquals(contentAsString(saved), Helpers.SEE_OTHER, saved.status());
            de.businesslogics.banking.database.vo.OpenPayment payment = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findOne();
            assertEquals(0, new java.math.BigDecimal("150.25").compareTo(payment.getAmount()));
            assertEquals("Lieferant Eins", payment.getRecipient());
            // the EUR transfer page shows no currency: it stays a SEPA transfer (CCT), as do its standing order and template
            assertEquals(de.businesslogics.banking.database.vo.PaymentTransferType.PmtType.SEPA_TRANSFER, payment.getPmtType());
            String xml = new String(payment.getPaymentData(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("DE89370400440532013000") && xml.contains("Rechnung 4711") && xml.contains("pain.001"));

            // Dropping the amount and changing the IBAN's last digit, which breaks its check
            // digits, marks both fields. The form comes back with 200 and the count stays at one.
            Map<String, String> wrong = new java.util.HashMap<>(transfer);
            wrong.remove("amount");
            wrong.put("recipientAccount", "DE89370400440532013001");
            Result refused = post(app, "/openpayments/create", wrong, r -> openPayments.saveNewPayment(r, "SEPA_TRANSFER"));
            assertEquals(Helpers.OK, refused.status());
            String page = contentAsString(refused);
            assertTrue(page.contains("is-invalid"));
            assertTrue(invalid(page, "amount") && invalid(page, "recipientAccount"));
            assertEquals(1, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());
            // A recipient's town longer than 35 characters is refused, the field marked.
            Map<String, String> longTown = new java.util.HashMap<>(transfer);
            // The town name has 37 characters.
            longTown.putAll(Map.of("recipientTown", "Sankt Johann im Pongau an der Salzach", "recipientCountry", "AT"));
            Result tooLong = post(app, "/openpayments/create", longTown, r -> openPayments.saveNewPayment(r, "SEPA_TRANSFER"));
            assertTrue(tooLong.status() == Helpers.OK && invalid(contentAsString(tooLong), "recipientTown"));
            assertEquals(1, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());

            Map<String, String> standing = new java.util.HashMap<>(transfer);
            // The standing order adds a first execution date and a monthly interval to the
            // transfer fields.
            standing.putAll(fields(app, base, "firstExecution", inDays(5), "executionInterval", "MONTHLY"));
            PeriodicPayments periodicPayments = app.injector().instanceOf(PeriodicPayments.class);
            assertEquals(Helpers.SEE_OTHER, post(app, "/periodicpayments/create", standing,
                    r -> periodicPayments.saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT")).status());
            PeriodicPayment periodic = io.ebean.DB.find(PeriodicPayment.class).findOne();
            assertEquals(PeriodicPayment.ExecutionInterval.MONTHLY, periodic.getExecutionInterval());
            assertEquals(0, new java.math.BigDecimal("150.25").compareTo(periodic.getAmount()));
            assertEquals(payment.getPmtType(), periodic.getPmtType());
            Map<String, String> template = new java.util.HashMap<>(transfer);
            template.put("templateName", "Miete");
            PaymentTemplates templates = app.injector().instanceOf(PaymentTemplates.class);
            assertEquals(Helpers.SEE_OTHER, post(app, "/paymenttemplates/create", template, r -> templates.create(r, "SEPA_TRANSFER")).status());
            assertEquals("Lieferant Eins", io.ebean.DB.find(PaymentTemplate.class).where().eq("name", "Miete").findOne().getRecipient());
            assertEquals(payment.getPmtType(), io.ebean.DB.find(PaymentTemplate.class).where().eq("name", "Miete").findOne().getPmtType());
            // With an empty template name, the templateName field is marked invalid.
            template.put("templateName", "");
            assertTrue(invalid(contentAsString(post(app, "/paymenttemplates/create", template, r -> templates.create(r, "SEPA_TRANSFER"))), "templateName"));

            Payments payments = app.injector().instanceOf(Payments.class);
            // The action is called directly, so the 1 in the path plays no part and the id
            // argument selects the payment. The first request stores a quarterly standing order.
            // The second, with only a first execution, adds nothing, since the total stays at two:
            // the monthly and the quarterly one.
            post(app, "/payments/1/saveasperiodic", fields(app, base, "firstExecution", inDays(7), "nextExecution", inDays(7), "executionInterval", "QUARTERLY"),
                    r -> payments.saveAsPeriodicPayment(r, payment.getId(), "OPEN_TO_PERIODIC_PAYMENT"));
            assertEquals(1, io.ebean.DB.find(PeriodicPayment.class).where().eq("executionInterval", PeriodicPayment.ExecutionInterval.QUARTERLY).findCount());
            post(app, "/payments/1/saveasperiodic", fields(app, base, "firstExecution", inDays(7)),
                    r -> payments.saveAsPeriodicPayment(r, payment.getId(), "OPEN_TO_PERIODIC_PAYMENT"));
            assertEquals(2, io.ebean.DB.find(PeriodicPayment.class).findCount());
            // Saving as a template takes the template name from the text field and keeps the
            // payment's amount.
            post(app, "/payments/1/saveastemplate", Map.of("text", "Lieferant monatlich"), r -> payments.saveAsPaymentTemplate(r, payment.getId(), "OPEN_PAYMENT"));
            assertEquals(0, new java.math.BigDecimal("150.25").compareTo(
                    io.ebean.DB.find(PaymentTemplate.class).where().eq("name", "Lieferant monatlich").findOne().getAmount()));

            // Two signed payments under one send copy the open transfer's data and amount.
            // Converting one back adds one open payment, and converting both by comma list adds
            // two more: 1 + 1 + 2 = 4.
            de.businesslogics.banking.database.vo.Send send = new de.businesslogics.banking.database.vo.Send();
            send.setBank(accounts[0].getBank());
            send.setOriginalSendType("CCT");
            io.ebean.DB.save(send);
            List<Integer> signedIds = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                de.businesslogics.banking.database.vo.SignedPayment signed = new de.businesslogics.banking.database.vo.SignedPayment();
                signed.setSend(send);
                signed.setAccount(accounts[0]);
                signed.setPmtType(payment.getPmtType());
                signed.setPaymentData(payment.getPaymentData());
                signed.setAmount(payment.getAmount());
                signed.setAmountCurrency("EUR");
                signed.setRecipient("Lieferant Eins");
                signed.setManualPayment(true);
                signed.setSalaryPayment(false);
                io.ebean.DB.save(signed);
                signedIds.add(signed.getId());
            }
            payments.saveAsOpenPayment(get("/payments/saveAsOpenPayment"), signedIds.get(0), "SIGNED_PAYMENT");
            assertEquals(2, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());
            post(app, "/payments/saveasopen", Map.of("text", signedIds.get(0) + "," + signedIds.get(1)), r -> payments.saveAsOpenPayments(r, "SIGNED_PAYMENT"));
            assertEquals(4, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());
            // Keeps only the first transfer, so the stored-originator check starts from one open
            // payment.
            io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).where().ne("id", payment.getId()).delete();

            SepaOriginatorData stored = new SepaOriginatorData();
            stored.setPaymentOriginator(originator(PaymentType.SEPA, "Muster GmbH", accounts[0]));
            de.businesslogics.format.AddressData address = new de.businesslogics.format.AddressData();
            address.setStreetName("Hafenstrasse");
            address.setBuildingNumber("7");
            address.setPostCode("20457");
            address.setTownName("Hamburg");
            address.setCountry("DE");
            stored.setAddress(address);
            stored.save();
            // With originator recording switched off, the originatorName field carries the id of
            // the stored SEPA originator data, and the saved payment data then holds its street.
            // Recording is switched back on afterwards, so the following saves are unaffected.
            new de.businesslogics.banking.api.DatabasePreferenceStore(de.businesslogics.banking.database.vo.Preference.ApplicationId.PAYMENTS,
                    User.getUser("admin")).setValue(de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING, false);
            Map<String, String> chosen = new java.util.HashMap<>(transfer);
            chosen.put("originatorName", String.valueOf(stored.getId()));
            saveOpen(app, openPayments, "SEPA_TRANSFER", chosen, "Hafenstrasse");
            new de.businesslogics.banking.api.DatabasePreferenceStore(de.businesslogics.banking.database.vo.Preference.ApplicationId.PAYMENTS,
                    User.getUser("admin")).setValue(de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING, true);

            saveOpen(app, openPayments, "SEPA_URGENT_TRANSFER", transfer, "Rechnung 4711");
            saveOpen(app, openPayments, "SEPA_INSTANT_TRANSFER", transfer, "Rechnung 4711");
            // "remember recipient" with a typed recipient: the stored one is found and kept once
            Map<String, String> remembered = new java.util.HashMap<>(transfer);
            remembered.putAll(Map.of("recipientName", "Hansen Elektro GmbH", "rememberRecipient", "true"));
            for (int i = 0; i < 3; i++) {
                saveOpen(app, openPayments, "SEPA_TRANSFER", remembered, "Hansen Elektro GmbH");
            }
            // Three saves with "remember recipient" store the typed recipient only once.
            assertEquals(1, PaymentRecipient.findRecipientByName(PaymentType.SEPA, "Hansen Elektro GmbH", Tenant.getATenant()).size());
            Map<String, String> debit = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "creditorId", "DE98ZZZ09999999999", "recipientName", "Kunde Drei", "recipientAccount", "DE89370400440532013000",
                    "recipientBankCode", "COBADEFFXXX", "mandateReference", "MANDAT-17", "mandateSignDate", inDays(-30), "sequenceType", "RCUR",
                    "amount", new java.math.BigDecimal("49.90"), "currency", "EUR", "executionDate", inDays(10), "purpose", "Beitrag Dezember");
            // A recurring core direct debit with creditor id, mandate reference and a sign date 30
            // days back; the saved file must contain the mandate reference.
            saveOpen(app, openPayments, "SEPA_CORE_DIRECT_DEBIT", debit, "MANDAT-17");
            // The same debit sent to the Austrian BIC, whose directory row offers only SCT, is
            // refused at the bank code field with a message naming the BIC.
            Map<String, String> unreachable = new java.util.HashMap<>(debit);
            unreachable.putAll(Map.of("recipientAccount", "AT611904300234573201", "recipientBankCode", "BKAUATWWXXX"));
            String unreachablePage = contentAsString(post(app, "/openpayments/create", unreachable, r -> openPayments.saveNewPayment(r, "SEPA_CORE_DIRECT_DEBIT")));
            assertTrue(invalid(unreachablePage, "recipientBankCode") && unreachablePage.contains("The BIC BKAUATWWXXX does not take"));
            // Foreign transfers in USD: DTAZV with the recipient's street, town and country, MT101
            // without them. Each saved file must contain the checked text.
            Map<String, String> dtazv = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientStreet", "1 Main Street", "recipientTown", "New York", "recipientCountry", "US",
                    "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX", "amount", new java.math.BigDecimal("1200"),
                    "currency", "USD", "executionDate", inDays(3), "purpose", "Invoice 99", "feeType", "01");
            saveOpen(app, openPayments, "DTAZV_TRANSFER", dtazv, "Supplier Inc");
            Map<String, String> mt101 = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX",
                    "amount", new java.math.BigDecimal("800"), "currency", "USD", "executionDate", inDays(3), "purpose", "Invoice 100", "feeType", "SHA");
            saveOpen(app, openPayments, "MT101_TRANSFER", mt101, "Invoice 100");

            // The shipped fee types: the page lists them, U and L for 11/2026 are saved with both in the purpose, XX is refused.
            String taxPage = contentAsString(openPayments.newPayment(get("/openpayments/new"), "AUSTRIAN_TAX_PAYMENT"));
            assertTrue(taxPage.contains("U - Umsatzsteuer") && taxPage.contains("DZ - Zuschlag zum Dienstgeberbeitrag"));
            recipient(PaymentType.AUSTRIAN_TAX_OFFICE, "Finanzamt Wien", "AT611904300234573201", "BKAUATWWXXX");
            // The tax form nests fee lines inside date lines, named datelines[0].feelines[n]. The
            // fee amounts add up, 1250.00 + 310.40 = 1560.40, and the stored purpose holds the
            // period and each fee with its amount.
            Map<String, String> tax = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Finanzamt Wien", "recipientAccount", "AT611904300234573201", "recipientBankCode", "BKAUATWWXXX", "reference", "123456789", "currency", "EUR", "executionDate", inDays(3),
                    "datelines[0].datetype", "MONTH", "datelines[0].year", "2026", "datelines[0].month1", "11",
                    "datelines[0].feelines[0].feetype_MONTH", "U", "datelines[0].feelines[0].amount", new java.math.BigDecimal("1250.00"),
                    "datelines[0].feelines[1].feetype_MONTH", "L", "datelines[0].feelines[1].amount", new java.math.BigDecimal("310.40"));
            de.businesslogics.banking.database.vo.OpenPayment taxPayment = saveOpen(app, openPayments, "AUSTRIAN_TAX_PAYMENT", tax, "11/2026 U 1250.00 L 310.40");
            assertEquals(0, new java.math.BigDecimal("1560.40").compareTo(taxPayment.getAmount()));
            Map<String, String> unknownFee = new java.util.HashMap<>(tax);
            unknownFee.put("datelines[0].feelines[1].feetype_MONTH", "XX");
            String unknownFeePage = contentAsString(post(app, "/openpayments/create", unknownFee, r -> openPayments.saveNewPayment(r, "AUSTRIAN_TAX_PAYMENT")));
            assertTrue(errors(unknownFeePage), unknownFeePage.contains(app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(base).at("taxofficepayment.error.selectFeeType")));
            java.util.Locale locale = app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(base).lang().locale();
            // The same date line sent as JSON gives determineTaxPurpose a purpose whose text is
            // found in the saved payment's data. Switching the fee type to XX answers 204 with no
            // purpose.
            com.fasterxml.jackson.databind.node.ObjectNode dateline = Json.newObject();
            dateline.putObject("dateline").put("type", "MONTH").put("month1", "11").put("month2", "").put("quarter", "").put("year", "2026")
                    .put("date", views.Utils.getJavaDatePickerFormat(locale).format(new java.util.Date())).put("datelang", locale.getLanguage())
                    .putArray("feelines").addObject().put("feetype", "U").put("amount", "1250.00");
            com.fasterxml.jackson.databind.node.ObjectNode taxRequest = Json.newObject();
            taxRequest.putArray("datelines").add(dateline);
            String purpose = Json.parse(contentAsString(payments.determineTaxPurpose(json("/payments/determineTaxPurpose", taxRequest)))).get("purpose").asText();
            assertTrue(purpose, purpose.contains("U 1250.00") && new String(taxPayment.getPaymentData(), java.nio.charset.StandardCharsets.UTF_8).contains(purpose));
            ((com.fasterxml.jackson.databind.node.ObjectNode) dateline.get("dateline").get("feelines").get(0)).put("feetype", "XX");
            assertEquals(Helpers.NO_CONTENT, payments.determineTaxPurpose(json("/payments/determineTaxPurpose", taxRequest)).status());
            // The postbar form has no recipient name field, yet the saved row still gets a
            // recipient, and the data holds the address and postcode in its PB+ notation.
            Map<String, String> postbar = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "ultimateRecipient", "Max Muster", "address1", "Hauptstrasse 1", "plz", "1010", "purposePart", "Auszahlung", "payOffMode", "PayOffAnyPostOffice",
                    "amount", new java.math.BigDecimal("75"), "currency", "EUR", "executionDate", inDays(3));
            assertTrue(saveOpen(app, openPayments, "AUSTRIAN_POSTBAR_PAYMENT", postbar, "PB+A1:Hauptstrasse 1+PLZ:1010").getRecipient() != null);
            Map<String, String> foreign = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX", "recipientCountry", "US",
                    "recipientTown", "New York", "amount", new java.math.BigDecimal("500"), "currency", "USD", "executionDate", inDays(3),
                    "purpose", "Invoice 101", "feeType", "SHAR");
            saveOpen(app, openPayments, "AUSTRIAN_FOREIGN", foreign, "Invoice 101");

            List<de.businesslogics.banking.database.vo.OpenPayment> all = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findList();
            // Prints two selected payments into one PDF. Spaces are removed before the IBAN
            // checks, so the IBANs match however the PDF spaces them. The tax amount shows in
            // German number format.
            Result printed = payments.print(Installation.post("/payments/print", Map.of("text",
                    all.get(0).getId() + "," + taxPayment.getId()), "admin"), "OPEN_PAYMENT").toCompletableFuture().get();
            String text = pdfText(app, printed);
            assertTrue(text, text.contains("Lieferant Eins") && text.replace(" ", "").contains("DE89370400440532013000") && text.contains("Finanzamt Wien")
                    && text.replace(" ", "").contains("AT611904300234573201") && text.contains("Rechnung 4711") && text.contains("1.560,40"));
            // printPayment prints only the one payment it is given, and an empty selection is
            // answered with 404.
            Result one = payments.printPayment(Installation.asUser(fakeRequest(POST, "/payments/1/print"), "admin").build(), taxPayment.getId(),
                    "OPEN_PAYMENT").toCompletableFuture().get();
            String oneText = pdfText(app, one);
            assertTrue(oneText, oneText.contains("Finanzamt Wien") && !oneText.contains("Lieferant Eins"));
            assertEquals(Helpers.NOT_FOUND, payments.print(Installation.post("/payments/print", Map.of("text", ""), "admin"), "OPEN_PAYMENT").toCompletableFuture().get().status());
        } finally {
            Helpers.stop(app);
        }
    }
    /** A multipart request of the import page with the file under import_payment_file. */
    static Http.Request upload(play.Application app, Map<String, String> form, File file) {
        // The file part needs a Play TemporaryFile, so the file is copied into one made by the
        // application's creator, with IO errors rethrown unchecked. Each form field becomes a
        // one-value array, as multipart data expects, and the request asks for German.
        play.libs.Files.TemporaryFileCreator creator = app.injector().instanceOf(play.libs.Files.TemporaryFileCreator.class);
        play.libs.Files.TemporaryFile temporary = creator.create("import", ".dat");
        try {
            Files.copy(file.toPath(), temporary.path(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Map<String, String[]> data = new java.util.HashMap<>();
        form.forEach((k, v) -> data.put(k, new String[] {v}));
        List<Http.MultipartFormData.FilePart> files = List.of(new Http.MultipartFormData.FilePart<>("import_payment_file", file.getName(),
                "application/octet-stream", temporary, file.length()));
        return Installation.asUser(fakeRequest(POST, "/payments/import").header("Accept-Language", "de").bodyMultipart(data, files), "admin").build();
    }

    /**
     * One credit transfer element of a pain.001 file, with a EUR amount, BIC, name, IBAN and an
     * unstructured purpose.
     */
    private static String transaction(String name, String iban, String bic, String amount, String purpose) {
        return "<CdtTrfTxInf><PmtId><EndToEndId>NOTPROVIDED</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"EUR\">" + amount + "</InstdAmt></Amt>"
                + "<CdtrAgt><FinInstnId><BIC>" + bic + "</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>" + name + "</Nm></Cdtr>"
                + "<CdtrAcct><Id><IBAN>" + iban + "</IBAN></Id></CdtrAcct><RmtInf><Ustrd>" + purpose + "</Ustrd></RmtInf></CdtTrfTxInf>";
    }

    /** The column assignment step of the CSV import for the file kept under the id, as the mapping page posts it. */
    static Result importCsv(Payments payments, int bankId, String fileId, Map<String, String> columns) throws Exception {
        // The positional arguments fix the context, the bank, the SEPA transfer type and the
        // encoding. The file id is scraped from a link on the mapping page in its URL-encoded
        // form, so it is decoded first.
        return payments.importCsvPayment(Installation.asUser(fakeRequest(POST, "/payments/import/csv").header("Accept-Language", "de").bodyForm(columns), "admin").build(),
                "OPEN_PAYMENT", bankId, "SEPA_TRANSFER", null, null, null, null, null, null, false, false, -1,
                java.net.URLDecoder.decode(fileId, java.nio.charset.StandardCharsets.UTF_8), "UTF-8").toCompletableFuture().get();
    }

    @Test
    public void paymentFilesAndCsvRowsAreImportedAsOpenPayments() throws Exception {
        File root = Installation.newRoot();
        play.Application app = start(root);
        try {
            Account[] accounts = bankWithAccounts();
            int bankId = accounts[0].getBank().getBankId();
            Payments payments = app.injector().instanceOf(Payments.class);
            OpenPayments openPayments = app.injector().instanceOf(OpenPayments.class);
            // The import page must offer the file input.
            Result page = payments.importForm(get("/payments/import"), "OPEN_PAYMENT");
            assertEquals(Helpers.OK, page.status());
            assertTrue(contentAsString(page).contains("import_payment_file"));

            File pain = new File(root, "two.xml");
            // The file declares two transactions with a control sum of 350.00 (100.00 + 250.00)
            // and an execution date three days ahead of today.
            Files.writeString(pain.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">"
                    + "<CstmrCdtTrfInitn><GrpHdr><MsgId>IMPORT-1</MsgId><CreDtTm>2026-12-14T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs><CtrlSum>350.00</CtrlSum>"
                    + "<InitgPty><Nm>Muster GmbH</Nm></InitgPty></GrpHdr><PmtInf><PmtInfId>P1</PmtInfId><PmtMtd>TRF</PmtMtd><NbOfTxs>2</NbOfTxs>"
                    + "<CtrlSum>350.00</CtrlSum><PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl></PmtTpInf><ReqdExctnDt>" + java.time.LocalDate.now().plusDays(3)
                    + "</ReqdExctnDt><Dbtr><Nm>Muster GmbH</Nm></Dbtr><DbtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></DbtrAcct>"
                    + "<DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><ChrgBr>SLEV</ChrgBr>"
                    + transaction("Lieferant Eins", "DE02120300000000202051", "BYLADEM1001", "100.00", "Rechnung 1")
                    + transaction("Lieferant Zwei", "DE89370400440532013000", "COBADEFFXXX", "250.00", "Rechnung 2")
                    + "</PmtInf></CstmrCdtTrfInitn></Document>");
            Result imported = payments.importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "SEPA",
                    "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(bankId)), pain)).toCompletableFuture().get();
            // The flash data becomes the failure message.
            assertEquals(imported.flash().data().toString(), Helpers.SEE_OTHER, imported.status());
            List<de.businesslogics.banking.database.vo.OpenPayment> open = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class)
                    .orderBy("amount").findList();
            assertEquals(imported.flash().data().toString(), 2, open.size());
            // Ordered by amount, the 100.00 transfer to Lieferant Eins comes first.
            assertEquals("Lieferant Eins", open.get(0).getRecipient());
            assertEquals(0, new java.math.BigDecimal("250").compareTo(open.get(1).getAmount()));

            File broken = new File(root, "broken.xml");
            Files.writeString(broken.toPath(), "<Document><nothing/></Document>");
            // A document without payment content gives a warning flash and no success flash, and
            // adds no rows.
            Result refusedFile = payments.importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "SEPA",
                    "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(bankId)), broken)).toCompletableFuture().get();
            assertTrue(refusedFile.flash().data().toString(), refusedFile.flash().data().containsKey("warning") && !refusedFile.flash().data().containsKey("success"));
            assertEquals(2, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).findCount());

            Http.Request base = get("/openpayments/create");
            Map<String, String> dtazv = fields(app, base, "originatorAccountId", accounts[0].getId(), "originatorName", "Muster GmbH",
                    "recipientName", "Supplier Inc", "recipientStreet", "1 Main Street", "recipientTown", "New York", "recipientCountry", "US",
                    "recipientAccount", "123456789", "recipientBankCode", "CHASUS33XXX", "amount", new java.math.BigDecimal("1200"),
                    "currency", "USD", "executionDate", inDays(3), "purpose", "Invoice 99", "feeType", "01");
            // The DTAZV file written for a saved payment is imported again, giving two payments to
            // that recipient.
            byte[] dtazvFile = saveOpen(app, openPayments, "DTAZV_TRANSFER", dtazv, "Supplier Inc").getPaymentData();
            File azv = new File(root, "payment.dtazv");
            Files.write(azv.toPath(), dtazvFile);
            Result azvImported = payments.importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "DTAZV",
                    "pmtTypeName", "DTAZV_TRANSFER", "bankId", String.valueOf(bankId)), azv)).toCompletableFuture().get();
            assertEquals(Helpers.SEE_OTHER, azvImported.status());
            assertEquals(2, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).where().eq("recipient", "Supplier Inc").findCount());

            File csv = new File(root, "payments.csv");
            // The third row has no amount.
            Files.writeString(csv.toPath(), "Empfaenger;IBAN;Betrag;Zweck\nKunde A;DE02120300000000202051;10,50;Gutschrift A\n"
                    + "Kunde B;DE89370400440532013000;20,00;Gutschrift B\nKunde C;DE89370400440532013000;;Gutschrift C\n");
            Result mapping = payments.importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "CSV_FILE",
                    "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(bankId), "encoding", "UTF-8"), csv)).toCompletableFuture().get();
            String mappingPage = contentAsString(mapping);
            assertEquals(Helpers.OK, mapping.status());
            // The mapping page links to the kept upload by fileId, and its preview shows every
            // row, the faulty one included.
            java.util.regex.Matcher fileId = java.util.regex.Pattern.compile("fileId=([^&\"]+)").matcher(mappingPage);
            assertTrue(mappingPage, fileId.find());
            assertTrue(mappingPage.contains("Kunde C"));
            // Columns are picked by index, the originator account and name are fixed values, and
            // numbers are read in German format.
            Map<String, String> columns = new java.util.HashMap<>(Map.of("hasHeadline", "true", "numberFormat", "de", "originatorAccount_fix",
                    "DE89370400440532013000", "originatorName_fix", "Muster GmbH", "recipientName", "0", "recipientAccount", "1", "amount", "2", "purpose", "3"));
            // The empty amount makes the whole import fail with an alert, and none of the rows is
            // stored, not even the two valid ones.
            Result refused = importCsv(payments, bankId, fileId.group(1), columns);
            assertEquals(Helpers.OK, refused.status());
            assertTrue(contentAsString(refused).contains("alert-danger\" role=\"alert\""));
            assertEquals(0, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).where().like("recipient", "Kunde%").findCount());
            File excel = new File(root, "payments.xlsx");
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                    java.io.OutputStream out = Files.newOutputStream(excel.toPath())) {
                org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet();
                // Row 0 holds the headings. The amounts in rows 1 and 2 are then overwritten as
                // numeric cells.
                String[][] cells = {{"Empfaenger", "IBAN", "Betrag", "Zweck"}, {"Kunde A", "DE02120300000000202051", "1875.40", "Gutschrift A"},
                        {"Kunde B", "DE89370400440532013000", "642.10", "Gutschrift B"}};
                for (int r = 0; r < cells.length; r++) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                    for (int c = 0; c < cells[r].length; c++) row.createCell(c).setCellValue(cells[r][c]);
                    // the amounts as numeric cells, read with the column page's preselected "de" whatever the server's locale
                    if (r > 0) row.getCell(2).setCellValue(Double.parseDouble(cells[r][2]));
                }
                workbook.write(out);
            }
            // The default locale is US only while the spreadsheet upload runs and is restored in
            // finally; the amounts still come out the same.
            java.util.Locale serverLocale = java.util.Locale.getDefault();
            java.util.Locale.setDefault(java.util.Locale.US);
            try {
                mapping = payments.importPayment(upload(app, Map.of("paymentContextTypeName", "OPEN_PAYMENT", "fileFormat", "CSV_FILE",
                        "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(bankId)), excel)).toCompletableFuture().get();
            } finally {
                java.util.Locale.setDefault(serverLocale);
            }
            fileId = java.util.regex.Pattern.compile("fileId=([^&\"]+)").matcher(contentAsString(mapping));
            assertTrue(fileId.find());
            // With two valid rows the import redirects, and ordered by recipient, Kunde A has
            // 1875.40 and Kunde B has 642.10.
            Result done = importCsv(payments, bankId, fileId.group(1), columns);
            assertEquals(contentAsString(done), Helpers.SEE_OTHER, done.status());
            List<de.businesslogics.banking.database.vo.OpenPayment> rows = io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class)
                    .where().like("recipient", "Kunde%").orderBy("recipient").findList();
            assertEquals(2, rows.size());
            assertEquals(0, new java.math.BigDecimal("1875.40").compareTo(rows.get(0).getAmount()));
            assertEquals(0, new java.math.BigDecimal("642.10").compareTo(rows.get(1).getAmount()));
            assertEquals("Kunde B", rows.get(1).getRecipient());
            // with the number format "en" the numeric cells give the same amounts
            fileId = java.util.regex.Pattern.compile("fileId=([^&\"]+)").matcher(contentAsString(payments.importPayment(upload(app, Map.of("paymentContextTypeName",
                    "OPEN_PAYMENT", "fileFormat", "CSV_FILE", "pmtTypeName", "SEPA_TRANSFER", "bankId", String.valueOf(bankId)), excel)).toCompletableFuture().get()));
            assertTrue(fileId.find());
            // Reading the same upload with "en" stores two more rows with the same amounts, so
            // four rows carry them.
            columns.put("numberFormat", "en");
            assertEquals(Helpers.SEE_OTHER, importCsv(payments, bankId, fileId.group(1), columns).status());
            assertEquals(4, io.ebean.DB.find(de.businesslogics.banking.database.vo.OpenPayment.class).where().like("recipient", "Kunde%")
                    .in("amount", new java.math.BigDecimal("1875.40"), new java.math.BigDecimal("642.10")).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
