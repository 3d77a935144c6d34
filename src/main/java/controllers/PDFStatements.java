/*
 * Serves the PDF statements of the banks of the user's visible tenants. It offers a paged, sorted
 * and filtered list, the download of one PDF or a ZIP of several, deletion, and the export
 * directory pattern kept in the user's banking preferences. Every query on statements starts from
 * statementsOf, so a statement of a bank outside those tenants is never listed, downloaded or
 * deleted. The filter and sort actions change the stored state and redirect to index, which reads
 * it again. File contents are decrypted through EncryptData from the workspace file each statement
 * refers to.
 */
package controllers;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmPdfStatement;
import de.businesslogics.banking.database.vo.PdfStatementsFilter;
import de.businesslogics.format.PdfDocumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import controllers.util.BLLoggerPlay;
import controllers.util.FileExportPostProcessing;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.inject.Inject;
import models.PdfStatementFilterForm;
import models.PdfStatementsExportDirForm;
import models.SimpleTextForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.twirl.api.Html;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * PDF statements delivered by the banks: the document types their list is filtered by and the
 * description of an active filter.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class PDFStatements extends Controller {

    /**
     * Binds the posted filter, selection and export-directory forms and fills forms for rendering.
     */
    private final FormFactory formFactory;
    /**
     * Gives the request's preferred messages for the pages and the flash texts.
     */
    private final MessagesApi messagesApi;

    @Inject
    public PDFStatements(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The PDF statements of the banks of the user's tenants, newest first, filtered as he chose. */
    public Result index(Http.Request request) {
        // The user is looked up by the name the authenticator put on the request; every action
        // here does the same.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PdfStatementsFilter filter = PdfStatementsFilter.getFilter(user);
        // The form is filled from the stored filter, so the page shows the criteria last saved;
        // index never binds the request.
        return internalIndex(request, user, formFactory.form(PdfStatementFilterForm.class).fill(new PdfStatementFilterForm(filter)), filter);
    }

    /**
     * Base query of every action: statements whose bank is among the banks of the user's visible
     * tenants. Callers add their own criteria to the returned list.
     */
    private static ExpressionList<CmPdfStatement> statementsOf(User user) {
        return DB.find(CmPdfStatement.class).where().in("bank", BankSettings.findBanksForTenants(user.getVisibleTenants()));
    }

    /**
     * Shared by index and a rejected filter post. The form passed in decides the status: an
     * invalid form renders its errors with 400, while the list still shows the results of the
     * filter passed as the last argument.
     */
    private Result internalIndex(Http.Request request, User user, Form<PdfStatementFilterForm> form, PdfStatementsFilter filter) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_PDF_STATEMENT);
        ExpressionList<CmPdfStatement> query = statementsOf(user);
        Expression criteria = filter.getExpression();
        // A filter with nothing to restrict gives no expression, and then all visible statements
        // are listed.
        if (criteria != null) {
            query.add(criteria);
        }
        // Ordered by statement date in the direction the sorting handler reports for this table,
        // then by statement number descending, so statements of one date keep a fixed order across
        // pages.
        Query<CmPdfStatement> ordered = query.query().orderBy("statementDate " + (sorting.isSortingAscending(false) ? "asc" : "desc") + ", statementNumber desc");
        sorting.computeForQuery(ordered);
        // Page window: the first row is page number times page size, so pages count from 0. For
        // example, page 2 of size 25 starts at row 50.
        List<CmPdfStatement> list = ordered.setMaxRows(sorting.getPageSize())
                .setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).findPagedList().getList();
        Html page = views.html.cm.pdfStatements.render(list, sorting, form, filter, request, messagesApi.preferred(request));
        // The same rendered page goes out as 400 when the form carries errors, as after a rejected
        // filter post.
        return form.hasErrors() ? badRequest(page) : ok(page);
    }

    public Result index_sort(Http.Request request, int sort, boolean ascending) {
        // Hands the chosen column and direction to the user's sorting handler, then redirects so
        // index builds the list with them.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.CM_PDF_STATEMENT).updateSort(sort, ascending);
        return redirect(routes.PDFStatements.index());
    }

    public Result index_pageSize(Http.Request request, int pageNumber, int pageSize) {
        // Hands the page number and size to the sorting handler; index then reads them for the row
        // window.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.CM_PDF_STATEMENT).updatePage(pageNumber, pageSize);
        return redirect(routes.PDFStatements.index());
    }

    /** Switches the list's filter on with the posted criteria, as its form checks them, or off. */
    public Result filter(Http.Request request, boolean active) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PdfStatementsFilter filter = PdfStatementsFilter.getFilter(user);
        // Only switching on binds and checks the posted criteria. Switching off keeps the stored
        // criteria and clears only the active flag.
        if (active) {
            Form<PdfStatementFilterForm> form = formFactory.form(PdfStatementFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                // The form's validate gets the stored filter and returns the form, possibly with
                // errors added. It runs only after binding succeeded, since get() needs an
                // error-free form.
                form = form.get().validate(form, filter);
            }
            if (form.hasErrors()) {
                // The filter is fetched again for rendering, rather than reusing the instance
                // handed to validate.
                return internalIndex(request, user, form, PdfStatementsFilter.getFilter(user));
            }
        }
        // Reached only when switching off or when the posted criteria passed both checks; save
        // persists the flag on the instance that validate was given.
        filter.setStatementActive(active);
        filter.save();
        return redirect(routes.PDFStatements.index());
    }

    /** The user's statements among the posted ids. */
    private List<CmPdfStatement> selected(Http.Request request, User user) {
        // The posted text field holds the whole selection as one string, which GeneralUtils splits
        // into ids; get() relies on the form binding without errors.
        List<Integer> ids = GeneralUtils.getSelectionIds(formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
        // An empty selection skips the query. Ids outside the user's banks drop out through the
        // tenant restriction, so the result can be shorter than the posted list.
        return ids.isEmpty() ? List.of() : statementsOf(user).in("id", ids).findList();
    }

    /** Deletes the selected statements with their files, where the user may delete statements. */
    public Result delete(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // Deletion depends on the user's banking preference; without it, the not-found message is
        // flashed, as for a missing statement.
        if (!new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)) {
            return redirect(routes.PDFStatements.index()).flashing("error", messages.at("notFound.title"));
        }
        List<CmPdfStatement> statements = selected(request, user);
        // Only statements found among the user's banks are deleted, and the flashed count is
        // theirs, not the number of posted ids.
        for (CmPdfStatement statement : statements) {
            // The file reference is read before the row is deleted. The workspace file is removed
            // afterwards, and only if there was one.
            WorkspaceFile file = statement.getFile();
            DB.delete(statement);
            if (file != null) {
                WorkspaceFileSystem.delete(file);
            }
        }
        return redirect(routes.PDFStatements.index()).flashing("success", messages.at("pdfstatements.deleted", statements.size()));
    }

    /**
     * Reads the whole PDF into memory, decrypted by EncryptData. A missing file reference, a
     * missing file or one that is not a regular file all end in IOException, so callers treat them
     * like a read error.
     */
    private static byte[] content(CmPdfStatement statement) throws IOException, GeneralSecurityException {
        File file = statement.getFile() == null ? null : WorkspaceFileSystem.getFile(statement.getFile());
        if (file == null || !file.isFile()) {
            throw new IOException("The PDF statement " + statement.getId() + " has no file");
        }
        // try-with-resources closes the decrypting stream even when reading fails.
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            return in.readAllBytes();
        }
    }

    /** The statement's PDF document. */
    public Result file(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // idEq is applied to the tenant-restricted query, so the id of a statement of another bank
        // gives null and the same not-found redirect as an unknown id.
        CmPdfStatement statement = statementsOf(user).idEq(id).findOne();
        try {
            if (statement != null) {
                // Sent as an attachment named by its ZIP file name, or by id when it has none. For
                // example, statement 17 without a name is sent as "17.pdf".
                return ok(content(statement)).as("application/pdf").withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(statement.getZipFileName() == null ? statement.getId() + ".pdf" : statement.getZipFileName()));
            }
        } catch (IOException | GeneralSecurityException e) {
            // A read or decryption failure is logged and falls through to the not-found redirect
            // instead of an error page.
            BLLoggerPlay.error("Failed to read the PDF statement " + id + ".", e);
        }
        return redirect(routes.PDFStatements.index()).flashing("error", messages.at("notFound.title"));
    }

    /** The selected statements' PDF documents in one ZIP file, each under its file name. */
    public Result getZipFile(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<CmPdfStatement> statements = selected(request, user);
        // No selection, or no statement visible among it, ends here before an archive is started.
        if (statements.isEmpty()) {
            return redirect(routes.PDFStatements.index()).flashing("error", messages.at("notFound.title"));
        }
        // The archive is built fully in memory, so its size is roughly the sum of the selected
        // PDFs.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (CmPdfStatement statement : statements) {
                String name = statement.getZipFileName() == null ? statement.getId() + ".pdf" : statement.getZipFileName();
                // A name already used gets the statement's id as a prefix. For example, a second
                // "march.pdf" from statement 42 becomes "42_march.pdf".
                if (!names.add(name)) {
                    name = statement.getId() + "_" + name;
                }
                out.putNextEntry(new ZipEntry(name));
                // Each PDF is read fully before it is written. One unreadable statement aborts the
                // whole archive.
                out.write(content(statement));
                out.closeEntry();
            }
        } catch (IOException | GeneralSecurityException e) {
            // The partial archive is discarded; the user gets the not-found message and no file.
            BLLoggerPlay.error("Failed to zip the PDF statements.", e);
            return redirect(routes.PDFStatements.index()).flashing("error", messages.at("notFound.title"));
        }
        return ok(zip.toByteArray()).as("application/zip").withHeader("Content-Disposition",
                GeneralUtils.getFilenameAsHtmlAttachement("pdfstatements.zip"));
    }

    /** The form of the directory the PDF statements are exported to. */
    public Result exportDirForm(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PdfStatementsExportDirForm values = new PdfStatementsExportDirForm();
        // The form opens with the pattern stored in the user's banking preferences, which may be
        // empty.
        values.pattern = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getString(PreferenceConstants.PDF_STATEMENTS_EXPORT_DIR);
        return ok(views.html.cm.pdfstatementsexportform.render(formFactory.form(PdfStatementsExportDirForm.class).fill(values), request, messagesApi.preferred(request)));
    }

    /** Stores the posted directory pattern if its placeholders can be filled in. */
    public Result setExportDir(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Form<PdfStatementsExportDirForm> form = formFactory.form(PdfStatementsExportDirForm.class).bindFromRequest(request);
        // A form with errors, or a missing pattern, counts as an empty pattern. The value is
        // trimmed, so surrounding spaces are never stored.
        String pattern = form.hasErrors() || form.get().pattern == null ? "" : form.get().pattern.trim();
        // An empty pattern skips the check and is stored as it is.
        if (!pattern.isEmpty()) {
            try {
                // The pattern is tried on an example export of the EOP order type. Any runtime
                // exception marks it invalid; the substituted text is discarded.
                FileExportPostProcessing.getExample(PDF_ORDER_TYPE).substitute(pattern);
            } catch (RuntimeException e) {
                // The error key goes onto the pattern field, and the form is shown again with 400
                // below.
                form = form.withError("pattern", "fetchschedule.exportDir.error.incorrectPattern");
            }
        }
        if (form.hasErrors()) {
            return badRequest(views.html.cm.pdfstatementsexportform.render(form, request, messages));
        }
        // Stored only after the pattern passed the substitution or was empty.
        new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).setValue(PreferenceConstants.PDF_STATEMENTS_EXPORT_DIR, pattern);
        return redirect(routes.PDFStatements.index()).flashing("success", messages.at("pdfstatements.exportdir.saved"));
    }

    /** Order type of the example a directory pattern is filled with. */
    private static final String PDF_ORDER_TYPE = "EOP";

    /** The directory the pattern gives for an example statement fetched now; "incorrectPattern" if it gives none. */
    public Result getExampleFileName(String pattern) {
        // Plain-text answers with 400, "noPattern" and "incorrectPattern", tell a missing pattern
        // from an unusable one; success returns the substituted text itself.
        if (pattern == null || pattern.isEmpty()) {
            return badRequest("noPattern");
        }
        try {
            // Same example and check as in setExportDir, so the preview accepts exactly the
            // patterns that can be saved.
            return ok(FileExportPostProcessing.getExample(PDF_ORDER_TYPE).substitute(pattern));
        } catch (RuntimeException e) {
            return badRequest("incorrectPattern");
        }
    }

    /**
     * The document types as select options (the type's name and its description in the locale's
     * language), after an empty option that filters by no type.
     */
    public static Seq<Tuple2<String, String>> getTypes(Locale locale) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        // The leading empty pair is the option for no type.
        result.add(Scala.Tuple("", ""));
        // Options follow the declaration order of the enum, with descriptions in the given locale.
        for (CmPdfStatement.Type type : CmPdfStatement.Type.values()) {
            result.add(Scala.Tuple(type.name(), PdfDocumentType.getDescription(type.name(), locale)));
        }
        // Converted to a Scala sequence for the Twirl view.
        return Scala.toSeq(result);
    }

    /**
     * The active parts of the statement filter as one line: bank, account, document type and
     * statement date, separated by commas. An account that no longer exists is left out.
     */
    public static String getFilterDescription(PdfStatementsFilter filter, Messages messages) {
        // The locale of the messages is also used for the type texts, so the whole line is in one
        // language.
        Locale locale = messages.lang().locale();
        StringBuilder result = new StringBuilder();
        // Each part is added only when set. The bank part, if present, always comes first.
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getAccountId() != null) {
            // The account is looked up by id on each call. If it no longer exists, its part and
            // its separator are both skipped.
            Account account = Account.findById(filter.getAccountId());
            if (account != null) {
                // A separator is written only when something precedes it. For example, a filter
                // with only a type gives just "Type: …".
                if (!result.isEmpty()) {
                    result.append(", ");
                }
                result.append(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
            }
        }
        if (filter.getType() != null) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(BankingApiMessages.getString(locale, "GeneralMessages.type")).append(": ")
                    .append(PdfDocumentType.getDescription(filter.getType().name(), locale));
        }
        // The date part needs both the comparator and the start date. The end date may be null and
        // is passed on as it is; the comparator goes in as its ordinal number.
        if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }
}
