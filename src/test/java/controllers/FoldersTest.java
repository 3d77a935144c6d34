package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The send folders: listed, created, shown, edited and deleted. */
public class FoldersTest {

    private static Map<String, String> folder(BankSettings bank, String directory, String regex) {
        return new HashMap<>(Map.of("bankId", bank.getBankId().toString(), "directory", directory, "regex", regex,
                "archiveDirectory", "", "orderOrFileType", "CCT"));
    }

    private static DirectoryScanner stored(String directory) {
        return DB.find(DirectoryScanner.class).where().eq("directory", directory).findOne();
    }

    @Test
    public void foldersAreCreatedListedEditedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings commerzbank = AccountsTest.bank("Commerzbank");
            BankSettings sparkasse = AccountsTest.bank("Sparkasse");
            Folders controller = app.injector().instanceOf(Folders.class);

            assertTrue(contentAsString(controller.newFolder(FetchScheduleTest.get("/folders/new"), false)).contains("name=\"directory\""));
            assertEquals(Helpers.SEE_OTHER, controller.newFolder(FetchScheduleTest.post("/folders/new", folder(commerzbank, "out/cct", "^.*\\.xml$")), true).status());
            assertEquals(Helpers.SEE_OTHER, controller.newFolder(FetchScheduleTest.post("/folders/new", folder(sparkasse, "out/sk", "")), true).status());
            // Without a directory the form comes back marked and nothing is stored.
            Result refused = controller.newFolder(FetchScheduleTest.post("/folders/new", folder(sparkasse, "", "")), true);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(2, DB.find(DirectoryScanner.class).findCount());
            DirectoryScanner cct = stored("out/cct");
            assertEquals("^.*\\.xml$", cct.getRegex());
            assertEquals(commerzbank.getBankId(), cct.getBank().getBankId());

            String list = contentAsString(controller.index(FetchScheduleTest.get("/folders")));
            assertTrue(list.contains("out/cct") && list.contains("out/sk"));

            assertTrue(contentAsString(controller.edit(FetchScheduleTest.get("/folders/" + cct.getId()), cct.getId(), false)).contains("out/cct"));
            assertTrue(contentAsString(controller.editMode(FetchScheduleTest.get("/folders/" + cct.getId() + "/edit"), cct.getId(), false)).contains("/folders/" + cct.getId()));
            Map<String, String> changed = folder(commerzbank, "out/cct2", "");
            changed.put("archiveDirectory", "archive");
            assertEquals(Helpers.SEE_OTHER, controller.edit(FetchScheduleTest.post("/folders/" + cct.getId(), changed), cct.getId(), true).status());
            cct = DirectoryScanner.findById(cct.getId());
            assertEquals("out/cct2", cct.getDirectory());
            assertEquals("archive", cct.getArchiveDirectory());
            assertNull(cct.getRegex());

            controller.deleteFolder(FetchScheduleTest.post("/folders/" + cct.getId() + "/deletefolder", Map.of()), cct.getId());
            assertNull(DirectoryScanner.findById(cct.getId()));
            assertFalse(contentAsString(controller.index(FetchScheduleTest.get("/folders"))).contains("out/cct2"));
            controller.delete(FetchScheduleTest.post("/folders/delete", Map.of("text", stored("out/sk").getId().toString())));
            assertEquals(0, DB.find(DirectoryScanner.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
