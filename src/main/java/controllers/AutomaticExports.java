package controllers;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import java.util.ArrayList;
import java.util.List;
import play.libs.Scala;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Automatic exports of statement data: the exports and accounts a user may choose from.
 */
public class AutomaticExports {

    private AutomaticExports() {
    }

    /**
     * The automatic exports of the user's visible tenants as select options (id, name), sorted by
     * name; the tenant is named when the user sees more than one. includeEmpty adds an empty
     * option "-1" first.
     */
    public static Seq<Tuple2<String, String>> getAutomaticExports(String username, boolean includeEmpty) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        User user = User.getUser(username);
        if (user != null && !user.getVisibleTenants().isEmpty()) {
            boolean nameTenant = user.getVisibleTenants().size() > 1;
            for (AutomaticExport export : DB.find(AutomaticExport.class).where().in("tenant", user.getVisibleTenants()).findList()) {
                String name = export.getName() == null ? "" : export.getName();
                if (nameTenant && export.getTenant() != null) {
                    name += " (" + export.getTenant().getName() + ")";
                }
                result.add(new Tuple2<>(export.getId().toString(), name));
            }
        }
        result.sort((o1, o2) -> o1._2.compareTo(o2._2));
        if (includeEmpty) {
            result.add(0, new Tuple2<>("-1", ""));
        }
        return Scala.toSeq(result);
    }

    /**
     * The statement accounts the user sees, limited to those with payment permissions when his
     * statement preferences ask for it.
     */
    public static List<Account> getAccounts(User user) {
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        return Account.findAccounts(user, null, null, checkPermission);
    }
}
