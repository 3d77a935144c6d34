/*
 * Validates and stores DTAZV payment originators. The constructor reads a stored PaymentOriginator
 * through DtazvOriginatorData to fill the form. validate checks the tenant and the default
 * account, converts every text line into the DTAZV character set, then checks that the name is
 * present, valid and unique. store writes the fields the user may edit back through
 * DtazvOriginatorData, saves, and then logs changes of name, tenant and default account. The
 * tenant field is assigned in validate and read by store, so validate has to run first.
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
import de.businesslogics.banking.dta.api.DtazvOriginatorData;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for DTAZV originators. In addition to the originator form it holds the further name line,
 * the street and town lines and the contact person, as written into the DTAZV header and
 * transactions. All text lines take at most 35 characters of the DTAZV character set.
 */
public final class DtazvOriginatorForm extends OriginatorForm {

    /** Length of a DTAZV text line. */
    private static final int MAX_LINE_LENGTH = 35;

    /**
     * These lines are bound from the request as entered; validate overwrites each one with its
     * converted form, so store writes the converted text.
     */
    public String name2;
    public String street;
    public String town;
    public String contact;

    /**
     * New originator form.
     */
    public DtazvOriginatorForm() {
    }

    /**
     * The stored originator is decoded through DtazvOriginatorData so the separate DTAZV lines can
     * be read. The checked IOException is wrapped in a RuntimeException, so callers of this
     * constructor do not handle it.
     */
    public DtazvOriginatorForm(final PaymentOriginator paymentOriginator) {
        DtazvOriginatorData originator = new DtazvOriginatorData();
        try {
            originator.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.name = originator.getName();
        // An originator without a tenant leaves tenantId null.
        this.tenantId = (originator.getTenant() != null) ? originator.getTenant().getId() : null;
        this.name2 = originator.getName2();
        this.street = originator.getStreet();
        this.town = originator.getTown();
        this.contact = originator.getContact();
        // Without a default account, defaultAccountId keeps its initial value.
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
        // A tenant error returns at once, so no other field is checked and tenant stays
        // unresolved.
        if (tenantError != null) {
            return form.withError("tenantId", tenantError);
        }
        // This resolved tenant scopes the name lookup below and is written by store.
        this.tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);

        // check default account id
        String accountError = checkAccountId(user);
        // Like the tenant error, an account error returns before any text line is converted or
        // checked.
        if (accountError != null) {
            return form.withError("defaultAccountId", accountError);
        }

        // The lines are brought into the DTAZV character set first, so the checks see the
        // converted text.
        this.name = DtazvPaymentForm.convertToDtazvStringFormat(this.name, MAX_LINE_LENGTH);
        this.name2 = DtazvPaymentForm.convertToDtazvStringFormat(this.name2, MAX_LINE_LENGTH);
        this.street = DtazvPaymentForm.convertToDtazvStringFormat(this.street, MAX_LINE_LENGTH);
        this.town = DtazvPaymentForm.convertToDtazvStringFormat(this.town, MAX_LINE_LENGTH);
        this.contact = DtazvPaymentForm.convertToDtazvStringFormat(this.contact, MAX_LINE_LENGTH);

        // check originator name
        if ((this.name == null) || this.name.trim().isEmpty()) {
            form = form.withError("name", messages.at("error.required"));
        } else if (!RegularExpressions.DTAZV_GUI.matches(this.name)) {
            form = form.withError("name", messages.at("error.invalid"));
        } else {
            // Names are unique per tenant among DTAZV originators. A match is allowed only when it
            // is the originator being edited.
            PaymentOriginator existingOriginator = PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, this.name,
                    tenant);
            // A new originator, with no object or no id, fails on any match. When editing
            // originator 7, a match with id 7 passes and a match with id 9 fails.
            if (existingOriginator != null && (paymentOriginator == null || paymentOriginator.getId() == null
                    || !paymentOriginator.getId().equals(existingOriginator.getId()))) {
                form = form.withError("name", BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.nameAlreadyExists"));
            }
        }
        // Unlike the early returns above, these checks add up, so several lines can each get an
        // error in one pass.
        form = checkLine(form, messages, "name2", this.name2);
        form = checkLine(form, messages, "street", this.street);
        form = checkLine(form, messages, "town", this.town);
        form = checkLine(form, messages, "contact", this.contact);
        return form;
    }

    /** An optional line must match the DTAZV character set. */
    private static Form<? extends OriginatorForm> checkLine(Form<? extends OriginatorForm> form, Messages messages,
            String field, String value) {
        // Null and empty lines are allowed; only text that is present has to match.
        if ((value != null) && !value.isEmpty() && !RegularExpressions.DTAZV_GUI.matches(value)) {
            return form.withError(field, messages.at("error.invalid"));
        }
        return form;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void store(final PaymentOriginator paymentOriginator, final User user) throws IOException {
        // The stored values are loaded first, so the old name, tenant and account can be read for
        // logging before the setters replace them.
        DtazvOriginatorData originatorData = new DtazvOriginatorData();
        originatorData.setPaymentOriginator(paymentOriginator);
        // A new originator gets its payment type; changes of a new originator are not logged.
        boolean isNewOriginator = paymentOriginator.getId() == null;
        if (isNewOriginator) {
            paymentOriginator.setPaymentType(PaymentType.DTAZV);
        }

        // oldName must be read before setName overwrites it.
        String oldName = originatorData.getName();
        boolean nameChanged = false;
        // A field for which isFieldEnabled gives false keeps the value loaded from
        // paymentOriginator.
        if (isFieldEnabled("name", user)) {
            // For a new originator nameChanged stays false, so creation logs nothing.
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
        if (isFieldEnabled("contact", user)) {
            originatorData.setContact(contact);
        }

        Tenant oldTenant = originatorData.getTenant();
        boolean tenantChanged = false;
        if (isFieldEnabled("tenantId", user)) {
            // Tenants are compared by id. Null and null count as the same, while null and 3 count
            // as a change.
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

        // Logging comes after save, so nothing is logged if save throws.
        originatorData.save();

        if (nameChanged) {
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.NAME, oldName, name);
        }
        if (tenantChanged) {
            // Log values take the form "name (id)", for example "Main (3)", or null when there is
            // no tenant.
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TENANT_ID,
                    (oldTenant == null ? null : (oldTenant.getName() + " (" + oldTenant.getId() + ")")),
                    (tenant == null ? null : (tenant.getName() + " (" + tenant.getId() + ")")));
        }
        if (accountChanged) {
            Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.DEFAULT_ACCOUNT,
                    (oldAccount == null ? null : (oldAccount.getName() + " (" + oldAccount.getId() + ")")),
                    (defaultAccount == null ? null : (defaultAccount.getName() + " (" + defaultAccount.getId() + ")")));
        }
    }

    /**
     * Boxed ids are compared with equals rather than ==, which would compare references and could
     * fail for equal values above 127.
     */
    private static boolean sameId(Integer a, Integer b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
