package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.User;
import play.mvc.Result;
import play.test.Helpers;
import standin.appsync.AppSyncStandIn;

/** Synchronising with the app: the chosen bank accesses go to the app-sync server's stand-in after the login password, and the page shows the QR code of the synchronisation's id. */
public class AppSyncTest {

    @Test
    public void chosenBankAccessesAreHandedToTheApp() throws Exception {
        File root = Installation.newRoot();
        play.Application app = new play.inject.guice.GuiceApplicationBuilder().in(root).configure("bl.invalidPasswordDelay", "0s").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings commerzbank = AccountsTest.bank("Commerzbank");
            BankSettings sparkasse = AccountsTest.bank("Sparkasse");
            FetchScheduleTest.readyBankUser(commerzbank, admin, "ADMIN01");
            FetchScheduleTest.readyBankUser(sparkasse, admin, "ADMIN02");
            AppSync controller = app.injector().instanceOf(AppSync.class);

            String start = contentAsString(controller.start(FetchScheduleTest.get("/appsync")));
            assertTrue(start.contains("bank_" + commerzbank.getBankId()) && start.contains("bank_" + sparkasse.getBankId()));
            String bank = "bank_" + commerzbank.getBankId();
            assertEquals(Helpers.BAD_REQUEST, controller.execute(FetchScheduleTest.post("/appsync", Map.of(bank, "true", "password", "falsch"))).status());
            assertEquals(Helpers.BAD_REQUEST, controller.execute(FetchScheduleTest.post("/appsync", Map.of("password", "Geheim-2026!x"))).status());
            assertEquals(0, AppSyncStandIn.folder().toFile().list().length);

            Result done = controller.execute(FetchScheduleTest.post("/appsync", Map.of(bank, "true", "password", "Geheim-2026!x")));
            assertEquals(Helpers.OK, done.status());
            File[] synced = AppSyncStandIn.folder().toFile().listFiles();
            assertEquals(1, synced.length);
            String sync = Files.readString(synced[0].toPath());
            assertTrue(sync.contains("\"userId\":\"ADMIN01\"") && sync.contains("Commerzbank") && !sync.contains("ADMIN02"));
            // The QR code on the page carries the synchronisation's id.
            Matcher qr = Pattern.compile("toEncode=([^\"&]+)").matcher(contentAsString(done));
            assertTrue(qr.find());
            String id = AppSync.decryptFromPage(URLDecoder.decode(qr.group(1), StandardCharsets.UTF_8));
            assertEquals(synced[0].getName(), id + ".json");
            assertFalse(id.isEmpty());
        } finally {
            Helpers.stop(app);
        }
    }
}
