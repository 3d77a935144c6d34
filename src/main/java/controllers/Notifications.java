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
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Locale;
import play.i18n.Messages;
import play.libs.Json;
import play.mvc.Call;

/**
 * Notifications fetched from the banks (status reports and protocols): their stored files as the
 * notification list shows them.
 */
public class Notifications {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private Notifications() {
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
        double size = notification.getFile().getSize();
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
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
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            return Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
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
        if (notification.isProtocolType()) {
            return BankingApiMessages.getString(locale, "GeneralMessages.customerProtocol");
        }
        String orderType = notification.getOrderType();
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
        if (filter.getBank() != null) {
            result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
        }
        if (filter.getOrderType() != null) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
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
        resultJson.put("fetchDetailsLink", routes.Notifications.fetchDetails(999).toString());
        resultJson.put("fetchingMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fetchingNotification"));
        resultJson.put("deleteQuestionNone", messages.at("notifications.delete.question", 0));
        resultJson.put("deleteQuestionSingular", messages.at("notifications.delete.question", 1));
        resultJson.put("deleteQuestionPlural", messages.at("notifications.delete.question", 999));
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }
}
