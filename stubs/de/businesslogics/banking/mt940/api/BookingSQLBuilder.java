/** Stand-in for the maker's banking library: builds the query expression for the bookings of pages, statements and accounts. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookingSQLBuilder {

    private final List<Expression> scopes = new ArrayList<>();
    private boolean singleBookingsOnly;
    private boolean showVirtualDTI;

    /** Show the single bookings in place of the collective bookings they belong to. */
    public void setSingleBookingsOnly(boolean singleBookingsOnly) {
        this.singleBookingsOnly = singleBookingsOnly;
    }

    /** With the bookings of transaction files, also show the single bookings linked to statement bookings. */
    public void setShowVirtualDTI(boolean showVirtualDTI) {
        this.showVirtualDTI = showVirtualDTI;
    }

    public void addCmPage(CmPage page) {
        scopes.add(Expr.eq("page", page));
    }

    public void addCmStatement(CmStatement statement) {
        scopes.add(Expr.eq("statement", statement));
    }

    /** The bookings of the account's statements and advices in its period. */
    public void addCMAccount(CMAccount account) {
        List<Integer> ids = new ArrayList<>();
        for (CmStatement statement : DB.find(CmStatement.class).where().eq("account", account.getAccount()).findList()) {
            java.util.Date closing = statement.getClosingDate();
            boolean inPeriod = closing == null || (account.getPeriodStart() == null || !closing.before(account.getPeriodStart()))
                && (account.getPeriodEnd() == null || !closing.after(account.getPeriodEnd()));
            if (!statement.isDtiFile() && inPeriod) {
                ids.add(statement.getId());
            }
        }
        if (!ids.isEmpty()) {
            scopes.add(Expr.in("statement.id", ids));
        }
    }

    /** The bookings of the account's transaction files. */
    public void addDTIAccount(Account account) {
        List<Integer> ids = dtiStatementIds(account);
        if (!ids.isEmpty()) {
            scopes.add(Expr.in("statement.id", ids));
        }
        if (showVirtualDTI) {
            scopes.add(Expr.and(Expr.eq("account", account), Expr.isNotNull("parentBooking")));
        }
    }

    /**
     * The expression for the bookings added, or null if nothing was added.
     *
     * @param hideChildren leave out the bookings shown through another (collective or single)
     */
    public Expression getExpression(boolean hideChildren) {
        if (scopes.isEmpty()) {
            return null;
        }
        Expression scope = scopes.get(0);
        for (int i = 1; i < scopes.size(); i++) {
            scope = Expr.or(scope, scopes.get(i));
        }
        if (!hideChildren) {
            return scope;
        }
        if (!singleBookingsOnly) {
            return showVirtualDTI ? scope : Expr.and(scope, Expr.isNull("parentBooking"));
        }
        Set<Integer> parents = new HashSet<>();
        for (CmBooking child : DB.find(CmBooking.class).where().add(scope).isNotNull("parentBooking").findList()) {
            parents.add(child.getParentBooking().getId());
        }
        return parents.isEmpty() ? scope : Expr.and(scope, Expr.not(Expr.in("id", parents)));
    }

    private static List<Integer> dtiStatementIds(Account account) {
        List<Integer> ids = new ArrayList<>();
        for (CmStatement statement : DB.find(CmStatement.class).where().eq("account", account).findList()) {
            if (statement.isDtiFile()) {
                ids.add(statement.getId());
            }
        }
        return ids;
    }
}
