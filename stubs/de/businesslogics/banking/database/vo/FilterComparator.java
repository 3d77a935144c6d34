/** Stand-in for the maker's banking library: the comparators a filter applies to its text, date, amount and type fields. */
package de.businesslogics.banking.database.vo;

public final class FilterComparator {

    private FilterComparator() {
    }

    public enum Amount {
        BETWEEN, GREATER, LESS
    }

    public enum Date {
        BETWEEN, GREATER, LESS
    }

    public enum PaymentType {
        EQUAL, NOT_EQUAL
    }

    public enum SendState {
        EQUAL, NOT_EQUAL
    }

    public enum Text {
        CONTAINS, CONTAINS_NOT, STARTS_WITH, ENDS_WITH
    }
}
