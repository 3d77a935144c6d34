/** Stand-in for the maker's banking library: one payment of an order's detail list (HVT OrderInfo): accounts, amount, execution date and texts. */
package de.businesslogics.ebics.schema.orders;

import de.businesslogics.ebics.schema.types.AttributedAccount;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HVTOrderInfo {

    public enum DescriptionType { Purpose, Details, Comment }

    /** A text of the payment with its kind. */
    public static class MyDescription {
        private final DescriptionType type;
        private final String value;

        MyDescription(DescriptionType type, String value) {
            this.type = type;
            this.value = value;
        }

        public DescriptionType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /** The amount with its currency and whether it is a credit. */
    public static class Amount {
        private final BigDecimal value;
        private final Currency currency;
        private final Boolean credit;

        Amount(BigDecimal value, Currency currency, Boolean credit) {
            this.value = value;
            this.currency = currency;
            this.credit = credit;
        }

        public BigDecimal getValue() {
            return value;
        }

        public Currency getCurrency() {
            return currency;
        }

        public Boolean getCredit() {
            return credit;
        }
    }

    /** The requested execution date. */
    public static class ExecutionDate {
        private final Date date;

        ExecutionDate(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return new Date(date.getTime());
        }
    }

    private final List<AttributedAccount> accountInfos = new ArrayList<>();
    private final List<MyDescription> descriptions = new ArrayList<>();
    private Amount amount;
    private ExecutionDate executionDate;

    HVTOrderInfo(Element orderInfo) throws SAXException {
        for (Node n = orderInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) {
                continue;
            }
            String text = e.getTextContent() == null ? "" : e.getTextContent().trim();
            switch (e.getLocalName() != null ? e.getLocalName() : e.getNodeName()) {
                case "AccountInfo" -> accountInfos.add(new AttributedAccount(e));
                case "Description" -> descriptions.add(new MyDescription(descriptionType(e.getAttribute("Type")), text));
                case "Amount" -> amount = amount(e, text);
                case "ExecutionDate" -> executionDate = executionDate(text);
                default -> { }
            }
        }
    }

    private static DescriptionType descriptionType(String type) {
        for (DescriptionType t : DescriptionType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return DescriptionType.Details;
    }

    private static Amount amount(Element e, String text) throws SAXException {
        try {
            String code = e.getAttribute("Currency");
            Currency currency = code.isEmpty() ? null : Currency.getInstance(code.trim());
            String creditText = e.getAttribute("Credit");
            Boolean credit = creditText.isEmpty() ? null : Boolean.valueOf(creditText.trim());
            return new Amount(new BigDecimal(text), currency, credit);
        } catch (IllegalArgumentException x) {
            throw new SAXException("Invalid amount: " + text, x);
        }
    }

    private static ExecutionDate executionDate(String text) throws SAXException {
        try {
            LocalDate date = LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
            return new ExecutionDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        } catch (DateTimeParseException x) {
            throw new SAXException("Invalid execution date: " + text, x);
        }
    }

    public List<AttributedAccount> getAccountInfos() {
        return Collections.unmodifiableList(accountInfos);
    }

    public List<MyDescription> getDescriptions() {
        return Collections.unmodifiableList(descriptions);
    }

    public Amount getAmount() {
        return amount;
    }

    public ExecutionDate getExecutionDate() {
        return executionDate;
    }
}
