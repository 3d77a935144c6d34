/** Stand-in for the maker's banking library: the rows of payment overviews, written as CSV or printed as PDF. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import io.ebean.plugin.Property;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The columns: execution date, account, recipient, recipient account (with {@code includeIban}; both
 * given by the payments as text or as recipient entities),
 * amount, currency, purpose, payment type, order type and state. The amounts of salary payments
 * are hidden unless salaries may be shown. The values are read from the payment entities by
 * property name; the hooks let callers give their own.
 */
abstract class PaymentTable<P> {

    static final String HIDDEN = "***";

    final Locale locale;
    final boolean showSalaries;
    final boolean includeIban;

    PaymentTable(Locale locale, boolean showSalaries, boolean includeIban) {
        this.locale = locale;
        this.showSalaries = showSalaries;
        this.includeIban = includeIban;
    }

    protected boolean isSalaryPayment(P payment) {
        Object value = property(payment, "salaryPayment");
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    protected String getRecipientAccountRepresentation(P payment) {
        if (property(payment, "recipientAccount") instanceof Account account) {
            return account.getIban() != null ? account.getIban() : account.getGermanAccountNumber();
        }
        return property(payment, "recipient") instanceof PaymentRecipient recipient ? recipient.getAccountNumber() : text(property(payment, "recipientAccount"));
    }

    protected String getPaymentTypeDescription(P payment) {
        Object type = property(payment, "pmtType");
        return type == null ? "" : BankingApiMessages.getString(locale, "PmtType." + type);
    }

    protected String getPaymentOrderType(P payment) {
        // a signed payment has no order type of its own: that of the order that sent it
        Object owner = property(payment, "send") != null ? property(payment, "send") : payment;
        Object type = property(owner, "orderTypeOrFileType");
        return type == null ? text(property(owner, "orderType")) : type.toString();
    }

    protected String getOrderState(P payment) {
        Object send = property(payment, "send");
        return send == null ? "" : text(property(send, "state"));
    }

    List<String> headings() {
        List<String> headings = new ArrayList<>();
        for (String key : new String[] {"executionDate", "account", "recipient", "recipientAccount", "amount", "currency", "purpose",
            "paymentType", "orderType", "state"}) {
            if (includeIban || !"recipientAccount".equals(key)) {
                headings.add(BankingApiMessages.getString(locale, "GeneralMessages." + key));
            }
        }
        return headings;
    }

    List<String> cells(P payment) {
        List<String> cells = new ArrayList<>();
        Object date = property(payment, "executionDate");
        cells.add(date instanceof Date d ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(d) : "");
        cells.add(property(payment, "account") instanceof Account a ? (a.getName() != null ? a.getName() : text(a.getIban())) : "");
        cells.add(property(payment, "recipient") instanceof PaymentRecipient r ? text(r.getName()) : text(property(payment, "recipient")));
        if (includeIban) {
            cells.add(text(getRecipientAccountRepresentation(payment)));
        }
        String currency = text(property(payment, "amountCurrency"));
        cells.add(isSalaryPayment(payment) && !showSalaries ? HIDDEN : amount(property(payment, "amount"), currency));
        cells.add(currency);
        cells.add(text(property(payment, "purpose")));
        cells.add(text(getPaymentTypeDescription(payment)));
        cells.add(text(getPaymentOrderType(payment)));
        cells.add(text(getOrderState(payment)));
        return cells;
    }

    /** Writes a heading row and a row per payment, separated by semicolons. */
    void writeCsv(OutputStream out, List<P> payments) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(csvLine(headings()));
        for (P payment : payments) {
            writer.write(csvLine(cells(payment)));
        }
        writer.flush();
    }

    /** Prints the table, landscape, into a PDF file in the workspace's temporary files (not encrypted). */
    File printPdf(String titleKey, List<P> payments) throws PDFException, IOException {
        File file = Util.createTempFile(titleKey.replaceAll("\\W", "_"), ".pdf", true);
        try (OutputStream out = new FileOutputStream(file)) {
            BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4_LANDSCAPE);
            document.addHeadline(BankingApiMessages.getString(locale, titleKey));
            List<String> headings = headings();
            BLTable<String> table = PDFCreator.getInstance().createTable(headings.size());
            table.setWidth(100f);
            for (String heading : headings) {
                table.addCell(heading, BLFont.FONT_BOLD);
            }
            for (P payment : payments) {
                for (String cell : cells(payment)) {
                    table.addCell(cell);
                }
            }
            document.addTable(table);
            document.close();
        }
        return file;
    }

    private String amount(Object value, String currency) {
        if (!(value instanceof BigDecimal amount)) {
            return "";
        }
        int decimals;
        try {
            decimals = java.util.Currency.getInstance(currency).getDefaultFractionDigits();
        } catch (RuntimeException e) {
            decimals = 2;
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(amount.setScale(Math.max(decimals, 0), RoundingMode.HALF_UP));
    }

    private static String csvLine(List<String> cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            String cell = cells.get(i) == null ? "" : cells.get(i);
            if (cell.contains(";") || cell.contains("\"") || cell.contains("\n")) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }
            line.append(i == 0 ? "" : ";").append(cell);
        }
        return line.append("\r\n").toString();
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A property of an entity by name; null where it has none. */
    static Object property(Object bean, String name) {
        if (bean == null) {
            return null;
        }
        BeanType<?> type = DB.getDefault().pluginApi().beanType(bean.getClass());
        Property property = type == null ? null : type.property(name);
        if (property == null && type != null && "executionDate".equals(name)) {
            // A standing order has no execution date of its own: its next execution stands for it.
            property = type.property("nextExecutionDate");
        }
        return property == null ? null : property.value(bean);
    }
}
