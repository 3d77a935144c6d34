/*
 * Checks the second-factor login: adding an authenticator app (OATH) from its setup page, a login
 * that requires a second factor first, and one-time passwords from a key. The totp helper computes
 * the current code for the Base32 secret read from the add page's form action. The POSTs carry a
 * CSRF token, and the session value pwd from the password step carries the pending login into the
 * OTP step. A login counts as complete only when the session gets id.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.google.common.io.BaseEncoding;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** An authenticator app (OATH) is added with a code of its secret, and login then asks for and checks its code. */
public class SecondFactorTest {

    /** The code an authenticator app shows now for a Base32 secret (RFC 6238: SHA-1, 30 s, 6 digits). */
    static String totp(String secret) throws Exception {
        // HMAC-SHA1 keyed with the Base32-decoded secret, as authenticator apps use it.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
        // The counter is the number of 30-second steps since the epoch, written as 8 big-endian
        // bytes.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low four bits of the last byte give an offset from 0 to 15, so the 4 bytes read stay
        // within the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking off the sign bit gives a non-negative 31-bit value.
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // Keeps the last six decimal digits, zero-padded, so 1234567 gives 234567 and 42 gives
        // 000042.
        return String.format("%06d", binary % 1000000);
    }

    @Test
    public void oathIsAddedWithAValidCodeAndCheckedAtLogin() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            String loginUser = admin.getId().toString();

            // The loginuser session value holds the user's id, which lets the page be opened for
            // that user.
            String page = contentAsString(Helpers.route(app, fakeRequest(GET, "/login/addOathPage").session("loginuser", loginUser)));
            Matcher action = Pattern.compile("action=\"(/login/addOathPage\\?[^\"]*)\"").matcher(page);
            assertTrue(action.find());
            // The action is read from HTML, so &amp; is turned back into & before it is used as a
            // URL.
            String addUrl = action.group(1).replace("&amp;", "&");
            // The secret is in the token parameter, written in the Base32 alphabet A–Z and 2–7.
            Matcher token = Pattern.compile("token=([A-Z2-7]+)").matcher(addUrl);
            assertTrue(token.find());

            Matcher uri = Pattern.compile("encryptedURI=([^&]+)").matcher(addUrl);
            assertTrue(uri.find());
            // The encrypted URI from the same form is handed to the QR endpoint, which must answer
            // with a PNG image.
            Result qr = Helpers.route(app, fakeRequest(GET, "/appsync/qr?toEncode=" + uri.group(1)));
            assertEquals("image/png", qr.contentType().orElse(null));

            // A wrong code re-renders the page with 200 and stores no key.
            Result wrongCode = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, addUrl)
                    .session("loginuser", loginUser).bodyForm(Map.of("newTokenOTP", "000000", "description", "App"))));
            assertEquals(Helpers.OK, wrongCode.status());
            assertFalse(Yubikey.hasAnyKeys(admin));

            // The current code of the secret is accepted, with a redirect, and an OATH key is
            // stored.
            Result added = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, addUrl)
                    .session("loginuser", loginUser).bodyForm(Map.of("newTokenOTP", totp(token.group(1)), "description", "App"))));
            assertEquals(Helpers.SEE_OTHER, added.status());
            assertTrue(Yubikey.hasKeyOfType(admin, Yubikey.SecurityType.OATH));

            // With a key on record, the password alone does not log in: the answer points to
            // /login/yubikey, and pwd holds the pending login.
            Result password = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"));
            assertTrue(contentAsString(password).contains("/login/yubikey"));
            String waiting = password.session().get("pwd").orElse(null);

            // A wrong one-time code leaves the session without id.
            Result badOtp = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, "/login/yubikey?userName=admin")
                    .session("pwd", waiting).bodyForm(Map.of("otp", "123456"))));
            assertFalse(badOtp.session().get("id").isPresent());

            Result goodOtp = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, "/login/yubikey?userName=admin")
                    .session("pwd", waiting).bodyForm(Map.of("otp", totp(token.group(1))))));
            assertEquals(Helpers.SEE_OTHER, goodOtp.status());
            assertTrue(goodOtp.session().get("id").isPresent());
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void aRequiredSecondFactorIsAskedForFirst() throws Exception {
        File root = Installation.newRoot();
        // bl.twofactor.required makes a second factor mandatory for every login.
        Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.twofactor.required", true).build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            assertTrue(Authenticator.require2FAForLogin(admin));

            // A user without any second factor is redirected to the page that offers one, with
            // loginuser set for it.
            Result first = Authenticator.addFirst2FAPage(fakeRequest(GET, "/").build(),
                    app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(java.util.List.of()), admin);
            assertEquals("/login/any2FA", first.redirectLocation().orElse(null));
            String loginUser = first.session().get("loginuser").orElseThrow();
            String page = contentAsString(Helpers.route(app, fakeRequest(GET, "/login/any2FA").session("loginuser", loginUser)));
            assertTrue(page.contains("/login/addOathPage") && page.contains("/login/addWebAuthnPage"));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void yubiKeyOtpCountsOnlyForTheUsersOwnKey() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // Stores a key record with a public id for the admin, so the OTP login step is used.
            Yubikey key = new Yubikey();
            key.setUser(admin);
            key.setPublicId("cccccbcdefgh");
            key.save();

            Result password = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"));
            String waiting = password.session().get("pwd").orElseThrow();
            // The OTP is the 12-character public id followed by this token. The rejected attempt
            // differs from the own key's id only in its last character.
            String token = "ccccccccccccccccccccccccccccccdd";
            Result otherKey = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, "/login/yubikey?userName=admin")
                    .session("pwd", waiting).bodyForm(Map.of("otp", "cccccbcdefgi" + token))));
            assertFalse(otherKey.session().get("id").isPresent());
            Result ownKey = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(POST, "/login/yubikey?userName=admin")
                    .session("pwd", waiting).bodyForm(Map.of("otp", "cccccbcdefgh" + token))));
            assertTrue(ownKey.session().get("id").isPresent());
        } finally {
            Helpers.stop(app);
        }
    }
}
