package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import controllers.util.EbicsUtil;
import de.businesslogics.banking.database.vo.User;
import play.mvc.Result;
import play.test.Helpers;
import standin.support.SupportLogsStandIn;

/** Sending the logs: the report and the user's EBICS logs reach the support service's stand-in in one ZIP file. */
public class SendLogsTest {

    @Test
    public void logsAreSentAfterThePrivacyPolicyIsAccepted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Files.writeString(new File(EbicsUtil.getLogDir(admin), "ebics-1.log").toPath(), "HPB sent, answer 000000");
            SendLogs controller = app.injector().instanceOf(SendLogs.class);

            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/sendlogs?comment=Fehler-4711"), "Fehler-4711")).contains("Fehler-4711"));
            Map<String, String> form = new HashMap<>(Map.of("comment", "Fehler-4711 beim Abruf", "mailMe", "admin@example.org"));
            // Without the accepted privacy policy nothing is sent.
            assertEquals(Helpers.BAD_REQUEST, controller.sendLogs(FetchScheduleTest.post("/sendlogs", form)).status());
            assertEquals(0, SupportLogsStandIn.folder().toFile().list().length);

            form.put("acceptPrivacyPolicy", "true");
            Result sent = controller.sendLogs(FetchScheduleTest.post("/sendlogs", form));
            assertEquals(Helpers.SEE_OTHER, sent.status());
            File[] delivered = SupportLogsStandIn.folder().toFile().listFiles();
            assertEquals(1, delivered.length);
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(delivered[0].toPath()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertTrue(entries.get("report.txt").contains("Fehler-4711 beim Abruf") && entries.get("report.txt").contains("admin@example.org"));
            assertEquals("HPB sent, answer 000000", entries.get("ebics/ebics-1.log"));
        } finally {
            Helpers.stop(app);
        }
    }
}
