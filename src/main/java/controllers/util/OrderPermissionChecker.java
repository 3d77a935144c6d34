package controllers.util;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.User;

import io.ebean.Expression;
import io.ebean.ExpressionList;

import java.util.Locale;

/**
 * Checks whether a user may see an order (a sent order or an order of distributed signatures):
 * the order's account must be one of the user's visible tenants and, for users who are no
 * admins, one the user has a permission for or a manually created one. Orders without an account
 * may be seen. After a failed check, {@link #getErrorMessage()} says why.
 */
public class OrderPermissionChecker {

    private final Locale locale;
    private String errorMessage;

    public OrderPermissionChecker(Locale locale) {
        this.locale = locale;
    }

    public boolean hasAccountPermissions(User user, Send send) {
        return check(user, Send.class, send == null ? null : send.getId());
    }

    public boolean hasAccountPermissions(User user, DsOrderDetails order) {
        return check(user, DsOrderDetails.class, order == null ? null : order.getId());
    }

    /** Why the last check failed; null after a check that passed. */
    public String getErrorMessage() {
        return errorMessage;
    }

    private <T> boolean check(User user, Class<T> orderType, Integer id) {
        errorMessage = null;
        boolean allowed = false;
        if (user != null && id != null) {
            ExpressionList<T> where = DB.find(orderType).where().idEq(id);
            where.or().isNull("account").in("account.bank.tenant", user.getVisibleTenants()).endOr();
            if (!user.isAdmin()) {
                ExpressionList<T> permitted = where.or().isNull("account")
                        .add(Account.buildExpressionForManualAccountPermissions(user, "account"));
                Expression byPermission = Account.buildExpressionForAccountPermissions(user, "account");
                if (byPermission != null) {
                    permitted.add(byPermission);
                }
                permitted.endOr();
            }
            allowed = where.findCount() > 0;
        }
        if (!allowed) {
            errorMessage = BankingApiMessages.getString(locale, "GeneralMessages.youHaveNoPermissionForThisPage");
        }
        return allowed;
    }
}
