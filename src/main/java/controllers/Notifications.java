/*
 * Serves the list of notifications fetched from the banks of the user's visible tenants, and the
 * actions on them. The list is filtered by a per-user NotificationFilter and paged and sorted
 * through SortingHandler. Both are stored, so the sort, page and filter actions only save the
 * user's choice and redirect to index, which reads it back on the next request. Single
 * notifications can be downloaded as their stored workspace file, printed to a PDF built in a temp
 * file, or deleted together with that file. Every lookup by id is limited to the banks of the
 * user's visible tenants. The static helpers give the views sizes, descriptions, links, the filter
 * summary and the list script's parameters.
 */
package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.NotificationFilter;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.api.Util;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Objects;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Locale;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import io.ebean.DB;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.util.List;
import javax.inject.Inject;
import models.NotificationFilterForm;
import models.SimpleTextForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.twirl.api.Html;

/**
 * Notifications fetched from the banks (status reports and protocols): their stored files as the
 * notification list shows them.
 */
@Security.Authenticated(Authenticator.class)
public class Notifications extends Controller {

    /**
     * Units for fileSize, which moves one entry to the right for each division by 1024; TB is the
     * last, so larger sizes stay in TB.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Notifications(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The notifications of the banks of the user's tenants, newest first, filtered as he chose. */
    public Result index(Http.Request request) {
        // The stored filter both selects the rows and fills the filter form, so the panel shows
        // the values currently in force.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        NotificationFilter filter = NotificationFilter.getFilter(user);
        return internalIndex(request, user, formFactory.form(NotificationFilterForm.class).fill(formOf(filter)), filter);
    }

    /**
     * Shared by index and by a rejected filter post: the list always follows the stored filter,
     * while the form may carry the rejected input with its errors.
     */
    private Result internalIndex(Http.Request request, User user, Form<NotificationFilterForm> form, NotificationFilter filter) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.NOTIFICATION);
        // Only notifications of banks belonging to the user's visible tenants are listed.
        ExpressionList<Notification> query = DB.find(Notification.class).where()
                .in("bank", BankSettings.findBanksForTenants(user.getVisibleTenants()));
        // A null expression adds no criterion, so all notifications of those banks are listed.
        Expression criteria = filter.getExpression();
        if (criteria != null) {
            query.add(criteria);
        }
        // Only the fetch time orders the list, whatever column is stored; the stored direction
        // picks ascending or descending.
        Query<Notification> ordered = query.query().orderBy("fetched " + (sorting.isSortingAscending(false) ? "asc" : "desc"));
        // The sorting handler receives the ordered query before the row window below is applied to
        // it.
        sorting.computeForQuery(ordered);
        // Page numbers count from zero: page 2 with a page size of 20 starts at row 40 and returns
        // at most rows 40 to 59.
        List<Notification> list = ordered.setMaxRows(sorting.getPageSize())
                .setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).findPagedList().getList();
        Html page = views.html.orders.notifications.render(list, sorting, form, filter, request, messagesApi.preferred(request));
        // A form with errors is answered with 400 but renders the same page, so its field messages
        // appear beside the unchanged list.
        return form.hasErrors() ? badRequest(page) : ok(page);
    }

    private static NotificationFilterForm formOf(NotificationFilter filter) {
        NotificationFilterForm form = new NotificationFilterForm();
        // The form carries the bank's id, or null when no bank is chosen.
        form.bank = filter.getBank() == null ? null : filter.getBank().getBankId();
        form.orderType = filter.getOrderType();
        form.orderTypeComparator = filter.getOrderTypeComparatorIndex();
        form.dateComparator = filter.getDateComparatorIndex();
        form.dateFrom = filter.getFromDate();
        form.dateTo = filter.getToDate();
        return form;
    }

    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        // Only stores the chosen column and direction; the redirect lets index apply them.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.NOTIFICATION).updateSort(sort, ascending);
        return redirect(routes.Notifications.index());
    }

    public Result indexPage(Http.Request request, int pageNumber, int pageSize) {
        // Only stores the page; index computes the row window from it.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.NOTIFICATION).updatePage(pageNumber, pageSize);
        return redirect(routes.Notifications.index());
    }

    /** Switches the list's filter on with the posted bank, order type and dates, or off. */
    public Result filter(Http.Request request, boolean active) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // With active false, the stored bank, order type and dates are left as they are and only
        // the switch is turned off.
        NotificationFilter filter = NotificationFilter.getFilter(user);
        if (active) {
            Form<NotificationFilterForm> form = formFactory.form(NotificationFilterForm.class).bindFromRequest(request);
            // A null or negative bank means any bank; a non-negative id must belong to a bank the
            // user can see, or the field gets an error. The check runs only after binding
            // succeeded, because form.get() needs a valid form.
            if (!form.hasErrors() && form.get().bank != null && form.get().bank >= 0
                    && BankSettings.getByIdAndUser(form.get().bank, user) == null) {
                form = form.withError("bank", "error.invalid");
            }
            if (form.hasErrors()) {
                // On errors nothing is saved; the page is re-rendered with the stored filter and
                // the rejected input.
                return internalIndex(request, user, form, filter);
            }
            NotificationFilterForm values = form.get();
            // The bank is looked up again by id and user, so only a bank visible to the user is
            // stored.
            filter.setBank(values.bank == null || values.bank < 0 ? null : BankSettings.getByIdAndUser(values.bank, user));
            // A blank order type clears that criterion; any other value is trimmed, so " abc " is
            // stored as "abc".
            filter.setOrderType(values.orderType == null || values.orderType.isBlank() ? null : values.orderType.trim());
            filter.setOrderTypeComparator(values.orderTypeComparator);
            filter.setDateComparatorIndex(values.dateComparator);
            filter.setFromDate(values.dateFrom);
            filter.setToDate(values.dateTo);
        }
        // Set in both branches and saved, so the next index request applies or ignores the filter.
        filter.setNotificationActive(active);
        filter.save();
        return redirect(routes.Notifications.index());
    }

    /** The notification's file as fetched. */
    public Result file(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // An unknown id, or one of a bank outside the user's tenants, yields null here.
        Notification notification = DB.find(Notification.class).where().idEq(id)
                .in("bank", BankSettings.findBanksForTenants(user.getVisibleTenants())).findOne();
        // Without a notification or a stored file the file stays null, which is treated like a
        // file missing on disk.
        File file = hasNotificationFile(notification) ? WorkspaceFileSystem.getFile(notification.getFile()) : null;
        if (file == null || !file.isFile()) {
            return redirect(routes.Notifications.index()).flashing("error", messages.at("notFound.title"));
        }
        try {
            // The download name is the order type, or "notification" without one, plus "_" and the
            // id: for id 7 without an order type, "notification_7".
            return GeneralUtils.supplyWorkspaceFile(file, false, false).as("application/octet-stream")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(
                            (notification.getOrderType() == null ? "notification" : notification.getOrderType()) + "_" + id));
        } catch (IOException | java.security.GeneralSecurityException e) {
            // Read failures are logged with the path and answered like a missing file.
            BLLoggerPlay.error("Failed to read the notification file " + file.getAbsolutePath() + ".", e);
            return redirect(routes.Notifications.index()).flashing("error", messages.at("notFound.title"));
        }
    }

    /**
     * The print-out (PDF) of a notification as its dialog shows it: bank, creation time, order type and the number of
     * rejected orders, or a protocol's text.
     */
    public Result print(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Locale locale = messages.lang().locale();
        Notification notification = DB.find(Notification.class).where().idEq(id)
                .in("bank", BankSettings.findBanksForTenants(user.getVisibleTenants())).findOne();
        // Unknown or foreign ids go back to the list with the not-found message.
        if (notification == null) {
            return redirect(routes.Notifications.index()).flashing("error", messages.at("notFound.title"));
        }
        File file = Util.createTempFile("notification_" + id, ".pdf", true);
        try {
            // The stream is closed by try-with-resources only after document.close() has finished
            // writing the PDF.
            try (OutputStream out = new FileOutputStream(file)) {
                BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4);
                document.addHeadline(getNotificationDescription(user, notification, messages));
                // Cells fill the two columns row by row, so each bold label is followed by its
                // value.
                BLTable<String> table = PDFCreator.getInstance().createTable(2);
                table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bank"), BLFont.FONT_BOLD);
                table.addCell(notification.getBank() == null ? "" : notification.getBank().getDisplayName());
                table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.creationTime"), BLFont.FONT_BOLD);
                // The fetch time uses a medium date with a short time in the user's locale; a
                // missing time gives an empty cell.
                table.addCell(notification.getFetched() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(notification.getFetched()));
                // Protocols get no order type or rejection rows; their file text is printed below
                // the table instead.
                if (!notification.isProtocolType()) {
                    table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.orderType"), BLFont.FONT_BOLD);
                    table.addCell(Objects.toString(notification.getOrderType(), ""));
                    table.addCell(messages.at("notifications.nbOfRjct"), BLFont.FONT_BOLD);
                    table.addCell(Objects.toString(notification.getNbOfRjct(), ""));
                }
                document.addTable(table);
                if (notification.isProtocolType()) {
                    // \R splits at any line break (\n, \r\n or \r), so each line of the protocol
                    // becomes one line of small Courier text.
                    for (String line : getProtocolMessage(notification).split("\\R")) {
                        document.addTextln(line, BLFont.COURIER_SMALL, 0f);
                    }
                }
                document.close();
            }
            return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
        } catch (IOException | PDFException | java.security.GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to print the notification " + id + ".", e);
            // Print failures use the HTMLerror flash with the exception's localized message.
            return redirect(routes.Notifications.index()).flashing("HTMLerror", messages.at("desoverview.printfailed", views.Utils.getLocalizedMessage(e, messages)));
        }
    }

    /** Deletes the selected notifications (their ids posted as text) with their files. */
    public Result delete(Http.Request request) {
        // The posted text holds the selected ids, which deleteNotifications parses.
        return deleteNotifications(request, formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text);
    }

    /** Deletes the notification of the detail dialog. */
    public Result deleteNotification(Http.Request request, Integer id) {
        // One id as text takes the same path as a selection from the list.
        return deleteNotifications(request, String.valueOf(id));
    }

    private Result deleteNotifications(Http.Request request, String ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // An empty selection skips the query and ends in the not-found message.
        List<Integer> idList = GeneralUtils.getSelectionIds(ids);
        // Ids of notifications the user can't see are dropped here, so the count reported below
        // can be lower than the number of ids posted.
        List<Notification> notifications = idList.isEmpty() ? List.of() : DB.find(Notification.class).where().in("id", idList)
                .in("bank", BankSettings.findBanksForTenants(user.getVisibleTenants())).findList();
        for (Notification notification : notifications) {
            // The file reference is taken before the row is deleted; the row goes first, then its
            // workspace file.
            WorkspaceFile file = notification.getFile();
            DB.delete(notification);
            if (file != null) {
                WorkspaceFileSystem.delete(file);
            }
        }
        // Nothing matched, neither unknown nor foreign ids, so the user gets the not-found message
        // instead of a count of zero.
        if (notifications.isEmpty()) {
            return redirect(routes.Notifications.index()).flashing("error", messages.at("notFound.title"));
        }
        return redirect(routes.Notifications.index()).flashing("success", messages.at("notifications.deleted", notifications.size()));
    }

    /** Whether the notification has a stored file to download. */
    public static boolean hasNotificationFile(Notification notification) {
        return notification != null && notification.getFile() != null;
    }

    /**
     * The size of the notification's file in the largest unit (B, KB, MB, ...) that keeps it at
     * least 1, in the locale's number format; empty without a file.
     */
    public static String fileSize(Notification notification, Locale locale) {
        if (!hasNotificationFile(notification)) {
            return "";
        }
        // Example: 1536 bytes is divided once, giving 1.5 with unit KB.
        double size = notification.getFile().getSize();
        int unit = 0;
        // The unit bound stops at TB, so any size at or above 1024 TB is shown in TB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // A null locale falls back to the JVM's default locale.
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        // Bytes are shown without decimals and other units with at most one, so 5,500,000 bytes
        // becomes "5.2 MB" in English and "5,2 MB" in German.
        format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
        return format.format(size) + " " + UNITS[unit];
    }

    /**
     * The text of a protocol notification's file (ISO 8859-1, as banks deliver protocols); empty
     * without a file or if it can't be read.
     */
    public static String getProtocolMessage(Notification notification) {
        if (!hasNotificationFile(notification)) {
            return "";
        }
        File file = WorkspaceFileSystem.getFile(notification.getFile());
        // A file reference without a regular file on disk gives empty text, like a missing
        // reference.
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            // ISO 8859-1 maps every byte to one character, so decoding can't fail; only I/O errors
            // reach the catch.
            return Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // The error is logged and the text is empty, so a print-out shows the table without
            // protocol lines.
            BLLoggerPlay.error("Failed to read the protocol file " + file.getAbsolutePath() + ".", e);
            return "";
        }
    }

    /**
     * What a notification is, as the list and its detail dialog name it: a customer protocol, or
     * a notification with the order type it came with.
     *
     * @param user the user looking at the list
     */
    public static String getNotificationDescription(User user, Notification notification, Messages messages) {
        Locale locale = messages.lang().locale();
        // The protocol check comes first, so a protocol is never described by its order type.
        if (notification.isProtocolType()) {
            return BankingApiMessages.getString(locale, "GeneralMessages.customerProtocol");
        }
        String orderType = notification.getOrderType();
        // A null or blank order type gives the generic notification text; any other order type is
        // trimmed before it goes into the message.
        if (orderType == null || orderType.isBlank()) {
            return BankingApiMessages.getString(locale, "GeneralMessages.notification");
        }
        return messages.at("notifications.description", orderType.trim());
    }

    /**
     * Where a row of the list leads: the details of a notification with entries (e.g. the orders
     * a status report rejected); none for a customer protocol, whose text the dialog shows.
     */
    public static Call getLink(Notification notification) {
        // Protocols get no link; every other notification links to its details, starting at page
        // 0.
        if (notification.isProtocolType()) {
            return null;
        }
        return routes.Notifications.getDetails(notification.getId(), 0);
    }

    /**
     * The active parts of the notification filter as one line: bank, order type and creation
     * date, separated by commas.
     */
    public static String getFilterDescription(NotificationFilter filter, Messages messages) {
        StringBuilder result = new StringBuilder();
        // Each part after the first is preceded by ", ", so the result never starts with a
        // separator; with no active parts it is empty.
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getOrderType() != null) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            // Any comparator other than starts with, ends with and contains not, null included, is
            // described as contains.
            if (filter.getOrderTypeComparator() == FilterComparator.Text.STARTS_WITH) {
                result.append(messages.at("sent.filter.ordertype.startswith", filter.getOrderType()));
            } else if (filter.getOrderTypeComparator() == FilterComparator.Text.ENDS_WITH) {
                result.append(messages.at("sent.filter.ordertype.endswith", filter.getOrderType()));
            } else if (filter.getOrderTypeComparator() == FilterComparator.Text.CONTAINS_NOT) {
                result.append(messages.at("sent.filter.ordertype.containsnot", filter.getOrderType()));
            } else {
                result.append(messages.at("sent.filter.ordertype.contains", filter.getOrderType()));
            }
        }
        // The date part needs both a comparator and a from date; the message gets the comparator's
        // ordinal, the from date and the to date, which may be null.
        if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }

    /**
     * Parameters of the list's script (Base64 of JSON): where to fetch new notifications and the
     * details of one (id 999 stands for the notification's), and the texts of the delete question
     * for none, one and several notifications.
     */
    public static String loadJsParameters(Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("fetchLink", routes.Notifications.fetch().toString());
        // 999 is the placeholder id in the details link.
        resultJson.put("fetchDetailsLink", routes.Notifications.fetchDetails(999).toString());
        resultJson.put("fetchingMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fetchingNotification"));
        // The counts 0, 1 and 999 make the message give its forms for none, one and several
        // notifications.
        resultJson.put("deleteQuestionNone", messages.at("notifications.delete.question", 0));
        resultJson.put("deleteQuestionSingular", messages.at("notifications.delete.question", 1));
        resultJson.put("deleteQuestionPlural", messages.at("notifications.delete.question", 999));
        // asciiStringify escapes every non-ASCII character, so US_ASCII encodes the JSON without
        // loss before it is Base64-encoded.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }
}
