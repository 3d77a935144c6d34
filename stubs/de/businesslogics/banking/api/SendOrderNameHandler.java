/** Stand-in for the maker's banking library: the names under which a user sees order types. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.User;
import java.util.Locale;

public class SendOrderNameHandler {

    /** Names for the given user; all users see the same names here. */
    public SendOrderNameHandler(User user) {
    }

    /** The name of an order type or BTF for the user. */
    public String getOrderName(String orderTypeOrBtf, Locale locale) {
        return BankingApiMessages.getString(locale, "SendOrderName." + orderTypeOrBtf);
    }
}
