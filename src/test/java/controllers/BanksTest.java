/*
 * Drives banks and their EBICS bank users through the Banks, BankDetails and UserSetup controllers
 * against StandInBank, which keeps its keys, subscribers and order log in folders read back here.
 * One admin owns both bank accesses, and their states move CREATED, READY, LOCKED and READY again,
 * so the steps depend on the order they run in. Besides the page results, the tests check database
 * rows, the INI letter's PDF text and the files StandInBank wrote. formOf rebuilds the values an
 * edit page would post, so a save can change a few fields and keep the rest.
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

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.CMBank;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Banks and their EBICS bank users set up through the pages: two banks created, the bank user
 * initialised up to ready at the stand-in bank (keys, INI and HIA, INI letter, bank keys),
 * changed bank keys accepted, the bank access locked and initialised again, a bank deleted after
 * its question page; and the setup pages of a new user.
 */
public class BanksTest {

    /**
     * The admin's password, asked again by INI, lock, re-INI and the new user's setup.
     */
    private static final String PASSWORD = "Geheim-2026!x";

    /**
     * The first tenant the admin sees owns the bank; "users[<admin id>]" gives the admin a bank
     * access, and "startIni" is what sends the first create on to the INI page.
     */
    private static Map<String, String> bankForm(User admin, String name, String hostId, String version) {
        Map<String, String> form = new HashMap<>(Map.of("tenantId", admin.getVisibleTenants().getFirst().getId().toString(),
                "bankname", name, "url", "https://localhost/ebics", "hostId", hostId, "customerId", "KUNDE1",
                "protocolVersion", version, "icon", "bank.png", "countryCode", "DE", "startIni", "true"));
        form.put("users[" + admin.getId() + "]", "true");
        return form;
    }

    /** What a page's form posts unchanged: its enabled inputs (check boxes when checked) and each select's chosen option. */
    static Map<String, String> formOf(String page) {
        // Regular expressions over the HTML: attributes must be in double quotes and have a space
        // before their name.
        Map<String, String> form = new HashMap<>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(page);
        while (input.find()) {
            String tag = input.group(1);
            // Inputs without a name, disabled ones and unchecked check boxes are skipped as a
            // browser would; an input without a value posts an empty string, and a later input of
            // the same name replaces an earlier one.
            if (attribute(tag, "name") != null && !tag.contains(" disabled") && (!tag.contains("type=\"checkbox\"") || tag.contains("checked"))) {
                form.put(attribute(tag, "name"), Objects.requireNonNullElse(attribute(tag, "value"), ""));
            }
        }
        // (?s) lets a select's options span several lines.
        Matcher select = Pattern.compile("(?s)<select([^>]*)>(.*?)</select>").matcher(page);
        while (select.find()) {
            Matcher option = Pattern.compile("<option([^>]*)>").matcher(select.group(2));
            while (option.find()) {
                // The first option is taken until a selected one replaces it: for options "a" and
                // "b" with "b" selected, "a" is put and then replaced by "b"; with none selected
                // "a" stays.
                if (option.group(1).contains("selected") || !form.containsKey(attribute(select.group(1), "name"))) {
                    form.put(attribute(select.group(1), "name"), attribute(option.group(1), "value"));
                }
            }
        }
        return form;
    }

    private static String attribute(String tag, String name) {
        // The leading space keeps "name" from matching inside another attribute such as
        // "data-name"; the first match wins.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String hash(BankSettings bank, String version) throws Exception {
        // StandInBank keeps the bank's public key of each version as DER under bankkeys; it is
        // decoded as an X.509 RSA key and hashed with EbicsWorker.keyHash, the hash the key page
        // and the expected digest show.
        byte[] key = Files.readAllBytes(StandInBank.folder(bank).resolve("bankkeys").resolve(version + ".der"));
        return EbicsWorker.keyHash(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
    }

    @Test
    public void banksAreCreatedInitialisedLockedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            // Sets up the installation before the admin is created; the following controllers come
            // from the same injector.
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", PASSWORD);
            Banks banks = app.injector().instanceOf(Banks.class);
            BankDetails details = app.injector().instanceOf(BankDetails.class);
            UserSetup setup = app.injector().instanceOf(UserSetup.class);

            // the licence gives no bank data: the new-bank page opens empty
            Result fromLicense = banks.createBankFromLicense(get("/banks/fromlicense"));
            // OK and the form posting to /banks/create show the new-bank page opened empty.
            assertEquals(Helpers.OK, fromLicense.status());
            assertTrue(contentAsString(fromLicense).contains("action=\"/banks/create\""));

            // a bank without host id and one with a version the bank does not speak are refused
            Result noHost = banks.create(post("/banks/create", bankForm(admin, "Hausbank", "", "H005")));
            assertEquals(Helpers.BAD_REQUEST, noHost.status());
            assertTrue(contentAsString(noHost).contains("is-invalid"));
            // The refusal names the missing fields and shows no exception class name.
            assertTrue(contentAsString(noHost).contains("EBICS URL and host ID are required")
                    && !contentAsString(noHost).contains("IOException"));
            // H003 is refused where H005 and H004 are accepted below; the empty bank list
            // afterwards shows neither refused bank was stored.
            assertEquals(Helpers.BAD_REQUEST, banks.create(post("/banks/create", bankForm(admin, "Hausbank", "HOSTA", "H003"))).status());
            assertTrue(BankSettings.findBanksForTenants(admin.getVisibleTenants()).isEmpty());

            // Only this first bank sends the user on to the INI page.
            Result first = banks.create(post("/banks/create", bankForm(admin, "Hausbank", "HOSTA", "H005")));
            assertEquals("/newUserIni", first.redirectLocation().orElseThrow());
            Map<String, String> second = bankForm(admin, "Sparkasse", "HOSTB", "H004");
            // An expected hash that differs from the bank's real key; the second bank's keys are
            // therefore put to the user after INI instead of accepted.
            second.put("e002Hash", "AB12");
            assertEquals(Helpers.SEE_OTHER, banks.create(post("/banks/create", second)).status());
            List<BankSettings> created = BankSettings.findBanksForTenants(admin.getVisibleTenants());
            assertEquals(2, created.size());
            // Index 0 and 1 rely on findBanksForTenants returning the banks in the order they were
            // created.
            BankSettings hausbank = created.get(0);
            BankSettings sparkasse = created.get(1);
            assertEquals("HOSTA", hausbank.getHostId());
            assertEquals("H004", sparkasse.getProtocolVersion());
            BankUser hausUser = BankUser.findBankUser(hausbank, admin);
            BankUser sparUser = BankUser.findBankUser(sparkasse, admin);
            assertEquals(BankUser.UserState.CREATED, hausUser.getState());

            // the INI page asks for a user id per bank access and offers the keys of the re-INI page
            // (4096 bits, A006); a wrong password initialises nothing
            String iniPage = contentAsString(setup.newUserIni(get("/newUserIni")));
            // One user id field per bank access, named after the bank user's id.
            assertTrue(iniPage.contains("userId[" + hausUser.getId() + "]") && iniPage.contains("userId[" + sparUser.getId() + "]"));
            assertTrue(iniPage.contains("name=\"sigKeyLength\" value=\"4096\"") && iniPage.contains("name=\"authKeyLength\" value=\"4096\"")
                    && iniPage.contains("name=\"encKeyLength\" value=\"4096\"") && iniPage.contains("value=\"A006\" selected"));
            // a user made on the user page with an EBICS user id at a bank finds it filled in
            app.injector().instanceOf(Users.class).saveNew(post("/users/new", Map.of("name", "bert", "password", PASSWORD,
                    "confirmPassword", PASSWORD, "banks[" + sparkasse.getBankId() + "]", "true",
                    "subscriberIDs[" + sparkasse.getBankId() + "]", "USER3")), sparkasse.getTenant().getId().toString());
            // bert was made with a bank at the second bank and the EBICS user id USER3, which his
            // INI page has to show filled in.
            BankUser bertUser = BankUser.findBankUser(sparkasse, User.getUser("bert"));
            assertTrue(contentAsString(setup.newUserIni(Installation.get("/newUserIni", "bert")))
                    .contains("name=\"userId[" + bertUser.getId() + "]\" value=\"USER3\""));
            // A full INI form except for a wrong password; the first bank gets USER1, the second
            // USER2.
            Map<String, String> ini = new HashMap<>(Map.of("password", "falsch", "signatureVersion", "A006",
                    "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048",
                    "userId[" + hausUser.getId() + "]", "USER1", "userId[" + sparUser.getId() + "]", "USER2"));
            Result wrong = setup.doNewUserIni(post("/newUserIni", ini));
            assertEquals(Helpers.BAD_REQUEST, wrong.status());
            assertTrue(contentAsString(wrong).contains("is-invalid"));
            // No user id was stored, so the wrong password stopped the INI before anything was
            // saved.
            assertNull(BankUser.findById(hausUser.getId()).getDefaultUser());
            // a mistake shows the page with its error: no user id, no password, a key length out of range
            for (String[] mistake : new String[][] {{"userId[" + hausUser.getId() + "]", "", "userId_" + hausUser.getId()},
                    {"password", "", "passwordModal_password"}, {"sigKeyLength", "1024", "sigKeyLength"}}) {
                // Each try starts from the full form with the right password, so only the one
                // field named in the row is wrong; the row's third value is the id of the error
                // element.
                Map<String, String> mistaken = new HashMap<>(ini);
                mistaken.put("password", PASSWORD);
                mistaken.put(mistake[0], mistake[1]);
                Result page = setup.doNewUserIni(post("/newUserIni", mistaken));
                assertEquals(Helpers.BAD_REQUEST, page.status());
                assertTrue(contentAsString(page).contains("id=\"" + mistake[2] + "-feedback\" class=\"invalid-feedback\""));
            }
            // After all the refused tries the bank user is still CREATED.
            assertEquals(BankUser.UserState.CREATED, BankUser.findById(hausUser.getId()).getState());

            // INI and HIA go to the bank, the INI letter is made, the bank keys are fetched: the
            // first bank is ready, the second's keys differ from the expected hash and are asked for
            ini.put("password", PASSWORD);
            // OK instead of a redirect: the page shown asks to accept the second bank's keys.
            Result done = setup.doNewUserIni(post("/newUserIni", ini));
            assertEquals(Helpers.OK, done.status());
            String keysPage = contentAsString(done);
            // The form sends only the second bank's id on to the key update.
            assertTrue(keysPage.contains("action=\"/banks/updatekeys?bankIds=" + sparkasse.getBankId() + "\""));
            // The page shows the hash of the bank's real E002 key next to the expected AB12.
            assertTrue(keysPage.contains(hash(sparkasse, "E002")) && keysPage.contains("AB12"));
            hausUser = BankUser.findById(hausUser.getId());
            assertEquals(BankUser.UserState.READY, hausUser.getState());
            assertEquals("USER1", hausUser.getDefaultUser());
            assertEquals(BankUser.UserState.CREATED, BankUser.findById(sparUser.getId()).getState());
            // the access whose bank keys wait to be accepted is initialised: the INI page doesn't offer it again
            assertEquals("/banks", setup.newUserIni(get("/newUserIni")).redirectLocation().orElseThrow());
            // The INI letter is a PDF; its first page must name the user id, host id, customer id
            // and signature version.
            String letter = new PdfTextExtractor(new PdfReader(hausUser.getIniLetter())).getTextFromPage(1);
            assertTrue(letter.contains("USER1") && letter.contains("HOSTA") && letter.contains("KUNDE1") && letter.contains("A006"));
            String orders = Files.readString(StandInBank.outbox(hausbank).resolve("orders.log"));
            // StandInBank logs each order tab-separated with its type and user id: INI, HIA and
            // the HPB that fetched the bank keys.
            assertTrue(orders.contains("\tINI\tUSER1") && orders.contains("\tHIA\tUSER1") && orders.contains("\tHPB\tUSER1"));
            // The first bank's expected E002 digest is now the hash of the key it really has.
            assertEquals(hash(hausbank, "E002"), BankSettings.getById(hausbank.getBankId()).getExpectedDigestE002());

            // Posting the hashes of the keys found accepts them, and the second bank user becomes
            // READY.
            Result accepted = banks.updateBankKeys(post("/banks/updatekeys", Map.of(
                    "eFound[" + sparkasse.getBankId() + "]", hash(sparkasse, "E002"),
                    "xFound[" + sparkasse.getBankId() + "]", hash(sparkasse, "X002"))), String.valueOf(sparkasse.getBankId()));
            assertEquals("/banks", accepted.redirectLocation().orElseThrow());
            assertEquals(BankUser.UserState.READY, BankUser.findById(sparUser.getId()).getState());
            assertEquals(hash(sparkasse, "E002"), BankSettings.getById(sparkasse.getBankId()).getExpectedDigestE002());

            // the ready bank user can send: the order arrives at the bank
            String orderNumber = EbicsUtil.getEbicsWorker(hausUser).sendFile(() -> new java.io.ByteArrayInputStream("pain".getBytes()),
                    "order.xml", "CCT", new EbicsWorker[0], false, null);
            assertEquals("pain", Files.readString(StandInBank.outbox(hausbank).resolve(orderNumber + ".dat")));

            String list = contentAsString(banks.index(get("/banks")));
            // The list shows both banks, the user id and the READY state.
            assertTrue(list.contains("Hausbank") && list.contains("Sparkasse") && list.contains("USER1") && list.contains("READY"));

            // locked after the password: the bank drops the user's keys, so the bank keys are refused
            assertTrue(contentAsString(banks.lockBankGet(get("/banks/lock/" + hausbank.getBankId()), hausbank.getBankId()))
                    .contains("action=\"/banks/lock/" + hausbank.getBankId() + "\""));
            // without a password the page shows its error
            Result noPassword = banks.lockBankPost(post("/banks/lock/" + hausbank.getBankId(), Map.of("password", "")), hausbank.getBankId());
            // The lock is refused with the password field's error.
            assertEquals(Helpers.BAD_REQUEST, noPassword.status());
            assertTrue(contentAsString(noPassword).contains("id=\"passwordModal_password-feedback\" class=\"invalid-feedback\""));
            Result locked = banks.lockBankPost(post("/banks/lock/" + hausbank.getBankId(), Map.of("password", PASSWORD)), hausbank.getBankId());
            assertEquals("/banks", locked.redirectLocation().orElseThrow());
            hausUser = BankUser.findById(hausUser.getId());
            assertEquals(BankUser.UserState.LOCKED, hausUser.getState());
            // The lock sends SPR and StandInBank removes the subscriber's folder with its keys.
            assertTrue(Files.readString(StandInBank.outbox(hausbank).resolve("orders.log")).contains("\tSPR\tUSER1"));
            assertFalse(Files.exists(StandInBank.folder(hausbank).resolve("subscribers").resolve("USER1")));

            // initialised again from the bank details: new keys, ready again
            assertTrue(contentAsString(details.reIniGet(get("/banks/" + hausbank.getBankId() + "/reini"), hausbank.getBankId(), "bank"))
                    .contains("action=\"/banks/" + hausbank.getBankId() + "/reini?tab=bank\""));
            // without a user id or a password the page shows its error
            for (String[] mistake : new String[][] {{"userId", "userId"}, {"password", "passwordModal_password"}}) {
                // A valid re-INI form; each loop blanks one field, the row's second value being
                // the id of its error element.
                Map<String, String> mistaken = new HashMap<>(Map.of("password", PASSWORD, "userId", "USER1", "signatureVersion", "A005",
                        "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048"));
                mistaken.put(mistake[0], "");
                Result page = details.reIniPost(post("/banks/" + hausbank.getBankId() + "/reini", mistaken), hausbank.getBankId(), "bank");
                assertEquals(Helpers.BAD_REQUEST, page.status());
                assertTrue(contentAsString(page).contains("id=\"" + mistake[1] + "-feedback\" class=\"invalid-feedback\""));
            }
            // The refused re-INI tries leave the bank user LOCKED.
            assertEquals(BankUser.UserState.LOCKED, BankUser.findById(hausUser.getId()).getState());
            Result reIni = details.reIniPost(post("/banks/" + hausbank.getBankId() + "/reini", Map.of("password", PASSWORD,
                    "userId", "USER1", "signatureVersion", "A005", "sigKeyLength", "2048", "authKeyLength", "2048",
                    "encKeyLength", "2048")), hausbank.getBankId(), "bank");
            assertEquals("/banks", reIni.redirectLocation().orElseThrow());
            assertEquals(BankUser.UserState.READY, BankUser.findById(hausUser.getId()).getState());
            // Re-INI with A005 leaves a new A005 signature key for USER1 at StandInBank.
            assertTrue(Files.exists(StandInBank.folder(hausbank).resolve("subscribers").resolve("USER1").resolve("A005.der")));

            // locked from the bank details, initialised again from the bank list
            details.lockBankPost(post("/banks/" + hausbank.getBankId() + "/lock", Map.of("password", PASSWORD)), hausbank.getBankId(), "bank");
            // Locking from the bank details also leaves the bank user LOCKED, and the bank list's
            // re-INI then makes it READY again with A006.
            assertEquals(BankUser.UserState.LOCKED, BankUser.findById(hausUser.getId()).getState());
            Result again = banks.reIniPost(post("/banks/reini/" + hausbank.getBankId(), Map.of("password", PASSWORD, "userId", "USER1",
                    "signatureVersion", "A006", "sigKeyLength", "2048", "authKeyLength", "2048", "encKeyLength", "2048")), hausbank.getBankId());
            assertEquals("/banks", again.redirectLocation().orElseThrow());
            assertEquals(BankUser.UserState.READY, BankUser.findById(hausUser.getId()).getState());

            // the bank list links to the bank's details; saved from the edit page with its own values and a few changed:
            // the details show them, the fetch schedules take their formats, the second user gets a bank access
            int id = hausbank.getBankId();
            // The bank list links to the details; the lock page of the details links back to the
            // bank tab.
            assertTrue(contentAsString(banks.index(get("/banks"))).contains("href=\"/banks/" + id + "\""));
            assertTrue(contentAsString(details.lockBankGet(get("/banks/" + id + "/lock"), id, "bank")).contains("href=\"/banks/" + id + "?tab=bank\""));
            assertEquals(Helpers.OK, details.index(get("/banks/" + id + "?tab=bank"), id, "bank").status());
            // The edit page's own values, so the save below keeps all fields except those replaced
            // next.
            Map<String, String> edited = formOf(contentAsString(details.indexEditMode(get("/banks/" + id + "/edit"), id, null)));
            edited.putAll(Map.of("name", "Hausbank Nord", "hostId", "HOSTN", "statementActive", "true", "statementFormat", "CAMT053",
                    "statementFetchType", "C53", "adviceActive", "true", "adviceFormat", "CAMT052", "adviceFetchType", "C52", "bkaActive", "true"));
            // "ACTIVATED" for bert gives him a bank access at this bank, checked after the save.
            edited.put("users[" + User.getUser("bert").getId() + "]", "ACTIVATED");
            Map<String, String> emptyHost = new HashMap<>(edited);
            emptyHost.put("hostId", "");
            // An empty host id is refused with the host id field's error.
            Result refused = details.save(post("/banks/" + id + "/edit", emptyHost), id, "bank");
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("id=\"hostId-feedback\" class=\"invalid-feedback\""));
            // a BTF that is none is refused with its message, beside the payment type's name
            Map<String, String> wrongBtf = new HashMap<>(edited);
            // "SCI" as BTF of the instant transfer is refused; the page shows the message beside
            // the payment type's legend.
            wrongBtf.put("sendParameters[SEPA_INSTANT_TRANSFER].btf", "SCI");
            String wrongPage = contentAsString(details.save(post("/banks/" + id + "/edit", wrongBtf), id, "bank"));
            assertTrue(wrongPage, wrongPage.contains("BTF invalid") && wrongPage.contains("<legend>SEPA instant transfer</legend>"));
            // Neither refused save changed the stored host id.
            assertEquals("HOSTA", BankSettings.getById(id).getHostId());
            // The tab passed to save decides the tab query of the redirect.
            Result saved = details.save(post("/banks/" + id + "/edit", edited), id, "statements");
            assertEquals("/banks/" + id + "?tab=statements", saved.redirectLocation().orElseThrow());
            String shown = contentAsString(details.index(get("/banks/" + id), id, "statements"));
            assertTrue(shown.contains("value=\"Hausbank Nord\"") && shown.contains("value=\"HOSTN\"") && shown.contains("value=\"CAMT052\" selected"));
            CMBank cm = CMBank.get(BankSettings.getById(id));
            // The statement and advice fetch types and the BKA flag from the form are stored on
            // the bank's CMBank settings.
            assertEquals(List.of("C53", "C52", true), List.of(cm.getStatementFetchType(), cm.getAdviceFetchType(), cm.isBkaFetchActivated()));
            assertNotNull(BankUser.findBankUser(BankSettings.getById(id), User.getUser("bert")));

            // deleted after the question page, with its bank user and the open payments of its account
            de.businesslogics.banking.database.vo.Account sparGiro = CmAccountOverviewTest.account(sparkasse, "Spargiro", "DE02120300000000202051");
            // One open transfer on the second bank's account, so the delete below has payments to
            // remove with it.
            PaymentTemplatesTest.call(app, "POST", "/openpayments/create", OpenPaymentsTest.transfer(sparGiro, "Lager AG",
                    "DE75512108001245126199", "10,00", "Miete"), r -> app.injector().instanceOf(OpenPayments.class).saveNewPayment(r, "SEPA_TRANSFER"));
            assertEquals(1, OpenPayment.countByAccount(sparGiro));
            String question = contentAsString(banks.deleteQuestion(get("/banks/deletequestion"), String.valueOf(sparkasse.getBankId())));
            // The question page names the bank and carries its id as the value to post.
            assertTrue(question.contains("Sparkasse") && question.contains("value=\"" + sparkasse.getBankId() + "\""));
            Result deleted = banks.delete(post("/banks/delete", Map.of("text", String.valueOf(sparkasse.getBankId()))));
            assertEquals("/banks", deleted.redirectLocation().orElseThrow());
            // The delete takes the bank, its bank user and the open payments of its account; the
            // first bank remains.
            assertNull(BankSettings.getById(sparkasse.getBankId()));
            assertNull(BankUser.findById(sparUser.getId()));
            assertEquals(0, OpenPayment.countByAccount(sparGiro));
            assertEquals(1, BankSettings.findBanksForTenants(admin.getVisibleTenants()).size());

            // the setup pages of a new user: the password change and the import of master data
            assertTrue(contentAsString(setup.newUserSetup(get("/userSetup"))).contains("confirmNewPassword"));
            // The password change page shows the same confirmation field as the setup page.
            assertTrue(contentAsString(setup.changePasswordPage(get("/changePassword"))).contains("confirmNewPassword"));
            assertTrue(contentAsString(setup.selectImport(get("/import"))).contains("action=\"/import\""));
            // A sync number of two digits is refused, while the twelve-digit one below passes this
            // check.
            Result badSync = setup.selectImportForm(post("/import", Map.of("tenantId", "0", "syncNumber", "12", "importPassword", "x")));
            assertEquals(Helpers.BAD_REQUEST, badSync.status());
            assertTrue(contentAsString(badSync).contains("is-invalid"));
            // A missing import password is refused with its own field's error.
            Result noImportPassword = setup.selectImportForm(post("/import", Map.of("tenantId", "0", "syncNumber", "123456789012", "importPassword", "")));
            assertEquals(Helpers.BAD_REQUEST, noImportPassword.status());
            assertTrue(contentAsString(noImportPassword).contains("id=\"importPassword-feedback\" class=\"invalid-feedback\""));
            // the import fails at the licence server: the page tells its message, without the exception's class
            Result failed = setup.selectImportForm(post("/import", Map.of("tenantId", "0", "syncNumber", "123456789012", "importPassword", "x")));
            // A valid form reaches the licence server, which cannot be reached here; the page
            // shows the message only.
            assertEquals(Helpers.BAD_REQUEST, failed.status());
            assertTrue(contentAsString(failed).contains("The import failed: The licence server is not reachable;"));
        } finally {
            // Stopped in finally, also after a failed check.
            Helpers.stop(app);
        }
    }
}
