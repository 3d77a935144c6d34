/*
 * Lists the application's menu entries and sorts them into five sections through static
 * predicates. Each of the 39 constants belongs to exactly one section. A null argument makes every
 * predicate return false.
 */
package views;

/**
 * Declaration order does not follow the sections, so a new constant must also be added to the
 * predicate of its section, or it belongs to none.
 */
public enum Menu {

  DesOverview,
  DesSigned,
  DesCancelled,
  Fetched,
  Sent,
  SendFolderFiles,
  Notifications,
  OpenPayments,
  SignedPayments,
  PeriodicPayments,
  PaymentTemplates,
  Originators,
  Recipients,
  SepaMandates,
  CashManagement,
  CmAccountoverview,
  Bookings,
  Balances,
  Balancelists,
  Dti,
  AwvNotifications,
  AwvParticipants,
  Banks,
  Accounts,
  Preferences,
  Users,
  FetchSchedule,
  SendFolders,
  SyncWithApp,
  SendTraces,
  /**
   * Although declared among settings entries, Conversions, AutExports, AutExportsFiles and
   * PDFStatements belong to the cash management section.
   */
  Conversions,
  AutExports,
  AutExportsFiles,
  PDFStatements,
  Yubikeys,
  Tenants,
  Settings,
  Logs,
  LoginMessages;

  public static boolean isOrdersMenu(Menu menu) {
    return menu == Menu.DesOverview || menu == Menu.DesSigned || menu == Menu.DesCancelled || menu == Menu.Fetched || menu == Menu.Sent || menu == Menu.SendFolderFiles || menu == Menu.Notifications;
  }

  public static boolean isPaymentsMenu(Menu menu) {
    return menu == Menu.OpenPayments || menu == Menu.SignedPayments || menu == Menu.PeriodicPayments || menu == Menu.PaymentTemplates || menu == Menu.Originators || menu == Menu.Recipients || menu == Menu.SepaMandates;
  }

  public static boolean isCmMenu(Menu menu) {
    return menu == Menu.CashManagement || menu == Menu.CmAccountoverview || menu == Menu.Balances|| menu == Menu.Balancelists || menu == Menu.Bookings || menu == Menu.Dti || menu == Menu.Conversions || menu == Menu.AutExports || menu == Menu.AutExportsFiles || menu == Menu.PDFStatements;
  }

  public static boolean isAwvMenu(Menu menu) {
    return menu == Menu.AwvNotifications || menu == Menu.AwvParticipants;
  }

  public static boolean isSettingsMenu(Menu menu) {
    return menu == Menu.Banks || menu == Menu.Accounts || menu == Menu.Preferences || menu == Menu.Users || menu == Menu.FetchSchedule || menu == Menu.SendFolders || menu == Menu.SyncWithApp || menu == Menu.SendTraces || menu == Menu.Yubikeys || menu == Menu.Tenants || menu == Menu.Settings || menu == Menu.Logs || menu == Menu.LoginMessages;
  }

}
