/** Stand-in for the maker's banking library: orders of distributed signatures known locally: their display file, and data taken over from sent orders. */
package de.businesslogics.banking.ds;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.Send;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocalDSUtil {

    private LocalDSUtil() {
    }

    /**
     * Takes over the data file, payment type and amount of the sent order into the order: both then refer to the same
     * stored file.
     */
    public static void copyDetailsFromSendItem(Send sendItem, DsOrderDetails order) throws IOException {
        File source = WorkspaceFileSystem.getFile(sendItem.getFile());
        if (source == null || !source.isFile()) {
            throw new IOException("The sent order " + sendItem.getOrderNumber() + " has no data file");
        }
        order.setDataFile(sendItem.getFile());
        order.setPmtType(sendItem.getPmtType());
        order.setAmount(sendItem.getAmount());
        order.setAmountCurrency(sendItem.getCurrency());
        order.save();
    }

    /** The display file of the order: its data as a list of labelled lines; without the file name if asked. */
    public static String buildDisplayFile(DsOrderDetails order, boolean hideFilename) {
        Locale locale = Locale.getDefault();
        StringBuilder sb = new StringBuilder();
        line(sb, locale, "GeneralMessages.bank", order.getBank() == null ? null : order.getBank().getDisplayName());
        line(sb, locale, "GeneralMessages.customerId", order.getCustomerId());
        line(sb, locale, "GeneralMessages.userId", order.getUserName() != null
                ? text(order.getUserName()) + " (" + text(order.getUserId()) + ")" : order.getUserId());
        line(sb, locale, "GeneralMessages.orderType", order.getFileType());
        line(sb, locale, "GeneralMessages.orderNumber", order.getOrderId());
        line(sb, locale, "GeneralMessages.submissionDate", order.getSubmissionDate());
        if (!hideFilename) {
            line(sb, locale, "GeneralMessages.fileName", order.getFilename());
        }
        line(sb, locale, "GeneralMessages.dataSize", order.getDatasize());
        line(sb, locale, "GeneralMessages.amount", order.getAmount() == null ? null
                : text(order.getAmount()) + (order.getAmountCurrency() == null ? "" : " " + text(order.getAmountCurrency())));
        line(sb, locale, "GeneralMessages.signatures", order.getNumSigRequired() == null ? null
                : text(order.getNumSigDone()) + " / " + text(order.getNumSigRequired()));
        line(sb, locale, "GeneralMessages.hashValue", order.getSignatureHash());
        return sb.toString();
    }

    private static void line(StringBuilder sb, Locale locale, String key, Object value) {
        String t = text(value);
        if (!t.isEmpty()) {
            sb.append(BankingApiMessages.getString(locale, key)).append(": ").append(t).append('\n');
        }
    }

    /** A value as shown: dates with time, amounts without exponent. */
    private static String text(Object value) {
        if (value instanceof Date date) {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
        }
        if (value instanceof BigDecimal amount) {
            return amount.toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
