/** Stand-in for the maker's banking library: the customer protocol entries (HAC, PTK) the bank reported for an order. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.banking.database.vo.Send;
import io.ebean.DB;
import io.ebean.Query;

public final class ProtocolUtil {

    private ProtocolUtil() {
    }

    public static Query<HacEntry> getHacEntries(DsOrderDetails order) {
        return hacEntries(order.getBank(), order.getOrderId());
    }

    public static Query<HacEntry> getHacEntries(Send send) {
        return hacEntries(send.getBank(), send.getOrderNumber());
    }

    public static Query<PtkEntry> getPtkEntries(DsOrderDetails order) {
        return ptkEntries(order.getBank(), order.getOrderId());
    }

    public static Query<PtkEntry> getPtkEntries(Send send) {
        return ptkEntries(send.getBank(), send.getOrderNumber());
    }

    private static Query<HacEntry> hacEntries(BankSettings bank, String orderId) {
        return DB.find(HacEntry.class).where().eq("bank", bank).eq("orderId", orderId).query().orderBy("hacTime asc, id asc");
    }

    private static Query<PtkEntry> ptkEntries(BankSettings bank, String orderId) {
        return DB.find(PtkEntry.class).where().eq("bank", bank).eq("orderId", orderId).query().orderBy("id asc");
    }
}
