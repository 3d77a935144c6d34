/** Stand-in for the maker's banking library: a conversion of statements into CSV or Excel columns, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_conversion")
public class Conversion {

    private String name;
    private Type type;
    private boolean includeHeader;
    private String fieldSeparator;
    private String textSeparator;
    private String dateFormat;
    private String numberFormat;
    @ManyToOne private Tenant tenant;
    @Id private Integer id;

    public static NameValidity nameIsValid(Conversion item, String name, Tenant tenant) {
        return NameValidity.check(Conversion.class, item == null ? null : item.getId(), name, tenant);
    }

    /** The kind of file a conversion writes. */
    public enum Type {
        CSV, XLSX
    }

    /** A column of a converted statement; EMPTY writes an empty column. */
    public enum Field {
        EMPTY(0, true), BOOKING_DATE(1, true), VALUE_DATE(2, true), AMOUNT(3, true), CURRENCY(4, true),
        PURPOSE(5, true), COUNTER_PARTY(6, true), COUNTER_PARTY_ACCOUNT(7, true), COUNTER_PARTY_BANK_CODE(8, true),
        ACCOUNT(9, true), CUSTOMER_REFERENCE(10, true), BANK_REFERENCE(11, true), BOOKING_TEXT(12, true),
        GVC(13, true), BALANCE(14, true);

        private final int id;
        private final boolean active;

        Field(int id, boolean active) {
            this.id = id;
            this.active = active;
        }

        public int getId() {
            return id;
        }

        /** Only active fields can be chosen for new conversions. */
        public boolean isActive() {
            return active;
        }

        static Field byId(int id) {
            for (Field f : values()) {
                if (f.id == id) {
                    return f;
                }
            }
            return EMPTY;
        }
    }

    /** Field ids, comma separated. */
    private String fields;

    public List<Field> getFieldsAsList() {
        List<Field> result = new ArrayList<>();
        if (fields != null && !fields.isEmpty()) {
            for (String s : fields.split(",")) {
                result.add(Field.byId(Integer.parseInt(s.trim())));
            }
        }
        return result;
    }

    /** Sets the columns from field ids. */
    public void setFieldsAsList(List<Integer> ids) {
        StringJoiner j = new StringJoiner(",");
        for (Integer id : ids) {
            j.add(String.valueOf(id));
        }
        fields = j.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type v0) {
        this.type = v0;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public void setIncludeHeader(boolean v0) {
        this.includeHeader = v0;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String v0) {
        this.fieldSeparator = v0;
    }

    public String getTextSeparator() {
        return textSeparator;
    }

    public void setTextSeparator(String v0) {
        this.textSeparator = v0;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String v0) {
        this.dateFormat = v0;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String v0) {
        this.numberFormat = v0;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant v0) {
        this.tenant = v0;
    }

    public Integer getId() {
        return id;
    }

    public void save() {
        DB.save(this);
    }
}
