/*
 * Drives the send-logs controller on a freshly set-up installation. An admin is created and gets
 * two log entries. The form page must echo the error text it is given. A form with an unknown
 * category is rejected with status 400 and writes nothing, while a valid form leaves exactly one
 * zip in the support inbox. That zip's report text and log lines are checked against the database.
 * Branding is set before the posts and reset, together with stopping the application, in the
 * finally block.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import controllers.branding.Branding;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.vo.Log;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;
import standin.support.SupportInbox;

/** Sending the logs to the support: the page from the error page's link, the form's check, and the report that arrives. */
public class SendLogsTest {

    /**
     * Reads every zip entry into a map from entry name to its text decoded as UTF-8; transferTo
     * stops at the end of the current entry, so each pass gets only that entry's bytes, and a
     * repeated name would replace the earlier text.
     */
    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void sendLogsChecksTheFormAndDeliversReportAndLogEntries() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // Two log entries with the admin as actor, so log.txt has at least two lines for the
            // checks at the end.
            Logger.logLoginSuccessful(admin);
            Logger.logLogout(admin);
            SendLogs controller = app.injector().instanceOf(SendLogs.class);

            String page = contentAsString(controller.index(Installation.get("/sendlogs", "admin"), "Internal Error Id: abc42"));
            assertTrue(page.contains("Internal Error Id: abc42"));

            // Set before the posts; the finally block puts it back to null so the setting does not
            // carry over into other tests.
            Branding.setBranding("geva_daimler");
            // Copied into a HashMap because the map from Map.of cannot take the put calls further
            // down.
            Map<String, String> form = new HashMap<>(Map.of("category", "SOMETHING", "comment", "Payment stuck"));
            Result invalid = controller.sendLogs(Installation.post("/sendlogs", form, "admin"));
            assertEquals(400, invalid.status());
            assertTrue(contentAsString(invalid).contains("is-invalid"));
            // list() answers null when the folder does not exist, so this asserts that the
            // rejected form created no inbox at all.
            assertNull(SupportInbox.folder(workspace).list());

            form.put("category", "PAYMENTS");
            form.put("mailMe", "admin@example.com");
            Result sent = controller.sendLogs(Installation.post("/sendlogs", form, "admin"));
            // A successful send redirects to the form page built with a null error text.
            assertEquals(routes.SendLogs.index(null).url(), sent.redirectLocation().get());
            File[] reports = SupportInbox.folder(workspace).listFiles();
            assertEquals(1, reports.length);
            Map<String, String> zip = unzip(reports[0]);
            assertTrue(zip.get("report.txt").contains("Category: PAYMENTS"));
            assertTrue(zip.get("report.txt").contains("Mail me: admin@example.com"));
            assertTrue(zip.get("report.txt").contains("Payment stuck"));
            String[] lines = zip.get("log.txt").split("\n");
            // One line per log entry: the line count must equal the number of Log rows whose actor
            // is the admin, and each entry's English message must appear in the file.
            assertEquals(DB.find(Log.class).where().eq("actor", admin).findCount(), lines.length);
            for (Log entry : DB.find(Log.class).where().eq("actor", admin).findList()) {
                assertTrue(zip.get("log.txt").contains(Logger.getMessage(admin, entry, Locale.ENGLISH)));
            }
            assertTrue(lines.length >= 2);
        } finally {
            Branding.setBranding(null);
            Helpers.stop(app);
        }
    }
}
