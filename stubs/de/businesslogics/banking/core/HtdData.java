/**
 * Stand-in for the maker's banking library: stores the customer and subscriber data (HTD) a bank sends for a bank
 * user, an EBICS HTDResponseOrderData document: the partner's accounts (AccountInfo), the order types it may use
 * (OrderInfo) and the subscriber with its permissions (UserInfo/Permission: authorisation level, order types and
 * accounts).
 */
package de.businesslogics.banking.core;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AccountPermission;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HtdData {

    private HtdData() {
    }

    /** Stores the HTD document for the bank user, replacing its earlier permissions. */
    static void store(BankUser bankUser, File file) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Unreadable HTD data: " + e.getMessage(), e);
        }
        BankSettings bank = bankUser.getBank();
        try (Transaction t = DB.beginTransaction()) {
            Map<String, Account> accounts = new HashMap<>();
            for (Element info : children(doc.getDocumentElement(), "AccountInfo")) {
                accounts.put(info.getAttribute("ID"), account(bank, info));
            }
            Map<String, OrderType> orderTypes = new HashMap<>();
            for (Element info : children(doc.getDocumentElement(), "OrderInfo")) {
                String type = text(info, "OrderType") != null ? text(info, "OrderType") : text(info, "AdminOrderType");
                OrderType.TransferType transfer = "Download".equalsIgnoreCase(text(info, "TransferType")) || "BTD".equals(type)
                        ? OrderType.TransferType.FETCH : OrderType.TransferType.SEND;
                String format = btf(info);
                orderTypes.put(type + '|' + format, OrderType.store(bank, type, format, transfer, text(info, "Description")));
            }
            DB.find(UserPermission.class).where().eq("bankUser", bankUser).delete();
            for (Element user : children(doc.getDocumentElement(), "UserInfo")) {
                BankUserHtdInfo.store(bankUser, text(user, "UserID"), text(user, "Name"));
                for (Element permission : children(user, "Permission")) {
                    UserPermission.AuthorizationLevel level = level(permission.getAttribute("AuthorisationLevel"));
                    List<AccountPermission> granted = new ArrayList<>();
                    for (Element id : children(permission, "AccountID")) {
                        Account account = accounts.get(id.getTextContent().trim());
                        if (account != null) {
                            granted.add(accountPermission(bankUser, account));
                        }
                    }
                    if (granted.isEmpty()) {
                        granted.add(null);
                    }
                    // EBICS 3 (H005) names an admin order type (BTU) with its service instead of order types
                    String types = text(permission, "OrderTypes") != null ? text(permission, "OrderTypes") : text(permission, "AdminOrderType");
                    String format = btf(permission);
                    for (String type : types == null ? new String[0] : types.trim().split("\\s+")) {
                        OrderType orderType = orderTypes.computeIfAbsent(type + '|' + format,
                                k -> OrderType.store(bank, type, format, OrderType.TransferType.SEND, null));
                        for (AccountPermission accountPermission : granted) {
                            UserPermission p = new UserPermission();
                            p.setBankUser(bankUser);
                            p.setOrderType(orderType);
                            p.setAuthLevel(level);
                            p.setAccountPermission(accountPermission);
                            p.save();
                        }
                    }
                }
            }
            t.commit();
        }
    }

    private static Account account(BankSettings bank, Element info) {
        String iban = null, number = null, bic = null, bankCode = null;
        for (Element e : children(info, "AccountNumber")) {
            if ("true".equals(e.getAttribute("international"))) iban = e.getTextContent().trim(); else number = e.getTextContent().trim();
        }
        for (Element e : children(info, "BankCode")) {
            if ("true".equals(e.getAttribute("international"))) bic = e.getTextContent().trim(); else bankCode = e.getTextContent().trim();
        }
        String currency = info.getAttribute("Currency").isEmpty() ? "EUR" : info.getAttribute("Currency");
        Account account = iban != null ? Account.findAccountByIban(bank, iban, currency) : null;
        if (account == null && number != null) {
            account = Account.findGermanAccount(bank, bankCode, number, currency);
        }
        if (account == null) {
            account = new Account();
            account.setBank(bank);
            account.setType(Account.Type.HTD);
            account.setIban(iban);
            account.setBic(bic);
            account.setGermanAccountNumber(number);
            account.setGermanBankCode(bankCode);
            account.setCurrency(currency);
            String description = info.getAttribute("Description");
            account.setName(description.isEmpty() ? (iban != null ? iban : number) : description);
        }
        account.setAccountHolderHTD(text(info, "AccountHolder"));
        DB.save(account);
        return account;
    }

    private static AccountPermission accountPermission(BankUser bankUser, Account account) {
        AccountPermission permission = AccountPermission.findAccountPermissionForBank(bankUser, account);
        if (permission == null) {
            permission = new AccountPermission();
            permission.setBankUser(bankUser);
            permission.setAccount(account);
            permission.save();
        }
        return permission;
    }

    /** EBICS authorisation levels: E single, A first, B second signature, T transport. */
    private static UserPermission.AuthorizationLevel level(String level) {
        return switch (level) {
            case "E" -> UserPermission.AuthorizationLevel.SINGLE;
            case "A" -> UserPermission.AuthorizationLevel.FIRST;
            case "B" -> UserPermission.AuthorizationLevel.SECOND;
            default -> UserPermission.AuthorizationLevel.TRANSPORT;
        };
    }

    /** The descendant elements of the name, in any namespace. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * The file format of an EBICS 3 order (BTU, BTD): its Service in the text form of the business transaction
     * format that SendParameters gives (service, scope, option and message name); null without a Service.
     */
    private static String btf(Element parent) {
        List<Element> services = children(parent, "Service");
        if (services.isEmpty()) {
            return null;
        }
        Element service = services.getFirst();
        return new RestrictedServiceType(text(service, "ServiceName"), text(service, "Scope"), text(service, "ServiceOption"), null,
                text(service, "MsgName"), null, null, null).toString();
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.getFirst().getTextContent().trim();
    }
}
