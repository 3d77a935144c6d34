package controllers.util;

import de.businesslogics.banking.database.vo.Send;

import java.util.Map;

import play.i18n.Messages;

import views.Utils;

/**
 * Takes the problems met while sent orders are recorded and puts them into the flash messages of the page shown
 * after sending.
 */
public final class BankOrderResultHandler {

    private final Messages messages;
    private final Map<String, String> flashMap;

    public BankOrderResultHandler(Messages messages, Map<String, String> flashMap) {
        this.messages = messages;
        this.flashMap = flashMap;
    }

    /**
     * A payment of a sent order could not be stored as signed payment; the order itself went out.
     *
     * @param position the position of the payment in the order, from 1
     */
    public void paymentNotStored(Send send, int position, Exception e) {
        Utils.addToFlash(flashMap, "warning", messages.at("sent.send.warning.paymentnotstored", position,
                send.getOrderNumber(), Utils.getLocalizedMessage(e, messages)));
    }
}
