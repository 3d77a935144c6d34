/*
 * Holds one shared object per controller name, each built with RoutesPrefix.byNamePrefix(), plus a
 * nested javascript class with a parallel set from the controllers.javascript package. Every field
 * is public static final, so all callers share the same instance, created once when the holder
 * class is initialised. The outer class and the nested class are initialised independently, so
 * touching routes.javascript does not create the outer objects, and the reverse holds too.
 */
package controllers;

import router.RoutesPrefix;

/**
 * Because the class name is lowercase and the fields are capitalised, references read as
 * routes.Payments and similar. Renaming a field therefore changes the expression every caller
 * uses.
 */
public class routes {
    
    /**
     * byNamePrefix() is called once per field during class initialisation, 44 times in this class.
     * Each object receives what that call returned at that moment, and the call is not repeated
     * later.
     */
    public static final controllers.ReversePayments Payments = new controllers.ReversePayments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets(RoutesPrefix.byNamePrefix());
    public static final controllers.ReversePaymentTemplates PaymentTemplates = new controllers.ReversePaymentTemplates(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseFetched Fetched = new controllers.ReverseFetched(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseFolders Folders = new controllers.ReverseFolders(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseOriginators Originators = new controllers.ReverseOriginators(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUsers Users = new controllers.ReverseUsers(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDatabaseMigration DatabaseMigration = new controllers.ReverseDatabaseMigration(RoutesPrefix.byNamePrefix());
    /**
     * The field name Setup matches the class controllers.Setup. Inside this class the simple name
     * Setup in an expression resolves to this field, so code here must write controllers.Setup to
     * reach the class.
     */
    public static final controllers.ReverseSetup Setup = new controllers.ReverseSetup(RoutesPrefix.byNamePrefix());
    /**
     * JVM class initialisation runs once even under concurrent first access, so each of these
     * objects is created exactly once.
     */
    public static final controllers.ReverseBtfUtils BtfUtils = new controllers.ReverseBtfUtils(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLogs Logs = new controllers.ReverseLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.ReversePDFStatements PDFStatements = new controllers.ReversePDFStatements(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAutomaticExports AutomaticExports = new controllers.ReverseAutomaticExports(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseUserSetup UserSetup = new controllers.ReverseUserSetup(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSignedPayments SignedPayments = new controllers.ReverseSignedPayments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCmAccountOverview CmAccountOverview = new controllers.ReverseCmAccountOverview(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseFetchSchedule FetchSchedule = new controllers.ReverseFetchSchedule(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAwv Awv = new controllers.ReverseAwv(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseRecipients Recipients = new controllers.ReverseRecipients(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAccounts Accounts = new controllers.ReverseAccounts(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAppSync AppSync = new controllers.ReverseAppSync(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseTenants Tenants = new controllers.ReverseTenants(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSendLogs SendLogs = new controllers.ReverseSendLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.ReversePeriodicPayments PeriodicPayments = new controllers.ReversePeriodicPayments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseAuthenticator Authenticator = new controllers.ReverseAuthenticator(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseSent Sent = new controllers.ReverseSent(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDtiView DtiView = new controllers.ReverseDtiView(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseBookings Bookings = new controllers.ReverseBookings(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseApplication Application = new controllers.ReverseApplication(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseBankDetails BankDetails = new controllers.ReverseBankDetails(RoutesPrefix.byNamePrefix());
    public static final controllers.ReversePreferences Preferences = new controllers.ReversePreferences(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseGevaSetup GevaSetup = new controllers.ReverseGevaSetup(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseBalances Balances = new controllers.ReverseBalances(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseNotifications Notifications = new controllers.ReverseNotifications(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseBalanceLists BalanceLists = new controllers.ReverseBalanceLists(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseLoginMessages LoginMessages = new controllers.ReverseLoginMessages(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDesOverview DesOverview = new controllers.ReverseDesOverview(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseCluster Cluster = new controllers.ReverseCluster(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseYubikeys Yubikeys = new controllers.ReverseYubikeys(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseBanks Banks = new controllers.ReverseBanks(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseConversions Conversions = new controllers.ReverseConversions(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseOpenPayments OpenPayments = new controllers.ReverseOpenPayments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseDesHistory DesHistory = new controllers.ReverseDesHistory(RoutesPrefix.byNamePrefix());
    /**
     * Adding a field here does not add one to the nested class. The two lists currently match name
     * for name in the same order, 44 entries each.
     */
    public static final controllers.ReverseLogins Logins = new controllers.ReverseLogins(RoutesPrefix.byNamePrefix());

    /**
     * Static nested class, so it needs no routes instance and is initialised only on its own first
     * use. References read as routes.javascript.Payments.
     */
    public static class javascript {
        
        /**
         * Uses the same field names as the outer class but types from controllers.javascript, so
         * routes.Payments and routes.javascript.Payments are distinct objects of different
         * declared types.
         */
        public static final controllers.javascript.ReversePayments Payments = new controllers.javascript.ReversePayments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePaymentTemplates PaymentTemplates = new controllers.javascript.ReversePaymentTemplates(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseFetched Fetched = new controllers.javascript.ReverseFetched(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseFolders Folders = new controllers.javascript.ReverseFolders(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseOriginators Originators = new controllers.javascript.ReverseOriginators(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUsers Users = new controllers.javascript.ReverseUsers(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDatabaseMigration DatabaseMigration = new controllers.javascript.ReverseDatabaseMigration(RoutesPrefix.byNamePrefix());
        /**
         * As in the outer class, this Setup field obscures the controllers.Setup class name for
         * expressions inside the nested class.
         */
        public static final controllers.javascript.ReverseSetup Setup = new controllers.javascript.ReverseSetup(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBtfUtils BtfUtils = new controllers.javascript.ReverseBtfUtils(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLogs Logs = new controllers.javascript.ReverseLogs(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePDFStatements PDFStatements = new controllers.javascript.ReversePDFStatements(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAutomaticExports AutomaticExports = new controllers.javascript.ReverseAutomaticExports(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUserSetup UserSetup = new controllers.javascript.ReverseUserSetup(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSignedPayments SignedPayments = new controllers.javascript.ReverseSignedPayments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCmAccountOverview CmAccountOverview = new controllers.javascript.ReverseCmAccountOverview(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseFetchSchedule FetchSchedule = new controllers.javascript.ReverseFetchSchedule(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAwv Awv = new controllers.javascript.ReverseAwv(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseRecipients Recipients = new controllers.javascript.ReverseRecipients(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAccounts Accounts = new controllers.javascript.ReverseAccounts(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAppSync AppSync = new controllers.javascript.ReverseAppSync(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseTenants Tenants = new controllers.javascript.ReverseTenants(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSendLogs SendLogs = new controllers.javascript.ReverseSendLogs(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePeriodicPayments PeriodicPayments = new controllers.javascript.ReversePeriodicPayments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseAuthenticator Authenticator = new controllers.javascript.ReverseAuthenticator(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSent Sent = new controllers.javascript.ReverseSent(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDtiView DtiView = new controllers.javascript.ReverseDtiView(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBookings Bookings = new controllers.javascript.ReverseBookings(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseApplication Application = new controllers.javascript.ReverseApplication(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBankDetails BankDetails = new controllers.javascript.ReverseBankDetails(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePreferences Preferences = new controllers.javascript.ReversePreferences(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseGevaSetup GevaSetup = new controllers.javascript.ReverseGevaSetup(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBalances Balances = new controllers.javascript.ReverseBalances(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNotifications Notifications = new controllers.javascript.ReverseNotifications(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBalanceLists BalanceLists = new controllers.javascript.ReverseBalanceLists(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLoginMessages LoginMessages = new controllers.javascript.ReverseLoginMessages(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDesOverview DesOverview = new controllers.javascript.ReverseDesOverview(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCluster Cluster = new controllers.javascript.ReverseCluster(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseYubikeys Yubikeys = new controllers.javascript.ReverseYubikeys(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseBanks Banks = new controllers.javascript.ReverseBanks(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseConversions Conversions = new controllers.javascript.ReverseConversions(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseOpenPayments OpenPayments = new controllers.javascript.ReverseOpenPayments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDesHistory DesHistory = new controllers.javascript.ReverseDesHistory(RoutesPrefix.byNamePrefix());
        /**
         * Initialisers run top to bottom. If any constructor here throws, the nested class fails
         * to initialise and none of its fields can be used afterwards; the same holds for the
         * outer class and its fields.
         */
        public static final controllers.javascript.ReverseLogins Logins = new controllers.javascript.ReverseLogins(RoutesPrefix.byNamePrefix());
    }

}
