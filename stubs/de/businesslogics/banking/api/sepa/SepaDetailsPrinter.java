/** Stand-in for the maker's banking library: prints the single payments of a SEPA file (pain.001 transfers, pain.008 debits) into a report. */
package de.businesslogics.banking.api.sepa;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SepaDetailsPrinter {

    private SepaDetailsPrinter() {
    }

    public static void addCreditToDocument(File file, BLDocument document, boolean pageBreak, Locale locale, User user)
            throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException {
        addToDocument(file, document, pageBreak, locale, user, "CdtTrfTxInf", "Cdtr", "CdtrAcct");
    }

    public static void addDebitToDocument(File file, BLDocument document, boolean pageBreak, Locale locale, User user)
            throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException {
        addToDocument(file, document, pageBreak, locale, user, "DrctDbtTxInf", "Dbtr", "DbtrAcct");
    }

    private static void addToDocument(File file, BLDocument document, boolean pageBreak, Locale locale, User user,
                                      String transaction, String party, String account) throws IOException, PDFException, de.businesslogics.zkasecurity.InvalidPasswordException {
        Document xml = parse(file);
        boolean showSalaries = Util.displaySalaries(user);
        if (pageBreak) {
            document.newPage();
        }
        BLTable<String> table = PDFCreator.getInstance().createTable(4);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.name"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.iban"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.amount"), BLFont.FONT_BOLD);
        table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.purpose"), BLFont.FONT_BOLD);
        NodeList transactions = xml.getElementsByTagNameNS("*", transaction);
        for (int i = 0; i < transactions.getLength(); i++) {
            Element tx = (Element) transactions.item(i);
            boolean salary = "SALA".equals(text(tx, "Cd", "Purp")) || "SALA".equals(text((Element) tx.getParentNode(), "Cd", "CtgyPurp"));
            table.addCell(nullToEmpty(text(tx, "Nm", party)), BLFont.FONT_NORMAL);
            table.addCell(nullToEmpty(text(tx, "IBAN", account)), BLFont.FONT_NORMAL);
            Element amount = first(tx, "InstdAmt");
            String amountText = amount == null ? "" : amount.getTextContent().trim() + " " + amount.getAttribute("Ccy");
            table.addCell(salary && !showSalaries ? "***" : amountText, BLFont.FONT_NORMAL);
            table.addCell(nullToEmpty(text(tx, "Ustrd", "RmtInf")), BLFont.FONT_NORMAL);
        }
        document.addTable(table);
    }

    private static Document parse(File file) throws IOException, de.businesslogics.zkasecurity.InvalidPasswordException {
        try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a SEPA file: " + file.getName(), e);
        }
    }

    /** The text of the first element named {@code name} below the first element named {@code parent}. */
    private static String text(Element scope, String name, String parent) {
        Element p = first(scope, parent);
        Element e = p == null ? null : first(p, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Element first(Element scope, String name) {
        NodeList list = scope.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
