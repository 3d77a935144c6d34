/** Stand-in for the maker's banking library: the detail list of an order waiting for signatures (HVT response order data). */
package de.businesslogics.ebics.schema.orders;

import de.businesslogics.ebics.schema.EbicsRootParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HVTResponseOrderData implements EbicsRootParser.Root {
    private final String orderType;
    private final String orderId;
    private final String partnerId;
    private final List<HVTOrderInfo> orderInfos = new ArrayList<>();

    /** The details of the order with the given type, ID and partner; each may be null if unknown. */
    public HVTResponseOrderData(String orderType, String orderId, String partnerId) {
        this.orderType = orderType;
        this.orderId = orderId;
        this.partnerId = partnerId;
    }

    @Override
    public void read(Element root) throws SAXException {
        String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
        if (!"HVTResponseOrderData".equals(name)) {
            throw new SAXException("Not an HVT response order data document: " + name
                    + (orderId == null ? "" : " (order " + orderType + " " + orderId + " of " + partnerId + ")"));
        }
        NodeList infos = root.getElementsByTagNameNS("*", "OrderInfo");
        for (int i = 0; i < infos.getLength(); i++) {
            orderInfos.add(new HVTOrderInfo((Element) infos.item(i)));
        }
    }

    public List<HVTOrderInfo> getOrderInfos() {
        return Collections.unmodifiableList(orderInfos);
    }
}
