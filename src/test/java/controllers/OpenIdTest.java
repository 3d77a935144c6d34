/*
 * Checks OpenID Connect sign-in and log-off against a local HTTP server that answers the
 * provider's token and revoke endpoints. The token endpoint returns an ID token signed with a
 * freshly generated RSA key when the code is good or foreign, and a 400 invalid_grant for any
 * other code. A foreign code's token names a different issuer than the one configured. The
 * application is configured under bl.openid with URLs built from the server's actual port. Three
 * failing callbacks must redirect to /login/error without a session or a stored token. A good code
 * must sign in and store the tokens, and log-off must send the access token to the revoke endpoint
 * and delete the stored token.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.businesslogics.banking.database.vo.OpenIdToken;
import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Result;
import play.test.Helpers;

/**
 * OpenID Connect sign-in and log-off against a stand-in provider on localhost (token and revoke
 * endpoints), configured under bl.openid as the program reads it.
 */
public class OpenIdTest {

    /**
     * Used as the configured client id and as the audience of every ID token issued, so the two
     * agree.
     */
    private static final String CLIENT = "banking-client";

    @Test
    public void codeSignsInErrorsDoNotAndLogOffRevokes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // The server's handlers run on its own threads while the test reads the list, so a
        // thread-safe list holds the recorded revoke bodies.
        List<String> revoked = new CopyOnWriteArrayList<>();

        // Port 0 lets the system choose a free port. The issuer is built from the port actually
        // bound, so the configured endpoints and the token's issuer claim agree.
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String issuer = "http://localhost:" + provider.getAddress().getPort();
        provider.createContext("/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.contains("code=good") || body.contains("code=foreign")) {
                String idToken = idToken(key.getPrivate(), body.contains("code=good") ? issuer : "http://elsewhere", "admin");
                reply(exchange, 200, "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"id_token\":\"" + idToken + "\"}");
            } else {
                reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
            }
        });
        provider.createContext("/revoke", exchange -> {
            // Records the raw form body of each revoke call. The log-off check expects exactly one
            // body, "token=at-1".
            revoked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "");
        });
        provider.start();

        File root = Installation.newRoot();
        Application app = new GuiceApplicationBuilder().in(root).configure(Map.of(
                "bl.openid.token", issuer + "/token",
                "bl.openid.authorization", issuer + "/authorize",
                "bl.openid.clientid", CLIENT,
                "bl.openid.clientsecret", "secret",
                "bl.openid.issuer", issuer,
                "bl.openid.revokeUrl", issuer + "/revoke")).build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");

            // The three cases are: an error reported by the provider, a code the token endpoint
            // rejects, and a token from the wrong issuer. Each must land on the error page.
            for (String query : List.of("error=access_denied&error_description=refused", "code=bad", "code=foreign")) {
                Result refused = Helpers.route(app, fakeRequest(GET, "/login/openid?" + query));
                assertTrue(query, refused.redirectLocation().orElseThrow().startsWith("/login/error"));
                assertNull(query, refused.session()); // no session cookie is set
            }
            // None of the failed attempts may leave a stored token for the admin.
            assertNull(OpenIdToken.findForUser(admin));

            Result signedIn = Helpers.route(app, fakeRequest(GET, "/login/openid?code=good"));
            assertEquals("/", signedIn.redirectLocation().orElse(null));
            // The session id issued at sign-in is carried into the log-off request below.
            String id = signedIn.session().get("id").orElseThrow();
            assertEquals("at-1", OpenIdToken.findForUser(admin).getAccessToken());
            assertNotNull(OpenIdToken.findForUser(admin).getIdToken());

            // Calls the controller directly with the signed-in session and user, rather than
            // through the router.
            Result loggedOff = app.injector().instanceOf(Logins.class).openIdLogOff(
                    Installation.asUser(fakeRequest(GET, "/logoff/openid").session("id", id), "admin").build());
            assertEquals(Helpers.OK, loggedOff.status());
            assertFalse(loggedOff.session().get("id").isPresent());
            // Exactly one revoke request, carrying the access token that the token endpoint
            // issued.
            assertEquals(List.of("token=at-1"), revoked);
            assertNull(OpenIdToken.findForUser(admin));
        } finally {
            Helpers.stop(app);
            // The provider is stopped after the application, with no delay for open exchanges.
            provider.stop(0);
        }
    }

    private static String idToken(PrivateKey signer, String issuer, String name) throws java.io.IOException {
        // ID token times are in seconds since the epoch. The token is valid from now for 600
        // seconds.
        long now = System.currentTimeMillis() / 1000;
        IdToken.Payload payload = new IdToken.Payload().setIssuer(issuer).setAudience(CLIENT)
                .setIssuedAtTimeSeconds(now).setExpirationTimeSeconds(now + 600);
        // The name claim "admin" matches the user created by the test, which is the user the
        // sign-in must resolve to.
        payload.set("name", name);
        JsonWebSignature.Header header = new JsonWebSignature.Header().setAlgorithm("RS256").setType("JWT").setKeyId("k1");
        try {
            return JsonWebSignature.signUsingRsaSha256(signer, JacksonFactory.getDefaultInstance(), header, payload);
        } catch (java.security.GeneralSecurityException e) {
            // Wrapped in an IOException because the token handler, which calls this method, may
            // throw only IOException.
            throw new java.io.IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // In the JDK server, a length of -1 means no response body, while 0 would mean a chunked
        // body. The empty revoke reply therefore sends -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response so the client's call returns.
        exchange.close();
    }
}
