/*
 * Manages send folders and the files waiting in them. Folder pages need the settings permission
 * and file pages the folder-files permission, each set per method. Every folder id goes through
 * folderOf, which returns a folder only if its bank is one of the user's, and waiting files are
 * found anew through FolderFileItem on each request and matched by fileKey. Selected files become
 * bank orders on the signing page, whose post is handed to Sent.sendFile. Uploads either come
 * whole and move straight into the folder, or arrive in chunks appended to a per-user temporary
 * file that uploadDone then moves in.
 */
package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.FolderFileItem;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.DisplayFileException;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import javax.inject.Inject;
import models.BankOrderWithPayments;
import models.FolderForm;
import models.SignOrdersForm;
import models.SimpleTextForm;
import models.WebAuthnData;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.libs.Json;
import views.Menu;
import views.Utils;

/**
 * The send folders: directories scanned for files to send to a bank as orders; the files waiting
 * in them, sent (signed as the send page signs) or deleted, and files uploaded into them. The
 * folders need the settings permission, their files the permission to send folder files.
 */
public class Folders extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    /**
     * The send page's controller; signing and sending of folder files is handed to it.
     */
    private final Sent sent;

    @Inject
    public Folders(FormFactory formFactory, MessagesApi messagesApi, Sent sent) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.sent = sent;
    }

    /** The send folders of the banks the user sees (of the chosen tenant only, if one is chosen). */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
        Tenant tenant = sorting.getTenant();
        // With no tenant chosen, the folders of every visible tenant's banks are listed.
        List<BankSettings> banks = BankSettings.findBanksForTenants(tenant == null ? user.getVisibleTenants() : List.of(tenant));
        // Sorting and paging are applied in memory to the whole list.
        List<DirectoryScanner> list = sorting.computeForList(DirectoryScanner.findForBanks(banks));
        return ok(views.html.settings.folders.render(list, sorting, tenant, request, messagesApi.preferred(request)));
    }

    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result index_tenant(Http.Request request, Integer tenant) {
        // Stores the chosen tenant with the user's list settings; index reads it back after the
        // redirect.
        SortingHandler.setTenant(User.getUser(request.attrs().get(Security.USERNAME)), tenant);
        return redirect(routes.Folders.index());
    }

    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER).updateSort(sort, ascending);
        return redirect(routes.Folders.index());
    }

    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result indexPage(Http.Request request, int pageNumber, int pageSize) {
        // The new page settings are stored per user; the list reads them back after the redirect.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER).updatePage(pageNumber, pageSize);
        return redirect(routes.Folders.index());
    }

    /** The form of a new send folder; posted, the folder is stored. */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result newFolder(Http.Request request, boolean post) {
        Messages messages = messagesApi.preferred(request);
        // A request that is not a post shows the empty form; only a post binds and stores.
        if (!post) {
            return ok(views.html.settings.newfolder.render(formFactory.form(FolderForm.class), request, messages));
        }
        Form<FolderForm> form = formFactory.form(FolderForm.class).bindFromRequest(request);
        // A fresh folder that store saves only when the form and the bank pass.
        DirectoryScanner folder = new DirectoryScanner();
        form = store(request, form, folder);
        if (form.hasErrors()) {
            return badRequest(views.html.settings.newfolder.render(form, request, messages));
        }
        return redirect(routes.Folders.index());
    }

    /** Stores the posted folder if the form holds its bank (one of the user's) and directory. */
    private Form<FolderForm> store(Http.Request request, Form<FolderForm> form, DirectoryScanner folder) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Binding errors return the form as it is, with nothing stored.
        if (form.hasErrors()) {
            return form;
        }
        FolderForm values = form.get();
        BankSettings bank = BankSettings.getByIdAndUser(values.bankId, user);
        // An id of a bank the user may not use counts as invalid, so a folder can only be tied to
        // one of the user's banks.
        if (bank == null) {
            return form.withError("bankId", "error.invalid");
        }
        folder.setBank(bank);
        folder.setDirectory(values.directory);
        // Empty text is stored as null, meaning no pattern; the archive directory below follows
        // the same rule.
        folder.setRegex(values.regex == null || values.regex.isEmpty() ? null : values.regex);
        folder.setArchiveDirectory(values.archiveDirectory == null || values.archiveDirectory.isEmpty() ? null : values.archiveDirectory);
        folder.setOrderOrFileType(values.orderOrFileType);
        folder.save();
        // Returning the form unchanged means success; callers tell by hasErrors.
        return form;
    }

    /** The folder of one of the user's banks, or null. */
    private static DirectoryScanner folderOf(User user, Integer id) {
        // A null id, an unknown id or a folder whose bank is not the user's all give null, which
        // callers answer as not found.
        DirectoryScanner folder = id == null ? null : DirectoryScanner.findById(id);
        return folder == null || BankSettings.getByIdAndUser(folder.getBank().getBankId(), user) == null ? null : folder;
    }

    /**
     * Copies a stored folder into a form for the edit page, the reverse of what store writes.
     */
    private static FolderForm formOf(DirectoryScanner folder) {
        FolderForm form = new FolderForm();
        form.bankId = folder.getBank().getBankId();
        form.directory = folder.getDirectory();
        form.regex = folder.getRegex();
        form.archiveDirectory = folder.getArchiveDirectory();
        form.orderOrFileType = folder.getOrderOrFileType();
        return form;
    }

    /** The folder's page, read only; posted from the edit mode, the changes are stored. */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result edit(Http.Request request, Integer id, boolean post) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        DirectoryScanner folder = folderOf(user, id);
        if (folder == null) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        if (!post) {
            // The read-only page: the form is filled from the stored folder, with edit mode off.
            return ok(views.html.settings.editfolder.render(formFactory.form(FolderForm.class).fill(formOf(folder)), id, false, request, messages));
        }
        // store writes into the folder found above, so an edit updates it in place.
        Form<FolderForm> form = store(request, formFactory.form(FolderForm.class).bindFromRequest(request), folder);
        if (form.hasErrors()) {
            // Errors keep the page in edit mode with the posted values.
            return badRequest(views.html.settings.editfolder.render(form, id, true, request, messages));
        }
        // After storing, the read-only page is shown through a redirect.
        return redirect(routes.Folders.edit(id, false));
    }

    /** The folder's page in edit mode. */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result editMode(Http.Request request, Integer id, boolean post) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        DirectoryScanner folder = folderOf(user, id);
        if (folder == null) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        // The same filled form as in edit, but with edit mode on.
        return ok(views.html.settings.editfolder.render(formFactory.form(FolderForm.class).fill(formOf(folder)), id, true, request, messages));
    }

    /** Deletes the selected folders (their ids posted as text). */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result delete(Http.Request request) {
        // The ids come as one text field, parsed by GeneralUtils.getSelectionIds.
        return deleteFolders(request, formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
    }

    /** Deletes the folder of the page. */
    @Security.Authenticated(AuthenticatorFor.Settings.class)
    public Result deleteFolder(Http.Request request, Integer id) {
        // A single id as text goes the same way as a selection.
        return deleteFolders(request, String.valueOf(id));
    }

    /**
     * Deletes each listed folder the user may reach and reports how many went.
     */
    private Result deleteFolders(Http.Request request, String ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        int deleted = 0;
        // Each id is checked through folderOf, so unknown ids and ids of others' folders are
        // skipped without error.
        for (Integer id : GeneralUtils.getSelectionIds(ids)) {
            DirectoryScanner folder = folderOf(user, id);
            if (folder != null) {
                folder.delete();
                deleted++;
            }
        }
        // Nothing deleted, e.g. only foreign ids: an error instead of a count.
        if (deleted == 0) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        return redirect(routes.Folders.index()).flashing("success", messages.at("folders.deleted", deleted));
    }

    /** The files waiting in the user's folders, sorted and paged as he chose, with the folders to upload into. */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result listFiles(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER_FILES);
        // Columns: 1 file name, 2 creation time, 3 size in bytes, any other the folder's order
        // type with nulls first.
        Comparator<FolderFileItem> order = switch (sorting.getSortingColumn()) {
            case 1 -> Comparator.comparing((FolderFileItem item) -> item.file().getName());
            case 2 -> Comparator.comparing(Folders::created);
            case 3 -> Comparator.comparingLong((FolderFileItem item) -> item.file().length());
            default -> Comparator.comparing((FolderFileItem item) -> item.scanner().getOrderOrFileType(), Comparator.nullsFirst(Comparator.naturalOrder()));
        };
        List<FolderFileItem> files = new ArrayList<>(FolderFileItem.findForUser(user));
        // Descending reverses the whole comparator, so for the order type column files without one
        // then come last.
        files.sort(sorting.isSortingAscending() ? order : order.reversed());
        // The upload targets are the folders of all visible tenants, whatever tenant the list
        // settings hold.
        List<DirectoryScanner> folders = DirectoryScanner.findForBanks(BankSettings.findBanksForTenants(user.getVisibleTenants()));
        // Paging is applied after the in-memory sort.
        return ok(views.html.orders.folderfiles.render(sorting.computeForList(files), sorting, folders, request, messagesApi.preferred(request)));
    }

    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result listFilesSort(Http.Request request, Integer sort, boolean ascending) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER_FILES).updateSort(sort, ascending);
        return redirect(routes.Folders.listFiles());
    }

    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result listFilesPage(Http.Request request, Integer pageNumber, int pageSize) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER_FILES).updatePage(pageNumber, pageSize);
        return redirect(routes.Folders.listFiles());
    }

    /** When the waiting file was made (its last change where the file system keeps no creation time). */
    public static Date created(FolderFileItem item) {
        // The creation time comes from the file's basic attributes; if they cannot be read, the
        // last change time is used instead.
        try {
            return new Date(Files.readAttributes(item.file().toPath(), BasicFileAttributes.class).creationTime().toMillis());
        } catch (IOException e) {
            // File.lastModified gives 0 for a file that has gone since, so such a file shows the
            // epoch.
            return new Date(item.file().lastModified());
        }
    }

    /** How a waiting file is named in the list's selection: its folder's id and its name. */
    public static String fileKey(FolderFileItem item) {
        // E.g. folder 7 and file a.xml give "7/a.xml"; the id keeps files of the same name in two
        // folders apart.
        return item.scanner().getId() + "/" + item.file().getName();
    }

    /** The user's waiting files selected in the list (posted as "files"). */
    private static List<FolderFileItem> selectedFiles(Http.Request request, User user) {
        Map<String, String[]> body = request.body().asFormUrlEncoded();
        // A body that is not form data, or has no files field, selects nothing; the set makes each
        // key count once.
        Set<String> keys = body == null || body.get("files") == null ? Set.of() : new HashSet<>(Arrays.asList(body.get("files")));
        // Keys are matched against the files found now, so only existing files of the user's
        // folders can be selected; a key for a file that has gone drops out.
        return FolderFileItem.findForUser(user).stream().filter(item -> keys.contains(fileKey(item))).toList();
    }

    /** Deletes the selected waiting files. */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result deleteFiles(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        int deleted = 0;
        for (FolderFileItem item : selectedFiles(request, user)) {
            // Only files that were really deleted are counted; one already gone returns false.
            if (item.file().delete()) {
                deleted++;
            }
        }
        // Nothing deleted: an error message instead of a count of 0.
        if (deleted == 0) {
            return redirect(routes.Folders.listFiles()).flashing("error", messages.at("notFound.title"));
        }
        return redirect(routes.Folders.listFiles()).flashing("success", messages.at("folders.files.deleted", deleted));
    }

    /** The orders of the selected waiting files, each of its folder's order type, on the page that signs and sends them. */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result createBankOrders(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<BankOrderWithPayments> bankOrders = new ArrayList<>();
        Map<String, String> flashMap = new HashMap<>();
        for (FolderFileItem item : selectedFiles(request, user)) {
            // The order is sent through the user's access to the folder's bank.
            BankUser bankUser = BankUser.findBankUser(item.scanner().getBank(), user);
            try {
                // The payment type follows from the bank and the folder's order or file type; the
                // file is loaded here, and a file that cannot be read throws one of the exceptions
                // caught below.
                bankOrders.add(new BankOrderWithPayments(new BankOrder(bankUser, SendParameters.getPmtType(bankUser.getBank(),
                        item.scanner().getOrderOrFileType()), item.file(), null, item.scanner(), messages.lang().toLocale()), null));
            } catch (DisplayFileException | KnownFormatException | IOException e) {
                // A failed file is logged and reported with its name escaped for the HTML message,
                // and the other files go on.
                BLLoggerPlay.error("Failed to take over the folder file " + item.file().getAbsolutePath(), e);
                Utils.addToFlash(flashMap, "HTMLerror", Utils.escapeNullsafe(item.file().getName()) + " : "
                        + messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
            }
        }
        // Orders are sorted by payment type for the signing page.
        bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
        // A null request string means there is nothing to sign; the collected errors, or not-found
        // if there are none, go back to the file list.
        if (BankOrder.getRequestStringForBankOrders(bankOrders) == null) {
            if (flashMap.isEmpty()) {
                flashMap.put("error", messages.at("notFound.title"));
            }
            return redirect(routes.Folders.listFiles()).flashing(flashMap);
        }
        // The flash messages of failed files travel with the page, so partial failures show next
        // to the orders that did load.
        Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders));
        return ok(views.html.orders.signorder.render(form, bankOrders, Menu.SendFolderFiles, false, flashMap, null,
                WebAuthnData.buildForSigning(user), null, request, messages));
    }

    /**
     * Signs and sends the orders of the folder files as the send page does; each file leaves its
     * folder once sent (see BankOrder), and the sent list follows.
     */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public CompletionStage<Result> sendFiles(Http.Request request) {
        return sent.sendFile(request, null);
    }

    /** Where the chunks of the user's upload gather. */
    private static File uploadFile(User user, String dzuuid) {
        // keep only the name part, so the chunk stays inside the upload folder
        return new File(new File(Util.getTempDir(), "folderupload" + user.getId()), new File(dzuuid + ".tmp").getName());
    }

    /**
     * Adds a chunk of a file uploaded into the folder; the page's plain form, which names no upload
     * (dzuuid), sends the whole file, which goes into the folder right away.
     */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result uploadChunk(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        DirectoryScanner folder = folderOf(user, id);
        Http.MultipartFormData<play.libs.Files.TemporaryFile> data = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> part = data == null ? null : data.getFile("file");
        // An unknown or foreign folder, or a request without a "file" part, gets a plain 404 with
        // no page.
        if (folder == null || part == null) {
            return notFound();
        }
        // The uploaded name is checked by GeneralUtils.checkUploadFile before anything is written.
        if (!GeneralUtils.checkUploadFile(part.getFilename())) {
            return badRequest().flashing("error", "general.upload.error.insecure");
        }
        String[] dzuuid = data.asFormUrlEncoded().get("dzuuid");
        // No dzuuid: the form sent the whole file, which moves from Play's temporary file straight
        // into the folder.
        if (dzuuid == null) {
            return putIntoFolder(request, folder, part.getRef().path().toFile(), part.getFilename());
        }
        // Every chunk of one upload names the same dzuuid and so lands in the same file.
        File file = uploadFile(user, dzuuid[0]);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            // The stream opens in append mode, so each chunk is added after the earlier ones;
            // chunks must arrive in order for the file to come out whole.
            try (OutputStream out = new FileOutputStream(file, true)) {
                Files.copy(part.getRef().path(), out);
            }
            return ok();
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to store uploaded file in " + file.getAbsolutePath(), e);
            // A write failure is logged and answered with a plain 404.
            return notFound();
        }
    }

    /** Puts the file whose chunks were uploaded into the folder, under its name. */
    @Security.Authenticated(AuthenticatorFor.FolderFiles.class)
    public Result uploadDone(Http.Request request, Integer id, String dzuuid, String fileName) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        DirectoryScanner folder = folderOf(user, id);
        // The dzuuid leads to the same temporary file the chunks were appended to.
        File file = uploadFile(user, dzuuid);
        // Without the gathered file, e.g. when no chunk arrived, there is nothing to move.
        if (folder == null || !file.isFile()) {
            return notFound();
        }
        if (!GeneralUtils.checkUploadFile(fileName)) {
            return badRequest().flashing("error", "general.upload.error.insecure");
        }
        // A missing file name falls back to the dzuuid.
        return putIntoFolder(request, folder, file, fileName != null ? fileName : dzuuid);
    }

    private Result putIntoFolder(Http.Request request, DirectoryScanner folder, File file, String fileName) {
        Messages messages = messagesApi.preferred(request);
        // FolderFileItem.inWorkspace gives the folder's real directory, which is created below if
        // it does not exist yet.
        File dir = FolderFileItem.inWorkspace(folder.getDirectory());
        // getName drops any path in the sent name, so the file lands directly in the folder, e.g.
        // "x/y/pay.xml" becomes "pay.xml".
        String name = new File(fileName).getName();
        try {
            Files.createDirectories(dir.toPath());
            // The move replaces a file of the same name already waiting there and takes the
            // temporary or chunk file away.
            Files.move(file.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to put the uploaded file " + name + " into " + dir.getAbsolutePath(), e);
            // A failed move is logged and reported with the file's name on the file list.
            return redirect(routes.Folders.listFiles()).flashing("error", messages.at("folders.files.uploadFailed", name));
        }
        return redirect(routes.Folders.listFiles()).flashing("success", messages.at("folders.files.uploaded", name));
    }

    /**
     * Parameters of the folder list's script (Base64 of JSON): the title and question of the delete
     * dialog for none, one and several selected folders.
     */
    public static String loadAdminJsParameters(Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("deleteTitleNone", messages.at("folders.delete.title", 0));
        resultJson.put("deleteTitleSingular", messages.at("folders.delete.title", 1));
        // 999 only selects the plural form of the message's choice.
        resultJson.put("deleteTitlePlural", messages.at("folders.delete.title", 999));
        resultJson.put("deleteQuestionNone", messages.at("folders.delete.question", 0));
        resultJson.put("deleteQuestionSingular", messages.at("folders.delete.question", 1));
        resultJson.put("deleteQuestionPlural", messages.at("folders.delete.question", 999));
        // asciiStringify escapes every non-ASCII char, so encoding as US-ASCII loses nothing
        // before Base64.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }
}
