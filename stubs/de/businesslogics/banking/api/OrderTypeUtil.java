/** Stand-in for the maker's banking library: the order types offered in the send and fetch dialogs. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.UserPermission;
import io.ebean.DB;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OrderTypeUtil {

    private OrderTypeUtil() {
    }

    /** The bank's send order types the bank user has a permission for. */
    public static List<OrderType> findOrderTypesForSendDialog(BankUser bankUser) {
        Set<String> permitted = new HashSet<>();
        for (UserPermission permission : UserPermission.findSendPermissionsForBankUser(bankUser).findList()) {
            OrderType type = permission.getOrderType();
            if (type != null) {
                permitted.add(type.getOrderType());
                permitted.add(type.getFileFormat());
            }
        }
        List<OrderType> result = new ArrayList<>();
        for (OrderType orderType : OrderType.findSendOrderTypesForBank(bankUser.getBank())) {
            if (permitted.contains(orderType.getOrderType()) || permitted.contains(orderType.getFileFormat())) {
                result.add(orderType);
            }
        }
        return result;
    }

    /** The order types known for the bank. */
    public static List<OrderType> findOrderTypesForFetchDialog(BankSettings bank) {
        return DB.find(OrderType.class).where().eq("bank", bank).findList();
    }
}
