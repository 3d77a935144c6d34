/*
 * Backs the screen for creating and editing a user. It copies a stored user, their banking
 * preferences and their per-bank and per-account permissions into public form fields, checks
 * submitted values, and writes them back. fill builds an instance from a User. validate checks the
 * password, name, admin and local-user rules, then calls handleBanksAndAccounts, which compares
 * the banks, subscriberIDs and accounts maps with the database and collects pending additions and
 * removals in private fields. store applies the fields and those pending sets in one transaction
 * and writes admin log entries after the commit. validate must run on the same instance before
 * store, because store reads nameWithSuffix and the pending sets that validate fills.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Users;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerAdmin;
import controllers.util.PasswordKeyEncryptionHandler;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AccountPermission;
import de.businesslogics.banking.database.vo.ApOverwrite;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Wrapper class to enable Play forms.
 */
public final class UserForm extends EncryptedForm {

    /**
     * Tabs of the user page. Each constant carries a fixed label string that callers can use to
     * name the tab.
     */
    public static enum Tab {
        GENERAL("tabgeneral"),
        PERMISSIONS("tabpermissions"),
        BANKS("tabbanks"),
        ACCOUNTS("tabaccounts");

        /**
         * Fixed identifier string for the tab, set once by the constructor.
         */
        public final String label;
        
        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Loads JavaScript parameters for the input form.
     * 
     * @param user the edited user
     * @return the JavaScript parameters
     */
    public static String loadJsParameters(User user) {
        // With a null user the method returns the Base64 of an empty JSON object. Otherwise the
        // object holds action URLs plus an array of banks.
        ObjectNode resultJson = Json.newObject();
        if(user != null) {
            // This is the same object as resultJson, not a copy, so the activeBankUsersWithKeys
            // array ends up at the top level next to the URLs.
            ObjectNode activeBankUsersWithKeysJson = resultJson;
        	// Each URL comes from Play reverse routing with the literal tab argument "TAB". It is
        	// passed through as text and is never resolved here.
        	resultJson.put("getEditModeUrl", routes.Users.editMode(user.getId(), "TAB").toString());
        	resultJson.put("getResetUserPasswordUrl", routes.Users.resetUser(true, "TAB").toString());
        	resultJson.put("getLockLoginUrl", routes.Users.lockLogin(true, "TAB").toString());
        	resultJson.put("getUnlockLoginUrl", routes.Users.resetErrorCounter(user.getId(), true, "TAB").toString());
        	resultJson.put("getEditUrl", routes.Users.edit(user.getId(), "TAB").toString());
        	ArrayNode usersNode = activeBankUsersWithKeysJson.putArray("activeBankUsersWithKeys");
            // Only banks whose bank user has active keys add an entry, and each entry holds just
            // the bank ID as a string. A user with no such banks gets an empty array.
            for (BankUser bankUser : BankUser.findBanksForUser(user)) {
                if (bankUser.hasActiveEBICSKeys()) {
                    ObjectNode o = usersNode.addObject();
                    o.put("bankId", String.valueOf(bankUser.getBank().getBankId()));
                }
            }
        }
        // asciiStringify escapes non-ASCII characters, so encoding as US-ASCII loses nothing.
        // Base64 then turns the JSON into one token with no quotes or markup characters.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Checks whether the input field is enabled or not.
     * 
     * @param fieldName the name of the field
     * @param loggedInUser the currently logged in user
     * @param editedUser the edited user (may be null if a new user is created)
     * @param tenants the tenants to assign the {@code editedUser} to.
     * @param inEditMode TRUE if the form is in edit mode.
     * @return TRUE if the field is enabled.
     */
    public static boolean isFieldEnabled(String fieldName, User loggedInUser, User editedUser,
            List<Tenant> tenants, boolean inEditMode) {
        // loggedInUser is dereferenced here, so it must not be null. editedUser may be null, which
        // makes isCurrentUser false.
        final boolean isCurrentUser = null != editedUser && Objects.equals(loggedInUser.getId(), editedUser.getId());
        // A user counts as new either when none is passed or when it has no database ID yet, so an
        // unsaved User object is also treated as new.
        final boolean editedUserIsNewUser = editedUser == null || editedUser.getId() == null;
        // Name rule. A new user can always be named. An existing user can be renamed in edit mode
        // by an admin, or by anyone when the branding allows tenant admins to rename. Example: an
        // existing user, a tenant-admin operator, edit mode and branding that forbids renaming
        // gives false.
        if ("name".equals(fieldName)) {
            return editedUserIsNewUser
                    || loggedInUser.isAdmin() && inEditMode
                    || Branding.getBranding().allowTenantAdminUsernameUpdate() && inEditMode;
        } else if ("firstName".equals(fieldName) || "lastName".equals(fieldName)) {
            // First and last names are editable for new users, or in edit mode by an admin or
            // tenant admin.
            return editedUserIsNewUser || loggedInUser.isAdminOrTenantAdmin() && inEditMode;
        } else if ("password".equals(fieldName) || "confirmPassword".equals(fieldName)) {
            // Passwords are entered only at creation. For existing users, store never reads them.
            return editedUserIsNewUser;
        } else if ("localUser".equals(fieldName)) {
            // The local-user switch depends on user-count limits. For an existing user it checks
            // the tenants already stored on that user. For a new user it checks the tenants passed
            // in.
            if (!editedUserIsNewUser) {
                return !Users.isNumberOfUsersExceeded(loggedInUser)
                        && !Users.isNumberOfUsersExceededForAny(editedUser.getTenants());
            } else {
                return !Users.isNumberOfUsersExceeded(loggedInUser) && !Users.isNumberOfUsersExceededForAny(tenants);
            }
        } else if ("isAdmin".equals(fieldName)) {
            // Only admins may set the admin flag, only in edit mode or for a new user, and never
            // on their own account. This keeps operators from changing their own admin status.
            return loggedInUser.isAdmin() && (inEditMode || editedUserIsNewUser) && !isCurrentUser;
        } else if ("toBeImported".equals(fieldName)) {
            // Import flag applies only to existing users in edit mode.
            return inEditMode && !editedUserIsNewUser;
        } else if ("isTenantAdmin".equals(fieldName)) {
            // Tenant-admin flag needs edit mode, an admin or tenant-admin operator, and a branding
            // that enables tenants with banks. store uses it for new users only.
            return inEditMode && loggedInUser.isAdminOrTenantAdmin()
                    && Branding.getBranding().doTenantsWithBank();
        } else if ("banking_allowSettings".equals(fieldName)) {
            // Same rule as the admin flag, but tenant admins also qualify.
            return loggedInUser.isAdminOrTenantAdmin() && (inEditMode || editedUserIsNewUser) && !isCurrentUser;
        }
        // Any other name, such as "licenseCode" or the banking permission flags, is enabled. store
        // therefore always reaches the license branch.
        return true;
    }

    /**
     * The roles a user can be assigned.
     */
    public enum SANTANDER_ROLES {
        /**
         * Role ordinals double as role IDs. getSelectableRoles sends them as option values, and
         * roleId holds one of them or -1.
         */
        BANK_ADMIN, HOTLINE_USER, CUSTOMER_MANAGER
    }

    /**
     * Returns a comma-separated list of tenant IDs.
     *
     * @param tenantList the tenant list
     * @return the comma-separated list of tenant IDs
     */
    public static String getIdsFromTenants(Collection<Tenant> tenantList) {
        // Joins the IDs with commas and puts no comma before the first one. Example: tenants with
        // IDs 3, 7 and 9 give "3,7,9", and an empty collection gives "". A null collection throws
        // on iteration.
        StringBuilder sb = new StringBuilder();
        boolean appending = false;
        for (Tenant t : tenantList) {
            if (appending) {
                sb.append(',');
            }
            sb.append(t.getId());
            appending = true;
        }
        return sb.toString();
    }

    /**
     * Returns a form filled with the default values of the banking preferences.
     */
    public static UserForm getDefaults() {
        // Boolean.parseBoolean yields true only for "true" in any case. Any other default string,
        // including null, becomes false.
        UserForm result = new UserForm();
        result.banking_allowAWVRecording = Boolean.parseBoolean(PreferenceConstants.ALLOW_AWV_RECORDING.getDefaultValue());
        result.banking_allowBanksAndAccounts = Boolean.parseBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS.getDefaultValue());
        result.banking_allowDeleteStatements = Boolean.parseBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS.getDefaultValue());
        result.banking_allowEditBankSettings = Boolean.parseBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS.getDefaultValue());
        result.banking_allowFetchFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_FETCH_FILES.getDefaultValue());
        result.banking_allowNotifications = Boolean.parseBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS.getDefaultValue());
        result.banking_allowFolderFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_FOLDER_FILES.getDefaultValue());
        result.banking_allowPaymentRecording = Boolean.parseBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING.getDefaultValue());
        result.banking_allowSendFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_SEND_FILES.getDefaultValue());
        result.banking_allowSettings = Boolean.parseBoolean(PreferenceConstants.ALLOW_SETTINGS.getDefaultValue());
        result.banking_allowSynchronisation = Boolean.parseBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION.getDefaultValue());
        result.banking_allowTenantCreation = Boolean.parseBoolean(PreferenceConstants.ALLOW_TENANT_CREATION.getDefaultValue());
        result.banking_allowUserCreation = Boolean.parseBoolean(PreferenceConstants.ALLOW_USER_CREATION.getDefaultValue());
        result.banking_allowVEU = Boolean.parseBoolean(PreferenceConstants.ALLOW_VEU.getDefaultValue());
        result.banking_allowViewAccountStatements = Boolean.parseBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS
                .getDefaultValue());
        result.banking_confirmRecipientPermission = Boolean.parseBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION
                .getDefaultValue());
        // Salary permissions are kept as the raw default string, not parsed.
        result.banking_salaryPermissions = PreferenceConstants.SALARY_PERMISSIONS.getDefaultValue();
        result.banking_allowLockingPayments = Boolean.parseBoolean(PreferenceConstants.ALLOW_LOCKING_PAYMENTS.getDefaultValue());
        return result;
    }

    /**
     * The possible roles for this user
     */
    public static Seq<Tuple2<String, String>> getSelectableRoles(Messages messages, boolean includeEmpty) {
        // Builds value/label pairs for a select box and converts them to a Scala Seq for Play
        // templates.
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        if (includeEmpty) {
            // The empty entry uses "-1", the same value as the unset roleId, so an unselected role
            // round-trips.
            result.add(Scala.Tuple("-1", ""));
        }
        for (SANTANDER_ROLES role : SANTANDER_ROLES.values()) {
            // Values are ordinals as strings ("0", "1", "2" for the three roles), and labels come
            // from a message key built from the role name.
            result.add(Scala.Tuple("" + role.ordinal(), messages.at("santander.role." + role.name())));
        }
        return Scala.toSeq(result);
    }

    /**
     * We store account-specific limits in this map.
     */
    public Map<Integer, BigDecimal> accountLimits = new HashMap<>();
    /**
     * The user name.
     */
    public String name;
    /**
     * The first name of the user (part of the full name).
     */
    public String firstName;
    /**
     * The last name of the user (part of the full name).
     */
    public String lastName;
    /**
     * The role for this user (saved as ID in the range of {@link SANTANDER_ROLES}.
     */
    public int roleId = -1;
    /**
     * TRUE if the user is admin, otherwise FALSE.
     */
    public boolean isAdmin;
    /**
     * True if the user is tenant admin, otherwise FALSE.
     */
    public boolean isTenantAdmin;
    /**
     * Set to TRUE if the user's keys are to be imported.
     */
    public boolean toBeImported;
    /**
     * Set to TRUE if the user is a local user.
     */
    public boolean localUser;
    /**
     * The license code for this user.
     */
    public String licenseCode;
    /**
     * True if the user is allowed to view account statements, otherwise FALSE.
     */
    public boolean banking_allowViewAccountStatements;
    /**
     * True if the user is allowed to delete account statements, otherwise FALSE.
     */
    public boolean banking_allowDeleteStatements;
    /**
     * True if the user is allowed to edit bank settings, otherwise FALSE.
     */
    public boolean banking_allowEditBankSettings;
    /**
     * True if the user is allowed to fetch files, otherwise FALSE.
     */
    public boolean banking_allowFetchFiles;
    /**
     * True if the user is allowed to send files, otherwise FALSE.
     */
    public boolean banking_allowSendFiles;
    /**
     * True if the user is allowed to access the VEU/EDS file list, otherwise FALSE.
     */
    public boolean banking_allowVEU;
    /**
     * True if the user is allowed to access the notifications, otherwise FALSE.
     */
    public boolean banking_allowNotifications;
    /**
     * True if the user is allowed to access the payment recording, otherwise FALSE.
     */
    public boolean banking_allowPaymentRecording;
    /**
     * True if the user is allowed to access the AWV recording, otherwise FALSE.
     */
    public boolean banking_allowAWVRecording;
    /**
     * True if the user is allowed to see files in watched directories.
     */
    public boolean banking_allowFolderFiles;
    /**
     * True if the user is allowed to see banks and accounts in settings, otherwise false.
     */
    public boolean banking_allowBanksAndAccounts;
    /**
     * True if the user is allowed to modify preference settings, otherwise false.
     */
    public boolean banking_allowSettings;
    /**
     * True if the user is allowed to perform synchronisation via iOS app or Android app.
     */
    public boolean banking_allowSynchronisation;
    /**
     * The settings for salary payments (string value containing the corresponding enum value).
     */
    public String banking_salaryPermissions;
    /**
     * Should the user be allowed to confirm recipients in the four-eyes principle?
     */
    public boolean banking_confirmRecipientPermission;
    /**
     * Should the user be allowed to lock or unlock payments?
     */
    public boolean banking_allowLockingPayments;
    /**
     * Should the user be allowed to create users and modify or delete admins?
     */
    public boolean banking_allowUserCreation;
    /**
     * Should the user be allowed to create or delete tenants?
     */
    public boolean banking_allowTenantCreation;
    /**
     * The password typed in by the user.
     */
    public String password;
    /**
     * The confirmed password.
     */
    public String confirmPassword;

    /**
     * Store the banks for this user in a separate Map with the bank ID as key.
     */
    public Map<Integer, Boolean> banks = new HashMap<>();
    /**
     * Additional user identifications ("subscriber identifications").
     */
    public Map<Integer, String> subscriberIDs = new HashMap<>();
    /**
     * The account permission options per account ID.
     */
    public Map<Integer, String> accounts = new HashMap<>();

    /**
     * Fills the form parameters based on a {@link User}.
     *
     * @param toUpdate the user which shall be displayed in the form
     * @return the filled form
     */
    public static UserForm fill(User toUpdate) {
        // Builds a fresh form from the stored user. The tenant-admin flag always starts false, and
        // the password fields stay null.
        UserForm result = new UserForm();
        result.name = toUpdate.getName();
        result.firstName = toUpdate.getGivenName();
        result.lastName = toUpdate.getFamilyName();
        result.isAdmin = toUpdate.isAdmin();
        result.isTenantAdmin = false;
        result.localUser = toUpdate.isLocalUser();
        result.toBeImported = toUpdate.isToBeImported();
        // licenseCode stays null when the user has no web license.
        if (toUpdate.getWebLicense() != null) {
            result.licenseCode = toUpdate.getWebLicense().getId();
        }
        // Preferences are read for the BANKING application, scoped to this user.
        DatabasePreferenceStore ps = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, toUpdate);
        result.banking_allowViewAccountStatements = ps.getBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS);
        result.banking_allowFetchFiles = ps.getBoolean(PreferenceConstants.ALLOW_FETCH_FILES);
        result.banking_allowSendFiles = ps.getBoolean(PreferenceConstants.ALLOW_SEND_FILES);
        result.banking_allowVEU = ps.getBoolean(PreferenceConstants.ALLOW_VEU);
        result.banking_allowNotifications = ps.getBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS);
        result.banking_allowPaymentRecording = ps.getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING);
        result.banking_allowAWVRecording = ps.getBoolean(PreferenceConstants.ALLOW_AWV_RECORDING);
        result.banking_allowFolderFiles = ps.getBoolean(PreferenceConstants.ALLOW_FOLDER_FILES);
        result.banking_allowSettings = ps.getBoolean(PreferenceConstants.ALLOW_SETTINGS);
        result.banking_allowBanksAndAccounts = ps.getBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS);
        result.banking_allowSynchronisation = ps.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION);
        result.banking_salaryPermissions = ps.getString(PreferenceConstants.SALARY_PERMISSIONS);
        // A missing or empty stored salary setting falls back to the preference default, so the
        // form never shows an empty salary choice.
        if (result.banking_salaryPermissions == null || result.banking_salaryPermissions.isEmpty()) {
            result.banking_salaryPermissions = PreferenceConstants.SALARY_PERMISSIONS.getDefaultValue();
        }
        result.banking_confirmRecipientPermission = ps.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION);
        result.banking_allowUserCreation = ps.getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
        result.banking_allowTenantCreation = ps.getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        result.banking_allowDeleteStatements = ps.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
        result.banking_allowEditBankSettings = ps.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS);
        result.banking_allowLockingPayments = ps.getBoolean(PreferenceConstants.ALLOW_LOCKING_PAYMENTS);
        // Walks every bank of every tenant of the user. banks[bankId] is true only when a bank
        // user already exists for that bank.
        for (BankSettings b : BankSettings.findBanksForTenants(toUpdate.getTenants())) {
            BankUser u = BankUser.findBankUser(b, toUpdate);
            int bankID = b.getBankId();
            result.banks.put(bankID, u != null);
            // The subscriber ID is the bank user's default user. It becomes "" when there is no
            // bank user or when that value is null.
            result.subscriberIDs.put(bankID, u != null ? u.getDefaultUser() != null ? u.getDefaultUser() : "" : "");
            for (Account account : Account.findAccountsForBank(b)) {
                // u may be null here when the user has no bank user for this bank. The lookup then
                // decides whether an overwrite entry exists.
                ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(u, account);
                if (apOverwrite == null) {
                    // Without an overwrite, an HTD account of a non-local user shows "default".
                    // Every other account shows "true" or "false", depending on whether an account
                    // permission exists.
                    if (account.getType() == Account.Type.HTD && !toUpdate.isLocalUser()) {
                        result.accounts.put(account.getId(), "default");
                    } else {
                        AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(u, account);
                        result.accounts.put(account.getId(), String.valueOf(accountPermission != null));
                    }
                    continue;
                } else {
                    // With an overwrite, the explicit state is shown and its amount limit is
                    // copied into accountLimits. Accounts without an overwrite get no limit entry.
                    AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(u, account);
                    result.accounts.put(account.getId(), String.valueOf(accountPermission != null));
                    result.accountLimits.put(account.getId(), apOverwrite.getAmountLimit());
                }
            }
        }
        return result;
    }

    /**
     * The user name including the branding-specific suffix for new users; this is the name that gets saved.
     */
    private String nameWithSuffix = null;

    /*
     * These variables are required to hold the changes which should be made based on user input.
     */
    private Set<BankSettings> banksToAdd;
    /**
     * Pending changes. handleBanksAndAccounts resets and fills them during validate, and store
     * applies them. Those still null mean validate was not run on this instance.
     */
    private Set<BankSettings> banksToRemove;
    /**
     * A null value means the subscriber ID is to be cleared. A non-null value is the new ID.
     */
    private Map<BankSettings, String> subscriberIDsToChange;
    /**
     * Account overwrites grouped by bank so store can resolve the bank user per bank before
     * saving.
     */
    private Map<BankSettings, Set<ApOverwrite>> apOverwriteToSave;
    private Set<ApOverwrite> apOverwriteToRemove;
    /**
     * New account permissions grouped by bank. Some may still lack a bank user, because the bank
     * user is created in store.
     */
    private Map<BankSettings, Set<AccountPermission>> accountPermissionsToAdd;
    private Set<AccountPermission> accountPermissionsToRemove;

    /**
     * Validates all fields and returns the {@linkplain Form} with any errors found.
     *
     * @param userForm the form which shall be validated
     * @param operator the {@link User} who tries to modify <code>toUpdate</code>
     * @param toUpdate the {@link User} which shall be modified.
     * @param tenants the tenants which are assigned to the {@link User}.
     * @param locale the language to validate in
     * @return the validated form
     */
    public Form<UserForm> validate(Form<UserForm> userForm, User operator, User toUpdate,
            List<Tenant> tenants, Locale locale) {
        // Form.withError returns a new form, so every check reassigns result. Errors accumulate
        // instead of stopping at the first one.
        Form<UserForm> result = userForm;
        // Here a new user means toUpdate is null. store, by contrast, uses a missing ID.
        boolean newUser = toUpdate == null;
        if (newUser) {
            // ensure that a password is given and both passwords match
            char[] newPassword = decryptWithFallback("password");
            // Both values are read through the inherited decryptWithFallback. A null or empty
            // array counts as missing.
            char[] newConfirmPassword = decryptWithFallback("confirmPassword");
            // Order of checks: the password is required first, then the confirmation, then
            // equality, and only then the password policy. Only the first failing step adds an
            // error, except that a mismatch marks both fields.
            if (null == newPassword || newPassword.length == 0) {
                result = result.withError("password", "error.required");
            } else {
                if (null == newConfirmPassword || newConfirmPassword.length == 0) {
                    result = result.withError("confirmPassword", "error.required");
                } else if (!Arrays.equals(newPassword, newConfirmPassword)) {
                    result = result.withError("password",  BankingApiMessages.getString(locale,"GeneralMessages.passwordsNotMatching"));
                    result = result.withError("confirmPassword", BankingApiMessages.getString(locale,"GeneralMessages.passwordsNotMatching"));
                } else {
                    PasswordRequirement pwrequirement = PasswordRequirement.getRequirement();
                    // Passing null for the old password means the policy check has no previous
                    // password to compare against.
                    String pwcheckResult = pwrequirement.check(newPassword, null, locale); // no old password to check against
                    if (pwcheckResult != null) {
                        result = result.withError("password", pwcheckResult);
                    }
                }
            }
        }
        if (newUser) {
            // Only new users get the branding suffix. Example: name "anna" with suffix "-t" stores
            // "anna-t", while an existing user's name is kept exactly as typed. store saves this
            // value, so validate must have set it.
            String suffix = Branding.getBranding().getUsernameSuffix().orElse("");
            nameWithSuffix = name + suffix;
        } else {
            nameWithSuffix = name;
        }

        // The name rules apply only when the operator may edit the name, and edit mode is assumed
        // true.
        if (isFieldEnabled("name", operator, toUpdate, tenants,true)) {
            if (null == name || name.isEmpty()) {
                result = result.withError("name", "error.required");
            } else {
                // length check
                if (nameWithSuffix.length() > 255) {
                    // The error argument is the number of excess characters. Example: a
                    // 260-character name with suffix reports 5.
                    result = result.withError("name", "error.tooLong",
                            Collections.singletonList(nameWithSuffix.length() - 255));
                } else {
                    // uniqueness check
                    User user = User.getUser(nameWithSuffix);
                    // The name must be unique. A match with the user being edited is allowed, so
                    // saving without a rename passes.
                    if (user != null && (newUser || !user.getId().equals(toUpdate.getId()))) {
                        result = result.withError("name", BankingApiMessages.getString(locale,"GeneralMessages.nameAlreadyExists"));
                    } else if (nameWithSuffix.toUpperCase().contains("<SCRIPT")) {
                        result = result.withError("name", BankingApiMessages.getString(locale,"GeneralMessages.nameInvalid"));
                    }
                }
            }
        }

        // the following fields allow passing zero-length (not null) values
        if (isFieldEnabled("firstName", operator, toUpdate, tenants,true) && firstName != null && firstName.length() > 255) {
            result = result.withError("firstName", "error.tooLong",
                    Collections.singletonList(firstName.length() - 255));
        }
        if (isFieldEnabled("lastName", operator, toUpdate, tenants,true) && lastName != null && lastName.length() > 255) {
            result = result.withError("lastName", "error.tooLong",
                    Collections.singletonList(lastName.length() - 255));
        }

        // ensure that there is at least one admin in the system anyways
        if (!isAdmin) {
            // Clearing the admin flag is allowed only if another admin remains. For an existing
            // user the user itself is excluded from the count, so removing the last admin's flag
            // adds a global error.
            ExpressionList<User> expr = DB.find(User.class).where().eq("admin", true);
            if (!newUser) {
                expr = expr.not(Expr.eq("id", toUpdate.getId()));
            }
            if (expr.findCount() == 0) {
                result = result.withGlobalError("users.noadmins");
            }
        }
        // ensure that a registered local or non-local user is not simply turned into the other type
        if (localUser) {
            // A stored user cannot switch between local and bank user in either direction. New
            // users may pick either type.
            if (!newUser && !toUpdate.isLocalUser()) {
                result = result.withGlobalError("users.settolocale");
            }
        } else {
            if (!newUser && toUpdate.isLocalUser()) {
                result = result.withGlobalError("users.settobankuser");
            }
        }
        // bank and account permission handling
        result = handleBanksAndAccounts(result, toUpdate, tenants);
        // return form copy based on our modified form
        return result;
    }

    /**
     * Stores the form into the provided user.
     *
     * @param operator the {@linkplain User} who edited the input form.
     * @param toUpdate the {@link User} to update.
     * @param defaultLicense the license that should be assigned to the user
     *                       if the user does not have a web license yet.
     * @param tenants the tenants to assign the {@link User} to.
     * @throws GeneralSecurityException key generation or encryption failed
     * @throws IOException it was not possible to write data
     */
    public void store(User operator, User toUpdate, License defaultLicense,
            List<Tenant> tenants) throws GeneralSecurityException, IOException {
        // Everything up to the commit is written in one transaction. If an exception leaves the
        // block before commit, closing the transaction ends it without saving any of the changes.
        try (Transaction t = DB.beginTransaction()) {
            // Callers pass an unsaved User for creation, so newUser here means it has no ID yet.
            boolean newUser = toUpdate.getId() == null;

            // create and edit mode contain different fields; make null checks accordingly
            boolean userNameChanged = false;
            // Old values are captured before each setter so the admin log after the commit can
            // report what changed.
            String oldName = toUpdate.getName();
            // Reuses nameWithSuffix from validate. Without a prior validate it is null.
            if (isFieldEnabled("name", operator, toUpdate, tenants, true)) {
                userNameChanged = !Objects.equals(oldName, nameWithSuffix);
                toUpdate.setName(nameWithSuffix);
            }
            boolean firstNameChanged = false;
            String oldFirstName = toUpdate.getGivenName();
            if (isFieldEnabled("firstName", operator, toUpdate, tenants, true)) {
                 firstNameChanged = !Objects.equals(oldFirstName, firstName);
                 toUpdate.setGivenName(firstName);
            }
            boolean lastNameChanged = false;
            String oldLastName = toUpdate.getFamilyName();
            if (isFieldEnabled("lastName", operator, toUpdate, tenants, true)) {
                lastNameChanged = !Objects.equals(oldLastName, lastName);
                toUpdate.setFamilyName(lastName);
            }

            boolean adminFlagChanged = false;
            if (isFieldEnabled("isAdmin", operator, toUpdate, tenants, true)) {
            	// Boxing the stored flag lets Objects.equals compare it with the primitive form
            	// value.
            	Boolean oldAdminFlag = toUpdate.isAdmin();
            	adminFlagChanged = !Objects.equals(oldAdminFlag, isAdmin);
                toUpdate.setAdmin(isAdmin);
            }
            // make a new user tenant admin of the given tenants
            if (newUser && isFieldEnabled("isTenantAdmin", operator, toUpdate, tenants,true) && isTenantAdmin) {
                toUpdate.setManagedTenants(tenants);
            }
            // When the operator may not change the local-user switch on an existing user, the
            // submitted value is replaced by the stored state, which is local when the security
            // medium is DUMMY.
            if (!isFieldEnabled("localUser", operator, toUpdate, tenants, true) && toUpdate.getId() != null) {
                localUser = toUpdate.getSecurityMedium() == User.SecurityMedium.DUMMY;
            }
            // A new user's security medium: local gives DUMMY, import gives IMPORT, otherwise
            // SOFTWARE. An existing user changes medium only when the import flag is cleared while
            // the stored user still expects an import.
            if (null == toUpdate.getId()) {
                if (localUser) {
                    toUpdate.setSecurityMedium(User.SecurityMedium.DUMMY);
                } else {
                    if (toBeImported) {
                        toUpdate.setSecurityMedium(User.SecurityMedium.IMPORT);
                    } else {
                        toUpdate.setSecurityMedium(User.SecurityMedium.SOFTWARE);
                    }
                }
            } else {
                if (!toBeImported && toUpdate.isToBeImported()) {
                    if (localUser) {
                        toUpdate.setSecurityMedium(User.SecurityMedium.DUMMY);
                    } else {
                        toUpdate.setSecurityMedium(User.SecurityMedium.SOFTWARE);
                    }
                }
            }
            char[] newPassword = null;
            // Only new users can set a password. The user's encryption key is copied under a
            // handler built from the new password.
            if (isFieldEnabled("password", operator, toUpdate, tenants,true)) {
                newPassword = decryptWithFallback("password");
                if (null != newPassword && newPassword.length > 0) {
                    toUpdate.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(newPassword)));
                }
            }
            // licenseCode always counts as enabled, so a user without a web license always gets
            // the default license.
            if (isFieldEnabled("licenseCode", operator, toUpdate, tenants,true) && toUpdate.getWebLicense() == null) {
                toUpdate.setWebLicense(defaultLicense);
            }
            // assign the new set of tenants
            if (tenants != null) {
                // Null tenants leave the stored tenant assignment untouched.
                toUpdate.setTenants(tenants);
            }
            // Saving first gives a new user an ID before bank users, permissions and password
            // history refer to it.
            toUpdate.save();

            // Password usage is recorded only after save, once the user exists, and only when a
            // non-empty password was given.
            if (null != newPassword && newPassword.length > 0) {
                PasswordRequirement passwordRequirement = PasswordRequirement.getRequirement();
                passwordRequirement.saveUsage(toUpdate, newPassword, null);
            }

            // do we need to add banks?
            if (banksToAdd != null) {
                // Creates the bank user for each newly checked bank. Local users also get one user
                // permission for each send order type of that bank.
                for (BankSettings bank : banksToAdd) {
                    BankUser bankUser = BankUser.createBankUser(bank, toUpdate);
                    if (toUpdate.isLocalUser()) {
                        for (OrderType o : OrderType.findSendOrderTypesForBank(bank)) {
                            UserPermission userPermission = new UserPermission();
                            userPermission.setBankUser(bankUser);
                            userPermission.setOrderType(o);
                            userPermission.save();
                        }
                    }
                }
            }
            // do we need to remove banks?
            if (banksToRemove != null) {
                // Bank users already gone are skipped, so a removal that has already happened does
                // nothing.
                for (BankSettings bank : banksToRemove) {
                    BankUser bankUser = BankUser.findBankUser(bank, toUpdate);
                    if (bankUser != null) {
                        bankUser.delete();
                    }
                }
            }
            // do we need to update subscriber IDs?
            if (subscriberIDsToChange != null) {
                for (BankSettings bank : subscriberIDsToChange.keySet()) {
                    BankUser bankUser = BankUser.findBankUser(bank, toUpdate);
                    if (bankUser != null) {
                        String newSubscriberID = subscriberIDsToChange.get(bank);
                        // A null entry means clear. The default user is cleared only when the bank
                        // user is in none of the states CREATED, READY or KEY_CHANGE_REQUIRED.
                        // Otherwise the request is ignored.
                        if (newSubscriberID == null) {
                            final BankUser.UserState bankUserState = bankUser.getState();
                            if (bankUserState != BankUser.UserState.CREATED
                                    && bankUserState != BankUser.UserState.READY
                                    && bankUserState != BankUser.UserState.KEY_CHANGE_REQUIRED) {
                                bankUser.setDefaultUser(null);
                                bankUser.save();
                            }
                        } else {
                            // A non-null ID is applied through BankUtils.updateBankUser, with the
                            // admin logger passed along.
                            BankUtils.updateBankUser(bankUser, newSubscriberID, BLLoggerAdmin.getLogger());
                        }
                    }
                }
            }
            // do we need to add account permissions?
            if (accountPermissionsToAdd != null) {
                // Must run after the bank-adding step. Permissions built in validate for a bank
                // without a bank user carry none, and they pick up the one created above by
                // lookup.
                for (BankSettings bank : accountPermissionsToAdd.keySet()) {
                    for (AccountPermission accountPermission : accountPermissionsToAdd.get(bank)) {
                        // get bank user either from the account permission or by lookup
                        BankUser bankUser;
                        if (accountPermission.getBankUser() != null && accountPermission.getBankUser().getId() != null) {
                            bankUser = accountPermission.getBankUser();
                        } else {
                            bankUser = BankUser.findBankUser(bank, toUpdate);
                            accountPermission.setBankUser(bankUser);
                        }
                        accountPermission.save();
                        // now create the user permission if applicable
                        for (OrderType orderType : OrderType.findSendOrderTypesForBank(bank)) {
                            // Looks for a user permission for this bank user and order type that
                            // either belongs to this account or has no account permission at all.
                            // A generic permission therefore already covers the account.
                            boolean userPermissionExists =
                                DB.find(UserPermission.class).where()
                                    .eq("bankUser", bankUser)
                                    .eq("orderType", orderType)
                                    .or(Expr.eq(
                                        "accountPermission.account", accountPermission.getAccount()),
                                        Expr.isNull("accountPermission"))
                                .findCount() > 0;
                            // Only when no permission matches, one is created at TRANSPORT level
                            // and linked to this account permission.
                            if (!userPermissionExists) {
                                UserPermission userPermission = new UserPermission();
                                userPermission.setBankUser(bankUser);
                                userPermission.setOrderType(orderType);
                                userPermission.setAccountPermission(accountPermission);
                                userPermission.setAuthLevel(UserPermission.AuthorizationLevel.TRANSPORT);
                                userPermission.save();
                            }
                        }
                    }
                }
            }
            // do we need to remove account permissions?
            if (accountPermissionsToRemove != null) {
                // Deletes permissions that validate marked for removal, for unchecked accounts or
                // overwrites set back to default.
                for (AccountPermission accountPermission : accountPermissionsToRemove) {
                    accountPermission.delete();
                }
            }
            // do we need to save account limits?
            if (apOverwriteToSave != null) {
                // Overwrites built before their bank user existed are linked to it here, in the
                // same way as account permissions.
                for (BankSettings bank : apOverwriteToSave.keySet()) {
                    for (ApOverwrite apOverwrite : apOverwriteToSave.get(bank)) {
                        // get bank user either from the overwrite or by lookup
                        if (apOverwrite.getBankUser() == null || apOverwrite.getBankUser().getId() == null) {
                            apOverwrite.setBankUser(BankUser.findBankUser(bank, toUpdate));
                        }
                        apOverwrite.save();
                    }
                }
            }
            if (apOverwriteToRemove != null) {
                for (ApOverwrite apOverwrite : apOverwriteToRemove) {
                    apOverwrite.delete();
                }
            }

            // All flags stay false unless the operator is an admin or tenant admin. In that case
            // no preference is written, and no permission-change entry is logged.
            boolean allowViewAccountsChanged = false;
            boolean allowFetchFilesChanged = false;
            boolean allowSendFilesChanged = false;
            boolean allowEdsChanged = false;
            boolean allowNotificationsChanged = false;
            boolean allowPaymentRecordingChanged = false;
            boolean allowAwvRecordingChanged = false;
            boolean allowFolderFilesChanged = false;
            boolean allowSettingsChanged = false;
            boolean allowBanksAndAccountsChanged = false;
            boolean allowSyncChanged = false;
            boolean allowSalaryChanged = false;
            boolean allowConfirmRecipientsChanged = false;
            boolean allowUserCreationChanged = false;
            boolean allowTenantCreationChanged = false;
            boolean allowDeleteStatementsChanged = false;
            boolean allowEditBankSettingsChanged = false;
            boolean allowLockingPaymentsChanged = false;
            // user permissions are only editable for admin/tenant admin,
            // so ignore changed values for other users
            if (operator.isAdminOrTenantAdmin()) {
                DatabasePreferenceStore ps = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, toUpdate);
                // Each pair reads the stored value before writing the new one. The comparison has
                // to come first or it would always match.
                allowViewAccountsChanged = !Objects.equals(banking_allowViewAccountStatements, ps.getBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS));
                ps.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, banking_allowViewAccountStatements);
                allowFetchFilesChanged = !Objects.equals(banking_allowFetchFiles, ps.getBoolean(PreferenceConstants.ALLOW_FETCH_FILES));
                ps.setValue(PreferenceConstants.ALLOW_FETCH_FILES, banking_allowFetchFiles);
                allowSendFilesChanged = !Objects.equals(banking_allowSendFiles, ps.getBoolean(PreferenceConstants.ALLOW_SEND_FILES));
                ps.setValue(PreferenceConstants.ALLOW_SEND_FILES, banking_allowSendFiles);
                allowEdsChanged = !Objects.equals(banking_allowVEU, ps.getBoolean(PreferenceConstants.ALLOW_VEU));
                ps.setValue(PreferenceConstants.ALLOW_VEU, banking_allowVEU);
                allowNotificationsChanged = !Objects.equals(banking_allowNotifications, ps.getBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS));
                ps.setValue(PreferenceConstants.ALLOW_NOTIFICATIONS, banking_allowNotifications);
                allowPaymentRecordingChanged = !Objects.equals(banking_allowPaymentRecording, ps.getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING));
                ps.setValue(PreferenceConstants.ALLOW_PAYMENT_RECORDING, banking_allowPaymentRecording);
                allowAwvRecordingChanged = !Objects.equals(banking_allowAWVRecording, ps.getBoolean(PreferenceConstants.ALLOW_AWV_RECORDING));
                ps.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, banking_allowAWVRecording);
                allowFolderFilesChanged = !Objects.equals(banking_allowFolderFiles, ps.getBoolean(PreferenceConstants.ALLOW_FOLDER_FILES));
                ps.setValue(PreferenceConstants.ALLOW_FOLDER_FILES, banking_allowFolderFiles);
                allowBanksAndAccountsChanged = !Objects.equals(banking_allowBanksAndAccounts, ps.getBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS));
                ps.setValue(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS, banking_allowBanksAndAccounts);
                // only store the settings permission if the field is enabled for the operator
                if (Branding.getBranding().showSettingsMenuPref() && isFieldEnabled("banking_allowSettings", operator, toUpdate, tenants, true)) {
                	allowSettingsChanged = !Objects.equals(banking_allowSettings, ps.getBoolean(PreferenceConstants.ALLOW_SETTINGS));
                	ps.setValue(PreferenceConstants.ALLOW_SETTINGS, banking_allowSettings);
                }
                allowSyncChanged = !Objects.equals(banking_allowSynchronisation, ps.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION));
                ps.setValue(PreferenceConstants.ALLOW_SYNCHRONISATION, banking_allowSynchronisation);
                // An empty or null salary setting is never written, so the stored value survives.
                if (null != banking_salaryPermissions && banking_salaryPermissions.length() > 0) {
                    String oldAllowViewAccounts = ps.getString(PreferenceConstants.SALARY_PERMISSIONS);
                    allowSalaryChanged = !Objects.equals(oldAllowViewAccounts, banking_salaryPermissions);
                    ps.setValue(PreferenceConstants.SALARY_PERMISSIONS, banking_salaryPermissions);
                }
                allowConfirmRecipientsChanged = !Objects.equals(banking_confirmRecipientPermission, ps.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION));
                ps.setValue(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION, banking_confirmRecipientPermission);
                allowUserCreationChanged = !Objects.equals(banking_allowUserCreation, ps.getBoolean(PreferenceConstants.ALLOW_USER_CREATION));
                ps.setValue(PreferenceConstants.ALLOW_USER_CREATION, banking_allowUserCreation);
                allowTenantCreationChanged = !Objects.equals(banking_allowTenantCreation, ps.getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION));
                ps.setValue(PreferenceConstants.ALLOW_TENANT_CREATION, banking_allowTenantCreation);
                allowDeleteStatementsChanged = !Objects.equals(banking_allowDeleteStatements, ps.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS));
                ps.setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, banking_allowDeleteStatements);
                allowEditBankSettingsChanged = !Objects.equals(banking_allowEditBankSettings, ps.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS));
                ps.setValue(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS, banking_allowEditBankSettings);
                allowLockingPaymentsChanged = !Objects.equals(banking_allowLockingPayments, ps.getBoolean(PreferenceConstants.ALLOW_LOCKING_PAYMENTS));
                ps.setValue(PreferenceConstants.ALLOW_LOCKING_PAYMENTS, banking_allowLockingPayments);
            }
            // The admin log is written only after a successful commit. A failed commit throws
            // before any entry is logged.
            t.commit();

            // finally log admin entries
            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
            // A new user gets a single creation entry. For an existing user each detected change
            // gets its own entry.
            if (newUser) {
                logger.logUserCreated(operator, toUpdate);
            } else {
                boolean detailsLogged = false;
                if (userNameChanged) {
                    logger.logUserRenamed(operator, toUpdate, oldName);
                    detailsLogged = true;
                }
                if (firstNameChanged) {
                    logger.logUserFirstNameChanged(operator, toUpdate, oldFirstName);
                    detailsLogged = true;
                }
                if (lastNameChanged) {
                	logger.logUserLastNameChanged(operator, toUpdate, oldLastName);
                    detailsLogged = true;
                }
                if (adminFlagChanged) {
                	logger.logUserChangedAdminPrivileges(operator, toUpdate);
                	detailsLogged = true;
                }
                // Reads the pending sets directly. They are non-null only after validate has run
                // on this instance.
                for (BankSettings bankToAdd : this.banksToAdd) {
                    logger.logBankAddedUser(operator, toUpdate, bankToAdd);
                    detailsLogged = true;
                }
                for (BankSettings bankToRemove : this.banksToRemove) {
                    logger.logBankRemovedUser(operator, toUpdate, bankToRemove);
                    detailsLogged = true;
                }
                if (allowViewAccountsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "view accounts", this.banking_allowViewAccountStatements);
                    detailsLogged = true;
                }
                if (allowFetchFilesChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "fetch files", this.banking_allowFetchFiles);
                    detailsLogged = true;
                }
                if (allowSendFilesChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "send files", this.banking_allowSendFiles);
                    detailsLogged = true;
                }
                if (allowEdsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "access the VEU/EDS", this.banking_allowVEU);
                    detailsLogged = true;
                }
                if (allowNotificationsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "access the notifications", this.banking_allowNotifications);
                    detailsLogged = true;
                }
                if (allowPaymentRecordingChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "record payments", this.banking_allowPaymentRecording);
                    detailsLogged = true;
                }
                if (allowAwvRecordingChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "record AWV payments", this.banking_allowAWVRecording);
                    detailsLogged = true;
                }
                if (allowFolderFilesChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "see and send files from watched directories", this.banking_allowFolderFiles);
                    detailsLogged = true;
                }
                if (allowSettingsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "modify preference settings", this.banking_allowSettings);
                    detailsLogged = true;
                }
                if (allowBanksAndAccountsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "see banks and accounts in settings", this.banking_allowBanksAndAccounts);
                    detailsLogged = true;
                }
                if (allowSyncChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "perform synchronisation with iOS/Android app", this.banking_allowSynchronisation);
                    detailsLogged = true;
                }
                if (allowSalaryChanged) {
                    logger.logUserChangedSalaryPermission(operator, toUpdate, this.banking_salaryPermissions);
                    detailsLogged = true;
                }
                if (allowConfirmRecipientsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "confirm recipients in four-eyes principle", this.banking_confirmRecipientPermission);
                    detailsLogged = true;
                }
                if (allowUserCreationChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "create users and modify or delete admins", this.banking_allowUserCreation);
                    detailsLogged = true;
                }
                if (allowTenantCreationChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "create or delete tenants", this.banking_allowTenantCreation);
                    detailsLogged = true;
                }
                if (allowDeleteStatementsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "delete statements", this.banking_allowDeleteStatements);
                    detailsLogged = true;
                }
                if (allowEditBankSettingsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "edit bank settings", this.banking_allowEditBankSettings);
                    detailsLogged = true;
                }
                if (allowLockingPaymentsChanged) {
                    logger.logUserChangedPermission(operator, toUpdate,
                        "lock or unlock payments", this.banking_allowLockingPayments);
                    detailsLogged = true;
                }
                // Cleared subscriber IDs are logged too, with a null value.
                for (Map.Entry<BankSettings, String> e : subscriberIDsToChange.entrySet()) {
                    logger.logUserChangedDefaultUser(operator, toUpdate, e.getKey(), e.getValue());
                    detailsLogged = true;
                }
                // An edit with no detected change still records a generic modification entry.
                if (!detailsLogged) {
                    logger.logUserModified(operator, toUpdate);
                }
            }
        }
    }

    /**
     * Compares the form's bank and account choices with the database and fills the pending sets
     * for store. The only form errors it adds are invalid subscriber IDs. u may be null for a new
     * user, but then tenants must not be null, or u.getTenants() is dereferenced.
     */
    private Form<UserForm> handleBanksAndAccounts(Form<UserForm> form, User u, List<Tenant> tenants) {
        banksToAdd = new HashSet<BankSettings>();
        banksToRemove = new HashSet<BankSettings>();
        subscriberIDsToChange = new HashMap<BankSettings, String>();
        apOverwriteToSave = new HashMap<BankSettings, Set<ApOverwrite>>();
        apOverwriteToRemove = new HashSet<ApOverwrite>();
        accountPermissionsToAdd = new HashMap<BankSettings, Set<AccountPermission>>();
        accountPermissionsToRemove = new HashSet<AccountPermission>();
        // Banks come from the submitted tenants when given, so banks of newly assigned tenants can
        // be checked before the assignment is saved.
        for (BankSettings b : BankSettings.findBanksForTenants(tenants != null ? tenants : u.getTenants())) {
            BankUser bankUser = BankUser.findBankUser(b, u);
            // Only an explicit TRUE checks a bank. A missing key or false goes to the removal
            // branch.
            if (Boolean.TRUE.equals(banks.get(b.getBankId()))) {
                // check if a bank user needs to be created
                if (u == null || u.getId() == null || bankUser == null) {
                    banksToAdd.add(b);
                }
                // check if subscriber IDs have been changed
                final String newSubscriberID = StringUtils.checkNullAndTrim(subscriberIDs.getOrDefault(b.getBankId(), ""));
                final boolean newSubscriberIDEmpty = newSubscriberID.isEmpty();
                final String oldSubscriberID = StringUtils.checkNullAndTrim(bankUser != null ? bankUser.getDefaultUser() : "");
                final boolean oldSubscriberIDEmpty = oldSubscriberID.isEmpty();
                boolean subscriberIDChanged = !Objects.equals(newSubscriberID, oldSubscriberID);
                // Example: old "AB12" and new "" puts null (clear). Old "" and new "XY" puts "XY"
                // if it matches the user-ID pattern, and otherwise adds an error on
                // "subscriberIDs[<bankId>]". Both empty is no change.
                if (subscriberIDChanged) {
                    if (!newSubscriberIDEmpty && !StringUtils.check(newSubscriberID, RegularExpressions.EBICS_V24_USER_ID)) {
                        form = form.withError(
                                "subscriberIDs[" + b.getBankId() + "]",
                                "general.error.invalidCharacters");
                    } else {
                        if (newSubscriberIDEmpty && !oldSubscriberIDEmpty) {
                            subscriberIDsToChange.put(b, null);
                        } else if (!newSubscriberIDEmpty) {
                            subscriberIDsToChange.put(b, newSubscriberID);
                        }
                    }
                }
                // check if account permissions need to be added or removed
                for (Account account : Account.findAccountsForBank(b)) {
                    String accountPermissionOption = accounts.get(account.getId());
                    BigDecimal accountLimit = accountLimits.get(account.getId());
                    // the default setting is only possible for HTD accounts of non-local users
                    boolean defaultSettingPossible = account.isHTDAccount() && ((u == null && !localUser) || (u != null && !u.isLocalUser()));
                    // otherwise the default option is treated as authorized
                    if (!defaultSettingPossible && "default".equals(accountPermissionOption)) {
                        accountPermissionOption = "true";
                    }
                    // Returning to default undoes an overwrite. The permission is restored to the
                    // state saved in previousEnabled, and the overwrite is removed. Without an
                    // overwrite nothing changes.
                    if ("default".equals(accountPermissionOption)) {
                        ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
                        // the previous state needs to be restored if the account permission has been modified
                        // (with other default state) and possibly account limits
                        if (apOverwrite != null) {
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            // Example: previousEnabled true with no current permission adds one.
                            // previousEnabled false with a permission removes it. Otherwise the
                            // permission already matches.
                            if (apOverwrite.isPreviousEnabled() && accountPermission == null) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);
                                Set<AccountPermission> accountPermissions = this.accountPermissionsToAdd.computeIfAbsent(b, k -> new HashSet<>());
                                accountPermissions.add(accountPermission);
                            } else if (!apOverwrite.isPreviousEnabled() && accountPermission != null) {
                                this.accountPermissionsToRemove.add(accountPermission);
                            }
                            this.apOverwriteToRemove.add(apOverwrite);
                        }
                    } else if (Boolean.parseBoolean(accountPermissionOption)) {
                        // Explicitly enabling an HTD account: a new overwrite records whether a
                        // permission existed before and stores the limit. An existing overwrite
                        // only gets its limit updated.
                        if (account.getType() == Account.Type.HTD) {
                            // check for existing ApOverwriteParameters
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
                            if (apOverwrite == null) {
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                apOverwrite.setPreviousEnabled(accountPermission != null);
                                apOverwrite.setAmountLimit(accountLimit);
                                Set<ApOverwrite> apOverwrites = this.apOverwriteToSave.computeIfAbsent(b, k -> new HashSet<>());
                                apOverwrites.add(apOverwrite);
                            } else if (apOverwrite.getAmountLimit() == null && accountLimit != null
                                    || apOverwrite.getAmountLimit() != null && !apOverwrite.getAmountLimit().equals(accountLimit)) {
                                apOverwrite.setAmountLimit(accountLimit);
                                Set<ApOverwrite> apOverwrites = this.apOverwriteToSave.computeIfAbsent(b, k -> new HashSet<>());
                                apOverwrites.add(apOverwrite);
                            }
                            // The permission is added if missing, so enabling always leaves a
                            // permission behind.
                            if (accountPermission == null) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);
                                Set<AccountPermission> accountPermissions = this.accountPermissionsToAdd.computeIfAbsent(b, k -> new HashSet<>());
                                accountPermissions.add(accountPermission);
                            }
                        } else {
                            // For other account types, enabling needs only the permission. An
                            // overwrite is created only when a limit is entered.
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            if (accountPermission == null) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);
                                Set<AccountPermission> accountPermissions = this.accountPermissionsToAdd.computeIfAbsent(b, k -> new HashSet<>());
                                accountPermissions.add(accountPermission);
                            }
                            // in any case, we store account limits if needed
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
                            if (apOverwrite == null && accountLimit != null) {
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                // A permission just built here has no ID, so previousEnabled is
                                // false. One loaded from the database has an ID, which gives true.
                                apOverwrite.setPreviousEnabled(accountPermission.getId() != null);
                                apOverwrite.setAmountLimit(accountLimit);
                                Set<ApOverwrite> apOverwrites = this.apOverwriteToSave.computeIfAbsent(b, k -> new HashSet<>());
                                apOverwrites.add(apOverwrite);
                            } else if (apOverwrite != null && (apOverwrite.getAmountLimit() == null && accountLimit != null
                                    || apOverwrite.getAmountLimit() != null && !apOverwrite.getAmountLimit().equals(accountLimit))) {
                                apOverwrite.setAmountLimit(accountLimit);
                                Set<ApOverwrite> apOverwrites = this.apOverwriteToSave.computeIfAbsent(b, k -> new HashSet<>());
                                apOverwrites.add(apOverwrite);
                            }
                        }
                    } else {
                        // Disabling an HTD account keeps an overwrite, creating one with the
                        // previous state if absent, and removes the permission. An existing
                        // overwrite keeps its limit untouched.
                        if (account.getType() == Account.Type.HTD) {
                            // check for existing ApOverwriteParameters
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
                            if (apOverwrite == null) {
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                apOverwrite.setPreviousEnabled(accountPermission != null);
                                apOverwrite.setAmountLimit(accountLimit);
                                Set<ApOverwrite> apOverwrites = this.apOverwriteToSave.computeIfAbsent(b, k -> new HashSet<>());
                                apOverwrites.add(apOverwrite);
                            }
                            if (accountPermission != null) {
                                this.accountPermissionsToRemove.add(accountPermission);
                            }
                        } else {
                            // For other account types, disabling removes both the permission and
                            // any overwrite, so no limit survives.
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            if (accountPermission != null) {
                                this.accountPermissionsToRemove.add(accountPermission);
                            }
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
                            if (apOverwrite != null) {
                                this.apOverwriteToRemove.add(apOverwrite);
                            }
                        }
                    }
                }
            } else {
                // check if we need to remove a bank?
                if (u != null && u.getId() != null && bankUser != null) {
                    banksToRemove.add(b);
                }
            }
        }
        // Returns the form with any subscriber-ID errors added. All other changes are held in the
        // pending fields.
        return form;
    }
}
