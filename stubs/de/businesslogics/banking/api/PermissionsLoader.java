/** Stand-in for the maker's banking library: the accounts a user may use for payments, after their banks and send permissions. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import io.ebean.DB;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class PermissionsLoader {

    /** Which account numbers an account must have. */
    public enum AccountType {
        /** An IBAN. */
        IBAN,
        /** A German account number. */
        GERMAN,
        /** A German account number, in euro. */
        GERMAN_EUR
    }

    private final User user;

    public PermissionsLoader(User user) {
        this.user = user;
    }

    /** The user's accounts for any of the order types (all order types if null). */
    public Set<Account> loadAccounts(String[] orderTypes, AccountType accountType) {
        Set<Account> result = new LinkedHashSet<>();
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            result.addAll(loadAccounts(orderTypes, bankUser, accountType));
        }
        return result;
    }

    /** The accounts at the bank user's bank for any of the order types (all if null) the bank user may send. */
    public Set<Account> loadAccounts(String[] orderTypes, BankUser bankUser, AccountType accountType) {
        Set<Account> result = new LinkedHashSet<>();
        if (bankUser == null || !mayUse(bankUser, orderTypes)) {
            return result;
        }
        for (Account account : DB.find(Account.class).where().eq("bank", bankUser.getBank()).findList()) {
            if (matches(account, accountType)) {
                result.add(account);
            }
        }
        return result;
    }

    /** The accounts the user may use for a payment type. */
    public Set<Account> loadAccounts(PmtType pmtType, User forUser, AccountType accountType) {
        Set<Account> result = new LinkedHashSet<>();
        for (BankUser bankUser : BankUser.findActiveBanksForUser(forUser)) {
            String[] orderTypes = pmtType == null ? null : transferTypes(bankUser, pmtType);
            if (orderTypes == null || orderTypes.length > 0) {
                result.addAll(loadAccounts(orderTypes, bankUser, accountType));
            }
        }
        return result;
    }

    public boolean hasPermissionForAccount(Account account, PmtType pmtType) {
        return account != null && loadAccounts(pmtType, user, null).contains(account);
    }

    private static String[] transferTypes(BankUser bankUser, PmtType pmtType) {
        Set<String> types = new HashSet<>();
        String type = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
        String typeVop = SendParameters.getTransferTypeVopByBank(bankUser.getBank(), pmtType);
        if (type != null) {
            types.add(type);
        }
        if (typeVop != null) {
            types.add(typeVop);
        }
        return types.toArray(new String[0]);
    }

    private static boolean mayUse(BankUser bankUser, String[] orderTypes) {
        if (orderTypes == null) {
            return true;
        }
        Set<String> wanted = new HashSet<>(Arrays.asList(orderTypes));
        java.util.List<UserPermission> permissions = UserPermission.findSendPermissionsForBankUser(bankUser).findList();
        if (permissions.isEmpty()) {
            // no customer data (HTD) stored for the bank user yet: its permissions are not known, nothing is withheld
            return true;
        }
        for (UserPermission permission : permissions) {
            OrderType type = permission.getOrderType();
            if (type != null && (wanted.contains(type.getOrderType()) || wanted.contains(type.getFileFormat()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Account account, AccountType accountType) {
        if (accountType == null) {
            return true;
        }
        return switch (accountType) {
            case IBAN -> notEmpty(account.getIban());
            case GERMAN -> notEmpty(account.getGermanAccountNumber());
            case GERMAN_EUR -> notEmpty(account.getGermanAccountNumber()) && "EUR".equals(account.getCurrency());
        };
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
