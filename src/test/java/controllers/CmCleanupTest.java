/*
 * Imports two MT940 statements into the giro account, one 400 days old and one a day old, then
 * turns on statement cleanup with an age of one year and calls the cleanup action. The old
 * statement must lose its booking and its stored file, and the new one must stay. Afterwards the
 * account overview still opens and the old file imports again as a new statement.
 */
package controllers;

import static controllers.CmAccountOverviewTest.get;
import static controllers.CmAccountOverviewTest.importFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import io.ebean.DB;
import play.Application;
import play.test.Helpers;

/** Preferences.cleanupCm: statements older than the set age go with their bookings and file; newer ones stay, and imports go on. */
public class CmCleanupTest {

    /**
     * Builds a minimal MT940 statement with one credit of 10,00, so the opening balance of 100,00
     * and the closing balance of 110,00 agree; number fills the statement number field, and
     * purpose fills the :86: text the test later finds the booking by.
     */
    private static String statement(LocalDate day, int number, String purpose) {
        String date = day.format(DateTimeFormatter.ofPattern("yyMMdd"));
        // The :61: line carries the value date in full and the entry date as month and day only,
        // so substring(2) drops the two year digits of the yyMMdd text.
        return String.join("\r\n", ":20:STARTUMS", ":25:" + CmAccountOverviewTest.GIRO, ":28C:" + number + "/1", ":60F:C" + date + "EUR100,00",
                ":61:" + date + date.substring(2) + "C10,00NTRFNONREF", ":86:" + purpose, ":62F:C" + date + "EUR110,00", "-");
    }

    @Test
    public void cleanupRemovesOldStatementsWithTheirBookings() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            String old = statement(LocalDate.now().minusDays(400), 1, "Alte Buchung");
            importFile(app, "alt.sta", old);
            importFile(app, "neu.sta", statement(LocalDate.now().minusDays(1), 2, "Neue Buchung"));
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            // The stored file is looked up before cleanup, because the statement row that names it
            // is gone afterwards.
            File oldFile = WorkspaceFileSystem.toFile(DB.find(CmStatement.class).where().eq("originalFilename", "alt.sta").findOne().getFile());
            assertTrue(oldFile.isFile());

            DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, null);
            preferences.setValue(CmPreferenceConstants.CLEAN_STATEMENTS, true);
            // 400 days is more than one year and one day is not, so only the first statement is
            // past the limit.
            preferences.setValue(CmPreferenceConstants.CLEAN_STATEMENTS_AGE, 1);
            preferences.setValue(CmPreferenceConstants.CLEAN_STATEMENTS_UNIT, "YEARS");
            // cleanupCm returns a completion stage; get() waits for it, so the counts below see
            // the finished cleanup.
            assertEquals(Helpers.OK, app.injector().instanceOf(Preferences.class).cleanupCm(get("/preferences/cleanupCm")).toCompletableFuture().get().status());

            assertEquals(1, DB.find(CmStatement.class).where().eq("account", giro).findCount());
            assertEquals(0, DB.find(CmBooking.class).where().eq("purpose", "Alte Buchung").findCount());
            assertEquals(1, DB.find(CmBooking.class).where().eq("purpose", "Neue Buchung").findCount());
            assertFalse(oldFile.exists());

            // The overview still opens, and the old file can be imported again.
            assertEquals(Helpers.OK, app.injector().instanceOf(CmAccountOverview.class).index(get("/cm")).status());
            // A redirect is the import's success answer; the booking and the statement count of
            // two show that the removed statement was stored again.
            assertEquals(Helpers.SEE_OTHER, importFile(app, "alt.sta", old).status());
            assertEquals(1, DB.find(CmBooking.class).where().eq("purpose", "Alte Buchung").findCount());
            assertEquals(2, DB.find(CmStatement.class).where().eq("account", giro).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
