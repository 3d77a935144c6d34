/*
 * Installs a fresh Play application and exercises the PDFStatements controller on statements
 * stored in two ways. Some are stored directly: a PDF built with the com.lowagie API is written
 * into the workspace, and the CmPdfStatement properties are set through Ebean bean-type paths.
 * Others arrive through fetch schedules that pull PDF files from StandInBank. Steps depend on
 * earlier ones: a filter stays active until switched off, the export pattern set midway decides
 * where fetched files are written, and the number of stored statements grows and shrinks as the
 * test goes on. Contents are checked by reading PDF text back, also from ZIP entries.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.mt940.api.CMBank;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.mvc.Result;
import play.test.Helpers;

/** The PDF statements: fetched, listed, filtered, opened, zipped and deleted; the export directory set and written to. */
public class PDFStatementsTest {

    /** A PDF document with the text. */
    private static byte[] pdf(String text) throws Exception {
        // A one-paragraph PDF built in memory; close finishes the document, so the bytes are read
        // only after it.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return pdf.toByteArray();
    }

    /** A PDF statement as the bank delivers it: a PDF document with the text, stored in the workspace. */
    private static CmPdfStatement statement(File workspace, User user, Account account, CmPdfStatement.Type kind, int number, String text) throws Exception {
        // The statement number is in the file name, so two statements never overwrite each other's
        // workspace file.
        File pdf = new File(workspace, "statement" + number + ".pdf");
        Files.write(pdf.toPath(), pdf(text));
        // The file is registered with the first Prefix constant and the tenant from
        // Tenant.getATenant().
        WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.values()[0], pdf, pdf.length(), user, Tenant.getATenant());
        // The properties are set by path through Ebean's BeanType instead of setters; each path
        // name must match a property of CmPdfStatement.
        BeanType<CmPdfStatement> type = DB.getDefault().pluginApi().beanType(CmPdfStatement.class);
        CmPdfStatement statement = new CmPdfStatement();
        // The number also becomes the single-digit day of the statement date and part of the ZIP
        // file name, so it must be 1 to 9: a two-digit number would make an invalid date string.
        Map<String, Object> values = Map.of("file", file, "account", account, "bank", account.getBank(), "type", kind,
                "statementNumber", number, "statementDate", Date.valueOf("2026-12-0" + number), "zipFileName", "Auszug_" + number + ".pdf");
        values.forEach((path, value) -> type.expressionPath(path).pathSet(statement, value));
        DB.save(statement);
        return statement;
    }

    @Test
    public void pdfStatementsAreListedFilteredOpenedZippedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings bank = AccountsTest.bank("Commerzbank");
            Account giro = CmAccountOverviewTest.account(bank, "Girokonto", "DE89370400440532013000");
            // Two stored statements of different types, listed under the ZIP names Auszug_1.pdf
            // and Auszug_2.pdf.
            CmPdfStatement first = statement(workspace, admin, giro, CmPdfStatement.Type.STATEMENT, 1, "Kontoauszug Nummer 1");
            CmPdfStatement closing = statement(workspace, admin, giro, CmPdfStatement.Type.CLOSING, 2, "Rechnungsabschluss Nummer 2");
            PDFStatements controller = app.injector().instanceOf(PDFStatements.class);

            String page = contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements")));
            assertTrue(page.contains("Auszug_1.pdf") && page.contains("Auszug_2.pdf"));

            // A type filter answers 303 and stays in force for the next index call, which then
            // shows only the CLOSING statement.
            assertEquals(Helpers.SEE_OTHER, controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter", Map.of("type", "CLOSING")), true).status());
            page = contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements")));
            assertTrue(page.contains("Auszug_2.pdf") && !page.contains("Auszug_1.pdf"));
            // A date without its comparison is refused.
            Result refused = controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter", Map.of("dateFrom", "2026-12-01")), true);
            // The refusal is 400, and the form comes back with the field marked is-invalid.
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            // active=false switches the filter off, in the query and as the argument, so both
            // statements are listed again.
            controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter?active=false", Map.of()), false);
            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements"))).contains("Auszug_1.pdf"));

            // file returns the stored PDF bytes; their extracted text must match what was written.
            assertTrue(Installation.pdfText(contentAsBytes(controller.file(FetchScheduleTest.get("/cm/pdfstatements/file/" + first.getId()), first.getId())).toArray())
                    .contains("Kontoauszug Nummer 1"));
            // The ids go comma-separated in "text"; each ZIP entry is named after its statement's
            // ZIP file name.
            Result zip = controller.getZipFile(FetchScheduleTest.post("/cm/pdfstatements/zipfile", Map.of("text", first.getId() + "," + closing.getId())));
            Map<String, String> entries = new HashMap<>();
            // readAllBytes reads only to the end of the current entry, so each entry's text is
            // kept under its own name.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(contentAsBytes(zip).toArray()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.put(entry.getName(), Installation.pdfText(in.readAllBytes()));
                }
            }
            assertTrue(entries.get("Auszug_1.pdf").contains("Kontoauszug Nummer 1"));
            assertTrue(entries.get("Auszug_2.pdf").contains("Rechnungsabschluss Nummer 2"));

            // The export directory: a pattern with an unknown placeholder is refused, a good one is stored and shown.
            assertTrue(contentAsString(controller.getExampleFileName("pdf/{ORDERTYPE}")).contains("pdf/EOP"));
            // An unknown placeholder gives 400 with the field marked invalid, and the pattern is
            // not stored.
            Result badPattern = controller.setExportDir(FetchScheduleTest.post("/cm/pdfstatements/exportdir", Map.of("pattern", "pdf/{KONTO}")));
            assertEquals(Helpers.BAD_REQUEST, badPattern.status());
            assertTrue(contentAsString(badPattern).contains("is-invalid"));
            // The {DATE} pattern is stored; the export check below expects it to become a yyyyMMdd
            // folder for the current day.
            controller.setExportDir(FetchScheduleTest.post("/cm/pdfstatements/exportdir", Map.of("pattern", "pdf/{DATE}")));
            assertTrue(contentAsString(controller.exportDirForm(FetchScheduleTest.get("/cm/pdfstatements/exportdir"))).contains("pdf/{DATE}"));

            // PDF statements fetched from the stand-in bank with the bank's PDF statement schedule are stored for the accounts their
            // names give, listed, filtered, opened and written to the export directory.
            BankUser bankUser = FetchScheduleTest.readyBankUser(bank, admin, "ADMIN01");
            // BKA fetching is switched on and saved on the bank's settings before the schedule
            // that uses them is created.
            CMBank cm = CMBank.get(bank);
            cm.setBkaFetchActivated(true);
            cm.setBkaFetchType("BKA");
            cm.save();
            // The fetched file names carry the account's IBAN, a date, a number and an optional
            // type suffix; the checks below expect the account, date, number and type to be taken
            // from them.
            StandInBank.put(bank, "BKA", "DE89370400440532013000_20261205_3.pdf", pdf("Kontoauszug Nummer 3"));
            StandInBank.put(bank, "BKA", "DE89370400440532013000_20261206_4_FEES.pdf", pdf("Entgeltaufstellung Nummer 4"));
            FetchSchedule schedules = app.injector().instanceOf(FetchSchedule.class);
            schedules.newScheduler(FetchScheduleTest.post("/fetchschedule/new", FetchScheduleTest.dailyForm(bank, bankUser, "bka")));
            // findOne works only because this is the only scheduler so far.
            Scheduler bka = DB.find(Scheduler.class).findOne();
            // get waits for the fetch action, but the statements are stored later, so waitFor
            // polls until there are four.
            schedules.fetchSchedule(FetchScheduleTest.post("/fetchschedule/fetch/" + bka.getId(), Map.of()), bka.getId()).toCompletableFuture().get();
            FetchScheduleTest.waitFor(() -> DB.find(CmPdfStatement.class).findCount() == 4);
            CmPdfStatement fees = DB.find(CmPdfStatement.class).where().eq("statementNumber", 4).findOne();
            assertEquals(CmPdfStatement.Type.FEES, fees.getType());
            assertEquals(giro.getId(), fees.getAccount().getId());
            // The stored date is converted to java.sql.Date so that equals compares objects of the
            // same class.
            assertEquals(Date.valueOf("2026-12-06"), new Date(fees.getStatementDate().getTime()));
            // A name without a suffix is stored as an ordinary STATEMENT.
            assertEquals(CmPdfStatement.Type.STATEMENT, DB.find(CmPdfStatement.class).where().eq("statementNumber", 3).findOne().getType());
            controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter", Map.of("type", "FEES")), true);
            page = contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements")));
            // Fetched statements are listed under the file names they came with, and the FEES
            // filter hides the plain statement.
            assertTrue(page.contains("DE89370400440532013000_20261206_4_FEES.pdf") && !page.contains("DE89370400440532013000_20261205_3.pdf"));
            controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter?active=false", Map.of()), false);
            assertTrue(Installation.pdfText(contentAsBytes(controller.file(FetchScheduleTest.get("/cm/pdfstatements/file/" + fees.getId()), fees.getId())).toArray())
                    .contains("Entgeltaufstellung Nummer 4"));
            // The export pattern set earlier puts fetched files under export/pdf/ and the current
            // day in yyyyMMdd form.
            File exported = new File(workspace, "export/pdf/" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date())
                    + "/DE89370400440532013000_20261205_3.pdf");
            assertTrue(Installation.pdfText(Files.readAllBytes(exported.toPath())).contains("Kontoauszug Nummer 3"));

            // Deleting needs the permission; then the statement and its file go.
            File firstFile = WorkspaceFileSystem.getFile(first.getFile());
            controller.delete(FetchScheduleTest.post("/cm/pdfstatements/delete", Map.of("text", first.getId().toString())));
            // Without the ALLOW_DELETE_STATMENTS preference the delete does nothing, and four
            // statements remain.
            assertEquals(4, DB.find(CmPdfStatement.class).findCount());
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, admin).setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, true);
            controller.delete(FetchScheduleTest.post("/cm/pdfstatements/delete", Map.of("text", first.getId().toString())));
            // With the preference set for the admin, both the row and its workspace file are
            // removed.
            assertNull(DB.find(CmPdfStatement.class, first.getId()));
            assertFalse(firstFile.exists());
            assertEquals(3, DB.find(CmPdfStatement.class).findCount());

            // A PDF statement fetched again is not stored a second time.
            StandInBank.put(bank, "BKA", "DE89370400440532013000_20261205_3.pdf", pdf("Kontoauszug Nummer 3"));
            StandInBank.put(bank, "BKA", "DE89370400440532013000_20261207_5.pdf", pdf("Kontoauszug Nummer 5"));
            schedules.fetchSchedule(FetchScheduleTest.post("/fetchschedule/fetch/" + bka.getId(), Map.of()), bka.getId()).toCompletableFuture().get();
            FetchScheduleTest.waitFor(() -> DB.find(CmPdfStatement.class).where().eq("statementNumber", 5).exists());
            assertEquals(1, DB.find(CmPdfStatement.class).where().eq("statementNumber", 3).findCount());

            // Other PDF documents fetched by the bank's BKI schedule are stored as PDF statements of the type their names give.
            cm.setBkiFetchActivated(true);
            cm.save();
            // The lower-case "interest" suffix must still map to the type INTEREST.
            StandInBank.put(bank, "BKI", "DE89370400440532013000_20261130_6_interest.pdf", pdf("Zinsabrechnung Nummer 6"));
            schedules.newScheduler(FetchScheduleTest.post("/fetchschedule/new", FetchScheduleTest.dailyForm(bank, bankUser, "bki")));
            Scheduler bki = DB.find(Scheduler.class).where().ne("id", bka.getId()).findOne();
            schedules.fetchSchedule(FetchScheduleTest.post("/fetchschedule/fetch/" + bki.getId(), Map.of()), bki.getId()).toCompletableFuture().get();
            FetchScheduleTest.waitFor(() -> DB.find(CmPdfStatement.class).where().eq("statementNumber", 6).exists());
            CmPdfStatement interest = DB.find(CmPdfStatement.class).where().eq("statementNumber", 6).findOne();
            assertEquals(CmPdfStatement.Type.INTEREST, interest.getType());
            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements"))).contains("DE89370400440532013000_20261130_6_interest.pdf"));
            assertTrue(Installation.pdfText(contentAsBytes(controller.file(FetchScheduleTest.get("/cm/pdfstatements/file/" + interest.getId()), interest.getId())).toArray())
                    .contains("Zinsabrechnung Nummer 6"));
        } finally {
            // Stopping in finally releases the application even when an assertion fails.
            Helpers.stop(app);
        }
    }
}
