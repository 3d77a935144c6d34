/*
 * Tests login, logout, lockout, unlock and first-password change on a set-up installation, mostly
 * through routed fake requests to which Installation.post adds CSRF tokens. createAdmin makes the
 * first administrator the way the setup form does, by binding LoginSetup, then calling validate
 * and store. Two tests build the application with bl.invalidPasswordDelay set to 0s because they
 * post many wrong passwords. Wrong passwords raise a user's error counter until
 * User.LIMIT_ERROR_COUNTER locks the login; a right one resets it.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.vo.User;
import models.LoginSetup;
import play.Application;
import play.data.Form;
import play.data.FormFactory;
import play.mvc.Result;
import play.test.Helpers;

/** Logging in and out once the first administrator exists, with the password rules, the error counter and its unlock. */
public class LoginsTest {

    /** The first administrator, made by the setup form's own validation and store, as createUser does. */
    static User createAdmin(Application app, String name, String password) {
        // Binds the fields with the default language and no request attributes; both password
        // fields carry the same value.
        Form<LoginSetup> form = app.injector().instanceOf(FormFactory.class).form(LoginSetup.class)
                .bind(play.i18n.Lang.defaultLang(), play.libs.typedmap.TypedMap.empty(),
                        Map.of("username", name, "password", password, "password2", password, "license", "ABCDE12345X"));
        // validate runs before store, as in the setup, with German as its locale; its answer is
        // not checked here, so callers must pass a password that meets the rules.
        form.get().validate(form, Locale.GERMAN);
        return form.get().store();
    }

    @Test
    public void loginChecksPasswordCountsErrorsLocksAndLogsOff() throws Exception {
        File root = Installation.newRoot();
        // Built by hand instead of by Installation.start so the delay key can be set to zero.
        Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            createAdmin(app, "admin", "Geheim-2026!x");

            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/login"))).contains("name=\"username\""));

            // An unknown user and a wrong password both answer with an alert; only the known
            // user's counter rises.
            Result unknown = Installation.post(app, "/login", Map.of("username", "nobody", "password", "Geheim-2026!x"));
            assertTrue(contentAsString(unknown).contains("alert"));

            Result wrong = Installation.post(app, "/login", Map.of("username", "admin", "password", "falsch"));
            assertTrue(contentAsString(wrong).contains("alert"));
            assertEquals(1, User.getUser("admin").getErrorCounter());

            // A right password answers 303 with a session id, resets the counter from 1 to 0 and
            // reports that one failed login in a flash warning.
            Result right = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"));
            assertEquals(Helpers.SEE_OTHER, right.status());
            assertTrue(right.session().get("id").isPresent());
            assertEquals(0, User.getUser("admin").getErrorCounter());
            assertTrue(right.flash().get("warning").orElse("").contains("1 failed logins since your last login"));

            // Logging off with that session id removes it from the session and shows the logoff
            // text.
            Result logoff = Helpers.route(app, fakeRequest(GET, "/logoff").session("id", right.session().get("id").get()));
            assertFalse(logoff.session().get("id").isPresent());
            assertTrue(contentAsString(logoff).contains("You have been logged off."));

            // The counter is 0 after the successful login, so LIMIT_ERROR_COUNTER wrong posts
            // reach the limit and lock the user.
            for (int i = 0; i < User.LIMIT_ERROR_COUNTER; i++) {
                Installation.post(app, "/login", Map.of("username", "admin", "password", "falsch"));
            }
            assertTrue(User.getUser("admin").isLocked());
            Result locked = Installation.post(app, "/login", Map.of("username", "admin", "password", "Geheim-2026!x"));
            assertTrue(contentAsString(locked).contains("The user is locked."));
            // Even the right password now gets no session id; the null check covers an answer that
            // carries no session at all.
            assertFalse(locked.session() != null && locked.session().get("id").isPresent());
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void firstAdministratorIsCreatedOnlyWithAPasswordThatMeetsTheRules() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            // A weak password returns the form with 200 and creates no user.
            Result weak = Installation.post(app, "/login/setup",
                    Map.of("username", "admin", "password", "abc", "password2", "abc", "license", "ABCDE12345X"));
            assertEquals(Helpers.OK, weak.status());
            assertTrue(User.getAll().isEmpty());

            Result created = Installation.post(app, "/login/setup",
                    Map.of("username", "admin", "password", "Geheim-2026!x", "password2", "Geheim-2026!x", "license", "ABCDE12345X"));
            assertEquals(Helpers.SEE_OTHER, created.status());
            assertTrue(User.getUser("admin").isAdmin());
            assertTrue(created.session().get("id").isPresent());

            // loginUser fills the user name field from the query parameter.
            assertTrue(contentAsString(Helpers.route(app, fakeRequest(GET, "/loginUser?userName=admin"))).contains("value=\"admin\""));

            // An app login whose single bank entry carries the token 00 is answered with
            // invalid_token.
            Result app2 = Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(fakeRequest(play.test.Helpers.POST, "/login/app_login")
                    .bodyJson(play.libs.Json.parse("{\"banks\":[{\"id\":1,\"customer\":\"K1\",\"user\":\"U1\",\"token\":\"00\"}]}"))));
            assertTrue(contentAsString(app2).contains("invalid_token"));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void aNewUserChangesTheFirstPasswordThroughTheSetupPage() throws Exception {
        File root = Installation.newRoot();
        Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            createAdmin(app, "admin", "Geheim-2026!x");
            // saveNew makes a user in a new tenant with a first password; lastPasswordChange stays
            // null until she sets her own.
            app.injector().instanceOf(Users.class).saveNew(FetchScheduleTest.post("/users/new", Map.of("name", "anna",
                    "password", "Anfang-2026!x", "confirmPassword", "Anfang-2026!x")), String.valueOf(Installation.tenant("Nord").getId()));
            assertNull(User.getUser("anna").getLastPasswordChange());

            String page = contentAsString(app.injector().instanceOf(UserSetup.class)
                    .newUserSetup(Installation.asUser(fakeRequest(GET, "/userSetup"), "anna").build()));
            // The form's action is read from the page, and the regex expects action before the id
            // attribute.
            Matcher form = Pattern.compile("action=\"([^\"]+)\"[^>]*id=\"pwdChange_form\"").matcher(page);
            assertTrue(form.find());
            String target = form.group(1);

            // A mismatched confirmation answers 400 with a marked field and leaves the first
            // password valid.
            Result mismatch = Helpers.route(app, Installation.asUser(fakeRequest(POST, target).bodyForm(Map.of("password", "Anfang-2026!x",
                    "newPassword", "Eigenes-2026!y", "confirmNewPassword", "Eigenes-2026!z")), "anna"));
            assertEquals(Helpers.BAD_REQUEST, mismatch.status());
            assertTrue(contentAsString(mismatch).contains("is-invalid"));
            assertTrue(DatabaseToken.checkPassword(User.getUser("anna"), "Anfang-2026!x".toCharArray(), null));

            // A matching change redirects to creating a bank from the licence, records the change
            // time, clears the reset flag and ends the forced change.
            Result changed = Helpers.route(app, Installation.asUser(fakeRequest(POST, target).bodyForm(Map.of("password", "Anfang-2026!x",
                    "newPassword", "Eigenes-2026!y", "confirmNewPassword", "Eigenes-2026!y")), "anna"));
            assertEquals(Helpers.SEE_OTHER, changed.status());
            assertEquals(routes.Banks.createBankFromLicense().url(), changed.redirectLocation().orElse(null));
            User anna = User.getUser("anna");
            assertTrue(anna.getLastPasswordChange() != null && !anna.hasResetPassword() && !PasswordRequirement.getRequirement().hasToChange(anna));
            assertFalse(DatabaseToken.checkPassword(anna, "Anfang-2026!x".toCharArray(), null));

            Result login = Installation.post(app, "/login", Map.of("username", "anna", "password", "Eigenes-2026!y"));
            assertEquals(Helpers.SEE_OTHER, login.status());
            assertTrue(login.session().get("id").isPresent());

            // Locked by wrong passwords, she logs in again once an administrator unlocks her login.
            for (int i = 0; i < User.LIMIT_ERROR_COUNTER; i++) {
                Installation.post(app, "/login", Map.of("username", "anna", "password", "falsch"));
            }
            // After LIMIT_ERROR_COUNTER wrong posts her right password no longer logs her in.
            assertFalse(UsersTest.loggedIn(app, "anna", "Eigenes-2026!y"));
            // An administrator resets the counter through Users; her next login gets a session and
            // a flash saying the counter was reset.
            app.injector().instanceOf(Users.class).resetErrorCounter(FetchScheduleTest.post("/users/" + anna.getId() + "/unlock?inDetails=true", Map.of()),
                    anna.getId(), true, null);
            Result unlocked = Installation.post(app, "/login", Map.of("username", "anna", "password", "Eigenes-2026!y"));
            assertTrue(unlocked.session().get("id").isPresent());
            assertTrue(unlocked.flash().get("warning").orElse("").contains("The error counter of your user was reset."));
        } finally {
            Helpers.stop(app);
        }
    }
}
