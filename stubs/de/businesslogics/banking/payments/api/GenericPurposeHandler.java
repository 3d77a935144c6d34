/** Stand-in for the maker's banking library: fills in the date placeholders of a template's or standing order's generic purpose. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Placeholders: {DD} day, {MM} month, {YYYY} and {YY} year, {MONTH} name of the month, {Q}
 * quarter, {PREV_MM}, {PREV_YYYY} and {PREV_MONTH} for the month before.
 */
public class GenericPurposeHandler {

    private final String genericPurpose;

    private GenericPurposeHandler(String genericPurpose) {
        this.genericPurpose = genericPurpose;
    }

    /** The handler of a template's generic purpose (its genericPurpose column). */
    public static GenericPurposeHandler getGenericPurposeHandlerForPaymentTemplate(PaymentTemplate template) {
        Object purpose = PaymentTable.property(template, "genericPurpose");
        return new GenericPurposeHandler(purpose == null ? null : purpose.toString());
    }

    /** The handler of a standing order's generic purpose (its genericPurpose column). */
    public static GenericPurposeHandler getGenericPurposeHandlerForPeriodicPayment(PeriodicPayment payment) {
        return new GenericPurposeHandler(payment.getGenericPurpose());
    }

    /** The purpose for a day, or null where the template has no generic purpose. */
    public String evaluatePurposeForDate(Date date) {
        if (genericPurpose == null || genericPurpose.isEmpty()) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar previous = (Calendar) day.clone();
        previous.add(Calendar.MONTH, -1);
        Locale german = Locale.GERMANY;
        return genericPurpose
            .replace("{DD}", new SimpleDateFormat("dd").format(date))
            .replace("{MM}", new SimpleDateFormat("MM").format(date))
            .replace("{YYYY}", new SimpleDateFormat("yyyy").format(date))
            .replace("{YY}", new SimpleDateFormat("yy").format(date))
            .replace("{MONTH}", new SimpleDateFormat("MMMM", german).format(date))
            .replace("{Q}", String.valueOf(day.get(Calendar.MONTH) / 3 + 1))
            .replace("{PREV_MM}", new SimpleDateFormat("MM").format(previous.getTime()))
            .replace("{PREV_YYYY}", new SimpleDateFormat("yyyy").format(previous.getTime()))
            .replace("{PREV_MONTH}", new SimpleDateFormat("MMMM", german).format(previous.getTime()));
    }
}
