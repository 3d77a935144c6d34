/** Stand-in for the maker's banking library: writes the transactions of DTAZV files as CSV, one row per transaction with the data of its file. */
package de.businesslogics.banking.api.dta;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DTAZVPaymentCsvExport {

    private final Locale locale;

    public DTAZVPaymentCsvExport(Locale locale) {
        this.locale = locale;
    }

    public void write(File file, List<DTAZVPayment> payments) throws IOException {
        List<PropertyDescriptor> fileColumns = columns(DTAZVPayment.class);
        List<PropertyDescriptor> txColumns = columns(DTAZVTransaction.class);
        try (Writer out = new OutputStreamWriter(EncryptData.getInstance().openOutputStream(file), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>();
            for (PropertyDescriptor c : fileColumns) {
                header.add(BankingApiMessages.getString(locale, "DTAZVPaymentCsvExport.file." + c.getName()));
            }
            for (PropertyDescriptor c : txColumns) {
                header.add(BankingApiMessages.getString(locale, "DTAZVPaymentCsvExport.transaction." + c.getName()));
            }
            writeRow(out, header);
            for (DTAZVPayment payment : payments) {
                List<String> fileValues = new ArrayList<>();
                for (PropertyDescriptor c : fileColumns) {
                    fileValues.add(format(read(c, payment)));
                }
                for (DTAZVTransaction transaction : payment.getTransactions()) {
                    List<String> row = new ArrayList<>(fileValues);
                    for (PropertyDescriptor c : txColumns) {
                        row.add(format(read(c, transaction)));
                    }
                    writeRow(out, row);
                }
            }
        }
    }

    private static List<PropertyDescriptor> columns(Class<?> type) {
        try {
            List<PropertyDescriptor> result = new ArrayList<>();
            for (PropertyDescriptor p : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
                Class<?> t = p.getPropertyType();
                if (p.getReadMethod() != null && t != null && (t.isPrimitive() || t.isEnum() || CharSequence.class.isAssignableFrom(t)
                        || Number.class.isAssignableFrom(t) || Date.class.isAssignableFrom(t) || t == Boolean.class)) {
                    result.add(p);
                }
            }
            result.sort(Comparator.comparing(PropertyDescriptor::getName));
            return result;
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(PropertyDescriptor column, Object bean) throws IOException {
        try {
            return column.getReadMethod().invoke(bean);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IOException("Failed to read " + column.getName(), e);
        }
    }

    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        }
        if (value instanceof BigDecimal amount) {
            return amount.toPlainString();
        }
        return value.toString();
    }

    private static void writeRow(Writer out, List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.write(';');
            }
            String v = values.get(i);
            if (v.indexOf(';') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0) {
                v = '"' + v.replace("\"", "\"\"") + '"';
            }
            out.write(v);
        }
        out.write("\r\n");
    }
}
