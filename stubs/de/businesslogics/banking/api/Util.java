/** Stand-in for the maker's banking library: workspace folders, temporary files, salary permissions and small helpers. */
package de.businesslogics.banking.api;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
     * Finishes a PDF the program printed (written plain, as all printed PDFs are): stamps on each page the prefix
     * at the top, and at the bottom the footer lines given and, as the user's print preferences ask, the user's
     * name, the date and time of printing and the page number. No logo file is configured for printed PDFs, so
     * none is stamped.
     */
    public static void applyPreferencesToPdf(File pdf, User user, String prefix, Locale locale, String footer1, String footer2,
                                             boolean printLogo) throws PDFException, IOException {
        if (pdf == null || !pdf.isFile()) {
            throw new IOException("No PDF to finish: " + pdf);
        }
        Locale shownLocale = locale != null ? locale : Locale.getDefault();
        boolean pageNumbers = false;
        String userName = null;
        String printed = null;
        if (user != null) {
            DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING, user);
            pageNumbers = store.getBoolean(PreferenceConstants.PRINT_PAGE_NUMBERS);
            if (store.getBoolean(PreferenceConstants.PRINT_USER_NAME)) {
                userName = user.getDisplayName(false, true);
            }
            if (store.getBoolean(PreferenceConstants.PRINT_DATE_TIME)) {
                printed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, shownLocale).format(new Date());
            }
        }
        String status = Stream.of(userName, printed).filter(Util::hasText).collect(Collectors.joining("   "));
        if (!hasText(prefix) && !hasText(footer1) && !hasText(footer2) && !pageNumbers && status.isEmpty()) {
            return;
        }
        byte[] original = Files.readAllBytes(pdf.toPath());
        PdfReader reader = new PdfReader(original);
        try (OutputStream out = new FileOutputStream(pdf)) {
            PdfStamper stamper = new PdfStamper(reader, out);
            Font font = new Font(Font.HELVETICA, 7f, Font.NORMAL);
            int pages = reader.getNumberOfPages();
            for (int page = 1; page <= pages; page++) {
                Rectangle size = reader.getPageSizeWithRotation(page);
                float left = size.getLeft() + 36f;
                float right = size.getRight() - 36f;
                float center = (size.getLeft() + size.getRight()) / 2f;
                PdfContentByte over = stamper.getOverContent(page);
                if (hasText(prefix)) {
                    stamp(over, Element.ALIGN_LEFT, prefix, font, left, size.getTop() - 24f);
                }
                if (hasText(footer1)) {
                    stamp(over, Element.ALIGN_CENTER, footer1, font, center, size.getBottom() + 28f);
                }
                if (hasText(footer2)) {
                    stamp(over, Element.ALIGN_CENTER, footer2, font, center, size.getBottom() + 20f);
                }
                if (!status.isEmpty()) {
                    stamp(over, Element.ALIGN_LEFT, status, font, left, size.getBottom() + 12f);
                }
                if (pageNumbers) {
                    stamp(over, Element.ALIGN_RIGHT, page + " / " + pages, font, right, size.getBottom() + 12f);
                }
            }
            stamper.close();
        } catch (RuntimeException e) {
            Files.write(pdf.toPath(), original);
            throw new PDFException("Failed to finish the PDF " + pdf.getName(), e);
        } finally {
            reader.close();
        }
    }

    private static void stamp(PdfContentByte over, int alignment, String text, Font font, float x, float y) {
        ColumnText.showTextAligned(over, alignment, new Phrase(text, font), x, y, 0f);
    }

    private static boolean hasText(String text) {
        return text != null && !text.isBlank();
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

    /** The display text (ticket) of a sent order, as {@link de.businesslogics.banking.transfer.api.DisplayMessage} makes it from its data file. */
    public static String getDisplayMessage(Send send, Locale locale) throws IOException, de.businesslogics.zkasecurity.InvalidPasswordException {
        File file = WorkspaceFileSystem.getFile(send.getFile());
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            StringBuilder text = new StringBuilder();
            de.businesslogics.banking.transfer.api.DisplayMessage.create(BankUser.findBankUser(send.getBank(), send.getSendingUser()),
                    send.getOrderType(), send.getOrigFileName(), in, locale).getSigningInfo().appendText(locale, text);
            return text.toString();
        } catch (DisplayFileException | KnownFormatException e) {
            throw new IOException(e.getMessage(), e);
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

    /**
     * Whether a bank user may fetch the given order type or business transaction format: a ready one whose HTD
     * permissions name it (or, before any permissions are stored for it, any ready one).
     */
    public static boolean hasFetchPermission(BankUser bankUser, String orderOrFileType) {
        if (bankUser == null || orderOrFileType == null || !BankUtils.isReady(bankUser)) {
            return false;
        }
        return isPermitted(bankUser, orderOrFileType);
    }

    /** Whether the bank user's stored permissions (its customer data, HTD) list the order or file type; all do before any are stored. */
    public static boolean isPermitted(BankUser bankUser, String orderOrFileType) {
        return !UserPermission.findByBankUser(bankUser).exists() || UserPermission.findByBankUser(bankUser).where()
                .or().eq("orderType.orderType", orderOrFileType).eq("orderType.fileFormat", orderOrFileType).endOr().exists();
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
