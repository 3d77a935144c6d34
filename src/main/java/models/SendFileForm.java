package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.ConverterFormat;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.client.BTFTranslator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import models.payments.PaymentConversionHandler;

import play.data.Form;
import play.libs.Json;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form of the files to send: SEPA files (their banks and order types are found from their content), a CSV or
 * Excel file converted into payments of a payment type for a bank, or other order files sent to a bank with the
 * given order type or business transaction format (BTF).
 */
public class SendFileForm {

    /** Value of {@link #sendFileType} for SEPA files. */
    public static final String SEPA_FILE = "SEPA_FILE";

    /** Value of {@link #sendFileType} for CSV and Excel files to convert into payments. */
    public static final String CSV_PAYMENT_FILE = "CSV_PAYMENT_FILE";

    /** Value of {@link #sendFileType} for other order files. */
    public static final String ORDER_FILE = "ORDER_FILE";

    /** {@link #SEPA_FILE}, {@link #CSV_PAYMENT_FILE} or {@link #ORDER_FILE}. */
    public String sendFileType;

    /** The bank to send CSV and other files to. */
    public Integer bankId;

    /** The order type or BTF of other files; set from the payment type for CSV files. */
    public String orderOrFileType;

    /** Name of the payment type of the payments of a CSV file. */
    public String pmtTypeName;

    /** Character set of a CSV file. */
    public String encoding;

    /** The stored converter format of a CSV file, if one was chosen. */
    public Integer converterFormatId;

    private BankUser bankUser;
    private PaymentConversionHandler paymentConversionHandler;
    private PaymentConversionHandler paymentConversionHandler2;

    /**
     * Parameters of the script of the send folder form: the ready banks with EBICS 3.0 (they take BTFs) and the
     * values of the kinds of files.
     */
    public static String loadJsParameters(User user) {
        ObjectNode resultJson = Json.newObject();
        ArrayNode ebics3BanksNode = resultJson.putArray("ebics3Banks");
        Seq<Tuple2<String, String>> readyEbics3Banks = GeneralUtils.getReadyBanks(user.getName(), false, true);
        readyEbics3Banks.foreach(readyBank -> ebics3BanksNode.add(readyBank._1));
        resultJson.put("sepaFile", SEPA_FILE);
        resultJson.put("csvPaymentFile", CSV_PAYMENT_FILE);
        resultJson.put("orderFile", ORDER_FILE);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Parameters of the script of the BTF dialog: the modal, and the text field and button of the BTF it edits.
     */
    public static String loadBtfModalJsParameters(String btfModalHtmlID, String btfTextFieldHtmlID, String btfButtonHtmlID) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("createBtfStringUrl", routes.BtfUtils.mergeBtfString("SERVICE_NAME", "SERVICE_OPTION", "SCOPE",
                "CONTAINER", "MESSAGE", "VARIANT", "VERSION", "FORMAT", "false").toString());
        resultJson.put("splitBtfStringUrl", routes.BtfUtils.splitBtfString("BTF_STRING", "PMT_TYPE_NAME",
                Integer.valueOf(-1)).toString());
        resultJson.put("modalHtmlID", btfModalHtmlID);
        ArrayNode btfElementsNode = resultJson.putArray("btfElements");
        btfElementsNode.addObject().put("textFieldHtmlID", btfTextFieldHtmlID).put("buttonHtmlID", btfButtonHtmlID);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    public boolean isSepaFile() {
        return SEPA_FILE.equals(sendFileType);
    }

    public boolean isCSVPaymentFile() {
        return CSV_PAYMENT_FILE.equals(sendFileType);
    }

    /**
     * Checks the uploaded files and the parameters of their kind: a SEPA file needs nothing more, a CSV file (just
     * one) a ready bank access, a payment type the bank sends and a known character set, another file a ready bank
     * access and a valid order type (or, for EBICS 3.0 banks, BTF; French banks take file formats).
     *
     * @param files             the uploaded files
     * @param originalFileNames the names the files had at the user
     * @return the form, with an error for each invalid parameter
     */
    public Form<SendFileForm> validate(Form<SendFileForm> form, User user, List<File> files, List<String> originalFileNames) {
        if (files == null || files.isEmpty()) {
            return form.withError("send_order_file", "error.required");
        }
        for (String name : originalFileNames) {
            if (!GeneralUtils.checkUploadFile(name, isCSVPaymentFile())) {
                form = form.withError("send_order_file", "general.upload.error.insecure");
            }
        }
        if (isSepaFile()) {
            return form;
        }
        if (!isCSVPaymentFile() && !ORDER_FILE.equals(sendFileType)) {
            return form.withError("sendFileType", "error.invalid");
        }
        BankSettings bank = bankId == null ? null : BankSettings.getByIdAndUser(bankId, user);
        if (bank == null) {
            form = form.withError("bankId", "fetched.fetch.error.nobank");
        } else {
            bankUser = BankUser.findBankUser(bank, user);
            if (!BankUtils.isReady(bankUser)) {
                form = form.withError("bankId", "fetched.fetch.error.nobankaccess");
            }
        }
        if (isCSVPaymentFile()) {
            if (files.size() != 1) {
                form = form.withError("send_order_file", "sent.send.error.onecsvfile");
            }
            PmtType pmtType = getPmtType();
            if (pmtType == null) {
                form = form.withError("pmtTypeName", "error.required");
            } else if (bank != null) {
                orderOrFileType = SendParameters.getTransferTypeByBank(bank, pmtType);
                if (orderOrFileType == null) {
                    form = form.withError("pmtTypeName", "error.invalid");
                }
            }
            if (encoding != null && !encoding.isEmpty()) {
                try {
                    Charset.forName(encoding);
                } catch (IllegalArgumentException e) {
                    form = form.withError("encoding", "error.invalid");
                }
            }
            if (converterFormatId != null && converterFormatId > 0 && getConverterFormat() == null) {
                form = form.withError("converterFormatId", "error.invalid");
            }
        } else if (orderOrFileType == null || orderOrFileType.isBlank()) {
            form = form.withError("orderOrFileType", "error.required");
        } else {
            orderOrFileType = orderOrFileType.trim();
            boolean h005 = bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());
            boolean frenchFileFormat = bank != null && !h005 && bank.isFrenchBank();
            if (!frenchFileFormat && !orderOrFileType.matches("[A-Z0-9]{3}")
                    && !(h005 && BTFTranslator.isBTFString(orderOrFileType))) {
                form = form.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
            }
        }
        return form;
    }

    /** The bank access to send CSV and other files with, found by {@link #validate}. */
    public BankUser getBankUser() {
        return bankUser;
    }

    /** The chosen converter format, or null. */
    public ConverterFormat getConverterFormat() {
        if (converterFormatId == null || converterFormatId <= 0) {
            return null;
        }
        return DB.find(ConverterFormat.class, converterFormatId);
    }

    /**
     * Reads the uploaded CSV or Excel file: its rows, and their check against the payments one order of the payment
     * type may hold (a first row without any digit counts as headline). If the file can't be read, both stay null.
     */
    public void prepareForCsv(File csvFile, User user) {
        try {
            paymentConversionHandler = PaymentConversionHandler.readFile(csvFile, encoding);
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to read the CSV file to send of user " + user.getName(), e);
            paymentConversionHandler = null;
            paymentConversionHandler2 = null;
            return;
        }
        String[][] rows = paymentConversionHandler.getContent();
        if (rows.length > 0 && Arrays.stream(rows[0]).noneMatch(cell -> cell != null && cell.matches(".*\\d.*"))) {
            rows = Arrays.copyOfRange(rows, 1, rows.length);
        }
        paymentConversionHandler2 = PaymentConversionHandler.forOrder(rows, getPmtType());
    }

    /** The reading of the CSV file, set by {@link #prepareForCsv}. */
    public PaymentConversionHandler getPaymentConversionHandler() {
        return paymentConversionHandler;
    }

    /** The check of the CSV file's payments against one order, set by {@link #prepareForCsv}. */
    public PaymentConversionHandler getPaymentConversionHandler2() {
        return paymentConversionHandler2;
    }

    private PmtType getPmtType() {
        if (pmtTypeName == null || pmtTypeName.isEmpty()) {
            return null;
        }
        try {
            return PmtType.valueOf(pmtTypeName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
