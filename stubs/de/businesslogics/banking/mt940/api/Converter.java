/** Stand-in for the maker's banking library: writes bookings as CSV in the layout of a conversion. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.mt940.StatementsPeriodProvider;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import io.ebean.DB;
import io.ebean.ExpressionList;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The columns are the conversion's fields; each field names the booking property of the same
 * name (BOOKING_DATE is the booking's bookingDate) or, where the booking keeps it under another,
 * that property (PROPERTIES); the account is written as its IBAN, EMPTY gives an empty column. A conversion
 * without fields gets booking date, value date, amount, currency, counterparty and purpose. Each
 * call appends to the file, so a converter needs no closing to leave a complete file.
 */
public class Converter implements Closeable {

    private static final List<String> DEFAULT_COLUMNS = List.of("bookingDate", "valueDate", "amount", "currency", "counterParty", "purpose");

    /** The booking property of a column whose name the booking keeps under another. */
    private static final Map<String, String> PROPERTIES = Map.of("currency", "currencyCode", "counterPartyAccount", "counterPartyAccountNumber");

    private final Conversion conversion;
    private final File file;
    private final boolean positiveDebits;
    private final boolean singleBookings;
    private final Locale locale;
    private boolean headerWritten;

    /** @param newFile start the file afresh (else append to it) */
    public Converter(Conversion conversion, File file, boolean newFile, DatabasePreferenceStore preferences, Locale locale) throws IOException {
        this.conversion = conversion;
        this.file = file;
        this.locale = locale;
        this.positiveDebits = preferences.getBoolean(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS);
        this.singleBookings = preferences.getBoolean(CmPreferenceConstants.EXPORT_SINGLE_BOOKINGS);
        if (newFile || !file.exists()) {
            new FileOutputStream(file).close();
        } else {
            headerWritten = file.length() > 0;
        }
    }

    public void convert(CmBooking booking) throws IOException {
        write(List.of(booking));
    }

    public void convert(CmStatement statement) throws IOException {
        write(bookings(DB.find(CmBooking.class).where().eq("statement", statement)));
    }

    /** The bookings of the account's statements in the period. */
    public void convert(CMAccount account, StatementsPeriodProvider period) throws IOException {
        ExpressionList<CmBooking> where = DB.find(CmBooking.class).where().eq("account", account.getAccount());
        if (period.getStatementsPeriodStartDate() != null) {
            where.ge("statement.closingDate", period.getStatementsPeriodStartDate());
        }
        if (period.getStatementsPeriodEndDate() != null) {
            where.le("statement.closingDate", period.getStatementsPeriodEndDate());
        }
        write(bookings(where));
    }

    @Override
    public void close() {
        // every call has written and closed the file already
    }

    private List<CmBooking> bookings(ExpressionList<CmBooking> where) {
        if (singleBookings) {
            return where.orderBy("id").findList();
        }
        return where.isNull("parentBooking").orderBy("id").findList();
    }

    private List<String> columns() {
        List<String> columns = new ArrayList<>();
        for (Conversion.Field field : conversion.getFieldsAsList()) {
            columns.add(camelCase(field.name()));
        }
        return columns.isEmpty() ? DEFAULT_COLUMNS : columns;
    }

    private void write(List<CmBooking> bookings) throws IOException {
        List<String> columns = columns();
        String separator = conversion.getFieldSeparator() == null ? ";" : conversion.getFieldSeparator();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            if (!headerWritten && conversion.isIncludeHeader()) {
                List<String> header = new ArrayList<>();
                for (String column : columns) {
                    header.add(quote(column));
                }
                out.write(String.join(separator, header) + "\r\n");
            }
            headerWritten = true;
            for (CmBooking booking : bookings) {
                List<String> cells = new ArrayList<>();
                for (String column : columns) {
                    cells.add(quote(cell(booking, column)));
                }
                out.write(String.join(separator, cells) + "\r\n");
            }
        }
    }

    private String cell(CmBooking booking, String property) {
        if ("empty".equals(property)) {
            return "";
        }
        Object value = Beans.get(booking, PROPERTIES.getOrDefault(property, property));
        if (value instanceof Date date) {
            String pattern = conversion.getDateFormat() == null || conversion.getDateFormat().isEmpty()
                ? ConversionHelper.getDefaultDateFormat(locale) : conversion.getDateFormat();
            return new SimpleDateFormat(pattern, locale).format(date);
        } else if (value instanceof BigDecimal amount) {
            BigDecimal shown = positiveDebits ? amount.abs() : amount;
            Locale numbers = "en".equalsIgnoreCase(conversion.getNumberFormat()) ? Locale.ENGLISH : locale;
            return Amounts.number(shown, Amounts.code(Beans.get(booking, "currencyCode")), numbers, false);
        } else if (value instanceof Account account) {
            return account.getIban() == null ? "" : account.getIban();
        }
        String code = value == null ? null : Amounts.code(value);
        return code == null ? "" : code;
    }

    private String quote(String text) {
        String quote = conversion.getTextSeparator();
        if (quote == null || quote.isEmpty()) {
            return text;
        }
        return quote + text.replace(quote, quote + quote) + quote;
    }

    private static String camelCase(String name) {
        StringBuilder result = new StringBuilder();
        boolean upper = false;
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }
}
