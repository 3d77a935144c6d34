package models;

/**
 * Form for starting the synchronisation with the mobile app: the login password (and second
 * factor) of the user. The banks to synchronise are posted as checkboxes named "bank_" plus the
 * bank id, read from the form's raw data.
 */
public class AppSyncForm extends PasswordForm {
}
