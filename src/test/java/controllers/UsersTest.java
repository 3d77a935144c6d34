/*
 * Drives the user administration controller through an injected Users instance on a freshly
 * installed application with an administrator, then checks both the responses and the stored User
 * records. The first test takes users from the tenant chooser through new and imported saves, a
 * rejected duplicate name and mismatched passwords, to viewing and editing. The second checks the
 * list's order and markup, a password reset, and locking and unlocking a login, each judged by
 * logging in through the routed login page. Each test builds its own root and application and
 * stops it in a finally block, so no state carries from one to the other.
 */
package controllers;

import static controllers.FetchScheduleTest.post;
import static controllers.Installation.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/**
 * An administrator creates users for tenants (new and imported), edits one, and is told of a name
 * that exists or passwords that differ; he lists the users, resets a password, locks and unlocks a login.
 */
public class UsersTest {

    /**
     * Used for the administrator and every user created here, so a confirmation equal to it passes
     * and one with a character appended fails the match check.
     */
    static final String PASSWORD = "Geheim-2026!x";

    @Test
    public void usersAreCreatedForTenantsAndEdited() throws Exception {
        File root = Installation.newRoot();
        // Start, then setUp, then the administrator's creation: both tests keep this order before
        // any controller call.
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", PASSWORD);
            Tenant north = tenant("Nord");
            Tenant south = tenant("Sued");
            Users users = app.injector().instanceOf(Users.class);

            // The tenant switch is stored as the administrator's preselected tenant, which the
            // next assertion reads back from the database rather than from the result.
            Result switched = users.switchTenant(Installation.get("/users_tenant", "admin"), south.getId());
            assertEquals("/users", switched.redirectLocation().orElse(null));
            assertEquals(south.getId(), User.getUser("admin").getPreselectedTenant().getId());

            String select = contentAsString(users.newUser(Installation.get("/users/newUser", "admin"), false));
            // The selection page offers one field named tenant_ plus the id for each tenant, so
            // both must appear.
            assertTrue(select.contains("tenant_" + north.getId()) && select.contains("tenant_" + south.getId()));
            // Only north is ticked, and the closing quote in the check rules out any further id
            // after north's in tenantIds.
            String form = contentAsString(users.createForTenants(post("/users/newfortenants", Map.of("tenant_" + north.getId(), "true"))));
            assertTrue(form.contains("/users/new?tenantIds=" + north.getId() + "\""));
            // With no tenant ticked, the import selection is refused with 400.
            Result noTenant = users.importForTenants(post("/users/importfortenants", Map.of()));
            assertEquals(Helpers.BAD_REQUEST, noTenant.status());

            // The tenant list comes as a separate string argument, not from the form, so the
            // administrator's preselected south plays no part.
            Result anna = users.saveNew(post("/users/new", Map.of("name", "anna", "firstName", "Anna", "lastName", "Alt",
                    "password", PASSWORD, "confirmPassword", PASSWORD)), String.valueOf(north.getId()));
            assertEquals(Helpers.SEE_OTHER, anna.status());
            User created = User.getUser("anna");
            // The redirect needs the id the save assigned, so the user is loaded first and the
            // expected location is built from it.
            assertEquals("/users/" + created.getId() + "?tab=tabgeneral", anna.redirectLocation().orElse(null));
            // Tenants are mapped to ids so the lists compare by value: exactly north.
            assertEquals(List.of(north.getId()), created.getTenants().stream().map(Tenant::getId).toList());
            assertEquals(User.SecurityMedium.SOFTWARE, created.getSecurityMedium());

            Result bert = users.saveImport(post("/users/import", Map.of("name", "bert", "password", PASSWORD, "confirmPassword", PASSWORD)),
                    String.valueOf(south.getId()));
            assertEquals(Helpers.SEE_OTHER, bert.status());
            assertEquals(List.of(south.getId()), User.getUser("bert").getTenants().stream().map(Tenant::getId).toList());
            // The import path sets IMPORT where saveNew set SOFTWARE; the edit page then shows the
            // toBeImported box ticked.
            assertEquals(User.SecurityMedium.IMPORT, User.getUser("bert").getSecurityMedium());
            // the imported user's page shows the import box ticked
            Integer bertId = User.getUser("bert").getId();
            assertTrue(contentAsString(users.edit(Installation.get("/users/" + bertId, "admin"), bertId, null))
                    .contains("id=\"toBeImported\" name=\"toBeImported\" value=\"true\" checked"));

            // An existing name is refused with 400 and the field marked is-invalid, even when the
            // save is for another tenant.
            Result taken = users.saveNew(post("/users/new", Map.of("name", "anna", "password", PASSWORD, "confirmPassword", PASSWORD)),
                    String.valueOf(south.getId()));
            assertEquals(Helpers.BAD_REQUEST, taken.status());
            assertTrue(contentAsString(taken).contains("is-invalid"));
            Result mismatch = users.saveNew(post("/users/new", Map.of("name", "carl", "password", PASSWORD, "confirmPassword", PASSWORD + "?")),
                    String.valueOf(south.getId()));
            assertEquals(Helpers.BAD_REQUEST, mismatch.status());
            // Mismatched confirmation stops the save entirely, so no user carl exists.
            assertNull(User.getUser("carl"));
            // Neither refused save touched anna: the duplicate under south did not add south to
            // her tenants.
            assertEquals(List.of(north.getId()), User.getUser("anna").getTenants().stream().map(Tenant::getId).toList());

            String page = contentAsString(users.edit(Installation.get("/users/" + created.getId(), "admin"), created.getId(), null));
            // Without edit mode the page shows the stored last name in readonly fields.
            assertTrue(page.contains("value=\"Alt\"") && page.contains("readonly"));
            String editPage = contentAsString(users.editMode(Installation.get("/users/" + created.getId() + "/edit", "admin"), created.getId(), null));
            // Edit mode's form posts to update with the user's id in the query.
            assertTrue(editPage.contains("/users/update?id=" + created.getId()));
            Result edited = users.update(post("/users/update", Map.of("name", "anna", "firstName", "Anna", "lastName", "Neu",
                    "banking_allowSendFiles", "true")), created.getId(), null);
            assertEquals(Helpers.SEE_OTHER, edited.status());
            assertEquals("Neu", User.getUser("anna").getFamilyName());
            // The update form carries no tenant fields, and the tenant list stays as it was while
            // the last name changes.
            assertEquals(List.of(north.getId()), User.getUser("anna").getTenants().stream().map(Tenant::getId).toList());
        } finally {
            Helpers.stop(app);
        }
    }

    /** Whether the login page lets the user in with the password. */
    static boolean loggedIn(Application app, String name, String password) {
        // Goes through the routed login so the real password and lock checks run; only a session
        // holding an id counts, and an error page or a missing session counts as not logged in.
        Result login = Installation.post(app, "/login", Map.of("username", name, "password", password));
        return login.session() != null && login.session().get("id").isPresent();
    }

    @Test
    public void usersAreListedAndAPasswordResetAndALoginLockedAndUnlocked() throws Exception {
        File root = Installation.newRoot();
        // Built by hand rather than by Installation.start so bl.invalidPasswordDelay can be set to
        // 0s before start; Helpers.start must then be called here.
        Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", PASSWORD);
            String north = String.valueOf(tenant("Nord").getId());
            Users users = app.injector().instanceOf(Users.class);
            users.saveNew(post("/users/new", Map.of("name", "anna", "lastName", "Alt", "password", PASSWORD, "confirmPassword", PASSWORD)), north);
            users.saveNew(post("/users/new", Map.of("name", "bert", "password", PASSWORD, "confirmPassword", PASSWORD)), north);
            Integer annaId = User.getUser("anna").getId();
            Integer bertId = User.getUser("bert").getId();

            // The list is sorted first by column 0, descending, and the later index call renders
            // in that order, which gives the expected row order below.
            users.indexSort(Installation.get("/users/indexSort?sort=0&ascending=false", "admin"), 0, false);
            String list = contentAsString(users.index(Installation.get("/users", "admin")));
            // each row: the name linked to the user's page, a check in the administrator column
            Matcher rows = Pattern.compile("<tr id=\"users_table_row_\\d+\".*?<a href=\"/users/\\d+\\?tab=tabgeneral\"[^>]*>([^<]*)</a>(.*?)</tr>",
                    Pattern.DOTALL).matcher(list);
            // Each match adds the name, a plus when the rest of that row holds fa-check, and a
            // semicolon. With three rows and only the administrator checked, this yields
            // bert;anna;admin+;.
            StringBuilder seen = new StringBuilder();
            while (rows.find()) {
                seen.append(rows.group(1)).append(rows.group(2).contains("fa-check") ? "+" : "").append(';');
            }
            assertEquals("bert;anna;admin+;", seen.toString());
            // A row links both to the user's general tab and to the user's key list under
            // /yubikeys.
            assertTrue(list.contains("href=\"/users/" + annaId + "?tab=tabgeneral\"") && list.contains("href=\"/yubikeys/" + annaId + "\""));
            assertTrue(contentAsString(users.edit(Installation.get("/users/" + annaId, "admin"), annaId, "tabgeneral")).contains("value=\"Alt\""));

            String changed = "Neu-2026!Passwort";
            // The confirmation differs by a trailing x, so the reset comes back with 400 and the
            // mismatch message.
            Result differ = users.resetUser(post("/users/resetuser?inDetails=true", Map.of("userId", annaId.toString(),
                    "newPassword", changed, "confirmNewPassword", changed + "x")), true, null);
            assertEquals(Helpers.BAD_REQUEST, differ.status());
            assertTrue(contentAsString(differ).contains("The passwords do not match."));
            Result reset = users.resetUser(post("/users/resetuser?inDetails=true", Map.of("userId", annaId.toString(),
                    "newPassword", changed, "confirmNewPassword", changed)), true, null);
            // With inDetails true, the redirect returns to the user's page; the unlock below uses
            // false and goes back to the list.
            assertEquals("/users/" + annaId, reset.redirectLocation().orElse(null));
            // The old password now fails and the new one works, both checked through the real
            // login.
            assertFalse(loggedIn(app, "anna", PASSWORD));
            assertTrue(loggedIn(app, "anna", changed));

            users.lockLogin(post("/users/locklogin?inDetails=false", Map.of("userId", bertId.toString())), false, null);
            Result locked = Installation.post(app, "/login", Map.of("username", "bert", "password", PASSWORD));
            // After the lock, the correct password gets the locked message instead of a session.
            assertTrue(contentAsString(locked).contains("The user is locked."));
            // Resetting the error counter lifts the lock, so the same password signs in again.
            Result unlocked = users.resetErrorCounter(post("/users/" + bertId + "/unlock?inDetails=false", Map.of()), bertId, false, null);
            assertEquals("/users", unlocked.redirectLocation().orElse(null));
            assertTrue(loggedIn(app, "bert", PASSWORD));
        } finally {
            Helpers.stop(app);
        }
    }
}
