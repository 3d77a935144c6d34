package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Accounts;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.businesslogics.account.Result;
import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AccountPermission;
import de.businesslogics.banking.database.vo.ApOverwrite;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SclDirectory;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.mt940.api.CMBank;
import de.businesslogics.banking.mt940.api.EclipseFreeHelper;
import de.businesslogics.banking.mt940.api.ValueBalanceCalculator;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Expr;
import io.ebean.Transaction;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;
import play.mvc.Call;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Presentation class for accounts.
 */
public final class AccountForm {

    @Constraints.Required
    public Integer bank;
    public String name;
    public String defaultName;
    public String description;
    public String accountHolder;
    public String accountHolderHTD;
    public String accountNumber;
    public String bankCode;
    public String iban;
    public String bic;
    public String currency;
    public BigDecimal creditLimit;
    public BigDecimal investmentAmount;
    public String infoText;
    public BigDecimal balance;
    public Date balanceDate;
    public String statementFormat;
    public String adviceFormat;
    public Integer folderId;
    public boolean useVirtualBalances;
    public BigDecimal virtualBalance;
    public Date virtualStartDate;
    public boolean ignoreAccountInfo;
    public boolean allowPaymentRecording;
    public boolean displayLegalAccountNumber;
    public boolean printLegalAccountNumber;

    public PaymentOriginator sepaOriginator;
    public PaymentOriginator dtazvOriginator;
    public PaymentOriginator mt101Originator;
    public Integer sepaOriginatorId;
    public Integer dtazvOriginatorId;
    public Integer mt101OriginatorId;

    /**
     * This is set by validate and used by save for a new account's bank and for permission
     * lookups.
     */
    private BankSettings bankSettings;

    private List<BankUser> permittedBankUsers;
    private List<BankUser> bannedBankUsers;

    /**
     * Helper method that returns true if a field is enabled for editing.
     * @param fieldName the field name to check
     * @param operator the operator who wants to know, if the field (=control in the view) is editable
     * @param account the object where the editable field belongs to (may be null for an empty form)
     * @return true, if the user can edit the field
     */
    public static boolean isFieldEnabled(String fieldName, User operator, Account account) {
        // An account without an id counts as new, just like a null account.
        final boolean newAccount = account == null || account.getId() == null;
        final boolean isCMAccount = account != null && account.isCMAccount();
        final boolean canAccountInfoBeModified = isEditable(account);

        if ("bank".equals(fieldName)) {
            // you can only choose the bank when creating a new entry
            return newAccount;
        } else if ("name".equals(fieldName)) {

            // can be edited by administrators and tenant admins, or by anyone if the preference allows renaming
            final Tenant tenant = account == null || account.getBank() == null ? null : account.getBank().getTenant();
            final DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.CM, operator, tenant);

            // The operator must not be null. With a null account, the preference is read without a
            // tenant.
            return operator.isAdminOrTenantAdmin() || pref.getBoolean(CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS);

        } else if ("accountHolder".equals(fieldName) || "creditLimit".equals(fieldName)
                || "investmentAmount".equals(fieldName) || "infoText".equals(fieldName)
                || "folderId".equals(fieldName)
                || "useVirtualBalances".equals(fieldName) || "virtualBalance".equals(fieldName)
                || "virtualStartDate".equals(fieldName)
                || "ignoreAccountInfo".equals(fieldName)
                || "displayLegalAccountNumber".equals(fieldName)
                || "printLegalAccountNumber".equals(fieldName)) {
            
            // can only be edited by administrators and tenant admins
            return operator.isAdminOrTenantAdmin();

        } else if ("currency".equals(fieldName) || "description".equals(fieldName)
                || "accountNumber".equals(fieldName) || "bankCode".equals(fieldName)
                || "iban".equals(fieldName) || "bic".equals(fieldName)) {

            // These fields are editable only for new or non-HTD accounts, and never for CM
            // accounts.
            return canAccountInfoBeModified && !isCMAccount;

        } else if ("bankUsers".equals(fieldName)) {

            // can always be edited; even for HTD accounts (separate update logic is in save method)
            return true;
        }


        // default behaviour
        return canAccountInfoBeModified;        
    }

    /**
     * Helper method to determine if an account can be edited.
     *
     * Only HTD accounts cannot be edited.
     * @param account an account object or null if it's a creation form
     * @return true, if the account can be modified
     */
    public static boolean isEditable(Account account) {
        final boolean newAccount = account == null || account.getId() == null;
        final boolean isHTDAccount = account != null && account.isHTDAccount();

        // A new account is editable even if its type is HTD.
        return newAccount || ! isHTDAccount;
    }

    /**
     * Helper method to determine whether or not the user permissions tab should be presented at all.
     *
     * @param forOperator operator to check
     * @return true, if the tab should be visible
     */
    public static boolean showUserPermissionsTab(User forOperator) {
        return forOperator.isAdmin() || forOperator.isTenantAdmin();
    }

    /**
     * Helper to calculate the correct tab name for the given edit context.
     *
     * @param editContext Context in which the view is presented
     * @return internal tab string for Bootstrap tabs
     */
    public static String getTabNameForEditContext(Accounts.EditContext editContext) {

        // A null context would throw a NullPointerException in this enum switch.
        switch (editContext) {
            case CM:
            case CM_DETAILS:
                return "tabcm";

            case ACCOUNT_LIST:
            default:
                return "tabgeneral";
        }
    }

    /**
     * Creates a new empty form with default values.
     * @return the form
     */
    public static AccountForm getEmptyForm() {
        AccountForm account = new AccountForm();
        // New forms default to EUR, today's virtual start date, and payment recording allowed.
        account.currency = "EUR";
        account.virtualStartDate = new Date();
        account.allowPaymentRecording = true;

        return account;
    }

    /**
     * Creates the json object that contains per bank the user identifiers and per tenant the user identifiers.
     * That object is necessary for managing the bank user permissions.
     * All parameters are stored in a map and later appended to a script tag. The json structure is as follows:
     * <code>
     * {
     * "accountType":"DOMESTIC",
     * "banks":[{"id":1,"users":"1,2,3"},{"id":2,"users":"2,3,5"}],
     * "allUsers":"1,2,4,5,6,7",
     * "findBlzsLink":"...",
     * "findBicsLink":"...",
     * "bicFromIbanUrl":"...",
     * "getEditButtonUrl":"...",
     * "getCancelEditButtonUrl":"..."
     * }
     * </code>
     * @param user user for tenant retrieval
     * @param accountID account id
     * @param context edit context
     * @param accountType account type (domestic)
     * @param showUsers show
     * @return json object as Base64 encoded string
     */
    public static String loadJsParameters(User user, int accountID, Accounts.EditContext context, Accounts.AccountType accountType, boolean showUsers) {
        final ObjectNode resultJson = Json.newObject();
        resultJson.put("accountType", accountType.name());

        if (showUsers) {
            final ArrayNode banksNode = resultJson.putArray("banks");
            final Map<Integer, List<Integer>> bankUsers = Accounts.getBankUsers(user);
            StringBuilder builder = new StringBuilder();
            for (Integer bankId : bankUsers.keySet()) {
                final ObjectNode node = banksNode.addObject();
                node.put("id", bankId);

                // The builder is shared, so it must be cleared for each bank. For example, users
                // 1, 2 and 3 become "1,2,3".
                builder.setLength(0);
                for (Integer userId : bankUsers.get(bankId)) {
                    if (!builder.isEmpty()) {
                        builder.append(',');
                    }
                    builder.append(userId);
                }
                node.put("users", builder.toString());
            }

            builder.setLength(0);
            for (User userToAdd : User.getAllForTenants(user.getTenants(), true)) {
                if (!builder.isEmpty()) {
                    builder.append(',');
                }
                builder.append(userToAdd.getId());
                // This is rewritten on every pass, so the key ends up holding the complete list.
                // If there are no users, the key is left out.
                resultJson.put("allUsers", builder.toString());
            }
        }

        resultJson.put("findBlzsLink", routes.Payments.findGermanBankcodes("SEARCH").toString());
        resultJson.put("findBicsLink", routes.Payments.findBics("SEARCH", BicLoader.Service.Sct.name()).toString());
        if (Branding.getBranding().autofillBICFromIBAN()) {
            resultJson.put("bicFromIbanUrl", routes.OpenPayments.getBicFromIban("SEARCH").toString());
        }

        final Call getEditButtonCall = routes.Accounts.edit(accountID, context.name(), "TAB");
        resultJson.put("getEditButtonUrl", getEditButtonCall.toString());
        final Call getCancelEditButtonUrl = routes.Accounts.view(accountID, context.name(), "TAB");
        resultJson.put("getCancelEditButtonUrl", getCancelEditButtonUrl.toString());

        // asciiStringify escapes non-ASCII characters, so encoding the string as US-ASCII loses
        // nothing before Base64.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The keys are bank user ids, and the values are "default", "true" or "false", as read back in
     * validate.
     */
    public Map<Integer, String> bankUsers = new HashMap<>();

    /**
     * Account permission overwrites to be added.
     */
    private HashMap<BankUser, AccountPermission> addAccountPermissionOverwrite;

    /**
     * Account permission overwrites to be removed.
     */
    private Set<ApOverwrite> removeAccountPermissionOverwrite;

    /**
     * Empty default constructor is needed for the play form validation framework.
     */
    public AccountForm() {
    }

    /**
     * Create the form with presence information from the passed data.
     * @param account database object
     * @param accountType account type to present
     */
    public AccountForm(Account account, Accounts.AccountType accountType) {
        // The account must have a bank. Its CMBank statement and advice formats must not be null
        // for the checks below.
        this.bank = account.getBank().getBankId();
        this.name = account.getName();
        this.defaultName = Account.getCmDisplayName(account);
        this.description = account.getDescription();
        this.accountHolder = account.getAccountHolder();
        this.accountHolderHTD = account.getAccountHolderHTD();

        if (accountType == Accounts.AccountType.DOMESTIC) {
            this.accountNumber = account.getGermanAccountNumber();
            this.bankCode = account.getGermanBankCode();
        } else {
            this.accountNumber = account.getNationalAccountNumber();
            this.bankCode = account.getNationalBankCode();
        }

        this.iban = IbanUtil.formatIBAN(account.getIban());
        this.bic = account.getBic();
        this.currency = account.getCurrency();

        CMBank cmBank = CMBank.get(account.getBank());

        this.creditLimit = account.getCreditLimit();
        this.investmentAmount = account.getInvestmentAmount();

        this.infoText = account.getInfoText();

        CmStatement stmt = CmStatement.findNewestStatement(account, (java.sql.Date)null);
        // balanceDate stays null when the account has no statement.
        this.balance = EclipseFreeHelper.getClosingBalance(stmt);
        if (stmt != null) {
            this.balanceDate = stmt.getClosingDate();
        }

        // camt formats are shown in lower-case dotted form; every other format is shown by its
        // enum name.
        if (cmBank.getStatementFormat().equals(CMBank.StatementFormat.CAMT053)) {
            this.statementFormat = "camt.053";
        } else {
            this.statementFormat = cmBank.getStatementFormat().name();
        }

        if (cmBank.getAdviceFormat().equals(CMBank.AdviceFormat.CAMT052)) {
            this.adviceFormat = "camt.052";
        } else {
            this.adviceFormat = cmBank.getAdviceFormat().name();
        }

        if (account.getFolder() != null) {
            this.folderId = account.getFolder().getId();
        }

        this.useVirtualBalances = account.getUseVirtualBalances();
        this.virtualBalance = account.getVirtualStartBalance();
        if (account.getVirtualStartDate() != null) {
            this.virtualStartDate = account.getVirtualStartDate();
        } else {
            // Without a stored start date, today is shown so the field is never empty.
            this.virtualStartDate = new Date();
        }

        this.ignoreAccountInfo = account.getIgnoreAccountInformation();
        // The checkbox is the inverse of the CM type. Save turns it back into a type change.
        this.allowPaymentRecording = ! account.isCMAccount();
        this.displayLegalAccountNumber = account.getDisplayLegalAccountNumber();
        this.printLegalAccountNumber = account.getPrintLegalAccountNumber();

        for (BankUser bankUser : BankUser.findAllBankUsersForBank(account.getBank())) {
            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
            // "default" is offered only for non-local users of HTD accounts that have no overwrite
            // yet. Every other user gets "true" or "false" depending on whether a permission
            // exists.
            if (apOverwrite == null && account.getType() == Account.Type.HTD && !bankUser.getUser().isLocalUser()) {
                // Create new entry with default value, because the administrator (current operator) has not yet set it
                bankUsers.put(bankUser.getId(), "default");
            } else {
                // Use existing entry or create new entry with the current utilized account permission (without default), because the administrator (current operator) has already set it
                AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                bankUsers.put(bankUser.getId(), String.valueOf(accountPermission != null));
            }
        }

        // load originators
        if (account.getSepaOriginator() != null) {
            this.sepaOriginator = account.getSepaOriginator();
            this.sepaOriginatorId = account.getSepaOriginator().getId();
        }

        if (account.getDtazvOriginator() != null) {
            this.dtazvOriginator = account.getDtazvOriginator();
            this.dtazvOriginatorId = account.getDtazvOriginator().getId();
        }

        if (account.getMt101Originator() != null) {
            this.mt101Originator = account.getMt101Originator();
            this.mt101OriginatorId = account.getMt101Originator().getId();
        }
    }

    /**
     * Checks if the information in the form is complete and valid and prepares all dependant values.
     *
     * This method does not write any changes into the database. Please call {@link AccountForm#save(Account, Accounts.AccountType, boolean, User)}
     * to save the changes to the database.
     *
     * @param form context for error reporting
     * @param account the database object
     * @param accountType account type
     * @param user current operator
     * @param messages play messages
     * @param createNewEntry true if a new entry is going to be created
     * @param flash used for adding warning messages
     * @return the passed form with validation errors added
     */
    public Form<AccountForm> validate(Form<AccountForm> form, Account account, Accounts.AccountType accountType, User user, Messages messages,
                                      boolean createNewEntry, Map<String, String> flash) {
        // The name is trimmed and cut to 50 characters, and a blank name becomes null.
        this.name = checkString(name, 50, false);
        this.bankSettings = BankSettings.getById(bank);

        // Bank, account number, IBAN, BIC and currency checks run only for new or MANUAL accounts.
        // For other types, only the name, limits, folder, virtual balance and permissions are
        // checked.
        if (account == null || account.getType() == Account.Type.MANUAL) {
            // Bank changes are not allowed for existing accounts
            if (!createNewEntry && bankSettings != null && account != null && !bankSettings.equals(account.getBank())) {
                // This returns immediately, so no further errors are collected for this request.
                return form.withError("bank", messages.at("accounts.error.bankchange"));
            }

            BankUser currentBankUser = null;

            if (bankSettings != null) {
                currentBankUser = BankUser.findBankUser(bankSettings, user);
            }

            // Non-admins must have a bank user at the chosen bank. An unknown bank id leaves
            // bankSettings null and also fails here.
            if (!user.isAdmin() && currentBankUser == null) {
                form = form.withError("bank", messages.at("error.required"));
            }

            // Validate the following fields:
            this.description = checkString(description, 256, false);
            this.accountHolder = checkString(accountHolder, 256, false);

            if (currency != null && currency.length() != 3) {
                form = form.withError("currency", messages.at("error.invalid"));
            }

            boolean allowInvalidBankConnection = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                    .getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);

            {
                // Leading zeros are removed from the account number
                this.accountNumber = StringUtils.removeLeadingChars(checkString(accountNumber, -1, true), '0');
                this.bankCode = checkString(bankCode, -1, true);
                this.iban = checkString(iban, -1, true);
                this.bic = checkString(bic, -1, true);
            }

            // Either the account number (with bank code for domestic accounts) or the iban is required
            if ((accountNumber == null || accountNumber.isEmpty() || (accountType == Accounts.AccountType.DOMESTIC && (bankCode == null || bankCode.isEmpty())))
                    && (iban == null || iban.isEmpty())) {
                // Both conditions are not met...
                form = form.withError("accountNumber", messages.at("accounts.insufficientparameters." + accountType.name().toLowerCase()));
            }

            Account existingAccount;

            if (accountType == Accounts.AccountType.DOMESTIC) {
                // An empty account number is not reported here. The either-or check above already
                // covers it.
                if (accountNumber == null || accountNumber.isEmpty() || ! RegularExpressions.GERMAN_ACCOUNT_NUMBER.matches(accountNumber)) {
                    if (accountNumber != null && ! accountNumber.isEmpty()) {
                        form = form.withError("accountNumber", messages.at("error.invalid"));
                    }
                }

                if (bankCode == null || bankCode.isEmpty() || ! RegularExpressions.GERMAN_BANK_CODE.matches(bankCode)) {
                    if (bankCode != null && ! bankCode.isEmpty()) {
                        form = form.withError("bankCode", messages.at("error.invalid"));
                    }
                }

                // The bank-connection check runs only when no error has been added so far and the
                // preference does not allow invalid connections. A missing bank code is reported
                // against the account number.
                if (! form.hasErrors() && ! allowInvalidBankConnection && accountNumber != null && !accountNumber.isEmpty()) {
                    if (bankCode == null || bankCode.isEmpty()) {
                        form = form.withError("accountNumber", messages.at("payment.error.invalidbankconnection"));
                    } else if (BLZCache.checkAccountNumber(bankCode, accountNumber) == Result.INVALID) {
                        form = form.withError("accountNumber", messages.at("payment.error.invalidbankconnection"));
                    }
                }

                if (! form.hasErrors() && bankCode != null && ! bankCode.isEmpty() && accountNumber != null && ! accountNumber.isEmpty()) {
                    existingAccount = Account.findGermanAccount(bankSettings, bankCode, accountNumber, this.currency);
                } else {
                    existingAccount = null;
                }
            } else {
                // Non-domestic accounts always require an account number, even when an IBAN is
                // given. The limit is 40 characters, and bank codes are limited to 30.
                if (accountNumber != null && !accountNumber.isEmpty()) {
                    if (accountNumber.length() > 40) {
                        form = form.withError("accountNumber", messages.at("error.invalid"));
                    }
                } else {
                    form = form.withError("accountNumber", messages.at("error.required"));
                }

                if (bankCode != null && bankCode.length() > 30) {
                    form = form.withError("bankCode", messages.at("error.invalid"));
                }


                if (! form.hasErrors()) {
                    existingAccount = Account.findNationalAccount(bankSettings, bankCode, accountNumber, this.currency);
                } else {
                    existingAccount = null;
                }
            }

            // Check if the account is unique, related to its account number / bank code
            if ((account == null && existingAccount != null) || (account != null && existingAccount != null && ! account.getId().equals(existingAccount.getId()))) {
                // A differing account with the passed account number and bank code exists in the database
                form = form.withError("accountNumber", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.duplicatedAccountNumber"));

                if (existingAccount.isCMAccount()) {
                    final Integer id = existingAccount.getId();
                    if (id != null) {
                        final String href = routes.Accounts.edit(id, Accounts.EditContext.ACCOUNT_LIST.name(), "tabcm").toString();
                        // The "flashwarning" error carries a link to the existing CM account. The
                        // IBAN check below adds it only if it is not already present.
                        form = form.withError("flashwarning", messages.at("payment.error.cmaccountexists", href));
                    }
                }
            }

            if (iban != null && ! iban.isEmpty() && ! IbanUtil.checkIban(iban)) {
                form = form.withError("iban", messages.at("error.invalid"));
            }

            if (iban != null && ! iban.isEmpty()) {
                // The IBAN lookup runs even when the IBAN failed the checksum check above, and it
                // reuses existingAccount.
                existingAccount = Account.findAccountByIban(bankSettings, iban, this.currency);

                // Check if the account is unique, related to its iban
                if ((account == null && existingAccount != null) || (account != null && existingAccount != null && ! account.getId().equals(existingAccount.getId()))) {
                    form = form.withError("iban", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.duplicatedIBAN"));

                    if (existingAccount.isCMAccount() && ! form.error("flashwarning").isPresent() ) {
                        final Integer id = existingAccount.getId();
                        if (id != null) {
                            final String href = routes.Accounts.edit(id, Accounts.EditContext.ACCOUNT_LIST.name(), "tabcm").toString();
                            form = form.withError("flashwarning", messages.at("payment.error.cmaccountexists", href));
                        }
                    }
                }
            }

            boolean sepaSclCheck = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
                    .getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.SCL_CHECK);

            if (bic != null && ! bic.isEmpty()) {
                // The BIC must match the pattern and, unless invalid connections are allowed, be
                // known to BicLoader. A missing SCL directory entry only adds a flash warning and
                // does not block saving.
                if (! RegularExpressions.BIC.matches(bic) || (! allowInvalidBankConnection && BicLoader.getInstance().getBankName(bic) == null)) {
                    form = form.withError("bic", messages.at("error.invalid"));
                } else {
                    if (sepaSclCheck && SclDirectory.getForBIC(bic) == null) {
                        Utils.addToFlash(flash, "warning", messages.at("sepapayment.error.bicunknown", bic));
                    }
                }
            }
        }

        // Negative values are rejected; zero is accepted.
        if (creditLimit != null && creditLimit.compareTo(BigDecimal.ZERO) < 0) {
            form = form.withError("creditLimit", messages.at("error.invalid"));
        }

        if (investmentAmount != null && investmentAmount.compareTo(BigDecimal.ZERO) < 0) {
            form = form.withError("investmentAmount", messages.at("error.invalid"));
        }

        if (folderId != null) {
            // The folder is looked up within the operator's scope. Not finding it makes the field
            // invalid.
            final CmFolder folder = CmFolder.findById(folderId, user);
            if (folder == null) {
                form = form.withError("folderId", messages.at("error.invalid"));
            }
        }

        if (this.useVirtualBalances) {
            if (this.virtualBalance == null) {
                form = form.withError("virtualBalance", messages.at("error.required"));
            }
            if (this.virtualStartDate == null) {
                form = form.withError("virtualStartDate", messages.at("error.required"));
            }
        }

        // validate bank users
        permittedBankUsers = new ArrayList<>();
        bannedBankUsers = new ArrayList<>();

        addAccountPermissionOverwrite = new HashMap<>();
        removeAccountPermissionOverwrite = new HashSet<>();

        // The following binding does only occur for modification of accounts
        if (! form.hasErrors() && showUserPermissionsTab(user) && account != null) {
            for (BankUser bUser : BankUser.findAllBankUsersForBank(this.bankSettings)) {
                // The option is read from the bound form value and keyed by bank user id. A bank
                // user with no entry becomes "" below, falls into the default branch, is logged,
                // and is left unchanged.
                String accountPermissionOption = form.get().bankUsers.get(bUser.getId());
                final ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bUser, account);
                AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bUser, account);
                final boolean defaultSettingPossible = account.isHTDAccount() && bUser.getUser() != null && ! bUser.getUser().isLocalUser();

                // "default" is honoured only for non-local users of HTD accounts. Anyone else who
                // sends "default" is treated as "true" and therefore gains the permission.
                if (! defaultSettingPossible && "default".equals(accountPermissionOption)) {
                    // "default" is only possible for non-local users of HTD accounts; use "true" instead
                    accountPermissionOption = "true";
                }

                if (accountPermissionOption == null) {
                    accountPermissionOption = "";
                }

                switch (accountPermissionOption.toLowerCase()) {
                    case "default":
                        // Revert to the default: drop an existing overwrite and restore the previous permission
                        if (apOverwrite != null) {
                            // Reverting to default restores the state stored in the overwrite. A
                            // previously enabled user with no current permission is re-permitted.
                            // A previously disabled user who holds a permission is banned. The
                            // overwrite itself is always dropped. Without an overwrite, "default"
                            // changes nothing.
                            if (apOverwrite.isPreviousEnabled() && accountPermission == null) {
                                permittedBankUsers.add(bUser);
                            } else if (! apOverwrite.isPreviousEnabled() && accountPermission != null) {
                                bannedBankUsers.add(bUser);
                            }
                            removeAccountPermissionOverwrite.add(apOverwrite);
                        }
                        break;
                    case "true":
                        // If the checkbox was set, we will save the entry
                        if (account.getType() == Account.Type.HTD && apOverwrite == null) {
                            // The first explicit choice on an HTD account records an overwrite
                            // holding the current permission, which may be null. Save turns that
                            // into previousEnabled, so a later "default" can restore it.
                            addAccountPermissionOverwrite.put(bUser, accountPermission);
                        }

                        // Only users without a permission are queued, so an existing permission is
                        // never duplicated.
                        if (accountPermission == null) {
                            permittedBankUsers.add(bUser);
                        }
                        break;
                    case "false":
                        // If the checkbox was not set, we will delete the entry
                        if (account.getType() == Account.Type.HTD && apOverwrite == null) {
                            addAccountPermissionOverwrite.put(bUser, accountPermission);
                        }

                        // Only users who currently hold a permission are queued for deletion.
                        if (accountPermission != null) {
                            bannedBankUsers.add(bUser);
                        }
                        break;
                    default:
                        BLLoggerPlay.error("Unknown account permission option '" + accountPermissionOption + "' in AccountForm validation!");
                        break;
                }
            }
        }

        // Save the values which are not mapped with the form directly
        if (! form.hasErrors() && account != null) {
            // Only positive ids are resolved. The "-1" choice from loadOriginators is skipped
            // here.
            if (this.sepaOriginatorId != null && this.sepaOriginatorId > 0) {
                this.sepaOriginator = PaymentOriginator.findById(this.sepaOriginatorId, user);
            }

            if (this.dtazvOriginatorId != null && this.dtazvOriginatorId > 0) {
                this.dtazvOriginator = PaymentOriginator.findById(this.dtazvOriginatorId, user);
            }

            if (this.mt101OriginatorId != null && this.mt101OriginatorId > 0) {
                this.mt101Originator = PaymentOriginator.findById(this.mt101OriginatorId, user);
            }
        }

        return form;
    }

    /**
     * Saves the changes into the database.
     *
     * Please validate the form before calling save (via {@link AccountForm#validate(Form, Account, Accounts.AccountType, User, Messages, boolean, Map)}).
     *
     * @param account database object
     * @param accountType account type
     * @param createNewEntry true if a new entry is going to be created
     * @param user current operator
     */
    public void save(Account account, Accounts.AccountType accountType, boolean createNewEntry, User user) {
        // Everything below is one transaction. If an exception occurs before the commit at the
        // end, closing the transaction leaves none of the changes committed.
        try (Transaction t = DB.beginTransaction()) {
            // Saving the following information according to the passed payment information
            final Map<Logger.AccountField, String[]> modifiedFields = new HashMap<>();

            // Save the following fields:
            if (isFieldEnabled("name", user, account)) {
                // Old and new values are captured before the setter runs, and only when editing.
                // New entries are logged once, as a creation.
                if (! createNewEntry && ! Objects.equals(account.getName(), this.name)) {
                    modifiedFields.put(Logger.AccountField.NAME, new String[]{account.getName(), this.name});
                }

                // A blank name is stored as null.
                if (this.name == null || this.name.trim().isEmpty()) {
                    account.setName(null);
                } else {
                    account.setName(this.name);
                }
            }

            // Identity fields are written only if the type is MANUAL at this point. A type change
            // made further down by allowPaymentRecording only affects these fields on the next
            // save.
            if (account.getType() == Account.Type.MANUAL) {
                if (createNewEntry) {
                    // The bank is set only when creating. It comes from bankSettings, which
                    // validate fills in.
                    account.setBank(this.bankSettings);
                }

                if (isFieldEnabled("description", user, account)) {
                    account.setDescription(this.description);
                }

                if (accountType == Accounts.AccountType.DOMESTIC) {
                    if (isFieldEnabled("accountNumber", user, account)) {
                        if (! createNewEntry && !Objects.equals(account.getGermanAccountNumber(), this.accountNumber)) {
                            modifiedFields.put(Logger.AccountField.ACCOUNT_NUMBER, new String[]{account.getGermanAccountNumber(), this.accountNumber});
                        }
                        account.setGermanAccountNumber(this.accountNumber);
                    }

                    if (isFieldEnabled("bankCode", user, account)) {
                        if (! createNewEntry && !Objects.equals(account.getGermanBankCode(), this.bankCode)) {
                            modifiedFields.put(Logger.AccountField.BANK_CODE, new String[]{account.getGermanBankCode(), this.bankCode});
                        }
                        account.setGermanBankCode(this.bankCode);
                    }
                } else {
                    if (isFieldEnabled("accountNumber", user, account)) {
                        if (! createNewEntry && !Objects.equals(account.getNationalAccountNumber(), this.accountNumber)) {
                            modifiedFields.put(Logger.AccountField.ACCOUNT_NUMBER, new String[]{account.getNationalAccountNumber(), this.accountNumber});
                        }
                        account.setNationalAccountNumber(this.accountNumber);
                    }

                    if (isFieldEnabled("bankCode", user, account)) {
                        if (! createNewEntry && !Objects.equals(account.getNationalBankCode(), this.bankCode)) {
                            modifiedFields.put(Logger.AccountField.BANK_CODE, new String[]{account.getNationalBankCode(), this.bankCode});
                        }
                        account.setNationalBankCode(this.bankCode);
                    }
                }

                if (isFieldEnabled("iban", user, account)) {
                    if (! createNewEntry && !Objects.equals(account.getIban(), this.iban)) {
                        modifiedFields.put(Logger.AccountField.IBAN, new String[]{account.getIban(), this.iban});
                    }
                    account.setIban(this.iban);
                }

                if (isFieldEnabled("bic", user, account)) {
                    if (! createNewEntry && !Objects.equals(account.getBic(), this.bic)) {
                        modifiedFields.put(Logger.AccountField.BIC, new String[]{account.getBic(), this.bic});
                    }
                    account.setBic(this.bic);
                }

                if (isFieldEnabled("currency", user, account)) {
                    if (! createNewEntry && !Objects.equals(account.getCurrency(), this.currency)) {
                        modifiedFields.put(Logger.AccountField.CURRENCY, new String[]{account.getCurrency(), this.currency});
                    }

                    account.setCurrency(this.currency);
                }
            }

            if (isFieldEnabled("accountHolder", user, account)) {
                if (! createNewEntry && !Objects.equals(account.getAccountHolder(), this.accountHolder)) {
                    modifiedFields.put(Logger.AccountField.ACCOUNT_HOLDER, new String[]{account.getAccountHolder(), this.accountHolder});
                }
                account.setAccountHolder(this.accountHolder);
            }

            if (isFieldEnabled("creditLimit", user, account)) {
                if (! createNewEntry && !Objects.equals(account.getCreditLimit(), this.creditLimit)) {
                    // Objects.equals on BigDecimal takes scale into account, so a change from 100
                    // to 100.00 is logged as a modification.
                    modifiedFields.put(Logger.AccountField.CREDIT_LIMIT, new String[]{String.valueOf(account.getCreditLimit()), String.valueOf(this.creditLimit)});
                }
                account.setCreditLimit(this.creditLimit);
            }

            if (isFieldEnabled("investmentAmount", user, account)) {
                if (! createNewEntry && ! Objects.equals(account.getInvestmentAmount(), this.investmentAmount)) {
                    modifiedFields.put(Logger.AccountField.INVESTMENT_AMOUNT, new String[]{String.valueOf(account.getInvestmentAmount()), String.valueOf(this.investmentAmount)});
                }
                account.setInvestmentAmount(this.investmentAmount);
            }

            if (isFieldEnabled("infoText", user, account)) {
                account.setInfoText(infoText);
            }

            // This runs only if the virtual balance fields are editable. Its result decides whether balances are
            // recalculated, which happens only after the account has been saved.
            final boolean vbRecalculate = isFieldEnabled("useVirtualBalances", user, account)
                    && account.setVirtualBalance(this.useVirtualBalances, this.virtualBalance,
                    this.virtualStartDate == null ? null : new java.sql.Date(this.virtualStartDate.getTime()));

            if (isFieldEnabled("ignoreAccountInfo", user, account)) {
                account.setIgnoreAccountInformation(this.ignoreAccountInfo);
            }

            // allowPaymentRecording appears in none of the lists in isFieldEnabled, so it follows
            // the default rule: editable for new accounts and for any account that is not HTD.
            // Checking the box turns a CM account into MANUAL. Unchecking turns any non-HTD
            // account into CASH_MANAGEMENT, so HTD accounts never change type here.
            if (isFieldEnabled("allowPaymentRecording", user, account)) {
                if (this.allowPaymentRecording && account.isCMAccount()) {
                    account.setType(Account.Type.MANUAL);
                } else if (! this.allowPaymentRecording && ! account.isHTDAccount()) {
                    account.setType(Account.Type.CASH_MANAGEMENT);
                }
            }

            if (isFieldEnabled("displayLegalAccountNumber", user, account)) {
                account.setDisplayLegalAccountNumber(this.displayLegalAccountNumber);
            }

            if (isFieldEnabled("printLegalAccountNumber", user, account)) {
                account.setPrintLegalAccountNumber(this.printLegalAccountNumber);
            }

            if (isFieldEnabled("folderId", user, account)) {
                if (this.folderId != null) {
                    // An id that is not found in the operator's scope sets the folder to null.
                    final CmFolder cmFolder = CmFolder.findById(this.folderId, user);
                    account.setFolder(cmFolder);
                } else {
                    account.setFolder(null);
                }
            }

            /* originators */

            if (! createNewEntry) {
                if (this.sepaOriginatorId != null && this.sepaOriginatorId > 0) {
                    this.sepaOriginator = PaymentOriginator.findById(this.sepaOriginatorId, user);
                } else {
                    this.sepaOriginator = null;
                }

                if (this.dtazvOriginatorId != null && this.dtazvOriginatorId > 0) {
                    this.dtazvOriginator = PaymentOriginator.findById(this.dtazvOriginatorId, user);
                } else {
                    this.dtazvOriginator = null;
                }

                if (this.mt101OriginatorId != null && this.mt101OriginatorId > 0) {
                    this.mt101Originator = PaymentOriginator.findById(this.mt101OriginatorId, user);
                } else {
                    this.mt101Originator = null;
                }

                account.setSepaOriginator(this.sepaOriginator);
                account.setDtazvOriginator(this.dtazvOriginator);
                account.setMt101Originator(this.mt101Originator);
            }

            // save data to database
            account.save();

            // log modifications
            if (createNewEntry) {
                Logger.logAccountCreated(user, account);
            } else {
                for (Map.Entry<Logger.AccountField, String[]> entry : modifiedFields.entrySet()) {
                    Logger.logAccountModified(user, account, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
                }
            }

            // recalculate virtual balances
            if (vbRecalculate) {
                ValueBalanceCalculator.recalculate(account);
            }

            // A new account gets a permission for the operator's bank user at the account's bank.
            if (createNewEntry) {
                // Automatically create an account permission for the current operator's bank user
                final AccountPermission accountPermission = new AccountPermission();
                accountPermission.setAccount(account);
                accountPermission.setBankUser(BankUser.findBankUser(account.getBank(), user));
                accountPermission.save();
            } else {
                // Accounts were saved already and have an ID, so we can save the permission entries

                // Remove ApOverwrite entries that were reverted to default
                if (removeAccountPermissionOverwrite != null) {
                    // Steps run in this order: drop reverted overwrites, add new overwrites,
                    // delete banned permissions, then add permitted ones. All of it happens inside
                    // the same transaction as the account save.
                    for (ApOverwrite apOverwrite : removeAccountPermissionOverwrite) {
                        apOverwrite.delete();
                    }
                }

                // Add new ApOverwrite entries
                if (addAccountPermissionOverwrite != null) {
                    for (Map.Entry<BankUser, AccountPermission> entry : addAccountPermissionOverwrite.entrySet()) {
                        final ApOverwrite apOverwrite = new ApOverwrite();
                        apOverwrite.setBankUser(entry.getKey());
                        apOverwrite.setAccount(account);
                        // Remember whether an account permission existed before the overwrite
                        apOverwrite.setPreviousEnabled(entry.getValue() != null);
                        // This falls back to the operator's bank user when the key has no
                        // persisted id.
                        if (apOverwrite.getBankUser() == null || apOverwrite.getBankUser().getId() == null) {
                            // Fall back to the operator's bank user
                            apOverwrite.setBankUser(BankUser.findBankUser(this.bankSettings, user));
                        }

                        apOverwrite.save();
                    }
                }

                if (bannedBankUsers != null) {
                    for (BankUser bankUser : bannedBankUsers) {
                        // Delete permission
                        final AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                        if (accountPermission != null) {
                            accountPermission.delete();
                        }
                    }
                }

                if (permittedBankUsers != null) {
                    for (BankUser bankUser : permittedBankUsers) {
                        // Add permission
                        final AccountPermission accountPermission = new AccountPermission();
                        accountPermission.setAccount(account);
                        accountPermission.setBankUser(bankUser);
                        accountPermission.save();

                        for (OrderType orderType : OrderType.findSendOrderTypesForBank(this.bankSettings))
                        {
                            // This counts this bank user's permissions for this order type that
                            // are tied to this account or to no account at all. A TRANSPORT-level
                            // permission is created only when the count is zero, so repeated saves
                            // add nothing twice.
                            final int permissionCount = DB.find(UserPermission.class)
                                    .where()
                                    .eq("bankUser", bankUser)
                                    .eq("orderType", orderType)
                                    .or(Expr.eq("accountPermission.account", accountPermission.getAccount()), Expr.isNull("accountPermission"))
                                    .findCount();

                            if (permissionCount == 0) {
                                // Add only if not already present
                                final UserPermission userPermission = new UserPermission();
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

            t.commit();
        }
    }

    /**
     * For parameter validation.
     * @param s the string
     * @param maxLength maximum length or -1
     * @param removeSpaces remove spaces in between
     * @return string that is either null or valid
     */
    private String checkString(String s, int maxLength, boolean removeSpaces) {
        // Null stays null. Only ASCII spaces are removed. After trimming, an empty value becomes
        // null. A maxLength of zero or below means no limit; otherwise the value is cut. For
        // example, ("12 34 ", -1, true) gives "1234", and a 60-character name with limit 50 keeps
        // its first 50.
        if (s == null) {
            return null;
        }

        if (removeSpaces) {
            s = s.replaceAll(" ", "");
        }

        s = s.trim();

        if (s.isEmpty()) {
            return null;
        }

        if (maxLength > 0 && s.length() > maxLength) {
            return s.substring(0, maxLength);
        }

        return s;
    }

    private static Seq<Tuple2<String, String>> loadOriginators(Tenant tenant, PaymentType type) {
        final List<Tuple2<String, String>> result2 = new ArrayList<>();

        // "-1" with an empty label is the "no originator" choice. Because its label is empty, it
        // sorts first.
        result2.add(Scala.Tuple("-1", ""));

        for (PaymentOriginator paymentOriginator : PaymentOriginator.findOriginatorsForPaymentType(type, Collections.singletonList(tenant))) {
            result2.add(Scala.Tuple(paymentOriginator.getId().toString(), paymentOriginator.getName()));
        }

        // sort
        result2.sort((o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            return o1._2.compareTo(o2._2);
        });

        // The list is returned as a Scala Seq for the templates.
        return Scala.toSeq(result2);
    }

    /**
     * For populating value lists.
     * @param tenant the request's tenant
     * @return list
     */
    public static Seq<Tuple2<String, String>> loadSEPAOriginators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.SEPA);
    }

    /**
     * For populating value lists.
     * @param tenant the request's tenant
     * @return list
     */
    public static Seq<Tuple2<String, String>> loadDTAZVOriginators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.DTAZV);
    }

    /**
     * For populating value lists.
     * @param tenant the request's tenant
     * @return list
     */
    public static Seq<Tuple2<String, String>> loadMT101Originators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.MT101);
    }

}
