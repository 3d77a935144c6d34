package controllers;

/**
 * The details of a bank: the states a user can have at a bank, as shown and changed in the bank's
 * user list.
 */
public class BankDetails {

    /** The state of a user at a bank. */
    public enum USER_ACTIVATION_OPTION {
        /** The user has an active bank access. */
        ACTIVATED,
        /** The user has a bank access that is switched off. */
        DEACTIVATED,
        /** The user has no bank access. */
        REMOVED
    }

    private BankDetails() {
    }
}
