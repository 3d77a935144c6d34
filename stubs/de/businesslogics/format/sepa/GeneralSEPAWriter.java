/**
 * Stand-in for the maker's banking library: writes a SEPA payment as an ISO 20022 pain message,
 * a credit transfer as pain.001, a direct debit as pain.008, in the schema of the version
 * (the German banking industry's SEPA data format versions).
 */
package de.businesslogics.format.sepa;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.businesslogics.format.AddressData;

public final class GeneralSEPAWriter {

    public enum Version {
        V24Iso("pain.001.001.03", "pain.008.001.02"),
        V25Iso("pain.001.001.03", "pain.008.001.02"),
        V27("pain.001.003.03", "pain.008.003.02"),
        V30("pain.001.001.03", "pain.008.001.02");

        final String creditSchema;
        final String debitSchema;

        Version(String creditSchema, String debitSchema) {
            this.creditSchema = creditSchema;
            this.debitSchema = debitSchema;
        }
    }

    public static final Version DEFAULT_CREDIT_VERSION = Version.V30;
    public static final Version DEFAULT_DEBIT_VERSION = Version.V30;
    public static final Version DEFAULT_FOREIGN_VERSION = Version.V30;

    static final String NAMESPACE_PREFIX = "urn:iso:std:iso:20022:tech:xsd:";

    private GeneralSEPAWriter() {
    }

    public static boolean isVersion30orNewer(Version version) {
        return version != null && version.compareTo(Version.V30) >= 0;
    }

    /** COR1 direct debits exist as their own local instrument from version 2.7 up to 3.0, which merged them into CORE. */
    public static boolean isCOR1Supported(Version version) {
        return version == Version.V27;
    }

    /** Writes the payment as a message holding one payment information block with one transaction. */
    public static void write(Version version, SEPAPaymentData payment, OutputStream out) throws IOException {
        Version v = version != null ? version : payment.isCredit() ? DEFAULT_CREDIT_VERSION : DEFAULT_DEBIT_VERSION;
        if (payment.getAmount() == null)
            throw new IOException("The payment has no amount");
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        boolean credit = payment.isCredit();
        String ns = NAMESPACE_PREFIX + (credit ? v.creditSchema : v.debitSchema);
        Xml x = new Xml(doc, ns);
        Element root = x.el(null, "Document");
        doc.appendChild(root);
        Element msg = x.el(root, credit ? "CstmrCdtTrfInitn" : "CstmrDrctDbtInitn");

        String amount = amount(payment.getAmount());
        Element grpHdr = x.el(msg, "GrpHdr");
        x.text(grpHdr, "MsgId", id("MSG"));
        x.text(grpHdr, "CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        x.text(grpHdr, "NbOfTxs", "1");
        x.text(grpHdr, "CtrlSum", amount);
        x.text(x.el(grpHdr, "InitgPty"), "Nm", first(payment.getInitiatingParty(), payment.getOriginator()));
        // a relay transfer names the sending institute as forwarding agent
        agent(x, grpHdr, "FwdgAgt", payment.getForwardingAgentBic(), false);

        Element pmtInf = x.el(msg, "PmtInf");
        x.text(pmtInf, "PmtInfId", first(payment.getPmtInfId(), id("PMT")));
        x.text(pmtInf, "PmtMtd", credit ? ("CHK".equals(payment.getPaymentMethod()) ? "CHK" : "TRF") : "DD");
        if (payment.displayAsSingleBooking())
            x.text(pmtInf, "BtchBookg", "false");
        x.text(pmtInf, "NbOfTxs", "1");
        x.text(pmtInf, "CtrlSum", amount);
        Element tpInf = x.el(pmtInf, "PmtTpInf");
        x.text(tpInf, "InstrPrty", payment.getInstructionPriority());
        String ccy = payment.getCurrency() == null ? "EUR" : payment.getCurrency().getCurrencyCode();
        boolean euro = "EUR".equals(ccy);
        // a SEPA payment in euro follows the SEPA service level, a foreign payment only the one it names
        String serviceLevel = first(payment.getServiceLevel(), euro ? "SEPA" : null);
        if (serviceLevel != null)
            x.text(x.el(tpInf, "SvcLvl"), "Cd", serviceLevel);
        String localInstrument = credit ? payment.getLocalInstrument() : debitType(v, payment.getDebitType());
        if (localInstrument != null)
            x.text(x.el(tpInf, "LclInstrm"), "Cd", localInstrument);
        if (!credit)
            x.text(tpInf, "SeqTp", first(payment.getSequenceType(), "OOFF"));
        if (payment.getPaymentCategory() != null)
            x.text(x.el(tpInf, "CtgyPurp"), "Cd", payment.getPaymentCategory());
        x.text(pmtInf, credit ? "ReqdExctnDt" : "ReqdColltnDt",
                new SimpleDateFormat("yyyy-MM-dd").format(payment.getExecutionDate() == null ? new Date() : payment.getExecutionDate()));

        // the ordering party: debtor of a transfer, creditor of a debit
        String own = credit ? "Dbtr" : "Cdtr";
        party(x, pmtInf, own, payment.getOriginator(), payment.getOriginatorAddressData());
        account(x, pmtInf, own + "Acct", payment.getOriginatorIban(),
                payment.getAccountCurrency() == null ? null : payment.getAccountCurrency().getCurrencyCode());
        agent(x, pmtInf, own + "Agt", payment.getOriginatorBic(), true);
        if (payment.getUltimateOriginator() != null)
            x.text(x.el(pmtInf, credit ? "UltmtDbtr" : "UltmtCdtr"), "Nm", payment.getUltimateOriginator());
        x.text(pmtInf, "ChrgBr", first(payment.getChargeBearer(), euro ? "SLEV" : "SHAR"));
        if (!credit) {
            Element othr = x.el(x.el(x.el(x.el(pmtInf, "CdtrSchmeId"), "Id"), "PrvtId"), "Othr");
            x.text(othr, "Id", payment.getCreditorId());
            x.text(x.el(othr, "SchmeNm"), "Prtry", "SEPA");
        }

        Element tx = x.el(pmtInf, credit ? "CdtTrfTxInf" : "DrctDbtTxInf");
        x.text(x.el(tx, "PmtId"), "EndToEndId", payment.getEndToEndId().startsWith("TempMessageId-") ? "NOTPROVIDED" : payment.getEndToEndId());
        if (credit) {
            x.el(x.el(tx, "Amt"), "InstdAmt", amount).setAttribute("Ccy", ccy);
            ChequeInstructionData cheque = payment.getChequeInstructionData();
            if (cheque != null) {
                Element chq = x.el(tx, "ChqInstr");
                x.text(chq, "ChqTp", cheque.getChequeType());
                if (cheque.getDeliveryMethod() != null)
                    x.text(x.el(chq, "DlvryMtd"), "Cd", cheque.getDeliveryMethod());
                if (cheque.getDeliverToName() != null || cheque.getDeliverToAddress() != null) {
                    Element deliverTo = x.el(chq, "DlvrTo");
                    x.text(deliverTo, "Nm", cheque.getDeliverToName() == null ? "" : cheque.getDeliverToName());
                    address(x, deliverTo, "Adr", cheque.getDeliverToAddress());
                }
            }
            if (payment.getIntermediaryBic() != null)
                agent(x, tx, "IntrmyAgt1", payment.getIntermediaryBic(), false);
            recipientAgent(x, tx, "CdtrAgt", payment);
            party(x, tx, "Cdtr", payment.getRecipient(), payment.getRecipientAddressData());
            account(x, tx, "CdtrAcct", payment.getRecipientIban(), null);
            if (payment.getUltimateRecipient() != null)
                x.text(x.el(tx, "UltmtCdtr"), "Nm", payment.getUltimateRecipient());
            x.text(tx, "InstrForDbtrAgt", payment.getInstructionForDebtorAgent());
        } else {
            x.el(tx, "InstdAmt", amount).setAttribute("Ccy", ccy);
            Element mandate = x.el(x.el(tx, "DrctDbtTx"), "MndtRltdInf");
            x.text(mandate, "MndtId", payment.getMandateId());
            if (payment.getMandateSignDate() != null)
                x.text(mandate, "DtOfSgntr", new SimpleDateFormat("yyyy-MM-dd").format(payment.getMandateSignDate()));
            if (payment.hasModifiedMandate()) {
                x.text(mandate, "AmdmntInd", "true");
                Element details = x.el(mandate, "AmdmntInfDtls");
                x.text(details, "OrgnlMndtId", payment.getOriginalMandateId());
                if (payment.getOriginalCreditor() != null || payment.getOriginalCreditorId() != null) {
                    Element cdtr = x.el(details, "OrgnlCdtrSchmeId");
                    x.text(cdtr, "Nm", payment.getOriginalCreditor());
                    if (payment.getOriginalCreditorId() != null) {
                        Element othr = x.el(x.el(x.el(cdtr, "Id"), "PrvtId"), "Othr");
                        x.text(othr, "Id", payment.getOriginalCreditorId());
                        x.text(x.el(othr, "SchmeNm"), "Prtry", "SEPA");
                    }
                }
                if (payment.getOriginalRecipientIban() != null)
                    x.text(x.el(x.el(details, "OrgnlDbtrAcct"), "Id"), "IBAN", payment.getOriginalRecipientIban());
                else if (payment.recipientAccountHasChanged())
                    x.text(x.el(x.el(x.el(details, "OrgnlDbtrAcct"), "Id"), "Othr"), "Id", "SMNDA");
                else if (payment.getOriginalRecipientBic() != null || payment.recipientBankHasChanged())
                    x.text(x.el(x.el(x.el(details, "OrgnlDbtrAgt"), "FinInstnId"), "Othr"), "Id", "SMNDA");
            }
            recipientAgent(x, tx, "DbtrAgt", payment);
            party(x, tx, "Dbtr", payment.getRecipient(), payment.getRecipientAddressData());
            account(x, tx, "DbtrAcct", payment.getRecipientIban(), null);
            if (payment.getUltimateRecipient() != null)
                x.text(x.el(tx, "UltmtDbtr"), "Nm", payment.getUltimateRecipient());
        }
        if (payment.getPurposeCode() != null)
            x.text(x.el(tx, "Purp"), "Cd", payment.getPurposeCode());
        if (payment.hasStructuredPurpose() && payment.getPurposeReference() != null) {
            Element ref = x.el(x.el(x.el(tx, "RmtInf"), "Strd"), "CdtrRefInf");
            x.text(x.el(x.el(ref, "Tp"), "CdOrPrtry"), "Cd", first(payment.getPurposeReferenceTypeCode(), "SCOR"));
            x.text(ref, "Ref", payment.getPurposeReference());
        } else if (payment.getPurpose() != null && !payment.getPurpose().isEmpty()) {
            x.text(x.el(tx, "RmtInf"), "Ustrd", payment.getPurpose());
        }

        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Failed to write the SEPA message", e);
        }
    }

    private static String debitType(Version version, String debitType) {
        if (debitType == null)
            return "CORE";
        if ("COR1".equals(debitType) && !isCOR1Supported(version))
            return "CORE";
        return debitType;
    }

    private static void party(Xml x, Element parent, String name, String partyName, AddressData address) {
        Element party = x.el(parent, name);
        x.text(party, "Nm", partyName == null ? "" : partyName);
        address(x, party, "PstlAdr", address);
    }

    private static void address(Xml x, Element parent, String name, AddressData address) {
        if (address == null || address.isEmpty())
            return;
        Element adr = x.el(parent, name);
        x.text(adr, "Dept", address.getDepartment());
        x.text(adr, "SubDept", address.getSubDepartment());
        x.text(adr, "StrtNm", address.getStreetName());
        x.text(adr, "BldgNb", address.getBuildingNumber());
        x.text(adr, "PstCd", address.getPostCode());
        x.text(adr, "TwnNm", address.getTownName());
        x.text(adr, "CtrySubDvsn", address.getCountrySubDivision());
        x.text(adr, "Ctry", address.getCountry());
        List<String> lines = address.getAddressLines();
        if (lines != null) {
            for (String line : lines.subList(0, Math.min(2, lines.size())))
                x.text(adr, "AdrLine", line);
        }
    }

    private static void account(Xml x, Element parent, String name, String iban, String currency) {
        Element acct = x.el(parent, name);
        String account = iban == null ? "" : iban.replace(" ", "");
        if (account.matches("[A-Z]{2}[0-9]{2}[A-Za-z0-9]{1,30}"))
            x.text(x.el(acct, "Id"), "IBAN", account);
        else
            x.text(x.el(x.el(acct, "Id"), "Othr"), "Id", account);
        x.text(acct, "Ccy", currency);
    }

    private static void agent(Xml x, Element parent, String name, String bic, boolean required) {
        if ((bic == null || bic.isEmpty()) && !required)
            return;
        Element fin = x.el(x.el(parent, name), "FinInstnId");
        if (bic == null || bic.isEmpty())
            x.text(x.el(fin, "Othr"), "Id", "NOTPROVIDED");
        else
            x.text(fin, "BIC", bic);
    }

    private static void recipientAgent(Xml x, Element tx, String name, SEPAPaymentData payment) {
        String bic = payment.getRecipientBic();
        boolean hasBic = bic != null && !bic.isEmpty();
        boolean required = !payment.isCredit();
        if (!hasBic && payment.getRecipientClearingSystemId() == null && payment.getRecipientBankName() == null
                && payment.getRecipientBankAddressData() == null) {
            // the debtor's bank of a direct debit must be given, if only as not provided
            if (required)
                agent(x, tx, name, null, true);
            return;
        }
        Element fin = x.el(x.el(tx, name), "FinInstnId");
        x.text(fin, "BIC", hasBic ? bic : null);
        if (payment.getRecipientClearingSystemId() != null)
            x.text(x.el(fin, "ClrSysMmbId"), "MmbId", payment.getRecipientClearingSystemId());
        if (!hasBic) {
            x.text(fin, "Nm", payment.getRecipientBankName());
            address(x, fin, "PstlAdr", payment.getRecipientBankAddressData());
        }
    }

    static String amount(BigDecimal amount) {
        return amount.abs().setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String first(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String id(String prefix) {
        return (prefix + UUID.randomUUID().toString().replace("-", "")).substring(0, 35);
    }

    /** Builds elements in the message's namespace. */
    private static final class Xml {
        private final Document doc;
        private final String ns;

        Xml(Document doc, String ns) {
            this.doc = doc;
            this.ns = ns;
        }

        Element el(Element parent, String name) {
            Element e = doc.createElementNS(ns, name);
            if (parent != null)
                parent.appendChild(e);
            return e;
        }

        Element el(Element parent, String name, String text) {
            Element e = el(parent, name);
            e.setTextContent(text);
            return e;
        }

        /** Adds an element with text; nothing for a null text. */
        void text(Element parent, String name, String text) {
            if (text != null)
                el(parent, name, text);
        }
    }
}
