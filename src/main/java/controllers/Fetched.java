/*
 * Serves the list of bank fetches a user may see, and the actions on them. Every lookup starts
 * from fetchesOf, which limits fetches to the banks of the chosen tenant or of all visible
 * tenants, so posted ids outside that scope find nothing. The list's sort column, direction, page
 * and tenant are stored per user through SortingHandler and its filter through FetchFilter; the
 * actions that change them save and redirect to index, which reads them back. Downloads, ZIPs,
 * prints, deletes and post-processing work on selected ids through withFiles or deleteFetches, and
 * fetchFile runs a manual fetch off the request thread through FetchScheduler.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.FetchFilter;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.transfer.api.FetchScheduler;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.PDFException;
import io.ebean.DB;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import javax.inject.Inject;
import models.FetchFileForm;
import models.FetchFilterForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Files fetched from banks: the list of the fetches of the banks of the user's tenants (with the
 * bank's refusals), their files, prints and post-processing, and fetching a file by hand.
 */
@Security.Authenticated(AuthenticatorFor.FetchedFiles.class)
public class Fetched extends Controller {

    /** The order of the list by its columns' ids (Table.FETCH). */
    private static final String[] ORDER = {"orderType", "fetchTime", "data.size", "bankUser.bank.tenant.name",
            "postProcessingError", "bankUser.user.name"};

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    /**
     * Used by fetchFile, so the asynchronous fetch runs on the context that keeps the current
     * class loader.
     */
    private final ClassLoaderExecutionContext executionContext;

    @Inject
    public Fetched(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        // Registers DateFormatter with the shared formatters, so Date fields such as the filter's
        // from and to dates are bound and shown through it.
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * The fetch modes as select options: "false" fetches the files the bank supplies as new,
     * "true" the files of a date range.
     */
    public static Seq<Tuple2<String, String>> getFetchModes(Messages messages) {
        // Each option pairs its value, "false" or "true", with a label from the banking API's
        // messages in the user's locale; the list becomes a Scala Seq for the templates.
        List<Tuple2<String, String>> modes = new ArrayList<>();
        modes.add(new Tuple2<>(String.valueOf(false), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.supply")));
        modes.add(new Tuple2<>(String.valueOf(true), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fromTo")));
        return Scala.toSeq(modes);
    }

    private static User user(Http.Request request) {
        // The authenticator stored the user's name under Security.USERNAME; the user is looked up
        // anew from it on each call.
        return User.getUser(request.attrs().get(Security.USERNAME));
    }

    /** The fetches of the banks of the tenant, or of all the user's tenants if none is chosen. */
    private static ExpressionList<Fetch> fetchesOf(User user, Tenant tenant) {
        // With no tenant chosen the scope is every tenant the user sees; either way only fetches
        // whose bank access belongs to one of those banks match, and callers add their own
        // conditions to the returned expression list.
        return DB.find(Fetch.class).where().in("bankUser.bank",
                BankSettings.findBanksForTenants(tenant == null ? user.getVisibleTenants() : List.of(tenant)));
    }

    public Result index_tenant(Http.Request request, Integer tenant) {
        // Stores the chosen tenant in the user's sorting settings, which internalIndex reads back
        // through getTenant after the redirect.
        SortingHandler.setTenant(user(request), tenant);
        return redirect(routes.Fetched.index());
    }

    /** The fetches, sorted as the user chose (the newest first within equal values), filtered as he chose. */
    public Result index(Http.Request request) {
        User user = user(request);
        // The stored filter both narrows the list and fills the form above it.
        FetchFilter filter = FetchFilter.getFilter(user);
        return internalIndex(request, user, formFactory.form(FetchFilterForm.class).fill(formOf(filter)), filter);
    }

    /**
     * Builds the list page from the stored sorting and filter; filter() also calls it with a form
     * that holds errors, and then the same page comes back with status 400.
     */
    private Result internalIndex(Http.Request request, User user, Form<FetchFilterForm> form, FetchFilter filter) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.FETCH);
        Tenant tenant = sorting.getTenant();
        ExpressionList<Fetch> where = fetchesOf(user, tenant);
        // A null expression leaves the list unfiltered.
        Expression criteria = filter.getExpression();
        if (criteria != null) {
            where.add(criteria);
        }
        int column = sorting.getSortingColumn();
        // An out-of-range column, such as -1 or 6, falls back to the first column, the order type.
        String property = column >= 0 && column < ORDER.length ? ORDER[column] : ORDER[0];
        // Ties are broken by newest fetch time, then highest id, so the page order is fixed; e.g.
        // column 3 ascending gives "bankUser.bank.tenant.name asc, fetchTime desc, id desc".
        Query<Fetch> query = where.query().orderBy(property + (sorting.isSortingAscending() ? " asc" : " desc") + ", fetchTime desc, id desc");
        sorting.computeForQuery(query);
        // Page numbers start at 0: page 2 with 25 rows a page starts at row 50 and takes at most
        // 25 rows.
        List<Fetch> list = query.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize())
                .findPagedList().getList();
        play.twirl.api.Html page = views.html.orders.fetched.render(list, sorting, form, filter, tenant, request, messagesApi.preferred(request));
        // A form with errors shows the same list with status 400 instead of 200.
        return form.hasErrors() ? badRequest(page) : ok(page);
    }

    /**
     * Copies the stored filter into the form: the bank as its id or null, each comparator as its
     * index.
     */
    private static FetchFilterForm formOf(FetchFilter filter) {
        FetchFilterForm form = new FetchFilterForm();
        form.bank = filter.getBank() == null ? null : filter.getBank().getBankId();
        form.orderType = filter.getOrderType();
        form.orderTypeComparator = filter.getOrderTypeComparatorIndex();
        form.fetcher = filter.getFetcher();
        form.fetcherComparator = filter.getFetcherComparatorIndex();
        form.dateComparator = filter.getDateComparatorIndex();
        form.dateFrom = filter.getFromDate();
        form.dateTo = filter.getToDate();
        return form;
    }

    public Result index_sort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(user(request), Sorting.Table.FETCH).updateSort(sort, ascending);
        return redirect(routes.Fetched.index());
    }

    public Result index_pageSize(Http.Request request, Integer pageNumber, int pageSize) {
        // A missing page number means the first page, 0.
        new SortingHandler(user(request), Sorting.Table.FETCH).updatePage(pageNumber == null ? 0 : pageNumber, pageSize);
        return redirect(routes.Fetched.index());
    }

    /** Switches the list's filter on with the posted bank, order type, fetching user and dates, or off. */
    public Result filter(Http.Request request, boolean active) {
        User user = user(request);
        FetchFilter filter = FetchFilter.getFilter(user);
        if (active) {
            Form<FetchFilterForm> form = formFactory.form(FetchFilterForm.class).bindFromRequest(request);
            // A bank id of 0 or more must be one of the user's banks or the field gets an error; a
            // negative id or none stands for any bank and is not looked up.
            if (!form.hasErrors() && form.get().bank != null && form.get().bank >= 0
                    && BankSettings.getByIdAndUser(form.get().bank, user) == null) {
                form = form.withError("bank", "error.invalid");
            }
            if (form.hasErrors()) {
                // Errors leave the stored filter unchanged and show the list again with the posted
                // form and its messages.
                return internalIndex(request, user, form, filter);
            }
            FetchFilterForm values = form.get();
            filter.setBank(values.bank == null || values.bank < 0 ? null : BankSettings.getByIdAndUser(values.bank, user));
            // Blank text is stored as null, meaning no condition; other text is trimmed, e.g. "
            // STA " becomes "STA". The fetcher below follows the same rule.
            filter.setOrderType(values.orderType == null || values.orderType.isBlank() ? null : values.orderType.trim());
            filter.setOrderTypeComparator(values.orderTypeComparator);
            filter.setFetcher(values.fetcher == null || values.fetcher.isBlank() ? null : values.fetcher.trim());
            filter.setFetcherComparator(values.fetcherComparator);
            filter.setDateComparatorIndex(values.dateComparator);
            filter.setFromDate(values.dateFrom);
            filter.setToDate(values.dateTo);
        }
        // Switching off only clears the flag; the stored values stay and index shows them in the
        // form again.
        filter.setFetchActive(active);
        filter.save();
        return redirect(routes.Fetched.index());
    }

    /** The active parts of the filter as one line: bank, order type, fetching user and fetch date. */
    public static String getFilterDescription(FetchFilter filter, Messages messages) {
        // Each part is a message filled with the comparator's ordinal as a choice index and the
        // value; a missing comparator counts as 0. The date part shows only when both a comparator
        // and a from date are set.
        List<String> parts = new ArrayList<>();
        if (filter.getBank() != null) {
            parts.add(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getOrderType() != null) {
            parts.add(messages.at("fetched.filter.ordertype", filter.getOrderTypeComparator() == null ? 0 : filter.getOrderTypeComparator().ordinal(), filter.getOrderType()));
        }
        if (filter.getFetcher() != null) {
            parts.add(messages.at("fetched.filter.fetcher", filter.getFetcherComparator() == null ? 0 : filter.getFetcherComparator().ordinal(), filter.getFetcher()));
        }
        if (filter.getDateComparator() != null && filter.getFromDate() != null) {
            parts.add(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        // With nothing set the result is the empty string.
        return String.join(", ", parts);
    }

    /** The user's fetches of the ids that have a file. */
    private static List<Fetch> withFiles(User user, List<Integer> ids) {
        // An empty id list returns at once without a query; otherwise only fetches in the user's
        // scope with stored data are found, in id order, so ids of others' fetches or of fetches
        // without a file drop out.
        return ids.isEmpty() ? List.of() : fetchesOf(user, null).idIn(ids).isNotNull("data").orderBy("id").findList();
    }

    private Result notFound(Http.Request request) {
        // Used for a missing, foreign or unreadable file alike: back to the list with the
        // not-found title as error.
        return redirect(routes.Fetched.index()).flashing("error", messagesApi.preferred(request).at("notFound.title"));
    }

    /** The fetched file with its bytes, under its name at the bank. */
    public Result getFetchedFile(Http.Request request, Integer id) {
        List<Fetch> fetches = withFiles(user(request), List.of(id));
        if (fetches.isEmpty()) {
            return notFound(request);
        }
        // withFiles found at most one fetch for the one id, and the list is not empty here.
        Fetch fetch = fetches.getFirst();
        try {
            // The bank's own file name goes into the Content-Disposition header, so the download
            // keeps it.
            return GeneralUtils.supplyWorkspaceFile(WorkspaceFileSystem.getFile(fetch.getData()), true, false).as("application/octet-stream")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fetch.getFileName()));
        } catch (IOException | GeneralSecurityException e) {
            // A read failure is logged and answered like a missing file.
            BLLoggerPlay.error("Failed to read the fetched file " + fetch.getFileName() + ".", e);
            return notFound(request);
        }
    }

    /** The selected fetched files in a ZIP file, each under its name at the bank. */
    public Result getZipFile(Http.Request request) {
        // Keyed by file, in the id order withFiles returns; the value is the name each entry gets
        // in the archive.
        Map<File, String> files = new LinkedHashMap<>();
        for (Fetch fetch : withFiles(user(request), Recipients.selectedIds(request))) {
            files.put(WorkspaceFileSystem.getFile(fetch.getData()), fetch.getFileName());
        }
        // No ids selected, or none of them with a file: an error message instead of an empty
        // archive.
        if (files.isEmpty()) {
            return redirect(routes.Fetched.index()).flashing("error", messagesApi.preferred(request).at("fetched.error.noFilesToZip"));
        }
        try {
            return GeneralUtils.supplyZipFile(files, true, false).as("application/zip")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("FetchedFiles.zip"));
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to create the ZIP file of fetched files.", e);
            return notFound(request);
        }
    }

    /** The print-out (PDF) of a fetched file: a PDF as it is, any other file as its text under the fetch's details. */
    public Result print(Http.Request request, Integer id) {
        User user = user(request);
        Messages messages = messagesApi.preferred(request);
        List<Fetch> fetches = withFiles(user, List.of(id));
        if (fetches.isEmpty()) {
            return notFound(request);
        }
        Fetch fetch = fetches.getFirst();
        try {
            // The whole file is read into memory, both for the PDF test and for the text.
            byte[] content = Files.readAllBytes(WorkspaceFileSystem.getFile(fetch.getData()).toPath());
            File pdf = Util.createTempFile("fetched_" + id, ".pdf", true);
            // A PDF is recognised by its first five bytes "%PDF-"; ISO 8859-1 maps each byte to
            // one char, and Math.min keeps shorter files from failing, e.g. a 3-byte file compares
            // 3 chars and is printed as text.
            if (new String(content, 0, Math.min(5, content.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                Files.write(pdf.toPath(), content);
            } else {
                printText(pdf, fetch, text(content), messages);
            }
            boolean printLogo = GeneralUtils.printLogo(user);
            // Both kinds of PDF then get the user's preferences, with the logo if
            // GeneralUtils.printLogo allows it for this user.
            Util.applyPreferencesToPdf(pdf, user, null, messages.lang().locale(), null, null, printLogo);
            return GeneralUtils.supplyWorkspaceFile(pdf, true, true).as("application/pdf")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(pdf.getName()));
        } catch (IOException | PDFException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to print the fetched file " + fetch.getFileName() + ".", e);
            // The failure's localized message goes into an HTML flash message on the list.
            return redirect(routes.Fetched.index()).flashing("HTMLerror", messages.at("desoverview.printfailed", views.Utils.getLocalizedMessage(e, messages)));
        }
    }

    /**
     * Writes an A4 PDF: a headline of order type and file name, a line with bank, fetching user
     * and fetch time in the user's locale, a blank line, then the text in small Courier, one PDF
     * line per text line.
     */
    private static void printText(File pdf, Fetch fetch, String text, Messages messages) throws IOException, PDFException {
        try (OutputStream out = new FileOutputStream(pdf)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4);
            document.addHeadline(fetch.getOrderType() + " " + fetch.getFileName());
            document.addTextln(fetch.getBankUser().getBank().getDisplayName() + ", " + fetch.getBankUser().getUser().getName() + ", "
                    + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, messages.lang().locale()).format(fetch.getFetchTime()),
                    BLFont.FONT_NORMAL, 0f);
            document.addNewLine();
            // \R matches any line break, \n, \r\n or \r, so files with any line ending split the
            // same way.
            for (String line : text.split("\\R")) {
                document.addTextln(line, BLFont.COURIER_SMALL, 0f);
            }
            // Closing the document ends the PDF; the try block then closes the stream, also when
            // writing failed.
            document.close();
        }
    }

    /** The file's text: UTF-8 if it is that, else ISO 8859-1, as banks deliver older formats. */
    private static String text(byte[] content) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, so bytes that are
            // not valid UTF-8 throw and fall through to ISO 8859-1, which decodes every byte.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
        } catch (CharacterCodingException e) {
            return new String(content, StandardCharsets.ISO_8859_1);
        }
    }

    /** Deletes the selected fetches (their ids posted as text). */
    public Result delete(Http.Request request) {
        return deleteFetches(request, Recipients.selectedIds(request));
    }

    /** Deletes one fetch. */
    public Result deleteFetchedFile(Http.Request request, Integer id) {
        return deleteFetches(request, List.of(id));
    }

    /** Deletes the user's fetches of the ids with their files, unless a notification still shows a file. */
    private Result deleteFetches(Http.Request request, List<Integer> ids) {
        // Only the user's fetches are found, so unknown or foreign ids are skipped; unlike
        // withFiles, fetches without data are included.
        List<Fetch> fetches = ids.isEmpty() ? List.of() : fetchesOf(user(request), null).idIn(ids).findList();
        for (Fetch fetch : fetches) {
            WorkspaceFile data = fetch.getData();
            // The row goes first so the check below no longer counts it; the stored file is
            // removed only when no notification still points to it, as one file may back both.
            DB.delete(fetch);
            if (data != null && !DB.find(Notification.class).where().eq("file", data).exists()) {
                WorkspaceFileSystem.delete(data);
            }
        }
        // Nothing found means nothing deleted; the message then is not-found instead of a count.
        if (fetches.isEmpty()) {
            return notFound(request);
        }
        // The count is the fetches found and deleted, e.g. 3 for 4 ids if one was foreign.
        return redirect(routes.Fetched.index()).flashing("success", messagesApi.preferred(request).at("fetched.deleted", fetches.size()));
    }

    /**
     * Runs the post-processing of scheduled fetches again for the selected files, those of one
     * schedule (or of one bank access, fetched without a schedule) together.
     */
    public Result restartPostProcessing(Http.Request request) {
        List<Fetch> fetches = withFiles(user(request), Recipients.selectedIds(request));
        Map<String, List<Fetch>> groups = new LinkedHashMap<>();
        for (Fetch fetch : fetches) {
            // The prefixes keep a schedule and a bank access with the same id apart, e.g. "s5" and
            // "u5"; the LinkedHashMap keeps groups in the order their first fetch came.
            String key = fetch.getScheduler() != null ? "s" + fetch.getScheduler().getId() : "u" + fetch.getBankUser().getId();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(fetch);
        }
        for (List<Fetch> group : groups.values()) {
            Fetch first = group.getFirst();
            // Fetches made without a schedule get a transient one built from the group's first
            // fetch: its bank access and its order type.
            Scheduler scheduler = first.getScheduler() != null ? first.getScheduler() : scheduler(first.getBankUser(), first.getOrderType());
            // Each group is post-processed in one call with the EBICS worker of its bank access.
            FetchScheduler.postProcess(scheduler, first.getBankUser(), EbicsUtil.silentGetEbicsWorker(first.getBankUser()), group);
        }
        // Checked after the loop: with no fetches there were no groups and nothing ran.
        if (fetches.isEmpty()) {
            return notFound(request);
        }
        return redirect(routes.Fetched.index()).flashing("success", messagesApi.preferred(request).at("fetched.reprocessed", fetches.size()));
    }

    /** A fetch of the order or file type by the bank access that is no stored schedule. */
    private static Scheduler scheduler(BankUser bankUser, String orderOrFileType) {
        // The schedule is not saved; it only carries the bank access and the order or file type to
        // FetchScheduler.
        Scheduler scheduler = new Scheduler();
        scheduler.setBankUser(bankUser);
        scheduler.setOrderOrFileType(orderOrFileType);
        return scheduler;
    }

    /** The form of a manual fetch. */
    public Result fetchFileForm(Http.Request request) {
        // Starts from a new FetchFileForm.
        return ok(views.html.orders.fetchfile.render(formFactory.form(FetchFileForm.class).fill(new FetchFileForm()), request, messagesApi.preferred(request)));
    }

    /**
     * Fetches the files of the posted order or file type with the user's access to the posted bank
     * (the form's mistakes come back on it), stores and post-processes them as a scheduled fetch
     * does, and leads to the list.
     */
    public CompletionStage<Result> fetchFile(Http.Request request) {
        User user = user(request);
        Messages messages = messagesApi.preferred(request);
        Form<FetchFileForm> form = formFactory.form(FetchFileForm.class).bindFromRequest(request);
        // Binding errors leave values null, and validate, which checks the values against the
        // user, runs only on a bound form and may add errors.
        FetchFileForm values = form.hasErrors() ? null : form.get();
        if (values != null) {
            form = values.validate(form, user);
        }
        if (form.hasErrors()) {
            return CompletableFuture.completedFuture(badRequest(views.html.orders.fetchfile.render(form, request, messages)));
        }
        // values is not null here, since a form that failed binding has errors and returned above.
        Scheduler scheduler = scheduler(values.getBankUser(), values.orderOrFileType);
        // The fetch runs on the class-loader execution context, and the blocking get below waits
        // there, not on the request thread; messages was resolved before, so the lambda needs no
        // request.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The size of the returned list is the number of fetches the success message
                // reports.
                List<Fetch> fetched = FetchScheduler.fetch(scheduler, EbicsUtil::silentGetEbicsWorker).get();
                return redirect(routes.Fetched.index()).flashing("success", messages.at("fetched.fetch.done", fetched.size()));
            } catch (InterruptedException | ExecutionException e) {
                BLLoggerPlay.error("Failed to fetch " + values.orderOrFileType + ".", e);
                // The ExecutionException's cause holds the real failure, so its message is shown
                // when there is a cause.
                return redirect(routes.Fetched.index()).flashing("error", messages.at("fetchschedule.fetchfailed",
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        }, executionContext.current());
    }
}
