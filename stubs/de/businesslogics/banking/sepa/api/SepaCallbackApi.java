/** Stand-in for the maker's banking library: recall (callback) of sent SEPA payments with a camt.055 cancellation request. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.BankOrderCallback;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.format.sepa.GeneralSEPAExtractor;
import de.businesslogics.format.sepa.SEPACallbackGenerator;
import de.businesslogics.format.sepa.SEPALogicalFile;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.util.BLLogger;
import io.ebean.DB;
import io.ebean.plugin.Property;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.xml.sax.SAXException;

public final class SepaCallbackApi {

    private SepaCallbackApi() {
    }

    /** Whether a sent SEPA order may be recalled: sent successfully (any state but a failed one where all states are allowed) and not recalled before. */
    public static boolean isCallbackAllowed(boolean allowAllStates, Send send) {
        if (send == null || send.getPmtType() == null
                || !(SepaApi.isCreditPmtType(send.getPmtType()) || SepaApi.isDebitPmtType(send.getPmtType()))
                || callbackOf(send) != null) {
            return false;
        }
        String state = String.valueOf(send.getState());
        return allowAllStates ? !Send.State.FINISHED_ERROR.name().equals(state) : Send.State.SENT.name().equals(state);
    }

    /** Whether the user may send files at all, and so recall them. */
    public static boolean hasUserAnyCallbackPermissions(User user) {
        return user != null && new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_SEND_FILES);
    }

    /** Null if the user may recall the order, else the reason. */
    public static String checkSepaCallbackPermission(User user, Send send, Locale locale) {
        if (!hasUserAnyCallbackPermissions(user)) {
            return SepaApiMessages.getString(locale, "SepaCallbackApi.noSendPermission");
        }
        if (BankUser.findBankUser(send.getBank(), user) == null) {
            return SepaApiMessages.getString(locale, "SepaCallbackApi.noBankAccess");
        }
        return null;
    }

    /** The logical file (message) of a sent SEPA file with all its payments. */
    public static SEPALogicalFile getLogicalFile(File sepaFile, boolean isCreditFile, EncryptData encrypt, BLLogger logger)
            throws IOException {
        byte[] xml;
        try (InputStream in = encrypt.openInputStream(sepaFile)) {
            xml = in.readAllBytes();
        } catch (de.businesslogics.zkasecurity.InvalidPasswordException e) {
            throw new IOException(e);
        }
        return new SEPALogicalFile(SepaApi.readMessageId(xml), SepaApi.readPayments(xml, !isCreditFile));
    }

    /** The logical file of a sent SEPA file with those of its payments that are the given signed payments (by end-to-end id, else by amount and recipient). */
    public static Map<SEPALogicalFile, List<SEPAPaymentData>> getPaymentsMap(File sepaFile, boolean isCreditFile, EncryptData encrypt,
            List<SignedPayment> signedPayments, BLLogger logger) throws IOException, SepaCallbackException {
        SEPALogicalFile logicalFile = getLogicalFile(sepaFile, isCreditFile, encrypt, logger);
        List<SEPAPaymentData> found = new ArrayList<>();
        for (SignedPayment signed : signedPayments) {
            SEPAPaymentData wanted = read(signed, isCreditFile);
            SEPAPaymentData match = null;
            for (SEPAPaymentData candidate : logicalFile.getTransactions()) {
                if (matches(wanted, candidate) && !found.contains(candidate)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                throw new SepaCallbackException("SepaCallbackApi.paymentNotFound", signed.getId());
            }
            found.add(match);
        }
        Map<SEPALogicalFile, List<SEPAPaymentData>> result = new LinkedHashMap<>();
        result.put(logicalFile, found);
        return result;
    }

    /** Refuses recalls of salary payments by users who may not see salaries. */
    public static void checkForSalaryPayments(boolean displaySalaries, List<SignedPayment> signedPayments, BLLogger logger)
            throws SepaCallbackException {
        if (displaySalaries) {
            return;
        }
        for (SignedPayment payment : signedPayments) {
            if (payment.isSalaryPayment()) {
                throw new SepaCallbackException("SepaCallbackApi.salaryPayment");
            }
        }
    }

    /** A recall names the originator's bank: null if the file gives its BIC, else a message asking for it. */
    public static String checkForOriginatorBic(SEPALogicalFile logicalFile, Locale locale) {
        for (SEPAPaymentData payment : logicalFile.getTransactions()) {
            if (payment.getOriginatorBic() == null || payment.getOriginatorBic().isEmpty()) {
                return SepaApiMessages.getString(locale, "SepaCallbackApi.originatorBicMissing");
            }
        }
        return null;
    }

    /** Null unless the order (or one of the payments) was recalled before; then a warning. */
    public static String checkForDoubleCallback(Send send, List<SignedPayment> signedPayments, Locale locale) {
        boolean recalled = callbackOf(send) != null;
        if (signedPayments != null) {
            for (SignedPayment payment : signedPayments) {
                recalled |= callbackOf(payment) != null;
            }
        }
        return recalled ? SepaApiMessages.getString(locale, "SepaCallbackApi.alreadyRecalled") : null;
    }

    /**
     * Writes the camt.055 cancellation request for the payments (all of the logical file where
     * null) and hands it to the callback as an order of type C55.
     *
     * @param manualBic the originator's bank where the file gives none
     */
    public static <T> List<T> createBankOrders(BankUser bankUser, BankOrderCallback<T> callback, SEPACallbackGenerator.CallbackReasonCode reason,
            String additionalInfo, SEPALogicalFile logicalFile, List<SEPAPaymentData> payments, String manualBic) throws IOException {
        List<SEPAPaymentData> recalled = payments == null ? logicalFile.getTransactions() : payments;
        if (recalled.isEmpty()) {
            return List.of();
        }
        boolean credit = recalled.get(0).isCredit();
        String xml = cancellationRequest(logicalFile, recalled, payments == null, reason, additionalInfo, manualBic, credit);
        File orderFile = Util.createTempFile("camt055", ".xml", true);
        Files.writeString(orderFile.toPath(), xml, StandardCharsets.UTF_8);
        PmtType type = credit ? PmtType.C55_CALLBACK : PmtType.C55_SDD_CALLBACK;
        return List.of(callback.createBankOrder(bankUser.getBank(), type, "C55", orderFile, orderFile.length()));
    }

    private static String cancellationRequest(SEPALogicalFile file, List<SEPAPaymentData> payments, boolean wholeFile,
            SEPACallbackGenerator.CallbackReasonCode reason, String additionalInfo, String manualBic, boolean credit) {
        SEPAPaymentData first = payments.get(0);
        String bic = manualBic != null && !manualBic.isEmpty() ? manualBic : first.getOriginatorBic();
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.055.001.05\"><CstmrPmtCxlReq><Assgnmt>")
            .append("<Id>").append(esc("CXL" + System.currentTimeMillis())).append("</Id>")
            .append("<Assgnr><Pty><Nm>").append(esc(first.getOriginator())).append("</Nm></Pty></Assgnr>")
            .append("<Assgne><Agt><FinInstnId><BICFI>").append(esc(bic)).append("</BICFI></FinInstnId></Agt></Assgne>")
            .append("<CreDtTm>").append(now).append("</CreDtTm></Assgnmt><Undrlyg><OrgnlPmtInfAndCxl>")
            .append("<OrgnlPmtInfId>").append(esc(first.getPmtInfId())).append("</OrgnlPmtInfId>")
            .append("<OrgnlGrpInf><OrgnlMsgId>").append(esc(file.getMessageId())).append("</OrgnlMsgId><OrgnlMsgNmId>")
            .append(credit ? "pain.001" : "pain.008").append("</OrgnlMsgNmId></OrgnlGrpInf>");
        if (wholeFile) {
            xml.append("<PmtInfCxl>true</PmtInfCxl>");
        }
        for (SEPAPaymentData payment : payments) {
            xml.append("<TxInf><OrgnlEndToEndId>").append(esc(payment.getEndToEndId())).append("</OrgnlEndToEndId>");
            if (payment.getAmount() != null) {
                xml.append("<OrgnlInstdAmt Ccy=\"").append(payment.getCurrency() == null ? "EUR" : esc(String.valueOf(payment.getCurrency().getCurrencyCode())))
                    .append("\">").append(payment.getAmount().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()).append("</OrgnlInstdAmt>");
            }
            xml.append("<CxlRsnInf><Rsn><Cd>").append(reason == null ? "CUST" : reason.name()).append("</Cd></Rsn>");
            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                xml.append("<AddtlInf>").append(esc(additionalInfo.length() > 105 ? additionalInfo.substring(0, 105) : additionalInfo)).append("</AddtlInf>");
            }
            xml.append("</CxlRsnInf></TxInf>");
        }
        return xml.append("</OrgnlPmtInfAndCxl></Undrlyg></CstmrPmtCxlReq></Document>").toString();
    }

    private static SEPAPaymentData read(SignedPayment signed, boolean credit) throws IOException, SepaCallbackException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(signed.getPaymentData());
            return credit ? GeneralSEPAExtractor.getPaymentFromCCT(in) : GeneralSEPAExtractor.getDebitPayment(in);
        } catch (SAXException e) {
            throw new SepaCallbackException(e);
        }
    }

    private static boolean matches(SEPAPaymentData wanted, SEPAPaymentData candidate) {
        String id = wanted.getEndToEndId();
        if (id != null && !id.isEmpty() && !"NOTPROVIDED".equals(id)) {
            return id.equals(candidate.getEndToEndId());
        }
        BigDecimal a = wanted.getAmount();
        BigDecimal b = candidate.getAmount();
        return a != null && b != null && a.compareTo(b) == 0 && Objects.equals(wanted.getRecipientIban(), candidate.getRecipientIban());
    }

    /** The recall order of a sent order or signed payment, where it records one. */
    private static Object callbackOf(Object sendOrPayment) {
        Property property = DB.getDefault().pluginApi().beanType(sendOrPayment.getClass()).property("callback");
        return property == null ? null : property.value(sendOrPayment);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
