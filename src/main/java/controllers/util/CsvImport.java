package controllers.util;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.WorkspaceFile;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The column assignment step of CSV imports: the fields a column of the file can be assigned to,
 * the column choices for them, and the read file kept in the workspace between the requests
 * (written with semicolons in the default character set, encrypted if the data is kept encrypted).
 */
public final class CsvImport {

    /** How a field is entered in the column assignment form. */
    public enum FieldType {
        /** A heading between groups of fields, no value. */
        SEPARATOR,
        /** A column or a fixed text. */
        TEXT,
        /** A column or a fixed choice of options. */
        COMBO,
        /** A column or a fixed yes or no. */
        BOOLEAN
    }

    /** A field of the imported data that a column of the file is assigned to. */
    public static final class Field {

        private final FieldType type;
        private final String textKey;
        private final String fieldId;
        private final boolean mandatory;
        private final Seq<Tuple2<String, String>> options;

        private Field(FieldType type, String textKey, String fieldId, boolean mandatory, Seq<Tuple2<String, String>> options) {
            this.type = type;
            this.textKey = textKey;
            this.fieldId = fieldId;
            this.mandatory = mandatory;
            this.options = options;
        }

        /**
         * A text field.
         * @param textKey the message key of its label
         * @param fieldId the form field that takes its column ("<fieldId>_fix" takes a fixed value)
         */
        public static Field getTextField(String textKey, String fieldId, boolean mandatory) {
            return new Field(FieldType.TEXT, textKey, fieldId, mandatory, Scala.toSeq(new ArrayList<>()));
        }

        public FieldType getType() {
            return type;
        }

        public String getTextKey() {
            return textKey;
        }

        public String getFieldId() {
            return fieldId;
        }

        public boolean isMandatory() {
            return mandatory;
        }

        /** The fixed values to choose from (value and label). */
        public Seq<Tuple2<String, String>> getOptions() {
            return options;
        }
    }

    private static final Locale[] NUMBER_FORMAT_LOCALES = {Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH};

    private CsvImport() {
    }

    /**
     * The choices for a field's column: first an empty one (a fixed value is used), then each
     * column of the data by its index, labelled with its number.
     */
    public static Seq<Tuple2<String, String>> getColumns(String[][] importData, Messages messages) {
        int columns = 0;
        if (importData != null) {
            for (String[] line : importData) {
                if (line != null && line.length > columns) {
                    columns = line.length;
                }
            }
        }
        List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple("", ""));
        for (int i = 0; i < columns; i++) {
            result.add(Scala.Tuple(String.valueOf(i), messages.at("csv.column", i + 1)));
        }
        return Scala.toSeq(result);
    }

    /**
     * The number formats to choose from: the language code and the language with an example amount,
     * the user's language first.
     */
    public static Seq<Tuple2<String, String>> getLanguages(Messages messages) {
        Locale userLocale = messages.lang().toLocale();
        List<Tuple2<String, String>> result = new ArrayList<>();
        for (Locale locale : NUMBER_FORMAT_LOCALES) {
            NumberFormat format = NumberFormat.getNumberInstance(locale);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            Tuple2<String, String> entry = Scala.Tuple(locale.getLanguage(),
                    locale.getDisplayLanguage(userLocale) + " (" + format.format(1234.56) + ")");
            if (locale.getLanguage().equals(userLocale.getLanguage())) {
                result.addFirst(entry);
            } else {
                result.add(entry);
            }
        }
        return Scala.toSeq(result);
    }

    /**
     * Keeps the read data in the workspace for the column assignment: one line per row, every
     * cell quoted, separated by semicolons, in the default character set.
     * @return the ID to find the file again
     */
    public static String writeDataToFile(String[][] importData) throws IOException, GeneralSecurityException {
        File tmp = Util.createTempFile("csvimport", ".csv", false);
        try (OutputStream out = EncryptData.getInstance().openOutputStream(tmp);
             Writer writer = new OutputStreamWriter(out, Charset.defaultCharset())) {
            for (String[] line : importData) {
                StringBuilder sb = new StringBuilder();
                if (line != null) {
                    for (int i = 0; i < line.length; i++) {
                        if (i > 0) {
                            sb.append(';');
                        }
                        sb.append('"').append(line[i] == null ? "" : line[i].replace("\"", "\"\"")).append('"');
                    }
                }
                writer.write(sb.append('\n').toString());
            }
        }
        WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.TEMPORARY_FILE, tmp, tmp.length(), null, null);
        return String.valueOf(file.getId());
    }

    /** The kept file of an ID from {@link #writeDataToFile(String[][])}, or null. */
    public static WorkspaceFile getFileById(String fileId) {
        if (fileId == null) {
            return null;
        }
        try {
            return DB.find(WorkspaceFile.class, Integer.valueOf(fileId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
