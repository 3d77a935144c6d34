/*
 * Runs the automatic exports end to end on one application started on a fresh root, with the
 * account-overview data and an imported MT940 file installed first. Each step drives the
 * AutomaticExports controller (or the CmAccountOverview and FetchSchedule controllers) with built
 * requests, then checks rows through Ebean's DB and the files written under root's export folder.
 * The database and that folder are shared by all steps, so the order matters: an export must be
 * active before a run writes anything, and the file counts after deletes and reruns are measured
 * against the rows left by earlier steps. The application is stopped in the finally block.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.CMBank;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** Automatic exports made through their form, listed, switched on and off, run by the statement overview; the files they wrote listed, filtered, downloaded, zipped and deleted. */
public class AutomaticExportsTest {

    @Test
    public void exportsAreMadeRunAndTheirFilesListed() throws Exception {
        // The export folder below is made inside this root, so the written files can be read back
        // from a known place.
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            // The Girokonto and Tagesgeld lookups further down depend on install and importFile
            // having run first.
            CmAccountOverviewTest.install(app, root);
            CmAccountOverviewTest.importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            // Taken from the injector, so the controller gets the same dependencies the running
            // application gives it.
            AutomaticExports controller = app.injector().instanceOf(AutomaticExports.class);
            File exportDir = new File(root, "export");

            assertTrue(contentAsString(controller.newAutExport(FetchScheduleTest.get("/cm/autexports/new"))).contains("name=\"pattern\""));
            // The base form names no "active" field and leaves the conversion empty; the pattern
            // combines the export name with a date in yyyyMMdd.
            Map<String, String> form = new HashMap<>(Map.of("tenantId", Tenant.getATenant().getId().toString(), "name", "Ablage",
                    "type", "MT940", "conversion", "", "directory", exportDir.getAbsolutePath(), "pattern", "$(EXPORTNAME)-$(DATE yyyyMMdd)"));
            // Without a name the form comes back marked and nothing is stored.
            Map<String, String> noName = new HashMap<>(form);
            // The copy is changed rather than the base form, so the valid form can still be posted
            // unchanged afterwards.
            noName.put("name", "");
            // The null second argument is what the new route passes; the same call is used for
            // every new export in this test.
            Result refused = controller.postForm(FetchScheduleTest.post("/cm/autexports/new", noName), null);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            // A count of zero is the proof that the refused post stored nothing.
            assertEquals(0, DB.find(AutomaticExport.class).findCount());
            // SEE_OTHER means the form was accepted and stored; findOne below relies on this being
            // the only export row.
            assertEquals(Helpers.SEE_OTHER, controller.postForm(FetchScheduleTest.post("/cm/autexports/new", form), null).status());
            AutomaticExport export = DB.find(AutomaticExport.class).findOne();
            assertEquals(exportDir.getAbsolutePath(), export.getDirectory());
            // Without an "active" value in the form the export is stored switched off, so the
            // first run further down would write nothing until it is activated.
            assertFalse(export.isActive());
            // Both the edit page and its edit mode are rendered for the stored id; edit mode has
            // to link back to the edit route of that same id.
            assertTrue(contentAsString(controller.edit(FetchScheduleTest.get("/cm/autexports/edit/" + export.getId()), export.getId())).contains("Ablage"));
            assertTrue(contentAsString(controller.editMode(FetchScheduleTest.get("/cm/autexports/edit/" + export.getId() + "/editMode"), export.getId()))
                    .contains("/cm/autexports/edit/" + export.getId()));
            // The example name substitutes the placeholders into the pattern:
            // "$(EXPORTNAME)-$(BANK)" with the name "Ablage" gives a text containing
            // "Ablage-Bank".
            assertTrue(contentAsString(controller.getExampleFileName("$(EXPORTNAME)-$(BANK)", "Ablage")).contains("Ablage-Bank"));
            // A pattern made only of $(KONTO) is refused with BAD_REQUEST, unlike the $(BANK)
            // pattern above.
            assertEquals(Helpers.BAD_REQUEST, controller.getExampleFileName("$(KONTO)", "Ablage").status());

            // Switched on, the statement overview's run writes the statement files, and the files page lists them.
            controller.activateAutomaticExport(FetchScheduleTest.post("/cm/autexports/" + export.getId() + "/activate", Map.of()), true, export.getId());
            // The flag is read back from the database, not from the stale export object loaded
            // before.
            assertTrue(DB.find(AutomaticExport.class, export.getId()).isActive());
            // Only the Girokonto is chosen and the range spans the whole month of its statements.
            Map<String, String> range = Map.of("fromDate", "01.12.2026", "toDate", "31.12.2026", "accountIds", CmAccountOverviewTest.ids(giro));
            // runExports returns a CompletionStage; waiting on it with get() makes sure the files
            // and their rows exist before the query below.
            app.injector().instanceOf(CmAccountOverview.class).runExports(CmAccountOverviewTest.post("/cm/runExports", range)).toCompletableFuture().get();
            // Ordered by id, so indexes 0 to 2 refer to the same files in every later step
            // (download, zip, filter, delete).
            List<ExportFile> files = DB.find(ExportFile.class).orderBy("id").findList();
            // One file per Girokonto statement in the imported file, which holds three of them.
            assertEquals(3, files.size());
            String page = contentAsString(controller.files(FetchScheduleTest.get("/cm/autexports/files")));
            for (ExportFile file : files) {
                assertTrue(page.contains(new File(file.getPath()).getName()));
            }
            // ISO-8859-1 maps each byte to one character, so the MT940 text can be searched as it
            // was written.
            String first = new String(contentAsBytes(controller.downloadFile(FetchScheduleTest.get("/cm/autexports/files/" + files.get(0).getId()),
                    files.get(0).getId())).toArray(), StandardCharsets.ISO_8859_1);
            assertTrue(first.contains(":25:" + CmAccountOverviewTest.GIRO));
            // The zip request takes the file ids as one comma-separated "text" value, as the multi
            // delete further down does.
            Result zip = controller.getZipFile(FetchScheduleTest.post("/cm/autexports/files/zipfile",
                    Map.of("text", files.get(0).getId() + "," + files.get(1).getId())));
            int entries = 0;
            // Every entry is read fully and must itself be an MT940 statement; the count
            // afterwards shows one entry per requested id.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(contentAsBytes(zip).toArray()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(":20:STARTUMS"));
                    entries++;
                }
            }
            assertEquals(2, entries);

            // The filter by file name, and its refusal of a date without a comparison.
            String name = new File(files.get(2).getPath()).getName();
            // The filter with comparator value "0" on the third file's name is kept for the
            // following files() call, which then shows that file and no longer the first.
            controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter", Map.of("fileName", name, "fileNameComparator", "0")), true);
            page = contentAsString(controller.files(FetchScheduleTest.get("/cm/autexports/files")));
            assertTrue(page.contains(name) && !page.contains(new File(files.get(0).getPath()).getName()));
            // A start date posted without its comparison value is refused and the form is shown
            // with its error mark.
            Result badFilter = controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter", Map.of("dateFrom", "2026-12-01")), true);
            assertEquals(Helpers.BAD_REQUEST, badFilter.status());
            assertTrue(contentAsString(badFilter).contains("is-invalid"));
            controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter?active=false", Map.of()), false);

            // One file is deleted by its own route, one through the list route with its id in
            // "text"; of three rows one is left.
            controller.deleteFileSingle(FetchScheduleTest.post("/cm/autexports/files/" + files.get(0).getId() + "/delete", Map.of()), files.get(0).getId());
            controller.deleteFile(FetchScheduleTest.post("/cm/autexports/files/deleteMore", Map.of("text", files.get(1).getId().toString())));
            assertEquals(1, DB.find(ExportFile.class).findCount());

            // Switched off (from the list) and deleted.
            controller.activate(FetchScheduleTest.post("/cm/autexports/deactivate", Map.of("text", export.getId().toString())), false);
            // The list route switches exports off by the ids in "text" when its flag is false.
            assertFalse(DB.find(AutomaticExport.class, export.getId()).isActive());
            controller.deleteAutomaticExport(FetchScheduleTest.post("/cm/autexports/" + export.getId() + "/delete", Map.of()), export.getId());
            assertNull(DB.find(AutomaticExport.class, export.getId()));
            // Deleting the export leaves the file row it wrote.
            assertEquals(1, DB.find(ExportFile.class).findCount());

            // Each export writes one file per statement of its own tenant's accounts, of its chosen accounts or folder, in its file
            // type under its name pattern; a conversion writes amounts as the manual export does; the files page shows their sizes.
            Account tagesgeld = CmAccountOverviewTest.account(CmAccountOverviewTest.TAGESGELD);
            // Every new export below is posted under this tenant unless its own values give
            // another.
            String tenantId = Tenant.getATenant().getId().toString();
            CmAccountOverview overview = app.injector().instanceOf(CmAccountOverview.class);
            // A folder made through the overview; moving Tagesgeld into it is what the
            // folder-based exports select on.
            overview.index_newFolder(CmAccountOverviewTest.post("/cm/folder", Map.of("name", "Anlagen", "tenantId", tenantId)));
            CmFolder anlagen = DB.find(CmFolder.class).where().eq("name", "Anlagen").findOne();
            overview.moveToFolderPost(CmAccountOverviewTest.post("/cm/move", Map.of("folderId", anlagen.getId().toString(),
                    "accountIds", CmAccountOverviewTest.ids(tagesgeld))));
            // A second tenant is added to the admin's tenants and saved before its export is
            // posted, and its account and statement are made in it.
            Tenant branch = Installation.tenant("Zweigstelle");
            User admin = User.getUser("admin");
            List<Tenant> tenants = new java.util.ArrayList<>(admin.getTenants());
            tenants.add(branch);
            admin.setTenants(tenants);
            admin.save();
            Account other = CmAccountOverviewTest.account(Installation.bank("Filialbank", branch), "Fremdkonto", "DE44500105175407324931");
            // One statement for the branch account: opening 100,00 plus a credit of 1234,56 gives
            // the closing 1334,56.
            CmAccountOverviewTest.importFile(app, "fremd.sta", String.join("\r\n", ":20:STARTUMS", ":25:DE44500105175407324931", ":28C:1/1",
                    ":60F:C261210EUR100,00", ":61:2612101210C1234,56NTRFNONREF", ":86:Eingang", ":62F:C261210EUR1334,56", "-"));
            // Map.of has no fixed order, so the exports may be stored in any order; every later
            // check finds them by name or file name.
            Map<String, Map<String, String>> exports = Map.of(
                    "NurGiro", Map.of("type", "MT940", "selectAccounts", "true", "accounts", giro.getId().toString(), "pattern", "$(EXPORTNAME)_$(ACCOUNT)_$(DATE)"),
                    "AnlagenCamt", Map.of("type", "CAMT053", "folders", anlagen.getId().toString(), "pattern", "$(EXPORTNAME)_$(DATE yyyy-MM-dd)"),
                    "AnlagenCsv", Map.of("type", "MT940", "conversion", ConversionsTest.buchhaltung(app).getId().toString(),
                            "folders", anlagen.getId().toString(), "pattern", "$(EXPORTNAME)_$(DATE)"),
                    "Fremd", Map.of("type", "MT940", "tenantId", branch.getId().toString(), "pattern", "$(EXPORTNAME)_$(ACCOUNT)"));
            for (Map.Entry<String, Map<String, String>> entry : exports.entrySet()) {
                // The shared values are put first and each export's own values after, so the Fremd
                // export's tenantId replaces the default one.
                Map<String, String> values = new HashMap<>(Map.of("tenantId", tenantId, "name", entry.getKey(), "active", "true",
                        "directory", exportDir.getAbsolutePath()));
                values.putAll(entry.getValue());
                controller.postForm(FetchScheduleTest.post("/cm/autexports/new", values), null);
            }
            // All three accounts are in the run; each export writes only the statements its
            // tenant, accounts or folder pick.
            overview.runExports(CmAccountOverviewTest.post("/cm/runExports", Map.of("fromDate", "01.12.2026", "toDate", "31.12.2026",
                    "accountIds", CmAccountOverviewTest.ids(giro, tagesgeld, other)))).toCompletableFuture().get();
            // File names are sorted so the order of writing doesn't matter; the list also holds
            // the one file left from the first run.
            List<String> written = DB.find(ExportFile.class).findList().stream().map(f -> new File(f.getPath()).getName()).sorted().toList();
            // NurGiro writes the three Girokonto statements with a plain $(DATE) in yyyyMMdd, the
            // two folder exports the two Tagesgeld statements as .xml and .csv, Fremd its single
            // statement with no date in the name.
            assertEquals(List.of(name, "AnlagenCamt_2026-12-09.xml", "AnlagenCamt_2026-12-12.xml", "AnlagenCsv_20261209.csv", "AnlagenCsv_20261212.csv",
                    "Fremd_DE44500105175407324931.sta", "NurGiro_DE89370400440532013000_20261207.sta", "NurGiro_DE89370400440532013000_20261208.sta",
                    "NurGiro_DE89370400440532013000_20261211.sta"), written);
            // The MT940 file of one Girokonto statement: opening 1300,00, a debit of 100,00,
            // closing 1200,00.
            String mt940 = java.nio.file.Files.readString(new File(exportDir, "NurGiro_DE89370400440532013000_20261208.sta").toPath(), StandardCharsets.ISO_8859_1);
            assertTrue(mt940.contains(":25:DE89370400440532013000") && mt940.contains(":60F:C261208EUR1300,00")
                    && mt940.contains(":61:2612081208D100,00") && mt940.contains(":62F:C261208EUR1200,00") && !mt940.contains("Miete"));
            // Read with the default charset of Files.readString; the CAMT file writes amounts with
            // a decimal point, a closing balance (CLBD) of 6000.00 and the camt.053 message name.
            String camt = java.nio.file.Files.readString(new File(exportDir, "AnlagenCamt_2026-12-09.xml").toPath());
            assertTrue(camt.contains("<IBAN>DE02120300000000202051</IBAN>") && camt.contains("<Amt Ccy=\"EUR\">1000.00</Amt>")
                    && camt.contains("<Cd>CLBD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">6000.00</Amt>") && camt.contains("camt.053"));
            // The conversion gives a quoted header of its columns, semicolons, decimal commas and
            // CRLF line ends; the 1000,00 booking of the other Tagesgeld statement must not be in
            // this file.
            String csv = java.nio.file.Files.readString(new File(exportDir, "AnlagenCsv_20261212.csv").toPath());
            assertTrue(csv, csv.startsWith("\"bookingDate\";\"amount\";\"purpose\"\r\n") && csv.contains("\"12.12.2026\";\"-500,00\";\"Umbuchung\"\r\n")
                    && !csv.contains("1000,00"));
            assertTrue(java.nio.file.Files.readString(new File(exportDir, "Fremd_DE44500105175407324931.sta").toPath()).contains(":61:2612101210C1234,56"));
            String filesPage = contentAsString(controller.files(FetchScheduleTest.get("/cm/autexports/files")));
            // The page shows each size as bytes followed by " B"; the Fremd file's real length
            // must appear and no listed file may show 0 B.
            assertTrue(filesPage.contains(">" + new File(exportDir, "Fremd_DE44500105175407324931.sta").length() + " B<") && !filesPage.contains(">0 B<"));

            // A statement fetched from the stand-in bank is written by the active exports, with its opening balance at its own date;
            // running the exports again writes the same files without listing them twice.
            DB.delete(BankUser.findBankUser(giro.getBank(), admin));
            // A fresh bank user with the id ADMIN01 replaces the one deleted just before, so the
            // scheduled fetch below runs for this user.
            BankUser bankUser = FetchScheduleTest.readyBankUser(giro.getBank(), admin, "ADMIN01");
            CMBank cm = CMBank.get(giro.getBank());
            cm.setStatementFetchActivated(true);
            cm.setStatementFetchType("STA");
            cm.save();
            // The statement put at StandInBank under type STA opens with 1250,00 on an earlier day
            // than its booking day; the debit of 50,00 closes it at 1200,00.
            StandInBank.put(giro.getBank(), "STA", "neu.sta", String.join("\r\n", ":20:STARTUMS", ":25:" + CmAccountOverviewTest.GIRO, ":28C:4/1",
                    ":60F:C261211EUR1250,00", ":61:2612141214D50,00NTRFNONREF", ":86:Porto", ":62F:C261214EUR1200,00", "-").getBytes());
            FetchSchedule schedules = app.injector().instanceOf(FetchSchedule.class);
            // A daily statement schedule for the bank; fetchSchedule below runs it at once.
            schedules.newScheduler(FetchScheduleTest.post("/fetchschedule/new", FetchScheduleTest.dailyForm(giro.getBank(), bankUser, "statements")));
            Scheduler scheduler = DB.find(Scheduler.class).findOne();
            schedules.fetchSchedule(FetchScheduleTest.post("/fetchschedule/fetch/" + scheduler.getId(), Map.of()), scheduler.getId()).toCompletableFuture().get();
            File fetched = new File(exportDir, "NurGiro_DE89370400440532013000_20261214.sta");
            // The fetch's future is waited for, yet the exported file row is still polled with
            // waitFor before it is checked.
            FetchScheduleTest.waitFor(() -> DB.find(ExportFile.class).where().eq("path", fetched.getAbsolutePath()).exists());
            // The file is named after the statement's booking day while its :60F: keeps the
            // opening balance's own day.
            assertTrue(java.nio.file.Files.readString(fetched.toPath(), StandardCharsets.ISO_8859_1).contains(":60F:C261211EUR1250,00"));
            // The count before the rerun; the same range and accounts write the same file names
            // again, and the count must stay the same.
            int listed = DB.find(ExportFile.class).findCount();
            overview.runExports(CmAccountOverviewTest.post("/cm/runExports", Map.of("fromDate", "01.12.2026", "toDate", "31.12.2026",
                    "accountIds", CmAccountOverviewTest.ids(giro, tagesgeld, other)))).toCompletableFuture().get();
            assertEquals(listed, DB.find(ExportFile.class).findCount());
            // The file written again keeps its row with the new copy: the files page lists it and its download gives the file written last.
            assertEquals(Helpers.OK, controller.files(FetchScheduleTest.get("/cm/autexports/files")).status());
            // One row per path: the rerun updated the row of the fetched file instead of adding
            // another.
            ExportFile again = DB.find(ExportFile.class).where().eq("path", fetched.getAbsolutePath()).findOne();
            assertEquals(java.nio.file.Files.readString(fetched.toPath(), StandardCharsets.ISO_8859_1), new String(contentAsBytes(controller.downloadFile(
                    FetchScheduleTest.get("/cm/autexports/files/" + again.getId()), again.getId())).toArray(), StandardCharsets.ISO_8859_1));

            // A camt export dates its opening balance (PRCD) with the opening balance's own date.
            CmAccountOverviewTest.importFile(app, "festgeld.sta", String.join("\r\n", ":20:STARTUMS", ":25:" + CmAccountOverviewTest.TAGESGELD, ":28C:3/1",
                    ":60F:C261210EUR5012,50", ":61:2612141214C7,50NTRFNONREF", ":86:Zinsen", ":62F:C261214EUR5020,00", "-"));
            // A one-day run for Tagesgeld only, so only its newly imported statement is written by
            // the folder exports.
            overview.runExports(CmAccountOverviewTest.post("/cm/runExports", Map.of("fromDate", "14.12.2026", "toDate", "14.12.2026",
                    "accountIds", CmAccountOverviewTest.ids(tagesgeld)))).toCompletableFuture().get();
            String prcd = java.nio.file.Files.readString(new File(exportDir, "AnlagenCamt_2026-12-14.xml").toPath());
            // Opening 5012,50 plus interest of 7,50 gives the closing 5020,00; the PRCD entry has
            // to carry the day of :60F:, not the booking day.
            assertTrue(prcd, prcd.contains("<Cd>PRCD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">5012.50</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-12-10</Dt>"));

            // The list shows the exports with their columns; chosen there, one is deactivated and another deleted.
            AutomaticExport nurGiro = DB.find(AutomaticExport.class).where().eq("name", "NurGiro").findOne();
            AutomaticExport fremd = DB.find(AutomaticExport.class).where().eq("name", "Fremd").findOne();
            // The list shows the name as a link to the edit page, the CAMT type as "camt.053", the
            // conversion's name, the directory and the tenant's name.
            String list = contentAsString(controller.index(FetchScheduleTest.get("/cm/autexports")));
            assertTrue(list.contains("/cm/autexports/edit/" + nurGiro.getId() + "\">NurGiro<") && list.contains(">camt.053<") && list.contains(">Buchhaltung<")
                    && list.contains(">" + exportDir.getAbsolutePath() + "<") && list.contains(">Zweigstelle<"));
            // Deactivating from the list redirects back to the list page.
            Result deactivated = controller.activate(FetchScheduleTest.post("/cm/autexports/deactivate", Map.of("text", nurGiro.getId().toString())), false);
            assertEquals("/cm/autexports", deactivated.redirectLocation().orElse(null));
            controller.delete(FetchScheduleTest.post("/cm/autexports/delete", Map.of("text", fremd.getId().toString())));
            assertFalse(DB.find(AutomaticExport.class, nurGiro.getId()).isActive());
            assertNull(DB.find(AutomaticExport.class, fremd.getId()));
        } finally {
            // Stopping in finally shuts the application down even when an assertion fails.
            Helpers.stop(app);
        }
    }
}
