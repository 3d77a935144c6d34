/** Stand-in for the maker's banking library: the display message (ticket) of an order to sign: bank access, order type, file, number and sum of its payments and the hash value of the order data the signature covers. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DisplayFileException;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.format.dta.DTAReader;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class DisplayMessage {

    /** What the signer of an order is shown before signing it. */
    public static class SigningInfo {
        private String bankName;
        private String hostId;
        private String customerId;
        private String userId;
        private String orderType;
        private String fileName;
        private Date created;
        private long dataSize;
        private int numberOfPayments = -1;
        private BigDecimal amount;
        private String currency;
        private String hashValue;

        /** Appends the ticket text, one "label: value" line per entry. */
        public void appendText(Locale locale, StringBuilder buffer) {
            line(buffer, locale, "displaymessage.bank", bankName);
            line(buffer, locale, "displaymessage.hostId", hostId);
            line(buffer, locale, "displaymessage.customerId", customerId);
            line(buffer, locale, "displaymessage.userId", userId);
            line(buffer, locale, "displaymessage.orderType", orderType);
            line(buffer, locale, "displaymessage.file", fileName);
            line(buffer, locale, "displaymessage.created",
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(created));
            line(buffer, locale, "displaymessage.dataSize", String.valueOf(dataSize));
            if (numberOfPayments >= 0) {
                line(buffer, locale, "displaymessage.numberOfPayments", String.valueOf(numberOfPayments));
                line(buffer, locale, "displaymessage.amount",
                        amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + (currency == null ? "" : " " + currency));
            }
            line(buffer, locale, "displaymessage.hashValue", hashValue);
        }

        private static void line(StringBuilder buffer, Locale locale, String key, String value) {
            if (value != null && !value.isEmpty()) {
                buffer.append(BankingApiMessages.getString(locale, key)).append(": ").append(value).append('\n');
            }
        }

        /** The number of payments in the order; -1 for order data of a format without payments. */
        public int getNumberOfPayments() {
            return numberOfPayments;
        }

        /** The sum of the payments' amounts; null without payments. */
        public BigDecimal getAmount() {
            return amount;
        }

        /** The currency of the payments; null if they have several or none. */
        public String getCurrency() {
            return currency;
        }

        /** The SHA-256 hash value of the order data, in hexadecimal byte pairs. */
        public String getHashValue() {
            return hashValue;
        }
    }

    private static final Pattern INSTANT_INSTRUMENT =
            Pattern.compile("<(\\w+:)?LclInstrm>\\s*<(\\w+:)?Cd>\\s*INST\\s*<");
    private static final Set<String> CREDIT_ORDER_TYPES = Set.of("CCT", "CCU", "CIP", "CCC", "XCT", "RTX");

    private final SigningInfo signingInfo;

    private DisplayMessage(SigningInfo signingInfo) {
        this.signingInfo = signingInfo;
    }

    /**
     * Reads the order data: SEPA (pain.001/pain.008) files are checked against the order type; their payments, and those
     * of DTAZV and MT101 files, are counted and summed; other data is shown by its size and hash value only.
     *
     * @throws DisplayFileException if there is no order data
     * @throws KnownFormatException if the data is in a known format that does not fit the order type
     */
    public static DisplayMessage create(BankUser bankUser, String orderType, String fileName, InputStream orderData,
                                        Locale locale) throws DisplayFileException, KnownFormatException, IOException {
        byte[] data = orderData.readAllBytes();
        if (data.length == 0) {
            throw new DisplayFileException(BankingApiMessages.getString(locale, "DisplayFileHandler.emptyFile"));
        }
        SigningInfo info = new SigningInfo();
        BankSettings bank = bankUser.getBank();
        info.bankName = bank.getDisplayName();
        info.hostId = bank.getHostId();
        info.customerId = bank.getCustomerId();
        info.userId = bankUser.getDefaultUser();
        info.orderType = orderType;
        info.fileName = fileName;
        info.created = new Date();
        info.dataSize = data.length;
        info.hashValue = hash(data);
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.UTF_8);
        if (head.contains("CstmrCdtTrfInitn") || head.contains("CstmrDrctDbtInitn")) {
            readSepa(info, data, head.contains("CstmrDrctDbtInitn"), orderType, locale);
        } else if (data.length >= 5 && data[4] == 'Q' && head.startsWith("0256")) {
            readDtazv(info, data);
        } else if (head.contains(":21:") && head.contains(":32B:")) {
            readMt101(info, new String(data, StandardCharsets.ISO_8859_1));
        }
        return new DisplayMessage(info);
    }

    public SigningInfo getSigningInfo() {
        return signingInfo;
    }

    private static void readSepa(SigningInfo info, byte[] data, boolean debit, String orderType, Locale locale)
            throws KnownFormatException, DisplayFileException {
        if ((debit && isCreditOrder(orderType)) || (!debit && isDebitOrder(orderType))) {
            throw new KnownFormatException(BankingApiMessages.getString(locale,
                    debit ? "SEPADisplayFileHandler.debitFileForCreditOrder" : "SEPADisplayFileHandler.creditFileForDebitOrder"));
        }
        List<SEPAPaymentData> payments;
        try {
            payments = SepaApi.getPaymentData(debit, new ByteArrayInputStream(data));
        } catch (IOException | org.xml.sax.SAXException e) {
            throw new DisplayFileException(e.getMessage(), e);
        }
        boolean instantOrder = "CIP".equals(orderType) || (BTFTranslator.isBTFString(orderType)
                && "SCI".equals(BTFTranslator.convertFrom(orderType).getServiceName()));
        if (instantOrder && !INSTANT_INSTRUMENT.matcher(new String(data, StandardCharsets.UTF_8)).find()) {
            throw new KnownFormatException(BankingApiMessages.getString(locale, "SEPADisplayFileHandler.missingLocalInstrumentINST"));
        }
        total(info, payments.stream().map(SEPAPaymentData::getAmount).toList(),
                payments.stream().map(p -> p.getCurrency() == null ? "EUR" : p.getCurrency().getCurrencyCode()).toList());
    }

    private static boolean isDebitOrder(String orderType) {
        if (BTFTranslator.isBTFString(orderType)) {
            return "SDD".equals(BTFTranslator.convertFrom(orderType).getServiceName());
        }
        return SepaApi.isDebitOrderType(orderType);
    }

    private static boolean isCreditOrder(String orderType) {
        if (BTFTranslator.isBTFString(orderType)) {
            return Set.of("SCT", "SCI", "MCT").contains(BTFTranslator.convertFrom(orderType).getServiceName());
        }
        return CREDIT_ORDER_TYPES.contains(orderType);
    }

    private static void readDtazv(SigningInfo info, byte[] data) throws DisplayFileException {
        List<BigDecimal> amounts = new ArrayList<>();
        List<String> currencies = new ArrayList<>();
        try {
            DTAReader reader = new DTAReader(new ByteArrayInputStream(data));
            for (DTAZVPayment payment = DTAZVPayment.readFrom(reader); payment != null; payment = DTAZVPayment.readFrom(reader)) {
                for (DTAZVTransaction t : payment.getTransactions()) {
                    amounts.add(t.getAmount());
                    currencies.add(t.getCurrency());
                }
            }
        } catch (IOException e) {
            throw new DisplayFileException(e.getMessage(), e);
        }
        total(info, amounts, currencies);
    }

    /** The transactions of the MT101 messages of the file, each message ending with "-}". */
    private static void readMt101(SigningInfo info, String text) {
        List<BigDecimal> amounts = new ArrayList<>();
        List<String> currencies = new ArrayList<>();
        for (String message : text.split("(?<=-\\})")) {
            for (MT101PaymentData t : message.isBlank() ? List.<MT101PaymentData>of() : MT101PaymentData.parse(message)) {
                amounts.add(t.getAmount());
                currencies.add(t.getCurrency() == null ? "EUR" : t.getCurrency().getCurrencyCode());
            }
        }
        total(info, amounts, currencies);
    }

    /** The number of payments, the sum of their amounts (without sign) and their currency where all share one. */
    private static void total(SigningInfo info, List<BigDecimal> amounts, List<String> currencies) {
        info.numberOfPayments = amounts.size();
        info.amount = amounts.stream().filter(Objects::nonNull).map(BigDecimal::abs).reduce(BigDecimal.ZERO, BigDecimal::add);
        info.currency = currencies.stream().distinct().count() == 1 ? currencies.getFirst() : null;
    }

    private static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    hex.append(i % 16 == 0 ? "\n" : " ");
                }
                hex.append(String.format("%02X", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
