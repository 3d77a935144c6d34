/*
 * Drives the Yubikeys controller end to end in a started Play application: an admin creates user
 * anna, then adds two YubiKeys, an authenticator app and a WebAuthn key for her, and anna lists
 * and removes keys herself. Each step calls a controller method directly with a request from the
 * Installation or FetchScheduleTest helpers, then checks the redirect, the status, the rendered
 * HTML or the Yubikey and WebAuthn lookups. The order matters: the second-key form only asks for
 * an existing OTP once a first key exists, and the login checks rely on the removal just before
 * them.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.database.vo.Yubikey;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/**
 * An administrator adds a YubiKey, an authenticator app and a WebAuthn key for another user, who
 * lists her keys and removes one.
 */
public class YubikeysTest {

    /**
     * Fixed tail put after each twelve-character prefix to build a full OTP; only the prefix
     * differs between keys, and the display string and key list show that prefix.
     */
    private static final String TOKEN = "ccccccccccccccccccccccccccccccdd";

    @Test
    public void keysAreAddedForAnotherUser() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", UsersTest.PASSWORD);
            // saveNew takes the tenant id as a string, so the id is converted here.
            String tenantId = String.valueOf(Installation.tenant("Nord").getId());
            app.injector().instanceOf(Users.class).saveNew(FetchScheduleTest.post("/users/new",
                    Map.of("name", "anna", "password", UsersTest.PASSWORD, "confirmPassword", UsersTest.PASSWORD)), tenantId);
            // anna is loaded by name to get her id for the URLs and lookups below.
            User anna = User.getUser("anna");
            String annaPage = "/users/" + anna.getId() + "?tab=tabgeneral";
            Yubikeys yubikeys = app.injector().instanceOf(Yubikeys.class);

            String page = contentAsString(yubikeys.addTokenPage(Installation.get("/yubikeys/add/" + anna.getId(), "admin"), anna.getId()));
            // With no key yet, the form posts to the add URL for anna and does not ask for an
            // existing OTP.
            assertTrue(page.contains("/yubikeys/add?userId=" + anna.getId()) && !page.contains("existingTokenOTP"));
            Result added = yubikeys.addToken(FetchScheduleTest.post("/yubikeys/add", Map.of("newTokenOTP", "cccccbcdefgh" + TOKEN, "description", "Schreibtisch")), anna.getId());
            assertEquals(annaPage, added.redirectLocation().orElse(null));
            List<Yubikey> keys = Yubikey.findByUserAndType(anna, Yubikey.SecurityType.YUBIKEY);
            // The display string is the description followed by the OTP's first twelve characters
            // in brackets.
            assertEquals("Schreibtisch (cccccbcdefgh)", keys.getFirst().getDisplayString());
            // The key goes to anna, not to the admin who added it.
            assertFalse(Yubikey.hasAnyKeys(admin));

            // A second key needs an OTP of the user's first key.
            page = contentAsString(yubikeys.addTokenPage(Installation.get("/yubikeys/add/" + anna.getId(), "admin"), anna.getId()));
            assertTrue(page.contains("existingTokenOTP"));
            // The existing OTP starts with cccccbcdefgj, which matches none of anna's keys, so the
            // controller answers 400.
            Result foreign = yubikeys.addToken(FetchScheduleTest.post("/yubikeys/add", Map.of("newTokenOTP", "cccccbcdefgi" + TOKEN,
                    "existingTokenOTP", "cccccbcdefgj" + TOKEN)), anna.getId());
            assertEquals(Helpers.BAD_REQUEST, foreign.status());
            // This time the existing OTP repeats the first key's prefix, so the second key is
            // accepted.
            Result second = yubikeys.addToken(FetchScheduleTest.post("/yubikeys/add", Map.of("newTokenOTP", "cccccbcdefgi" + TOKEN,
                    "existingTokenOTP", "cccccbcdefgh" + TOKEN)), anna.getId());
            assertEquals(annaPage, second.redirectLocation().orElse(null));
            assertEquals(2, Yubikey.findByUserAndType(anna, Yubikey.SecurityType.YUBIKEY).size());

            // Her own list shows both keys; she removes the second, whose OTP the login no longer takes.
            String list = contentAsString(yubikeys.index(Installation.get("/yubikeys/" + anna.getId(), "anna"), anna.getId()));
            // DOTALL lets the lazy .*? cross line breaks and stop at the first remove link after
            // the cccccbcdefgi cell; group 1 is the link path and group 2 the key id.
            Matcher remove = Pattern.compile("<td >cccccbcdefgi</td>.*?href=\"(/yubikeys/remove/(\\d+)/" + anna.getId() + ")\"", Pattern.DOTALL).matcher(list);
            assertTrue(list.contains("<td >cccccbcdefgh</td>") && list.contains("<td >Schreibtisch</td>") && remove.find());
            int keyId = Integer.parseInt(remove.group(2));
            // The confirmation page's form posts back to the remove URL with the user id as a
            // query parameter.
            assertTrue(contentAsString(yubikeys.removeTokenPage(Installation.get(remove.group(1), "anna"), keyId, anna.getId()))
                    .contains("action=\"/yubikeys/remove/" + keyId + "?userId=" + anna.getId() + "\""));
            Result removed = yubikeys.removeToken(Installation.post("/yubikeys/remove/" + keyId, Map.of(), "anna"), keyId, anna.getId());
            // When anna removes her own key, she is sent back to her key list rather than to the
            // admin's user page.
            assertEquals("/yubikeys/" + anna.getId(), removed.redirectLocation().orElse(null));
            list = contentAsString(yubikeys.index(Installation.get("/yubikeys/" + anna.getId(), "anna"), anna.getId()));
            assertTrue(list.contains("cccccbcdefgh") && !list.contains("cccccbcdefgi"));
            Result password = Installation.post(app, "/login", Map.of("username", "anna", "password", UsersTest.PASSWORD));
            // The password step of the login leaves the pending login in the session under "pwd";
            // both OTP attempts below reuse it.
            String waiting = password.session().get("pwd").orElse(null);
            // Routed through the application with a CSRF token, so the request follows the real
            // login route rather than a direct controller call.
            Result removedOtp = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(Helpers.fakeRequest(Helpers.POST, "/login/yubikey?userName=anna")
                    .session("pwd", waiting).bodyForm(Map.of("otp", "cccccbcdefgi" + TOKEN))));
            // A failed login may return no session at all, so the check also allows a null
            // session.
            assertFalse(removedOtp.session() != null && removedOtp.session().get("id").isPresent());
            Result keptOtp = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(Helpers.fakeRequest(Helpers.POST, "/login/yubikey?userName=anna")
                    .session("pwd", waiting).bodyForm(Map.of("otp", "cccccbcdefgh" + TOKEN))));
            assertTrue(keptOtp.session().get("id").isPresent());

            String oath = contentAsString(yubikeys.addOathPage(Installation.get("/yubikeys/addOath/" + anna.getId(), "admin"), anna.getId()));
            // The form action carries the secret, which must be base32 (A-Z, 2-7), and the
            // encrypted URI, with HTML-escaped ampersands between parameters.
            Matcher action = Pattern.compile("action=\"/yubikeys/addOath\\?token=([A-Z2-7]+)&amp;encryptedURI=([^&]+)&amp;userId=" + anna.getId() + "\"").matcher(oath);
            assertTrue(action.find());
            // The URI arrives URL-encoded inside the action attribute and is decoded before it is
            // passed back.
            String uri = java.net.URLDecoder.decode(action.group(2), java.nio.charset.StandardCharsets.UTF_8);
            Result wrongCode = yubikeys.addOath(FetchScheduleTest.post("/yubikeys/addOath", Map.of("newTokenOTP", "000000")), action.group(1), uri, anna.getId());
            assertEquals(Helpers.BAD_REQUEST, wrongCode.status());
            // SecondFactorTest.totp computes the current code from the secret, so this request
            // passes the check that rejected 000000.
            Result app2 = yubikeys.addOath(FetchScheduleTest.post("/yubikeys/addOath", Map.of("newTokenOTP", SecondFactorTest.totp(action.group(1)))),
                    action.group(1), uri, anna.getId());
            assertEquals(annaPage, app2.redirectLocation().orElse(null));
            assertTrue(Yubikey.hasKeyOfType(anna, Yubikey.SecurityType.OATH));

            // A P-256 key pair serves as the credential key of the simulated authenticator.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();
            Result webAuthnPage = yubikeys.addWebAuthnPage(Installation.get("/yubikeys/addWebAuthn/" + anna.getId(), "admin"), anna.getId());
            assertTrue(contentAsString(webAuthnPage).contains("/yubikeys/addWebAuthn?userId=" + anna.getId()));
            Result webAuthn = yubikeys.addWebAuthn(FetchScheduleTest.post("/yubikeys/addWebAuthn",
                    WebAuthnTest.registration(key, new byte[] {1, 2, 3, 4}, WebAuthnTest.challenge(webAuthnPage), "http://localhost:9000")), anna.getId());
            assertEquals(annaPage, webAuthn.redirectLocation().orElse(null));
            assertEquals(1, WebAuthn.findByUser(anna).size());
            assertTrue(contentAsString(yubikeys.index(Installation.get("/yubikeys/" + anna.getId(), "admin"), anna.getId())).contains("<td >WebAuthn</td>"));
            Integer webAuthnKey = Yubikey.findByUserAndType(anna, Yubikey.SecurityType.WEBAUTHN).getFirst().getId();
            // The key is removed through its Yubikey entry of type WEBAUTHN, and the check below
            // shows that this also removes anna's WebAuthn record.
            yubikeys.removeToken(Installation.post("/yubikeys/remove/" + webAuthnKey, Map.of(), "admin"), webAuthnKey, anna.getId());
            assertTrue(WebAuthn.findByUser(anna).isEmpty());
            // The admin still has no WebAuthn records, so registering for anna stored nothing
            // under the admin.
            assertTrue(WebAuthn.findByUser(admin).isEmpty());
        } finally {
            // Runs even after a failed assertion, so the application never stays running.
            Helpers.stop(app);
        }
    }
}
