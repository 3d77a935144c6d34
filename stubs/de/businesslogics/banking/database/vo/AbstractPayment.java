/** Stand-in for the maker's banking library: what open, periodic, template and signed payments share, their id and their lookup by payment folder, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/*
 * Only the id is mapped here: Ebean puts the columns of a mapped superclass right after the id,
 * so the other fields the payments have in common stay in each entity to keep its column order.
 */
@MappedSuperclass
abstract class AbstractPayment {

    @Id private Integer id;

    public Integer getId() {
        return id;
    }

    public abstract void setFolder(PaymentFolder folder);

    /** Moves the payments of the type in a folder out of it. */
    static <T extends AbstractPayment> void removeFolderReferences(Class<T> type, PaymentFolder folder) {
        for (T p : DB.find(type).where().eq("folder", folder).findList()) {
            p.setFolder(null);
            DB.save(p);
        }
    }

    /** Payments of the type of the user's visible tenants in the folder (null: all; NULL_FOLDER: without folder). */
    static <T extends AbstractPayment> ExpressionList<T> whereInFolder(Class<T> type, User user, PaymentFolder folder,
            boolean onlyWithPermission, boolean withoutSalaries) {
        ExpressionList<T> where = DB.find(type).where();
        where.or().isNull("account").in("account.bank.tenant", user.getVisibleTenants()).endOr();
        if (folder == PaymentFolder.NULL_FOLDER) {
            where.isNull("folder");
        } else if (folder != null) {
            where.eq("folder", folder);
        }
        if (onlyWithPermission && !user.isAdmin()) {
            Expression permitted = Account.buildExpressionForAccountPermissions(user, "account");
            if (permitted == null) {
                where.isNull("account");
            } else {
                where.or().add(permitted).add(Account.buildExpressionForManualAccountPermissions(user, "account")).endOr();
            }
        }
        if (withoutSalaries) {
            where.or().isNull("salaryPayment").eq("salaryPayment", false).endOr();
        }
        return where;
    }
}
