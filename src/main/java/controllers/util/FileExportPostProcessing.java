package controllers.util;

import java.nio.file.Path;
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
public class FileExportPostProcessing {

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
