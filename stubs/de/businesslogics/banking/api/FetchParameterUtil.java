/** Stand-in for the maker's banking library: the default order type (EBICS 2.x) or BTF (EBICS 3.0) for fetching each kind of statement or report. */
package de.businesslogics.banking.api;

import de.businesslogics.ebics.schema.h005.RestrictedServiceType;

public final class FetchParameterUtil {

    /** The kinds of files fetched from banks. */
    public enum StatementType {
        mt940("STA", "EOP", null, "mt940"),
        mt942("VMK", "STM", null, "mt942"),
        camt052("C52", "STM", null, "camt.052"),
        camt053("C53", "EOP", null, "camt.053"),
        camt054("C5N", "REP", "SCT", "camt.054"),
        camt054CreditAdvice("C54", "REP", null, "camt.054"),
        cfonb("FEB", "EOP", null, "cfonb120"),
        pdfStatement("BKA", "EOP", null, "pdf"),
        otherPdfDocument("BKI", "OTH", null, "pdf"),
        pain002ReportSCT("CRZ", "PSR", "SCT", "pain.002"),
        pain002ReportSCI("CIZ", "PSR", "SCI", "pain.002"),
        pain002ReportSDD("CDZ", "PSR", "SDD", "pain.002"),
        camt029Report("C29", "PSR", null, "camt.029");

        private final String orderType;
        private final String service;
        private final String option;
        private final String message;

        StatementType(String orderType, String service, String option, String message) {
            this.orderType = orderType;
            this.service = service;
            this.option = option;
            this.message = message;
        }
    }

    private FetchParameterUtil() {
    }

    /** The default order type, or for EBICS 3.0 the BTF in the bank's country scope. */
    public static String getDefaultFetchParameter(StatementType type, boolean ebics30OrNewer, String countryCode) {
        if (!ebics30OrNewer) {
            return type.orderType;
        }
        String scope = countryCode != null && countryCode.matches("[A-Z]{2}") ? countryCode : null;
        return new RestrictedServiceType(type.service, scope, type.option, null, type.message, null, null, null).toString();
    }
}
