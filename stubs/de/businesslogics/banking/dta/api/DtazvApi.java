/** Stand-in for the maker's banking library: recognition of DTAZV (German foreign payment format) payment and order types. */
package de.businesslogics.banking.dta.api;

import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.ebics.client.BTFTranslator;
import java.util.Locale;
import java.util.Set;

public final class DtazvApi {

    /** EBICS order types that carry DTAZV files: foreign transfers and euro express payments; at EBICS 3.0 a BTF whose message is dtazv. */
    private static final Set<String> ORDER_TYPES = Set.of("AZV", "EUE");

    private DtazvApi() {
    }

    public static PmtType getPmtType() {
        return PmtType.DTAZV_TRANSFER;
    }

    public static boolean isDtazvOrderType(String orderType) {
        if (BTFTranslator.isBTFString(orderType)) {
            return "dtazv".equalsIgnoreCase(BTFTranslator.convertFrom(orderType).getMessageName());
        }
        return orderType != null && ORDER_TYPES.contains(orderType.toUpperCase(Locale.ROOT));
    }

    public static boolean isDtazvPmtType(PmtType type) {
        return type == PmtType.DTAZV_TRANSFER;
    }

    /** DTAZV payment types 20 to 29 are drawn as bank cheques; the key may be given as "20" or "TYPE_20". */
    public static boolean isChequePaymentType(String paymentType) {
        if (paymentType == null) {
            return false;
        }
        String key = paymentType.replaceAll("\\D", "");
        return key.length() == 2 && key.charAt(0) == '2';
    }
}
