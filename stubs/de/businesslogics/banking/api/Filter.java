/** Stand-in for the maker's banking library: texts of the comparators offered in list filters. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.FilterComparator;
import java.util.Locale;

public final class Filter {

    private Filter() {
    }

    public static String getTextComparatorText(FilterComparator.Text comparator, Locale locale) {
        return BankingApiMessages.getString(locale, "Filter.text." + comparator.name());
    }

    public static String getPaymentTypeComparatorText(FilterComparator.PaymentType comparator, Locale locale) {
        return BankingApiMessages.getString(locale, "Filter.paymentType." + comparator.name());
    }

    public static String getDateComparatorText(FilterComparator.Date comparator, Locale locale) {
        return BankingApiMessages.getString(locale, "Filter.date." + comparator.name());
    }

    public static String getAmountComparatorText(FilterComparator.Amount comparator, Locale locale) {
        return BankingApiMessages.getString(locale, "Filter.amount." + comparator.name());
    }
}
