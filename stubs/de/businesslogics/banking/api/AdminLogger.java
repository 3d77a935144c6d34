/** Stand-in for the maker's banking library: writes administrative events (logins of admins, changes to users, tenants, banks, schedules) to the admin log. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.util.BLLogger;

public class AdminLogger {

    private final BLLogger logger;

    public AdminLogger(BLLogger logger) {
        this.logger = logger;
    }

    public void logAdminLoginSuccessful(User user, String ipAddress, Object securityType) {
        log(user, "logged in from " + ipAddress + (securityType != null ? " with " + securityType : ""));
    }

    public void logAdminLoginFailed(User user, String reason, String ipAddress) {
        log(user, "failed to log in from " + ipAddress + ": " + reason);
    }

    public void logAdminLocked(User user, String ipAddress) {
        log(user, "was locked after failed logins from " + ipAddress);
    }

    public void logPreferencesCleanedUpTransfers(User operator) {
        log(operator, "cleaned up transfer data");
    }

    public void logPreferencesCleanedUpDes(User operator) {
        log(operator, "cleaned up signing order data");
    }

    public void logPreferencesCleanedUpCm(User operator) {
        log(operator, "cleaned up account statement data");
    }

    public void logDeletedObsoleteMt940Statements(User operator) {
        log(operator, "deleted obsolete MT940 statements");
    }

    public void logPreferencesModified(User operator, int count) {
        log(operator, "modified " + count + " preferences");
    }

    public void logPreferenceModifiedDetail(User operator, Tenant tenant, Object preference, String oldValue, String newValue) {
        log(operator, "changed preference " + preference + tenantText(tenant) + " from '" + oldValue + "' to '" + newValue + "'");
    }

    public void logSchedulerCreated(User operator, Scheduler scheduler) {
        log(operator, "created schedule " + name(scheduler));
    }

    public void logSchedulerDeleted(User operator, Scheduler scheduler) {
        log(operator, "deleted schedule " + name(scheduler));
    }

    public void logSchedulerChangedBankUser(User operator, Scheduler scheduler, User oldUser, User newUser) {
        log(operator, "changed the user of schedule " + name(scheduler) + " from " + name(oldUser) + " to " + name(newUser));
    }

    public void logYubikeyAdded(User operator, User user, Yubikey key) {
        log(operator, "added security key " + name(key) + " for user " + name(user));
    }

    public void logAccountModified(User operator, Object accountId) {
        log(operator, "modified account " + accountId);
    }

    public void logBankCreated(User operator, BankSettings bank) {
        log(operator, "created bank " + name(bank));
    }

    public void logBankModified(User operator, BankSettings bank) {
        log(operator, "modified bank " + name(bank));
    }

    public void logBankRenamed(User operator, BankSettings bank, String oldName) {
        log(operator, "renamed bank '" + oldName + "' to " + name(bank));
    }

    public void logBankAddedUser(User operator, User user, BankSettings bank) {
        log(operator, "added user " + name(user) + " to bank " + name(bank));
    }

    public void logBankRemovedUser(User operator, User user, BankSettings bank) {
        log(operator, "removed user " + name(user) + " from bank " + name(bank));
    }

    public void logBankCountryChanged(User operator, BankSettings bank, String oldCountry) {
        log(operator, "changed the country of bank " + name(bank) + " (was " + oldCountry + ")");
    }

    public void logBankCustomerIdChanged(User operator, BankSettings bank, String oldCustomerId) {
        log(operator, "changed the customer id of bank " + name(bank) + " (was " + oldCustomerId + ")");
    }

    public void logBankHostIdChanged(User operator, BankSettings bank, String oldHostId) {
        log(operator, "changed the host id of bank " + name(bank) + " (was " + oldHostId + ")");
    }

    public void logBankUrlChanged(User operator, BankSettings bank, String oldUrl) {
        log(operator, "changed the URL of bank " + name(bank) + " (was " + oldUrl + ")");
    }

    public void logBankDigestModified(User operator, String keyVersion, BankSettings bank, String hash) {
        log(operator, "changed the " + keyVersion + " key hash of bank " + name(bank) + " to " + hash);
    }

    public void logBankTransportOnlyChanged(User operator, BankSettings bank) {
        log(operator, "changed transport-only of bank " + name(bank));
    }

    public void logBankVopActivatedChanged(User operator, BankSettings bank) {
        log(operator, "changed verification of payee of bank " + name(bank));
    }

    public void logBankVopMandatoryChanged(User operator, BankSettings bank) {
        log(operator, "changed mandatory verification of payee of bank " + name(bank));
    }

    public void logEbicsVersionChanged(User operator, BankSettings bank, Object oldProtocolVersion) {
        log(operator, "changed the EBICS version of bank " + name(bank) + " (was " + oldProtocolVersion + ")");
    }

    public void logTenantCreated(User operator, Tenant tenant) {
        log(operator, "created tenant " + name(tenant));
    }

    public void logTenantRenamed(User operator, Tenant tenant, String oldName) {
        log(operator, "renamed tenant '" + oldName + "' to " + name(tenant));
    }

    public void logTenantChangedUserLimit(User operator, Tenant tenant, Object oldUserLimit) {
        log(operator, "changed the user limit of tenant " + name(tenant) + " (was " + oldUserLimit + ")");
    }

    public void logTenantAddedUser(User operator, User user, Tenant tenant) {
        log(operator, "added user " + name(user) + " to tenant " + name(tenant));
    }

    public void logTenantDroppedUser(User operator, User user, Tenant tenant) {
        log(operator, "removed user " + name(user) + " from tenant " + name(tenant));
    }

    public void logTenantGrantManagingUserPrivileges(User operator, User user, Tenant tenant) {
        log(operator, "made user " + name(user) + " a managing user of tenant " + name(tenant));
    }

    public void logTenantRemoveManagingUserPrivileges(User operator, User user, Tenant tenant) {
        log(operator, "removed managing user rights of user " + name(user) + " for tenant " + name(tenant));
    }

    public void logUserCreated(User operator, User user) {
        log(operator, "created user " + name(user));
    }

    public void logUserModified(User operator, User user) {
        log(operator, "modified user " + name(user));
    }

    public void logUserRenamed(User operator, User user, String oldName) {
        log(operator, "renamed user '" + oldName + "' to " + name(user));
    }

    public void logUserFirstNameChanged(User operator, User user, String oldFirstName) {
        log(operator, "changed the first name of user " + name(user) + " (was '" + oldFirstName + "')");
    }

    public void logUserLastNameChanged(User operator, User user, String oldLastName) {
        log(operator, "changed the last name of user " + name(user) + " (was '" + oldLastName + "')");
    }

    public void logUserChangedAdminPrivileges(User operator, User user) {
        log(operator, "changed the admin rights of user " + name(user));
    }

    public void logUserChangedPermission(User operator, User user, String permission, Object value) {
        log(operator, "set permission '" + permission + "' of user " + name(user) + " to " + value);
    }

    public void logUserChangedSalaryPermission(User operator, User user, String salaryPermission) {
        log(operator, "set the salary permission of user " + name(user) + " to " + salaryPermission);
    }

    public void logUserChangedDefaultUser(User operator, User user, BankSettings bank, String subscriberId) {
        log(operator, "changed the subscriber of user " + name(user) + " at bank " + name(bank) + " to " + subscriberId);
    }

    private void log(User operator, String event) {
        if (logger != null) {
            logger.info("[" + name(operator) + "] " + event);
        }
    }

    private static String tenantText(Tenant tenant) {
        return tenant == null ? "" : " for tenant " + name(tenant);
    }

    private static String name(User user) {
        return user == null ? "-" : user.getName();
    }

    private static String name(Tenant tenant) {
        return tenant == null ? "-" : tenant.getName() + " (" + tenant.getId() + ")";
    }

    private static String name(BankSettings bank) {
        return bank == null ? "-" : bank.getDisplayName() + " (" + bank.getBankId() + ")";
    }

    private static String name(Object entity) {
        return String.valueOf(entity);
    }
}
