/** Stand-in for the maker's banking library: an entry of the EBICS customer protocol in pain.002 form (HAC): its actions and reason codes. */
package de.businesslogics.format.iso20022.pain00200103;

import java.util.Locale;
import java.util.Map;

public final class HAC30Entry {

    /** The step of order processing an entry reports. */
    public enum Action {
        FILE_UPLOAD("File upload", "Datei-Upload"),
        FILE_DOWNLOAD("File download", "Datei-Download"),
        ES_UPLOAD("Upload of signatures", "Upload von Unterschriften"),
        ES_DOWNLOAD("Download of signatures", "Download von Unterschriften"),
        ES_VERIFICATION("Verification of signatures", "Prüfung der Unterschriften"),
        VEU_FORWARDING("Forwarding to distributed signature", "Weiterleitung an die VEU"),
        VEU_VERIFICATION("Signature in distributed signature", "Unterschrift in der VEU"),
        VEU_VERIFICATION_END("All signatures of the distributed signature present", "VEU vollständig unterschrieben"),
        VEU_CANCEL_ORDER("Order cancelled in distributed signature", "Auftrag in der VEU storniert"),
        ADDITIONAL("Additional information", "Zusatzinformation"),
        ORDER_HAC_FINAL_POS("Order processed", "Auftrag verarbeitet"),
        ORDER_HAC_FINAL_NEG("Order not processed", "Auftrag nicht verarbeitet");

        private final String english;
        private final String german;

        Action(String english, String german) {
            this.english = english;
            this.german = german;
        }
    }

    private static final Map<String, String> REASONS = Map.ofEntries(
        Map.entry("DS01", "Electronic signature(s) correctly verified"),
        Map.entry("DS02", "Order cancelled"),
        Map.entry("DS03", "Order not cancelled"),
        Map.entry("DS04", "Order rejected"),
        Map.entry("DS05", "Order forwarded to distributed signature"),
        Map.entry("DS06", "Order transferred for processing"),
        Map.entry("DS07", "Order not transferred for processing"),
        Map.entry("DS08", "Decompression error"),
        Map.entry("DS09", "Decryption error"),
        Map.entry("DS0A", "Data signature requested"),
        Map.entry("DS0B", "Data signature for the account does not match"),
        Map.entry("DS0C", "Signer certificate revoked"),
        Map.entry("DS0D", "Signer certificate not valid"),
        Map.entry("DS0E", "Incorrect signer certificate"),
        Map.entry("DS0F", "Signer certification authority not valid"),
        Map.entry("DS0G", "Signer not allowed to sign this payment"),
        Map.entry("DS0H", "Signer not allowed to sign for this account"),
        Map.entry("DS0K", "Number of signatures for this payment not reached"),
        Map.entry("DS10", "Signer certificate of signer 1 revoked"),
        Map.entry("DS11", "Signer certificate of signer 1 not valid"),
        Map.entry("DS12", "Incorrect signer certificate of signer 1"),
        Map.entry("DS13", "Certification authority of signer 1 not valid"),
        Map.entry("DS14", "Signer 1 unknown"),
        Map.entry("DS15", "Signer 1 already signed"),
        Map.entry("DS16", "Public key of signer 1 not yet activated"),
        Map.entry("DS17", "Order data and signature of signer 1 don't match"),
        Map.entry("DS18", "Order file already received"),
        Map.entry("DS24", "Waiting time for signatures expired"),
        Map.entry("DS25", "Order file deleted by the bank"),
        Map.entry("DS26", "Signer not allowed to sign"),
        Map.entry("DS27", "Signer not yet activated"),
        Map.entry("TA01", "Transmission aborted"),
        Map.entry("TD01", "Invalid file format"),
        Map.entry("TD02", "Invalid data"),
        Map.entry("TD03", "Incorrect file structure"),
        Map.entry("TS01", "Transmission successful"),
        Map.entry("TS04", "Transfer to bank's processing system successful"));

    private HAC30Entry() {
    }

    public static String getActionRepresentation(Locale locale, Action action) {
        if (action == null)
            return "";
        return isGerman(locale) ? action.german : action.english;
    }

    /** Reason code and its meaning, e.g. "DS01: Electronic signature(s) correctly verified"; null without a code. */
    public static String getReasonMessage(Locale locale, String reasonCode, Action action) {
        if (reasonCode == null || reasonCode.isBlank())
            return null;
        String text = REASONS.get(reasonCode.trim().toUpperCase(Locale.ROOT));
        return text == null ? reasonCode : reasonCode + ": " + text;
    }

    private static boolean isGerman(Locale locale) {
        return locale != null && "de".equals(locale.getLanguage());
    }
}
