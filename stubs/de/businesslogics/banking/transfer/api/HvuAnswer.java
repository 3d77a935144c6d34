/**
 * Stand-in for the maker's banking library: takes a fetched HVU answer (the EBICS HVUResponseOrderData: an
 * OrderDetails element per order waiting for signatures, with OrderType or Service/ServiceName, OrderID,
 * OrderDataSize, SigningInfo NumSigRequired/NumSigDone/readyToBeSigned and OriginatorInfo PartnerID/UserID/Name/
 * Timestamp) into the bank user's open orders: new orders are added, known ones updated, orders no longer listed removed.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HvuAnswer {

    private HvuAnswer() {
    }

    static void store(BankUser bankUser, File file) throws IOException {
        NodeList orders;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            orders = factory.newDocumentBuilder().parse(file).getElementsByTagNameNS("*", "OrderDetails");
        } catch (Exception e) {
            throw new IOException("No HVU answer in " + file.getName() + ": " + e.getMessage(), e);
        }
        Map<String, DsOpenOrder> known = new HashMap<>();
        for (DsOpenOrder order : DsOpenOrder.queryForBankUser(bankUser).findList()) {
            known.put(order.getOrderId(), order);
        }
        BeanType<DsOpenOrder> type = DB.getDefault().pluginApi().beanType(DsOpenOrder.class);
        for (int i = 0; i < orders.getLength(); i++) {
            Element details = (Element) orders.item(i);
            String orderId = text(details, "OrderID");
            DsOpenOrder order = known.remove(orderId);
            if (order == null) {
                order = new DsOpenOrder();
            }
            Element signing = child(details, "SigningInfo");
            String orderType = text(details, "OrderType");
            String timestamp = text(details, "Timestamp");
            Map<String, Object> values = new HashMap<>();
            values.put("bankUser", bankUser);
            values.put("orderId", orderId);
            values.put("fileType", orderType != null ? orderType : text(details, "ServiceName"));
            values.put("datasize", integer(text(details, "OrderDataSize")));
            values.put("numSigRequired", signing == null ? null : integer(signing.getAttribute("NumSigRequired")));
            values.put("numSigDone", signing == null ? null : integer(signing.getAttribute("NumSigDone")));
            values.put("signable", signing != null && Boolean.parseBoolean(signing.getAttribute("readyToBeSigned")));
            values.put("customerId", text(details, "PartnerID"));
            values.put("userId", text(details, "UserID"));
            values.put("userName", text(details, "Name"));
            values.put("originator", text(details, "Name"));
            values.put("submissionDate", timestamp == null ? null : Timestamp.from(OffsetDateTime.parse(timestamp).toInstant()));
            for (Map.Entry<String, Object> value : values.entrySet()) {
                type.expressionPath(value.getKey()).pathSet(order, value.getValue());
            }
            DB.save(order);
        }
        for (DsOpenOrder gone : known.values()) {
            DB.delete(gone);
        }
    }

    private static Element child(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Integer integer(String s) {
        return s == null || s.isBlank() ? null : Integer.valueOf(s.trim());
    }
}
