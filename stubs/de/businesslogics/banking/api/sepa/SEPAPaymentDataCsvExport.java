/** Stand-in for the maker's banking library: writes the payments of a SEPA file as CSV, one row per payment, hiding salary amounts if asked. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.format.sepa.SEPAPaymentData;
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

public class SEPAPaymentDataCsvExport {

    private final Locale locale;
    private final boolean credit;
    private final boolean displaySalaryAmounts;
    private final boolean hideSalariesCompletely;

    public SEPAPaymentDataCsvExport(Locale locale, boolean credit, boolean displaySalaryAmounts, boolean hideSalariesCompletely) {
        this.locale = locale;
        this.credit = credit;
        this.displaySalaryAmounts = displaySalaryAmounts;
        this.hideSalariesCompletely = hideSalariesCompletely;
    }

    public void write(File file, List<SEPAPaymentData> payments) throws IOException {
        List<PropertyDescriptor> columns = columns(SEPAPaymentData.class);
        try (Writer out = new OutputStreamWriter(EncryptData.getInstance().openOutputStream(file), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>();
            for (PropertyDescriptor column : columns) {
                header.add(BankingApiMessages.getString(locale, (credit ? "SEPAPaymentDataCsvExport.credit." : "SEPAPaymentDataCsvExport.debit.") + column.getName()));
            }
            writeRow(out, header);
            for (SEPAPaymentData payment : payments) {
                boolean salary = isSalary(payment, columns);
                if (salary && hideSalariesCompletely) {
                    continue;
                }
                List<String> row = new ArrayList<>();
                for (PropertyDescriptor column : columns) {
                    boolean hidden = salary && !displaySalaryAmounts && column.getName().toLowerCase(Locale.ROOT).contains("amount");
                    row.add(hidden ? "" : format(read(column, payment)));
                }
                writeRow(out, row);
            }
        }
    }

    private boolean isSalary(SEPAPaymentData payment, List<PropertyDescriptor> columns) throws IOException {
        for (PropertyDescriptor column : columns) {
            String name = column.getName();
            if (name.equals("purposeCode") || name.equals("paymentCategory")) {
                Object value = read(column, payment);
                if (value != null && value.toString().contains("SALA")) {
                    return true;
                }
            }
        }
        return false;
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
