/** Stand-in for the maker's banking library: the column separators offered for CSV files. */
package de.businesslogics.banking.api;

import java.util.Locale;

public enum CsvColumnSeparator {
    SEMICOLON(';'), PIPE('|'), TABULATOR('\t'), SPACE(' '), COMMA(',');

    private final char separator;

    CsvColumnSeparator(char separator) {
        this.separator = separator;
    }

    public char getSeparator() {
        return separator;
    }

    public String getDescription(Locale locale) {
        return BankingApiMessages.getString(locale, "CsvColumnSeparator." + name());
    }
}
