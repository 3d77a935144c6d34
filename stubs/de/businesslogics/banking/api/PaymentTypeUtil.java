/** Stand-in for the maker's banking library: names and titles of payment types; without a message catalogue each is its message key. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import java.util.Locale;

public class PaymentTypeUtil {

    private final Locale locale;

    public PaymentTypeUtil(Locale locale) {
        this.locale = locale;
    }

    public String getNameForOpenPaymentOverview(OpenPayment payment, boolean newATXWording) {
        return getUniquePaymentName(locale, payment.getPmtType(), newATXWording);
    }

    public String getNameForSignedPaymentOverview(SignedPayment payment, boolean newATXWording) {
        return getUniquePaymentName(locale, payment.getPmtType(), newATXWording);
    }

    public String getNameForSendOverview(Send send, boolean newATXWording) {
        return send.getPmtType() != null ? getUniquePaymentName(locale, send.getPmtType(), newATXWording)
                : BankingApiMessages.getString(locale, "PaymentTypeUtil.file");
    }

    public String getNameForDSOverview(DsOpenOrder order, boolean newATXWording) {
        return BankingApiMessages.getString(locale, "PaymentTypeUtil.order", order.getFileType(), order.getOrderId());
    }

    /** The name of a payment type, unique among all payment types. */
    public static String getUniquePaymentName(Locale locale, PmtType pmtType, boolean newATXWording) {
        return pmtType == null ? "" : BankingApiMessages.getString(locale, key(pmtType.name(), "name", newATXWording));
    }

    public static String getUniquePaymentTypeName(Locale locale, PaymentType paymentType, boolean newATXWording) {
        return paymentType == null ? "" : BankingApiMessages.getString(locale, key(paymentType.name(), "name", newATXWording));
    }

    public static String getRecipientType(Locale locale, PaymentType paymentType, boolean newATXWording) {
        return BankingApiMessages.getString(locale, key(paymentType.name(), "recipient", newATXWording));
    }

    public static String getNameForSendReport(Locale locale, Send send) {
        return send.getPmtType() != null ? getUniquePaymentName(locale, send.getPmtType(), false)
                : BankingApiMessages.getString(locale, "PaymentTypeUtil.file");
    }

    public static String getTitleNewPayment(PmtType pmtType, Locale locale, boolean newATXWording) {
        return BankingApiMessages.getString(locale, key(pmtType.name(), "titleNew", newATXWording));
    }

    public static String getTitleEditPayment(PmtType pmtType, Locale locale, boolean newATXWording) {
        return BankingApiMessages.getString(locale, key(pmtType.name(), "titleEdit", newATXWording));
    }

    public static String getTitleNewRecipient(PaymentType paymentType, Locale locale, boolean newATXWording) {
        return BankingApiMessages.getString(locale, key(paymentType.name(), "titleNewRecipient", newATXWording));
    }

    public static String getTitleEditRecipient(PaymentType paymentType, Locale locale, boolean newATXWording) {
        return BankingApiMessages.getString(locale, key(paymentType.name(), "titleEditRecipient", newATXWording));
    }

    private static String key(String type, String what, boolean newATXWording) {
        return "PaymentTypeUtil." + type + "." + what + (newATXWording ? ".atx" : "");
    }
}
