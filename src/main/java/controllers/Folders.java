package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import java.util.Base64;
import java.util.List;
import javax.inject.Inject;
import models.FolderForm;
import models.SimpleTextForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.libs.Json;

/**
 * The send folders: directories scanned for files to send to a bank as orders.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public class Folders extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Folders(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The send folders of the banks the user sees (of the chosen tenant only, if one is chosen). */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.DIRECTORY_SCANNER);
        Tenant tenant = sorting.getTenant();
        List<BankSettings> banks = BankSettings.findBanksForTenants(tenant == null ? user.getVisibleTenants() : List.of(tenant));
        List<DirectoryScanner> list = sorting.computeForList(DirectoryScanner.findForBanks(banks));
        return ok(views.html.settings.folders.render(list, sorting, tenant, request, messagesApi.preferred(request)));
    }

    public Result index_tenant(Http.Request request, Integer tenant) {
        SortingHandler.setTenant(User.getUser(request.attrs().get(Security.USERNAME)), tenant);
        return redirect(routes.Folders.index());
    }

    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER).updateSort(sort, ascending);
        return redirect(routes.Folders.index());
    }

    public Result indexPage(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DIRECTORY_SCANNER).updatePage(pageNumber, pageSize);
        return redirect(routes.Folders.index());
    }

    /** The form of a new send folder; posted, the folder is stored. */
    public Result newFolder(Http.Request request, boolean post) {
        Messages messages = messagesApi.preferred(request);
        if (!post) {
            return ok(views.html.settings.newfolder.render(formFactory.form(FolderForm.class), request, messages));
        }
        Form<FolderForm> form = formFactory.form(FolderForm.class).bindFromRequest(request);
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
        if (form.hasErrors()) {
            return form;
        }
        FolderForm values = form.get();
        BankSettings bank = BankSettings.getByIdAndUser(values.bankId, user);
        if (bank == null) {
            return form.withError("bankId", "error.invalid");
        }
        folder.setBank(bank);
        folder.setDirectory(values.directory);
        folder.setRegex(values.regex == null || values.regex.isEmpty() ? null : values.regex);
        folder.setArchiveDirectory(values.archiveDirectory == null || values.archiveDirectory.isEmpty() ? null : values.archiveDirectory);
        folder.setOrderOrFileType(values.orderOrFileType);
        folder.save();
        return form;
    }

    /** The folder of one of the user's banks, or null. */
    private static DirectoryScanner folderOf(User user, Integer id) {
        DirectoryScanner folder = id == null ? null : DirectoryScanner.findById(id);
        return folder == null || BankSettings.getByIdAndUser(folder.getBank().getBankId(), user) == null ? null : folder;
    }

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
    public Result edit(Http.Request request, Integer id, boolean post) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        DirectoryScanner folder = folderOf(user, id);
        if (folder == null) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        if (!post) {
            return ok(views.html.settings.editfolder.render(formFactory.form(FolderForm.class).fill(formOf(folder)), id, false, request, messages));
        }
        Form<FolderForm> form = store(request, formFactory.form(FolderForm.class).bindFromRequest(request), folder);
        if (form.hasErrors()) {
            return badRequest(views.html.settings.editfolder.render(form, id, true, request, messages));
        }
        return redirect(routes.Folders.edit(id, false));
    }

    /** The folder's page in edit mode. */
    public Result editMode(Http.Request request, Integer id, boolean post) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        DirectoryScanner folder = folderOf(user, id);
        if (folder == null) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        return ok(views.html.settings.editfolder.render(formFactory.form(FolderForm.class).fill(formOf(folder)), id, true, request, messages));
    }

    /** Deletes the selected folders (their ids posted as text). */
    public Result delete(Http.Request request) {
        return deleteFolders(request, formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
    }

    /** Deletes the folder of the page. */
    public Result deleteFolder(Http.Request request, Integer id) {
        return deleteFolders(request, String.valueOf(id));
    }

    private Result deleteFolders(Http.Request request, String ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        int deleted = 0;
        for (Integer id : GeneralUtils.getSelectionIds(ids)) {
            DirectoryScanner folder = folderOf(user, id);
            if (folder != null) {
                folder.delete();
                deleted++;
            }
        }
        if (deleted == 0) {
            return redirect(routes.Folders.index()).flashing("error", messages.at("notFound.title"));
        }
        return redirect(routes.Folders.index()).flashing("success", messages.at("folders.deleted", deleted));
    }

    /**
     * Parameters of the folder list's script (Base64 of JSON): the title and question of the delete
     * dialog for none, one and several selected folders.
     */
    public static String loadAdminJsParameters(Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("deleteTitleNone", messages.at("folders.delete.title", 0));
        resultJson.put("deleteTitleSingular", messages.at("folders.delete.title", 1));
        resultJson.put("deleteTitlePlural", messages.at("folders.delete.title", 999));
        resultJson.put("deleteQuestionNone", messages.at("folders.delete.question", 0));
        resultJson.put("deleteQuestionSingular", messages.at("folders.delete.question", 1));
        resultJson.put("deleteQuestionPlural", messages.at("folders.delete.question", 999));
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }
}
