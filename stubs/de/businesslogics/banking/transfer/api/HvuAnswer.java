/**
 * Stand-in for the maker's banking library: takes a fetched HVU answer (the EBICS HVUResponseOrderData: an
 * OrderDetails element per order waiting for signatures, with OrderType or Service/ServiceName, OrderID,
 * OrderDataSize, SigningInfo NumSigRequired/NumSigDone/readyToBeSigned and OriginatorInfo PartnerID/UserID/Name/
 * Timestamp) into the bank user's open orders: new orders are added, known ones updated, orders no longer listed removed.
 * An order without data gets its order data (HVD) with the payment type and the sum of the payments they hold (SEPA
 * pain.001 or pain.008) and its detail list (HVT) from the bank, as far as the bank has them; without SEPA order data, the
 * sum of the payments of DTAZV or MT101 order data, else of the detail list's payments, is its amount, and the payment type its
 * order type names is its payment type.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.ds.api.DsUtil;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.format.sepa.SEPAPaymentData;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HvuAnswer {

    private HvuAnswer() {
    }

    static void store(BankUser bankUser, File file, EbicsWorker worker, File dir) throws IOException {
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
            if (order.getOrderData() == null && order.getPaymentData() == null) {
                File data = worker.downloadOrderDetails("HVD", orderId, dir);
                if (data != null) {
                    List<SEPAPaymentData> payments = sepaPayments(data);
                    if (payments != null && !payments.isEmpty()) {
                        values.put("pmtType", SepaApi.getPmtType(payments.getFirst(), bankUser.getBank().getCountryCode()));
                        values.put("amount", payments.stream().map(SEPAPaymentData::getAmount).filter(java.util.Objects::nonNull)
                                .map(BigDecimal::abs).reduce(BigDecimal.ZERO, BigDecimal::add));
                        values.put("amountCurrency", payments.getFirst().getCurrency() == null ? "EUR" : payments.getFirst().getCurrency().getCurrencyCode());
                    } else if (payments == null) {
                        DisplayMessage.SigningInfo info = otherPayments(bankUser, (String) values.get("fileType"), data);
                        if (info != null && info.getNumberOfPayments() > 0) {
                            values.put("pmtType", SendParameters.getPmtType(bankUser.getBank(), (String) values.get("fileType")));
                            values.put("amount", info.getAmount());
                            values.put("amountCurrency", info.getCurrency());
                        }
                    }
                    WorkspaceFile stored = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.FETCHED_FILE, data, data.length(),
                            bankUser.getUser(), bankUser.getBank().getTenant());
                    values.put("orderData", stored);
                    values.put("dataFile", stored);
                }
                File detailList = worker.downloadOrderDetails("HVT", orderId, dir);
                if (detailList != null) {
                    List<HVTOrderInfo.Amount> amounts = hvtAmounts(detailList);
                    if (!values.containsKey("amount") && !amounts.isEmpty()) {
                        values.put("amount", amounts.stream().map(HVTOrderInfo.Amount::getValue).reduce(BigDecimal.ZERO, BigDecimal::add));
                        values.put("amountCurrency", amounts.getFirst().getCurrency() == null ? "EUR" : amounts.getFirst().getCurrency().getCurrencyCode());
                    }
                    values.put("paymentData", WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.FETCHED_FILE, detailList, detailList.length(),
                            bankUser.getUser(), bankUser.getBank().getTenant()));
                    // without SEPA order data, the payment type is the one its order type names
                    values.putIfAbsent("pmtType", SendParameters.getPmtType(bankUser.getBank(), (String) values.get("fileType")));
                }
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                type.expressionPath(value.getKey()).pathSet(order, value.getValue());
            }
            DB.save(order);
        }
        for (DsOpenOrder gone : known.values()) {
            DB.delete(gone);
        }
    }

    /** The payments of SEPA order data, as the SEPA reading gives them; null for other data. */
    private static List<SEPAPaymentData> sepaPayments(File data) throws IOException {
        byte[] bytes = Files.readAllBytes(data.toPath());
        String text = new String(bytes, StandardCharsets.UTF_8);
        boolean debit = text.contains("pain.008");
        if (!debit && !text.contains("pain.001")) {
            return null;
        }
        try {
            return SepaApi.getPaymentData(debit, new ByteArrayInputStream(bytes));
        } catch (org.xml.sax.SAXException e) {
            throw new IOException("No SEPA order data in " + data.getName() + ": " + e.getMessage(), e);
        }
    }

    /** The payments of DTAZV or MT101 order data, counted and summed as the signing's display reads them; null for data it cannot read. */
    private static DisplayMessage.SigningInfo otherPayments(BankUser bankUser, String orderType, File data) throws IOException {
        try (java.io.InputStream in = Files.newInputStream(data.toPath())) {
            return DisplayMessage.create(bankUser, orderType, data.getName(), in, java.util.Locale.ROOT).getSigningInfo();
        } catch (de.businesslogics.banking.api.DisplayFileException | de.businesslogics.banking.api.KnownFormatException e) {
            return null;
        }
    }

    /** The amounts of the payments a detail list (HVT answer) holds. */
    private static List<HVTOrderInfo.Amount> hvtAmounts(File detailList) throws IOException {
        try (java.io.InputStream in = Files.newInputStream(detailList.toPath())) {
            return DsUtil.readDetailList(in).getOrderInfos().stream().map(HVTOrderInfo::getAmount)
                    .filter(a -> a != null && a.getValue() != null).toList();
        } catch (org.xml.sax.SAXException e) {
            throw new IOException("No HVT answer in " + detailList.getName() + ": " + e.getMessage(), e);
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
