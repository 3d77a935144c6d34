/** Stand-in for the maker's banking library: limits a query to the rows a user may see through the tenants of their permissions. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.User;
import io.ebean.Query;

public final class UserEffectivePermissions {

    private UserEffectivePermissions() {
    }

    /** Restricts the query to rows of the user's tenants, or their own rows, optionally also rows without tenant. */
    public static <T> void addUserEffectivePermissions(User user, Query<T> query, boolean includeWithoutTenant) {
        if (includeWithoutTenant) {
            query.where().or()
                    .in("tenant", user.getVisibleTenants())
                    .isNull("tenant")
                    .eq("actor", user)
                    .endOr();
        } else {
            query.where().or()
                    .in("tenant", user.getVisibleTenants())
                    .eq("actor", user)
                    .endOr();
        }
    }
}
