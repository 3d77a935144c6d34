package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import models.SimpleTextForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.mvc.Http;
import play.mvc.Security;

/**
 * The users of the application: the user filter of the start page, who may manage users, and the
 * limits on the number of non-local users set by the licence and by each tenant.
 */
public class Users {

    private Users() {
    }

    /**
     * Blank or missing text switches the filter off and clears it. Unchecking the filter keeps the
     * stored text but deactivates it. The filter is saved in both cases.
     */
    public static void setupUsersFilter(Http.Request request, boolean filterActive, FormFactory formFactory) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        if (filterActive) {
            Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String filterText = filterForm.get().text;
            if (filterText == null || filterText.isEmpty()) {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            } else {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);
            }
        } else {
            filter.setFilterActive(false);
        }
        filter.save();
    }

    /**
     * Users are managed by admins and tenant admins only. For anyone else a warning is added to the
     * flash map.
     *
     * @return true if the user may not manage users
     */
    public static boolean isNotManagingUser(Messages messages, User user, Map<String, String> flashMap) {
        if (user != null && user.isAdminOrTenantAdmin()) {
            return false;
        }
        flashMap.put("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        return true;
    }

    /**
     * Whether the tenant's limit of non-local users (admins included) is reached, so that only
     * local users can be added. A tenant without a limit is never exceeded.
     */
    public static boolean isNumberOfUsersExceeded(Tenant tenant) {
        if (tenant == null || tenant.getUserCount() == null) {
            return false;
        }
        return User.getNonLocalUserCountForTenant(tenant, true) >= tenant.getUserCount();
    }

    /** Whether the limit of non-local users is reached for any of the tenants. */
    public static boolean isNumberOfUsersExceededForAny(List<Tenant> tenants) {
        if (tenants == null) {
            return false;
        }
        for (Tenant tenant : tenants) {
            if (isNumberOfUsersExceeded(tenant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the number of non-local users of the user's licence has reached the licence's limit
     * (its NUMBER_OF_USERS property). A missing, zero or negative limit, or a licence that can't be
     * read, means no limit.
     */
    public static boolean isNumberOfUsersExceeded(User loggedInUser) {
        if (loggedInUser == null || loggedInUser.getWebLicense() == null) {
            return false;
        }
        int allowed;
        try {
            String numberString = LicenseHandler.getInstance().getLicenseProperties(loggedInUser).getProperty("NUMBER_OF_USERS");
            if (numberString == null) {
                return false;
            }
            allowed = Integer.parseInt(numberString.trim());
        } catch (IOException | NumberFormatException e) {
            BLLoggerPlay.error("Failed to read license information!", e);
            return false;
        }
        if (allowed <= 0) {
            return false;
        }
        return User.getNonLocalUserCountByWebLicense(loggedInUser.getWebLicense()) >= allowed;
    }
}
