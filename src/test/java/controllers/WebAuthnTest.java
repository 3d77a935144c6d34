/*
 * Plays both browser and authenticator against the routed application with an EC P-256 key pair
 * made in the test. challenge reads the value from a page's script parameters; registration and
 * assertion then build the form fields a browser would post, with client data naming that
 * challenge and an origin; post sends them with a session entry and a CSRF token. rpIds reads back
 * the stored relying parties, so each step is judged by what the database holds. The one test adds
 * a key, signs in with it, registers a credential under another origin, and follows that
 * credential's migration back to the configured one.
 */
package controllers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import play.Application;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * WebAuthn as the second factor, with the test acting as browser and EC P-256 authenticator: a key
 * is added only over the page's challenge, login checks the key's signature, and a key of a former
 * domain leads to the migration page, which adds a key for the configured domain.
 */
public class WebAuthnTest {

    /** The configured WebAuthn address (no bl.webauthn.url), so the relying party is "localhost". */
    private static final String ORIGIN = "http://localhost:9000";
    private static final String PASSWORD = "Geheim-2026!x";

    private static byte[] sha256(byte[] data) throws Exception {
        // Hashes both the origin's host for the relying-party hash and the client data that the
        // assertion signs.
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String base64url(byte[] data) {
        // URL-safe and without padding, the same alphabet the challenge pattern accepts.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] randomId() {
        // A new random 16-byte credential id per call lets one key pair be stored several times as
        // distinct credentials.
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        return id;
    }

    /** A coordinate as the 32 bytes of a COSE EC2 key. */
    private static byte[] coordinate(BigInteger value) {
        // toByteArray gives the shortest two's-complement form: 33 bytes when the top bit is set
        // (a leading zero), fewer than 32 when high bytes are zero.
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        // Copies the last bytes right-aligned into 32. With 33 bytes, copying starts at index 1
        // and drops the sign byte; with 31 bytes, the copy lands at offset 1 after one zero.
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /** The challenge in the script parameters of a page. */
    static String challenge(Result page) {
        // Pages may write the parameters HTML-escaped, so &quot; is turned back into quotes before
        // matching; the test fails here when no challenge is found.
        Matcher m = Pattern.compile("\"challenge\":\"([A-Za-z0-9_-]+)\"").matcher(contentAsString(page).replace("&quot;", "\""));
        assertTrue(m.find());
        return m.group(1);
    }

    private static byte[] clientData(String type, String challenge, String origin) {
        // Only type, challenge and origin are written; the type is webauthn.create when adding a
        // key and webauthn.get when logging in.
        return ("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}").getBytes(UTF_8);
    }

    /** What the add page posts after navigator.credentials.create with attestation "none". */
    static Map<String, String> registration(KeyPair key, byte[] id, String challenge, String origin) throws Exception {
        ECPublicKey publicKey = (ECPublicKey) key.getPublic();
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        // Only the host is hashed, so for the configured address the text is localhost, with
        // scheme and port dropped.
        authData.writeBytes(sha256(URI.create(origin).getHost().getBytes(UTF_8)));
        authData.writeBytes(new byte[] {0x41, 0, 0, 0, 0}); // user present, credential data; counter 0
        authData.writeBytes(new byte[16]); // AAGUID
        // The id length goes in as two big-endian bytes with a zero high byte, which fits ids up
        // to 255 bytes; the ids here have 16.
        authData.writeBytes(new byte[] {0, (byte) id.length});
        authData.writeBytes(id);
        // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}
        authData.writeBytes(HexFormat.of().parseHex("a501020326200121 5820".replace(" ", "")));
        authData.writeBytes(coordinate(publicKey.getW().getAffineX()));
        authData.writeBytes(HexFormat.of().parseHex("225820"));
        // Both coordinates go through coordinate, so each fills exactly the 32 bytes announced
        // before it.
        authData.writeBytes(coordinate(publicKey.getW().getAffineY()));
        byte[] data = authData.toByteArray();
        // {"fmt": "none", "attStmt": {}, "authData": h'...'}, authData shorter than 256 bytes
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        attestation.writeBytes(HexFormat.of().parseHex("a363666d74646e6f6e656761747453746d74a068617574684461746158"));
        // write(int) emits only the low byte of the length, which is why authData must stay below
        // 256 bytes; with a 16-byte id it comes to 148.
        attestation.write(data.length);
        attestation.writeBytes(data);
        return Map.of("credentialId", base64url(id), "attestationObject", base64url(attestation.toByteArray()),
                "clientDataJSON", base64url(clientData("webauthn.create", challenge, origin)));
    }

    /** What the login page posts after navigator.credentials.get; a forged one has a broken signature. */
    private static Map<String, String> assertion(KeyPair key, byte[] id, String challenge, String origin, boolean forged) throws Exception {
        // 37 bytes: the 32-byte host hash, one flag byte and a four-byte counter, with no
        // credential data, unlike at registration.
        byte[] authData = ByteBuffer.allocate(37).put(sha256(URI.create(origin).getHost().getBytes(UTF_8)))
                .put((byte) 0x01).putInt(1).array(); // user present, counter 1
        byte[] client = clientData("webauthn.get", challenge, origin);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        // The signed data is authData followed by the SHA-256 of the client data JSON;
        // SHA256withECDSA hashes that concatenation once more before signing.
        signer.update(authData);
        signer.update(sha256(client));
        byte[] signature = signer.sign();
        if (forged) {
            // Flipping the lowest bit of the last byte changes the signature so that it no longer
            // verifies against the key.
            signature[signature.length - 1] ^= 1;
        }
        return Map.of("credentialId", base64url(id), "authenticatorData", base64url(authData),
                "clientDataJSON", base64url(client), "signature", base64url(signature));
    }

    private static Result post(Application app, String path, String sessionKey, String sessionValue, Map<String, String> form) {
        Http.RequestBuilder request = fakeRequest(POST, path).bodyForm(form);
        if (sessionKey != null) {
            request.session(sessionKey, sessionValue);
        }
        // The request gets a CSRF token so a form POST is accepted by the application; the session
        // entry is set only when a key is given.
        return Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(request));
    }

    private static List<String> rpIds(User user) {
        // Sorted, so the order in which credentials were stored does not affect the comparison.
        return WebAuthn.findByUser(user).stream().map(WebAuthn::getRpId).sorted().toList();
    }

    @Test
    public void keyIsAddedOverTheChallengeChecksLoginAndIsMigrated() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", PASSWORD);
            // The administrator's id serves as the loginuser session value and appears in the
            // key-list link.
            String loginUser = admin.getId().toString();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve the registration announces for its ES256 key.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();

            // The chooser of a second factor leads back to the user's key list.
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/login/any2FA").session("loginuser", loginUser)))
                    .contains("href=\"/yubikeys/" + loginUser + "\""));
            // Adding a key: only an answer over the page's challenge is stored.
            String challenge = challenge(Helpers.route(app, fakeRequest(GET, "/login/addWebAuthnPage").session("loginuser", loginUser)));
            byte[] id = randomId();
            // The answer names a challenge other than the page's, so it is sent back to the add
            // page and nothing is stored.
            Result forged = post(app, "/login/addWebAuthnPage", "loginuser", loginUser,
                    registration(key, id, base64url("another challenge".getBytes(UTF_8)), ORIGIN));
            assertEquals("/login/addWebAuthnPage", forged.redirectLocation().orElse(null));
            assertTrue(WebAuthn.findByUser(admin).isEmpty());
            Result added = post(app, "/login/addWebAuthnPage", "loginuser", loginUser, registration(key, id, challenge, ORIGIN));
            assertEquals(Helpers.SEE_OTHER, added.status());
            // The stored relying party is the host of the origin posted, here localhost.
            assertEquals(List.of("localhost"), rpIds(admin));

            // Login: the password leads to the key check; only a valid signature signs in.
            Result password = Installation.post(app, "/login", Map.of("username", "admin", "password", PASSWORD));
            // The password step leaves a pwd value in the session and a challenge on the page;
            // both are carried into the key step.
            String waiting = password.session().get("pwd").orElse(null);
            String loginChallenge = challenge(password);
            // The bad signature leaves the session without an id.
            Result badSignature = post(app, "/login/yubikey?userName=admin", "pwd", waiting, assertion(key, id, loginChallenge, ORIGIN, true));
            assertFalse(badSignature.session().get("id").isPresent());
            // The same pwd value and challenge still work after the failed attempt, and the valid
            // signature signs in and redirects to /.
            Result signedIn = post(app, "/login/yubikey?userName=admin", "pwd", waiting, assertion(key, id, loginChallenge, ORIGIN, false));
            assertEquals("/", signedIn.redirectLocation().orElse(null));
            assertTrue(signedIn.session().get("id").isPresent());

            // A key of a former domain signs in through the migration page, which adds a key for this one.
            byte[] oldId = randomId();
            String addChallenge = challenge(Helpers.route(app, fakeRequest(GET, "/login/addWebAuthnPage").session("loginuser", loginUser)));
            // Registered under another origin, the second credential is stored with that origin's
            // host as its relying party, next to localhost.
            post(app, "/login/addWebAuthnPage", "loginuser", loginUser, registration(key, oldId, addChallenge, "https://bank.example"));
            assertEquals(List.of("bank.example", "localhost"), rpIds(admin));
            Result again = Installation.post(app, "/login", Map.of("username", "admin", "password", PASSWORD));
            Result moved = post(app, "/login/yubikey?userName=admin", "pwd", again.session().get("pwd").orElse(null),
                    assertion(key, oldId, challenge(again), "https://bank.example", false));
            String migrationUrl = moved.redirectLocation().orElse("");
            assertTrue(migrationUrl, migrationUrl.startsWith(ORIGIN + "/login/migration/"));
            // A migration token the server did not issue gives 404.
            assertEquals(Helpers.NOT_FOUND, Helpers.route(app, fakeRequest(GET, "/login/migration/unknown")).status());

            // The redirect is absolute, so the origin is stripped to route only the path.
            Result migrationPage = Helpers.route(app, fakeRequest(GET, migrationUrl.substring(ORIGIN.length())));
            Matcher action = Pattern.compile("action=\"(/login/migration/[^\"]+)\"").matcher(contentAsString(migrationPage));
            assertTrue(action.find());
            // The migration form is posted without any session; the new credential answers the
            // migration page's own challenge under the configured origin.
            Result migrated = post(app, action.group(1), null, null, registration(key, randomId(), challenge(migrationPage), ORIGIN));
            assertTrue(migrated.session().get("id").isPresent());
            assertTrue(migrated.flash().get("success").isPresent());
            // The new credential is added while the old one stays, so localhost now appears twice.
            assertEquals(List.of("bank.example", "localhost", "localhost"), rpIds(admin));
        } finally {
            Helpers.stop(app);
        }
    }
}
