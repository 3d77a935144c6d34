/** Stand-in for the maker's banking library: an EBICS order type (or file format) a bank offers, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.List;
import java.util.Locale;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_order_type")
public class OrderType {

    @Id private Integer id;
    private String orderType;
    private String fileFormat;
    private String description;

    /** Whether an order type is sent for sending itself or fetched. */
    public enum TransferType {
        SEND, FETCH
    }

    @Enumerated(EnumType.STRING)
    private TransferType transferType;
    @ManyToOne
    private BankSettings bank;

    private static final List<String> ADMINISTRATIVE = List.of("INI", "HIA", "H3K", "HCA", "HCS", "HSA", "HPB", "SPR", "PUB", "HVE", "HVS", "HVD", "HVU", "HVZ", "HVT", "HCA");

    /** Key and signature administration orders (INI, HIA, PUB, HVE ...), which carry no payments. */
    public static boolean isAdministrativeSendOrderType(String orderType) {
        return orderType != null && ADMINISTRATIVE.contains(orderType.toUpperCase(Locale.ROOT));
    }

    /** The bank's order types for sending. */
    public static List<OrderType> findSendOrderTypesForBank(BankSettings bank) {
        return DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", TransferType.SEND).orderBy("orderType").findList();
    }

    /** The order type, or for EBICS 3 file formats (BTF) the file format. */
    public String getGeneralizedOrderType() {
        return fileFormat != null && !fileFormat.isEmpty() ? fileFormat : orderType;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getDescription() {
        return description;
    }

    /** Stores an order type the bank named for its customer (HTD), or finds the one stored. */
    public static OrderType store(BankSettings bank, String orderType, String fileFormat, TransferType transferType, String description) {
        var where = DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", transferType).eq("orderType", orderType);
        // EBICS 3 orders share BTU or BTD and differ by file format
        OrderType type = (fileFormat == null ? where.isNull("fileFormat") : where.eq("fileFormat", fileFormat)).setMaxRows(1).findOne();
        if (type == null) {
            type = new OrderType();
            type.bank = bank;
            type.transferType = transferType;
            type.orderType = orderType;
        }
        type.fileFormat = fileFormat;
        type.description = description;
        DB.save(type);
        return type;
    }
}
