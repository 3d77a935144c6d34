/*
 * Tests the sync with the mobile app on a started application with an admin and three banks, each
 * with its own bank user and RSA key. The second bank gets a different customer and an account
 * permission for its bank user. A wrong password gives 400 and no codes. With the right one, each
 * of the two chosen banks gets a QR link; each link's encoded text must render as a PNG and
 * decrypt to JSON naming the bank, user and customer. These entries are then posted to the app
 * login, which must accept them and report the second bank's account permission.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.ApOverwrite;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

/** The synchronisation with the mobile app: its start page, the password check, and the QR codes the app logs in with. */
public class AppSyncTest {

    /**
     * Saves a bank with customer CUST01, a bank user of the given user with the given EBICS user,
     * and an encoded 2048-bit RSA private key as its encryption key.
     */
    private static BankUser bankUser(User user, String name, String ebicsUser) throws Exception {
        BankSettings bank = new BankSettings();
        bank.setDisplayName(name);
        bank.setCustomerId("CUST01");
        bank.save();
        BankUser bankUser = BankUser.createBankUser(bank, user);
        bankUser.setDefaultUser(ebicsUser);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        bankUser.setEncrKey(generator.generateKeyPair().getPrivate().getEncoded());
        bankUser.save();
        return bankUser;
    }

    @Test
    public void syncShowsACodePerChosenBankThatTheAppLogsInWith() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankUser first = bankUser(admin, "Bank A", "USER01");
            BankUser second = bankUser(admin, "Bank B", "USER02");
            // The banks have different customers: the app logs in with each bank's own, and gets the second bank's account permission.
            second.getBank().setCustomerId("CUST02");
            second.getBank().save();
            Account account = new Account();
            account.setBank(second.getBank());
            account.setName("Girokonto B");
            account.setIban("DE02120300000000202051");
            account.setCurrency("EUR");
            account.save();
            // Links the second bank's user to the account, which the app login reports back as an
            // account permission.
            ApOverwrite permission = new ApOverwrite();
            permission.setBankUser(second);
            permission.setAccount(account);
            io.ebean.DB.save(permission);
            // A third bank that is never chosen, so exactly two codes must appear.
            bankUser(admin, "Bank C", "USER03");
            AppSync controller = app.injector().instanceOf(AppSync.class);

            String start = contentAsString(controller.start(Installation.get("/appsync", "admin")));
            // The start page offers a checkbox named bank_ plus the bank id for each bank.
            assertTrue(start.contains("name=\"bank_" + first.getBank().getBankId() + "\""));
            assertTrue(start.contains("name=\"bank_" + second.getBank().getBankId() + "\""));

            Map<String, String> form = Map.of("password", "falsch", "bank_" + first.getBank().getBankId(), "true");
            Result wrong = controller.execute(Installation.post("/appsync", form, "admin"));
            // A wrong password answers 400 and the page contains no QR link.
            assertEquals(400, wrong.status());
            assertFalse(contentAsString(wrong).contains("/appsync/qr"));

            form = Map.of("password", "Geheim-2026!x", "bank_" + first.getBank().getBankId(), "true",
                    "bank_" + second.getBank().getBankId(), "true");
            Result synced = controller.execute(Installation.post("/appsync", form, "admin"));
            assertEquals(200, synced.status());
            // Captures each link's toEncode parameter, up to the next quote or ampersand, still
            // URL-encoded.
            Matcher codes = Pattern.compile("/appsync/qr\\?toEncode=([^\"&]+)").matcher(contentAsString(synced));
            List<JsonNode> banks = new ArrayList<>();
            while (codes.find()) {
                // Each decoded parameter must render as a PNG through the authenticator's QR
                // endpoint.
                assertEquals("image/png", app.injector().instanceOf(Authenticator.class).qrCode(URLDecoder.decode(codes.group(1), StandardCharsets.UTF_8)).contentType().get());
                banks.add(Json.parse(AppSync.decryptFromPage(URLDecoder.decode(codes.group(1), StandardCharsets.UTF_8))));
            }
            // Only the two chosen banks, in the order A then B, as the assertions below expect.
            assertEquals(2, banks.size());
            assertEquals("USER01", banks.get(0).get("user").asText());
            assertEquals("CUST01", banks.get(0).get("customer").asText());
            assertEquals(second.getBank().getBankId().intValue(), banks.get(1).get("id").asInt());

            // The decrypted bank entries are sent back unchanged as the banks array of the app
            // login.
            ObjectNode login = Json.newObject();
            ArrayNode array = login.putArray("banks");
            banks.forEach(array::add);
            Result app1 = app.injector().instanceOf(Logins.class).loginWithApp(fakeRequest(POST, "/").bodyJson(login).build());
            JsonNode answer = Json.parse(contentAsString(app1));
            assertEquals("user_ok", answer.get("result").asText());
            // The permission's bank is the second bank, whose entry carries customer CUST02.
            assertEquals(second.getBank().getBankId().intValue(), answer.get("account_permissions").get(0).get("bank").asInt());
        } finally {
            Helpers.stop(app);
        }
    }
}
