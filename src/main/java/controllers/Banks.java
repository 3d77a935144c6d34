package controllers;

import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.User;

/**
 * The banks of the application: who may change a bank's settings.
 */
public class Banks {

    private Banks() {
    }

    /**
     * A user may change a bank if the user may work with banks and accounts and the bank belongs
     * to one of the user's visible tenants (for admins, any tenant).
     */
    public static boolean canUserModifyBank(User user, BankSettings bank) {
        if (user == null || bank == null || !PreferenceUtil.doAllowBanksAndAccounts(user)) {
            return false;
        }
        return user.getVisibleTenants().contains(bank.getTenant());
    }
}
