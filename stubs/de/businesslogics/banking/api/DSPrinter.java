/** Stand-in for the maker's banking library: prints a signing order (submitter, signatures, ticket, data) as PDF. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.DsSigningInfo;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public final class DSPrinter {

    /** Prints the data file of an order into the document. */
    public interface DataFilePrintHandler {
        void printDataFile(BLDocument document, File dataFile, String fileType, Locale locale) throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException;
    }

    /** A submitter or signer of an order. */
    public static class UserInfo {
        private final String userId;
        private final String name;
        private final String time;

        public UserInfo(DsSigningInfo signer) {
            this(property(signer, "userId"), property(signer, "userName"), signer == null || signer.getSignDate() == null ? null
                    : new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(signer.getSignDate()));
        }

        public UserInfo(DsOrderDetails order) {
            this(order.getUserId(), order.getUserName(), null);
        }

        public UserInfo(de.businesslogics.banking.database.vo.DsOpenOrder order) {
            this(order.getUserId(), order.getUserName(), null);
        }

        private UserInfo(String userId, String name, String time) {
            this.userId = userId;
            this.name = name;
            this.time = time;
        }
    }

    private DSPrinter() {
    }

    public static File print(String fileType, String orderId, UserInfo submitter, List<UserInfo> signers, String ticket,
                             BankSettings bank, File dataFile, DataFilePrintHandler dataFilePrinter, User user, Locale locale,
                             boolean printLogo, SendOrderNameHandler names, String title, String additionalOrderInfo,
                             boolean rejected) throws IOException, PDFException {
        File file = Util.createTempFile("DS_" + fileType + "_" + orderId, ".pdf", true);
        try (OutputStream out = new FileOutputStream(file)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4);
            document.addHeadline(title != null ? title : names.getOrderName(fileType, locale) + " " + orderId);
            BLTable<String> head = PDFCreator.getInstance().createTable(2);
            row(head, BankingApiMessages.getString(locale, "GeneralMessages.bank"), bank == null ? "" : bank.getDisplayName());
            row(head, BankingApiMessages.getString(locale, "GeneralMessages.orderType"), fileType);
            row(head, BankingApiMessages.getString(locale, "GeneralMessages.order"), orderId);
            row(head, BankingApiMessages.getString(locale, "GeneralMessages.submitter"), describe(submitter));
            if (additionalOrderInfo != null && !additionalOrderInfo.isEmpty()) {
                row(head, BankingApiMessages.getString(locale, "GeneralMessages.orderDataAdditionalInfoFromSubmitter"), additionalOrderInfo);
            }
            if (rejected) {
                row(head, BankingApiMessages.getString(locale, "GeneralMessages.status"), BankingApiMessages.getString(locale, "DSPrinter.rejected"));
            }
            document.addTable(head);
            if (signers != null && !signers.isEmpty()) {
                document.addHeadline(BankingApiMessages.getString(locale, "GeneralMessages.signatures"));
                BLTable<String> table = PDFCreator.getInstance().createTable(2);
                for (UserInfo signer : signers) {
                    row(table, describe(signer), signer.time == null ? "" : signer.time);
                }
                document.addTable(table);
            }
            if (ticket != null && !ticket.isEmpty()) {
                document.addHeadline(BankingApiMessages.getString(locale, "GeneralMessages.ticket"));
                for (String line : ticket.split("\\R")) {
                    document.addTextln(line, BLFont.COURIER_SMALL, 0f);
                }
            }
            if (dataFile != null && dataFilePrinter != null) {
                try {
                    dataFilePrinter.printDataFile(document, dataFile, fileType, locale);
                } catch (de.businesslogics.zkasecurity.InvalidPasswordException e) {
                    throw new IOException(e);
                }
            }
            document.close();
        }
        return file;
    }

    private static void row(BLTable<String> table, String label, String value) {
        table.addCell(label, BLFont.FONT_BOLD);
        table.addCell(value == null ? "" : value, BLFont.FONT_NORMAL);
    }

    private static String describe(UserInfo info) {
        if (info == null) {
            return "";
        }
        if (info.name != null && info.userId != null) {
            return info.name + " (" + info.userId + ")";
        }
        return info.name != null ? info.name : info.userId == null ? "" : info.userId;
    }

    /** A readable property of an entity, as text, or null. */
    private static String property(Object bean, String name) {
        if (bean == null) {
            return null;
        }
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (p.getName().equals(name) && p.getReadMethod() != null) {
                    Object value = p.getReadMethod().invoke(bean);
                    return value == null ? null : value.toString();
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            return null;
        }
        return null;
    }
}
