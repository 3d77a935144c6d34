/** Stand-in for the maker's banking library: settings for processing account-holder data fetched from the bank. */
package de.businesslogics.banking.api;

public final class HTDProcessing {

    /** Whether payment originators are created for the account holders the bank reports. */
    public static boolean CREATE_PAYMENT_ORIGINATORS_FOR_ACCOUNT_HOLDERS = false;

    private HTDProcessing() {
    }
}
