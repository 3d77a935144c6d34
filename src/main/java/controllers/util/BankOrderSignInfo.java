package controllers.util;

import com.fasterxml.jackson.databind.JsonNode;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import play.libs.Json;

/**
 * The orders shown on a page for signing them, as reported by the page over its web socket. If the page goes away
 * without the orders having been submitted for sending, the orders are discarded and the open payments they were
 * made from are unlocked again.
 */
public final class BankOrderSignInfo {

    private User user;
    private Locale locale;
    private final List<String> bankOrderStrings = new ArrayList<>();
    private boolean committed;
    private boolean finished;

    /**
     * Takes the orders from a request of the page: {"user": name, "ords": [{"info": string form of the order,
     * "pmts": ids of its open payments}, ...]}.
     *
     * @return false if the request can't be read or names orders that are not the user's
     */
    public synchronized boolean parseFromRequest(String message, Locale locale) {
        JsonNode request;
        try {
            request = Json.parse(message);
        } catch (RuntimeException e) {
            BLLoggerPlay.warning("Invalid sign order request: " + e.getMessage());
            return false;
        }
        JsonNode userNode = request.get("user");
        JsonNode ordersNode = request.get("ords");
        if (userNode == null || !userNode.isTextual() || ordersNode == null || !ordersNode.isArray()) {
            return false;
        }
        User requestUser = User.getUser(userNode.asText());
        if (requestUser == null || (user != null && !Objects.equals(user.getId(), requestUser.getId()))) {
            return false;
        }
        List<String> orderStrings = new ArrayList<>();
        for (JsonNode orderNode : ordersNode) {
            JsonNode info = orderNode.get("info");
            if (info == null || !info.isTextual()) {
                return false;
            }
            try {
                if (BankOrder.fromString(requestUser, info.asText(), locale) == null) {
                    return false;
                }
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to read bank order " + info.asText() + ": " + e.getMessage());
                return false;
            }
            orderStrings.add(info.asText());
        }
        this.user = requestUser;
        this.locale = locale;
        bankOrderStrings.addAll(orderStrings);
        return true;
    }

    /** The orders were submitted for sending; they stay when the page goes away. */
    public synchronized void committed() {
        committed = true;
    }

    /**
     * The page went away: unless the orders were submitted, their order files are removed and the open payments
     * they were made from unlocked. Orders being sent right now are left alone.
     */
    public synchronized void finished() {
        if (finished || committed || user == null) {
            finished = true;
            return;
        }
        finished = true;
        Set<Integer> paymentIds = new LinkedHashSet<>();
        for (String orderString : bankOrderStrings) {
            if (BankOrder.isInTransmission(orderString)) {
                continue;
            }
            try {
                BankOrder order = BankOrder.fromString(user, orderString, locale);
                if (order != null) {
                    paymentIds.addAll(order.getOpenPaymentIds());
                    order.discard();
                }
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to discard bank order " + orderString, e);
            }
        }
        if (!paymentIds.isEmpty()) {
            List<OpenPayment> locked = DB.find(OpenPayment.class).where().idIn(paymentIds).findList().stream()
                    .filter(p -> p.getLockingUser() != null && Objects.equals(p.getLockingUser().getId(), user.getId()))
                    .toList();
            OpenPayment.unlockPayments(locked);
        }
    }
}
