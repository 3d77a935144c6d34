/** Stand-in for the maker's banking library: the names under which a user sees order types. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import java.util.Locale;

public class SendOrderNameHandler {

    /** Names for the given user; all users see the same names here. */
    public SendOrderNameHandler(User user) {
    }

    /** The name of an order type or BTF for the user; a BTF is named by the order type it stands for. */
    public String getOrderName(String orderTypeOrBtf, Locale locale) {
        String orderType = orderTypeOrBtf;
        if (BTFTranslator.isBTFString(orderTypeOrBtf)) {
            RestrictedServiceType service = BTFTranslator.convertFrom(orderTypeOrBtf);
            String standsFor = SendParameters.getDefaultOrderType(BTFTranslator.isVOO(service) ? SendParameters.reverseVOO(service) : service);
            orderType = standsFor == null ? orderTypeOrBtf : standsFor;
        }
        return BankingApiMessages.getString(locale, "SendOrderName." + orderType);
    }
}
