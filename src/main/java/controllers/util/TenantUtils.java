package controllers.util;

import controllers.Banks;
import controllers.branding.Branding;
import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;

import io.ebean.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Tenant helpers: checking and resolving the tenant chosen in a form, the options of a tenant
 * select, moving a bank to another tenant and deleting a tenant with the data it owns.
 */
public final class TenantUtils {

    /** The entities that belong to a tenant directly (not through a bank) and go with it. */
    private static final List<Class<?>> TENANT_DATA = List.of(PaymentRecipient.class, PaymentOriginator.class,
            PaymentTemplate.class, Conversion.class, AutomaticExport.class, Preference.class);

    private TenantUtils() {
    }

    /**
     * Checks the tenant chosen in a form: it must be given and visible to the user. A user with one
     * tenant is shown no tenant select (views.html.forms.tenantSelect); no tenant stands for that one.
     *
     * @return null if the tenant is fine, else the message key of the error
     */
    public static String checkTenantId(Integer tenantId, User user) {
        return checkTenantId(tenantId, user, false);
    }

    /**
     * Checks the tenant chosen in a form: it must be given and visible to the user, or with
     * {@code manageable} set, administrable by the user.
     *
     * @return null if the tenant is fine, else the message key of the error
     */
    public static String checkTenantId(Integer tenantId, User user, boolean manageable) {
        if (tenantId == null && onlyTenant(user, manageable) == null) {
            return "error.required";
        }
        if (getTenantByIdAndUser(tenantId, user, manageable) == null) {
            return "tenants.noPermission";
        }
        return null;
    }

    /** The tenant if it is visible to the user, else null. */
    public static Tenant getTenantByIdAndUser(Integer tenantId, User user) {
        return getTenantByIdAndUser(tenantId, user, false);
    }

    /**
     * The tenant if it is visible to the user, or with {@code manageable} set, administrable by the user; else null.
     * No tenant stands for the user's only tenant.
     */
    public static Tenant getTenantByIdAndUser(Integer tenantId, User user, boolean manageable) {
        if (tenantId == null) {
            return onlyTenant(user, manageable);
        }
        if (user == null) {
            return null;
        }
        return Tenant.findById(tenantId, user, manageable);
    }

    /** The user's one tenant where the tenant select is left out for having only that one; else null. */
    private static Tenant onlyTenant(User user, boolean manageable) {
        List<Tenant> tenants = (user == null) ? List.of() : (manageable ? user.getManageableTenants() : user.getTenants());
        return (tenants.size() == 1) ? tenants.getFirst() : null;
    }

    /**
     * The options of a tenant select, by name: the given tenants, else those the user administrates
     * ({@code managedTenants}) or is assigned to. The default option (key 0) stands for all tenants.
     */
    public static Seq<Tuple2<String, String>> getTenantOptions(User user, boolean managedTenants, List<Tenant> tenants,
                                                               boolean includeDefaultOption, Messages messages) {
        List<Tenant> list;
        if (tenants != null) {
            list = new ArrayList<>(tenants);
        } else if (user == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(managedTenants ? user.getManageableTenants() : user.getTenants());
        }
        list.sort(Comparator.comparing(Tenant::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));

        List<Tuple2<String, String>> result = new ArrayList<>();
        if (includeDefaultOption) {
            result.add(new Tuple2<>("0", messages.at("general.allTenants")));
        }
        for (Tenant tenant : list) {
            result.add(new Tuple2<>(String.valueOf(tenant.getId()), tenant.getName()));
        }
        return Scala.toSeq(result);
    }

    /** The users that have no other tenant than this one; they would be left without any. */
    public static List<User> prepareDeleteCheckForEmptyUsers(Tenant tenant) {
        List<User> result = new ArrayList<>();
        for (User user : User.getAllForTenants(List.of(tenant), false)) {
            if (user.getTenants().size() <= 1) {
                result.add(user);
            }
        }
        return result;
    }

    /** What deleting the tenant takes with it, one line per kind of data; empty if nothing. */
    public static List<String> prepareDeleteQuestion(Tenant tenant, Messages messages) {
        List<String> result = new ArrayList<>();
        addCount(result, messages, "tenants.delete.count.recipients", count(PaymentRecipient.class, tenant));
        addCount(result, messages, "tenants.delete.count.originators", count(PaymentOriginator.class, tenant));
        addCount(result, messages, "tenants.delete.count.paymentTemplates", count(PaymentTemplate.class, tenant));
        addCount(result, messages, "tenants.delete.count.paymentFolders", count(PaymentFolder.class, tenant));
        addCount(result, messages, "tenants.delete.count.cmFolders", count(CmFolder.class, tenant));
        addCount(result, messages, "tenants.delete.count.valueGroups", count(CmValueGroup.class, tenant));
        addCount(result, messages, "tenants.delete.count.conversions", count(Conversion.class, tenant));
        addCount(result, messages, "tenants.delete.count.automaticExports", count(AutomaticExport.class, tenant));
        addCount(result, messages, "tenants.delete.count.users", User.getAllForTenants(List.of(tenant), false).size());
        return result;
    }

    /**
     * Deletes the tenant with the data that belongs to it: recipients, originators, templates,
     * folders, value groups, conversions, automatic exports and preferences. Users lose the tenant
     * (as assigned, managed and preselected tenant); payments in its folders are moved out of them.
     * Where the branding gives tenants their own bank, that bank goes with the tenant with all its
     * data; otherwise a tenant that still has banks is not deleted.
     *
     * @param operator the user deleting the tenant, for the admin log
     * @throws IllegalStateException if banks still belong to the tenant and the branding gives tenants no bank of their own
     */
    public static void deleteTenant(Tenant tenant, User operator) {
        List<BankSettings> banks = BankSettings.findBanksForTenants(List.of(tenant));
        if (Branding.getBranding().doTenantsWithBank()) {
            banks.forEach(bank -> Banks.deleteBank(bank, operator));
        } else if (!banks.isEmpty()) {
            throw new IllegalStateException("Tenant " + tenant.getName() + " still has " + banks.size() + " banks");
        }
        AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
        try (Transaction transaction = DB.beginTransaction()) {
            for (User user : User.getAll()) {
                boolean assigned = user.getTenants().remove(tenant);
                boolean managed = user.getManagedTenants().remove(tenant);
                boolean preselected = tenant.equals(user.getPreselectedTenant());
                if (preselected) {
                    user.setPreselectedTenant(null);
                }
                if (assigned || managed || preselected) {
                    user.save();
                }
                if (managed) {
                    adminLogger.logTenantRemoveManagingUserPrivileges(operator, user, tenant);
                }
                if (assigned) {
                    adminLogger.logTenantDroppedUser(operator, user, tenant);
                }
            }

            for (PaymentFolder folder : DB.find(PaymentFolder.class).where().eq("tenant", tenant).findList()) {
                OpenPayment.removeFolderReferences(folder);
                PaymentTemplate.removeFolderReferences(folder);
                DB.delete(folder);
            }
            for (CmValueGroup group : DB.find(CmValueGroup.class).where().eq("tenant", tenant).findList()) {
                CmValueGroup.delete(group);
            }
            for (CmFolder folder : DB.find(CmFolder.class).where().eq("tenant", tenant).findList()) {
                CmFolder.delete(folder);
            }
            for (Class<?> type : TENANT_DATA) {
                DB.deleteAll(DB.find(type).where().eq("tenant", tenant).findList());
            }

            DB.delete(tenant);
            transaction.commit();
        }
        BLLoggerPlay.info("Tenant " + tenant.getName() + " deleted by " + (operator == null ? null : operator.getName()));
    }

    /**
     * Moves a bank to another tenant. The login users with an access to the bank are added to the
     * tenant, so they still see the bank.
     *
     * @param operator the user moving the bank, for the admin log
     */
    public static void moveBankToTenant(BankSettings bank, Tenant tenant, User operator) {
        AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
        try (Transaction transaction = DB.beginTransaction()) {
            bank.setTenant(tenant);
            bank.save();
            for (BankUser bankUser : BankUser.findAllBankUsersForBank(bank)) {
                User user = bankUser.getUser();
                if (user != null && !user.isAdmin() && !user.getTenants().contains(tenant)) {
                    user.getTenants().add(tenant);
                    user.save();
                    adminLogger.logTenantAddedUser(operator, user, tenant);
                }
            }
            transaction.commit();
        }
        adminLogger.logBankModified(operator, bank);
    }

    private static int count(Class<?> type, Tenant tenant) {
        return DB.find(type).where().eq("tenant", tenant).findCount();
    }

    private static void addCount(List<String> result, Messages messages, String key, int count) {
        if (count > 0) {
            result.add(messages.at(key, count));
        }
    }
}
