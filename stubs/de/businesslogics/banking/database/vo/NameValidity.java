/** Stand-in for the maker's banking library: result of checking a new name of a folder, group or conversion. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;

public enum NameValidity {
    OK, EMPTY, EXISTS;

    /** Checks a name for an item of the type: not empty, and no other item of the tenant has it (ignoring case). */
    static NameValidity check(Class<?> type, Integer itemId, String name, Tenant tenant) {
        if (name == null || name.isBlank()) {
            return EMPTY;
        }
        for (Object id : DB.find(type).where().eq("tenant", tenant).ieq("name", name.trim()).findIds()) {
            if (itemId == null || !id.equals(itemId)) {
                return EXISTS;
            }
        }
        return OK;
    }
}
