package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.api.DSPrinter;
import de.businesslogics.banking.api.dta.DtazvDetailsPrinter;
import de.businesslogics.banking.api.mt101.MT101DetailsPrinter;
import de.businesslogics.banking.api.sepa.SepaDetailsPrinter;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.transfer.api.FetchScheduler;
import de.businesslogics.banking.transfer.api.HVZPreScheduler;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import play.i18n.Messages;
import play.libs.Json;

/**
 * The overview of the orders waiting for distributed signatures: fetching it from the banks of a
 * user, who may work on an order, printing an order's data file and the page's script parameters.
 */
public class DesOverview {

    private DesOverview() {
    }

    /**
     * Prints the single payments of an order's data file into its print-out, chosen by the order's
     * file or order type (SEPA credit transfers or direct debits, foreign transfers, MT101); data
     * of other types is left out.
     */
    public static class WebDataFilePrintHandler implements DSPrinter.DataFilePrintHandler {

        private final User user;

        public WebDataFilePrintHandler(Messages messages, User user) {
            this.user = user;
        }

        @Override
        public void printDataFile(BLDocument document, File dataFile, String fileType, Locale locale) throws IOException, PDFException, InvalidPasswordException {
            if (dataFile == null || fileType == null) {
                return;
            }
            if (SepaApi.isDebitOrderType(fileType)) {
                SepaDetailsPrinter.addDebitToDocument(dataFile, document, true, locale, user);
            } else if (isSepaCreditType(fileType)) {
                SepaDetailsPrinter.addCreditToDocument(dataFile, document, true, locale, user);
            } else if (DtazvApi.isDtazvOrderType(fileType)) {
                DtazvDetailsPrinter.printPaymentInformation(dataFile, document, locale, true);
            } else if (MT101Api.isMt101OrderType(fileType)) {
                MT101DetailsPrinter.addToDocument(dataFile, document, true, locale);
            }
        }

        private static boolean isSepaCreditType(String fileType) {
            if (fileType.toLowerCase(Locale.ROOT).startsWith("pain.001")) {
                return true;
            }
            for (PmtType type : PmtType.values()) {
                if (SepaApi.isCreditPmtType(type) && fileType.equalsIgnoreCase(type.getHandlerKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fetches the orders waiting for signatures from every ready bank access of the user whose bank
     * takes part in distributed signatures, with details where the bank offers them, and records
     * the time of the fetch. The flash map says how many orders are new; a failed fetch adds an
     * "error".
     */
    public static Map<String, String> fetchDesOverviewSync(User user, Messages messages) {
        Map<String, String> flashMap = new HashMap<>();
        int newOrders = 0;
        for (BankUser bankUser : BankUser.findBanksForUser(user)) {
            if (bankUser.isDeactivated() || bankUser.getState() != BankUser.UserState.READY) {
                continue;
            }
            DsBank dsBank = DsBank.get(bankUser.getBank());
            if (!dsBank.isActivated()) {
                continue;
            }
            Set<Integer> known = new HashSet<>();
            for (DsOpenOrder order : DsOpenOrder.queryForBankUser(bankUser).findList()) {
                known.add(order.getId());
            }
            // A schedule of its own for this fetch only; it is not stored.
            Scheduler overviewFetch = new Scheduler();
            overviewFetch.setBank(bankUser.getBank());
            overviewFetch.setBankUser(bankUser);
            overviewFetch.setLoginUser(bankUser.getUser());
            overviewFetch.setOrderOrFileType(dsBank.isHvz() ? HVZPreScheduler.class.getName() : "HVU");
            try {
                FetchScheduler.fetch(overviewFetch, EbicsUtil::silentGetEbicsWorker).get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                BLLoggerPlay.error("Failed to fetch the signature overview for bank user " + bankUser.getId() + ".", cause);
                flashMap.put("error", messages.at("fetchschedule.fetchfailed", Objects.toString(cause.getMessage(), cause.getClass().getSimpleName())));
                continue;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                flashMap.put("error", messages.at("fetchschedule.fetchfailed", Objects.toString(e.getMessage(), e.getClass().getSimpleName())));
                break;
            }
            for (DsOpenOrder order : DsOpenOrder.queryForBankUser(bankUser).findList()) {
                if (!known.contains(order.getId())) {
                    newOrders++;
                }
            }
        }
        user.setLastDesFetch(new Date());
        user.save();
        if (newOrders > 0) {
            flashMap.put("success", messages.at("desoverview.fetched.new", newOrders));
        }
        return flashMap;
    }

    /**
     * Why the user may not work on the order, or null if he may: the order must belong to one of
     * his own bank accesses, ready and active.
     */
    public static String checkOrderPermission(User user, DsOpenOrder order, Messages messages) {
        BankUser bankUser = order == null ? null : order.getBankUser();
        if (bankUser == null || user == null || bankUser.getUser() == null
                || !Objects.equals(bankUser.getUser().getId(), user.getId())
                || bankUser.isDeactivated() || bankUser.getState() != BankUser.UserState.READY) {
            return messages.at("desoverview.nobankpermission");
        }
        return null;
    }

    /** When the user last fetched the overview, in his language; null if he never did. */
    public static String getLastDesFetchDateString(User user, Messages messages) {
        Date lastFetch = user == null ? null : user.getLastDesFetch();
        if (lastFetch == null) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, messages.lang().locale()).format(lastFetch);
    }

    /**
     * The overview page's script parameters, Base64-encoded JSON: where to fetch the overview and
     * whether to do so at once, whether signing goes through the quick-sign dialog, and the orders
     * shown with the links to their payment details.
     */
    public static String loadOverviewJsParameters(Messages messages, List<DsOpenOrder> desOrders, boolean useQuickSign, boolean fetchNow) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("fetchOverviewLink", routes.DesOverview.fetchDesOverview().toString());
        resultJson.put("fetchNow", fetchNow);
        resultJson.put("useQuickSign", useQuickSign);
        ArrayNode orders = resultJson.putArray("orders");
        if (desOrders != null) {
            for (DsOpenOrder order : desOrders) {
                orders.addObject()
                        .put("id", order.getId())
                        .put("detailsLink", routes.DesOverview.fetchPaymentDetails(order.getId()).toString());
            }
        }
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
}
