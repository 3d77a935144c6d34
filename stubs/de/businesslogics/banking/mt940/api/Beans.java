/** Stand-in for the maker's banking library: reads and writes properties of stored entities by name, through Ebean. */
package de.businesslogics.banking.mt940.api;

import io.ebean.DB;
import io.ebean.plugin.BeanType;
import io.ebean.plugin.Property;
import java.math.BigDecimal;
import java.util.Date;

final class Beans {

    private Beans() {
    }

    @SuppressWarnings("unchecked")
    static <T> BeanType<T> type(Class<T> type) {
        return DB.getDefault().pluginApi().beanType(type);
    }

    /** A property of an entity, or null where the entity is null or has no such property. */
    static Object get(Object bean, String property) {
        if (bean == null) {
            return null;
        }
        BeanType<?> type = type(bean.getClass());
        Property p = type == null ? null : type.property(property);
        return p == null ? null : p.value(bean);
    }

    /** Sets a property of an entity; false where the entity has no such property. */
    static boolean set(Object bean, String property, Object value) {
        BeanType<?> type = type(bean.getClass());
        if (type == null || type.property(property) == null) {
            return false;
        }
        type.expressionPath(property).pathSet(bean, value);
        return true;
    }

    /** Whether entities of a type have a property. */
    static boolean has(Class<?> entity, String property) {
        BeanType<?> type = type(entity);
        return type != null && type.property(property) != null;
    }

    static BigDecimal decimal(Object bean, String property) {
        return Amounts.toBigDecimal(get(bean, property));
    }

    static Date date(Object bean, String property) {
        Object value = get(bean, property);
        return value instanceof Date d ? d : null;
    }

    static String string(Object bean, String property) {
        Object value = get(bean, property);
        return value == null ? null : String.valueOf(value);
    }
}
