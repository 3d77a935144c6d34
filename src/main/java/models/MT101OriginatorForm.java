/*
 * Maps an MT101 originator between the stored PaymentOriginator and form fields, always going
 * through MT101OriginatorData, which holds the extra lines and BICs. The constructor fills the
 * fields from a stored originator. validate resolves the tenant, checks the default account,
 * converts the text lines and BICs in place, then checks them and adds field errors to the form.
 * store must follow a successful validate, since it writes the tenant that validate resolved. It
 * copies only the fields the user may edit, saves, and then logs changes to name, tenant and
 * default account of originators that already exist.
 */
package models;

import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt101.api.MT101OriginatorData;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for MT101 originators (ordering customers). In addition to the originator form it holds the
 * further name line, the street and town lines, and the BICs of the sending institution and of the
 * institution that receives the request for transfer. The text lines take at most 35 characters of
 * the SWIFT character set.
 */
public final class MT101OriginatorForm extends OriginatorForm {

    /** Length of a SWIFT text line. */
    private static final int MAX_LINE_LENGTH = 35;

    public String name2;
    public String street;
    public String town;
    public String senderBic;
    public String receiverBic;

    /**
     * New originator form.
     */
    public MT101OriginatorForm() {
    }

    /**
     * An IOException from reading the stored originator is rethrown unchecked, so callers need no
     * handling.
     */
    public MT101OriginatorForm(final PaymentOriginator paymentOriginator) {
        MT101OriginatorData originator = new MT101OriginatorData();
        try {
            originator.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.name = originator.getName();
        // A stored originator without a tenant leaves tenantId null.
        this.tenantId = (originator.getTenant() != null) ? originator.getTenant().getId() : null;
        this.name2 = originator.getName2();
        this.street = originator.getStreet();
        this.town = originator.getTown();
        this.senderBic = originator.getSenderBic();
        this.receiverBic = originator.getReceiverBic();
        // The default account is read from the PaymentOriginator itself; with none,
        // defaultAccountId keeps its unset value.
        if (paymentOriginator.getDefaultAccount() != null) {
            this.defaultAccountId = paymentOriginator.getDefaultAccount().getId();
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Form<? extends OriginatorForm> validate(Form<? extends OriginatorForm> form, User user, Messages messages,
            PaymentOriginator paymentOriginator) {
        // validate tenant
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        // A tenant error returns at once, so no other field is checked and only this error is
        // shown.
        if (tenantError != null) {
            return form.withError("tenantId", tenantError);
        }
        // The resolved tenant is used by the name lookup below and later by store.
        this.tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);

        // check default account id
        String accountError = checkAccountId(user);
        // An account error also ends validation early, before the lines are converted.
        if (accountError != null) {
            return form.withError("defaultAccountId", accountError);
        }

        // The lines are brought into the SWIFT character set first, so the checks see the
        // converted text.
        this.name = Mt101PaymentForm.convertToMt101StringFormat(this.name, MAX_LINE_LENGTH);
        this.name2 = Mt101PaymentForm.convertToMt101StringFormat(this.name2, MAX_LINE_LENGTH);
        this.street = Mt101PaymentForm.convertToMt101StringFormat(this.street, MAX_LINE_LENGTH);
        this.town = Mt101PaymentForm.convertToMt101StringFormat(this.town, MAX_LINE_LENGTH);
        this.senderBic = normalizeBic(this.senderBic);
        this.receiverBic = normalizeBic(this.receiverBic);

        // check originator name
        if ((this.name == null) || this.name.trim().isEmpty()) {
            // From here on errors are collected on the reassigned form rather than returned, so
            // several fields can be marked in one pass.
            form = form.withError("name", messages.at("error.required"));
        } else if (!Mt101PaymentForm.isMt101String(this.name)) {
            form = form.withError("name", messages.at("error.invalid"));
        } else {
            // Names are unique per tenant among MT101 originators. A match is allowed only when it
            // is the originator being edited.
            PaymentOriginator existingOriginator = PaymentOriginator.findOriginatorByName(PaymentType.MT101, this.name,
                    tenant);
            // Editing originator 7 and finding the name on originator 7 passes. Finding it on
            // originator 9, or creating a new originator (null id), gives the error.
            if (existingOriginator != null && (paymentOriginator == null || paymentOriginator.getId() == null
                    || !paymentOriginator.getId().equals(existingOriginator.getId()))) {
                form = form.withError("name", BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.nameAlreadyExists"));
            }
        }
        // The optional lines are checked even when the name failed, so all their errors show
        // together.
        form = checkLine(form, messages, "name2", this.name2);
        form = checkLine(form, messages, "street", this.street);
        form = checkLine(form, messages, "town", this.town);
        // Both BICs are optional, but a given one must be a valid BIC.
        if ((this.senderBic != null) && !RegularExpressions.BIC.matches(this.senderBic)) {
            form = form.withError("senderBic", messages.at("error.invalid"));
        }
        if ((this.receiverBic != null) && !RegularExpressions.BIC.matches(this.receiverBic)) {
            form = form.withError("receiverBic", messages.at("error.invalid"));
        }
        return form;
    }

    /** An optional line must match the SWIFT character set. */
    private static Form<? extends OriginatorForm> checkLine(Form<? extends OriginatorForm> form, Messages messages,
            String field, String value) {
        // Null or empty lines pass; only the name is required.
        if ((value != null) && !value.isEmpty() && !Mt101PaymentForm.isMt101String(value)) {
            return form.withError(field, messages.at("error.invalid"));
        }
        return form;
    }

    /** Blanks are removed and letters upper-cased, e.g. "deut de ff" becomes "DEUTDEFF"; empty becomes null. */
    private static String normalizeBic(String bic) {
        if (bic == null) {
            return null;
        }
        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        String result = bic.replaceAll("\\s", "").toUpperCase(java.util.Locale.ROOT);
        // An all-blank BIC becomes null, so the optional BIC checks below skip it.
        return result.isEmpty() ? null : result;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void store(final PaymentOriginator paymentOriginator, final User user) throws IOException {
        MT101OriginatorData originatorData = new MT101OriginatorData();
        originatorData.setPaymentOriginator(paymentOriginator);
        // A new originator gets its payment type; changes of a new originator are not logged.
        boolean isNewOriginator = paymentOriginator.getId() == null;
        if (isNewOriginator) {
            paymentOriginator.setPaymentType(PaymentType.MT101);
        }

        String oldName = originatorData.getName();
        boolean nameChanged = false;
        // A field the user may not edit keeps its stored value, and its change is never logged.
        if (isFieldEnabled("name", user)) {
            // New originators never count as renamed.
            nameChanged = !isNewOriginator && Utils.fieldValueChanged(oldName, name);
            originatorData.setName(name);
        }
        if (isFieldEnabled("name2", user)) {
            originatorData.setName2(name2);
        }
        if (isFieldEnabled("street", user)) {
            originatorData.setStreet(street);
        }
        if (isFieldEnabled("town", user)) {
            originatorData.setTown(town);
        }
        if (isFieldEnabled("senderBic", user)) {
            originatorData.setSenderBic(senderBic);
        }
        if (isFieldEnabled("receiverBic", user)) {
            originatorData.setReceiverBic(receiverBic);
        }

        // The old tenant and account are taken before they are overwritten, so the log can show
        // the previous value.
        Tenant oldTenant = originatorData.getTenant();
        boolean tenantChanged = false;
        if (isFieldEnabled("tenantId", user)) {
            // Tenants are compared by id, so null to null counts as unchanged. Old tenant 3 and
            // new tenant 3 give no log entry.
            tenantChanged = !isNewOriginator && !sameId(oldTenant == null ? null : oldTenant.getId(),
                    tenant == null ? null : tenant.getId());
            originatorData.setTenant(tenant);
        }

        Account oldAccount = originatorData.getDefaultAccount();
        boolean accountChanged = false;
        if (isFieldEnabled("defaultAccountId", user)) {
            accountChanged = !isNewOriginator && !sameId(oldAccount == null ? null : oldAccount.getId(),
                    defaultAccount == null ? null : defaultAccount.getId());
            originatorData.setDefaultAccount(defaultAccount);
        }

        // Logging happens only after the save, so log entries follow the stored change.
        originatorData.save();

        if (nameChanged) {
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.NAME, oldName, name);
        }
        if (tenantChanged) {
            // Tenants are logged as name and id, e.g. "Main (3)", or null when there is none.
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TENANT_ID,
                    (oldTenant == null ? null : (oldTenant.getName() + " (" + oldTenant.getId() + ")")),
                    (tenant == null ? null : (tenant.getName() + " (" + tenant.getId() + ")")));
        }
        if (accountChanged) {
            // Accounts use the same name and id form as tenants.
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.DEFAULT_ACCOUNT,
                    (oldAccount == null ? null : (oldAccount.getName() + " (" + oldAccount.getId() + ")")),
                    (defaultAccount == null ? null : (defaultAccount.getName() + " (" + defaultAccount.getId() + ")")));
        }
    }

    /**
     * Null-safe id comparison: two nulls are equal, and null never equals a number.
     */
    private static boolean sameId(Integer a, Integer b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
