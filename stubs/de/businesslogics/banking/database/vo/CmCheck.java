/** Stand-in for the maker's banking library: a flag marking a statement or page as new for a user, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_check")
public class CmCheck {

    @Id private Integer id;

    /** Marks a statement as checked (or unchecked) by the user; a null user stands for all users. */
    public static void setChecked(User user, CmStatement statement, boolean checked) {
        ExpressionList<CmCheck> where = DB.find(CmCheck.class).where().eq("statement", statement).isNull("page");
        where = user == null ? where.isNull("user") : where.eq("user", user);
        store(where.setMaxRows(1).findOne(), user, statement, null, checked);
    }

    /** Marks a page of a statement as checked (or unchecked) by the user. */
    public static void setChecked(User user, CmPage page, boolean checked) {
        ExpressionList<CmCheck> where = DB.find(CmCheck.class).where().eq("page", page);
        where = user == null ? where.isNull("user") : where.eq("user", user);
        store(where.setMaxRows(1).findOne(), user, page.getStatement(), page, checked);
    }

    private static void store(CmCheck existing, User user, CmStatement statement, CmPage page, boolean checked) {
        if (!checked) {
            if (existing != null) {
                DB.delete(existing);
            }
            return;
        }
        CmCheck c = existing != null ? existing : new CmCheck();
        c.user = user;
        c.statement = statement;
        c.page = page;
        c.checkedAt = new Date();
        DB.save(c);
    }

    public static void deleteByStatement(Integer statementId) {
        DB.find(CmCheck.class).where().eq("statement.id", statementId).delete();
    }

    public static void deleteForUserAndPage(User user, CmPage page) {
        DB.find(CmCheck.class).where().eq("user", user).eq("page", page).delete();
    }

    public static void deleteForUserAndStatement(User user, CmStatement statement) {
        DB.find(CmCheck.class).where().eq("user", user).eq("statement", statement).delete();
    }

    public static List<CmCheck> findAllByTenant(Tenant tenant) {
        return DB.find(CmCheck.class).where().eq("statement.account.bank.tenant", tenant).findList();
    }

    /** Number of distinct allowed accounts with checked statements of the user. */
    public static long getAccountCountByUser(User user, boolean checkPermission) {
        List<Integer> ids = new ArrayList<>();
        for (CmCheck c : DB.find(CmCheck.class).where().eq("user", user).findList()) {
            Account a = c.statement == null ? null : c.statement.getAccount();
            if (a != null && !ids.contains(a.getId()) && Account.isAccountAllowed(a, user, checkPermission)) {
                ids.add(a.getId());
            }
        }
        return ids.size();
    }

    @ManyToOne
    private User user;
    @ManyToOne
    private CmStatement statement;
    @ManyToOne
    private CmPage page;
    private Date checkedAt;

    /** True if statements of the given types of the account are flagged for the user (new, not yet looked at). */
    public static boolean isChecked(User user, Account account, Set<CmStatement.Type> types) {
        return DB.find(CmCheck.class).where().eq("user", user).eq("statement.account", account).in("statement.type", types).exists();
    }

    /** True if the statement itself (not one of its pages) is flagged as new for the user. */
    public static boolean isChecked(User user, CmStatement statement) {
        return DB.find(CmCheck.class).where().eq("user", user).eq("statement", statement).isNull("page").exists();
    }

    /** True if the page is flagged as new for the user. */
    public static boolean isChecked(User user, CmPage page) {
        return DB.find(CmCheck.class).where().eq("user", user).eq("page", page).exists();
    }

    public CmStatement getStatement() {
        return statement;
    }

    /** The user the mark is for; null for all users. */
    public User getUser() {
        return user;
    }
}
