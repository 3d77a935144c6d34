/** Stand-in for the maker's banking library: recognition of MT101 (SWIFT request for transfer) payment and order types. */
package de.businesslogics.banking.mt101.api;

import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.ebics.client.BTFTranslator;
import java.util.Locale;
import java.util.Set;

public final class MT101Api {

    /** The EBICS order type of MT101 files (request for transfer); at EBICS 3.0 a BTF whose message is mt101. */
    private static final Set<String> ORDER_TYPES = Set.of("AXZ");

    private MT101Api() {
    }

    public static boolean isMt101OrderType(String orderType) {
        if (BTFTranslator.isBTFString(orderType)) {
            return "mt101".equalsIgnoreCase(BTFTranslator.convertFrom(orderType).getMessageName());
        }
        return orderType != null && ORDER_TYPES.contains(orderType.toUpperCase(Locale.ROOT));
    }

    public static boolean isMt101PmtType(PmtType type) {
        return type == PmtType.MT101_TRANSFER;
    }
}
