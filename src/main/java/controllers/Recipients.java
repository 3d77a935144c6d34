package controllers;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import java.io.IOException;

/**
 * Payment recipients: the verification-of-payee state of a changed SEPA recipient, and the data of
 * a recipient's earlier version that is shown next to a change awaiting release by a second user.
 */
public class Recipients {

    private Recipients() {
    }

    /**
     * The verification-of-payee result belongs to the IBAN and name it was made for: once either
     * changes, the result is removed, so the recipient counts as not verified.
     *
     * @param recipientData the recipient data about to be saved
     * @param ibanChanged whether the IBAN was changed
     * @param nameChanged whether the name was changed
     */
    public static void updateVopStatusAfterRecipientChanged(SepaRecipientData recipientData, boolean ibanChanged, boolean nameChanged) {
        if (recipientData == null || !(ibanChanged || nameChanged)) {
            return;
        }
        recipientData.setVopDate(null);
        recipientData.setVopResult(null);
        recipientData.setVopName(null);
        recipientData.setVopReason(null);
        recipientData.setVopAdditionalInfo(null);
    }

    /**
     * The data of the earlier version of a SEPA recipient.
     *
     * @param historicRecipient the earlier version, may be null
     * @return its data, or null if there is none or it can't be read
     */
    public static SepaRecipientData getHistoricFourEyesSepaRecipient(PaymentRecipient historicRecipient) {
        if (historicRecipient == null) {
            return null;
        }
        SepaRecipientData data = new SepaRecipientData();
        try {
            data.setPaymentRecipient(historicRecipient);
        } catch (IOException e) {
            BLLoggerPlay.error("Could not read the earlier version of recipient " + historicRecipient.getId(), e);
            return null;
        }
        return data;
    }

    /**
     * The data of the earlier version of a SEPA direct debit mandate.
     *
     * @param historicRecipient the earlier version, may be null
     * @return its data, or null if there is none or it can't be read
     */
    public static SepaMandateData getHistoricFourEyesSepaMandateRecipient(PaymentRecipient historicRecipient) {
        if (historicRecipient == null) {
            return null;
        }
        SepaMandateData data = new SepaMandateData();
        try {
            data.setPaymentRecipient(historicRecipient);
        } catch (IOException e) {
            BLLoggerPlay.error("Could not read the earlier version of mandate " + historicRecipient.getId(), e);
            return null;
        }
        return data;
    }
}
