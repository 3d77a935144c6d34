package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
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
import de.businesslogics.banking.database.vo.PaymentType;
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
        StringBuilder line = new StringBuilder(code).append('1').append(String.format("%-58s", name));
        while (line.length() < 139) line.append(' ');
        return line.append(String.format("%-11s", bic)).append(" 0000000000").toString();
    }

    /** The application with the sources of the daily jobs pointed at files in the test folder, set up, with an administrator. */
    static play.Application start(File root) throws Exception {
        File scl = new File(root, "scl.csv");
        Files.writeString(scl.toPath(), String.join("\n", "Gueltig ab / valid from: 01.12.2026",
                "BIC;Name;Service SCT;Service SDD;Service COR1;Service B2B;Service SCC",
                "COBADEFFXXX;Commerzbank;SCT;SDD;COR1;B2B;", "DEUTDEFFXXX;Deutsche Bank;SCT;SDD;COR1;B2B;",
                "BKAUATWWXXX;UniCredit Bank Austria;SCT;SDD;COR1;B2B;"));
        File rates = new File(root, "rates.xml");
        Files.writeString(rates.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\""
                + " xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\"><Cube><Cube time=\"2026-12-11\">"
                + "<Cube currency=\"USD\" rate=\"1.0850\"/><Cube currency=\"CHF\" rate=\"0.9400\"/></Cube></Cube></gesmes:Envelope>");
        play.Application app = new GuiceApplicationBuilder().in(root).configure(Map.of("bl.bicList.url", scl.toURI().toString(),
                "bl.exchangeRates.url", rates.toURI().toString())).build();
        Helpers.start(app);
        File workspace = Installation.setUp(app, root);
        LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
        File data = new File(workspace, "data");
        data.mkdirs();
        Files.writeString(new File(data, "blz.txt").toPath(), String.join("\r\n", blzLine("37040044", "Commerzbank", "COBADEFFXXX"),
                blzLine("50070010", "Deutsche Bank", "DEUTDEFFXXX"), blzLine("12030000", "Deutsche Kreditbank Berlin", "BYLADEM1001")) + "\r\n",
                java.nio.charset.StandardCharsets.ISO_8859_1);
        BLZCache.initialize(workspace, null);
        return app;
    }

    /** A bank of the first tenant with a ready bank user for the administrator and a giro and a savings account. */
    static Account[] bankWithAccounts() {
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Testbank");
        bank.setTenant(Tenant.getATenant());
        bank.save();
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

    static Http.Request get(String path) {
        return Installation.asUser(fakeRequest(GET, path), "admin").build();
    }

    static Http.Request json(String path, JsonNode body) {
        return Installation.asUser(fakeRequest(POST, path).bodyJson(body), "admin").build();
    }

    @Test
    public void lookUpsAnswerFromTheDirectoriesTheDailyJobsFetchAndTheStoredData() throws Exception {
        File root = Installation.newRoot();
        play.Application app = start(root);
        try {
            List<Throwable> failures = new ArrayList<>();
            new FetchBicListScheduler(failures::add).run();
            new FetchExchangeRatesScheduler(failures::add).run();
            assertTrue(failures.toString(), failures.isEmpty());
            assertEquals(3, io.ebean.DB.find(de.businesslogics.banking.database.vo.SclDirectory.class).findCount());
            assertEquals(0, new java.math.BigDecimal("1.0850").compareTo(io.ebean.DB.find(PaymentExchangeRate.class).where().eq("currencyCode", "USD").findOne().getExchangeRate()));
            assertEquals(java.sql.Date.valueOf("2026-12-11").getTime(), PaymentExchangeRate.getLatestExchangeRateDate().getTime());

            Account[] accounts = bankWithAccounts();
            SepaOriginatorData sepa = new SepaOriginatorData();
            sepa.setPaymentOriginator(originator(PaymentType.SEPA, "Muster GmbH", accounts[0]));
            sepa.setCreditorId("DE98ZZZ09999999999");
            sepa.save();
            originator(PaymentType.SEPA, "Andere AG", accounts[1]);
            recipient(PaymentType.SEPA, "Lieferant Eins", "DE02120300000000202051", "BYLADEM1001");
            recipient(PaymentType.SEPA, "Lieferant Zwei", "DE89370400440532013000", "COBADEFFXXX");
            recipient(PaymentType.DTAZV, "Lieferant Drei", "US12345", "CHASUS33");
            int tenantId = Tenant.getATenant().getId();

            Payments payments = app.injector().instanceOf(Payments.class);
            assertEquals("Commerzbank", contentAsString(payments.findBankFromBlz("37040044")));
            assertEquals("", contentAsString(payments.findBankFromBlz("99999999")));
            assertEquals("Deutsche Bank", contentAsString(payments.findBankFromBic("DEUTDEFFXXX")));
            assertEquals("", contentAsString(payments.findBankFromBic("NOTABIC")));
            String bics = contentAsString(payments.findBics("deutsche", null));
            assertEquals("DEUTDEFFXXX - Deutsche Bank", bics);
            assertEquals(2, contentAsString(payments.findBics("DEFF", "Sct")).split("\n").length);
            assertEquals("37040044 - Commerzbank", contentAsString(payments.findGermanBankcodes("3704")));
            assertEquals(3, contentAsString(payments.findGermanBankcodes("")).split("\n").length);
            assertEquals("Commerzbank", contentAsString(payments.bankNameForIban("DE89370400440532013000")));
            assertEquals("", contentAsString(payments.bankNameForIban("DE00999999990000000000")));

            JsonNode iban = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(get("/find/ibanAndBic"), "532013000", "37040044")));
            assertEquals("DE89370400440532013000", iban.get("recipientIban").asText());
            assertEquals("COBADEFFXXX", iban.get("recipientBic").asText());
            assertEquals("Commerzbank", iban.get("recipientBank").asText());
            assertEquals("", iban.get("recipientIbanError").asText());
            JsonNode unknownBank = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(get("/find/ibanAndBic"), "532013000", "99999999")));
            assertEquals("", unknownBank.get("recipientIban").asText());
            assertTrue(!unknownBank.get("recipientIbanError").asText().isEmpty());

            String originators = contentAsString(payments.findOriginators(get("/find/originators"), "", -1, "SEPA"));
            assertEquals(2, originators.split("\n").length);
            assertTrue(originators.startsWith("SEPA\tAndere AG\t"));
            assertTrue(originators.contains("SEPA\tMuster GmbH\tDE98ZZZ09999999999\t"));
            String recipients = contentAsString(payments.findRecipients(get("/find/recipients"), "Lieferant", tenantId, "SEPA"));
            assertEquals(2, recipients.split("\n").length);
            assertTrue(recipients.contains("\tSEPA\tLieferant Eins\tLieferant Eins\tDE02120300000000202051\tBYLADEM1001\t"));
            assertTrue(contentAsString(payments.findRecipientsAt(get("/find/recipientsAt"), "Drei", tenantId, "DTAZV")).contains("\tDTAZV\tLieferant Drei\t"));
            assertEquals("", contentAsString(payments.findRecipients(get("/find/recipients"), "Lieferant", tenantId, null)));
            assertEquals("532013000", contentAsString(payments.findDtazvCustomerNumberForOriginatorAccount(accounts[0].getId())));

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
}
