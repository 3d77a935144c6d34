/*
 * Controller for the automatic exports of statement data and the files they wrote, limited to the
 * logged-in user's visible tenants. Lists are read through a per-user SortingHandler. The sort,
 * page, tenant and filter actions store the user's choice and redirect, and the list pages read
 * that choice back. Exports are created, edited, switched and deleted through
 * AutomaticExport.findById with the user, so ids he may not see act like missing ones. Export
 * files are shown filtered by the stored ExportFileFilter and the "export_ids" sorting property.
 * They are downloaded decrypted through EncryptData, singly or zipped, and deleted together with
 * their workspace copies. The static helpers feed the templates with select options, accounts,
 * script parameters and a filter summary.
 */
package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.ExportFileFilter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.inject.Inject;
import models.AutExportForm;
import models.SimpleTextForm;
import models.cm.AutomaticExportFileFilterForm;
import models.cm.CmUtils;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.twirl.api.Html;
import play.libs.Scala;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Automatic exports of statement data: the exports and accounts a user may choose from.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class AutomaticExports extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public AutomaticExports(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * The user whose name the authenticator stored in the request's attributes. Every lookup below
     * is scoped to him.
     */
    private static User userOf(Http.Request request) {
        return User.getUser(request.attrs().get(Security.USERNAME));
    }

    /**
     * The exports of the user's tenants (of the chosen tenant), sorted by the chosen column (activated, name, file type,
     * conversion, directory, tenant) and paged.
     */
    public Result index(Http.Request request) {
        User user = userOf(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT);
        Tenant tenant = sorting.getTenant();
        // Maps the handler's column number to an entity property. Column 1 and any unknown number
        // sort by name; for example column 3 sorts by the conversion's name.
        String column = switch (sorting.getSortingColumn()) {
            case 0 -> "active";
            case 2 -> "type";
            case 3 -> "conversion.name";
            case 4 -> "directory";
            case 5 -> "tenant.name";
            default -> "name";
        };
        // A null tenant means no tenant is chosen, so the exports of every visible tenant are
        // listed. The trailing "id" gives rows with equal column values a fixed order across
        // pages.
        Query<AutomaticExport> query = io.ebean.DB.find(AutomaticExport.class).where()
                .in("tenant", tenant == null ? user.getVisibleTenants() : List.of(tenant))
                .orderBy(column + (sorting.isSortingAscending() ? " asc" : " desc") + ", id").query();
        // Given to the sorting handler before findList runs, so whatever the handler applies to
        // the query takes effect in this page's rows.
        sorting.computeForQuery(query);
        return ok(views.html.cm.autexports.render(query.findList(), sorting, tenant, request, messagesApi.preferred(request)));
    }

    /**
     * Like the page size and tenant actions below, this only stores the choice in the user's
     * sorting data and redirects, so the list is rebuilt by index from the stored choice.
     */
    public Result index_sort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(userOf(request), Sorting.Table.CM_EXPORT).updateSort(sort, ascending);
        return redirect(routes.AutomaticExports.index());
    }

    public Result index_pageSize(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(userOf(request), Sorting.Table.CM_EXPORT).updatePage(pageNumber, pageSize);
        return redirect(routes.AutomaticExports.index());
    }

    public Result index_tenant(Http.Request request, int tenantId) {
        SortingHandler.setTenant(userOf(request), tenantId);
        return redirect(routes.AutomaticExports.index());
    }

    /** The form of a new automatic export. */
    public Result newAutExport(Http.Request request) {
        AutExportForm values = new AutExportForm();
        // The default pattern. For an export named Daily it gives "Daily-" followed by the year,
        // month and day as eight digits.
        values.pattern = "$(EXPORTNAME)-$(DATE yyyyMMdd)";
        // The id argument is null here, where page passes the export's id; true shows the form
        // editable. A null id is what postForm takes as a new export.
        return ok(views.html.cm.autexportform.render(null, formFactory.form(AutExportForm.class).fill(values), true, request, messagesApi.preferred(request)));
    }

    /**
     * Copies a stored export into form values, for the pages and as postForm's fallback. A missing
     * tenant gives a null tenantId, and a missing conversion gives the empty string, not null.
     */
    private static AutExportForm formOf(AutomaticExport export) {
        AutExportForm values = new AutExportForm();
        values.tenantId = export.getTenant() == null ? null : export.getTenant().getId();
        values.name = export.getName();
        values.active = export.isActive();
        values.type = export.getType();
        values.conversion = export.getConversion() == null ? "" : export.getConversion().getId().toString();
        values.directory = export.getDirectory();
        values.pattern = export.getPattern();
        values.folders = export.getFolders();
        values.selectAccounts = export.isSelectAccounts();
        values.accounts = export.getAccounts();
        return values;
    }

    /** The export's page, read only. */
    public Result edit(Http.Request request, Integer id) {
        return page(request, id, false);
    }

    /** The export's page in edit mode. */
    public Result editMode(Http.Request request, Integer id) {
        return page(request, id, true);
    }

    private Result page(Http.Request request, Integer id, boolean inEditMode) {
        Messages messages = messagesApi.preferred(request);
        // The lookup takes the user, so an id he may not see returns null just like an unknown id
        // and ends in the not-found redirect.
        AutomaticExport export = AutomaticExport.findById(id, userOf(request));
        if (export == null) {
            return redirect(routes.AutomaticExports.index()).flashing("error", messages.at("notFound.title"));
        }
        return ok(views.html.cm.autexportform.render(id, formFactory.form(AutExportForm.class).fill(formOf(export)), inEditMode, request, messages));
    }

    /**
     * Stores a new export (id null) or the changes of one: its name, file name pattern and, where no export path is
     * configured, its directory are needed; the tenant, one the user manages, is chosen when the export is made.
     */
    public Result postForm(Http.Request request, Integer id) {
        User user = userOf(request);
        Messages messages = messagesApi.preferred(request);
        // A null id starts a fresh, unsaved export. Otherwise the export must be one the user may
        // see, or the action ends in the not-found redirect.
        AutomaticExport export = id == null ? new AutomaticExport() : AutomaticExport.findById(id, user);
        if (export == null) {
            return redirect(routes.AutomaticExports.index()).flashing("error", messages.at("notFound.title"));
        }
        Form<AutExportForm> bound = formFactory.form(AutExportForm.class).bindFromRequest(request);
        // When binding gives no value, the form falls back to blank values for a new export or the
        // stored ones for an existing export. The binding errors are then copied onto a form
        // filled with these values, so the page shows the values and the errors together.
        AutExportForm values = bound.value().orElseGet(() -> id == null ? new AutExportForm() : formOf(export));
        Form<AutExportForm> form = formFactory.form(AutExportForm.class).fill(values);
        for (ValidationError error : bound.errors()) {
            form = form.withError(error);
        }
        Tenant tenant = export.getTenant();
        // Only a new export gets a tenant; an existing one keeps its own. The posted tenantId must
        // be among the tenants the user manages. For example, with manageable tenants 4 and 7, a
        // posted 9 gives null and a tenantId error. If he manages only tenant 4, tenant 4 is taken
        // whatever was posted.
        if (id == null) {
            tenant = values.tenantId == null ? null : user.getManageableTenants().stream()
                    .filter(t -> t.getId().equals(values.tenantId)).findFirst().orElse(null);
            if (tenant == null && user.getManageableTenants().size() == 1) {
                tenant = user.getManageableTenants().getFirst();
            }
            if (tenant == null) {
                form = form.withError("tenantId", "error.required");
            }
        }
        if (values.name == null || values.name.isBlank()) {
            form = form.withError("name", "error.required");
        }
        if (values.pattern == null || values.pattern.isBlank()) {
            form = form.withError("pattern", "error.required");
        }
        // With a configured export path, the directory field is not required, and it is
        // overwritten by that path when saving. Without one, a blank directory is an error.
        boolean pathConfigured = Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty();
        if (!pathConfigured && (values.directory == null || values.directory.isBlank())) {
            form = form.withError("directory", "error.required");
        }
        // All checks run before this point, so every missing field is reported at once, on the
        // editable form with status 400.
        if (form.hasErrors()) {
            return badRequest(views.html.cm.autexportform.render(id, form, true, request, messages));
        }
        export.setTenant(tenant);
        // The trims cannot meet null: the name and pattern were checked above, and the directory
        // is only read when no path is configured, the case in which it was required.
        export.setName(values.name.trim());
        export.setActive(values.active);
        export.setType(values.type);
        export.setConversion(CmUtils.findConversion(values.conversion, user));
        export.setDirectory(pathConfigured ? Setup.AUTOMATIC_EXPORT_PATH : values.directory.trim());
        export.setPattern(values.pattern.trim());
        export.setFolders(values.folders);
        export.setSelectAccounts(values.selectAccounts);
        export.setAccounts(values.accounts);
        // The save inserts a new export or updates the existing one. The redirect reads the id
        // afterwards, so a new export's id is known by then.
        export.save();
        return redirect(routes.AutomaticExports.edit(export.getId()));
    }

    /** Switches the selected exports (their ids posted as text, one list or each chosen) on or off. */
    public Result activate(Http.Request request, boolean activate) {
        User user = userOf(request);
        // Ids the user may not see are skipped without a message. Each export found is saved on
        // its own.
        for (Integer id : Recipients.selectedIds(request)) {
            AutomaticExport export = AutomaticExport.findById(id, user);
            if (export != null) {
                export.setActive(activate);
                export.save();
            }
        }
        return redirect(routes.AutomaticExports.index());
    }

    /** Switches the export of the page on or off. */
    public Result activateAutomaticExport(Http.Request request, boolean activate, Integer id) {
        Messages messages = messagesApi.preferred(request);
        AutomaticExport export = AutomaticExport.findById(id, userOf(request));
        if (export == null) {
            return redirect(routes.AutomaticExports.index()).flashing("error", messages.at("notFound.title"));
        }
        export.setActive(activate);
        export.save();
        return redirect(routes.AutomaticExports.edit(id));
    }

    /** Deletes the selected exports (their ids posted as text, one list or each chosen); the files they wrote stay listed. */
    public Result delete(Http.Request request) {
        return deleteExports(request, Recipients.selectedIds(request));
    }

    /** Deletes the export of the page. */
    public Result deleteAutomaticExport(Http.Request request, Integer id) {
        return deleteExports(request, List.of(id));
    }

    /**
     * Only the exports found for the user are deleted and counted. For example, three posted ids
     * with one of them not visible report two deletions.
     */
    private Result deleteExports(Http.Request request, List<Integer> ids) {
        User user = userOf(request);
        Messages messages = messagesApi.preferred(request);
        int deleted = 0;
        for (Integer id : ids) {
            AutomaticExport export = AutomaticExport.findById(id, user);
            if (export != null) {
                export.delete();
                deleted++;
            }
        }
        return redirect(routes.AutomaticExports.index()).flashing("success", messages.at("autexports.deleted", deleted));
    }

    /**
     * The file name the pattern gives for the export name and the statement of an example account fetched now:
     * $(EXPORTNAME), $(BANK), $(ACCOUNT) and $(DATE format) are filled in; "incorrectPattern" for another placeholder.
     */
    public Result getExampleFileName(String pattern, String exportname) {
        // The response bodies noPattern and incorrectPattern are fixed words rather than
        // translated messages.
        if (pattern == null || pattern.isEmpty()) {
            return badRequest("noPattern");
        }
        try {
            // A fixed bank name, a fixed example account and the current time stand in for real
            // data. A missing export name becomes "Export".
            return ok(fileName(pattern, exportname == null ? "Export" : exportname, "Bank", "DE89370400440532013000", LocalDateTime.now()));
        } catch (IllegalArgumentException | DateTimeException e) {
            return badRequest("incorrectPattern");
        }
    }

    /**
     * Matches "$(" followed by an upper-case name, optionally a space and an argument up to the
     * first ")", then ")". For "$(DATE yyyyMMdd)", group 1 is DATE and group 2 is yyyyMMdd. A
     * lower-case "$(date)" does not match.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([A-Z]+)(?: ([^)]*))?\\)");

    /**
     * Replaces each placeholder in turn and copies the text between them unchanged. For example,
     * "$(EXPORTNAME)_$(ACCOUNT).xml" with export name Export and account A1 gives "Export_A1.xml".
     */
    static String fileName(String pattern, String exportName, String bank, String account, LocalDateTime time) {
        Matcher m = PLACEHOLDER.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String value = switch (m.group(1)) {
                case "EXPORTNAME" -> exportName;
                case "BANK" -> bank;
                case "ACCOUNT" -> account;
                // A DATE placeholder without an argument uses the format yyyyMMdd.
                case "DATE" -> DateTimeFormatter.ofPattern(m.group(2) == null ? "yyyyMMdd" : m.group(2)).format(time);
                default -> throw new IllegalArgumentException("Unknown placeholder " + m.group());
            };
            // quoteReplacement makes "$" and "\" in names literal, not references to regex groups.
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        m.appendTail(result);
        // A "$(" left after replacement is one the regex could not match, such as "$(DATE yyyy"
        // without its ")" or a lower-case name. It is reported as an error instead of being
        // written into the file name.
        if (result.indexOf("$(") >= 0) {
            throw new IllegalArgumentException("Placeholder not closed: " + pattern);
        }
        return result.toString();
    }

    /** The files the exports of the user's tenants wrote (of the chosen tenant, of the chosen exports), filtered as he chose. */
    public Result files(Http.Request request) {
        User user = userOf(request);
        // The filter is stored per user, and the form is filled from it, so the page shows the
        // criteria last saved.
        ExportFileFilter filter = ExportFileFilter.getFilter(user);
        return filesPage(request, user, formFactory.form(AutomaticExportFileFilterForm.class).fill(new AutomaticExportFileFilterForm(filter)), filter);
    }

    /**
     * The base query for files of the visible tenants, or of one tenant. Download, ZIP and delete
     * pass null, so they reach any visible tenant's file whatever tenant the list shows, and never
     * a file of another tenant.
     */
    private ExpressionList<ExportFile> filesOf(User user, Tenant tenant) {
        return io.ebean.DB.find(ExportFile.class).where().in("tenant", tenant == null ? user.getVisibleTenants() : List.of(tenant));
    }

    private Result filesPage(Http.Request request, User user, Form<AutomaticExportFileFilterForm> form, ExportFileFilter filter) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES);
        Tenant tenant = sorting.getTenant();
        // The ExpressionList is changed in place by in and add, so each narrowing step below
        // applies to the same query.
        ExpressionList<ExportFile> query = filesOf(user, tenant);
        String exportIds = sorting.getProperty("export_ids");
        // The "export_ids" property, set by filesByID, limits the list to the files of those
        // exports.
        if (exportIds != null) {
            query.in("automaticExport.id", GeneralUtils.getSelectionIds(exportIds));
        }
        Expression criteria = filter.getExpression();
        if (criteria != null) {
            query.add(criteria);
        }
        // Ordered by last update whatever column is chosen, with id descending as the tie breaker.
        Query<ExportFile> ordered = query.query().orderBy("lastUpdate " + (sorting.isSortingAscending(false) ? "asc" : "desc") + ", id desc");
        sorting.computeForQuery(ordered);
        // The first row is the page number times the page size. For example, page 2 with size 25
        // starts at row 50.
        List<ExportFile> list = ordered.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize())
                .findPagedList().getList();
        Html page = views.html.cm.autExportFiles.render(list, sorting, form, filter, tenant, request, messagesApi.preferred(request));
        // A form with errors (from filesFilter) gives the same page with status 400.
        return form.hasErrors() ? badRequest(page) : ok(page);
    }

    /** The files of the posted exports only (their ids as text), as the export's page asks for them. */
    public Result filesByID(Http.Request request) {
        User user = userOf(request);
        String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        // Blank text stores null, which removes the limit to chosen exports.
        new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES).setProperty("export_ids", ids == null || ids.isBlank() ? null : ids);
        return redirect(routes.AutomaticExports.files());
    }

    public Result files_sort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(userOf(request), Sorting.Table.CM_EXPORT_FILES).updateSort(sort, ascending);
        return redirect(routes.AutomaticExports.files());
    }

    public Result files_pageSize(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(userOf(request), Sorting.Table.CM_EXPORT_FILES).updatePage(pageNumber, pageSize);
        return redirect(routes.AutomaticExports.files());
    }

    public Result files_tenant(Http.Request request, Integer tenant) {
        SortingHandler.setTenant(userOf(request), tenant);
        return redirect(routes.AutomaticExports.files());
    }

    /** Switches the file list's filter on with the posted criteria, as its form checks them, or off (with the choice of exports). */
    public Result filesFilter(Http.Request request, boolean active) {
        User user = userOf(request);
        ExportFileFilter filter = ExportFileFilter.getFilter(user);
        // Switching on binds and validates the posted criteria. On errors the page is rebuilt with
        // the filter read again from the store, not the instance handed to validate, and the flag
        // is not saved.
        if (active) {
            Form<AutomaticExportFileFilterForm> form = formFactory.form(AutomaticExportFileFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                form = form.get().validate(user, form, filter);
            }
            if (form.hasErrors()) {
                return filesPage(request, user, form, ExportFileFilter.getFilter(user));
            }
        } else {
            // Switching off also drops the choice of exports made through filesByID.
            new SortingHandler(user, Sorting.Table.CM_EXPORT_FILES).setProperty("export_ids", null);
        }
        filter.setExportFileActive(active);
        filter.save();
        return redirect(routes.AutomaticExports.files());
    }

    /**
     * A record without a workspace file, or whose file is not on disk, gives an IOException.
     * Otherwise the stored copy is read through EncryptData's input stream, wholly into memory.
     */
    private static byte[] content(ExportFile file) throws IOException, GeneralSecurityException {
        File stored = file.getWorkspaceFile() == null ? null : WorkspaceFileSystem.getFile(file.getWorkspaceFile());
        if (stored == null || !stored.isFile()) {
            throw new IOException("The export file " + file.getId() + " is not stored");
        }
        try (InputStream in = EncryptData.getInstance().openInputStream(stored)) {
            return in.readAllBytes();
        }
    }

    /** The written file as stored. */
    public Result downloadFile(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        // A null file or a read failure both end in the not-found redirect; a failure is also
        // logged.
        ExportFile file = filesOf(userOf(request), null).idEq(id).findOne();
        try {
            if (file != null) {
                return ok(content(file)).as("application/octet-stream")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(CmUtils.nameForFile(file)));
            }
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to read the export file " + id + ".", e);
        }
        return redirect(routes.AutomaticExports.files()).flashing("error", messages.at("notFound.title"));
    }

    /** The selected files (their ids posted as text) in one ZIP file. */
    public Result getZipFile(Http.Request request) {
        User user = userOf(request);
        Messages messages = messagesApi.preferred(request);
        List<Integer> ids = GeneralUtils.getSelectionIds(formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
        // No ids skips the query, and so does an empty "in" list.
        List<ExportFile> files = ids.isEmpty() ? List.of() : filesOf(user, null).in("id", ids).findList();
        if (files.isEmpty()) {
            return redirect(routes.AutomaticExports.files()).flashing("error", messages.at("notFound.title"));
        }
        // The ZIP is built in memory and is only sent once every entry has been written.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (ExportFile file : files) {
                String name = CmUtils.nameForFile(file);
                // A name already used gets the file's id as a prefix. For example, two files named
                // a.xml with ids 5 and 9 give a.xml and 9_a.xml.
                out.putNextEntry(new ZipEntry(names.add(name) ? name : file.getId() + "_" + name));
                out.write(content(file));
                out.closeEntry();
            }
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to zip the export files.", e);
            return redirect(routes.AutomaticExports.files()).flashing("error", messages.at("notFound.title"));
        }
        return ok(zip.toByteArray()).as("application/zip").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("exports.zip"));
    }

    /** Deletes the selected files' records and stored copies (their ids posted as text); the written files stay. */
    public Result deleteFile(Http.Request request) {
        return deleteFiles(request, formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
    }

    public Result deleteFileSingle(Http.Request request, Integer id) {
        return deleteFiles(request, String.valueOf(id));
    }

    private Result deleteFiles(Http.Request request, String ids) {
        User user = userOf(request);
        Messages messages = messagesApi.preferred(request);
        List<Integer> idList = GeneralUtils.getSelectionIds(ids);
        List<ExportFile> files = idList.isEmpty() ? List.of() : filesOf(user, null).in("id", idList).findList();
        for (ExportFile file : files) {
            // The workspace reference is taken before the record is deleted. The stored copy is
            // then removed after its record.
            WorkspaceFile stored = file.getWorkspaceFile();
            io.ebean.DB.delete(file);
            if (stored != null) {
                WorkspaceFileSystem.delete(stored);
            }
        }
        // The count is the number of files found for the user, not the number of ids posted.
        return redirect(routes.AutomaticExports.files()).flashing("success", messages.at("autexports.files.deleted", files.size()));
    }

    /**
     * The automatic exports of the user's visible tenants as select options (id, name), sorted by
     * name; the tenant is named when the user sees more than one. includeEmpty adds an empty
     * option "-1" first.
     */
    public static Seq<Tuple2<String, String>> getAutomaticExports(String username, boolean includeEmpty) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        User user = User.getUser(username);
        // With no user or no visible tenant, the list stays empty, apart from the optional empty
        // option.
        if (user != null && !user.getVisibleTenants().isEmpty()) {
            boolean nameTenant = user.getVisibleTenants().size() > 1;
            for (AutomaticExport export : DB.find(AutomaticExport.class).where().in("tenant", user.getVisibleTenants()).findList()) {
                String name = export.getName() == null ? "" : export.getName();
                if (nameTenant && export.getTenant() != null) {
                    name += " (" + export.getTenant().getName() + ")";
                }
                result.add(new Tuple2<>(export.getId().toString(), name));
            }
        }
        // Sorted by the shown name, tenant suffix included, so equal export names of two tenants
        // are ordered by tenant name.
        result.sort((o1, o2) -> o1._2.compareTo(o2._2));
        if (includeEmpty) {
            // Inserted after sorting, so the empty option always stays first.
            result.add(0, new Tuple2<>("-1", ""));
        }
        return Scala.toSeq(result);
    }

    /**
     * The statement accounts the user sees, limited to those with payment permissions when his
     * statement preferences ask for it.
     */
    public static List<Account> getAccounts(User user) {
        // The preference is read on each call, so a changed setting applies at once.
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        return Account.findAccounts(user, null, null, checkPermission);
    }

    /**
     * The kinds of statement file an automatic export writes, as select options (the type's name
     * and the name of its format).
     */
    public static Seq<Tuple2<String, String>> getExportTypes(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        // The options follow the enum's declaration order.
        for (CmStatement.Type type : CmStatement.Type.values()) {
            result.add(new Tuple2<>(type.name(), formatName(type)));
        }
        return Scala.toSeq(result);
    }

    /** The format of a statement file as banks and users write it, e.g. camt.053 or MT940. */
    private static String formatName(CmStatement.Type type) {
        String name = type.name();
        // For example, "CAMT053" becomes "camt.053", while "MT940" stays as it is.
        if (name.startsWith("CAMT")) {
            return "camt." + name.substring("CAMT".length());
        }
        return name;
    }

    /**
     * Parameters of the export form's script (Base64 of JSON): the address that builds an example
     * file name (the pattern is appended as path, the export's name as parameter "exportname"),
     * and whether the user chooses among several tenants, whose folders and accounts the form then
     * filters.
     */
    public static String loadJsParameters(User user, Messages messages) {
        ObjectNode resultJson = Json.newObject();
        // The reverse route with null arguments gives the base address, to which the script
        // appends the pattern.
        resultJson.put("exampleFileNameLink", routes.AutomaticExports.getExampleFileName(null, null).toString());
        // A null user, or one managing at most one tenant, gives false.
        resultJson.put("multipleTenants", user != null && user.getManageableTenants().size() > 1);
        // asciiStringify escapes non-ASCII characters, so encoding the text as US-ASCII bytes
        // loses nothing before Base64.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }

    /**
     * The active parts of the export file filter as one line: the exports the list is limited to
     * (the ids in the sorting's "export_ids" property, or the filter's export), the file name and
     * the creation date, separated by commas.
     */
    public static String getFilterDescription(SortingHandler sort, ExportFileFilter filter, User user, Messages messages) {
        StringBuilder result = new StringBuilder();
        String exportIds = sort == null ? null : sort.getProperty("export_ids");
        // The exports chosen through filesByID take precedence over the filter's single export.
        // Ids the user may not see are left out of the names.
        if (exportIds != null) {
            StringJoiner names = new StringJoiner(", ");
            for (Integer id : GeneralUtils.getSelectionIds(exportIds)) {
                AutomaticExport export = AutomaticExport.findById(id, user);
                if (export != null) {
                    names.add(export.getName());
                }
            }
            result.append(messages.at("autexports.files.filter.exports", names.toString()));
        } else if (filter.getAutomaticExportId() != null) {
            AutomaticExport export = AutomaticExport.findById(filter.getAutomaticExportId(), user);
            if (export != null) {
                result.append(messages.at("autexports.files.filter.export", export.getName()));
            }
        }
        if (filter.getFileName() != null && !filter.getFileName().isEmpty()) {
            // A comma separator is added only when an earlier part was written.
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // Any comparator other than starts with, ends with and contains not, null included, is
            // described as "contains".
            if (filter.getFileNameComparator() == FilterComparator.Text.STARTS_WITH) {
                result.append(messages.at("autexports.files.filter.filename.startswith", filter.getFileName()));
            } else if (filter.getFileNameComparator() == FilterComparator.Text.ENDS_WITH) {
                result.append(messages.at("autexports.files.filter.filename.endswith", filter.getFileName()));
            } else if (filter.getFileNameComparator() == FilterComparator.Text.CONTAINS_NOT) {
                result.append(messages.at("autexports.files.filter.filename.containsnot", filter.getFileName()));
            } else {
                result.append(messages.at("autexports.files.filter.filename.contains", filter.getFileName()));
            }
        }
        if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // Shown only when both a comparator and a from date are set; the comparator is passed
            // as its ordinal number.
            result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }
}
