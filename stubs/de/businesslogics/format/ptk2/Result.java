/** Stand-in for the maker's banking library: EBICS return codes as the customer protocol (PTK) reports them, with their names. */
package de.businesslogics.format.ptk2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Result {

    private static final Map<Integer, Result> CODES = new LinkedHashMap<>();

    static {
        add(0, "EBICS_OK", "OK");
        add(11000, "EBICS_DOWNLOAD_POSTPROCESS_DONE", "Download acknowledged");
        add(11001, "EBICS_DOWNLOAD_POSTPROCESS_SKIPPED", "Acknowledgement of the download skipped");
        add(11101, "EBICS_TX_SEGMENT_NUMBER_UNDERRUN", "Fewer segments than announced");
        add(31001, "EBICS_ORDER_PARAMS_IGNORED", "Order parameters ignored");
        add(61001, "EBICS_AUTHENTICATION_FAILED", "Authentication failed");
        add(61002, "EBICS_INVALID_REQUEST", "Invalid request");
        add(61099, "EBICS_INTERNAL_ERROR", "Internal error of the bank");
        add(61101, "EBICS_TX_RECOVERY_SYNC", "Transaction recovery");
        add(90003, "EBICS_AUTHORISATION_ORDER_TYPE_FAILED", "Not authorised for this order type");
        add(90004, "EBICS_INVALID_ORDER_DATA_FORMAT", "Invalid format of the order data");
        add(90005, "EBICS_NO_DOWNLOAD_DATA_AVAILABLE", "No data available for download");
        add(90006, "EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE", "Request not supported for this order");
        add(91002, "EBICS_INVALID_USER_OR_USER_STATE", "Invalid user or user state");
        add(91003, "EBICS_USER_UNKNOWN", "User unknown");
        add(91004, "EBICS_INVALID_USER_STATE", "Invalid user state");
        add(91005, "EBICS_INVALID_ORDER_TYPE", "Invalid order type");
        add(91006, "EBICS_UNSUPPORTED_ORDER_TYPE", "Order type not supported");
        add(91008, "EBICS_BANK_PUBKEY_UPDATE_REQUIRED", "The bank's public keys must be updated");
        add(91009, "EBICS_SEGMENT_SIZE_EXCEEDED", "Segment size exceeded");
        add(91010, "EBICS_INVALID_XML", "Invalid XML");
        add(91011, "EBICS_INVALID_HOST_ID", "Invalid host id");
        add(91101, "EBICS_TX_UNKNOWN_TXID", "Unknown transaction id");
        add(91102, "EBICS_TX_ABORT", "Transaction aborted");
        add(91103, "EBICS_TX_MESSAGE_REPLAY", "Message replayed");
        add(91104, "EBICS_TX_SEGMENT_NUMBER_EXCEEDED", "More segments than announced");
        add(91112, "EBICS_INVALID_ORDER_PARAMS", "Invalid order parameters");
        add(91113, "EBICS_INVALID_REQUEST_CONTENT", "Invalid content of the request");
        add(91117, "EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED", "Order data too large");
        add(91118, "EBICS_MAX_SEGMENTS_EXCEEDED", "Too many segments");
        add(91119, "EBICS_MAX_TRANSACTIONS_EXCEEDED", "Too many open transactions");
        add(91120, "EBICS_PARTNER_ID_MISMATCH", "Customer id does not match");
        add(91121, "EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE", "Incompatible order attribute");
        add(91301, "EBICS_SIGNATURE_VERIFICATION_FAILED", "Verification of the signature failed");
        add(91302, "EBICS_ACCOUNT_AUTHORISATION_FAILED", "Not authorised for this account");
        add(91303, "EBICS_AMOUNT_CHECK_FAILED", "Amount exceeds the signer's limit");
        add(91304, "EBICS_SIGNER_UNKNOWN", "Signer unknown");
        add(91305, "EBICS_INVALID_SIGNER_STATE", "Invalid state of the signer");
        add(91306, "EBICS_DUPLICATE_SIGNATURE", "Signer has already signed");
    }

    private final int code;
    private final String symbol;
    private final String text;

    private Result(int code, String symbol, String text) {
        this.code = code;
        this.symbol = symbol;
        this.text = text;
    }

    private static void add(int code, String symbol, String text) {
        CODES.put(code, new Result(code, symbol, text));
    }

    /** The result of a return code such as 91005 (written 091005); null for an unknown code. */
    public static Result getInstance(int code) {
        return CODES.get(code);
    }

    /** Code, symbol and meaning, e.g. "091005 EBICS_INVALID_ORDER_TYPE: Invalid order type". */
    public String toString(Locale locale) {
        return String.format(Locale.ROOT, "%06d %s: %s", code, symbol, text);
    }

    @Override
    public String toString() {
        return toString(Locale.ROOT);
    }
}
