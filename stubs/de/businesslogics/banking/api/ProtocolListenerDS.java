/**
 * Stand-in for the maker's banking library: the listener that follows bank protocols of signing orders. An order the
 * customer protocol (HAC) reports as signed by all ({@code VEU_VERIFICATION_END}) or cancelled
 * ({@code VEU_CANCEL_ORDER}) is kept as a signed or rejected order of the history ({@link DsOrderDetails}): the one
 * kept waiting when it was signed by all or cancelled here ({@link #orderLeft}), else with the data of the open order
 * if it is still known here (which then leaves the open orders), else made new from the protocol; the protocol
 * confirms it, its signers are the signatures the protocol reports for it (the one given with the upload that forwarded it
 * to the distributed signature first), the one who cancelled last.
 */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.DsSigningInfo;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import de.businesslogics.util.BLLogger;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.sql.Timestamp;
import java.util.List;

public final class ProtocolListenerDS {

    /** Whether creating a new signing order from a protocol entry is logged. */
    public static boolean LOG_CREATION_OF_NEW_DES_ORDER = false;

    /** Where such log entries go. */
    public static BLLogger logger;

    private ProtocolListenerDS() {
    }

    /**
     * Keeps an open order that was signed by all (its last signature given here counted) or cancelled here in the
     * history with its data, waiting for the protocol that confirms it; it leaves the open orders.
     */
    public static void orderLeft(DsOpenOrder open, boolean signed) {
        DsOrderDetails order = newOrder(open.getBankUser().getBank(), open.getOrderId(), open.getFileType());
        copy(open, order);
        if (signed) {
            order.setNumSigDone(open.getNumSigDone() == null ? 1 : open.getNumSigDone() + 1);
        }
        order.setType(signed ? DsOrderDetails.Type.SIGNED : DsOrderDetails.Type.REJECTED);
        order.setState(DsOrderDetails.State.WAITING);
        order.save();
        DB.delete(open);
    }

    /** Keeps the order that the (stored) protocol entry reports as signed by all or cancelled in the history. */
    public static void orderEnded(BankSettings bank, String orderId, String orderType, HacEntry end) {
        boolean signed = end.getAction() == HAC30Entry.Action.VEU_VERIFICATION_END.ordinal();
        DsOrderDetails.Type type = signed ? DsOrderDetails.Type.SIGNED : DsOrderDetails.Type.REJECTED;
        DsOrderDetails order = orderId == null ? null : DB.find(DsOrderDetails.class).where().eq("bank", bank).eq("orderId", orderId)
                .eq("fileType", orderType).eq("type", type).setMaxRows(1).findOne();
        if (orderId == null || (order != null && order.getState() != DsOrderDetails.State.WAITING)) {
            return;
        }
        List<HacEntry> steps = DB.find(HacEntry.class).where().eq("bank", bank).eq("orderId", orderId).orderBy("hacTime, id").findList();
        DsOpenOrder open = null;
        boolean made = order == null;
        if (made) {
            HacEntry first = steps.get(0);
            order = newOrder(bank, orderId, orderType);
            BeanType<DsOrderDetails> details = DB.getDefault().pluginApi().beanType(DsOrderDetails.class);
            details.expressionPath("customerId").pathSet(order, first.getCustomerId());
            details.expressionPath("submissionDate").pathSet(order, first.getHacTime() == null ? null : new Timestamp(first.getHacTime().getTime()));
            order.setUserId(first.getUserId());
            order.setType(type);
            open = DB.find(DsOpenOrder.class).where().eq("bankUser.bank", bank).eq("orderId", orderId).setMaxRows(1).findOne();
            if (open != null) {
                copy(open, order);
            }
        }
        order.setState(DsOrderDetails.State.CONFIRMED);
        order.setErrorCode(signed ? null : end.getReason());
        BeanType<DsSigningInfo> signerType = DB.getDefault().pluginApi().beanType(DsSigningInfo.class);
        for (HacEntry step : steps) {
            if (step.getAction() == HAC30Entry.Action.VEU_FORWARDING.ordinal() || step.getAction() == HAC30Entry.Action.VEU_VERIFICATION.ordinal()
                    || step.getAction() == HAC30Entry.Action.VEU_CANCEL_ORDER.ordinal()) {
                DsSigningInfo signer = new DsSigningInfo();
                User user = BankUser.findLoginUserByUserIdAndCustomerId(bank, step.getUserId(), step.getCustomerId());
                signerType.expressionPath("userId").pathSet(signer, step.getUserId());
                signerType.expressionPath("customerId").pathSet(signer, step.getCustomerId());
                signerType.expressionPath("userName").pathSet(signer, user == null ? null : user.getName());
                signerType.expressionPath("signDate").pathSet(signer, step.getHacTime());
                DB.save(signer);
                order.getSigningInfos().add(signer);
            }
        }
        order.save();
        if (open != null) {
            DB.delete(open);
        } else if (made && LOG_CREATION_OF_NEW_DES_ORDER && logger != null) {
            logger.info("New " + type + " order " + orderType + " " + orderId + " of bank " + bank.getDisplayName() + " made from the protocol");
        }
    }

    /** A new order of the history: the bank's order with the number and order type. */
    private static DsOrderDetails newOrder(BankSettings bank, String orderId, String orderType) {
        DsOrderDetails order = new DsOrderDetails();
        BeanType<DsOrderDetails> details = DB.getDefault().pluginApi().beanType(DsOrderDetails.class);
        details.expressionPath("bank").pathSet(order, bank);
        details.expressionPath("orderId").pathSet(order, orderId);
        details.expressionPath("fileType").pathSet(order, orderType);
        return order;
    }

    /** The data of the open order: submitter, creation time, amount, signatures, data file and payments. */
    private static void copy(DsOpenOrder open, DsOrderDetails order) {
        BeanType<DsOrderDetails> details = DB.getDefault().pluginApi().beanType(DsOrderDetails.class);
        BeanType<DsOpenOrder> openType = DB.getDefault().pluginApi().beanType(DsOpenOrder.class);
        for (String property : List.of("pmtType", "amount", "amountCurrency", "customerId", "userId", "userName", "submissionDate",
                "datasize", "numSigDone", "numSigRequired", "additionalOrderInfo", "dataFile", "paymentData", "orderData")) {
            Object value = openType.expressionPath(property).pathGet(open);
            if (value != null) {
                details.expressionPath(property).pathSet(order, value);
            }
        }
        if (openType.expressionPath("dataFile").pathGet(open) == null && open.getPaymentData() != null) {
            details.expressionPath("dataFile").pathSet(order, open.getPaymentData()); // the detail list is its data
        }
    }
}
