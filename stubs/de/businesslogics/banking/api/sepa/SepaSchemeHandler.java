/** Stand-in for the maker's banking library: the SEPA scheme versions (pain formats) offered per payment type and the one a bank uses. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SepaSchemeHandler {

    private SepaSchemeHandler() {
    }

    /** The schemes for a payment type: pain.008 ones for direct debits, pain.001 ones for transfers (all if none is named so). */
    public static PaymentTransferType.Scheme[] getSchemes(PmtType pmtType) {
        String message = isDebit(pmtType) ? "008" : "001";
        List<PaymentTransferType.Scheme> result = new ArrayList<>();
        for (PaymentTransferType.Scheme scheme : PaymentTransferType.Scheme.values()) {
            if (scheme.name().contains(message)) {
                result.add(scheme);
            }
        }
        return result.isEmpty() ? PaymentTransferType.Scheme.values() : result.toArray(new PaymentTransferType.Scheme[0]);
    }

    /** The scheme as written in files, e.g. "pain.001.001.09". */
    public static String getSchemeName(PaymentTransferType.Scheme scheme) {
        return scheme.name().toLowerCase(Locale.ROOT).replace('_', '.');
    }

    /** The writer version for the scheme set at the bank, else the newest one. */
    public static GeneralSEPAWriter.Version getSepaVersion(BankSettings bank, PmtType pmtType) {
        GeneralSEPAWriter.Version[] versions = GeneralSEPAWriter.Version.values();
        PaymentTransferType.Scheme scheme = null;
        for (SendParameters parameters : SendParameters.getSendParametersForPmtTypes(bank, List.of(pmtType))) {
            scheme = parameters.getScheme();
        }
        if (scheme != null) {
            String wanted = normalize(scheme.name());
            for (GeneralSEPAWriter.Version version : versions) {
                if (normalize(version.name()).equals(wanted) || wanted.endsWith(normalize(version.name()))) {
                    return version;
                }
            }
        }
        return versions[versions.length - 1];
    }

    private static boolean isDebit(PmtType pmtType) {
        return pmtType != null && pmtType.name().contains("DIRECT_DEBIT");
    }

    private static String normalize(String name) {
        return name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
