/*
 * Checks login messages managed by the LoginMessages controller, calling its actions with requests
 * that carry a user name. Stored LoginMessage and LoginLocalMessage rows are read through Ebean.
 * An administrator made by the setup form manages the messages, while a user without admin rights
 * is refused the list and sees the messages on the start page. update with id 0 creates a message,
 * and any other id changes that message.
 */
package controllers;

import static controllers.FetchScheduleTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.LoginLocalMessage;
import de.businesslogics.banking.database.vo.LoginMessage;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** Login messages: listed, created, edited with their texts per language, deleted; an active one shows after login. */
public class LoginMessagesTest {

    /**
     * Collects a message's texts keyed by locale; the result is empty when no rows are left, as
     * after deletion. Comparing it with Map.of goes by entries, so the TreeMap order does not
     * matter.
     */
    private static Map<String, String> texts(LoginMessage message) {
        Map<String, String> result = new java.util.TreeMap<>();
        for (LoginLocalMessage l : DB.find(LoginLocalMessage.class).where().eq("loginMessage", message).findList()) {
            result.put(l.getLocale(), l.getMessage());
        }
        return result;
    }

    @Test
    public void loginMessagesAreCreatedEditedListedShownAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            User clerk = new User();
            clerk.setName("clerk");
            clerk.save();
            LoginMessages controller = app.injector().instanceOf(LoginMessages.class);

            // A user without admin rights is sent to the start page instead of the list.
            Result refused = controller.index(Installation.get("/settings/loginMessage", "clerk"));
            assertEquals(routes.Application.index().url(), refused.redirectLocation().get());

            String createPage = contentAsString(controller.create(Installation.get("/settings/loginMessage/create", "admin")));
            assertTrue(createPage.contains("messages[de]"));
            assertFalse(createPage.contains("is-invalid"));

            // An empty main message is refused with 200 and a marked field, and nothing is stored
            // even though a German text is given.
            Result noText = controller.update(post("/settings/loginMessage/update/0", Map.of("message", "", "messages[de]", "Nur Deutsch")), 0);
            assertEquals(Helpers.OK, noText.status());
            assertTrue(contentAsString(noText).contains("is-invalid"));
            assertEquals(0, DB.find(LoginMessage.class).findCount());

            // The script element is removed, so the main text is stored as Wartung, and the blank
            // French text gives no row, leaving only de and en.
            Result created = controller.update(post("/settings/loginMessage/update/0", Map.of("message", "Wartung<script>alert(1)</script>",
                    "messages[de]", "Wartung am Samstag", "messages[en]", "Maintenance on Saturday", "messages[fr]", " ")), 0);
            assertEquals(routes.LoginMessages.index().url(), created.redirectLocation().get());
            // A message without any per-language text is accepted too.
            controller.update(post("/settings/loginMessage/update/0", Map.of("message", "Neue Version")), 0);
            List<LoginMessage> stored = DB.find(LoginMessage.class).orderBy("id").findList();
            assertEquals(2, stored.size());
            LoginMessage maintenance = stored.get(0);
            assertEquals("Wartung", maintenance.getMessage());
            assertEquals(Map.of("de", "Wartung am Samstag", "en", "Maintenance on Saturday"), texts(maintenance));

            // The list shows the first message by its German text and the second, which has none,
            // by its main text.
            String list = contentAsString(controller.index(Installation.get("/settings/loginMessage", "admin")));
            assertTrue(list.contains("Wartung am Samstag"));
            assertTrue(list.contains("Neue Version"));

            String edit = contentAsString(controller.edit(Installation.get("/settings/loginMessage/" + maintenance.getId(), "admin"),
                    maintenance.getId()));
            assertTrue(edit.contains("Maintenance on Saturday"));

            // Updating with an empty English text deletes that row, so only the German text
            // remains.
            controller.update(post("/settings/loginMessage/update/" + maintenance.getId(), Map.of("message", "Wartung",
                    "messages[de]", "Wartung am Sonntag", "messages[en]", "")), maintenance.getId());
            assertEquals(Map.of("de", "Wartung am Sonntag"), texts(maintenance));

            // The start page of the user without admin rights shows both messages.
            String start = contentAsString(app.injector().instanceOf(Application.class)
                    .index(Installation.get("/", "clerk")));
            assertTrue(start.contains("Wartung am Sonntag"));
            assertTrue(start.contains("Neue Version"));

            // every language the message form offers is served: a request in it gets its text
            Map<String, String> everyLanguage = new java.util.HashMap<>(Map.of("message", "Wartung"));
            // Each language is a Scala Tuple2 whose first element is the code used in the
            // messages[...] field names.
            Logins.getLanguages().forEach(l -> everyLanguage.put("messages[" + l._1() + "]", "Wartung-" + l._1()));
            controller.update(post("/settings/loginMessage/update/" + maintenance.getId(), everyLanguage), maintenance.getId());
            for (scala.Tuple2<String, String> l : Logins.getLanguages()) {
                // Each request sends that code as Accept-Language; the code is the assertion
                // message, so a failure names the language.
                assertTrue(l._1(), contentAsString(app.injector().instanceOf(Application.class).index(Installation.asUser(
                        play.test.Helpers.fakeRequest("GET", "/").header("Accept-Language", l._1()), "clerk").build())).contains("Wartung-" + l._1()));
            }

            // Deleting the message also removes its per-language rows.
            controller.delete(Installation.get("/settings/loginMessages/delete/" + maintenance.getId(), "admin"),
                    maintenance.getId());
            assertNull(DB.find(LoginMessage.class, maintenance.getId()));
            assertTrue(texts(maintenance).isEmpty());
            assertFalse(contentAsString(controller.index(Installation.get("/settings/loginMessage", "admin")))
                    .contains("Wartung"));
        } finally {
            Helpers.stop(app);
        }
    }
}
