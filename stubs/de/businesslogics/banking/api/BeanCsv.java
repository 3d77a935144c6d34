/** Stand-in for the maker's banking library: CSV rows of the simple properties of beans, as the CSV exports write them. */
package de.businesslogics.banking.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class BeanCsv {

    private BeanCsv() {
    }

    public static List<PropertyDescriptor> columns(Class<?> type) {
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

    public static Object read(PropertyDescriptor column, Object bean) throws IOException {
        try {
            return column.getReadMethod().invoke(bean);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IOException("Failed to read " + column.getName(), e);
        }
    }

    public static String format(Object value) {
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

    public static void writeRow(Writer out, List<String> values) throws IOException {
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
