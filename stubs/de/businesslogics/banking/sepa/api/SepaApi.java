/** Stand-in for the maker's banking library: classification of SEPA payment types and order types, and SEPA helpers. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.format.sepa.ChequeDeliveryCode;
import de.businesslogics.format.sepa.GeneralSEPAExtractor;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import de.businesslogics.format.sepa.SEPAPaymentData;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class SepaApi {

    /** EBICS order types that carry SEPA direct debits. */
    public static final String[] DEBIT_ORDER_TYPES = {"CDD", "CDB", "C1C", "CDC", "CDS"};

    private static final Set<PmtType> DEBITS = EnumSet.of(PmtType.SEPA_CORE_DIRECT_DEBIT, PmtType.SEPA_COR1_DIRECT_DEBIT,
        PmtType.SEPA_B2B_DIRECT_DEBIT, PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT, PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT);
    private static final Set<PmtType> CORE_DEBITS = EnumSet.of(PmtType.SEPA_CORE_DIRECT_DEBIT, PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT);
    private static final Set<PmtType> FOREIGN = EnumSet.of(PmtType.SEPA_FOREIGN_TRANSFER, PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER,
        PmtType.SEPA_URGENT_FOREIGN_TRANSFER, PmtType.SEPA_FOREIGN_CHEQUE, PmtType.AUSTRIAN_FOREIGN, PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    private static final Set<PmtType> CREDITS = EnumSet.of(PmtType.SEPA_TRANSFER, PmtType.SEPA_URGENT_TRANSFER, PmtType.SEPA_INSTANT_TRANSFER,
        PmtType.SEPA_CONFIDENTAL_TRANSFER, PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER, PmtType.AUSTRIAN_TAX_PAYMENT,
        PmtType.AUSTRIAN_URGENT_TAX_PAYMENT, PmtType.AUSTRIAN_POSTBAR_PAYMENT, PmtType.RELAY_TRANSFER, PmtType.AT_THM_PAYMENTS,
        PmtType.AT_THM_INST_PAYMENTS, PmtType.SEPA_FOREIGN_TRANSFER, PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER,
        PmtType.SEPA_URGENT_FOREIGN_TRANSFER, PmtType.SEPA_FOREIGN_CHEQUE, PmtType.AUSTRIAN_FOREIGN, PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    private static final Set<PmtType> URGENT = EnumSet.of(PmtType.SEPA_URGENT_TRANSFER, PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER,
        PmtType.SEPA_URGENT_FOREIGN_TRANSFER, PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
    private static final Set<PmtType> INSTANT = EnumSet.of(PmtType.SEPA_INSTANT_TRANSFER, PmtType.AT_THM_INST_PAYMENTS);
    private static final Set<PmtType> CHEQUES = EnumSet.of(PmtType.SEPA_FOREIGN_CHEQUE, PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    private static final Set<PmtType> SALARY = EnumSet.of(PmtType.SEPA_CONFIDENTAL_TRANSFER, PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);

    /** SEPA countries outside the EEA: payments touching them need the originator's address. */
    private static final Set<String> NON_EEA_SEPA_COUNTRIES =
        Set.of("CH", "GB", "MC", "SM", "VA", "AD", "GI", "JE", "GG", "IM", "AL", "MD", "ME", "MK", "RS");

    private static final Set<String> SEPA_COUNTRIES = Set.of("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR",
        "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK", "IS", "LI", "NO", "CH", "GB", "MC",
        "SM", "VA", "AD", "GI", "JE", "GG", "IM", "AL", "MD", "ME", "MK", "RS", "GF", "GP", "MQ", "RE", "YT", "PM", "BL", "MF", "AX");

    private static final AtomicLong MESSAGE_COUNTER = new AtomicLong(System.currentTimeMillis());

    /** Makes the message id of a SEPA file from the bank user and the order type. */
    public static BiFunction<BankUser, String, String> messageIdGenerator =
        (bankUser, orderType) -> (orderType == null ? "MSG" : orderType) + "-" + getMsgId(bankUser);

    private SepaApi() {
    }

    /** A number not handed out before, for message ids. */
    public static long getMsgId(BankUser bankUser) {
        return MESSAGE_COUNTER.incrementAndGet();
    }

    public static boolean isDebitPmtType(PmtType type) {
        return DEBITS.contains(type);
    }

    public static boolean isCreditPmtType(PmtType type) {
        return CREDITS.contains(type);
    }

    /** As {@link #isCreditPmtType(PmtType)} for a type's name; unknown names are no credits. */
    public static boolean isCreditPmtType(String type) {
        for (PmtType t : PmtType.values()) {
            if (t.name().equals(type)) {
                return isCreditPmtType(t);
            }
        }
        return false;
    }

    public static boolean isForeignPayment(PmtType type) {
        return FOREIGN.contains(type);
    }

    public static boolean isUrgent(PmtType type) {
        return URGENT.contains(type);
    }

    public static boolean isInstantCreditPaymentType(PmtType type) {
        return INSTANT.contains(type);
    }

    public static boolean isChequePayment(PmtType type) {
        return CHEQUES.contains(type);
    }

    public static boolean isSalaryPaymentType(PmtType type) {
        return SALARY.contains(type);
    }

    public static boolean isCoreDirectDebit(PmtType type) {
        return CORE_DEBITS.contains(type);
    }

    /** Whether an order type, or a file format such as pain.008.001.02, carries direct debits. */
    public static boolean isDebitOrderType(String orderTypeOrFileFormat) {
        if (orderTypeOrFileFormat == null) {
            return false;
        }
        return List.of(DEBIT_ORDER_TYPES).contains(orderTypeOrFileFormat.toUpperCase(Locale.ROOT))
            || orderTypeOrFileFormat.toLowerCase(Locale.ROOT).startsWith("pain.008");
    }

    /** The BIC directory service of a direct debit scheme (CORE, COR1 or B2B). */
    public static BicLoader.Service getDebitService(String debitType) {
        if ("B2B".equalsIgnoreCase(debitType)) {
            return BicLoader.Service.B2b;
        } else if ("COR1".equalsIgnoreCase(debitType)) {
            return BicLoader.Service.Cor1;
        }
        return BicLoader.Service.Sdd;
    }

    /** Business days a direct debit must reach the bank before its due date; one unless the bank's properties say otherwise. */
    public static int getLeadTimeForDebits(PaymentProperties properties) {
        Integer leadTime = properties == null ? null : properties.getSepaLeadTimeForDebits();
        return leadTime == null || leadTime < 0 ? 1 : leadTime;
    }

    /** Urgent tax office payments need an Austrian account in euro. */
    public static boolean isAustrianUrgentTaxOfficePaymentAllowed(Account account) {
        return account != null && account.getIban() != null && account.getIban().toUpperCase(Locale.ROOT).startsWith("AT")
            && (account.getCurrency() == null || "EUR".equals(account.getCurrency()));
    }

    /** Under the SEPA rulebook the originator's address is needed when either account is held in a SEPA country outside the EEA. */
    public static boolean isOriginatorAddressMandatory(String originatorIban, String recipientIban) {
        return NON_EEA_SEPA_COUNTRIES.contains(country(originatorIban)) || NON_EEA_SEPA_COUNTRIES.contains(country(recipientIban));
    }

    /** Cheques sent or handed to the debtor (delivery codes ending in DB) need the originator's address. */
    public static boolean isOriginatorAddressMandatoryForCheque(ChequeDeliveryCode deliveryCode) {
        return deliveryCode != null && deliveryCode.name().endsWith("DB");
    }

    /** The payments of a SEPA file: pain.008 direct debits or pain.001 credit transfers. */
    public static List<SEPAPaymentData> getPaymentData(boolean debit, InputStream in) throws IOException, org.xml.sax.SAXException {
        return readPayments(in.readAllBytes(), debit);
    }

    /**
     * Reads every transaction of a SEPA message: each is cut out with its group header and payment
     * information into a message of its own, which the format's extractor reads.
     */
    static List<SEPAPaymentData> readPayments(byte[] xml, boolean debit) throws IOException {
        try {
            Document document = parse(xml);
            List<SEPAPaymentData> result = new ArrayList<>();
            String txName = debit ? "DrctDbtTxInf" : "CdtTrfTxInf";
            List<Element> pmtInfs = children(firstChild(document.getDocumentElement()), "PmtInf");
            for (int p = 0; p < pmtInfs.size(); p++) {
                int txCount = children(pmtInfs.get(p), txName).size();
                for (int t = 0; t < txCount; t++) {
                    Document single = (Document) document.cloneNode(true);
                    Element message = firstChild(single.getDocumentElement());
                    List<Element> singlePmtInfs = children(message, "PmtInf");
                    for (int i = 0; i < singlePmtInfs.size(); i++) {
                        if (i != p) {
                            message.removeChild(singlePmtInfs.get(i));
                        }
                    }
                    List<Element> txs = children(singlePmtInfs.get(p), txName);
                    for (int i = 0; i < txs.size(); i++) {
                        if (i != t) {
                            singlePmtInfs.get(p).removeChild(txs.get(i));
                        }
                    }
                    InputStream in = new ByteArrayInputStream(serialize(single));
                    result.add(debit ? GeneralSEPAExtractor.getDebitPayment(in) : GeneralSEPAExtractor.getPaymentFromCCT(in));
                }
            }
            return result;
        } catch (SAXException | ParserConfigurationException | TransformerException e) {
            throw new IOException("Failed to read SEPA payment data: " + e.getMessage(), e);
        }
    }

    /** The message id (GrpHdr/MsgId) of a SEPA message. */
    static String readMessageId(byte[] xml) throws IOException {
        try {
            Element header = children(firstChild(parse(xml).getDocumentElement()), "GrpHdr").stream().findFirst().orElse(null);
            List<Element> ids = header == null ? List.of() : children(header, "MsgId");
            return ids.isEmpty() ? null : ids.get(0).getTextContent().trim();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Failed to read SEPA message: " + e.getMessage(), e);
        }
    }

    private static Document parse(byte[] xml) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] serialize(Document document) throws TransformerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        throw new IllegalArgumentException("Empty SEPA message");
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && localName.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }

    /** The payment type that the data of a payment describes; the country code tells Swiss and Austrian variants apart. */
    public static PmtType getPmtType(SEPAPaymentData payment, String countryCode) {
        boolean swiss = "CH".equalsIgnoreCase(countryCode) || "LI".equalsIgnoreCase(countryCode);
        boolean austrian = "AT".equalsIgnoreCase(countryCode);
        if (!payment.isCredit()) {
            String debitType = payment.getDebitType();
            if ("B2B".equalsIgnoreCase(debitType)) {
                return swiss ? PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT : PmtType.SEPA_B2B_DIRECT_DEBIT;
            } else if ("COR1".equalsIgnoreCase(debitType)) {
                return PmtType.SEPA_COR1_DIRECT_DEBIT;
            }
            return swiss ? PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT : PmtType.SEPA_CORE_DIRECT_DEBIT;
        }
        boolean urgent = "URGP".equals(payment.getServiceLevel());
        if (payment.getChequeInstructionData() != null) {
            return austrian ? PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE : PmtType.SEPA_FOREIGN_CHEQUE;
        }
        String currency = payment.getCurrency() == null ? "EUR" : payment.getCurrency().getCurrencyCode();
        if (!"EUR".equals(currency)) {
            return PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER;
        }
        String recipientCountry = country(payment.getRecipientIban());
        if (!recipientCountry.isEmpty() && !isSepaCountry(recipientCountry)) {
            return urgent ? PmtType.SEPA_URGENT_FOREIGN_TRANSFER : (austrian ? PmtType.AUSTRIAN_FOREIGN : PmtType.SEPA_FOREIGN_TRANSFER);
        }
        boolean salary = "SALA".equals(String.valueOf(payment.getPaymentCategory()));
        if (salary) {
            return urgent ? PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER : PmtType.SEPA_CONFIDENTAL_TRANSFER;
        }
        return urgent ? PmtType.SEPA_URGENT_TRANSFER : PmtType.SEPA_TRANSFER;
    }

    /** The given type where it fits the direction of the payment (it may be more specific than the data tell), else the type the data describe. */
    public static PmtType getPmtType(SEPAPaymentData payment, PmtType defaultType) {
        if (defaultType != null && isDebitPmtType(defaultType) == !payment.isCredit()) {
            return defaultType;
        }
        return getPmtType(payment, (String) null);
    }

    /** The SEPA format version a payment is written in: the default one for its direction. */
    public static GeneralSEPAWriter.Version getSEPAVersionForPayment(SEPAPaymentData payment, BankSettings bank) {
        if (!payment.isCredit()) {
            return GeneralSEPAWriter.DEFAULT_DEBIT_VERSION;
        }
        return isForeignPayment(getPmtType(payment, bank == null ? null : bank.getCountryCode()))
            ? GeneralSEPAWriter.DEFAULT_FOREIGN_VERSION : GeneralSEPAWriter.DEFAULT_CREDIT_VERSION;
    }

    /** The end-to-end reference of a payment: its own, else one made from the time and the sequence number (at most 35 characters). */
    public static String getPaymentReference(SEPAPaymentData payment, int sequenceNumber) {
        String own = payment.getEndToEndId();
        if (own != null && !own.isEmpty() && !"NOTPROVIDED".equals(own) && !own.startsWith("TempMessageId-")) {
            return own;
        }
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + sequenceNumber;
    }

    public static String getCreditTextForSEPAVersion(GeneralSEPAWriter.Version version) {
        return versionText("pain.001", version);
    }

    public static String getDebitTextForSEPAVersion(GeneralSEPAWriter.Version version) {
        return versionText("pain.008", version);
    }

    /** The message schema of a version: V30 writes the 2019 schemas (pain.001.001.09, pain.008.001.08), older versions the 2009 ones. */
    private static String versionText(String message, GeneralSEPAWriter.Version version) {
        boolean credit = message.endsWith("001");
        boolean v30 = "V30".equals(version.name());
        String schema = credit ? (v30 ? ".001.09" : ".001.03") : (v30 ? ".001.08" : ".001.02");
        String digits = version.name().replaceAll("\\D", "");
        String label = "SEPA " + digits.charAt(0) + "." + digits.substring(1) + (version.name().endsWith("Iso") ? " ISO" : "");
        return message + schema + " (" + label + ")";
    }

    private static boolean isSepaCountry(String countryCode) {
        return SEPA_COUNTRIES.contains(countryCode);
    }

    private static String country(String iban) {
        return iban == null || iban.length() < 2 ? "" : iban.substring(0, 2).toUpperCase(Locale.ROOT);
    }
}
