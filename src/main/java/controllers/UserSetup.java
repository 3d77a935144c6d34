package controllers;

import de.businesslogics.banking.database.vo.User;
import play.mvc.Call;

/**
 * The first setup of a new user: where the setup goes on once the user's first second-factor key
 * has been added.
 */
public class UserSetup {

    private UserSetup() {
    }

    /**
     * The next step of a new user's setup: local users have no bank access of their own and go to
     * the main page; others go on to create their bank from the licence and initialise their bank
     * access there.
     */
    public static Call firstIniRoute(User user) {
        if (user == null || user.isLocalUser()) {
            return routes.Application.index();
        }
        return routes.Banks.createBankFromLicense();
    }
}
