/** Stand-in for the maker's banking library: a description of how payments are read from a CSV or Excel file and which SEPA messages they become. */
package de.businesslogics.format.sepa.csv;

import de.businesslogics.format.sepa.GeneralSEPAWriter;

public class Format2 {

    private final String formatString;
    private final String language;
    private final XLSColumHandler columnHandler;
    private boolean createInstantPayments;
    private boolean createInternationalPayments;
    private GeneralSEPAWriter.Version sepaVersion;

    /**
     * @param formatString the column layout of the file
     * @param language the language of the file's texts (e.g. for amounts and dates)
     * @param columnHandler reads the columns of Excel files
     */
    public Format2(String formatString, String language, XLSColumHandler columnHandler) {
        this.formatString = formatString;
        this.language = language;
        this.columnHandler = columnHandler;
    }

    public void setCreateInstantPayments(boolean createInstantPayments) {
        this.createInstantPayments = createInstantPayments;
    }

    public void setCreateInternationalPayments(boolean createInternationalPayments) {
        this.createInternationalPayments = createInternationalPayments;
    }

    public void setSepaVersion(GeneralSEPAWriter.Version sepaVersion) {
        this.sepaVersion = sepaVersion;
    }
}
