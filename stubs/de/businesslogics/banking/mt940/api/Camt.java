/** Stand-in for the maker's banking library: reads ISO 20022 camt.053 statements, camt.052 account reports (advices) and camt.054 debit/credit notifications through the JDK's XML parser, for StatementImporter. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.database.vo.CmStatement;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

final class Camt {

    private Camt() {
    }

    /** The statements (camt.053), reports (camt.052) or notifications (camt.054) of a document. */
    static List<StatementImporter.Parsed> parse(byte[] data, String fileName) throws IOException, KnownFormatException {
        Element document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (SAXException e) {
            throw new KnownFormatException("The file " + fileName + " is no readable camt document: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        List<StatementImporter.Parsed> result = new ArrayList<>();
        Element statements = child(document, "BkToCstmrStmt");
        Element reports = child(document, "BkToCstmrAcctRpt");
        Element notifications = child(document, "BkToCstmrDbtCdtNtfctn");
        for (Element stmt : children(statements, "Stmt")) {
            result.add(statement(stmt, CmStatement.Type.CAMT053, text(statements, "GrpHdr", "CreDtTm")));
        }
        for (Element rpt : children(reports, "Rpt")) {
            result.add(statement(rpt, CmStatement.Type.CAMT052, text(reports, "GrpHdr", "CreDtTm")));
        }
        for (Element ntfctn : children(notifications, "Ntfctn")) {
            result.add(statement(ntfctn, CmStatement.Type.CAMT054, text(notifications, "GrpHdr", "CreDtTm")));
        }
        return result;
    }

    /** A statement, report or notification; without a closing balance's date it is dated by its creation, else by its group header's. */
    private static StatementImporter.Parsed statement(Element stmt, CmStatement.Type type, String groupCreated) {
        StatementImporter.Parsed parsed = new StatementImporter.Parsed();
        parsed.type = type;
        Element account = child(stmt, "Acct");
        parsed.accountId = text(account, "Id", "IBAN") != null ? text(account, "Id", "IBAN") : text(account, "Id", "Othr", "Id");
        parsed.currency = text(account, "Ccy");
        String number = text(stmt, "ElctrncSeqNb") != null ? text(stmt, "ElctrncSeqNb") : text(stmt, "LglSeqNb");
        parsed.number = number == null || !number.matches("\\d{1,9}") ? null : Integer.valueOf(number);
        for (Element balance : children(stmt, "Bal")) {
            String code = text(balance, "Tp", "CdOrPrtry", "Cd");
            BigDecimal amount = signed(balance);
            if ("PRCD".equals(code) || "OPBD".equals(code)) {
                parsed.openingBalance = amount;
                parsed.openingDate = date(child(balance, "Dt"));
            } else if ("CLBD".equals(code)) {
                parsed.closingBalance = amount;
                parsed.closingDate = date(child(balance, "Dt"));
            }
            if (parsed.currency == null && child(balance, "Amt") != null) {
                parsed.currency = child(balance, "Amt").getAttribute("Ccy");
            }
        }
        if (parsed.closingDate == null) {
            String created = text(stmt, "CreDtTm") != null ? text(stmt, "CreDtTm") : groupCreated;
            parsed.closingDate = created == null || created.length() < 10 ? null : toDate(LocalDate.parse(created.substring(0, 10)));
        }
        for (Element entry : children(stmt, "Ntry")) {
            List<Element> details = new ArrayList<>();
            for (Element entryDetails : children(entry, "NtryDtls")) {
                details.addAll(children(entryDetails, "TxDtls"));
            }
            String batch = text(entry, "NtryDtls", "Btch", "PmtInfId");
            if (type == CmStatement.Type.CAMT054 && !details.isEmpty()) {
                // A notification's entry stands for its single transactions: one booking each.
                for (Element tx : details) {
                    StatementImporter.Line line = line(entry, tx, batch);
                    BigDecimal amount = signed(child(tx, "AmtDtls", "TxAmt") != null ? child(tx, "AmtDtls", "TxAmt") : tx);
                    if (amount != null) {
                        line.amount = child(tx, "CdtDbtInd") == null && "DBIT".equals(text(entry, "CdtDbtInd")) ? amount.abs().negate() : amount;
                    }
                    parsed.lines.add(line);
                }
            } else {
                parsed.lines.add(line(entry, details.size() == 1 ? details.get(0) : null, batch));
            }
        }
        return parsed;
    }

    /** A booking of an entry, with the party and purpose of its transaction if it has a single one. */
    private static StatementImporter.Line line(Element entry, Element tx, String batch) {
        StatementImporter.Line line = new StatementImporter.Line();
        line.amount = signed(entry);
        if (line.amount != null && "true".equals(text(entry, "RvslInd"))) {
            line.amount = line.amount.negate();
        }
        line.bookingDate = date(child(entry, "BookgDt"));
        line.valueDate = date(child(entry, "ValDt"));
        if (line.valueDate == null) {
            line.valueDate = line.bookingDate;
        }
        String endToEnd = tx == null ? null : text(tx, "Refs", "EndToEndId");
        line.reference = batch != null ? batch : endToEnd != null && !endToEnd.equals("NOTPROVIDED") ? endToEnd : text(entry, "AcctSvcrRef");
        line.bankReference = text(entry, "AcctSvcrRef");
        String information = text(entry, "AddtlNtryInf");
        String code = text(entry, "BkTxCd", "Prtry", "Cd");
        line.bookingText = information != null ? information : code;
        // a German proprietary transaction code, e.g. "NTRF+166+00931", carries the GVC in its second part
        if (code != null && code.matches("[A-Z0-9]{4}\\+\\d{3}(\\+.*)?")) {
            line.gvc = code.substring(5, 8);
        }
        if (tx != null) {
            List<String> purpose = new ArrayList<>();
            for (Element remittance : children(tx, "RmtInf")) {
                for (Element unstructured : children(remittance, "Ustrd")) {
                    purpose.add(unstructured.getTextContent().trim());
                }
            }
            line.purpose = purpose.isEmpty() ? information : String.join(" ", purpose);
            boolean credit = line.amount == null || line.amount.signum() >= 0;
            String party = credit ? "Dbtr" : "Cdtr";
            line.counterParty = text(tx, "RltdPties", party, "Nm") != null ? text(tx, "RltdPties", party, "Nm") : text(tx, "RltdPties", party, "Pty", "Nm");
            line.counterPartyAccountNumber = text(tx, "RltdPties", party + "Acct", "Id", "IBAN");
            line.counterPartyBankCode = text(tx, "RltdAgts", party + "Agt", "FinInstnId", "BICFI") != null
                    ? text(tx, "RltdAgts", party + "Agt", "FinInstnId", "BICFI") : text(tx, "RltdAgts", party + "Agt", "FinInstnId", "BIC");
        } else {
            line.purpose = information;
        }
        return line;
    }

    /** The amount (Amt) of an element, negative where its CdtDbtInd is DBIT. */
    private static BigDecimal signed(Element element) {
        String amount = text(element, "Amt");
        if (amount == null) {
            return null;
        }
        BigDecimal value = new BigDecimal(amount);
        return "DBIT".equals(text(element, "CdtDbtInd")) ? value.negate() : value;
    }

    /** The day of a date choice (Dt or DtTm). */
    private static Date date(Element choice) {
        String text = text(choice, "Dt") != null ? text(choice, "Dt") : text(choice, "DtTm");
        return text == null || text.length() < 10 ? null : toDate(LocalDate.parse(text.substring(0, 10)));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String text(Element element, String... path) {
        Element e = child(element, path);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Element child(Element element, String... path) {
        Element current = element;
        for (String name : path) {
            if (current == null) {
                return null;
            }
            List<Element> found = children(current, name);
            current = found.isEmpty() ? null : found.get(0);
        }
        return current;
    }

    private static List<Element> children(Element element, String name) {
        List<Element> result = new ArrayList<>();
        if (element == null) {
            return result;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }
}
