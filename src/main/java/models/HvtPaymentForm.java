/*
 * Turns an EBICS HVT order info element into a payment form that shows an open order or order
 * details. Each order constructor hands the order to the superclass and then runs setup. Setup
 * copies the amount, currency, credit flag, execution date, account holders sorted by role, and
 * description texts into fields. The validation, recipient, originator and handler hooks return
 * null or the given form unchanged, so they do no work here. reloadFormInternal wraps this same
 * instance in a Play form again.
 */
package models;

import controllers.util.DsOrderPaymentInfo;

import de.businesslogics.banking.api.FormSettings;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.ebics.schema.types.AccountHolderRole;
import de.businesslogics.ebics.schema.types.AttributedAccount;

import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;

/**
 * Value object for the HVT payment form.
 */
public final class HvtPaymentForm extends PaymentForm {

    public String presenterName;
    public String presenterAccount;
    public String presenterBankcode;
    public String otherHolderName;
    public String otherHolderAccount;
    public String otherHolderBankcode;
    public String details;
    public String comment;

    /**
     * Set only by setup, and only when the info amount carries a credit flag; otherwise it stays
     * false.
     */
    private boolean isCredit;

    /**
     * Leaves every field unset, because setup does not run on this path.
     */
    public HvtPaymentForm() {
        super();
    }

    /**
     * setup runs after the superclass constructor, so any field it assigns replaces what the
     * superclass set; the description fields are appended to instead.
     */
    public HvtPaymentForm(DsOpenOrder order, HVTOrderInfo info) throws PaymentException {
        super(order, false);
        setup(info);
    }

    /**
     * Same order of steps as the open-order constructor: the superclass reads the order details
     * first, then the HVT values are laid over them.
     */
    public HvtPaymentForm(DsOrderDetails details, HVTOrderInfo info) throws PaymentException {
        super(details, false);
        setup(info);
    }


    @Override
    public PaymentHandler<?> loadPaymentHandler(User user) {
        return null;
    }


    @Override
    public boolean isUrgentPmtType(PaymentTransferType.PmtType type) {
        // Urgency is decided by the SEPA API, not by this form.
        return SepaApi.isUrgent(type);
    }

    @Override
    public boolean isCredit() {
        return this.isCredit;
    }

    @Override
    protected PaymentType getPaymentType(User user) {
        return null;
    }

    @Override
    protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
        return form;
    }


    @Override
    protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
            Tenant tenant) {
        return form;
    }


    @Override
    protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> formFilled, Messages msg,
            FormFactory formFactory, User user, Map<String, String> flashData) {
        return formFilled;

    }


    @Override
    protected void internalRecipientHandling(User user, PaymentHandler<?> paymentHandler, Tenant tenant) {
    }

    @Override
    protected PaymentTransferType.PmtType getInternalPmtType() {
        return null;
    }


    @Override
    protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
        // Builds a fresh form filled from the field values this instance holds now.
        return formFactory.form(HvtPaymentForm.class).fill(this);
    }


    @Override
    protected FormSettings.Form getFormSettingsType() {
        return null;
    }


    /**
     * @param info HVT info element
     */
    private void setup(HVTOrderInfo info) {
        // Without an amount element, the amount, currency and credit flag keep whatever values
        // they had before.
        if (info.getAmount() != null) {
            this.amount = info.getAmount().getValue();
            if (info.getAmount().getCurrency() != null) {
                this.currency = info.getAmount().getCurrency().getCurrencyCode();
            } else {
                // If an amount is present but has no currency, any earlier currency is cleared.
                this.currency = null;
            }
            if (info.getAmount().getCredit() != null) {
                this.isCredit = info.getAmount().getCredit();
            }
        }
        // A missing execution date sets the field to null rather than keeping the earlier value.
        this.executionDate = info.getExecutionDate() == null ? null : info.getExecutionDate().getDate();
        // Accounts are handled in list order, so when two accounts share a role the later one
        // overwrites the earlier one's fields.
        for (AttributedAccount acc : info.getAccountInfos()) {
            String no1 = acc.getAccountNumber() != null ? acc.getAccountNumber().getValue() : null;
            String no2 = acc.getAccountNumber2() != null ? acc.getAccountNumber2().getValue() : null;
            // An account is skipped if it has no holder or has neither account number. For
            // example, a holder with both numbers null is ignored entirely.
            if (acc.getAccountHolder() == null || (no1 == null && no2 == null)) {
                // skip invalid account
                continue;
            }
            String bankcode1 = acc.getBankCode() != null ? acc.getBankCode().getValue() : null;
            String bankcode2 = acc.getBankCode2() != null ? acc.getBankCode2().getValue() : null;
            String currency = acc.getCurrency() != null ? acc.getCurrency().getCurrencyCode() : null;
            if (acc.getAccountHolder().getRole() == AccountHolderRole.Originator) {
                this.originatorName = acc.getAccountHolder().getValue();
                // Only the originator is matched against stored accounts. The first number is
                // tried with the first bank code, then the second number with the second bank
                // code. The currency is shared by both lookups.
                Account accountVO = no1 != null ? DsOrderPaymentInfo.findUnknownAccount(getBankFromVO(), no1, bankcode1, currency) : null;
                if (accountVO == null && no2 != null) {
                    accountVO = DsOrderPaymentInfo.findUnknownAccount(getBankFromVO(), no2, bankcode2, currency);
                }
                // With no match, originatorAccountId keeps its earlier value.
                if (accountVO != null) {
                    this.originatorAccountId = accountVO.getId();
                }

                // The number and the bank code each fall back on their own. So account number 1
                // can be paired with bank code 2 when bank code 1 is missing.
                this.originatorAccount = (no1 != null) ? no1 : no2;
                this.originatorBankCode = (bankcode1 != null) ? bankcode1 : bankcode2;

            } else if (acc.getAccountHolder().getRole() == AccountHolderRole.Recipient) {
                // The recipient, presenter and other-holder branches store the raw values only,
                // with no account lookup.
                this.recipientName = acc.getAccountHolder().getValue();

                if (acc.getAccountNumber() != null) {
                    this.recipientAccount = acc.getAccountNumber().getValue();
                } else if (acc.getAccountNumber2() != null) {
                    this.recipientAccount = acc.getAccountNumber2().getValue();
                } else {
                    this.recipientAccount = null;
                }

                if (acc.getBankCode() != null) {
                    this.recipientBankCode = acc.getBankCode().getValue();
                } else if (acc.getBankCode2() != null) {
                    this.recipientBankCode = acc.getBankCode2().getValue();
                } else {
                    this.recipientBankCode = null;
                }

            } else if (acc.getAccountHolder().getRole() == AccountHolderRole.Presenter) {
                this.presenterName = acc.getAccountHolder().getValue();

                if (acc.getAccountNumber() != null) {
                    this.presenterAccount = acc.getAccountNumber().getValue();
                } else if (acc.getAccountNumber2() != null) {
                    this.presenterAccount = acc.getAccountNumber2().getValue();
                } else {
                    this.presenterAccount = null;
                }

                if (acc.getBankCode() != null) {
                    this.presenterBankcode = acc.getBankCode().getValue();
                } else if (acc.getBankCode2() != null) {
                    this.presenterBankcode = acc.getBankCode2().getValue();
                } else {
                    this.presenterBankcode = null;
                }

            } else if (acc.getAccountHolder().getRole() == AccountHolderRole.Other) {
                this.otherHolderName = acc.getAccountHolder().getValue();

                if (acc.getAccountNumber() != null) {
                    this.otherHolderAccount = acc.getAccountNumber().getValue();
                } else if (acc.getAccountNumber2() != null) {
                    this.otherHolderAccount = acc.getAccountNumber2().getValue();
                } else {
                    this.otherHolderAccount = null;
                }

                if (acc.getBankCode() != null) {
                    this.otherHolderBankcode = acc.getBankCode().getValue();
                } else if (acc.getBankCode2() != null) {
                    this.otherHolderBankcode = acc.getBankCode2().getValue();
                } else {
                    this.otherHolderBankcode = null;
                }
            }
        }
        // Texts of the same type are joined in order with no separator. For example, Purpose "AB"
        // followed by "CD" gives "ABCD". Description types other than these three are ignored.
        for (HVTOrderInfo.MyDescription desc : info.getDescriptions()) {
            if (desc.getType() == HVTOrderInfo.DescriptionType.Purpose) {
                // If the superclass already set a purpose, the HVT purpose texts are appended to
                // it.
                if (purpose == null) {
                    purpose = desc.getValue();
                } else {
                    purpose += desc.getValue();
                }
            } else if (desc.getType() == HVTOrderInfo.DescriptionType.Details) {
                if (details == null) {
                    details = desc.getValue();
                } else {
                    details += desc.getValue();
                }
            } else if (desc.getType() == HVTOrderInfo.DescriptionType.Comment) {
                if (comment == null) {
                    comment = desc.getValue();
                } else {
                    comment += desc.getValue();
                }
            }
        }
    }

}
