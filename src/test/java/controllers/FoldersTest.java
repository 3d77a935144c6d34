/*
 * Exercises the Folders controller on a freshly set-up installation by calling its action methods
 * directly with built requests, and checks stored DirectoryScanner rows through Ebean. The first
 * part creates, lists, edits and deletes folder entries tied to banks. The second part takes a
 * file through a folder: a chunked upload finished by uploadDone, listing, building a bank order,
 * signing and sending it. It then checks the bank's outbox, the sent list and the archive
 * directory. Helpers from FetchScheduleTest, AccountsTest, SentTest and LoginsTest supply
 * requests, banks, a ready account and the administrator.
 */
package controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.libs.Files.TemporaryFile;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** The send folders: listed, created, shown, edited and deleted; the files waiting in them listed, sent, deleted and uploaded. */
public class FoldersTest {

    /**
     * Returns a mutable HashMap copy, because Map.of is immutable and callers add or replace keys
     * such as archiveDirectory; orderOrFileType is always CCT here.
     */
    private static Map<String, String> folder(BankSettings bank, String directory, String regex) {
        return new HashMap<>(Map.of("bankId", bank.getBankId().toString(), "directory", directory, "regex", regex,
                "archiveDirectory", "", "orderOrFileType", "CCT"));
    }

    /**
     * Finds the scanner by its directory string; findOne gives null when no row matches.
     */
    private static DirectoryScanner stored(String directory) {
        return DB.find(DirectoryScanner.class).where().eq("directory", directory).findOne();
    }

    @Test
    public void foldersAreCreatedListedEditedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings commerzbank = AccountsTest.bank("Commerzbank");
            BankSettings sparkasse = AccountsTest.bank("Sparkasse");
            Folders controller = app.injector().instanceOf(Folders.class);

            // The boolean selects the mode: false renders the empty form, true handles a post. The
            // cancel link is matched by regex, with href expected before role.
            String newFolderPage = contentAsString(controller.newFolder(FetchScheduleTest.get("/folders/new"), false));
            assertTrue(newFolderPage.contains("name=\"directory\"") && java.util.regex.Pattern.compile("href=\"/folders\"[^>]*role=\"button\"").matcher(newFolderPage).find());
            // A valid post answers 303; an empty regex is accepted as well.
            assertEquals(Helpers.SEE_OTHER, controller.newFolder(FetchScheduleTest.post("/folders/new", folder(commerzbank, "out/cct", "^.*\\.xml$")), true).status());
            assertEquals(Helpers.SEE_OTHER, controller.newFolder(FetchScheduleTest.post("/folders/new", folder(sparkasse, "out/sk", "")), true).status());
            // Without a directory the form comes back marked and nothing is stored.
            Result refused = controller.newFolder(FetchScheduleTest.post("/folders/new", folder(sparkasse, "", "")), true);
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(2, DB.find(DirectoryScanner.class).findCount());
            DirectoryScanner cct = stored("out/cct");
            // The regex is stored exactly as posted, escapes included.
            assertEquals("^.*\\.xml$", cct.getRegex());
            assertEquals(commerzbank.getBankId(), cct.getBank().getBankId());

            String list = contentAsString(controller.index(FetchScheduleTest.get("/folders")));
            assertTrue(list.contains("out/cct") && list.contains("out/sk"));

            assertTrue(contentAsString(controller.edit(FetchScheduleTest.get("/folders/" + cct.getId()), cct.getId(), false)).contains("out/cct"));
            assertTrue(contentAsString(controller.editMode(FetchScheduleTest.get("/folders/" + cct.getId() + "/edit"), cct.getId(), false)).contains("/folders/" + cct.getId()));
            // The edit posts an empty regex, and the reload below shows it stored as null rather
            // than as an empty string.
            Map<String, String> changed = folder(commerzbank, "out/cct2", "");
            changed.put("archiveDirectory", "archive");
            assertEquals(Helpers.SEE_OTHER, controller.edit(FetchScheduleTest.post("/folders/" + cct.getId(), changed), cct.getId(), true).status());
            // Reloaded by id, because the instance held here is not refreshed by the controller's
            // save.
            cct = DirectoryScanner.findById(cct.getId());
            assertEquals("out/cct2", cct.getDirectory());
            assertEquals("archive", cct.getArchiveDirectory());
            assertNull(cct.getRegex());

            // deleteFolder takes the id from the path, while delete takes it as text in the form
            // body; both leave no row.
            controller.deleteFolder(FetchScheduleTest.post("/folders/" + cct.getId() + "/deletefolder", Map.of()), cct.getId());
            assertNull(DirectoryScanner.findById(cct.getId()));
            assertFalse(contentAsString(controller.index(FetchScheduleTest.get("/folders"))).contains("out/cct2"));
            controller.delete(FetchScheduleTest.post("/folders/delete", Map.of("text", stored("out/sk").getId().toString())));
            assertEquals(0, DB.find(DirectoryScanner.class).findCount());

            // A folder of a bank with the admin's ready access: a file uploaded into it in two chunks and one put there are
            // listed; the first is signed and sent (it lands at the bank, is listed as sent and goes to the archive), the other deleted.
            Account giro = SentTest.readyBankWithAccount(admin, "Volksbank");
            // readyBankWithAccount gives a bank to which the admin has ready access, so the order
            // built later can be signed and sent.
            Map<String, String> watched = folder(giro.getBank(), "out/volksbank", "");
            watched.put("archiveDirectory", "out/archive");
            controller.newFolder(FetchScheduleTest.post("/folders/new", watched), true);
            // This id keys the upload routes, and files are referred to as id/fileName in later
            // form fields.
            int id = stored("out/volksbank").getId();
            // One credit transfer as UTF-8 bytes; the same bytes are later compared byte for byte
            // at the bank and in the archive.
            byte[] pain = SentTest.pain001("MSG-F", giro.getIban(), new String[] {"Meyer Bau", "DE02120300000000202051", "BYLADEM1001", "100.00",
                    "Rechnung 1"}).getBytes(StandardCharsets.UTF_8);
            // The payload is split at byte 100 into [0,100) and [100,length), so it must be longer
            // than 100 bytes. Each chunk gets its own temporary file but the same dzuuid, which
            // uploadDone then names to finish the file.
            for (int[] range : new int[][] {{0, 100}, {100, pain.length}}) {
                TemporaryFile chunk = app.injector().instanceOf(play.libs.Files.TemporaryFileCreator.class).create("chunk", ".tmp");
                Files.write(chunk.path(), java.util.Arrays.copyOfRange(pain, range[0], range[1]));
                // asUser sets the USERNAME request attribute that the authenticated action would
                // set, and adds a CSRF token.
                controller.uploadChunk(Installation.asUser(fakeRequest(POST, "/folders/upload/" + id).bodyMultipart(Map.of("dzuuid", new String[] {"dz-f"}),
                        List.of(new Http.MultipartFormData.FilePart<>("file", "zahlung.xml", "text/xml", chunk))), "admin").build(), id);
            }
            controller.uploadDone(FetchScheduleTest.get("/folders/upload/" + id + "/dz-f?fileName=zahlung.xml"), id, "dz-f", "zahlung.xml");
            // A file written straight to disk is listed too, so listing reads the folder itself
            // and not only uploads.
            Files.writeString(new File(workspace, "out/volksbank/notiz.txt").toPath(), "Notiz");
            String files = contentAsString(controller.listFiles(FetchScheduleTest.get("/folders/files")));
            assertTrue(files.contains("zahlung.xml") && files.contains("notiz.txt"));
            // The signing page carries requestString and bankOrdersStrings[0] as fields, which are
            // copied into the send post together with the password.
            String signPage = contentAsString(controller.createBankOrders(FetchScheduleTest.post("/folders/files/create", Map.of("files", id + "/zahlung.xml"))));
            assertTrue(signPage.contains("action=\"/folders/files/send\""));
            // sendFiles completes asynchronously; get() waits for the redirect to the sent list.
            Result done = controller.sendFiles(FetchScheduleTest.post("/folders/files/send", Map.of("requestString", SentTest.field(signPage, "requestString"),
                    "bankOrdersStrings[0]", SentTest.field(signPage, "bankOrdersStrings[0]"), "password", SentTest.PASSWORD))).toCompletableFuture().get();
            assertEquals(routes.Sent.index().url(), done.redirectLocation().orElse(null));
            Send send = DB.find(Send.class).where().eq("origFileName", "zahlung.xml").findOne();
            // At the bank the order is stored as orderNumber.dat holding exactly the uploaded
            // bytes.
            assertArrayEquals(pain, Files.readAllBytes(StandInBank.outbox(giro.getBank()).resolve(send.getOrderNumber() + ".dat")));
            assertTrue(contentAsString(app.injector().instanceOf(Sent.class).index(FetchScheduleTest.get("/sent"))).contains("/sent/details/" + send.getId()));
            // The sent file is copied to the archive directory under its original name and, as the
            // last listing shows, is no longer in the folder.
            assertArrayEquals(pain, Files.readAllBytes(new File(workspace, "out/archive/zahlung.xml").toPath()));
            // deleteFiles removes the named file from disk, not just from the list.
            controller.deleteFiles(FetchScheduleTest.post("/folders/files/delete", Map.of("files", id + "/notiz.txt")));
            assertFalse(new File(workspace, "out/volksbank/notiz.txt").exists());
            files = contentAsString(controller.listFiles(FetchScheduleTest.get("/folders/files")));
            assertFalse(files.contains("zahlung.xml") || files.contains("notiz.txt"));
        } finally {
            Helpers.stop(app);
        }
    }
}
