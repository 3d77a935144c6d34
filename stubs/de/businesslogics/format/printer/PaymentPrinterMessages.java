/** Stand-in for the maker's banking library: texts of the payment printouts in English and German. */
package de.businesslogics.format.printer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

public final class PaymentPrinterMessages {

    private static final Map<String, String[]> TEXTS = Map.ofEntries(
        Map.entry("PaymentPrinter.accountNumber", new String[] { "Account number", "Kontonummer" }),
        Map.entry("PaymentPrinter.amount", new String[] { "Amount", "Betrag" }),
        Map.entry("PaymentPrinter.bank", new String[] { "Bank", "Bank" }),
        Map.entry("PaymentPrinter.bic", new String[] { "BIC", "BIC" }),
        Map.entry("PaymentPrinter.blz", new String[] { "Bank code", "BLZ" }),
        Map.entry("PaymentPrinter.capitalType", new String[] { "Services / capital transactions", "Dienstleistungen / Kapitalverkehr" }),
        Map.entry("PaymentPrinter.companyNumber", new String[] { "Company number", "Firmennummer" }),
        Map.entry("PaymentPrinter.contact", new String[] { "Contact", "Ansprechpartner" }),
        Map.entry("PaymentPrinter.counterValuePayment", new String[] { "Counter-value in {0}", "Gegenwert in {0}" }),
        Map.entry("PaymentPrinter.country", new String[] { "Country", "Land" }),
        Map.entry("PaymentPrinter.currency", new String[] { "Currency", "Währung" }),
        Map.entry("PaymentPrinter.customerNumber", new String[] { "Customer number", "Kundennummer" }),
        Map.entry("PaymentPrinter.executionDate", new String[] { "Execution date", "Ausführungsdatum" }),
        Map.entry("PaymentPrinter.federalState", new String[] { "Federal state", "Bundesland" }),
        Map.entry("PaymentPrinter.feeAccount", new String[] { "Account for fees", "Entgeltkonto" }),
        Map.entry("PaymentPrinter.feeType", new String[] { "Fees", "Entgeltregelung" }),
        Map.entry("PaymentPrinter.iban", new String[] { "IBAN", "IBAN" }),
        Map.entry("PaymentPrinter.instrCode1", new String[] { "Instruction 1", "Weisung 1" }),
        Map.entry("PaymentPrinter.instrCode2", new String[] { "Instruction 2", "Weisung 2" }),
        Map.entry("PaymentPrinter.instrCode3", new String[] { "Instruction 3", "Weisung 3" }),
        Map.entry("PaymentPrinter.instrCode4", new String[] { "Instruction 4", "Weisung 4" }),
        Map.entry("PaymentPrinter.instructions", new String[] { "Additional instructions", "Zusätzliche Weisungen" }),
        Map.entry("PaymentPrinter.intermediaryInstitution", new String[] { "Intermediary institution", "Zwischengeschaltete Bank" }),
        Map.entry("PaymentPrinter.messageDescription", new String[] { "Description", "Beschreibung" }),
        Map.entry("PaymentPrinter.messages", new String[] { "Reports to the Bundesbank", "Meldungen an die Bundesbank" }),
        Map.entry("PaymentPrinter.name", new String[] { "Name", "Name" }),
        Map.entry("PaymentPrinter.orderComment", new String[] { "Comment", "Auftragsvermerk" }),
        Map.entry("PaymentPrinter.orderType", new String[] { "Order type", "Auftragsart" }),
        Map.entry("PaymentPrinter.originatorData", new String[] { "Originator", "Auftraggeber" }),
        Map.entry("PaymentPrinter.payeeData", new String[] { "Payee", "Zahlungsempfänger" }),
        Map.entry("PaymentPrinter.payerData", new String[] { "Payer", "Zahlungspflichtiger" }),
        Map.entry("PaymentPrinter.paymentData", new String[] { "Payment", "Zahlungsdaten" }),
        Map.entry("PaymentPrinter.paymentDate", new String[] { "Collection date", "Fälligkeitsdatum" }),
        Map.entry("PaymentPrinter.paymentType", new String[] { "Payment type", "Zahlungsart" }),
        Map.entry("PaymentPrinter.purpose", new String[] { "Purpose", "Verwendungszweck" }),
        Map.entry("PaymentPrinter.recipientData", new String[] { "Recipient", "Empfänger" }),
        Map.entry("PaymentPrinter.reference", new String[] { "Reference", "Referenz" }),
        Map.entry("PaymentPrinter.street", new String[] { "Street", "Straße" }),
        Map.entry("PaymentPrinter.town", new String[] { "Town", "Ort" }),
        Map.entry("PaymentPrinter.transitType", new String[] { "Transit trade", "Transithandel" }),
        Map.entry("PaymentPrinter.type", new String[] { "Type", "Art" }),
        Map.entry("PaymentPrinter.unknown", new String[] { "unknown", "unbekannt" }),
        Map.entry("paymentprinter.azvpayment", new String[] { "Foreign payment (DTAZV)", "Auslandszahlung (DTAZV)" }),
        Map.entry("paymentprinter.esupayment", new String[] { "EU standard transfer", "EU-Standardüberweisung" }),
        Map.entry("paymentprinter.euepayment", new String[] { "Urgent EU transfer", "Eilige EU-Überweisung" }));

    private PaymentPrinterMessages() {
    }

    /** The text of a key, its placeholders {0}, {1}, ... filled with the arguments; an unknown key is returned as it is. */
    public static String getString(Locale locale, String key, Object... args) {
        String[] texts = TEXTS.get(key);
        if (texts == null)
            return key;
        String pattern = locale != null && "de".equals(locale.getLanguage()) ? texts[1] : texts[0];
        return args.length == 0 ? pattern : new MessageFormat(pattern, locale == null ? Locale.ROOT : locale).format(args);
    }
}
