/**
 * Stand-in for the maker's banking library: reads a SEPA payment from an ISO 20022 pain message
 * (pain.001 credit transfer or pain.008 direct debit, any schema version): the first transaction
 * with the data of its payment information block.
 */
package de.businesslogics.format.sepa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import de.businesslogics.format.AddressData;
import de.businesslogics.util.Currency;

public final class GeneralSEPAExtractor {

    public static final String URGP = "URGP";
    public static final String NURG = "NURG";

    private GeneralSEPAExtractor() {
    }

    public static SEPAPaymentData getPaymentFromCCT(InputStream in) throws IOException, SAXException {
        return read(in, true);
    }

    public static SEPAPaymentData getDebitPayment(InputStream in) throws IOException, SAXException {
        return read(in, false);
    }

    private static SEPAPaymentData read(InputStream in, boolean credit) throws IOException, SAXException {
        Document doc = parse(in);
        Element root = doc.getDocumentElement();
        Element msg = child(root, credit ? "CstmrCdtTrfInitn" : "CstmrDrctDbtInitn");
        if (msg == null)
            throw new SAXException("Not a " + (credit ? "pain.001 credit transfer" : "pain.008 direct debit") + " message");
        Element pmtInf = child(msg, "PmtInf");
        Element tx = pmtInf == null ? null : child(pmtInf, credit ? "CdtTrfTxInf" : "DrctDbtTxInf");
        if (tx == null)
            throw new SAXException("The message holds no transaction");

        SEPAPaymentData p = new SEPAPaymentData();
        p.setCredit(credit);
        p.setSepaVersion(version(root.getNamespaceURI()));
        p.setInitiatingParty(text(msg, "GrpHdr", "InitgPty", "Nm"));
        p.setForwardingAgentBic(first(text(msg, "GrpHdr", "FwdgAgt", "FinInstnId", "BIC"), text(msg, "GrpHdr", "FwdgAgt", "FinInstnId", "BICFI")));
        p.setPmtInfId(text(pmtInf, "PmtInfId"));
        p.setPaymentMethod(text(pmtInf, "PmtMtd"));
        p.setDisplayAsSingleBooking("false".equals(text(pmtInf, "BtchBookg")));
        p.setInstructionPriority(text(pmtInf, "PmtTpInf", "InstrPrty"));
        p.setServiceLevel(first(text(tx, "PmtTpInf", "SvcLvl", "Cd"), text(pmtInf, "PmtTpInf", "SvcLvl", "Cd")));
        String localInstrument = first(text(tx, "PmtTpInf", "LclInstrm", "Cd"), text(pmtInf, "PmtTpInf", "LclInstrm", "Cd"));
        p.setPaymentCategory(first(text(tx, "PmtTpInf", "CtgyPurp", "Cd"), text(pmtInf, "PmtTpInf", "CtgyPurp", "Cd")));
        p.setChargeBearer(first(text(tx, "ChrgBr"), text(pmtInf, "ChrgBr")));

        String own = credit ? "Dbtr" : "Cdtr";
        String other = credit ? "Cdtr" : "Dbtr";
        p.setOriginator(text(pmtInf, own, "Nm"));
        p.setOriginatorAddressData(address(child(child(pmtInf, own), "PstlAdr")));
        p.setOriginatorIban(first(text(pmtInf, own + "Acct", "Id", "IBAN"), text(pmtInf, own + "Acct", "Id", "Othr", "Id")));
        String accountCurrency = text(pmtInf, own + "Acct", "Ccy");
        if (accountCurrency != null)
            p.setAccountCurrency(Currency.getInstance(accountCurrency));
        p.setOriginatorBic(first(text(pmtInf, own + "Agt", "FinInstnId", "BIC"), text(pmtInf, own + "Agt", "FinInstnId", "BICFI")));
        p.setUltimateOriginator(first(text(tx, "Ultmt" + own, "Nm"), text(pmtInf, "Ultmt" + own, "Nm")));

        p.setEndToEndId(text(tx, "PmtId", "EndToEndId"));
        Element amount = credit ? child(child(tx, "Amt"), "InstdAmt") : child(tx, "InstdAmt");
        if (amount != null) {
            p.setAmount(new BigDecimal(amount.getTextContent().trim()));
            p.setCurrency(Currency.getInstance(amount.getAttribute("Ccy")));
        }
        p.setIntermediaryBic(text(tx, "IntrmyAgt1", "FinInstnId", "BIC"));
        Element agent = child(child(tx, other + "Agt"), "FinInstnId");
        p.setRecipientBic(first(text(agent, "BIC"), text(agent, "BICFI")));
        p.setRecipientClearingSystemId(text(agent, "ClrSysMmbId", "MmbId"));
        p.setRecipientBankName(text(agent, "Nm"));
        p.setRecipientBankAddressData(address(child(agent, "PstlAdr")));
        p.setRecipient(text(tx, other, "Nm"));
        p.setRecipientAddressData(address(child(child(tx, other), "PstlAdr")));
        p.setRecipientLei(text(tx, other, "Id", "OrgId", "LEI"));
        p.setRecipientIban(first(text(tx, other + "Acct", "Id", "IBAN"), text(tx, other + "Acct", "Id", "Othr", "Id")));
        p.setUltimateRecipient(text(tx, "Ultmt" + other, "Nm"));
        p.setInstructionForDebtorAgent(text(tx, "InstrForDbtrAgt"));
        p.setPurposeCode(text(tx, "Purp", "Cd"));
        String reference = text(tx, "RmtInf", "Strd", "CdtrRefInf", "Ref");
        if (reference != null) {
            p.setHasStructuredPurpose(true);
            p.setPurposeReference(reference);
            p.setPurposeReferenceTypeCode(text(tx, "RmtInf", "Strd", "CdtrRefInf", "Tp", "CdOrPrtry", "Cd"));
        } else {
            p.setPurpose(text(tx, "RmtInf", "Ustrd"));
        }

        if (credit) {
            p.setLocalInstrument(localInstrument);
            String date = first(text(pmtInf, "ReqdExctnDt", "Dt"), text(pmtInf, "ReqdExctnDt"));
            String dateTime = text(pmtInf, "ReqdExctnDt", "DtTm");
            if (dateTime != null) {
                p.setExecutionDate(dateTime(dateTime));
                p.setHasExecutionTime(true);
            } else {
                p.setExecutionDate(date(date));
            }
            Element chq = child(tx, "ChqInstr");
            if (chq != null) {
                ChequeInstructionData cheque = new ChequeInstructionData();
                cheque.setChequeType(text(chq, "ChqTp"));
                cheque.setDeliveryMethod(text(chq, "DlvryMtd", "Cd"));
                cheque.setDeliverToName(text(chq, "DlvrTo", "Nm"));
                cheque.setDeliverToAddress(address(child(child(chq, "DlvrTo"), "Adr")));
                p.setChequeInstructionData(cheque);
            }
        } else {
            p.setDebitType(localInstrument);
            p.setSequenceType(first(text(tx, "PmtTpInf", "SeqTp"), text(pmtInf, "PmtTpInf", "SeqTp")));
            p.setExecutionDate(date(text(pmtInf, "ReqdColltnDt")));
            p.setCreditorId(first(text(tx, "DrctDbtTx", "CdtrSchmeId", "Id", "PrvtId", "Othr", "Id"),
                    text(pmtInf, "CdtrSchmeId", "Id", "PrvtId", "Othr", "Id")));
            Element mandate = child(child(tx, "DrctDbtTx"), "MndtRltdInf");
            p.setMandateId(text(mandate, "MndtId"));
            p.setMandateSignDate(date(text(mandate, "DtOfSgntr")));
            Element amendment = child(mandate, "AmdmntInfDtls");
            if (amendment != null) {
                p.setOriginalMandateId(text(amendment, "OrgnlMndtId"));
                p.setOriginalCreditor(text(amendment, "OrgnlCdtrSchmeId", "Nm"));
                p.setOriginalCreditorId(text(amendment, "OrgnlCdtrSchmeId", "Id", "PrvtId", "Othr", "Id"));
                p.setOriginalRecipientIban(text(amendment, "OrgnlDbtrAcct", "Id", "IBAN"));
                p.setRecipientAccountHasChanged("SMNDA".equals(text(amendment, "OrgnlDbtrAcct", "Id", "Othr", "Id")));
                p.setRecipientBankHasChanged("SMNDA".equals(text(amendment, "OrgnlDbtrAgt", "FinInstnId", "Othr", "Id")));
            }
        }
        return p;
    }

    private static GeneralSEPAWriter.Version version(String namespace) {
        if (namespace != null && (namespace.endsWith("pain.001.003.03") || namespace.endsWith("pain.008.003.02")))
            return GeneralSEPAWriter.Version.V27;
        return GeneralSEPAWriter.Version.V30;
    }

    static Document parse(InputStream in) throws IOException, SAXException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** The first child element with the local name, or null. */
    static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName()))
                return e;
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null)
            return result;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName()))
                result.add(e);
        }
        return result;
    }

    /** Trimmed text of the element at the path of local names below the parent; null if there is none. */
    static String text(Element parent, String... path) {
        Element e = parent;
        for (String name : path)
            e = child(e, name);
        if (e == null)
            return null;
        String t = e.getTextContent().trim();
        return t.isEmpty() ? null : t;
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static AddressData address(Element adr) {
        if (adr == null)
            return null;
        AddressData a = new AddressData();
        a.setDepartment(text(adr, "Dept"));
        a.setSubDepartment(text(adr, "SubDept"));
        a.setStreetName(text(adr, "StrtNm"));
        a.setBuildingNumber(text(adr, "BldgNb"));
        a.setBuildingName(text(adr, "BldgNm"));
        a.setFloor(text(adr, "Flr"));
        a.setPostBox(text(adr, "PstBx"));
        a.setRoom(text(adr, "Room"));
        a.setPostCode(text(adr, "PstCd"));
        a.setTownName(text(adr, "TwnNm"));
        a.setTownLocationName(text(adr, "TwnLctnNm"));
        a.setDistrictName(text(adr, "DstrctNm"));
        a.setCountrySubDivision(text(adr, "CtrySubDvsn"));
        a.setCountry(text(adr, "Ctry"));
        List<Element> lines = children(adr, "AdrLine");
        if (!lines.isEmpty()) {
            AddressData withLines = AddressData.getStructuredAddress(lines.get(0).getTextContent(),
                    lines.size() > 1 ? lines.get(1).getTextContent() : null, a.getCountry());
            if (withLines != null && a.getStreetName() == null && a.getTownName() == null)
                return withLines;
        }
        return a;
    }

    static Date date(String text) throws SAXException {
        if (text == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (ParseException e) {
            throw new SAXException("Invalid date '" + text + "'");
        }
    }

    private static Date dateTime(String text) throws SAXException {
        try {
            return Date.from(java.time.OffsetDateTime.parse(text).toInstant());
        } catch (java.time.format.DateTimeParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text);
            } catch (ParseException e2) {
                throw new SAXException("Invalid date and time '" + text + "'");
            }
        }
    }
}
