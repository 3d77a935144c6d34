/** Stand-in for the maker's banking library: an account of an EBICS order (AccountInfo) with its holder and role. */
package de.businesslogics.ebics.schema.types;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributedAccount {

    /** A text value of the account: an account number or a bank code. */
    public static class Value {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The account holder's name and role. */
    public static class Holder extends Value {
        private final AccountHolderRole role;

        Holder(String value, AccountHolderRole role) {
            super(value);
            this.role = role;
        }

        public AccountHolderRole getRole() {
            return role;
        }
    }

    private Holder accountHolder;
    private Value accountNumber;
    private Value accountNumber2;
    private Value bankCode;
    private Value bankCode2;
    private Currency currency;

    /** Reads an AccountInfo element: account numbers, bank codes (first and second), holder, role and currency. */
    public AttributedAccount(Element accountInfo) {
        String role = attribute(accountInfo, "Role");
        currency = currency(attribute(accountInfo, "Currency"));
        List<Value> numbers = new ArrayList<>();
        List<Value> codes = new ArrayList<>();
        for (Node n = accountInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) {
                continue;
            }
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            String text = e.getTextContent() == null ? null : e.getTextContent().trim();
            if (name.endsWith("AccountNumber")) {
                numbers.add(new Value(text));
                if (currency == null) {
                    currency = currency(attribute(e, "Currency"));
                }
            } else if (name.endsWith("BankCode")) {
                codes.add(new Value(text));
            } else if (name.equals("AccountHolder")) {
                String holderRole = attribute(e, "Role");
                accountHolder = new Holder(text, AccountHolderRole.of(holderRole != null ? holderRole : role));
            }
        }
        accountNumber = numbers.isEmpty() ? null : numbers.get(0);
        accountNumber2 = numbers.size() < 2 ? null : numbers.get(1);
        bankCode = codes.isEmpty() ? null : codes.get(0);
        bankCode2 = codes.size() < 2 ? null : codes.get(1);
    }

    private static String attribute(Element e, String name) {
        String value = e.getAttribute(name);
        return value == null || value.isEmpty() ? null : value;
    }

    private static Currency currency(String code) {
        try {
            return code == null ? null : Currency.getInstance(code.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Holder getAccountHolder() {
        return accountHolder;
    }

    public Value getAccountNumber() {
        return accountNumber;
    }

    public Value getAccountNumber2() {
        return accountNumber2;
    }

    public Value getBankCode() {
        return bankCode;
    }

    public Value getBankCode2() {
        return bankCode2;
    }

    public Currency getCurrency() {
        return currency;
    }
}
