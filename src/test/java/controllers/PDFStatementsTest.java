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
import java.io.FileOutputStream;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.mvc.Result;
import play.test.Helpers;

/** The PDF statements: listed, filtered, opened, zipped and deleted; the export directory set. */
public class PDFStatementsTest {

    /** A PDF statement as the bank delivers it: a PDF document with the text, stored in the workspace. */
    private static CmPdfStatement statement(File workspace, User user, Account account, CmPdfStatement.Type kind, int number, String text) throws Exception {
        File pdf = new File(workspace, "statement" + number + ".pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph(text));
        document.close();
        WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.values()[0], pdf, pdf.length(), user, Tenant.getATenant());
        BeanType<CmPdfStatement> type = DB.getDefault().pluginApi().beanType(CmPdfStatement.class);
        CmPdfStatement statement = new CmPdfStatement();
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
            CmPdfStatement first = statement(workspace, admin, giro, CmPdfStatement.Type.STATEMENT, 1, "Kontoauszug Nummer 1");
            CmPdfStatement closing = statement(workspace, admin, giro, CmPdfStatement.Type.CLOSING, 2, "Rechnungsabschluss Nummer 2");
            PDFStatements controller = app.injector().instanceOf(PDFStatements.class);

            String page = contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements")));
            assertTrue(page.contains("Auszug_1.pdf") && page.contains("Auszug_2.pdf"));

            assertEquals(Helpers.SEE_OTHER, controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter", Map.of("type", "CLOSING")), true).status());
            page = contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements")));
            assertTrue(page.contains("Auszug_2.pdf") && !page.contains("Auszug_1.pdf"));
            // A date without its comparison is refused.
            Result refused = controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter", Map.of("dateFrom", "2026-12-01")), true);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            controller.filter(FetchScheduleTest.post("/cm/pdfstatements/filter?active=false", Map.of()), false);
            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/cm/pdfstatements"))).contains("Auszug_1.pdf"));

            assertTrue(Installation.pdfText(contentAsBytes(controller.file(FetchScheduleTest.get("/cm/pdfstatements/file/" + first.getId()), first.getId())).toArray())
                    .contains("Kontoauszug Nummer 1"));
            Result zip = controller.getZipFile(FetchScheduleTest.post("/cm/pdfstatements/zipfile", Map.of("text", first.getId() + "," + closing.getId())));
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(contentAsBytes(zip).toArray()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.put(entry.getName(), Installation.pdfText(in.readAllBytes()));
                }
            }
            assertTrue(entries.get("Auszug_1.pdf").contains("Kontoauszug Nummer 1"));
            assertTrue(entries.get("Auszug_2.pdf").contains("Rechnungsabschluss Nummer 2"));

            // The export directory: a pattern with an unknown placeholder is refused, a good one is stored and shown.
            assertTrue(contentAsString(controller.getExampleFileName("pdf/{ORDERTYPE}")).contains("pdf/EOP"));
            Result badPattern = controller.setExportDir(FetchScheduleTest.post("/cm/pdfstatements/exportdir", Map.of("pattern", "pdf/{KONTO}")));
            assertEquals(Helpers.BAD_REQUEST, badPattern.status());
            assertTrue(contentAsString(badPattern).contains("is-invalid"));
            controller.setExportDir(FetchScheduleTest.post("/cm/pdfstatements/exportdir", Map.of("pattern", "pdf/{DATE}")));
            assertTrue(contentAsString(controller.exportDirForm(FetchScheduleTest.get("/cm/pdfstatements/exportdir"))).contains("pdf/{DATE}"));

            // Deleting needs the permission; then the statement and its file go.
            File firstFile = WorkspaceFileSystem.getFile(first.getFile());
            controller.delete(FetchScheduleTest.post("/cm/pdfstatements/delete", Map.of("text", first.getId().toString())));
            assertEquals(2, DB.find(CmPdfStatement.class).findCount());
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, admin).setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, true);
            controller.delete(FetchScheduleTest.post("/cm/pdfstatements/delete", Map.of("text", first.getId().toString())));
            assertNull(DB.find(CmPdfStatement.class, first.getId()));
            assertFalse(firstFile.exists());
            assertEquals(1, DB.find(CmPdfStatement.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
