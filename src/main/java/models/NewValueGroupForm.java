/*
 * Form for creating or editing a value group, a named set of accounts and folders within one
 * tenant. fill turns a stored group into comma-separated id strings for the form. validate loads
 * or creates the group, resolves the tenant and checks the name. It then rebuilds the group's
 * accounts and folders from those strings, keeping only items of that tenant. saveGroup stores the
 * group that validate prepared, so validate must have succeeded on the same instance first.
 */
package models;

import controllers.util.GeneralUtils;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import play.data.Form;
import play.i18n.Messages;

public class NewValueGroupForm {

    public Integer groupId;
    /**
     * Held between validate and saveGroup; null until validate has run.
     */
    private CmValueGroup group;

    public String name;
    public Integer tenantId;

    public static NewValueGroupForm fill(CmValueGroup group) {
        var form = new NewValueGroupForm();
        form.groupId = group.getId();
        form.name = group.getName();
        // The group must have a tenant, otherwise this line throws.
        form.tenantId = group.getTenant().getId();
        form.folders = getFolderIds(group);
        form.accounts = getAccountIds(group);
        return form;
    }

    /**
     * Example: accounts with ids 3 and 7 give "3,7", in the collection's order; a null group gives
     * an empty string.
     */
    public static String getAccountIds(CmValueGroup group) {
        if (group == null) {
            return "";
        }

        return group.getAccounts().stream().map(f -> f.getId().toString()).collect(Collectors.joining(","));
    }

    public static String getFolderIds(CmValueGroup group) {
        if (group == null) {
            return "";
        }

        return group.getFolders().stream().map(f -> f.getId().toString()).collect(Collectors.joining(","));
    }

    public String accounts = "";
    public String folders = "";

    /**
     * Returns at the first failing check; on success the group is changed only in memory and the
     * form is returned as given.
     */
    public Form<NewValueGroupForm> validate(Form<NewValueGroupForm> form, boolean isNew, User user, Messages messages) {
        // Fetch or create the group
        if (isNew) {
            this.group = new CmValueGroup();
        } else {
            var groupId = form.get().groupId;
            // The lookup is scoped to the user, so a group the user cannot see is reported as
            // missing.
            this.group = CmValueGroup.findById(groupId, user);
            if (this.group == null) {
                return form.withGlobalError(messages.at("balancelists.error.noSuchGroup"));
            }
        }
        // Fetch tenant
        Tenant tenant;
        if (isNew) {
            var tenantError = TenantUtils.checkTenantId(tenantId, user);
            if (tenantError != null) {
                return form.withError("tenantId", tenantError);
            }
            tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
            this.group.setTenant(tenant);
        } else {
            // For an existing group the submitted tenantId is ignored, so its tenant cannot be
            // changed here.
            tenant = this.group.getTenant();
        }
        // Validate name
        var nameValidity = CmValueGroup.nameIsValid(this.group, name, tenant);
        // EXISTS and EMPTY reject the name; any other result accepts it.
        switch (nameValidity) {
            case EXISTS:
                return form.withError("name", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
            case EMPTY:
                return form.withError("name", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.empty"));
            default:
                this.group.setName(this.name);
        }
        // Check selected accounts & attach them to this group
        this.group.getAccounts().clear();
        if (accounts != null && !accounts.isEmpty()) {
            // The set drops duplicate ids, so "4,4,9" processes 4 and 9 once each.
            Set<Integer> uniqueAccountIds = new HashSet<>(GeneralUtils.getSelectionIds(accounts));
            for (Integer accountId: uniqueAccountIds) {
                var account = Account.findById(accountId);
                // Unknown ids are skipped, and accounts of another tenant are dropped without an
                // error.
                if (account == null) {
                    continue;
                }
                if (account.getBank().getTenant().equals(tenant)) {
                    this.group.getAccounts().add(account);
                }
            }
        }
        // Check selected folders & attach them to this group
        this.group.getFolders().clear();
        if (folders != null && !folders.isEmpty()) {
            Set<Integer> uniqueFolderIds = new HashSet<>(GeneralUtils.getSelectionIds(folders));
            for (Integer folderId: uniqueFolderIds) {
                // Unlike accounts, folders are looked up with the user, so folders the user cannot
                // see are dropped too.
                CmFolder folder = CmFolder.findById(folderId, user);
                if (folder!= null && folder.getTenant().equals(tenant)) {
                    group.getFolders().add(folder);
                }
            }
        }
        return form;
    }

    public String saveGroup() {
        DB.save(group);
        // The name is returned for the caller to display.
        return group.getName();
    }

}
