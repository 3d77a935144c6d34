/*
 * Drives a started application through routed requests that carry a session id, to check what a
 * logged-in user reaches. The first test logs an administrator in and follows the root redirect to
 * the licence page. It then impersonates another user and returns, and watches the session timer
 * across a second login, logoff and parallel logins. The second test checks language switching,
 * the timeout page and the error page. Each test builds its own root and application and stops it
 * in finally, and the static multiple-login flag is reset there as well.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** A logged-in session: every page passes the licence check first, and the session's own pages. */
public class SessionTest {

    @Test
    public void loggedInUserEndsAtTheLicencePageWhichRefusesEveryKey() throws Exception {
        // The application is started before setUp runs on it, and users are only created after
        // setUp.
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The id is taken from the login answer's session. Every later request passes it
            // explicitly, because separate fakeRequest calls share no cookies.
            String id = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"))
                    .session().get("id").orElseThrow();

            // Even with a valid session the root redirects to the licence page marked invalid, so
            // the licence check comes before the start page.
            Result start = Helpers.route(app, fakeRequest(GET, "/").session("id", id));
            assertEquals("/login/license/admin/invalid", start.redirectLocation().orElse(null));
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/login/license/admin/invalid").session("id", id)))
                    .contains("action=\"/login/license/admin\""));
            // The sample key is refused: the answered form marks its field with is-invalid.
            Result refused = Installation.post(app, "/login/license/admin", Map.of("license", "ABCDE12345X"));
            assertTrue(contentAsString(refused).contains("is-invalid"));

            // An administrator acting as another user returns to himself.
            de.businesslogics.banking.database.vo.User admin = de.businesslogics.banking.database.vo.User.getUser("admin");
            // createAdmin is reused only to get a second user to act as.
            de.businesslogics.banking.database.vo.User clerk = LoginsTest.createAdmin(app, "clerk", "Geheim-2026!y");
            // The session row is switched to the clerk directly. The request still carries the
            // admin's id as iid, so deimpersonating must clear iid from the session and put the
            // admin back on the row.
            de.businesslogics.banking.database.vo.LoginSession.impersonateUser(Long.parseLong(id), clerk);
            Result back = Helpers.route(app, fakeRequest(GET, "/login/deimpersonate").session("id", id).session("iid", admin.getId().toString()));
            assertTrue(back.session().get("iid").isEmpty());
            assertEquals("admin", de.businesslogics.banking.database.vo.LoginSession.findById(Long.parseLong(id)).getUser().getName());

            // The timer answers the session's remaining seconds as plain text, and 0 for a request
            // without a session id.
            long seconds = Long.parseLong(contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer").session("id", id))));
            assertTrue(seconds > 0);
            assertEquals("0", contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer"))));

            // Logging in again closes the first session, logging off the second; the timer answers for each.
            String second = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"))
                    .session().get("id").orElseThrow();
            // After the second login the first id answers 0, so that login closed the earlier
            // session.
            assertEquals("0", contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer").session("id", id))));
            assertTrue(Long.parseLong(contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer").session("id", second)))) > 0);
            Helpers.route(app, fakeRequest(GET, "/logoff").session("id", second));
            assertEquals("0", contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer").session("id", second))));

            // With multiple logins allowed, two open sessions: the timer answers from the most recent one.
            de.businesslogics.banking.database.vo.LoginSession.ALLOW_MULTIPLE_LOGIN = true;
            String one = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x")).session().get("id").orElseThrow();
            String two = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x")).session().get("id").orElseThrow();
            // Both ids must still answer a positive timer, so with the flag set neither login
            // closed the other.
            for (String session : new String[] {one, two}) {
                assertTrue(Long.parseLong(contentAsString(Helpers.route(app, fakeRequest(GET, "/sessiontimer").session("id", session)))) > 0);
            }
        } finally {
            de.businesslogics.banking.database.vo.LoginSession.ALLOW_MULTIPLE_LOGIN = false;
            Helpers.stop(app);
        }
    }

    @Test
    public void languageTimeoutAndErrorPages() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            // The chosen language comes back in Play's PLAY_LANG cookie on a 303 redirect.
            Result english = Helpers.route(app, fakeRequest(GET, "/switchlang?language=en"));
            assertEquals(Helpers.SEE_OTHER, english.status());
            assertEquals("en", english.cookie("PLAY_LANG").orElseThrow().value());

            assertEquals(Helpers.OK, Helpers.route(app, fakeRequest(GET, "/timeout")).status());
            // The error page echoes the errorMessage query parameter into its content.
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/login/error?errorMessage=kaputt"))).contains("kaputt"));
        } finally {
            Helpers.stop(app);
        }
    }
}
