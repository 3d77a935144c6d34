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

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** Automatic exports made through their form, switched on and off, run by the statement overview; the files they wrote listed, filtered, downloaded, zipped and deleted. */
public class AutomaticExportsTest {

    @Test
    public void exportsAreMadeRunAndTheirFilesListed() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            CmAccountOverviewTest.install(app, root);
            CmAccountOverviewTest.importFile(app, "auszug.sta", CmAccountOverviewTest.MT940);
            Account giro = CmAccountOverviewTest.account(CmAccountOverviewTest.GIRO);
            AutomaticExports controller = app.injector().instanceOf(AutomaticExports.class);
            File exportDir = new File(root, "export");

            assertTrue(contentAsString(controller.newAutExport(FetchScheduleTest.get("/cm/autexports/new"))).contains("name=\"pattern\""));
            Map<String, String> form = new HashMap<>(Map.of("tenantId", Tenant.getATenant().getId().toString(), "name", "Ablage",
                    "type", "MT940", "conversion", "", "directory", exportDir.getAbsolutePath(), "pattern", "$(EXPORTNAME)-$(DATE yyyyMMdd)"));
            // Without a name the form comes back marked and nothing is stored.
            Map<String, String> noName = new HashMap<>(form);
            noName.put("name", "");
            Result refused = controller.postForm(FetchScheduleTest.post("/cm/autexports/new", noName), null);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(0, DB.find(AutomaticExport.class).findCount());
            assertEquals(Helpers.SEE_OTHER, controller.postForm(FetchScheduleTest.post("/cm/autexports/new", form), null).status());
            AutomaticExport export = DB.find(AutomaticExport.class).findOne();
            assertEquals(exportDir.getAbsolutePath(), export.getDirectory());
            assertFalse(export.isActive());
            assertTrue(contentAsString(controller.edit(FetchScheduleTest.get("/cm/autexports/edit/" + export.getId()), export.getId())).contains("Ablage"));
            assertTrue(contentAsString(controller.editMode(FetchScheduleTest.get("/cm/autexports/edit/" + export.getId() + "/editMode"), export.getId()))
                    .contains("/cm/autexports/edit/" + export.getId()));
            assertTrue(contentAsString(controller.getExampleFileName("$(EXPORTNAME)-$(BANK)", "Ablage")).contains("Ablage-Bank"));
            assertEquals(Helpers.BAD_REQUEST, controller.getExampleFileName("$(KONTO)", "Ablage").status());

            // Switched on, the statement overview's run writes the statement files, and the files page lists them.
            controller.activateAutomaticExport(FetchScheduleTest.post("/cm/autexports/" + export.getId() + "/activate", Map.of()), true, export.getId());
            assertTrue(DB.find(AutomaticExport.class, export.getId()).isActive());
            Map<String, String> range = Map.of("fromDate", "01.12.2026", "toDate", "31.12.2026", "accountIds", CmAccountOverviewTest.ids(giro));
            app.injector().instanceOf(CmAccountOverview.class).runExports(CmAccountOverviewTest.post("/cm/runExports", range)).toCompletableFuture().get();
            List<ExportFile> files = DB.find(ExportFile.class).orderBy("id").findList();
            assertEquals(3, files.size());
            String page = contentAsString(controller.files(FetchScheduleTest.get("/cm/autexports/files")));
            for (ExportFile file : files) {
                assertTrue(page.contains(new File(file.getPath()).getName()));
            }
            String first = new String(contentAsBytes(controller.downloadFile(FetchScheduleTest.get("/cm/autexports/files/" + files.get(0).getId()),
                    files.get(0).getId())).toArray(), StandardCharsets.ISO_8859_1);
            assertTrue(first.contains(":25:" + CmAccountOverviewTest.GIRO));
            Result zip = controller.getZipFile(FetchScheduleTest.post("/cm/autexports/files/zipfile",
                    Map.of("text", files.get(0).getId() + "," + files.get(1).getId())));
            int entries = 0;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(contentAsBytes(zip).toArray()))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(":20:STARTUMS"));
                    entries++;
                }
            }
            assertEquals(2, entries);

            // The filter by file name, and its refusal of a date without a comparison.
            String name = new File(files.get(2).getPath()).getName();
            controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter", Map.of("fileName", name, "fileNameComparator", "0")), true);
            page = contentAsString(controller.files(FetchScheduleTest.get("/cm/autexports/files")));
            assertTrue(page.contains(name) && !page.contains(new File(files.get(0).getPath()).getName()));
            Result badFilter = controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter", Map.of("dateFrom", "2026-12-01")), true);
            assertEquals(Helpers.BAD_REQUEST, badFilter.status());
            assertTrue(contentAsString(badFilter).contains("is-invalid"));
            controller.filesFilter(FetchScheduleTest.post("/cm/autexports/files/filter?active=false", Map.of()), false);

            controller.deleteFileSingle(FetchScheduleTest.post("/cm/autexports/files/" + files.get(0).getId() + "/delete", Map.of()), files.get(0).getId());
            controller.deleteFile(FetchScheduleTest.post("/cm/autexports/files/deleteMore", Map.of("text", files.get(1).getId().toString())));
            assertEquals(1, DB.find(ExportFile.class).findCount());

            // Switched off (from the list) and deleted.
            controller.activate(FetchScheduleTest.post("/cm/autexports/deactivate", Map.of("text", export.getId().toString())), false);
            assertFalse(DB.find(AutomaticExport.class, export.getId()).isActive());
            controller.deleteAutomaticExport(FetchScheduleTest.post("/cm/autexports/" + export.getId() + "/delete", Map.of()), export.getId());
            assertNull(DB.find(AutomaticExport.class, export.getId()));
            assertEquals(1, DB.find(ExportFile.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
