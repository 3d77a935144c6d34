/*
 * Runs the distributed-signature pages for open orders. It lists them paged, filtered and sorted
 * per user, fetches fresh overviews from the banks, signs or cancels orders, and shows single
 * payments. It also saves, prints or exports an order's data. Each handler takes the logged-in
 * user from the Security attribute, loads DsOpenOrder rows through the user's own query, and
 * passes orders through checkOrderPermission before any bank or file work. Signing and cancelling
 * go through a password form, and then desOperation sends HVE or HVS per order and either updates
 * the signature count or hands the order to ProtocolListenerDS. Sort, page and filter choices are
 * stored per user, so those actions only store them and redirect to index, which reads them back.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.api.DSPrinter;
import de.businesslogics.banking.api.EncryptData;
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
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import play.i18n.MessagesApi;
import play.libs.Json;
import play.data.Form;
import play.data.FormFactory;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.twirl.api.Html;
import controllers.util.DsOrderPaymentInfo;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.SendOrderNameHandler;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.api.ProtocolListenerDS;
import de.businesslogics.banking.api.dta.DTAZVPaymentCsvExport;
import de.businesslogics.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SendFilter;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import io.ebean.DB;
import io.ebean.Expression;
import io.ebean.Query;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.stream.Collectors;
import javax.inject.Inject;
import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentForm;
import models.PaymentImportForm;
import models.PostbarPaymentForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;
import views.Utils;

/**
 * The overview of the orders waiting for distributed signatures: fetching it from the banks of a
 * user, who may work on an order, printing an order's data file and the page's script parameters.
 */
@Security.Authenticated(AuthenticatorFor.DES.class)
public class DesOverview extends Controller {

    /**
     * Injected by Play: formFactory binds the posted forms, and messagesApi picks the messages of
     * each request's preferred language.
     */
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public DesOverview(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The open orders of the user's bank accesses, filtered and sorted as he chose. */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SendFilter filter = SendFilter.getFilter(user);
        // The filter form is filled from the stored filter and an empty password form is passed;
        // no order is preselected and neither dialog opens.
        return internalIndex(request, user, formFactory.form(SendFilterForm.class).fill(new SendFilterForm(filter, true)), filter,
                null, formFactory.form(PasswordForm.class), false, false);
    }

    /** Fetches the overview from the user's banks, as the page's refresh asks for it: the fetch's messages as JSON. */
    public Result fetchDesOverview(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        ObjectNode result = Json.newObject();
        // The fetch runs synchronously within this request, and each flash entry ("success",
        // "error") becomes a field of the JSON answer.
        fetchDesOverviewSync(user, messagesApi.preferred(request)).forEach(result::put);
        return ok(result);
    }

    /** Sorts the overview by the column. */
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        // Only stores the sorting of the open-order table for the user; the redirect lets index
        // read it back.
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DS_OPEN).updateSort(sort, ascending);
        return redirect(routes.DesOverview.index());
    }

    /** Shows the page of the overview with the page size. */
    public Result indexWithPage(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.DS_OPEN).updatePage(pageNumber, pageSize);
        return redirect(routes.DesOverview.index());
    }

    private Result internalIndex(Http.Request request, User user, Form<SendFilterForm> filterForm, SendFilter filter,
                                 List<DsOpenOrder> selected, Form<PasswordForm> passwordForm, boolean showSign, boolean showCancel) {
        Messages messages = messagesApi.preferred(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.DS_OPEN);
        // Starts from the user's own open orders; the stored filter's expression is added only
        // when the filter yields one.
        Query<DsOpenOrder> query = DsOpenOrder.queryForUser(user);
        Expression criteria = filter.getDsOverviewExpression();
        if (criteria != null) {
            query.where().add(criteria);
        }
        // The submission date is the base order, in the stored direction; computeForQuery is
        // applied to the same query afterwards.
        query.orderBy("submissionDate " + (sorting.isSortingAscending(false) ? "asc" : "desc"));
        sorting.computeForQuery(query);
        // Pages count from 0, so page 2 with a page size of 25 skips 50 rows and reads at most 25.
        List<DsOpenOrder> orders = query.setMaxRows(sorting.getPageSize())
                .setFirstRow(sorting.getPageNumber() * sorting.getPageSize()).findPagedList().getList();
        Html page = views.html.orders.desoverview.render(orders, selected, passwordForm, passwordForm, sorting, filterForm, filter,
                showSign, showCancel, WebAuthnData.buildForSigning(user), getLastDesFetchDateString(user, messages),
                formFactory.form(PaymentImportForm.class), request, messages);
        // Status 400 whenever either form carries errors, so a failed filter or password post is a
        // bad request that still shows the list.
        return filterForm.hasErrors() || passwordForm.hasErrors() ? badRequest(page) : ok(page);
    }

    /** Switches the overview's filter on with the posted criteria, or off. */
    public Result filter(Http.Request request, boolean active) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SendFilter filter = SendFilter.getFilter(user);
        if (active) {
            Form<SendFilterForm> form = formFactory.form(SendFilterForm.class).bindFromRequest(request);
            if (!form.hasErrors()) {
                // The posted criteria are validated against the stored filter, and only a form
                // that bound without errors gets that far.
                form = form.get().validate(form, filter, true);
            }
            if (form.hasErrors()) {
                return internalIndex(request, user, form, filter, null, formFactory.form(PasswordForm.class), false, false);
            }
            // The activation is saved below, together with the criteria validated into the filter.
            filter.activateFor(SendFilter.SendFilterType.DS_OVERVIEW);
        } else {
            // Switching off only clears the overview's flag; the stored criteria stay for the next
            // activation.
            filter.setDsOverviewActive(false);
        }
        filter.save();
        return redirect(routes.DesOverview.index());
    }

    /** The open orders of the user among the posted ids (a row id may carry "_s" for signable). */
    private static List<DsOpenOrder> selectedOrders(User user, String ids) {
        // The "_s" marker is stripped before parsing, so "12_s" selects order 12. The query runs
        // over the user's own orders, so ids of other users' orders find nothing.
        List<Integer> idList = GeneralUtils.getSelectionIds(ids == null ? null : ids.replace("_s", ""));
        return idList.isEmpty() ? new ArrayList<>() : DsOpenOrder.queryForUser(user).where().in("id", idList).findList();
    }

    private String postedIds(Http.Request request) {
        // The ids travel in the text field of a SimpleTextForm.
        return formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
    }

    /**
     * Before signing ("sign") or cancelling ("cancel") the selected orders: with quick signing the overview
     * opens its password dialog, otherwise the page of the chosen orders asks for the password.
     */
    public Result prepareDesOperation(Http.Request request, String operation, int showOrder) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String ids = postedIds(request);
        List<DsOpenOrder> orders = selectedOrders(user, ids);
        // An unknown operation is refused just like an empty selection.
        if (orders.isEmpty() || !("sign".equals(operation) || "cancel".equals(operation))) {
            return redirect(routes.DesOverview.index()).flashing("error", messages.at("notFound.title"));
        }
        return prepared(request, orders, operation);
    }

    private Result prepared(Http.Request request, List<DsOpenOrder> orders, String operation) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // The ids of the orders actually found, joined by commas, which the operation page posts
        // back.
        String ids = orders.stream().map(o -> o.getId().toString()).collect(Collectors.joining(","));
        // With the user's quick-sign preference the overview is rendered again with the selected
        // orders and one dialog open: the sign dialog for "sign", the cancel dialog otherwise.
        if (new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_QUICK_SIGN)) {
            SendFilter filter = SendFilter.getFilter(user);
            return internalIndex(request, user, formFactory.form(SendFilterForm.class).fill(new SendFilterForm(filter, true)), filter,
                    orders, formFactory.form(PasswordForm.class), "sign".equals(operation), !"sign".equals(operation));
        }
        return ok(views.html.orders.desoperation.render(orders, ids, operation, formFactory.form(PasswordForm.class), request, messages));
    }

    /** Signs the posted orders at their banks with the user's signature password. */
    public Result signDesOrders(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return desOperation(request, "sign", selectedOrders(user, postedIds(request)), routes.DesOverview.index());
    }

    /** Cancels the posted orders at their banks with the user's signature password. */
    public Result cancelDesOrders(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return desOperation(request, "cancel", selectedOrders(user, postedIds(request)), routes.DesOverview.index());
    }

    /**
     * Checks the signature password, then sends a signature (HVE) or cancellation (HVS) of each order the user may
     * work on to its bank: a signed order counts the signature and waits for the next, or leaves the overview for the
     * history (waiting for the customer protocol) when it has all it needs; a cancelled one too.
     */
    private Result desOperation(Http.Request request, String operation, List<DsOpenOrder> orders, Call redirectTo) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        if (orders.isEmpty()) {
            return redirect(redirectTo).flashing("error", messages.at("notFound.title"));
        }
        boolean sign = "sign".equals(operation);
        Form<PasswordForm> form = formFactory.form(PasswordForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            // The password is checked as the EBICS signature password. A form value marked as a
            // locked user ends in a redirect with the locked message rather than in the form.
            form = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
            if (form.value().isPresent() && form.value().get().isUserLocked()) {
                return redirect(redirectTo).flashing("error", messages.at("login.locked.user"));
            }
        }
        if (form.hasErrors()) {
            // A wrong password shows the operation page again for the same orders, with their ids
            // rebuilt from the list.
            String ids = orders.stream().map(o -> o.getId().toString()).collect(Collectors.joining(","));
            return badRequest(views.html.orders.desoperation.render(orders, ids, operation, form, request, messages));
        }
        // Decrypted once and used for the EBICS worker of each order's bank access.
        char[] password = form.get().decryptWithFallback("password");
        Map<String, String> flashMap = new HashMap<>();
        int done = 0;
        for (DsOpenOrder order : orders) {
            // Each order is checked again when it is sent. An order that is refused, or not
            // signable when signing, only adds an error, and the loop goes on with the rest.
            String denied = checkOrderPermission(user, order, messages);
            if (denied == null && sign && !order.isSignable()) {
                denied = messages.at("desoverview.notsignable", order.getOrderId());
            }
            if (denied != null) {
                Utils.addToFlash(flashMap, "error", denied);
                continue;
            }
            try {
                // HVE signs and HVS cancels; the order's number at the bank and its file type
                // identify it.
                EbicsUtil.getEbicsWorker(order.getBankUser(), password).sendDsOperation(sign ? "HVE" : "HVS", order.getOrderId(), order.getFileType());
            } catch (IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to " + operation + " the open order " + order.getId() + ".", e);
                Utils.addToFlash(flashMap, "error", messages.at("desoverview." + operation + ".failed", order.getOrderId(), Objects.toString(e.getMessage(), "")));
                continue;
            }
            // A missing count means none was recorded, so this signature is the first. For
            // example, with 1 done of 3 required, signatures is 2 and 2 < 3, so the row is updated
            // to 2 and marked not signable; with 2 done, 3 is not below 3 and the order leaves.
            int signatures = order.getNumSigDone() == null ? 1 : order.getNumSigDone() + 1;
            if (sign && order.getNumSigRequired() != null && signatures < order.getNumSigRequired()) {
                // A direct update of just these two columns on the order's row, without loading
                // and saving the bean.
                DB.update(DsOpenOrder.class).set("numSigDone", signatures).set("signable", false).where().idEq(order.getId()).update();
            } else {
                // Cancellations always come here, as do signatures that reach the required count
                // and orders without one.
                ProtocolListenerDS.orderLeft(order, sign);
            }
            done++;
        }
        // One success message counts the orders done, next to the errors collected for the others
        // in the same flash.
        if (done > 0) {
            Utils.addToFlash(flashMap, "success", messages.at("desoverview." + operation + ".done", done));
        }
        return redirect(redirectTo).flashing(flashMap);
    }

    /** The open orders of the user that stand for the posted sent orders (same bank, same order number). */
    private static List<DsOpenOrder> ordersOfSent(User user, List<Send> sent) {
        // Matches by order number and by the sent order's bank, over the user's own open orders
        // only. The contains check keeps an open order once when several sent entries lead to it.
        List<DsOpenOrder> orders = new ArrayList<>();
        for (Send send : sent) {
            if (send == null) {
                continue;
            }
            for (DsOpenOrder order : DsOpenOrder.queryForUser(user).where().eq("orderId", send.getOrderNumber())
                    .eq("bankUser.bank", send.getBank()).findList()) {
                if (!orders.contains(order)) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /** Before cancelling the posted sent orders that still wait for signatures. */
    public Result prepareCancelSent(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<Integer> ids = GeneralUtils.getSelectionIds(postedIds(request));
        // Without posted ids no sent orders are loaded and the selection is empty.
        List<DsOpenOrder> orders = ids.isEmpty() ? List.of() : ordersOfSent(user, DB.find(Send.class).where().in("id", ids).findList());
        if (orders.isEmpty()) {
            return redirect(routes.Sent.index()).flashing("error", messages.at("desoverview.notopen"));
        }
        return ok(views.html.orders.desoperation.render(orders, orders.stream().map(o -> o.getId().toString())
                .collect(Collectors.joining(",")), "cancel", formFactory.form(PasswordForm.class), request, messages));
    }

    /** Cancels the sent order (or, with id -1, the posted sent orders) waiting for signatures, from the password dialog of the sent orders' pages. */
    public Result cancelSentOrders(Http.Request request, int id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // -1 takes the ids from the posted list; any other value is a single sent order, and then
        // the redirect goes back to that order's detail page.
        List<Integer> ids = id == -1 ? GeneralUtils.getSelectionIds(postedIds(request)) : List.of(id);
        List<DsOpenOrder> orders = ids.isEmpty() ? List.of() : ordersOfSent(user, DB.find(Send.class).where().in("id", ids).findList());
        return desOperation(request, "cancel", orders, id == -1 ? routes.Sent.index() : routes.Sent.orderDetails(id));
    }

    /** Before cancelling the orders, still waiting for signatures, that hold the posted signed payments. */
    public Result prepareCancelSignedPayments(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<Integer> ids = GeneralUtils.getSelectionIds(postedIds(request));
        List<Send> sent = new ArrayList<>();
        if (!ids.isEmpty()) {
            // Each signed payment contributes its sent order, and ordersOfSent skips null entries.
            for (SignedPayment payment : DB.find(SignedPayment.class).where().in("id", ids).findList()) {
                sent.add(payment.getSend());
            }
        }
        List<DsOpenOrder> orders = ordersOfSent(user, sent);
        if (orders.isEmpty()) {
            return redirect(routes.SignedPayments.index(false)).flashing("error", messages.at("desoverview.notopen"));
        }
        return ok(views.html.orders.desoperation.render(orders, orders.stream().map(o -> o.getId().toString())
                .collect(Collectors.joining(",")), "cancel", formFactory.form(PasswordForm.class), request, messages));
    }

    /** The page of one open order: its data and the link to its payments. */
    public Result orderDetails(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        // DB.find answers null for an unknown id, which checkOrderPermission refuses in the same
        // way as another user's order.
        DsOpenOrder order = DB.find(DsOpenOrder.class, id);
        String denied = checkOrderPermission(user, order, messages);
        if (denied != null) {
            return redirect(routes.DesOverview.index()).flashing("error", denied);
        }
        return ok(views.html.orders.desoperation.render(List.of(order), id.toString(), null, null, request, messages));
    }

    /** One payment of an open order (page pageNumber of its payments), read from its order data or detail list. */
    public Result paymentDetails(Http.Request request, Integer id, Integer pageNumber, String originalOrders, String operation) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        DsOpenOrder order = DB.find(DsOpenOrder.class, id);
        String denied = checkOrderPermission(user, order, messages);
        if (denied != null) {
            return redirect(routes.DesOverview.index()).flashing("error", denied);
        }
        // pageNumber is a 0-based index into the order's payment infos; for example, with 3
        // payments the valid pages are 0 to 2.
        List<DsOrderPaymentInfo> infos = DsOrderPaymentInfo.loadForOpenOrder(order);
        if (pageNumber == null || pageNumber < 0 || pageNumber >= infos.size()) {
            return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("deshistory.notfound"));
        }
        Form<? extends PaymentForm> paymentForm;
        try {
            DsOrderPaymentInfo info = infos.get(pageNumber);
            // Recipient recording stays on unless the user's preference disables it.
            boolean recording = !de.businesslogics.banking.payments.api.PreferenceUtil.disableRecipientRecording(user);
            // An info without a payment handler carries an HVT order and is shown with the HVT
            // form.
            if (info.getPayment() == null) {
                paymentForm = formFactory.form(HvtPaymentForm.class).fill(new HvtPaymentForm(order, info.getHvtOrder()));
            } else if (Util.hideSalariesCompletely(user) && info.getPayment().isSalaryPayment()) {
                paymentForm = null;
            } else {
                Object payment = info.getPayment().getPayment();
                boolean salaries = Util.displaySalaries(user);
                if (payment instanceof SEPAPaymentData sepa) {
                    // SEPA data is shown with the form of its handler's special type (Postbar, tax
                    // office, Austrian foreign payment), otherwise with the plain SEPA form; only
                    // the plain form receives the recording preference.
                    paymentForm = switch (info.getPayment()) {
                        case PostbarPaymentHandler ignored -> formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(order, sepa, salaries, false, false));
                        case TaxOfficePaymentHandler ignored -> formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(order, sepa, salaries, false, false));
                        case AustrianForeignPaymentHandler ignored -> formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(order, sepa, salaries, false, false));
                        default -> formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(order, sepa, salaries, recording, false));
                    };
                } else if (payment instanceof DTAZVPayment dtazv) {
                    paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(order, dtazv, recording, false));
                } else if (payment instanceof MT101PaymentData mt101) {
                    paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(order, mt101, recording, false));
                } else {
                    return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("desoverview.unknownpaymenttype"));
                }
            }
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to load payment " + pageNumber + " of open DES order " + id + ".", e);
            return redirect(routes.DesOverview.orderDetails(id)).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(),
                    "GeneralMessages.error.failedToLoadPayment", views.Utils.getLocalizedMessage(e, messages)));
        }
        return ok(views.html.orders.despaymentdetails.render(order, paymentForm, pageNumber, infos.size(), originalOrders, operation, request, messages));
    }

    /** The data file of an open order: its order data, else the detail list its bank gave; null without either. */
    private static File dataFileOf(DsOpenOrder order) {
        // Order data comes first and the detail list is the fallback. A file that is not found on
        // disk also gives null.
        WorkspaceFile data = order.getOrderData() != null ? order.getOrderData() : order.getPaymentData();
        File file = data == null ? null : WorkspaceFileSystem.getFile(data);
        return file != null && file.isFile() ? file : null;
    }

    /** The selected open orders the user may work on, or the reason why not (an order of another's bank access spoils the lot). */
    private List<DsOpenOrder> permittedOrders(User user, String ids, Messages messages, Map<String, String> error) {
        List<DsOpenOrder> orders = selectedOrders(user, ids);
        for (DsOpenOrder order : orders) {
            String denied = checkOrderPermission(user, order, messages);
            // Every refused order writes the same "error" key, so the flash carries the last
            // reason. The list comes back in full either way, so callers must check the map.
            if (denied != null) {
                error.put("error", denied);
            }
        }
        // An empty selection is an error too, so a non-empty map always means stop.
        if (orders.isEmpty()) {
            error.put("error", messages.at("deshistory.notfound"));
        }
        return orders;
    }

    /** The data files of the selected open orders: one as it is, several in a ZIP. */
    public Result save(Http.Request request, String ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> error = new HashMap<>();
        List<File> files = new ArrayList<>();
        for (DsOpenOrder order : permittedOrders(user, ids, messages, error)) {
            File file = dataFileOf(order);
            // A missing file records an error and null is still added; the check below returns
            // before any file is served.
            if (file == null) {
                error.put("error", messages.at("deshistory.notfound"));
            }
            files.add(file);
        }
        if (!error.isEmpty()) {
            return redirect(routes.DesOverview.index()).flashing(error);
        }
        try {
            // A single file is served under its own name; several go into one ZIP named after the
            // localized text for orders.
            if (files.size() == 1) {
                return GeneralUtils.supplyWorkspaceFile(files.get(0), false, false).as("binary/octet-stream")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(files.get(0).getName()));
            }
            return GeneralUtils.supplyZipFile(files, false, false).as("application/zip").withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to supply the data file of an open DS order.", e);
            return redirect(routes.DesOverview.index()).flashing("HTMLerror", messages.at("deshistory.savefailed", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /** The print-out (PDF) of the selected open orders with the payments of their data files: one PDF, several in a ZIP. */
    public Result print(Http.Request request, String ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Map<String, String> error = new HashMap<>();
        List<DsOpenOrder> orders = permittedOrders(user, ids, messages, error);
        if (!error.isEmpty()) {
            return redirect(routes.DesOverview.index()).flashing(error);
        }
        // The logo preference is read once for all orders.
        boolean printLogo = GeneralUtils.printLogo(user);
        try {
            List<File> files = new ArrayList<>();
            for (DsOpenOrder order : orders) {
                // DSPrinter builds the order's PDF, and the payments of its data file come in
                // through WebDataFilePrintHandler. dataFileOf may hand it null, which the handler
                // skips.
                File file = DSPrinter.print(order.getFileType(), order.getOrderId(), new DSPrinter.UserInfo(order), null, null,
                        order.getBankUser().getBank(), dataFileOf(order), new WebDataFilePrintHandler(messages, user), user,
                        messages.lang().toLocale(), printLogo, new SendOrderNameHandler(user), null, order.getAdditionalOrderInfo(), false);
                // Applies the user's PDF preferences to the file, with a name built from file type
                // and order number, for example "CCT-A1B2".
                Util.applyPreferencesToPdf(file, user, order.getFileType() + "-" + order.getOrderId(), messages.lang().toLocale(), null, null, printLogo);
                files.add(file);
            }
            if (files.size() == 1) {
                return GeneralUtils.supplyWorkspaceFile(files.get(0), true, true).as("application/pdf")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(files.get(0).getName()));
            }
            return GeneralUtils.supplyZipFile(files, true, true).as("application/zip").withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
        } catch (PDFException | IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to print an open DS order.", e);
            return redirect(routes.DesOverview.index()).flashing("HTMLerror", messages.at("desoverview.printfailed", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /** The SEPA or foreign (DTAZV) payments of an open order's data file as CSV, from its payment details. */
    public Result exportOverview(Http.Request request, Integer id) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Locale locale = messages.lang().locale();
        DsOpenOrder order = DB.find(DsOpenOrder.class, id);
        String denied = checkOrderPermission(user, order, messages);
        if (denied != null) {
            return redirect(routes.DesOverview.index()).flashing("error", denied);
        }
        // Only infos with actual payment data count, so HVT infos without a handler are left out.
        List<Object> payments = DsOrderPaymentInfo.loadForOpenOrder(order).stream().filter(i -> i.getPayment() != null && i.getPayment().getPayment() != null)
                .map(i -> (Object) i.getPayment().getPayment()).toList();
        try {
            File exportFile = File.createTempFile("csv", ".csv");
            // an order known by its detail list only (HVT) exports the payments of its list
            File detailList = payments.isEmpty() && order.getOrderData() == null ? dataFileOf(order) : null;
            if (detailList != null) {
                try (InputStream in = EncryptData.getInstance().openInputStream(detailList)) {
                    payments = PaymentHandler.getDetailListHandlers(in, order.getPmtType()).stream().map(h -> (Object) h.getPayment()).toList();
                }
            }
            // The first payment picks the format, and the casts below take every payment to be of
            // its type.
            if (payments.isEmpty()) {
                return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
            } else if (payments.get(0) instanceof DTAZVPayment) {
                new DTAZVPaymentCsvExport(locale).write(exportFile, payments.stream().map(p -> (DTAZVPayment) p).toList());
            } else if (payments.get(0) instanceof SEPAPaymentData) {
                List<SEPAPaymentData> sepa = payments.stream().map(p -> (SEPAPaymentData) p).toList();
                // When salaries are hidden completely, a single salary payment among them refuses
                // the whole export.
                if (Util.hideSalariesCompletely(user) && sepa.stream().anyMatch(p -> SEPAUtil.isSalaryPayment(p.getPaymentCategory(), p.getPurposeCode()))) {
                    return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("error.failedcsvexport",
                            BankingApiMessages.getString(locale, "GeneralMessages.noPermissionToStoreSalaryPayments")));
                }
                // The layout follows whether the order's payment type is a credit transfer, and
                // salaries are shown as the user's preferences allow.
                new SEPAPaymentDataCsvExport(locale, SepaApi.isCreditPmtType(order.getPmtType()), Util.displaySalaries(user),
                        Util.hideSalariesCompletely(user)).write(exportFile, sepa);
            } else {
                return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.onlysepadtazv")));
            }
            return GeneralUtils.supplyWorkspaceFile(exportFile, true, true).as("binary/octet-stream")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(locale, "GeneralMessages.paymentDetails") + ".csv"));
        } catch (IOException | GeneralSecurityException | PaymentException e) {
            return redirect(routes.DesOverview.orderDetails(id)).flashing("HTMLerror", messages.at("desoverview.exportfailed", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /**
     * Prints the single payments of an order's data file into its print-out, chosen by the order's
     * file or order type, or a BTF's message (SEPA credit transfers or direct debits, foreign transfers, MT101), a detail
     * list (HVT) from its list; data of other types is left out.
     */
    public static class WebDataFilePrintHandler implements DSPrinter.DataFilePrintHandler {

        /**
         * The user whose salary preferences the SEPA printers apply.
         */
        private final User user;

        public WebDataFilePrintHandler(Messages messages, User user) {
            this.user = user;
        }

        @Override
        public void printDataFile(BLDocument document, File dataFile, String fileType, Locale locale) throws IOException, PDFException, InvalidPasswordException {
            // Nothing is printed without a file or a type. A readable detail list is printed as a
            // table and ends the call, so the branches below see only other data.
            if (dataFile == null || fileType == null || printDetailList(document, dataFile, locale)) {
                return;
            }
            // The raw type is kept because the DTAZV and MT101 checks use it, while the SEPA
            // checks use the message name a BTF type converts to.
            String orderType = fileType;
            if (BTFTranslator.isBTFString(fileType)) {
                fileType = BTFTranslator.convertFrom(fileType).getMessageName();
            }
            if (SepaApi.isDebitOrderType(fileType)) {
                SepaDetailsPrinter.addDebitToDocument(dataFile, document, true, locale, user);
            } else if (isSepaCreditType(fileType)) {
                SepaDetailsPrinter.addCreditToDocument(dataFile, document, true, locale, user);
            } else if (DtazvApi.isDtazvOrderType(orderType)) {
                DtazvDetailsPrinter.printPaymentInformation(dataFile, document, locale, true);
            } else if (MT101Api.isMt101OrderType(orderType)) {
                MT101DetailsPrinter.addToDocument(dataFile, document, true, locale);
            }
        }

        /** Prints the payments of a detail list (an HVT answer): recipient, account, amount and purpose; false for other data. */
        private static boolean printDetailList(BLDocument document, File dataFile, Locale locale) throws IOException, PDFException, InvalidPasswordException {
            // A file that is not a detail list makes the parser throw PaymentException, and false
            // then lets the caller try the other formats.
            List<PaymentHandler<?>> payments;
            try (InputStream in = EncryptData.getInstance().openInputStream(dataFile)) {
                payments = PaymentHandler.getDetailListHandlers(in, null);
            } catch (PaymentException e) {
                return false;
            }
            document.newPage();
            BLTable<String> table = PDFCreator.getInstance().createTable(4);
            for (String label : List.of("GeneralMessages.name", "GeneralMessages.iban", "GeneralMessages.amount", "GeneralMessages.purpose")) {
                table.addCell(BankingApiMessages.getString(locale, label), BLFont.FONT_BOLD);
            }
            for (PaymentHandler<?> handler : payments) {
                // Each handler's payment is cast to SEPA data. An amount without a currency is
                // shown in EUR, for example "100.00 EUR"; a missing amount leaves the cell empty.
                SEPAPaymentData payment = (SEPAPaymentData) handler.getPayment();
                table.addCell(Objects.toString(payment.getRecipient(), ""), BLFont.FONT_NORMAL);
                table.addCell(Objects.toString(payment.getRecipientIban(), ""), BLFont.FONT_NORMAL);
                table.addCell(payment.getAmount() == null ? "" : payment.getAmount() + " " + (payment.getCurrency() == null ? "EUR" : payment.getCurrency().getCurrencyCode()),
                        BLFont.FONT_NORMAL);
                table.addCell(Objects.toString(payment.getPurpose(), ""), BLFont.FONT_NORMAL);
            }
            document.addTable(table);
            return true;
        }

        private static boolean isSepaCreditType(String fileType) {
            // A "pain.001" message name counts as a credit transfer in any case; otherwise the
            // type must equal the handler key of a credit payment type, ignoring case.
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
     * the time of the fetch. The flash map says how many orders are new; a failed fetch, or one the
     * bank refused, adds an "error".
     */
    public static Map<String, String> fetchDesOverviewSync(User user, Messages messages) {
        Map<String, String> flashMap = new HashMap<>();
        int newOrders = 0;
        for (BankUser bankUser : BankUser.findBanksForUser(user)) {
            // Deactivated accesses and those not in the READY state are skipped, as are banks not
            // activated for distributed signatures.
            if (bankUser.isDeactivated() || bankUser.getState() != BankUser.UserState.READY) {
                continue;
            }
            DsBank dsBank = DsBank.get(bankUser.getBank());
            if (!dsBank.isActivated()) {
                continue;
            }
            // The ids known before the fetch; afterwards each id not among them counts as new. For
            // example, 3 known before and 5 after, with the 3 old ones still there, give 2 new.
            Set<Integer> known = new HashSet<>();
            for (DsOpenOrder order : DsOpenOrder.queryForBankUser(bankUser).findList()) {
                known.add(order.getId());
            }
            // A schedule of its own for this fetch only; it is not stored.
            Scheduler overviewFetch = new Scheduler();
            overviewFetch.setBank(bankUser.getBank());
            overviewFetch.setBankUser(bankUser);
            overviewFetch.setLoginUser(bankUser.getUser());
            // An HVZ bank fetches through HVZPreScheduler, named by its class; any other bank
            // fetches through the HVU order type.
            overviewFetch.setOrderOrFileType(dsBank.isHvz() ? HVZPreScheduler.class.getName() : "HVU");
            try {
                // get() blocks until the fetch has ended, so the count below sees its results.
                FetchScheduler.fetch(overviewFetch, EbicsUtil::silentGetEbicsWorker).get();
            } catch (ExecutionException e) {
                // The worker's cause is reported when there is one; a later failure overwrites an
                // earlier one under the same "error" key.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                BLLoggerPlay.error("Failed to fetch the signature overview for bank user " + bankUser.getId() + ".", cause);
                flashMap.put("error", messages.at("fetchschedule.fetchfailed", Objects.toString(cause.getMessage(), cause.getClass().getSimpleName())));
                continue;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and skips the remaining bank accesses; the fetch
                // time is still recorded below.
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
        // Recorded even when fetches failed or no bank access qualified.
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
        // A null order or user, an access without a user, a different user id, a deactivated
        // access or one not READY is refused. Objects.equals copes with null ids.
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
        // A medium date with a short time, in the locale of the user's messages.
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
                        .put("detailsLink", routes.DesOverview.orderDetails(order.getId()).toString());
            }
        }
        // asciiStringify escapes non-ASCII characters, so the ASCII encoding loses nothing, and
        // the result holds only Base64 characters.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
}
