/*
 * Play controller for the open payments area, where prepared payments wait to be signed and sent.
 * The overview and every per-payment action start from one permission-restricted query, narrowed
 * by folder, the optional user filter, the chosen sorting and a comma-separated selection of ids.
 * Signing takes two requests. prepareSignPayments or fixPaymentsAndPrepareSignPayments lock the
 * payments, build bank orders with order files and render the signing page; signOrder rebuilds
 * those orders from the posted request string and sends them. Each failure path on the way unlocks
 * the payments and deletes the order files. The per-user SortingHandler properties "folder" and
 * "selection" carry the current folder and selected ids across redirects, and index(true) reads
 * the stored selection once.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderCheckHandler;
import controllers.util.BankOrderFactory;
import controllers.util.BankOrderResultHandler;
import controllers.util.BigDecimalFormatter;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.account.BankInfo;
import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.DisplayFileException;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.OrderTypeUtil;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AccountPermission;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.payments.api.BankOrderPayment;
import de.businesslogics.banking.payments.api.OpenPaymentsTableCsvExport;
import de.businesslogics.banking.payments.api.OpenPaymentsTableOverviewPrinter;
import de.businesslogics.banking.payments.api.PaymentApiMessages;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.DateUtils;
import de.businesslogics.zkasecurity.InvalidPasswordException;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.BankOrderWithPayments;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.GenerateOpenPaymentFromTemplateForm;
import models.ModifyOpenPaymentsForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentFilterForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SignOrdersForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Menu;
import views.Utils;
import views.html.orders.signorder;
import views.html.payments.editpayment;
import views.html.payments.newpayment;
import views.html.payments.openpayments;

/**
 * manage offline prepared payments.
 *
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class OpenPayments extends Controller {

    /**
     * Builds the typed forms used here, either bound from a request or filled from entities; set
     * once by the injecting constructor.
     */
    private final FormFactory formFactory;
    /**
     * Resolves the request's preferred Messages; each action looks them up per request rather than
     * caching them.
     */
    private final MessagesApi messagesApi;
    /**
     * Every CompletableFuture.supplyAsync in this controller runs on the executor returned by
     * current(), so the asynchronous action bodies run there rather than on the common pool.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Public entry for other controllers and views. Callers add conditions such as an id equality
     * and treat a null findOne result as "deleted or not visible to this user".
     */
    public static Query<OpenPayment> getQueryCheckPermission(User user) {
    	return getQueryCheckPermission(user, null);
    }
    
    /**
     * Base query behind nearly every action here. PaymentUtils.setupPaymentQuery narrows it in the
     * OPEN_PAYMENT context to the given folder (null means no folder restriction at this level)
     * and to the user's permissions. The user's payments preference decides whether only payments
     * with permission are shown.
     */
    private static Query<OpenPayment> getQueryCheckPermission(User user, PaymentFolder folder) {
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        Query<OpenPayment> query = DB.find(OpenPayment.class);
        // Default order by account name, then id. applySorting clears it with orderBy(null) before
        // adding its own columns, so it only survives on paths that never apply a sorting.
        query.orderBy("account.name, id");
        // The negated displayOpenSalaries flag is passed so salary payments are excluded when the
        // user may not see open salaries; when the user may, the flag is false and nothing is
        // excluded for that reason.
        PaymentUtils.setupPaymentQuery(query,
                PaymentContextType.OPEN_PAYMENT,
                user,
                folder,
                preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
                !Util.displayOpenSalaries(user),
                null);
        return query;
    }

    /**
     * Load a Json String which is used by Javascript. The String is encoded with Base64.
     * 
     * @param messages 
     * @return The Base64 encoded Json String with all necessary information.
     */
    public static String loadJsParameters(List<OpenPayment> payments, Http.Request request, Messages messages) {
        // Collects everything the page script needs into one JSON object. Values are only strings
        // and booleans, plus an optional array of id/amount/currency objects.
        ObjectNode resultJson = Json.newObject();
        // Both action links are built with the fixed id 999 instead of a real payment id, so one
        // link string serves every row.
        resultJson.put("saveAsPeriodicLink", routes.Payments.saveAsPeriodicPayment(999, PaymentContextType.OPEN_TO_PERIODIC_PAYMENT.name()).toString());        
        resultJson.put("saveAsTemplateLink", routes.Payments.saveAsPaymentTemplate(999, PaymentContextType.OPEN_PAYMENT.name()).toString());
        resultJson.put("signMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));
        // Holds the same confirmation text rendered with counts 0, 1 and 999 under the keys none,
        // single and multiple. The script can then choose a wording without another server
        // request; modifyPaymentsTitle is built the same way.
        ObjectNode stringTupleNode = resultJson.putObject("reallyDeleteMessage");
        stringTupleNode.put("none", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 0));        
        stringTupleNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 1));
        stringTupleNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 999));
        stringTupleNode = resultJson.putObject("modifyPaymentsTitle");
        stringTupleNode.put("none", messages.at("openpayments.modifypayments", 0));
        stringTupleNode.put("single", messages.at("openpayments.modifypayments", 1));
        stringTupleNode.put("multiple", messages.at("openpayments.modifypayments", 999));
        // For a null or empty list the paymentInfos key is left out entirely rather than set to an
        // empty array, so the consumer must cope with the key missing.
        if (payments != null && !payments.isEmpty()) {
	        ArrayNode paymentsNode = resultJson.putArray("paymentInfos");
	        for(OpenPayment payment : payments) {
	        	ObjectNode paymentNode = paymentsNode.addObject();
	        	paymentNode.put("id", payment.getId());
	        	// toPlainString keeps exponent notation out of the JSON. For example, an amount
	        	// stored as 1E+3 is sent as "1000" rather than "1E+3".
	        	paymentNode.put("amount", payment.getAmount().toPlainString());
	        	paymentNode.put("currency", payment.getAmountCurrency());
	        }
        }
        // True when the previous action flashed "sign_prepare". prepareSignPayments sets that
        // flash when execution dates or payment contents block signing and
        // fixPaymentsAndPrepareSignPayments can handle them.
        resultJson.put("showSignPrepareModal", request.flash().get("sign_prepare").isPresent());        
        resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());        

        // asciiStringify escapes every non-ASCII character, so encoding the text as US-ASCII loses
        // nothing. The Base64 text can then be embedded in the page without quoting issues.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Check whether a payment has a deactivated originator account.
     * 
     * @param openPayment
     * @param user
     * @return true, if originator account is deactivated, false otherwise
     */
    public static boolean isOriginatorAccountDeactivated(OpenPayment openPayment, User user) {
        // Looks up the BankUser linking this user to the bank of the payment's originator account
        // and asks BankUtils whether that connection is deactivated. The edit, update, lock and
        // unlock actions refuse to continue when it is.
        BankSettings originatorBank = openPayment.getAccount().getBank();
        return BankUtils.isDeactivated(BankUser.findBankUser(originatorBank, user));
    }

    /**
     * Check whether a payment is locked.
     * 
     * @param openPayment
     * @return whether payment is locked.
     */
    public static boolean isPaymentLocked(OpenPayment openPayment) {
        // A payment counts as locked exactly when it has a locking user; a null payment yields a
        // null name and therefore counts as unlocked.
        return getLockingUserName(openPayment) != null;
    }

    /**
     * Check whether a payment is locked.
     * 
     * @param paymentId
     * @return whether payment is locked.
     */
    public static boolean isPaymentLocked(int paymentId) {
        // Loads by primary key without any permission restriction. An unknown id gives null and
        // therefore false.
        OpenPayment openPayment = DB.find(OpenPayment.class, paymentId);
        return getLockingUserName(openPayment) != null;
    }

    /**
     * Check whether payment is locked by the given user.
     * 
     * @param openPayment
     * @param user
     * @return whether payment is locked by the given user.
     */
    public static boolean isPaymentLockedByUser(OpenPayment openPayment, User user) {
        // Null payments are never locked by anyone, which lets unlockPayment call this before
        // checking that the payment was found.
        if (openPayment == null) {
            return false;
        }

        // Both conditions are needed: an unlocked payment and a payment held by another user both
        // yield false.
        if (openPayment.getLockingUser() == null || !user.equals(openPayment.getLockingUser())) {
            return false;
        }

        return true;
    }

    /**
     * Get the name of the user, who locked the payment. Or null, if payment is not locked.
     * 
     * @param forOpenPayment the OpenPayment to get the locking user name from
     * @return name of user, who locked the payment. Or null, if payment is not locked.
     */
    public static String getLockingUserName(OpenPayment forOpenPayment) {
        // Null-safe for both the payment and its lock, so views can show the result directly; null
        // means "not locked".
        if (forOpenPayment == null || forOpenPayment.getLockingUser() == null) {
            return null;
        }
        return forOpenPayment.getLockingUser().getName();
    }

    /**
     * Used on the failure paths after bank orders have been created, so that orders which will
     * never be signed do not leave their order files behind.
     */
    private static void deleteOrderFile(BankOrder bankOrder) {
        // if the file can not be deleted right away, delete it on exit
        if (!bankOrder.getOrderFile().delete()) {
            BLLoggerPlay.error("can not delete file on first try: " + bankOrder.getOrderFile().getAbsolutePath());
            bankOrder.getOrderFile().deleteOnExit();
        }
    }


    /**
     * Play instantiates the controller through injection. The constructor also registers Date and
     * BigDecimal formatters on the shared Formatters so that form binding parses those field types
     * with the application's formats.
     */
    @Inject
    public OpenPayments(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;

        formatters.register(Date.class, new DateFormatter());
        formatters.register(BigDecimal.class, new BigDecimalFormatter());
    }

    /**
     * The main Open Payments page with selectable folder.
     * 
     * @param loadSelection true to select previous selected items
     * @return The main Open Payments page.
     */
    public Result index(Http.Request request, boolean loadSelection) {
        // Public entry: no filter form, so the stored filter is loaded, and no payments are marked
        // as locked.
        return index(request, null, loadSelection, null);
    }

    /**
     * The main Open Payments page with selectable folder.
     * 
     * @param paymentFilterForm The filter form.
     * @param loadSelection     true to select previous selected items
     * @param lockedPayments
     * @return The main Open Payments page.
     */
    private Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection,
            String lockedPayments) {
        // Every folder dialog form is passed as null, which makes the full index build default
        // instances; only actions re-rendering after a form error pass their own form.
        return index(request, paymentFilterForm, loadSelection, lockedPayments, null, null, null, null);
    }

    /**
     * The main Open Payments page with selectable folder.
     * 
     * @param paymentFilterForm The filter form.
     * @param loadSelection true to select previous selected items
     * @param lockedPayments
     * @param newFolderNameForm
     * @param changeFolderNameForm
     * @param folderSelectionForm
     * @param deleteFolderForm
     * 
     * @return The main Open Payments page.
     */
    private Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection,
            String lockedPayments, Form<PaymentFolderForm> newFolderNameForm,
            Form<PaymentFolderForm> changeFolderNameForm, Form<MovePaymentToFolderForm> folderSelectionForm,
            Form<DeleteFolderForm> deleteFolderForm) {

        // -1 is the fallback when the stored "folder" property is missing or not a number;
        // Payments.getFolder receives it unchanged.
        int folderId = -1;
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        try {
            // The "folder" property is written by indexWithPage. A corrupt value is only logged
            // and the page falls back to -1.
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
        } catch (NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
        }

        // The stored selection is read only when the caller asked for it (index(true)) and is
        // cleared immediately afterwards in every case. A stored selection is therefore shown at
        // most once, right after the action that stored it.
        String selection = null;
        if (loadSelection) {
            selection = sorting.getProperty("selection");
        }
        sorting.setProperty("selection", null);

        PaymentFolder paymentFolder = Payments.getFolder(user, folderId);

        // The filter is loaded even when inactive so the filter form shows the saved values; only
        // the query ignores it, by passing null.
        PaymentFilter filter = PaymentFilter.getFilter(user);
        if (paymentFilterForm == null) {
            PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm = formFactory.form(PaymentFilterForm.class).fill(data);
        }
        if (!filter.isOpenPaymentsFilterActive())
            filter = null;
        // The sorting restricts and orders the query; computeForQuery then lets the SortingHandler
        // apply its remaining settings to the same query.
        Query<OpenPayment> query = getDefaultQuery(user, sorting.getSorting(), paymentFolder, filter);
        sorting.computeForQuery(query);

        // The modify dialog always starts empty; selected ids reach it through the page, not
        // through this form.
        Form<ModifyOpenPaymentsForm> modifyOpenPaymentsForm = formFactory.form(ModifyOpenPaymentsForm.class)
                .fill(new ModifyOpenPaymentsForm());
        Form<SimpleTextForm> paymentTemplateNameForm = formFactory.form(SimpleTextForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        // A form passed in by createNewFolder keeps its errors and values. Only when none is given
        // is a fresh one built, prefilled with the current folder's tenant if a real folder (not
        // NULL_FOLDER) is selected.
        if (newFolderNameForm == null) {
            newFolderNameForm = formFactory.form(PaymentFolderForm.class);
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                newFolderNameForm = newFolderNameForm
                        .fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
            }
        }
        // Same rule for the rename dialog: a real folder prefills its current name, tenant id and
        // folder id.
        if (changeFolderNameForm == null) {
            changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                changeFolderNameForm = changeFolderNameForm.fill(new PaymentFolderForm(paymentFolder.getName(),
                        paymentFolder.getTenant().getId(), paymentFolder.getId()));
            }
        }

        // The move dialog defaults to the OPEN_PAYMENT context and preselects the current folder
        // when it is a real one.
        if (folderSelectionForm == null) {
            MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
            moveToFolderFormValues.paymentContextType = PaymentContextType.OPEN_PAYMENT;
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                moveToFolderFormValues.folderId = paymentFolder.getId();
            }
            folderSelectionForm = formFactory.form(MovePaymentToFolderForm.class).fill(moveToFolderFormValues);
        }

        if (deleteFolderForm == null) {
            DeleteFolderForm deleteFolderFormValues = new DeleteFolderForm();
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                deleteFolderFormValues.delete_folderId = paymentFolder.getId();
            }
            // All three deletion policies default to "dontdelete", so deleting a folder keeps its
            // payments unless the user chooses otherwise.
            deleteFolderFormValues.policyForOpenPayments = "dontdelete";
            deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
            deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";
            deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormValues);
        }

        List<OpenPayment> list;
        // The query runs only here, after all forms are ready, so a database failure is turned
        // into GeneralUtils' overview error handling with index(loadSelection) as the retry route.
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.PMT_OPEN, routes.OpenPayments.index(loadSelection));
        }
        // lockedPayments is the comma-separated id list from prepareSignPayments when the user
        // already holds those locks; it is null otherwise.
        return ok(openpayments.render(list, sorting, paymentFolder, lockedPayments, paymentFilterForm, filter, selection,
                folderSelectionForm, modifyOpenPaymentsForm, paymentTemplateNameForm, periodicParametersForm,
                newFolderNameForm, changeFolderNameForm, deleteFolderForm, request, messagesApi.preferred(request)));
    }

    /**
     * Permission and folder restrictions come first; the filter's open-payment expression is added
     * only when a filter is active and has one; the sorting columns go last.
     */
    private Query<OpenPayment> getDefaultQuery(User user, Sorting sorting, PaymentFolder paymentFolder, PaymentFilter filter) {
        Query<OpenPayment> query = getQueryCheckPermission(user, paymentFolder);
        if (filter != null && filter.getOpenExpression() != null) {
            query.where(filter.getOpenExpression());
        }
        applySorting(query, sorting, user);
        return query;
    }
    
	/**
	 * Counts the payments visible to the user for the folder resolved from -1, without filter or
	 * sorting.
	 */
	public static int getNumberOfOpenPayments(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentFolder paymentFolder = Payments.getFolder(user, -1);
		Query<OpenPayment> query = getQueryCheckPermission(user, paymentFolder);
		
        return query.findCount();
	}

    /**
     * Maps the table's column index to entity properties and always appends id descending as the
     * final tiebreaker.
     */
    private void applySorting(Query<OpenPayment> query, Sorting sorting, User user) {
        // A sorting without a column is switched to column 0 ascending. This changes the Sorting
        // object passed in, not just the query.
        if (sorting.getSortingColumn() == null) {
            sorting.setSortingColumn(0);
            sorting.setSortAscending(true);
        }        
        String[] orderColumns;
        int sortingColumn = sorting.getSortingColumn();
        // The branding decides the name order for the two person columns (12 and 13). With family
        // name first, column 12 sorts by createdUser.familyName, then createdUser.givenName.
        boolean familyNameFirst = Branding.getBranding().familyNameFirst() ? true : false;
        // Any column index outside 1 to 14 falls through to the default branch and sorts by
        // account name, like column 0.
        switch (sortingColumn) {
        case 0:
        default:
            orderColumns = new String[] { "account.name" };
            break;
        case 1:
            orderColumns = new String[] { "recipient" };
            break;
        case 2:
            orderColumns = new String[] { "amount" };
            break;
        case 3:
            orderColumns = new String[] { "pmtType" };
            break;
        case 4:
            orderColumns = new String[] { "purpose" };
            break;
        case 5:
            orderColumns = new String[] { "executionDate" };
            break;
        case 6:
            orderColumns = new String[] { "folder.name" };
            break;
        case 7:
            orderColumns = new String[] { "account.iban" };
            break;
        case 8:
            orderColumns = new String[] { "createdUser.name" };
            break;
        case 9:
            orderColumns = new String[] { "originator" };
            break;
        case 10:
            orderColumns = new String[] { "recipientAccount" };
            break;
        case 11:
            orderColumns = new String[] { "lockingUser.name" };
            break;
        case 12:
            if (familyNameFirst)
                orderColumns = new String[] { "createdUser.familyName", "createdUser.givenName" };
            else
                orderColumns = new String[] { "createdUser.givenName", "createdUser.familyName" };
            break;
        case 13:
            if (familyNameFirst)
                orderColumns = new String[] { "lockingUser.familyName", "lockingUser.givenName" };
            else
                orderColumns = new String[] { "lockingUser.givenName", "lockingUser.familyName" };
            break;
        case 14:
            orderColumns = new String[] { "purposeReference" };
            break;
        }

        // Clears the ordering set by getQueryCheckPermission or getSelectedPaymentsQuery before
        // the chosen columns are added.
        query.orderBy(null);
        // Every column of a multi-column sort uses the same direction. Descending column 13 with
        // family name first gives lockingUser.familyName desc, lockingUser.givenName desc.
        for (String sortColumnName : orderColumns) {
            if (sorting.isSortAscending())
                query.orderBy().asc(sortColumnName);
            else
                query.orderBy().desc(sortColumnName);
        }
        // The id tiebreaker is always descending, whatever the column direction. Sorting amount
        // ascending gives amount asc, id desc, so equal amounts list newer ids first.
        query.orderBy().desc("id");
    }

    /**
     * Stores page and folder in the user's sorting properties and redirects, so a reload of the
     * overview keeps them; the stored selection is not restored.
     */
    public Result indexWithPage(Http.Request request, int pageNumber, int pageSize, int folderId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        sortingHandler.updatePage(pageNumber, pageSize);
        sortingHandler.setProperty("folder", String.valueOf(folderId));
        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Saves the chosen column and direction for this table; index applies them through
     * applySorting.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.PMT_OPEN).updateSort(sort, ascending);
        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Filter the payments displayed on the open payments page.
     * 
     * @param filterActive true, if the filter is active or not.
     * @return Redirects to the open payments page.
     */
    public Result filterForm(Http.Request request, boolean filterActive) {
        // The filter is a single stored entity per user. This action only flips its open-payments
        // flag and, when activating, replaces its data from the request.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentFilter filter = PaymentFilter.getFilter(user);

        // If filter is not activated, set filters active status to false.
        if (!filterActive) {
            // Deactivation is saved immediately without reading the request, so the stored filter
            // values stay available for the next activation.
            filter.setOpenPaymentsFilterActive(false);
            filter.save();
        }
        // If the filter is active, set its attribute to true and get data from request.
        else {
            // The active flag is set on the loaded object only; persisting it together with the
            // new data is left to saveDataOpen.
            filter.setOpenPaymentsFilterActive(true);

            Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            // filter form has errors.
            if (form.hasErrors()) {
                // On binding errors the overview is rendered directly instead of redirecting, so
                // the erroneous form and its messages remain visible.
                return index(request, form, false, null);
            }
            PaymentFilterForm data = form.get();
            data.saveDataOpen(user, filter);
        }

        return redirect(routes.OpenPayments.index(false));
    }

    /**
     * Shows an empty form for a new payment of the requested type, prefilled for the current
     * folder and the user's recipient-saving preference.
     */
    public Result newPayment(Http.Request request, String pmtTypeStr) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentTransferType.PmtType pmtType;
        try {
            // valueOf throws IllegalArgumentException for any name that is not a PmtType constant;
            // that is turned into an error flash rather than a server error.
            pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
        } catch (IllegalArgumentException e) {
            return redirect(routes.OpenPayments.index(false))
                    .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }
        
        // The check uses the raw username attribute of the request, the same key User.getUser
        // resolves above.
        if (!PaymentUtils.canUserCreatePayments(request.attrs().get(Security.USERNAME), pmtType)) {
            return redirect(routes.OpenPayments.index(false))
                    .flashing("error", messages.at("payment.error.nopermission.pmttype", pmtTypeStr));
        }
        
        // use sorting to get folder
        Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
        // The folder comes from the same stored "folder" property that index uses, so a new
        // payment is created in the folder currently shown; -1 is the fallback.
        int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));
        Form<? extends PaymentForm> form;
        try {
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                    .getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            // The type checks run in a fixed order and the first match decides the form class. A
            // type none of them accepts is reported as unknown, just like an invalid name.
            if (SepaPaymentForm.isSepaPmtType(pmtType)) {
                SepaPaymentForm sepaPaymentForm = new SepaPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType, user,
                        Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(SepaPaymentForm.class).fill(sepaPaymentForm);
            } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
                DtazvPaymentForm dtazvPaymentForm = new DtazvPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType,
                        Payments.getFolder(user, folderId), saveRecipient);
                // Foreign (DTAZV) payments start with EUR as currency; the user can change it in
                // the form.
                dtazvPaymentForm.currency = "EUR";
                form = formFactory.form(DtazvPaymentForm.class).fill(dtazvPaymentForm);
            } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
                Mt101PaymentForm mt101PaymentForm = new Mt101PaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType,
                        Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(Mt101PaymentForm.class).fill(mt101PaymentForm);
            } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
                PostbarPaymentForm postbarPaymentForm = new PostbarPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType,
                        user, Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(PostbarPaymentForm.class).fill(postbarPaymentForm);
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
                TaxOfficePaymentForm taxOfficePaymentForm = new TaxOfficePaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType,
                        user, Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(TaxOfficePaymentForm.class).fill(taxOfficePaymentForm);
            } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                AustrianForeignPaymentForm taxOfficePaymentForm = new AustrianForeignPaymentForm(PaymentContextType.OPEN_PAYMENT, pmtType,
                        user, Payments.getFolder(user, folderId), saveRecipient);
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(taxOfficePaymentForm);
            } else {
                return redirect(routes.OpenPayments.index(false))
                        .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
            }
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to create new payment!", e);
            return redirect(routes.OpenPayments.index(false))
                    .flashing("HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }

        // Play's Form.get() throws when the form has errors, so default settings are loaded only
        // for an error-free form.
        if (!form.hasErrors())
            form.get().loadDefaultFormSettings(user);
        Map<String, String> flashMap = new HashMap<>();
        // The flash map is empty here; it is passed because the template also receives filled maps
        // from createFromBookingOrDti.
        return ok(newpayment.render(form, PaymentContextType.OPEN_PAYMENT, pmtType, flashMap, request, messages));
    }

    public Result saveNewPayment(Http.Request request, String pmtTypeStr) {
        // All new-payment saving lives in Payments, shared with the other payment contexts; only
        // the OPEN_PAYMENT context is fixed here.
        return Payments.saveNewPayment(request, messagesApi, formFactory, PaymentContextType.OPEN_PAYMENT, pmtTypeStr);
    }

    /**
     * Open view page for the open payment.
     * 
     * @param paymentId
     * @return The view payment page.
     */
    public Result payment(Http.Request request, Integer paymentId) {
        // Read-only view of a payment; paymentEdit renders the same page in edit mode.
        return paymentEditmode(request, paymentId, false);
    }

    public Result paymentEdit(Http.Request request, Integer paymentId) {
        return paymentEditmode(request, paymentId, true);
    }

    /**
     * Open view page for the open payment.
     * 
     * @param paymentId
     * @param inEditMode
     * @return The view payment page.
     */
    private Result paymentEditmode(Http.Request request, Integer paymentId, boolean inEditMode) {
        // Loads one payment through the permission query. A missing result is split into "deleted"
        // and "no permission" by a second, unrestricted lookup. update, saveSepaTransformation,
        // lockPayment and unlockPayment use the same two-step check.
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
        if (openPayment == null) {
            if (DB.find(OpenPayment.class, paymentId) == null) {
                return redirect(routes.OpenPayments.index(false)).flashing("error",
                        messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)).flashing("error",
                    messages.at("editpayment.error.nopermission"));
        }
        // The redirect uses index(true) here, unlike the errors above, so a selection stored
        // earlier is shown again.
        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error",
                    messages.at("openpayments.error.deactivated"));
        }

        Form<? extends PaymentForm> form;
        Class<? extends PaymentForm> formClass;
        try {
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                    .getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            // Both recipient flags are computed once and passed to whichever form constructor
            // matches the payment type.
            boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);

            // Same type dispatch as in newPayment, but here each form is built from the stored
            // payment. The chosen class is kept so the template knows which fields to render.
            if (SepaPaymentForm.isSepaPmtType(openPayment.getPmtType())) {
                formClass = SepaPaymentForm.class;
                form = formFactory.form(SepaPaymentForm.class)
                        .fill(new SepaPaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else if (DtazvPaymentForm.isAzvPmtType(openPayment.getPmtType())) {
                formClass = DtazvPaymentForm.class;
                form = formFactory.form(DtazvPaymentForm.class)
                        .fill(new DtazvPaymentForm(openPayment, allowRecipientRecording, saveRecipient));
            } else if (Mt101PaymentForm.isMt101PmtType(openPayment.getPmtType())) {
                formClass = Mt101PaymentForm.class;
                form = formFactory.form(Mt101PaymentForm.class)
                        .fill(new Mt101PaymentForm(openPayment, allowRecipientRecording, saveRecipient));
            } else if (PostbarPaymentForm.isPostbarPmtType(openPayment.getPmtType())) {
                formClass = PostbarPaymentForm.class;
                form = formFactory.form(PostbarPaymentForm.class)
                        .fill(new PostbarPaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(openPayment.getPmtType())) {
                formClass = TaxOfficePaymentForm.class;
                form = formFactory.form(TaxOfficePaymentForm.class)
                        .fill(new TaxOfficePaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else if (AustrianForeignPaymentForm.isATXPmtType(openPayment.getPmtType())) {
                formClass = AustrianForeignPaymentForm.class;
                form = formFactory.form(AustrianForeignPaymentForm.class)
                        .fill(new AustrianForeignPaymentForm(openPayment, true, allowRecipientRecording, saveRecipient));
            } else {
                return redirect(routes.OpenPayments.index(false)).flashing("error",
                        messages.at("editpayment.unknowntype"));
            }
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", e);
            return redirect(routes.OpenPayments.index(false))
                    .flashing("HTMLerror", messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }

        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        // Bound from the current request even when viewing, so a template-generation form posted
        // with this request keeps its values.
        Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory
                .form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        // The locking user's name is passed so the page can show who holds the lock; null means
        // unlocked.
        return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, paymentId, openPayment.getPmtType(),
                formClass, getLockingUserName(openPayment), openPayment.getFolder(), folderSelectForm, null, deleteFolderForm,
                newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request,
                messages));
    }

    /**
     * Update open payment data.
     * 
     * @param databaseId id of payment
     * @return The view payment page with success or errored message.
     */
    public Result update(Http.Request request, int databaseId) {
        // Saves edits to an existing payment. The same permission, deactivation and type checks as
        // in paymentEditmode run before any form data is bound.
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        // open payment needs to fit users permission
        OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", databaseId).findOne();
        if (openPayment == null) {
            if (DB.find(OpenPayment.class, databaseId) == null) {
                return redirect(routes.OpenPayments.index(false)).flashing("error",
                        messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)).flashing("error",
                    messages.at("editpayment.error.nopermission"));
        }
        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error",
                    messages.at("openpayments.error.deactivated"));
        }

        Form<? extends PaymentForm> form;
        PaymentForm paymentForm;
        // The type can change below, so the stored type is copied into a local variable that is
        // used for validation, storage and rendering.
        PaymentTransferType.PmtType pmtType = openPayment.getPmtType();
        if (SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            // Utils.getForm may return null; that case ends below with the unknown-type error
            // rather than a binding error page.
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                // A foreign-currency SEPA transfer whose currency is set to EUR is stored as a
                // plain SEPA transfer. For example, SEPA_FOREIGN_CURRENCY_TRANSFER with currency
                // "EUR" becomes SEPA_TRANSFER before setDefaultValues, updateVO and the error page
                // see the type.
                if (PaymentTransferType.PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType)
                        && "EUR".equals(sepaPaymentForm.currency)) {
                    pmtType = PaymentTransferType.PmtType.SEPA_TRANSFER;
                }
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
            form = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
            form = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
            form = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
            form = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
            form = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        } else {
            return redirect(routes.OpenPayments.index(false))
                    .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }
        if (paymentForm == null) {
            return redirect(routes.OpenPayments.index(false))
                    .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }

        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

        Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory
                .form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        Map<String, String> flashMap = new HashMap<>();
        try {
            // updateVO must run before validateInputData so validation works on this payment id
            // and the possibly changed type; validation returns a new form that may carry errors.
            if (!form.hasErrors()) {
                paymentForm.updateVO(PaymentContextType.OPEN_PAYMENT, databaseId, pmtType);
                form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
            }
            // The lock check runs only after validation succeeds. An unlocked payment or one
            // locked by this user may be saved; a lock held by someone else becomes a global form
            // error naming that user.
            if (!form.hasErrors() && openPayment.getLockingUser() != null
                    && !user.equals(openPayment.getLockingUser())) {
                form = form.withGlobalError(
                        messages.at("editpayment.error.locked", openPayment.getLockingUser().getName()));
            }
            // On any error the edit page is rendered again in edit mode with the posted form, so
            // the user's input is kept.
            if (form.hasErrors()) {
                return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, pmtType,
                        paymentForm.getClass(), getLockingUserName(openPayment), openPayment.getFolder(), folderSelectForm, null,
                        deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm, true, request,
                        messages));
            } else {
                paymentForm.store(user, flashMap, messages);
            }
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to update payment with ID " + databaseId + "!", e);
            // A storage failure also re-renders the edit page, with the localized cause flashed as
            // an HTML error.
            return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, pmtType,
                    paymentForm.getClass(), getLockingUserName(openPayment), openPayment.getFolder(), folderSelectForm, null,
                    deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm,
                    generateForm, true, request, messages))
                            .flashing("HTMLerror",
                                    messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
        }

        // After a successful store, the user's permission for the changed payment is checked and
        // any resulting messages go into the same flash map as the success message.
        Payments.checkPermissionForModifiedPayment(PaymentContextType.OPEN_PAYMENT, user, form, flashMap, messages);

        flashMap.put("success", messages.at("payment.modified"));
        return redirect(routes.OpenPayments.payment(databaseId)).flashing(flashMap);
    }

    /**
     * Transform the open SEPA payment to a SEPA Instant Credit Payment.
     *
     * @param databaseId The ID of the payment to transfrom.
     *
     * @return The page for viewing the payment again.
     */
    public Result transformToInstantTransfer(Http.Request request, int databaseId) {
        // The three transform actions differ only in the target type passed to
        // saveSepaTransformation.
        return saveSepaTransformation(request, databaseId, PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER);
    }

    /**
     * Transform the open SEPA payment to a SEPA Credit Payment.
     *
     * @param databaseId The ID of the payment to transfrom.
     *
     * @return The page for viewing the payment again.
     */
    public Result transformToTransfer(Http.Request request, int databaseId) {
        return saveSepaTransformation(request, databaseId, PaymentTransferType.PmtType.SEPA_TRANSFER);
    }

    /**
     * Transform the open SEPA payment to a SEPA Urgent Payment.
     *
     * @param databaseId The ID of the payment to transfrom.
     *
     * @return The page for viewing the payment again.
     */
    public Result transformToUrgentTransfer(Http.Request request, int databaseId) {
        return saveSepaTransformation(request, databaseId, PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER);
    }

    /**
     * Changes the payment type of an existing SEPA payment. The entity's type, order type and file
     * type (BTF) are updated for its bank before the posted form is validated and stored.
     */
    private Result saveSepaTransformation(Http.Request request, int databaseId, PaymentTransferType.PmtType newPaymentType) {
        // After the change the view page, not the edit page, is shown, including when validation
        // fails.
        boolean inEditMode = false;
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", databaseId).findOne();
        if (openPayment == null) {
            if (DB.find(OpenPayment.class, databaseId) == null) {
                return redirect(routes.OpenPayments.index(false)).flashing("error",
                        messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)).flashing("error",
                    messages.at("editpayment.error.nopermission"));
        }
        if (isOriginatorAccountDeactivated(openPayment, user)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error",
                    messages.at("openpayments.error.deactivated"));
        }

        // The old type is kept for the audit log entry and for rendering the page if saving fails.
        PaymentTransferType.PmtType currentPmtType = openPayment.getPmtType();
        BankSettings bank = openPayment.getBank();
        // Order type and BTF depend on both the bank and the new type; both are looked up before
        // the entity is modified.
        String newBTF = SendParameters.getBTF(bank, newPaymentType);
        String newOrderType = SendParameters.getOrderType(bank, newPaymentType);
        openPayment.setPmtType(newPaymentType);
        openPayment.setOrderType(newOrderType);
        openPayment.setFileType(newBTF);
        // The stored payment data is cleared so it is rebuilt from the bound form for the new type
        // instead of keeping the old type's encoding.
        openPayment.setPaymentData(null);

        // Only SEPA target types continue; any other target type falls through to the unknown-type
        // redirect at the end.
        if (SepaPaymentForm.isSepaPmtType(openPayment.getPmtType())) {
            Form<? extends PaymentForm> form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) {
                // These flags are derived from the new type and override whatever the request
                // posted, so the form describes the target type. For SEPA_INSTANT_TRANSFER only
                // the instant check in SepaApi decides isInstant.
                sepaPaymentForm.isDebit = SepaApi.isDebitPmtType(newPaymentType);
                sepaPaymentForm.isUrgent = SepaApi.isUrgent(newPaymentType);
                sepaPaymentForm.debitType = SepaPaymentForm.getDebitType(newPaymentType);
                sepaPaymentForm.isInstant = SepaApi.isInstantCreditPaymentType(newPaymentType);
                sepaPaymentForm.isSepaForeign = SepaApi.isForeignPayment(newPaymentType);
            }
            PaymentForm paymentForm = sepaPaymentForm;
            if (paymentForm == null) {
                return redirect(routes.OpenPayments.payment(databaseId))
                        .flashing("error", messages.at("payment.error.unknownpaymenttype", openPayment.getPmtType()));
            }

            Map<String, String> flashMap = new HashMap<>();
            if (!form.hasErrors()) {
                // Attaches the already modified entity to the form before validation, so
                // validation sees the new type, order type and file type.
                paymentForm.setOpenPaymentVOWithPmtType(openPayment, newPaymentType);
                form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
            }
            if (!form.hasErrors() && openPayment.getLockingUser() != null
                    && !user.equals(openPayment.getLockingUser())) {
                form = form.withGlobalError(
                        messages.at("editpayment.error.locked", openPayment.getLockingUser().getName()));
            }

            Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
            Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
            Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
            Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
            Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
            Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

            Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory
                    .form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

            if (form.hasErrors()) {
                // Validation errors re-render the page with the old type, since the new type has
                // not been stored.
                return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, currentPmtType,
                        paymentForm.getClass(), getLockingUserName(openPayment), openPayment.getFolder(), folderSelectForm, null,
                        deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateForm,
                        inEditMode, request, messages));
            } else {
                try {
                    paymentForm.store(user, flashMap, messages);
                } catch (PaymentException e) {
                    BLLoggerPlay.error("Failed to update payment with ID " + databaseId + "!", e);
                    return ok(editpayment.render(form, PaymentContextType.OPEN_PAYMENT, databaseId, currentPmtType,
                            paymentForm.getClass(), getLockingUserName(openPayment), openPayment.getFolder(),
                            folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm,
                            paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request, messages))
                                    .flashing("HTMLerror", messages.at("payment.error.failedtosave",
                                            Utils.getLocalizedMessage(e, messages)));
                }
            }

            // The type change is logged only after store succeeded; a failing store returns before
            // this point.
            Logger.logOpenPaymentModified(user, openPayment, Logger.PaymentField.PAYMENT_TYPE, currentPmtType.name(),
                    newPaymentType.name());

            Payments.checkPermissionForModifiedPayment(PaymentContextType.OPEN_PAYMENT, user, form, flashMap, messages);

            flashMap.put("success", messages.at("payment.modified"));
            return redirect(routes.OpenPayments.payment(databaseId)).flashing(flashMap);
        }

        return redirect(routes.OpenPayments.payment(databaseId))
                .flashing("error", messages.at("payment.error.unknownpaymenttype", newPaymentType));
    }

    /**
     * Open view page for signing orders from the selected open payments.
     * 
     * @return The sign order page
     */
    public CompletionStage<Result> prepareSign(Http.Request request) {
        return prepareSignPayments(request, null);
    }

    public CompletionStage<Result> prepareSignPayment(Http.Request request, Integer id) {
        return prepareSignPayments(request, id);
    }

    /**
     * Prepares signing for one payment (id given) or for the posted selection. It loads the
     * payments, refuses inactive ones, locks them, checks execution dates and corrections, builds
     * bank orders with order files, validates them and renders the signing page. Payments stay
     * locked for signOrder.
     */
    private CompletionStage<Result> prepareSignPayments(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String paymentIds;
        final Call redirectBack;
        // A single id returns to that payment's page; a selection is read from the posted text and
        // returns to the overview with the stored selection restored.
        if (id != null) {
            paymentIds = id.toString();
            redirectBack = routes.OpenPayments.payment(id);
        } else {
            // The form is bound on the request thread before the asynchronous part starts, so the
            // request is not read inside the future.
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectBack = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync(() -> {
            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            // Storing the selection first lets every redirect to index(true) below show the same
            // payments selected again.
            sorting.setProperty("selection", paymentIds);

            // A null query means the id text was empty or unparsable, or none of the ids is
            // visible to the user.
            Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            if (query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }
            List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                // Loads the selected payments that are to be signed, each with its type-specific
                // payment data.
                bankOrderPayments = BankOrder.loadPaymentsToSign(query, user);
            } catch (PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectBack).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }

            if (bankOrderPayments.isEmpty()) {
                return redirect(redirectBack).flashing("error",
                        messages.at("openpayments.error.nobankuserorready"));
            }

            // checkOpenPayments sorts the payments into the categories read below: inactive, too
            // early, exceeded and payments to correct.
            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            factory.checkOpenPayments(user, bankOrderPayments);
            // Inactive payments block signing entirely. The message variant depends on the
            // selection: 1 for a single selected payment, 2 when every selected payment is
            // inactive, otherwise 3. For example, 5 selected with 2 inactive gives 3.
            if (factory.getNumberOfInactivePayments() > 0) {
                // Counts all visible selected payments, which can be more than the number of
                // payments loaded for signing.
                int selectionSize = query.findCount();
                int numberOfPaymentsParam;
                if (selectionSize == 1) {
                    numberOfPaymentsParam = 1;
                } else if (selectionSize == factory.getNumberOfInactivePayments()) {
                    numberOfPaymentsParam = 2;
                } else {
                    numberOfPaymentsParam = 3;
                }
                return redirect(redirectBack).flashing("error",
                        PaymentApiMessages.getString(messages.lang().locale(),
                                "OpenPayments.sign.inactivePayments", numberOfPaymentsParam));
            }

            List<OpenPayment> toLock = new ArrayList<>();
            for (BankOrderPayment<PaymentHandler<?>> p : bankOrderPayments) {
                toLock.add(p.getOpenPayment());
            }
            // When locking fails and the user already holds the locks, the overview is rendered
            // with those ids marked as locked. Otherwise the error names the lock holder, or an
            // empty name if none is found.
            if (!OpenPayment.lockPayments(user, toLock)) {
                // payments already locked by this user: show them as locked in the overview
                User lockingUser = OpenPayment.getLockingUser(toLock);
                if (user.equals(lockingUser)) {
                    // The ids are joined into the lockedPayments text for index, for example
                    // payments 12 and 15 become "12,15".
                    return index(request, null, true, toLock.stream().map(p -> p.getId().toString())
                            .collect(Collectors.joining(",")));
                } else {
                    return redirect(redirectBack).flashing("error",
                            PaymentApiMessages.getString(messages.lang().locale(),
                                    "OpenPayments.paymentsLocked.message", toLock.size(),
                                    lockingUser != null ? lockingUser.getName() : ""));
                }
            }

            try {
                // Only the first non-empty category is reported, in the order too early, exceeded,
                // needs correction. Each branch releases the locks first and flashes
                // "sign_prepare", which makes the page offer fixPaymentsAndPrepareSignPayments.
                if (!factory.getTooEarlyPayments().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    // The offset is the smallest of the payments' limits, so the suggested date
                    // suits every payment in the list; getDateFromOffset turns it into a working
                    // day.
                    int maxOffset = getEarliestExecutionDateOffset(factory.getTooEarlyPayments());
                    return redirect(redirectBack).flashing("sign_prepare",
                            PaymentApiMessages.getString(messages.lang().locale(),
                                    "OpenPayments.executionDate.tooNew", factory.getTooEarlyPayments().size(),
                                    query.findCount(), getDateFromOffset(maxOffset), maxOffset));
                } else if (!factory.getExceededPayments().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    return redirect(redirectBack).flashing("sign_prepare",
                            PaymentApiMessages.getString(messages.lang().locale(),
                                    "OpenPayments.executionDate.tooOld", factory.getExceededPayments().size(),
                                    query.findCount()));
                } else if (!factory.getPaymentsToCorrect().isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    return redirect(redirectBack).flashing("sign_prepare",
                            factory.getPaymentsToCorrect().keySet().iterator().next());
                }
                // Creating the bank orders creates their order files, which is why the failure
                // paths below delete them.
                List<BankOrderWithPayments> bankOrders = BankOrderWithPayments
                        .getListFromMap(factory.createBankOrders(user, bankOrderPayments));

                if (bankOrders.isEmpty()) {
                    OpenPayment.unlockPayments(toLock);
                    return redirect(redirectBack).flashing("error", "openpayments.error.failedtocollectbankorders");
                }

                Map<String, String> flashMap = new HashMap<>();
                // Collects check failures into the flash map and latches an error flag. A
                // KnownFormatException only adds an HTML warning and does not block signing. Later
                // failures of the same kind overwrite the earlier message under the same key.
                BankOrderCheckHandler checkHandler = new BankOrderCheckHandler() {
                    private boolean hasError;

                    @Override
                    public void unknownOriginatorAccount(String account) {
                        flashMap.put("error", messages.at("sent.send.error.unknownoriginatoraccount", account));
                        hasError = true;
                    }

                    @Override
                    public void invalidBankConnection(String account) {
                        flashMap.put("error", messages.at("sent.send.error.invalidrecipientaccount", account));
                        hasError = true;
                    }

                    @Override
                    public void exceededAmount(String message) {
                        flashMap.put("error", message);
                        hasError = true;
                    }

                    @Override
                    public void noSalaryPermission() {
                        flashMap.put("error", PaymentApiMessages.getString(messages.lang().locale(),
                                "ExtendedFileHandler.fileContainsSalaryPayments"));
                        hasError = true;
                    }

                    @Override
                    public void invalidAmount() {
                        flashMap.put("error", messages.at("payment.error.amountgreaternull"));
                        hasError = true;
                    }

                    @Override
                    public void handleException(Exception e) {
                        if (e instanceof KnownFormatException) {
                            flashMap.put("HTMLwarning", Utils.getLocalizedMessage(e, messages));
                        } else {
                            flashMap.put("HTMLerror", Utils.getLocalizedMessage(e, messages));
                            hasError = true;
                        }
                    }

                    @Override
                    public boolean hasError() {
                        return hasError;
                    }
                };

                // Checks stop at the first bank order that reports an error, so the flash map
                // holds the messages collected up to that point.
                for (BankOrderWithPayments bankOrder : bankOrders) {
                    bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
                    if (checkHandler.hasError()) {
                        break;
                    }
                }
                // Any error releases all locks taken above and deletes every order file before
                // returning, not just the file of the failing order.
                if (checkHandler.hasError()) {
                    OpenPayment.unlockPayments(toLock);
                    bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                    return redirect(redirectBack).flashing(flashMap);
                }

                // The sign form is filled from the created bank orders; signOrder receives them
                // back from this form.
                @SuppressWarnings("rawtypes")
                Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class)
                        .fill(SignOrdersForm.fillForm(user, bankOrders));

                // Warnings collected by the check handler are shown on the signing page. The
                // payments remain locked until they are sent or unlocked.
                return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, flashMap, null,
                        WebAuthnData.buildForSigning(user), null, request, messages));
            } catch (Throwable t) {
                OpenPayment.unlockPayments(toLock);
                BLLoggerPlay.error("Failed to create bank orders!", t);
                return redirect(redirectBack).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtocreatebankorders", Utils.getLocalizedMessage(t, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Open view page for fixing the selected open payments and signing them.
     * 
     * @return The sign order page
     */
    public CompletionStage<Result> fixPaymentsAndPrepareSign(Http.Request request) {
        return fixPaymentsAndPrepareSignPayments(request, null);
    }

    public CompletionStage<Result> fixPaymentsAndPrepareSignPayment(Http.Request request, Integer id) {
        return fixPaymentsAndPrepareSignPayments(request, id);
    }

    /**
     * Public variant that first adjusts the payments that prepareSignPayments rejected, then
     * builds and checks bank orders and renders the signing page. At most one category is adjusted
     * per call.
     */
    public CompletionStage<Result> fixPaymentsAndPrepareSignPayments(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String paymentIds;
        final Call redirectTo;
        // Same selection handling as prepareSignPayments: one id returns to its page, a posted
        // selection returns to the overview.
        if (id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync(() -> {
            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            sorting.setProperty("selection", paymentIds);

            Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            if (query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }

            List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                bankOrderPayments = BankOrder.loadPaymentsToSign(query, user);
            } catch (PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectTo).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }

            if (bankOrderPayments.isEmpty()) {
                return redirect(redirectTo).flashing("error",
                        messages.at("openpayments.error.nobankuserorready"));
            }

            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            factory.checkOpenPayments(user, bankOrderPayments);

            // Payments this user already holds are left out of toLock, so lockPayments does not
            // fail on the user's own locks. toUnlock holds all of them, so failures release every
            // lock, including those held before this request.
            List<OpenPayment> toLock = new ArrayList<>();
            List<OpenPayment> toUnlock = new ArrayList<>();
            for (BankOrderPayment<PaymentHandler<?>> p : bankOrderPayments) {
                if (!user.equals(p.getOpenPayment().getLockingUser())) {
                    toLock.add(p.getOpenPayment());
                }
                toUnlock.add(p.getOpenPayment());
            }
            // The lock error reports the number of visible selected payments and the holder found
            // among the payments that had to be locked.
            if (!OpenPayment.lockPayments(user, toLock)) {
                User lockingUser = OpenPayment.getLockingUser(toLock);
                return redirect(redirectTo).flashing("error",
                        PaymentApiMessages.getString(messages.lang().locale(),
                                "OpenPayments.paymentsLocked.message", query.findCount(),
                                lockingUser != null ? lockingUser.getName() : ""));
            }

            // Inactive payments are left as they are here. Otherwise only the first non-empty
            // category (too early, exceeded, needs correction) is adjusted, in the same order
            // prepareSignPayments reports them.
            try {
                if (factory.getNumberOfInactivePayments() > 0) {
                    // do nothing here
                } else if (!factory.getTooEarlyPayments().isEmpty()) {
                    // Too-early payments get the working day derived from the smallest allowed
                    // offset, the same date prepareSignPayments suggested.
                    int maxOffset = getEarliestExecutionDateOffset(factory.getTooEarlyPayments());

                    updateExecutionDate(user, factory.getTooEarlyPayments(), getDateFromOffset(maxOffset));
                } else if (!factory.getExceededPayments().isEmpty()) {
                    // Payments with an exceeded execution date are moved to the current date.
                    updateExecutionDate(user, factory.getExceededPayments(), new Date());
                } else if (!factory.getPaymentsToCorrect().isEmpty()) {
                    // Only the first correction group is processed, matching the single message
                    // prepareSignPayments showed.
                    fixPayments(user, factory.getPaymentsToCorrect().values().iterator().next());
                }
            } catch (PaymentException e) {
                // Any failure while saving the adjusted payments releases all locks; each
                // adjustment ran in its own transaction, which ends uncommitted on error.
                OpenPayment.unlockPayments(toUnlock);
                BLLoggerPlay.error("Failed to fix payments for signing them!", e);
                return redirect(redirectTo).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtofixpayments", Utils.getLocalizedMessage(e, messages)));
            }

            List<BankOrderWithPayments> bankOrders;
            try {
                // The bank orders are built from the same BankOrderPayment objects the adjustments
                // just changed, so they use the new dates and data.
                bankOrders = BankOrderWithPayments.getListFromMap(factory.createBankOrders(user, bankOrderPayments));
            } catch (Exception e) {
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtocollectbankorders")
                                + ": " + Utils.getLocalizedMessage(e, messages));
            }

            if (bankOrders.isEmpty()) {
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing("error", "openpayments.error.failedtocollectbankorders");
            }

            Map<String, String> flashMap = new HashMap<>();
            // Same handler as in prepareSignPayments, except that every exception, including a
            // KnownFormatException, counts as an error here.
            BankOrderCheckHandler checkHandler = new BankOrderCheckHandler() {
                private boolean hasError;

                @Override
                public void unknownOriginatorAccount(String account) {
                    flashMap.put("error", messages.at("sent.send.error.unknownoriginatoraccount", account));
                    hasError = true;
                }

                @Override
                public void invalidBankConnection(String account) {
                    flashMap.put("error", messages.at("sent.send.error.invalidrecipientaccount", account));
                    hasError = true;
                }

                @Override
                public void exceededAmount(String message) {
                    flashMap.put("error", message);
                    hasError = true;
                }

                @Override
                public void invalidAmount() {
                    flashMap.put("error", messages.at("payment.error.amountgreaternull"));
                    hasError = true;
                }

                @Override
                public void noSalaryPermission() {
                    flashMap.put("error", PaymentApiMessages.getString(messages.lang().locale(),
                            "ExtendedFileHandler.fileContainsSalaryPayments"));
                    hasError = true;
                }

                @Override
                public void handleException(Exception e) {
                    flashMap.put("HTMLerror", Utils.getLocalizedMessage(e, messages));
                    hasError = true;
                }

                @Override
                public boolean hasError() {
                    return hasError;
                }
            };

            for (BankOrderWithPayments bankOrder : bankOrders) {
                bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
                if (checkHandler.hasError()) {
                    break;
                }
            }
            // Order files are deleted before the locks are released; both happen before the
            // redirect.
            if (checkHandler.hasError()) {
                bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                OpenPayment.unlockPayments(toUnlock);
                return redirect(redirectTo).flashing(flashMap);
            }

            @SuppressWarnings("rawtypes")
            Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class)
                    .fill(SignOrdersForm.fillForm(user, bankOrders));

            // No flash map is passed here, so warnings are not shown on this path.
            return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, null, null,
                    WebAuthnData.buildForSigning(user), null, request, messages));
        }, executionContext.current());
    }

    /**
     * Sign and send the selected bank orders.
     * 
     * @return Redirect to the open payments page after sending.
     */
    public CompletionStage<Result> signOrder(Http.Request request) {
        // Signs and sends the bank orders posted from the signing page. The form is bound on the
        // request thread and read inside the future.
        Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).bindFromRequest(request);

        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));    
        Call redirectTo = routes.OpenPayments.index(false);
        // Extra performance log lines are written only when the branding asks for them; the
        // request hash code serves only as an identifier tying those lines and the send call
        // together.
        boolean extraLogs = Branding.getBranding().writePerformanceLogsForSending();
        String requestId = String.valueOf(request.hashCode());
        if (extraLogs) {
            BLLoggerPlay.info("[Request " + requestId + "]: Start sending orders from open payments ...");
        }
        return CompletableFuture.supplyAsync(() -> {
            // The posted order strings are concatenated into one key. The double-transmission
            // check rejects a key that is already being sent, and the finally block releases it
            // with finishedBankOrder. That block is only entered after the check passes, so a
            // rejected duplicate does not release the first request's key.
            String bankOrdersStrings = String.join("", form.value().get().bankOrdersStrings);
            if (!BankOrder.checkForDoubleTransmission(bankOrdersStrings)) {
                return redirect(redirectTo).flashing("warning", messages.at("sent.send.error.double", bankOrdersStrings));
            }
            try {

                // An empty key means no orders were posted; nothing is rebuilt or sent.
                if (bankOrdersStrings.isEmpty()) {
                    return redirect(redirectTo).flashing("error",
                            messages.at("sent.send.error.invalidparameter", bankOrdersStrings));
                }

                List<BankOrderWithPayments> bankOrders;
                try {
                    if (extraLogs) {
                        BLLoggerPlay.info("[Request " + requestId + "]: ... start reading bank orders from request ...");
                    }
                    // Rebuilds the bank orders from the posted strings together with the
                    // additional infos, the useVop flag and the locale; read or format errors end
                    // with an HTML error.
                    bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrdersStrings,
                            form.value().get().additionalInfos, form.value().get().useVop, messages.lang().toLocale());
                    if (extraLogs) {
                        BLLoggerPlay.info("[Request " + requestId + "]: ... finished reading bank orders from request ...");
                    }
                } catch (KnownFormatException | DisplayFileException | IOException e) {
                    return redirect(redirectTo).flashing("HTMLerror",
                            messages.at("openpayments.sign.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
                }

                if (bankOrders == null || bankOrders.isEmpty()) {
                    return redirect(redirectTo).flashing("error",
                            messages.at("openpayments.sign.error.ordernotfound"));
                }

                Form<SignOrdersForm> passwordResultForm;
                // The password is checked only on an error-free form; otherwise the bound form
                // with its errors is used as the result.
                if (!form.hasErrors()) {
                    passwordResultForm = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD,
                            messages.lang().locale());
                    // If the check locks the user, every payment of every order is unlocked and
                    // all order files are deleted before redirecting, since the user can no longer
                    // sign them.
                    if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
                        BLLoggerPlay.warning("User " + user.getName() + " was locked!");

                        // unlock all payments in selection
                        bankOrders.forEach(bo -> OpenPayment.unlockPayments(bo.getOpenPayments()));

                        bankOrders.forEach(bo -> deleteOrderFile(bo.getBankOrder()));
                        return redirect(redirectTo).flashing("error", messages.at("login.locked.user"));
                    }
                } else {
                    passwordResultForm = form;
                }
                // Password or form errors show the signing page again with the same bank orders,
                // so the user can retry without preparing again.
                if (passwordResultForm.hasErrors()) {
                    return ok(signorder.render(passwordResultForm, bankOrders, Menu.OpenPayments, true, null, null,
                            WebAuthnData.buildForSigning(user), null, request, messages));
                }
                
                try {
                    Map<String, String> flashMap = new HashMap<>();
                    // Sends all orders at once with the decrypted password and the client IP. The
                    // result maps each Send record to its number of payments, and the result
                    // handler writes per-order messages into the flash map.
                    Map<Send, Integer> sendOrders = Sent.sendOrders(bankOrders, form.get().decryptWithFallback("password"),
                            new BankOrderResultHandler(messages, flashMap), null,
                            Setup.getIPAddress(request), requestId);

                    // Total signed payments across all sends. For example, two sends with 3 and 2
                    // payments give 5.
                    int signedPaymentsNumber = 0;
                    for (Integer i : sendOrders.values()) {
                        signedPaymentsNumber += i;
                    }
                    int notConfirmed = 0;
                    // Builds the comma-separated Send ids and counts the sends still in
                    // NOT_CONFIRMED state in the same pass.
                    StringBuilder ids = new StringBuilder();
                    for (Send i : sendOrders.keySet()) {
                        if (!ids.isEmpty()) {
                            ids.append(",");
                        }
                        ids.append(i.getId().toString());
                        
                        if (i.getState().equals(Send.State.NOT_CONFIRMED)) {
                        	++notConfirmed;
                        }
                    }
                    
                    // Any unconfirmed send replaces the success message with a warning carrying
                    // their count. For example, 2 sends with one unconfirmed show the warning with
                    // 1 and no success message.
                    if (notConfirmed > 0) {
                    	flashMap.put("warning", messages.at("sent.send.error.not.confirmed", notConfirmed));
                    } else {
                    	flashMap.put("success", messages.at("openpayments.signed", signedPaymentsNumber));
                    }
                    // The send ids go to the redirected page as the "sendItems" flash value.
                    flashMap.put("sendItems", ids.toString());

                    return redirect(redirectTo).flashing(flashMap);
                } catch (InvalidPasswordException e) {
                    BLLoggerPlay.warning("Failed to sign order!", e);
                    return ok(signorder.render(form.withError("password", "general.passwordwrong"), bankOrders,
                            Menu.OpenPayments, true, null, null, WebAuthnData.buildForSigning(user), null, request, messages));
                } catch (DisplayFileException | KnownFormatException | EbicsException | GeneralSecurityException
                        | IOException e) {
                    // EBICS errors are logged with their message only; the other failures are
                    // logged with their stack trace.
                    if (e instanceof EbicsException) {
                        BLLoggerPlay.error("Failed to send order: " + e.getMessage());
                    } else {
                        BLLoggerPlay.error("Failed to send order!", e);
                    }
                    Map<String, String> fMap = new HashMap<>();
                    // The error text includes the number of orders and the localized cause; the
                    // signing page is shown again with it.
                    String error = messages.at("openpayments.sign.error.failed", bankOrders.size(),
                            Utils.getLocalizedMessage(e, messages));
                    Utils.addToFlash(fMap, "HTMLerror", error);
                    return ok(signorder.render(form, bankOrders, Menu.OpenPayments, false, fMap, null, WebAuthnData.buildForSigning(user), null,
                            request, messages));
                }
            } finally {
                // Runs for every outcome after the duplicate check, including early returns and
                // exceptions, so the order key is always released and the end is logged.
                BankOrder.finishedBankOrder(bankOrdersStrings);
                if (extraLogs) {
                    BLLoggerPlay.info("[Request " + requestId + "]: ... finished sending orders from open payments.");
                }

            }
        }, executionContext.current());
    }

    /**
     * Download the payment order files generated from the selected payments.
     * 
     * @return The order file, a zip file with several order files, or the page to return to on errors.
     */
    public CompletionStage<Result> savePayments(Http.Request request) {
        return savePaymentsAction(request, null);
    }

    public CompletionStage<Result> savePayment(Http.Request request, Integer id) {
        return savePaymentsAction(request, id);
    }

    /**
     * Builds bank orders for the selection and returns their order files as a download. Unlike
     * signing, payments are neither locked nor checked for dates or corrections.
     */
    public CompletionStage<Result> savePaymentsAction(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String paymentIds;
        final Call redirectTo;
        if (id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(true);
        }

        return CompletableFuture.supplyAsync(() -> {
            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
            sorting.setProperty("selection", paymentIds);

            Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
            if (query == null) {
                return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
            }

            List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments;
            try {
                // loadPayments is used instead of loadPaymentsToSign, the same loader
                // modifyPayments uses.
                bankOrderPayments = BankOrder.loadPayments(query, user);
            } catch (PaymentException e) {
                BLLoggerPlay.error("Failed to load open payments!", e);
                return redirect(redirectTo).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtocreatebankorders", Utils.getLocalizedMessage(e, messages)));
            }
            
            // The factory is used without checkOpenPayments, so no category lists are filled and
            // createBankOrders works on all loaded payments.
            BankOrderFactory factory = new BankOrderFactory(user, messages.lang().locale());
            List<BankOrderWithPayments> bankOrders = BankOrderWithPayments
                    .getListFromMap(factory.createBankOrders(user, bankOrderPayments));

            // bankOrders empty: no bank orders of this user or bank ready to send.
            if (bankOrders.isEmpty()) {
                return redirect(redirectTo).flashing("error", messages.at("payment.save.nopaymentfile"));
            }

            try {
                // either zip file with multiple order files (order files for users and/or banks) or directly return single file
                if (bankOrders.size() != 1) {
                    List<File> orderFiles = bankOrders.stream().map(bo -> bo.getBankOrder().getOrderFile())
                            .collect(Collectors.toList());
                    return GeneralUtils.supplyZipFile(orderFiles, false, true).as("application/zip")
                            .withHeader("Content-Disposition",
                                    GeneralUtils.getFilenameAsHtmlAttachement("paymentOrders.zip"));
                } else {
                    BankOrder bankOrder = bankOrders.getFirst().getBankOrder();
                    return GeneralUtils.supplyWorkspaceFile(bankOrder.getOrderFile(), false, true)
                            .withHeader("Content-Disposition",
                                    GeneralUtils.getFilenameAsHtmlAttachement(bankOrder.getOrderFile().getName()))
                            .as("binary/octet-stream");
                }
            } catch(GeneralSecurityException | IOException e) {
                // Reading or decrypting the order files failed; the user is returned to the page
                // the action came from.
                BLLoggerPlay.error("Failed to read bank order file", e);
                return redirect(redirectTo).flashing("HTMLerror",
                        messages.at("openpayments.error.failedtoloadbankorders", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Delete the selected open payments.
     * 
     * @return The open payments page.
     */
    public Result deletePayments(Http.Request request) {
        return deleteOpenPayments(request, null);
    }

    public Result deletePayment(Http.Request request, Integer id) {
        return deleteOpenPayments(request, id);
    }

    /**
     * Deletes the selected payments synchronously. Only ids returned by the permission query are
     * deleted, so invisible ids in the posted selection are ignored.
     */
    public Result deleteOpenPayments(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String paymentIds;
        if (id != null) {
            paymentIds = id.toString();
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        // The selection is stored, but the success redirect uses index(false), so the stored
        // selection is cleared without being shown.
        sorting.setProperty("selection", paymentIds);

        Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
        if (query == null) {
            return redirect(routes.OpenPayments.index(true)).flashing("error", "Invalid payment IDs: " + paymentIds);
        }

        // The ids are fetched first so each payment can be logged before the bulk delete, and the
        // flash count equals the number of deleted ids.
        List<Object> ids = query.findIds();
        List<OpenPayment> toDelete = DB.find(OpenPayment.class).where().in("id", ids).findList();
        for (OpenPayment paymentToDelete : toDelete) {
            Logger.logOpenPaymentDeleted(user, paymentToDelete);
        }
        // One bulk delete by id list; the entities loaded for logging are not deleted
        // individually.
        DB.deleteAll(OpenPayment.class, ids);

        return redirect(routes.OpenPayments.index(false)).flashing("success",
                messages.at("payment.deletedpayments", ids.size()));
    }

    /**
     * Duplicates the selected payments with the same payment information.
     *
     * @return The page to which the user was redirected when doing the action.
     */
    public CompletionStage<Result> duplicate(Http.Request request) {
        return duplicateAction(request, null);
    }

    public CompletionStage<Result> duplicatePayment(Http.Request request, Integer id) {
        return duplicateAction(request, id);
    }

    /**
     * Creates copies of the selected payments in one transaction and reports how many were
     * created.
     */
    public CompletionStage<Result> duplicateAction(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String paymentIds;
        final Call redirectTo;
        if (id != null) {
            paymentIds = id.toString();
            redirectTo = routes.OpenPayments.payment(id);
        } else {
            paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
            redirectTo = routes.OpenPayments.index(false);
        }

        return CompletableFuture.supplyAsync(() -> {
            Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);

            // Stays 0 when the selection is invalid, so the success message then reports 0
            // duplicated payments.
            int counter = 0;
            if (query != null) {
                // The transaction is committed only after every copy is saved; an exception closes
                // it uncommitted, so no partial set of copies is written.
                try (Transaction t = DB.beginTransaction()) {
                    for (OpenPayment toCopy : query.findList()) {
                        // Payments whose bank has no BankUser for this user are skipped and not
                        // counted.
                        BankUser bankUser = BankUser.findBankUser(toCopy.getBank(), user);
                        if (bankUser == null) {
                            // .. skip not visible payments
                            continue;
                        }

                        // create new payment
                        OpenPayment newPayment = new OpenPayment();
                        newPayment.setBank(toCopy.getBank());
                        newPayment.setAccount(toCopy.getAccount());
                        newPayment.setOrderType(toCopy.getOrderType());
                        // The file type is copied through getFileTypeOrBTF, so a payment that only
                        // has a BTF gives the copy that value as file type.
                        newPayment.setFileType(toCopy.getFileTypeOrBTF());
                        newPayment.setPmtType(toCopy.getPmtType());
                        newPayment.setCredit(toCopy.isCredit());
                        newPayment.setUrgent(toCopy.isUrgent());
                        newPayment.setRecipient(toCopy.getRecipient());
                        newPayment.setRecipientAccount(toCopy.getRecipientAccount());
                        newPayment.setAmount(toCopy.getAmount());
                        newPayment.setAmountCurrency(toCopy.getAmountCurrency());
                        newPayment.setPurpose(toCopy.getPurpose());
                        newPayment.setExecutionDate(toCopy.getExecutionDate());
                        newPayment.setPaymentData(toCopy.getPaymentData());
                        newPayment.setFolder(toCopy.getFolder());
                        newPayment.setSalaryPayment(toCopy.getSalaryPayment());

                        newPayment.setOriginator(toCopy.getOriginator());

                        // Saved with the current user as the acting user; the copy is a new
                        // payment with its own id.
                        newPayment.save(user, false);

                        Logger.logOpenPaymentCreated(user, newPayment);

                        ++counter;
                    }
                    t.commit();
                }
            }

            return redirect(redirectTo).flashing("success", messages.at("payment.duplicated", counter));
        }, executionContext.current());

    }

    /**
     * Move the selected payments to a chosen folder.
     * 
     * @return The application open payments page.
     */
    public Result moveToFolder(Http.Request request) {
        // When moving produced no success message, the overview is shown with the stored selection
        // so the user can retry.
        Map<String, String> flashMap = Payments.moveToFolder(request, formFactory, messagesApi, Sorting.Table.PMT_OPEN);
        return redirect(routes.OpenPayments.index(!Utils.hasSuccessFlash(flashMap))).flashing(flashMap);
    }

    /**
     * Lock the selected payment to the current logged in user.
     * 
     * @return The page to which the user was redirected when doing the action.
     */
    public CompletionStage<Result> lockPayments(Http.Request request) {
        // Locks the posted selection for the current user if the user's preferences allow locking
        // payments.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        play.mvc.Call redirectTo = routes.OpenPayments.index(false);
        
        return CompletableFuture.supplyAsync(() -> {
	
	        List<OpenPayment> paymentsToLock;
	        if (!de.businesslogics.banking.api.PreferenceUtil.doAllowLockingPayments(user)) {
	            return redirect(redirectTo).flashing("error", messages.at("error.nopermission.lockingPayments"));
	        }
	
	        // Each id is looked up through the permission query; ids the user cannot see become
	        // null entries, which lockListOfPayments skips.
	        paymentsToLock = GeneralUtils.getSelectionIds(paymentIds).stream()
	                .map(id -> getQueryCheckPermission(user).where().eq("id", id).findOne()).collect(Collectors.toList());
	
	        return lockListOfPayments(paymentsToLock, redirectTo, user, messages, false);
        }, executionContext.current());
    }

    /**
     * Lock a selected list of payments
     * 
     * @param paymentsToLock The list of payments to lock
     * @param redirectTo The redirect call to execute back to references pages
     * @param operator The operating user
     * @param messages
     * @param inDetailPage type of call
     * 
     * @return The page to which the user was redirected when doing the action.
     */
    private Result lockListOfPayments(List<OpenPayment> paymentsToLock, play.mvc.Call redirectTo, User operator, Messages messages, boolean inDetailPage) {
        // Counts only payments this call actually locked. Payments already locked by anyone are
        // skipped silently, and exceptions are logged without stopping the loop.
        int count = 0;
        for (OpenPayment openPayment : paymentsToLock) {
            // Checks for missing and deactivated payments run only for list calls; lockPayment
            // checks its single payment before calling with inDetailPage true.
            if (!inDetailPage) {
                if (openPayment == null) {
                    BLLoggerPlay.error("Error locking a payment!" + messages.at("editpayment.error.deleted") + " OR " + messages.at("editpayment.error.nopermission"));
                    continue;
                }
                if (isOriginatorAccountDeactivated(openPayment, operator )) {
                    BLLoggerPlay.error("Error locking a payment with id " + openPayment.getId() + "!" + messages.at("openpayments.error.deactivated"));
                    continue;
                }
            }

            try {
                if (!OpenPayments.isPaymentLocked(openPayment)) {
                    OpenPayment.lockPayment(operator, openPayment);
                    ++count;
                }
            } catch (Exception e) {
                BLLoggerPlay.error("Error locking a payment with id " + openPayment.getId() + "!", e);                
            }
        }

        // The detail page returns without a flash message, so the count is not reported there.
        if (inDetailPage) {
            return redirect(redirectTo);
        }

        // A count of 0 is shown as info, anything else as success. For example, 3 selected with 1
        // already locked locks 2 and reports success with 2.
        final String flashKey;
        if (count == 0) {
            flashKey = "info";
        } else {
            flashKey = "success";
        }

        Map<String, String> flashMap = new HashMap<>();
        flashMap.put(flashKey,
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.lockedPayments", count));
        return redirect(redirectTo).flashing(flashMap);
    }

    /**
     * Lock the selected payment to the current logged in user.
     * 
     * @param paymentId The database ID of the payment
     * @return The page to which the user was redirected when doing the action.
     */
    public CompletionStage<Result> lockPayment(Http.Request request, Integer paymentId) {
        // Locks one payment from its detail page. The permission, deletion and deactivation checks
        // run here, and lockListOfPayments then returns a plain redirect to that page.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
	        if (!de.businesslogics.banking.api.PreferenceUtil.doAllowLockingPayments(user)) {
	            return redirect(routes.OpenPayments.index(false)).flashing("error", messages.at("error.nopermission.lockingPayments"));
	        }
	
	        // open payment needs to fit users permission
	        OpenPayment openPayment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
	        if (openPayment == null) {
	            if (DB.find(OpenPayment.class, paymentId) == null) {
	                return redirect(routes.OpenPayments.index(false)).flashing("error",
	                        messages.at("editpayment.error.deleted"));
	            }
	            return redirect(routes.OpenPayments.index(false)).flashing("error",
	                    messages.at("editpayment.error.nopermission"));
	        }
	        if (OpenPayments.isOriginatorAccountDeactivated(openPayment, user)) {
	            return redirect(routes.OpenPayments.index(true)).flashing("error",
	                    messages.at("openpayments.error.deactivated"));
	        }
	
	        play.mvc.Call redirectTo = routes.OpenPayments.payment(paymentId);
	        List<OpenPayment> paymentsToLock = Collections.singletonList(openPayment);
	        
	        return lockListOfPayments(paymentsToLock, redirectTo, user, messages, true);
        }, executionContext.current());    
    }

    /**
     * Change payment information of the selected payments.
     * 
     * @return The page to which the user was redirected when doing the action.
     */
    public CompletionStage<Result> modifyPayments(Http.Request request) {
        // Applies the modify dialog's changes to the selected payments. The form is bound on the
        // request thread; its validation and the modification run in the future.
        Messages messages = messagesApi.preferred(request);
        Form<ModifyOpenPaymentsForm> form = formFactory.form(ModifyOpenPaymentsForm.class).bindFromRequest(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        return CompletableFuture.supplyAsync(() -> {
	
	        final String paymentIds;
	        Form<ModifyOpenPaymentsForm> validatedForm;
	        // With binding errors the ids are unknown, so the query becomes null and the error
	        // names no payments selected.
	        if (!form.hasErrors()) {
	            paymentIds = form.get().paymentIds;
	            // validate may return a form carrying additional errors; that result decides
	            // whether the modification runs.
	            validatedForm = form.get().validate(form, user);
	        } else {
	            paymentIds = "";
	            validatedForm = form;
	        }
	        Query<OpenPayment> query = getSelectedPaymentsQuery(user, paymentIds);
	
	        Map<String, String> flashMap = new HashMap<>();
	        if (!validatedForm.hasErrors()) {
	            try {
	                // The modification writes its own messages into the flash map; a
	                // PaymentException adds an HTML error instead.
	                validatedForm.get().modify(BankOrder.loadPayments(query, user), user, messages, flashMap);
	            } catch (PaymentException e) {
	                BLLoggerPlay.error("Error modifying a payment!", e);
	                flashMap.put("HTMLerror", messages.at("openpayments.error.failedtomodify", Utils.getLocalizedMessage(e, messages)));
	            }
	        } else {
	            // The error text depends on the selection: a null query or zero visible payments
	            // gives the "no payments selected" message, otherwise the count is included.
	            int count = query != null ? query.findCount() : 0;
	            if (count == 0) {
	                flashMap.put("error", messages.at("payment.error.nopaymentsselected"));
	            } else {
	                flashMap.put("error", messages.at("openpayments.error.modifypaymentsformerror", count));
	            }
	        }
	
	        // Without a success message the selection is stored and index(true) is used, so the
	        // overview reopens with the same payments selected.
	        if (!Utils.hasSuccessFlash(flashMap)) {
	            // show dialog box again to display error mesages
	            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
	            sorting.setProperty("selection", paymentIds);
	            return redirect(routes.OpenPayments.index(true)).flashing(flashMap);
	        } else {
	            // close dialog and display success-message
	            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
	        }
        }, executionContext.current());
    }

    /**
     * Create a new folder.
     * 
     * @return The page to which the user was redirected when doing the action. Otherwise the application open payments page.
     */
    public Result createNewFolder(Http.Request request) {
        // Payments.createNewFolder does the work. On errors the overview is rendered with that
        // form in the new-folder slot so its errors show; on success a redirect carries the folder
        // name.
        Form<PaymentFolderForm> newFolderNameForm = Payments.createNewFolder(request, formFactory, messagesApi, Sorting.Table.PMT_OPEN);
        if (!newFolderNameForm.hasErrors()) {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = newFolderNameForm.get().name;
            flashMap.put("success", messages.at("openpayments.folder.created", folderName));
            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
        } else {
            return index(request, null, false, null, newFolderNameForm, null, null, null);
        }
    }

    /**
     * Change the name of the current selected folder.
     * 
     * @return The page to which the user was redirected when doing the action. Otherwise the application open payments page.
     */
    public Result changeFolderName(Http.Request request) {
        // Same pattern for renaming: the returned form goes into the rename slot on errors.
        Form<PaymentFolderForm> renameFolderNameForm = Payments.renameFolder(request, formFactory, messagesApi);
        if (!renameFolderNameForm.hasErrors()) {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = renameFolderNameForm.get().name;
            flashMap.put("success", messages.at("openpayments.folder.changedname", folderName));
            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
        } else {
            return index(request, null, false, null, null, renameFolderNameForm, null, null);
        }
    }

    /**
     * Delete the selected folder.
     * 
     * @return The page to which the user was redirected when doing the action. Otherwise the application open payments page.
     */
    public Result deleteFolder(Http.Request request) {
        // Same pattern for deleting: the returned form goes into the delete slot on errors; on
        // success its folderName is reported.
        Form<DeleteFolderForm> deleteFolderForm = Payments.deleteFolder(request, formFactory, messagesApi, Sorting.Table.PMT_OPEN);
        if (!deleteFolderForm.hasErrors()) {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = deleteFolderForm.get().folderName;
            flashMap.put("success", messages.at("openpayments.folder.deleted", folderName));
            return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
        } else {
            return index(request, null, false, null, null, null, null, deleteFolderForm);
        }
    }    

    /**
     * Creates a PDF overview of all selected, visible open payments.
     * 
     * @return The PDF file, or the open payments page on errors.
     */
    public CompletionStage<Result> printOverview(Http.Request request) {

        // Prints either the posted selection or, when nothing is selected, the whole current table
        // (stored folder, active filter and sorting) to a PDF file.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        return CompletableFuture.supplyAsync(() -> {
	        try {
	            Query<OpenPayment> query;
	
	            Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
	            // A selection is ordered by the stored sorting too, so the PDF lists payments in
	            // the same order as the table.
	            if (paymentIds != null && !paymentIds.isEmpty()) {
	                query = getSelectedPaymentsQuery(user, paymentIds, sorting);
	            } else {
	                Properties props = GeneralUtils.getSortingProperties(sorting);
	                int folderId = Integer.parseInt(props.getProperty("folder", "-1"));
	
	                PaymentFilter filter = PaymentFilter.getFilter(user);
	                if (!filter.isOpenPaymentsFilterActive())
	                    filter = null;
	
	                query = getDefaultQuery(user, sorting, Payments.getFolder(user, folderId), filter);
	            }
	
	            // Payments whose bank has no BankUser for this user are removed from the list
	            // before printing.
	            List<OpenPayment> toPrint = query.findList();
	            Iterator<OpenPayment> iter = toPrint.iterator();
	            while (iter.hasNext()) {
	                OpenPayment openPayment = iter.next();
	                BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
	                if (bankUser == null) {
	                    // .. skip not visible payments
	                    iter.remove();
	                    continue;
	                }
	            }
	            
	            // The printer asks twice per payment for data parsed from the payment data: the
	            // salary flag and the recipient account text. The anonymous subclass parses it
	            // once per payment.
	            File file = new OpenPaymentsTableOverviewPrinter(user, messages.lang().locale(), BLLoggerPlay.getLogger(), GeneralUtils.printLogo(user)) {
	
	                private Integer lastPaymentId;
	                private PaymentHandler<?> paymentHandler;
	
	                @Override
	                protected boolean isSalaryPayment(OpenPayment payment) {
	                    // A payment whose data cannot be parsed counts as not a salary payment.
	                    PaymentHandler<?> paymentHandler = getPaymentData(payment);
	                    if (paymentHandler != null) {
	                        return paymentHandler.isSalaryPayment();
	                    }
	                    return false;
	                }
	
	                @Override
	                protected String getRecipientAccountRepresentation(OpenPayment payment) {
	                    // An unparsable payment gets an empty recipient account text instead of
	                    // failing the whole PDF.
	                    PaymentHandler<?> paymentHandler = getPaymentData(payment);
	                    if (paymentHandler != null) {
	                        return paymentHandler.getRecipientAccount();
	                    }
	                    return "";
	                }
	
	                private PaymentHandler<?> getPaymentData(OpenPayment payment) {
	                    // Caches the handler for the last payment id. For payment 7 the salary
	                    // check parses the data and the recipient lookup reuses it; payment 8 then
	                    // parses again. A failure clears the cache so the next call retries.
	                    if (paymentHandler == null || !payment.getId().equals(lastPaymentId)) {
	                        try {
	                            paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
	                            lastPaymentId = payment.getId();
	                        } catch (PaymentException e) {
	                            BLLoggerPlay.error("Failed to load payment handler for open payment " + payment.getId(), e);
	                            paymentHandler = null;
	                            lastPaymentId = null;
	                        }
	                    }
	                    return paymentHandler;
	                }
	            }.print(toPrint);
	
	            // The PDF is served under its generated file name as application/pdf.
	            return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf").withHeader("Content-Disposition",
	                    GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
	        } catch (PDFException | IOException | GeneralSecurityException e) {
	            // On failure the selection is stored and index(true) shows it again with the
	            // localized error.
	            BLLoggerPlay.error("Failed to print open payments overview to PDF file!", e);
	            SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
	            sorting.setProperty("selection", paymentIds);
	            return redirect(routes.OpenPayments.index(true)).flashing("HTMLerror", BankingApiMessages.getString(
	                    messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", Utils.getLocalizedMessage(e, messages)));
	        }
        }, executionContext.current());
    }

    /**
     * Exports all selected, visible open payments as CSV file.
     * 
     * @return The CSV file, or the open payments page on errors.
     */
    public CompletionStage<Result> exportOverview(Http.Request request) {
        // Exports the posted selection, or the whole current table, as a CSV file written through
        // EncryptData to a temporary file.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        
        // Read on the request thread: the IBAN column is exported only when column 7, the column
        // applySorting orders by account.iban, is displayed for the user.
        boolean includeIban = new SortingHandler(user, Sorting.Table.PMT_OPEN).isColumnDisplayed(7);

        return CompletableFuture.supplyAsync(() -> {
	        Query<OpenPayment> query;

	        Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
	        // Same query choice as printOverview: a selection keeps the stored sorting, no
	        // selection exports the current folder and active filter.
	        if (paymentIds != null && !paymentIds.isEmpty()) {
	            query = getSelectedPaymentsQuery(user, paymentIds, sorting);
	        } else {
	            Properties props = GeneralUtils.getSortingProperties(sorting);
	            int folderId = Integer.parseInt(props.getProperty("folder", "-1"));
	
	            PaymentFilter filter = PaymentFilter.getFilter(user);
	            if (!filter.isOpenPaymentsFilterActive())
	                filter = null;
	
	            query = getDefaultQuery(user, sorting, Payments.getFolder(user, folderId), filter);
	        }
	        try {
	            // The file name is the branding's open payments label, translated, with a ".csv"
	            // suffix; it is used both for the temporary file and for the download name.
	            String filename = BankingApiMessages.getString(messages.lang().locale(), Branding.getBranding().getOpenPaymentsLabel()) + ".csv";
	            File tmpFile = Util.createTempFile(filename, ".tmp", true);
	            OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);
	            try {
	                // Payments whose bank has no BankUser for this user are removed before
	                // writing, as in printOverview.
	                List<OpenPayment> toExport = query.findList();
	                Iterator<OpenPayment> iter = toExport.iterator();
	                while (iter.hasNext()) {
	                    OpenPayment openPayment = iter.next();
	                    BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
	                    if (bankUser == null) {
	                        // .. skip not visible payments
	                        iter.remove();
	                        continue;
	                    }
	                }
	                new OpenPaymentsTableCsvExport(messages.lang().locale(), Util.displayOpenSalaries(user),
	                        PaymentFolder.hasFolders(user), includeIban) {
	
	                    // Unlike the PDF printer there is no handler cache; the data is parsed per
	                    // call, and unparsable data is logged and exported as not a salary
	                    // payment.
	                    @Override
	                    protected boolean isSalaryPayment(final OpenPayment payment) {
	                        try {
	                            PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(payment.getPmtType(),
	                                    payment.getPaymentData());
	                            return paymentHandler.isSalaryPayment();
	                        } catch (PaymentException e) {
	                            BLLoggerPlay.error("Failed to determine, if open payment is a salary payment!", e);
	                            return false;
	                        }
	                    }
	                    
	                    @Override
	                    protected String getPaymentTypeDescription(OpenPayment payment) {
	                        // The type text comes from PaymentTypeUtil with the branding's ATX
	                        // wording flag, so it matches the overview's naming.
	                        return new PaymentTypeUtil(messages.lang().toLocale()).getNameForOpenPaymentOverview(payment, Branding.getBranding().useNewATXWording());
	                    }
	                }.write(outputStream, toExport);
	
	            } finally {
	                // The stream is closed whether writing succeeded or not; a failed close is
	                // only warned about and the file is still returned.
	                try {
	                    outputStream.close();
	                } catch (IOException e) {
	                    BLLoggerPlay.warning(
	                            "Failed to close output stream on temporary file " + tmpFile.getAbsolutePath() + "!", e);
	                }
	            }
	
	            // The CSV is served as text/comma-separated-values under the translated label file
	            // name.
	            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values")
	                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(filename));
	
	        } catch (IOException | GeneralSecurityException e) {
	            BLLoggerPlay.error("Failed to export open payments overview to CSV file!", e);
	
	            SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_OPEN);
	            sortingHandler.setProperty("selection", paymentIds);
	            return redirect(routes.OpenPayments.index(true)).flashing("HTMLerror", messages
	                    .at("payment.error.failedtoexport", Utils.getLocalizedMessage(e, messages)));
	        }
        }, executionContext.current());
    }

    /**
     * Returns the BIC as plain text for a German IBAN. Non-German IBANs, an unreadable bank code,
     * an unknown bank code or a bank without BIC all give 400.
     */
    public Result getBicFromIban(String iban) {
        if (IbanUtil.isGermanIban(iban)) {
            // The bank code is taken from the IBAN and looked up in the BLZCache bank directory.
            String bankCode = IbanUtil.getBankCode(iban);
            if (bankCode == null) {
                return badRequest();
            }
            BankInfo bankInfo = BLZCache.CACHE.findByBankCode(bankCode);
            if (bankInfo == null) {
                return badRequest();
            }
            String bic = bankInfo.getBicCode();
            if (bic != null) {
                return ok(bic);
            }
        }
        return badRequest();
    }

    /**
     * Generate a database query for given payment IDs by a table selection.
     * 
     * @param user
     * @param paymentIds string containing selected payment IDs
     * 
     * @return The built query.
     */
    private Query<OpenPayment> getSelectedPaymentsQuery(User user, String paymentIds) {
        // Without sorting the query keeps its order by id; signing, saving, deleting, duplicating
        // and modifying use this form.
        return getSelectedPaymentsQuery(user, paymentIds, null);
    }

    /**
     * Generate a database query for given payment IDs by a table selection.
     * 
     * @param user
     * @param paymentIds string containing selected payment IDs
     * @param sorting    The sorting object, can be null.
     * 
     * @return The built query or null, if none of the given IDs are visible in the current open payments table.
     */
    private Query<OpenPayment> getSelectedPaymentsQuery(User user, String paymentIds, Sorting sorting) {
        // Returns null when the text is null or empty, when it yields no ids, or when none of them
        // is visible. For example, "4,9" where only 9 is visible gives a query returning payment 9
        // only.
        Query<OpenPayment> q;
        if (paymentIds != null && !paymentIds.isEmpty()) {
            List<Integer> idsList = GeneralUtils.getSelectionIds(paymentIds);
            if (!idsList.isEmpty()) {
                q = getQueryCheckPermission(user).where().in("id", idsList).orderBy("id").query();
                // The count runs as its own database query just to decide between a query and
                // null.
                if (q.findCount() > 0) {
                    if (sorting != null) {
                        // With a sorting, applySorting replaces the id order with the table's
                        // column order.
                        applySorting(q, sorting, user);
                    }
                    return q;
                }
            }
        }
        return null;
    }

    /**
     * Returns the smallest of the payments' maximum execution date offsets, despite the variable
     * name. For offsets 5, 3 and 4 it goes -1, 5, 3, 3 and returns 3; an empty list returns -1.
     */
    private int getEarliestExecutionDateOffset(List<BankOrderPayment<PaymentHandler<?>>> payments) {
        int maxOffset = -1;
        Map<Integer, PaymentProperties> paymentPropertiesMap = new HashMap<>();
        for (BankOrderPayment<PaymentHandler<?>> p : payments) {
            // PaymentProperties are looked up once per bank id and reused for further payments of
            // the same bank.
            PaymentProperties paymentProperties = paymentPropertiesMap.get(p.getOpenPayment().getBank().getBankId());
            if (paymentProperties == null) {
                paymentProperties = PaymentProperties.findForBank(p.getOpenPayment().getBank());
                paymentPropertiesMap.put(p.getOpenPayment().getBank().getBankId(), paymentProperties);
            }
            int tmpOffset = p.getPaymentData().getMaxExecutionDateOffset(paymentProperties);
            if (maxOffset < 0 || tmpOffset < maxOffset) {
                maxOffset = tmpOffset;
            }
        }
        return maxOffset;
    }

    /**
     * Adds the offset in days to the current date and adjusts the result with
     * DateUtils.getPreviousWorkingDay. For offset 3 the result is the working day DateUtils
     * returns for the date three days ahead.
     */
    private Date getDateFromOffset(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return DateUtils.getPreviousWorkingDay(cal).getTime();
    }

    /**
     * Moves every given payment to the given execution date in one transaction; an exception
     * before commit ends it uncommitted and reaches the caller, which then releases the locks.
     */
    private void updateExecutionDate(User user, List<BankOrderPayment<PaymentHandler<?>>> payments, Date executionDate)
            throws PaymentException {
        try (Transaction t = DB.beginTransaction()) {
            Map<BankSettings, PaymentProperties> paymentPropertiesMap = new HashMap<>();
            for (BankOrderPayment<PaymentHandler<?>> p : payments) {
                BankSettings bank = p.getOpenPayment().getBank();
                // PaymentProperties are looked up once per BankSettings and reused for further
                // payments of the same bank.
                PaymentProperties paymentProperties = paymentPropertiesMap.get(bank);
                if (paymentProperties == null) {
                    paymentProperties = PaymentProperties.findForBank(bank);
                    paymentPropertiesMap.put(bank, paymentProperties);
                }

                // The handler applies the bank's rules to the requested date first; the entity
                // then takes the handler's resulting date, not the requested one.
                p.getPaymentData().setEarliestExecutionDate(executionDate, bank, paymentProperties);
                p.getOpenPayment().setExecutionDate(new Timestamp(p.getPaymentData().getExecutionDate().getTime()));
                // The payment data is rebuilt from the handler after the date change so stored
                // data and execution date column stay consistent.
                p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(bank));
                p.getOpenPayment().save(user, false);
            }
            t.commit();
        }
    }

    /**
     * Lets each handler correct its payment, rebuilds the stored data for the payment's bank and
     * saves, all in one transaction committed after the last payment.
     */
    private void fixPayments(User user, List<BankOrderPayment<PaymentHandler<?>>> payments) throws PaymentException {
        try (Transaction t = DB.beginTransaction()) {
            for (BankOrderPayment<PaymentHandler<?>> p : payments) {
                p.getPaymentData().correctPayment(p.getOpenPayment(), user);
                p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(p.getOpenPayment().getBank()));
                p.getOpenPayment().save(user, false);
            }
            t.commit();
        }
    }

    /**
     * Unlock the selected payment.
     * 
     * @param paymentId The database ID of the payment
     * @return The page to which the user was redirected when doing the action.
     */
    public Result unlockPayment(Http.Request request, Integer paymentId) {
        // Unlocks one payment from its detail page. Permission is checked before existence: a user
        // without the locking preference may only unlock a payment they hold, so for a missing
        // payment such a user gets the permission error.
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        play.mvc.Call redirectTo = routes.OpenPayments.payment(paymentId);
        // open payment needs to fit users permission
        OpenPayment openPayment = getQueryCheckPermission(operator).where().eq("id", paymentId).findOne();
        if (!de.businesslogics.banking.api.PreferenceUtil.doAllowLockingPayments(operator) && !isPaymentLockedByUser(openPayment, operator)) {
            return redirect(routes.OpenPayments.index(false)).flashing("error",
                    messages.at("error.nopermission.lockingPayments"));
        }
        if (openPayment == null) {
            if (DB.find(OpenPayment.class, paymentId) == null) {
                return redirect(routes.OpenPayments.index(false)).flashing("error",
                        messages.at("editpayment.error.deleted"));
            }
            return redirect(routes.OpenPayments.index(false)).flashing("error",
                    messages.at("editpayment.error.nopermission"));
        }
        if (OpenPayments.isOriginatorAccountDeactivated(openPayment, operator)) {
            return redirect(routes.OpenPayments.index(true)).flashing("error",
                    messages.at("openpayments.error.deactivated"));
        }

        List<OpenPayment> paymentsToUnlock = new ArrayList<>();
        paymentsToUnlock.add(openPayment);
        // The checks have already run here, so the list helper is called with doCheck false and
        // returns to the payment's page.
        return unlockListOfPayments(paymentsToUnlock, redirectTo, operator, messages, false);
    }
    
    /**
     * Unlock a selected list of payments
     * 
     * @param paymentsToUnlock The list of payments to unlock
     * @param redirectTo The redirect call to execute back to references pages
     * @param operator The operating user
     * @param messages
     * @param doCheck whether to execute check if payments should be added
     * 
     * @return The page to which the user was redirected when doing the action.
     */
    private Result unlockListOfPayments(List<OpenPayment> paymentsToUnlock, play.mvc.Call redirectTo, User operator, Messages messages, boolean doCheck) {
        // Shared by both unlock actions. An empty list gets the "payment not found" message with
        // count 1.
        if (paymentsToUnlock.isEmpty()) {
            return redirect(redirectTo).flashing("error", messages.at("payment.open.paymentnotfound", 1));
        }

        // remove payments from list if too weak permission
        if (doCheck) {
            // Users without the locking preference keep only payments they locked themselves; if
            // nothing is left, no-permission is reported.
            if (!de.businesslogics.banking.api.PreferenceUtil.doAllowLockingPayments(operator)) {
                paymentsToUnlock = paymentsToUnlock.stream().filter(p -> isPaymentLockedByUser(p, operator)).collect(Collectors.toList());
                if (paymentsToUnlock.isEmpty()) {
                    return redirect(redirectTo).flashing("error", messages.at("error.nopermission.lockingPayments"));
                }
            }
    
            // Admins and tenant admins may unlock payments of any bank of their manageable
            // tenants; other users only payments of banks assigned to them.
            Collection<BankSettings> visibleBanks = operator.isAdminOrTenantAdmin()
                    ? BankSettings.findBanksForTenants(operator.getManageableTenants())
                    : BankSettings.findBanksForUser(operator);
            paymentsToUnlock = paymentsToUnlock.stream().filter(p -> visibleBanks.contains(p.getBank()))
                    .collect(Collectors.toList());
            if (paymentsToUnlock.isEmpty()) {
                return redirect(redirectTo).flashing("error",
                        BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.youHaveNoPermissionForThisPage"));
            }
        }

        // The flash uses the count returned by the unlock; 0 is reported as info, anything else as
        // success.
        int count = OpenPayment.unlockPayments(paymentsToUnlock);

        final String flashKey;
        if (count == 0) {
            flashKey = "info";
        } else {
            flashKey = "success";
        }

        return redirect(redirectTo).flashing(flashKey,
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unlockedPayments", count));
    }

    /**
     * Unlock the selected payments.
     * 
     * @return The page to which the user was redirected when doing the action.
     */
    public Result unlockPayments(Http.Request request) {
        // Unlocks the posted selection. The ids are resolved by plain lookups without the
        // permission query, dropping unknown ids; permission and bank visibility are applied
        // through doCheck.
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        play.mvc.Call redirectTo = routes.OpenPayments.index(true);
        // open payment needs to fit users permission
        String paymentIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<OpenPayment> paymentsToUnlock = GeneralUtils.getSelectionIds(paymentIds).stream()
                .map(id -> OpenPayment.findById(id)).filter(Objects::nonNull).collect(Collectors.toList());
        
        return unlockListOfPayments(paymentsToUnlock, redirectTo, operator, messages, true);
    }
    /**
     * Create a PDF report with the HTD information of the active bank users.
     * 
     * @return The PDF report, or the open payments page if no HTD information was found.
     */
    public CompletionStage<Result> printHTDReport(Http.Request request) {
        // Builds a landscape PDF listing, for each user the branding supplies, every active bank
        // connection with HTD information and the signing permissions per account. It redirects
        // with an error if no connection had HTD information.
        User currentUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        return CompletableFuture.supplyAsync(() -> {
	        try {
	            File dest = Util.createTempFile("HTDReport", ".pdf", true);
	            // The output stream is closed by try-with-resources after the document is finished
	            // or an exception occurs.
	            try (FileOutputStream fos = new FileOutputStream(dest)) {
	
	            Date now = new Date();
	
	            BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4_LANDSCAPE,
	                    messages.at("openpayments.printHTDReport.title", now), GeneralUtils.printLogo(currentUser), messages.lang().toLocale());
	            document.addHeadline(messages.at("openpayments.printHTDReport.title", now));
	
	            PDFCreator creator = PDFCreator.getInstance();
	
	            boolean foundAtLeastOneUser = false;
	            // The branding decides which users appear, based on the user requesting the
	            // report.
	            for (User user : Branding.getBranding().getUserForHTDReport(currentUser)) {
	
	                for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
	                    BankUserHtdInfo htd = BankUserHtdInfo.findForBankUser(bankUser);
	                    // Bank connections without stored HTD information are skipped and do not
	                    // count as found.
	                    if (htd == null) {
	                        continue;
	                    }
	                    foundAtLeastOneUser = true;
	
	                    document.addText(
	                            messages.at("openpayments.printHTDReport.customerName", bankUser.getBank().getDisplayName()));
	                    document.addNewLine();
	                    document.addText(BankingApiMessages.getString(messages.lang().locale(),
	                            "GeneralMessages.customerID2", bankUser.getBank().getCustomerId()));
	                    document.addNewLine();
	                    document.addText(messages.at("openpayments.printHTDReport.userName", htd.getUserName()));
	                    document.addNewLine();
	                    document.addText(messages.at("openpayments.printHTDReport.userId", htd.getUserId()));
	                    document.addNewLine();
	                    document.addNewLine();
	
	                    // Six columns in relative widths 2, 2, 7, 2, 3, 3: account, bank code or
	                    // BIC, holder, currency, order types and signature class; the first row
	                    // holds the headings.
	                    BLTable<?> table = creator.createTable(6);
	                    table.setWidths(new int[] { 2, 2, 7, 2, 3, 3 });
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumber"));
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.blzBic"));
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOwner"));
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.currency"));
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orderTypes"));
	                    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.signatureClass"));
	
	                    List<AccountPermission> accountPermissions = AccountPermission.findByBankUser(bankUser).findList();
	                    List<UserPermission> userPermissions = UserPermission.findByBankUser(bankUser).findList();
	                    List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForSendDialog(bankUser);
	
	                    // Only accounts of the bank for which this bank user has an
	                    // AccountPermission get a table row.
	                    for (Account account : Account.findAccountsForBank(bankUser.getBank())) {
	                        boolean found = false;
	                        for (AccountPermission p : accountPermissions) {
	                            if (p.getAccount().equals(account)) {
	                                found = true;
	                                break;
	                            }
	                        }
	                        if (!found) {
	                            continue;
	                        }
	
	                        // A German account number is preferred, the IBAN used otherwise; the
	                        // bank column prefers the German bank code over the BIC the same way.
	                        if (account.getGermanAccountNumber() != null && !account.getGermanAccountNumber().isEmpty()) {
	                            table.addCell(account.getGermanAccountNumber());
	                        } else {
	                            table.addCell(account.getIban());
	                        }
	
	                        if (account.getGermanBankCode() != null && !account.getGermanBankCode().isEmpty()) {
	                            table.addCell(account.getGermanBankCode());
	                        } else {
	                            table.addCell(account.getBic());
	                        }
	
	                        table.addCell(account.getAccountHolderHTD());
	                        table.addCell(account.getCurrency());
	
	                        // Groups order types by authorization level. TreeMap orders the levels
	                        // by their enum order and each TreeSet sorts the order type names, so
	                        // the output order is stable.
	                        Map<UserPermission.AuthorizationLevel, Set<String>> permissions = new TreeMap<>();
	                        for (UserPermission p : userPermissions) {
	                            // Permissions without a level, or for order types that are not in
	                            // the send dialog list, are ignored.
	                            if (p.getAuthLevel() == null || !orderTypes.contains(p.getOrderType())) {
	                                continue;
	                            }
	                            // A permission tied to an account counts only for that account; a
	                            // permission without an account permission counts for every listed
	                            // account.
	                            if (p.getAccountPermission() != null) {
	                                if (!Objects.equals(p.getAccountPermission().getAccount().getId(), account.getId())) {
	                                    continue;
	                                }
	                            }
	                            Set<String> set = permissions.computeIfAbsent(p.getAuthLevel(), k -> new TreeSet<>());
	                            set.add(p.getOrderType().getGeneralizedOrderType());
	                        }
	
	                        // One table row per level. The first level fills the account's row;
	                        // each further level starts with four empty cells so its two cells
	                        // line up under order types and signature class.
	                        boolean first = true;
	                        for (UserPermission.AuthorizationLevel l : permissions.keySet()) {
	                            if (!first) {
	                                table.addEmptyCell(4);
	                            }
	                            first = false;
	
	                            StringBuilder b = new StringBuilder();
	                            for (String s : permissions.get(l)) {
	                                if (!b.isEmpty()) {
	                                    b.append(", ");
	                                }
	                                b.append(s);
	                            }
	                            table.addCell(b.toString());
	
	                            String name;
	                            // Maps the level to the prefix passed to the "sent.signed"
	                            // message: FIRST to A-, SECOND to B-, SINGLE to E-, TRANSPORT to
	                            // T-.
	                            switch (l) {
	                            case FIRST:
	                                name = "A-";
	                                break;
	                            case SECOND:
	                                name = "B-";
	                                break;
	                            case SINGLE:
	                                name = "E-";
	                                break;
	                            case TRANSPORT:
	                                name = "T-";
	                                break;
	                            default:
	                                // Any other level throws, which ends in the outer catch and an
	                                // error redirect instead of a report.
	                                throw new MatchException(null, null);
	                            }
	                            table.addCell(messages.at("sent.signed", name));
	                        }
	                        // Without any permission the last two cells are filled with empty text
	                        // so the six-column row is complete.
	                        if (permissions.keySet().isEmpty()) {
	                            table.addCell("");
	                            table.addCell("");
	                        }
	                    }
	
	                    document.addTable(table);
	                    document.addNewLine();
	                }
	            }
	            document.addNewLine();
	
	            // The branding may add its own content after all connections before the document
	            // is closed.
	            Branding.getBranding().addToHTDReport(creator, document, messages);
	
	            // The document is finished before checking the result, so the file is always
	            // complete; an empty report is still not returned.
	            document.close();
	
	            if (!foundAtLeastOneUser) {
	                return redirect(routes.OpenPayments.index(false)).flashing("error",
	                        messages.at("openpayments.error.failedfetchhtd"));
	            }
	
	            return GeneralUtils.supplyWorkspaceFile(dest, true, true).as("application/pdf")
	                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("REPORT.pdf"));
	            }
	        } catch (Exception e) {
	            BLLoggerPlay.error("Failed to create HTD report!", e);
	            // Any failure, including one from the branding hooks, is logged and shown with the
	            // exception's text.
	            return redirect(routes.OpenPayments.index(false)).flashing("error", e.toString());
	        }
    	}, executionContext.current());
    }

    /**
     * Creates payments from selected bookings; the source page (bookings) is passed for redirects
     * and the form's referer.
     */
    public Result createFromBookings(Http.Request request, Integer accountId, Integer statementId, Integer pageId, Integer folder) {
        return createFromBookingOrDti(request, routes.Bookings.bookings(accountId, null, statementId, pageId, folder, null),
                true, accountId, statementId, pageId, folder);
    }

    /**
     * Same for the DTI view; page and folder do not apply there and are passed as null.
     */
    public Result createFromDti(Http.Request request, Integer accountId, Integer statementId) {
        return createFromBookingOrDti(request, routes.DtiView.dti(accountId, statementId, null), false, accountId, statementId,
                null, null);
    }

    /**
     * Turns selected bookings into SEPA transfers. One booking opens a prefilled new-payment form;
     * several bookings are validated first and stored only if all of them pass.
     */
    public Result createFromBookingOrDti(Http.Request request, Call redirect, boolean bookings, Integer accountIdRedirect, Integer statementId, Integer pageId, Integer folder) {
        String bookingIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        List<Integer> ids = GeneralUtils.getSelectionIds(bookingIds);

        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));    
        // Payments created from bookings are always plain SEPA transfers, and the permission check
        // below is for that type.
        PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.SEPA_TRANSFER;
        Map<String, String> flashMap = new HashMap<>();
        boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                .getBoolean(PreferenceConstants.SAVE_RECIPIENT);
        boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
        
        if (!PaymentUtils.canUserCreatePayments(request.attrs().get(Security.USERNAME), pmtType)) {
            return redirect(routes.OpenPayments.index(false))
                    .flashing("error", messages.at("payment.error.nopermission.pmttype", pmtType.name()));
        }
        
        // Bookings missing from the database are not loaded, so they count as failures through the
        // size comparison below.
        if (ids.size() > 1) {

            List<PaymentForm> formsToStore = new ArrayList<>();
            List<Integer> idsToStore = new ArrayList<>();
            for (CmBooking b : DB.find(CmBooking.class).where().in("id", ids).findList()) {
                try {

                    SepaPaymentForm sepaForm = new SepaPaymentForm(b, user, flashMap, messages, true, allowRecipientRecording, saveRecipient);
                    sepaForm.referer = redirect.toString();
                    Form<? extends PaymentForm> pform = formFactory.form(SepaPaymentForm.class).fill(sepaForm);
                    // Default values are set after filling the form; the form and the payment
                    // object share the same SepaPaymentForm instance.
                    sepaForm.setDefaultValues(pmtType);

                    PaymentForm paymentForm = sepaForm;

                    try {
                        // A booking without a resolvable originator account cannot become a
                        // payment and is skipped, which makes it a failure.
                        final String accountId = Utils.fieldValue(pform, "originatorAccountId");
                        if (accountId == null) {
                            // nothing to do without an originator account
                            pform = pform.withError("originatorAccountId", "error.invalid");
                            continue;
                        }
                        

                        // Order type and BTF depend on the originator account's bank, the same way
                        // saveSepaTransformation derives them.
                        BankSettings bank = Account.findById(Integer.parseInt(accountId)).getBank();
                        final String orderType = SendParameters.getOrderType(bank, pmtType);
                        final String fileType = SendParameters.getBTF(bank, pmtType);                        
                        if (!Util.isOrderType(orderType)) {
                            BLLoggerPlay.warning("Try to save open payment with unexpected order type '" + orderType + "'");
                        }
                        // Payments created here are put in no folder.
                        final PaymentFolder selectedFolder = null;
                        paymentForm.createNewVO(PaymentContextType.OPEN_PAYMENT, pmtType, orderType, fileType, selectedFolder);
                        if (!pform.hasErrors()) {
                            pform = paymentForm.validateInputData(pform, messages, formFactory, user, flashMap);
                        }
                        // Only bookings whose form passed validation are kept, together with their
                        // ids for reselection.
                        if (!pform.hasErrors()) 
                        {
                            formsToStore.add(paymentForm);
                            idsToStore.add(b.getId());
                        }
                        
                    } catch (PaymentException e) {
                        BLLoggerPlay.error("Failed to store new payment for payment type " + pmtType + "! (bookingid=" + b.getId() + ")", e);
                    }

                } catch (PaymentException e) {
                    BLLoggerPlay.error("Failed to create new payment! (bookingid=" + b.getId() + ")", e);
                }
            }
            // All or nothing: a single failure stores none of the payments.
            if (formsToStore.size() != ids.size()) {

                if (formsToStore.isEmpty()) {
                    return redirect(redirect).flashing("error", messages.at("bookings.createsepa.errorAll"));                    
                } else {
                    // The stored-ready ids are reselected on the source page. A list of [4, 7]
                    // loses its brackets and becomes "4, 7"; the message reports valid and failed
                    // counts, for example 2 and 1 when 3 were selected.
                    String selectedIds = idsToStore.toString();
                    selectedIds = selectedIds.substring(1, selectedIds.length() -1);
                    final String errormsg = messages.at("bookings.createsepa.error", formsToStore.size(), ids.size() - formsToStore.size());
                    if (bookings) {
                        return redirect(routes.Bookings.bookings(accountIdRedirect, null, statementId, pageId, folder, selectedIds)).flashing("error", errormsg);
                        
                    } else {
                        return redirect(routes.DtiView.dti(accountIdRedirect, statementId, selectedIds)).flashing("error", errormsg);
                    }
                }
            } else {
                // Stores each validated payment separately; a failed store is logged and counted
                // but does not stop the rest.
                int savedOnes = 0;
                for (PaymentForm pf : formsToStore) {
                    try {
                        pf.store(user, flashMap, messages);
                        ++savedOnes;
                    } catch (PaymentException e) {
                        BLLoggerPlay.error("Failed to create new payment!", e);
                    }
                }
                // Reports success in both cases, with the failed count when some stores failed;
                // for example 3 forms with one failure report 2 created and 1 failed.
                int notSaved = formsToStore.size() - savedOnes;
                if (notSaved == 0) {
                    flashMap.put("success", messages.at("payment.open.created", savedOnes));                    
                } else {
                    flashMap.put("success", messages.at("payment.open.created.someFailed", savedOnes, notSaved));
                }
                return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
            }
        }

        
        Form<? extends PaymentForm> form;
        try {
            // With a single selected booking, the new-payment page is shown prefilled from it in
            // the OPEN_FROM_BOOKING context.
            CmBooking b = CmBooking.findById(ids.getFirst());
            SepaPaymentForm sepaForm = new SepaPaymentForm(b, user, flashMap, messages, true, allowRecipientRecording, saveRecipient);
            // The source page URL is stored in the form's referer field.
            sepaForm.referer = redirect.toString();
            form = formFactory.form(SepaPaymentForm.class).fill(sepaForm);
        } catch (PaymentException e) {
            BLLoggerPlay.error("Failed to create new payment!", e);
            return redirect(redirect).flashing("HTMLerror",
                    messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }
        return ok(newpayment.render(form, PaymentContextType.OPEN_FROM_BOOKING, pmtType, flashMap, request, messages));
    }
}
