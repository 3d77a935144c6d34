/** Stand-in for the maker's banking library: limits for printing payment details into reports. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import java.util.Locale;

public final class PrintUtil {

    /** Files larger than this get no per-payment details in reports. */
    private static final long MAX_DETAILS_FILE_SIZE = 5L * 1024 * 1024;

    private PrintUtil() {
    }

    /** Whether a file is too large for details; if so, the document says so. */
    public static boolean isFileTooLargeForDetails(long size, BLDocument document, User user, Locale locale) throws PDFException {
        if (size <= MAX_DETAILS_FILE_SIZE) {
            return false;
        }
        document.addText(BankingApiMessages.getString(locale, "PrintUtil.fileTooLargeForDetails", size));
        return true;
    }
}
