package controllers;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Notification;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Locale;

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
}
