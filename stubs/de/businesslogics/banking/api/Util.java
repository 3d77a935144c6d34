/** Stand-in for the maker's banking library: workspace folders, temporary files, salary permissions and small helpers. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class Util {

    /** The workspace folder of the installation. */
    public static File WORKSPACEDIR;

    private static BLLogger logger;

    private Util() {
    }

    public static void initialize(File workspaceDir, BLLogger blLogger) {
        WORKSPACEDIR = workspaceDir;
        logger = blLogger;
        File tmp = getTempDir();
        if (!tmp.isDirectory() && !tmp.mkdirs() && logger != null) {
            logger.warning("Failed to create " + tmp.getAbsolutePath());
        }
    }

    /** The folder for temporary files: "tmp" in the workspace, else the system's. */
    public static File getTempDir() {
        if (WORKSPACEDIR == null) {
            return new File(System.getProperty("java.io.tmpdir"));
        }
        return new File(WORKSPACEDIR, "tmp");
    }

    /** A new empty file in the temporary folder, removed when the JVM ends if asked. */
    public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) {
        File dir = getTempDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("Failed to create " + dir.getAbsolutePath()));
        }
        String safePrefix = prefix == null ? "tmp" : prefix.replaceAll("[^A-Za-z0-9._-]", "_");
        while (safePrefix.length() < 3) {
            safePrefix += "_";
        }
        try {
            File file = File.createTempFile(safePrefix, suffix, dir);
            if (deleteOnExit) {
                file.deleteOnExit();
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The folder that holds a user's key files. */
    public static File getKeyDirectory(User user) {
        return new File(new File(WORKSPACEDIR, "keys"), String.valueOf(user.getName()));
    }

    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            if (logger != null) {
                logger.warning("Failed to close stream: " + e.getMessage());
            }
        }
    }

    /** Whether the user's PDFs carry the logo. */
    public static boolean printLogo(User user) {
        return new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.PRINT_LOGO);
    }

    /** A new PDF document with the title as headline. */
    public static BLDocument createBLDocument(OutputStream out, BLDocument.PageLayout layout, String title, boolean printLogo,
                                              Locale locale) throws PDFException {
        return createBLDocument(out, layout, title, printLogo, locale, false);
    }

    /** A new PDF document with the title as headline; the footer space is kept by the document itself. */
    public static BLDocument createBLDocument(OutputStream out, BLDocument.PageLayout layout, String title, boolean printLogo,
                                              Locale locale, boolean withFooter) throws PDFException {
        BLDocument document = new BLDocument(out, layout);
        if (title != null) {
            document.addHeadline(title);
        }
        return document;
    }

    /**
     * Applies the user's print preferences (logo, footers, file name prefix) to a finished PDF. Stamping an existing
     * PDF needs a PDF library that is not on the classpath, so the file is left as it is.
     */
    public static void applyPreferencesToPdf(File pdf, User user, String prefix, Locale locale, String footer1, String footer2,
                                             boolean printLogo) throws PDFException, IOException {
        if (pdf == null || !pdf.isFile()) {
            throw new IOException("No PDF to finish: " + pdf);
        }
    }

    /** EBICS order types have three letters or digits; anything else is a business transaction format. */
    public static boolean isOrderType(String orderType) {
        return orderType != null && orderType.matches("[A-Z0-9]{3}");
    }

    /** The order as shown to users: its order number, else its id. */
    public static String getOrderRepresentation(Send send) {
        String orderNumber = send.getOrderNumber();
        return orderNumber != null && !orderNumber.isEmpty() ? orderNumber : String.valueOf(send.getId());
    }

    /** The text of a sent order's data file. */
    public static String getDisplayMessage(Send send, Locale locale) throws IOException {
        Object stored = send.getFile();
        File file = stored instanceof WorkspaceFile workspaceFile ? WorkspaceFileSystem.getFile(workspaceFile) : (File) stored;
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A short text for a verification-of-payee result. */
    public static String getShortVopResultDescription(Enum<?> resultCode, Locale locale) {
        return resultCode == null ? "" : getShortVopResultDescription(resultCode.name(), locale);
    }

    /** As {@link #getShortVopResultDescription(Enum, Locale)}, for the result's name. */
    public static String getShortVopResultDescription(String resultCode, Locale locale) {
        return resultCode == null || resultCode.isEmpty() ? "" : BankingApiMessages.getString(locale, "VopResult." + resultCode + ".short");
    }

    /** Whether a bank user may fetch the given order type or business transaction format. */
    public static boolean hasFetchPermission(BankUser bankUser, String orderOrFileType) {
        return bankUser != null && orderOrFileType != null && BankUtils.isReady(bankUser);
    }

    public static boolean displaySalaries(User user) {
        return salaryLevel(user) >= 2;
    }

    public static boolean displayOpenSalaries(User user) {
        return salaryLevel(user) >= 2;
    }

    public static boolean sendSalaries(User user) {
        return salaryLevel(user) >= 1;
    }

    public static boolean importSalaries(User user) {
        return salaryLevel(user) >= 1;
    }

    public static boolean hideSalariesCompletely(User user) {
        return salaryLevel(user) <= 0;
    }

    /** The user's salary permission: 0 none, 1 own, 2 all. */
    private static int salaryLevel(User user) {
        String value = new DatabasePreferenceStore(ApplicationId.BANKING, user).getString(PreferenceConstants.SALARY_PERMISSIONS);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
