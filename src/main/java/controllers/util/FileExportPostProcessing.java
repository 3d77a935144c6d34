package controllers.util;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.transfer.api.FetchPostProcessing;
import de.businesslogics.banking.transfer.api.FreePreScheduler;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * The step of scheduled fetches that exports fetched files into a directory. The directory is a
 * pattern that may hold placeholders in braces, filled in for each fetched file:
 * {ORDERTYPE}, {USERID}, {PARTNERID}, {HOSTID}, {DATE} (yyyyMMdd), {TIME} (HHmmss) and
 * {DATE:pattern} with a date and time pattern such as {DATE:yyyy-MM}. Registered with the fetch
 * scheduler when the application starts.
 */
public class FileExportPostProcessing implements FetchPostProcessing {

    /**
     * Copies each fetched file into the schedule's export directory (its pattern; with an automatic
     * export path set, "{HOSTID}/{ORDERTYPE}" below it), under its name at the bank. A relative
     * directory lies below the automatic export path, else below "export" in the workspace.
     */
    @Override
    public void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) throws IOException {
        String pattern = scheduler.getParameter();
        if (FreePreScheduler.class.getName().equals(scheduler.getOrderOrFileType())) {
            pattern = FreePreScheduler.getExportDirFromParameter(pattern);
        }
        String base = WorkspaceFileSystem.AUT_EXPORT_BASE_PATH;
        if ((pattern == null || pattern.isBlank()) && base != null && !base.isEmpty()) {
            pattern = "{HOSTID}/{ORDERTYPE}";
        }
        if (pattern == null || pattern.isBlank()) {
            return;
        }
        for (Fetch fetch : fetched) {
            export(fetch, pattern, scheduler, bankUser);
        }
    }

    /** Copies the fetched file, under its name at the bank, into the directory the pattern gives for it. */
    public static void export(Fetch fetch, String pattern, Scheduler scheduler, BankUser bankUser) throws IOException {
        Path dir = exportDir(pattern, scheduler, bankUser, fetch.getOrderType());
        Files.createDirectories(dir);
        Files.copy(WorkspaceFileSystem.getFile(fetch.getData()).toPath(), dir.resolve(fetch.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The directory the pattern gives for a file of the order type fetched now by the bank user for the schedule; a
     * relative one lies below the automatic export path, else below "export" in the workspace.
     */
    private static Path exportDir(String pattern, Scheduler scheduler, BankUser bankUser, String orderType) {
        ExportValues values = new ExportValues(Map.of("ORDERTYPE", orderType, "USERID", String.valueOf(bankUser.getDefaultUser()),
                "PARTNERID", String.valueOf(scheduler.getBank().getCustomerId()), "HOSTID", String.valueOf(scheduler.getBank().getHostId())),
                LocalDateTime.now());
        Path dir = Path.of(values.substitute(pattern));
        String base = WorkspaceFileSystem.AUT_EXPORT_BASE_PATH;
        if (!dir.isAbsolute()) {
            dir = (base != null && !base.isEmpty() ? Path.of(base) : new File(Util.WORKSPACEDIR, "export").toPath()).resolve(dir);
        }
        return dir;
    }

    /** The values of one fetched file that a directory pattern is filled with. */
    public static final class ExportValues {

        private final Map<String, String> values;
        private final LocalDateTime fetched;

        private ExportValues(Map<String, String> values, LocalDateTime fetched) {
            this.values = values;
            this.fetched = fetched;
        }

        /**
         * The directory of the pattern with its placeholders filled in.
         * @throws IllegalArgumentException if a placeholder is unknown or not closed, a date pattern is invalid or the
         * result is no valid path
         */
        public String substitute(String pattern) {
            StringBuilder result = new StringBuilder();
            int pos = 0;
            while (pos < pattern.length()) {
                int open = pattern.indexOf('{', pos);
                if (open < 0) {
                    result.append(pattern, pos, pattern.length());
                    break;
                }
                int close = pattern.indexOf('}', open);
                if (close < 0) {
                    throw new IllegalArgumentException("Placeholder not closed at " + open + ": " + pattern);
                }
                result.append(pattern, pos, open);
                result.append(resolve(pattern.substring(open + 1, close)));
                pos = close + 1;
            }
            String directory = result.toString();
            if (directory.indexOf('}') >= 0) {
                throw new IllegalArgumentException("Unopened placeholder: " + pattern);
            }
            Path.of(directory);
            return directory;
        }

        private String resolve(String placeholder) {
            String name = placeholder;
            String format = null;
            int colon = placeholder.indexOf(':');
            if (colon >= 0) {
                name = placeholder.substring(0, colon);
                format = placeholder.substring(colon + 1);
            }
            name = name.trim().toUpperCase(Locale.ROOT);
            if ("DATE".equals(name)) {
                return DateTimeFormatter.ofPattern(format == null ? "yyyyMMdd" : format).format(fetched);
            }
            if ("TIME".equals(name) && format == null) {
                return DateTimeFormatter.ofPattern("HHmmss").format(fetched);
            }
            String value = values.get(name);
            if (value == null || format != null) {
                throw new IllegalArgumentException("Unknown placeholder {" + placeholder + "}");
            }
            return value;
        }
    }

    /** Example values of a file of the order type fetched now, to show and check a directory pattern. */
    public static ExportValues getExample(String orderType) {
        return new ExportValues(Map.of("ORDERTYPE", orderType, "USERID", "USER0001", "PARTNERID", "PARTNER01",
                "HOSTID", "EXAMPLEHOST"), LocalDateTime.now());
    }
}
