/*
 * Drives a first start in an empty temporary root through the HTTP routes, as a browser would. It
 * covers the redirect to the setup, the claim of the setup by the first session, the confirmed
 * workspace step, the database step with failing and passing connections, and the licence form
 * that follows. A second application then starts on the same root to check that the stored
 * configuration is read back. The static Setup.SETUP_COMPLETE flag is read between steps, so the
 * assertions assume one application running at a time.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** From an empty folder through the setup pages to the licence page, and a restart that reads config.ini. */
public class FirstRunTest {

    /**
     * Two application lifetimes share one root; the second start comes only after the first is
     * stopped, because it must read what the first left there.
     */
    @Test
    public void setupCreatesWorkspaceDatabaseAndEndsAtTheLicencePage() throws Exception {
        File root = Installation.newRoot();
        // Not created here: the test asserts further down that it appears only after the confirmed
        // step.
        File workspace = new File(root, "banking");
        Application app = Installation.start(root);
        try {
            // orElse(null) lets a missing redirect fail as a plain mismatch instead of throwing.
            assertEquals("/setup", Helpers.route(app, fakeRequest(GET, "/")).redirectLocation().orElse(null));
            // The setup belongs to the first browser that opens it; another one is told where it was started.
            Map<String, String> session = Installation.setupSession(app);
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/setup").session(session))).contains("name=\"workspaceDir\""));
            // A request without that session counts as another browser: it gets 403 and a message
            // naming where the setup was started.
            Result other = Helpers.route(app, fakeRequest(GET, "/setup"));
            assertEquals(Http.Status.FORBIDDEN, other.status());
            assertTrue(contentAsString(other).contains("The Setup has already been started from 127.0.0.1"));

            // A folder other than the suggested one is created only once confirmed.
            Result confirm = Installation.post(app, "/setup/1", Map.of("workspaceDir", workspace.getAbsolutePath()));
            // Step 1 with such a folder only answers with a confirmation form that posts to
            // /setup/2.
            assertTrue(contentAsString(confirm).contains("action=\"/setup/2\""));
            assertFalse(workspace.exists());
            // Step 2 without confirm=true goes back to step 1 and still creates nothing.
            assertTrue(contentAsString(Installation.post(app, "/setup/2", Map.of("workspaceDir", workspace.getAbsolutePath())))
                    .contains("action=\"/setup/1\""));
            // With confirm the folder is created and its absolute path written as a workspace=
            // line into config.ini in the root, the file the restart reads.
            Result database = Installation.post(app, "/setup/2", Map.of("workspaceDir", workspace.getAbsolutePath(), "confirm", "true"));
            assertTrue(workspace.isDirectory());
            assertTrue(Files.readString(new File(root, "config.ini").toPath()).contains("workspace=" + workspace.getAbsolutePath()));
            assertTrue(contentAsString(database).contains("action=\"/setup/3\""));

            // A JDBC URL with an unknown driver prefix marks the form invalid and leaves setup
            // incomplete, so step 4 redirects back to step 3.
            Result wrongUrl = Installation.post(app, "/setup/3", Map.of("url", "jdbc:nosuchdb:x", "username", "bl", "password", "_bl_"));
            assertTrue(contentAsString(wrongUrl).contains("is-invalid"));
            assertFalse(Setup.SETUP_COMPLETE);
            assertEquals("/setup/3", Helpers.route(app, fakeRequest(GET, "/setup/4").session(session)).redirectLocation().orElse(null));

            // The database exists already, with its own password: a wrong one gives the form back.
            java.sql.DriverManager.getConnection("jdbc:h2:file:" + workspace.getAbsolutePath() + "/bl", "bl", "_bl_").close();
            Result wrongPassword = Installation.post(app, "/setup/3", Map.of("url", "jdbc:h2:file:" + workspace.getAbsolutePath() + "/bl",
                    "username", "bl", "password", "falsch"));
            assertTrue(contentAsString(wrongPassword).contains("is-invalid"));

            // The defaults as the database page offers them.
            java.util.regex.Matcher url = java.util.regex.Pattern.compile("name=\"url\"[^>]*value=\"([^\"]*)\"").matcher(contentAsString(database));
            assertTrue(url.find());
            assertFalse(url.group(1).contains("MVCC"));
            // Posting the offered defaults completes setup with 200, and no user exists yet.
            Result complete = Installation.post(app, "/setup/3", Map.of("url", url.group(1), "username", "bl", "password", "_bl_"));
            assertEquals(Http.Status.OK, complete.status());
            assertTrue(contentAsString(complete).contains("Setup complete"));
            assertTrue(User.getAll().isEmpty());

            // No user yet: the login page asks for the licence, and the stand-in refuses every key.
            assertEquals("/login", Helpers.route(app, fakeRequest(GET, "/")).redirectLocation().orElse(null));
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/login"))).contains("action=\"/login/license\""));
            // The key is refused, so the form comes back marked and no user is made.
            Result refused = Installation.post(app, "/login/license", Map.of("license", "ABCDE-12345"));
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertTrue(User.getAll().isEmpty());
        } finally {
            Helpers.stop(app);
        }

        // The restart finds config.ini in the root, skips the setup and sets the static flag true
        // again.
        Application restarted = Installation.start(root);
        try {
            assertEquals("/login", Helpers.route(restarted, fakeRequest(GET, "/")).redirectLocation().orElse(null));
            assertTrue(Setup.SETUP_COMPLETE);
        } finally {
            Helpers.stop(restarted);
        }
    }
}
