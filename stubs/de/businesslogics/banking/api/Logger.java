/** Stand-in for the maker's banking library: the user activity log (logins, payments, recipients, accounts), stored as Log rows. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Log;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    /** Who may see a kind of log entry, from everyone up to super admins only. */
    public enum VisibleFor {
        ALL, TENANT_ADMINS, ADMINS, SUPER_ADMINS
    }

    /** The kinds of log entries. */
    public enum Message {
        LOGIN_SUCCESSFUL(VisibleFor.ADMINS, false),
        LOGIN_FAILED(VisibleFor.ADMINS, true),
        LOGOUT(VisibleFor.ADMINS, false),
        ACCOUNT_CREATED(VisibleFor.TENANT_ADMINS, false),
        ACCOUNT_MODIFIED(VisibleFor.TENANT_ADMINS, false),
        OPEN_PAYMENT_CREATED(VisibleFor.ALL, false),
        OPEN_PAYMENT_MODIFIED(VisibleFor.ALL, false),
        OPEN_PAYMENT_DELETED(VisibleFor.ALL, false),
        OPEN_PAYMENT_SIGNED(VisibleFor.ALL, false),
        PAYMENT_TEMPLATE_CREATED(VisibleFor.ALL, false),
        PAYMENT_TEMPLATE_DELETED(VisibleFor.ALL, false),
        PERIODIC_PAYMENT_CREATED(VisibleFor.ALL, false),
        PERIODIC_PAYMENT_DELETED(VisibleFor.ALL, false),
        RECIPIENT_MODIFIED(VisibleFor.ALL, false),
        SEPA_MANDATE_MODIFIED(VisibleFor.ALL, false),
        ORIGINATOR_MODIFIED(VisibleFor.ALL, false),
        FILE_SENT(VisibleFor.ALL, false),
        ORDER_RECALLED(VisibleFor.ALL, false);

        private final VisibleFor visibleFor;
        private final boolean error;

        Message(VisibleFor visibleFor, boolean error) {
            this.visibleFor = visibleFor;
            this.error = error;
        }

        public boolean isVisibleForUserGroup(VisibleFor group) {
            return group.ordinal() >= visibleFor.ordinal();
        }

        /** Whether a user may see this kind of entry; without super admins, admins see everything. */
        public boolean canBeSeenByUser(User user, boolean superAdminsExist) {
            VisibleFor group;
            if (user.isAdmin()) {
                group = superAdminsExist ? VisibleFor.ADMINS : VisibleFor.SUPER_ADMINS;
            } else if (user.isTenantAdmin()) {
                group = VisibleFor.TENANT_ADMINS;
            } else {
                group = VisibleFor.ALL;
            }
            return isVisibleForUserGroup(group);
        }
    }

    public enum PaymentField {
        PAYMENT_TYPE, ORIGINATOR_ACCOUNT, ORIGINATOR, PURPOSE, EXECUTION_DATE, AMOUNT, CURRENCY, PAYEE, PAYER,
        RECIPIENT, RECIPIENT_IBAN, RECIPIENT_BIC, END_TO_END_REFERENCE, ULTIMATE_ORIGINATOR, ULTIMATE_RECIPIENT,
        ULTIMATE_PAYEE, ULTIMATE_PAYER, PAYMENT_CATEGORY, PURPOSE_CODE, INSTRUCTION_PRIORITY, SEQUENCE_TYPE
    }

    public enum RecipientField {
        NAME, ACCOUNT_NUMBER, BANK_CODE, CREDITOR_NAME, CREDITOR_ID, MANDATE_ID, MANDATE_SIGN_DATE, DEBIT_TYPE, SEQUENCE_TYPE, LEI_NUMBER
    }

    public enum OriginatorField {
        NAME, CREDITOR_ID, TAX_NUMBER, SENDER_BIC, TENANT_ID, DEFAULT_ACCOUNT
    }

    public enum AccountField {
        NAME, ACCOUNT_NUMBER, BANK_CODE, IBAN, BIC, CURRENCY, ACCOUNT_HOLDER, CREDIT_LIMIT, INVESTMENT_AMOUNT
    }

    private static final String SEPARATOR = "\u001f";

    private Logger() {
    }

    public static void logLoginSuccessful(User user) {
        record(Message.LOGIN_SUCCESSFUL, user, tenantOf(user), null);
    }

    public static void logLoginFailed(User user) {
        record(Message.LOGIN_FAILED, user, tenantOf(user), null);
    }

    public static void logLogout(User user) {
        record(Message.LOGOUT, user, tenantOf(user), null);
    }

    public static void logAccountCreated(User user, Account account) {
        record(Message.ACCOUNT_CREATED, user, tenantOf(account), account, account.getName());
    }

    public static void logAccountModified(User user, Account account, AccountField field, String oldValue, String newValue) {
        record(Message.ACCOUNT_MODIFIED, user, tenantOf(account), account, account.getName(), field.name(), oldValue, newValue);
    }

    public static void logOpenPaymentCreated(User user, OpenPayment payment) {
        record(Message.OPEN_PAYMENT_CREATED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()));
    }

    public static void logOpenPaymentModified(User user, OpenPayment payment, PaymentField field, String oldValue, String newValue) {
        record(Message.OPEN_PAYMENT_MODIFIED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()), field.name(), oldValue, newValue);
    }

    public static void logOpenPaymentDeleted(User user, OpenPayment payment) {
        record(Message.OPEN_PAYMENT_DELETED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()));
    }

    public static void logOpenPaymentSigned(User user, OpenPayment payment, String orderId, Send send) {
        record(Message.OPEN_PAYMENT_SIGNED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()), orderId);
    }

    public static void logPaymentTemplateCreated(User user, PaymentTemplate template) {
        record(Message.PAYMENT_TEMPLATE_CREATED, user, tenantOf(template.getBank()), template.getAccount(), String.valueOf(template.getId()));
    }

    public static void logPaymentTemplateDeleted(User user, PaymentTemplate template) {
        record(Message.PAYMENT_TEMPLATE_DELETED, user, tenantOf(template.getBank()), template.getAccount(), String.valueOf(template.getId()));
    }

    public static void logPeriodicPaymentCreated(User user, PeriodicPayment payment) {
        record(Message.PERIODIC_PAYMENT_CREATED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()));
    }

    public static void logPeriodicPaymentDeleted(User user, PeriodicPayment payment) {
        record(Message.PERIODIC_PAYMENT_DELETED, user, tenantOf(payment.getBank()), payment.getAccount(), String.valueOf(payment.getId()));
    }

    public static void logRecipientModified(User user, PaymentRecipient recipient, RecipientField field, String oldValue, String newValue) {
        record(Message.RECIPIENT_MODIFIED, user, recipient.getTenant(), null, recipient.getName(), field.name(), oldValue, newValue);
    }

    public static void logSepaMandateModified(User user, PaymentRecipient recipient, RecipientField field, String oldValue, String newValue) {
        record(Message.SEPA_MANDATE_MODIFIED, user, recipient.getTenant(), null, recipient.getName(), field.name(), oldValue, newValue);
    }

    public static void logOriginatorModified(User user, PaymentOriginator originator, OriginatorField field, String oldValue, String newValue) {
        record(Message.ORIGINATOR_MODIFIED, user, originator.getTenant(), originator.getDefaultAccount(), originator.getName(), field.name(), oldValue, newValue);
    }

    public static void logFileSent(User user, Send send, boolean vopOrder) {
        record(Message.FILE_SENT, user, tenantOf(send.getBank()), null, send.getOrderNumber(), String.valueOf(vopOrder));
    }

    public static void logOrderRecalled(User user, Send send, Send recalledOrder) {
        record(Message.ORDER_RECALLED, user, tenantOf(send.getBank()), null, send.getOrderNumber(), recalledOrder.getOrderNumber());
    }

    public static boolean isErrorLog(Log log) {
        Message message = message(log);
        return message != null && message.error;
    }

    /** The text of a log entry: its message key with the recorded values. */
    public static String getMessage(User user, Log log, Locale locale) {
        String parameters = log.getParameters();
        Object[] values = parameters == null || parameters.isEmpty() ? new Object[0] : parameters.split(SEPARATOR, -1);
        return BankingApiMessages.getString(locale, "Logger." + log.getMessageName(), values);
    }

    private static Message message(Log log) {
        try {
            return log.getMessageName() == null ? null : Message.valueOf(log.getMessageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A login's tenant: the user's chosen tenant, else the first assigned one (none for an admin without tenants). */
    private static Tenant tenantOf(User user) {
        if (user == null) {
            return null;
        }
        if (user.getPreselectedTenant() != null) {
            return user.getPreselectedTenant();
        }
        return user.getTenants().isEmpty() ? null : user.getTenants().getFirst();
    }

    private static Tenant tenantOf(Account account) {
        return account == null ? null : tenantOf(account.getBank());
    }

    private static Tenant tenantOf(BankSettings bank) {
        return bank == null ? null : bank.getTenant();
    }

    private static void record(Message message, User actor, Tenant tenant, Account account, String... values) {
        Log log = new Log();
        log.setTenant(tenant);
        log.setAccount(account);
        log.setMessageName(message.name());
        log.setLogTime(new Date());
        log.setActor(actor);
        StringBuilder parameters = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                parameters.append(SEPARATOR);
            }
            parameters.append(values[i] == null ? "" : values[i]);
        }
        log.setParameters(parameters.toString());
        log.save();
    }
}
