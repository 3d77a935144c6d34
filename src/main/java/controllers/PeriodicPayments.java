package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.PeriodicPaymentExecutionRunnerImpl;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PeriodicPaymentFileExport;
import de.businesslogics.banking.payments.api.PeriodicPaymentTableCsvExport;
import de.businesslogics.banking.payments.api.PeriodicPaymentsTableOverviewPrinter;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.ScheduleHandler;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.io.CountingFilterOutputStream;
import de.businesslogics.pdf.PDFException;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.GenerateOpenPaymentFromTemplateForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PaymentFilterForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.payments.editpayment;
import views.html.payments.newpayment;
import views.html.payments.periodicpayments;

/**
 * Controller for the periodic payments overview and for single periodic payments. Every action
 * requires an authenticated user, whose name is read from Security.USERNAME. Access to individual
 * payments always goes through getQueryCheckPermission.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class PeriodicPayments extends Controller {
    
    /**
     * The form factory. Source injected by Guice.
     */
    private final FormFactory formFactory;
    
    /**
     * The messages API. Source injected by Guice.
     */
    private final MessagesApi messagesApi;
    
    /**
     * The execution context. Source injected by Guice.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Returns a query that allows to access periodic payments whose order has been taken over by a certain user.
     * @param user the user.
     * @return the query.
     */
    public static Query<PeriodicPayment> getQueryCheckPermission(final User user) {
        return getQueryCheckPermission(user, null);
    }

    /**
     * Returns a query that allows to access periodic payments whose order has been taken over by a certain user.
     * @param user the user.
     * @param paymentFolder the payment folder. May be null.
     * @return the query.
     */
    public static Query<PeriodicPayment> getQueryCheckPermission(final User user, final PaymentFolder paymentFolder) {
        final DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        // The base query orders by account. getDefaultQuery adds its own ordering on top of this
        // query.
        final Query<PeriodicPayment> query = DB.find(PeriodicPayment.class).orderBy("account");

        // Permission-only display comes from the user's preferences. Salary payments are hidden
        // when the user may not display open salaries.
        PaymentUtils.setupPaymentQuery(
                query,
                PaymentContextType.PERIODIC_PAYMENT,
                user,
                paymentFolder,
                preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
                !Util.displayOpenSalaries(user),
                null);

        return query;
    }

    /**
     * Loads the JavaScript parameters.
     * @param payments the payments to include. May be null.
     * @param messages the messages.
     * @return the Base64 encoded parameters JSON.
     */
    public static String loadJsParameters(final List<PeriodicPayment> payments, final Messages messages) {
        ObjectNode resultJson = Json.newObject();
        // Messages are rendered in advance for a count of 1 under "single" and 999 under
        // "multiple", so the page can pick the wording without a server call.
        resultJson.put("selectInfoMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfo", 999, "AMOUNT"));
        ObjectNode node1 = resultJson.putObject("generateNowMessage");
        
        node1.put("single", messages.at("periodicpayments.generatenow", 1));
        node1.put("multiple", messages.at("periodicpayments.generatenow", 999));
        node1 = resultJson.putObject("reallyDeleteMessage");
        node1.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 1));
        node1.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.confirmDeletePayments", 999));
        resultJson.put("addDecimalsUrl", controllers.routes.Application.addSumsWithCurrencyDecimals().toString());
        // A null or empty list leaves out the "paymentInfos" key entirely.
        if (payments != null && !payments.isEmpty()) {
            final ArrayNode paymentsNode = resultJson.putArray("paymentInfos");
    
            for (PeriodicPayment payment : payments) {
                node1 = paymentsNode.addObject();
                node1.put("id", payment.getId());
                node1.put("amount", payment.getAmount());
                node1.put("currency", payment.getAmountCurrency());
            }
        }
        
        // asciiStringify escapes non-ASCII characters, so encoding as US-ASCII loses nothing.
        // Base64 makes the result safe to embed in the page.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    
    /**
     * Constructor. Parameters injected by Guice.
     * @param formFactory the form factory.
     * @param messagesApi the messages API.
     * @param executionContext the execution context.
     */
    @Inject
    public PeriodicPayments(
            final FormFactory formFactory,
            final MessagesApi messagesApi,
            final ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * The filter form action. Sets or removes a filter.
     * @return the overview page if the filter form has errors, else a redirect to the index page.
     */
    public Result filterForm(final Http.Request request, final boolean filterActive) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        
        // Switching the filter off is saved at once. Switching it on saves nothing here unless the
        // form binds without errors.
        if (!filterActive) {
            filter.setPeriodicPaymentsFilterActive(false);
            filter.save();
        } else {
            filter.setPeriodicPaymentsFilterActive(true);
            final Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            
            if (form.hasErrors()) {
                // The overview is rendered directly with the bound form, so its errors are shown.
                // Nothing in this branch calls filter.save().
                return index(request, form, false);
            } else {
                final PaymentFilterForm data = form.get();
                data.saveDataPeriodic(user, filter);
            }
        }
        
        // A successful change always ends in a redirect to the overview, without restoring the
        // selection.
        return redirect(routes.PeriodicPayments.index(false));
    }
    
    /**
     * Returns periodic payments overview.
     * @param request the current HTTP request.
     * @param loadSelection true to load the stored selection, false else.
     * @return the periodic payments overview page.
     */
    public Result index(final Http.Request request, final boolean loadSelection) {
        return index(request, null, loadSelection);
    }
    
    /**
     * Returns periodic payments overview.
     * @param request the current HTTP request.
     * @param paymentFilterForm an optional form for a filter.
     * @param loadSelection true to load the stored selection, false else.
     * @return the periodic payments overview page.
     */
    public Result index(final Http.Request request, final Form<PaymentFilterForm> paymentFilterForm, final boolean loadSelection) {
        return index(request, paymentFilterForm, loadSelection, null, null, null, null);
    }
    
    /**
     * Returns periodic payments overview.
     * @param request the current HTTP request.
     * @param paymentFilterForm an optional form for a filter.
     * @param loadSelection true to load the stored selection, false else.
     * @param newFolderNameForm the form for creating a new folder. May be null.
     * @param changeFolderNameForm the form for changing the name of a folder. May be null.
     * @param moveToFolderForm the form for moving payments to another folder. May be null.
     * @param deleteFolderForm the form for deleting a payment folder. May be null.
     * @return the periodic payments overview page.
     */
    public Result index(
            final Http.Request request,
            final Form<PaymentFilterForm> paymentFilterForm, final boolean loadSelection,
            final Form<PaymentFolderForm> newFolderNameForm, final Form<PaymentFolderForm> changeFolderNameForm,
            final Form<MovePaymentToFolderForm> moveToFolderForm, final Form<DeleteFolderForm> deleteFolderForm) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_PERIODIC);
        // -1 stands for no selected folder. A non-numeric stored value is logged and treated the
        // same way.
        int folderId = -1;
        try {
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
        } catch (final NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
        }
        final PaymentFolder paymentFolder = Payments.getFolder(user, folderId);
        PaymentFilter filter = PaymentFilter.getFilter(user);  
        Form<PaymentFilterForm> paymentFilterForm2 = paymentFilterForm;
        
        if (paymentFilterForm2 == null) {
            final PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm2 = formFactory.form(PaymentFilterForm.class).fill(data);
        }
        
        // An inactive filter is passed on as null, so getDefaultQuery adds no filter expression
        // and the view gets no active filter.
        if (!filter.isPeriodicPaymentsFilterActive()) filter = null;
        String selection = null;
        
        if (loadSelection) {
            selection = sorting.getProperty("selection");
        }
        
        // The stored selection is cleared on every visit, so it is restored at most once after
        // being stored.
        sorting.setProperty("selection", null);
        
        final Query<PeriodicPayment> query = getDefaultQuery(user, sorting.getSorting(), paymentFolder, filter);
        
        sorting.computeForQuery(query);
        
        Form<PaymentFolderForm> newFolderNameForm2 = newFolderNameForm;
        
        if (newFolderNameForm2 == null) {
            newFolderNameForm2 = formFactory.form(PaymentFolderForm.class);
            
            // The folder fields are prefilled only for a real folder, not for NULL_FOLDER or no
            // folder.
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                newFolderNameForm2 = newFolderNameForm2.fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
            }
        }
        
        Form<PaymentFolderForm> changeFolderNameForm2 = changeFolderNameForm;
        
        if (changeFolderNameForm2 == null) {
            changeFolderNameForm2 = formFactory.form(PaymentFolderForm.class);
            
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                changeFolderNameForm2 = changeFolderNameForm2.fill(new PaymentFolderForm(
                        paymentFolder.getName(), paymentFolder.getTenant().getId(), paymentFolder.getId().intValue()));
            }
        }
        
        Form<MovePaymentToFolderForm> moveToFolderForm2 = moveToFolderForm;
        
        if (moveToFolderForm2 == null) {
            final MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
            moveToFolderFormValues.paymentContextType = PaymentContextType.PERIODIC_PAYMENT;
            
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                moveToFolderFormValues.folderId = paymentFolder.getId();
            }
            
            moveToFolderForm2 = formFactory.form(MovePaymentToFolderForm.class).fill(moveToFolderFormValues);
        }
        
        Form<DeleteFolderForm> deleteFolderForm2 = deleteFolderForm;
        
        if (deleteFolderForm2 == null) {
            final DeleteFolderForm deleteFolderFormValues = new DeleteFolderForm();
            
            if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
                deleteFolderFormValues.delete_folderId = paymentFolder.getId();
            }
            
            // The delete-folder dialog starts by keeping all payments of the folder.
            deleteFolderFormValues.policyForOpenPayments = "dontdelete";
            deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
            deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";
            deleteFolderForm2 = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormValues);
        }
        
        final List<PeriodicPayment> list;
        
        try {
            list = query.findList();
        } catch (final PersistenceException e) {
            // Load failures are handled centrally, with this overview as the route to return to.
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.PMT_PERIODIC, routes.PeriodicPayments.index(loadSelection));
        }

        return ok(periodicpayments.render(list, sorting, selection, paymentFolder, paymentFilterForm2, filter,
                moveToFolderForm2, newFolderNameForm2, changeFolderNameForm2, deleteFolderForm2, request, messagesApi.preferred(request)));
    }

    /**
     * The Action triggered by clicking on the new folder button.
     * @param request the current HTTP request.
     * @return the overview page.
     */
    public Result createNewFolder(final Http.Request request) {
        final Form<PaymentFolderForm> newFolderNameForm = Payments.createNewFolder(request, formFactory, messagesApi, Sorting.Table.PMT_PERIODIC);
        
        if (!newFolderNameForm.hasErrors()) {
            final Messages messages = messagesApi.preferred(request);
            final Map<String, String> flashMap = new HashMap<>();
            final String folderName = newFolderNameForm.get().name;
            // On success the flow redirects with a flash message. On errors the overview is
            // rendered with the bound form so its errors are shown.
            flashMap.put("success", messages.at("openpayments.folder.created", folderName));
            return redirect(routes.PeriodicPayments.index(false)).flashing(flashMap);
        }
        
        return index(request, null, false, newFolderNameForm, null, null, null);
    }
    
    /**
     * The Action triggered by clicking on the change folder name button (in change folder dialog).
     * @param request the current HTTP request.
     * @return the overview page.
     */
    public Result changeFolderName(final Http.Request request) {
        final Form<PaymentFolderForm> renameFolderNameForm = Payments.renameFolder(request, formFactory, messagesApi);
        
        if (!renameFolderNameForm.hasErrors()) {
            final Messages messages = messagesApi.preferred(request);
            final Map<String, String> flashMap = new HashMap<>();
            final String folderName = renameFolderNameForm.get().name;
            flashMap.put("success", messages.at("openpayments.folder.changedname", folderName));
            return redirect(routes.PeriodicPayments.index(false)).flashing(flashMap);
        }
        
        return index(request, null, false, null, renameFolderNameForm, null, null);
    }
    
    /**
     * The Action triggered by clicking on the move to folder button (in the move to folder dialog).
     * @param request the current HTTP request.
     * @return the overview page.
     */
    public Result moveToFolder(final Http.Request request) {
        final Map<String, String> flashMap = Payments.moveToFolder(request, formFactory, messagesApi, Sorting.Table.PMT_PERIODIC);
        // The selection is restored only when the move did not succeed, so the user can retry on
        // the same rows.
        return redirect(routes.PeriodicPayments.index(!Utils.hasSuccessFlash(flashMap))).flashing(flashMap);
    }
    
    /**
     * The Action triggered by clicking on the delete folder button (in the delete folder dialog).
     * @param request the current HTTP request.
     * @return the overview page.
     */
    public Result deleteFolder(final Http.Request request) {
        final Form<DeleteFolderForm> deleteFolderForm = Payments.deleteFolder(request, formFactory, messagesApi, Sorting.Table.PMT_PERIODIC);
        
        if (!deleteFolderForm.hasErrors()) {
            final Messages messages = messagesApi.preferred(request);
            final Map<String, String> flashMap = new HashMap<>();
            final String folderName = deleteFolderForm.get().folderName;
            flashMap.put("success", messages.at("openpayments.folder.deleted", folderName));
            return redirect(routes.PeriodicPayments.index(false)).flashing(flashMap);
        }
        
        return index(request, null, false, null, null, null, deleteFolderForm);
    }
    
    /**
     * Changes the current paging.
     * @param request the current HTTP request.
     * @param pageNumber the page number.
     * @param pageSize the page size.
     * @param folderId the currently selected folder ID. May be -1 if none is selected.
     * @return the action result.
     */
    public Result indexWithPage(final Http.Request request, final int pageNumber, final int pageSize, final int folderId) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_PERIODIC);
        sortingHandler.updatePage(pageNumber, pageSize);
        // The folder is stored as text. index and newPayment parse it back, where -1 means no
        // folder.
        sortingHandler.setProperty("folder", String.valueOf(folderId));
        return redirect(routes.PeriodicPayments.index(false));
    }
    
    /**
     * Sets a new sorting.
     * @param request the current HTTP request.
     * @param sort the column to sort.
     * @param ascending whether to sort ascending.
     * @return the action result.
     */
    public Result indexSort(final Http.Request request, final int sort, final boolean ascending) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.PMT_PERIODIC).updateSort(sort, ascending);
        return redirect(routes.PeriodicPayments.index(false));
    }
    
    /**
     * An action that renders a new form.
     * @param pmtTypeStr the payment type.
     * @return the action result.
     */
    public Result newPayment(final Http.Request request, final String pmtTypeStr) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        
        final PaymentTransferType.PmtType pmtType;
        
        try {
            pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
        } catch (final IllegalArgumentException e) {
            return redirect(routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }
        
        final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC);
        final int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));
        final Form<? extends PaymentForm> form;
        
        try {
            final boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            final PaymentFolder folder = Payments.getFolder(user, folderId);
            
            // The first matching type check wins, so the order of these checks decides which form
            // handles a type.
            if (SepaPaymentForm.isSepaPmtType(pmtType)) {
                final SepaPaymentForm sepaPaymentForm = new SepaPaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, user, folder, saveRecipient);
                sepaPaymentForm.setDefaultValues(pmtType);
                // New payments start with today as the execution date.
                sepaPaymentForm.executionDate = new Date();
                form = formFactory.form(SepaPaymentForm.class).fill(sepaPaymentForm);
            } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
                final DtazvPaymentForm dtazvPaymentForm = new DtazvPaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, folder, saveRecipient);
                // DTAZV payments start in euros.
                dtazvPaymentForm.currency = "EUR";
                dtazvPaymentForm.executionDate = new Date();
                form = formFactory.form(DtazvPaymentForm.class).fill(dtazvPaymentForm);
            } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
                form = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, folder, saveRecipient));
            } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
                form = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, user, folder, saveRecipient));
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
                form = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, user, folder, saveRecipient));
            } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                final AustrianForeignPaymentForm sepaPaymentForm = new AustrianForeignPaymentForm(PaymentContextType.PERIODIC_PAYMENT, pmtType, user, Payments.getFolder(user, folderId), saveRecipient);
                sepaPaymentForm.setDefaultValues(pmtType);
                sepaPaymentForm.executionDate = new Date();
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(sepaPaymentForm);
            } else {
                return redirect(routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to initialize new payment!", e);
            return redirect(routes.PeriodicPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
        }
        
        // Play's Form.get throws on a form with errors, so default settings are loaded only for an
        // error-free form.
        if (!form.hasErrors()) form.get().loadDefaultFormSettings(user);
        final Map<String, String> flashMap = new HashMap<>();
        return ok(newpayment.render(form, PaymentContextType.PERIODIC_PAYMENT, pmtType, flashMap, request, messages));
    }
    
    /**
     * The action called by the new payment form when the save button is pressed.
     * @param request the current HTTP request.
     * @param pmtTypeStr the payment type.
     * @param paymentContext the payment context.
     * @return the action result.
     */
    public Result saveNewPayment(final Http.Request request, final String pmtTypeStr, final String paymentContext) {
        // PaymentContextType.valueOf throws IllegalArgumentException for a context name that
        // matches no constant.
        return Payments.saveNewPayment(request, messagesApi, formFactory, PaymentContextType.valueOf(paymentContext), pmtTypeStr);
    }
    
    /**
     * Updates a specific payment from a form that was opened from the periodic payments overview page.
     * @param request the current HTTP request.
     * @param paymentId the ID of the payment.
     * @return the action result.
     */
    public Result update(final Http.Request request, final int paymentId) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final PeriodicPayment periodicPayment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
        
        // The permission query found nothing. An unrestricted lookup then tells a deleted payment
        // apart from one the user may not access.
        if (periodicPayment == null) {
            if (PeriodicPayment.findById(paymentId) == null) {
                return redirect(routes.PeriodicPayments.index(false))
                        .flashing("error", messages.at("editpayment.error.deleted"));
            } else {
                return redirect(routes.PeriodicPayments.index(false))
                        .flashing("error", messages.at("editpayment.error.nopermission"));
            }
        }
        
        final PaymentTransferType.PmtType pmtType = periodicPayment.getPmtType();
        Form<? extends PaymentForm> form;
        final PaymentForm paymentForm;
        
        if (SepaPaymentForm.isSepaPmtType(pmtType)) {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            final SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null) sepaPaymentForm.setDefaultValues(pmtType);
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
            final AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            
            if (sepaPaymentForm != null) {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            
            paymentForm = sepaPaymentForm;
        } else {
            form = null;
            paymentForm = null;
        }
        
        // A null form means the payment type matches no form class. A null payment form means the
        // bound form could not be read.
        if (form == null || paymentForm == null) {
            return redirect(routes.PeriodicPayments.index(false))
                    .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
        }
        
        final Map<String, String> flashMap = new HashMap<>();
        
        try {
            // updateVO and validation run only on a form without binding errors. Validation may
            // return a form with new errors, which the next check renders.
            if (!form.hasErrors()) {
                paymentForm.updateVO(PaymentContextType.PERIODIC_PAYMENT, paymentId, pmtType);
                form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
            }
            
            final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
            final Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
            final Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
            final Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
            final Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
            final Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
            final Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
            
            if (form.hasErrors()) {
                return ok(editpayment.render(form, PaymentContextType.PERIODIC_PAYMENT, paymentId, pmtType, paymentForm.getClass(),
                        null, periodicPayment.getFolder(), folderSelectForm, null,
                        deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm,
                        periodicParametersForm, generateForm, true, request, messages));
            } else {
                form.get().store(user, flashMap, messages);
                // After a successful store, any due executions of the saved payment are generated
                // at once and reported in the same flash map.
                checkToGenerateStoredPayment(user, form.get().getDatabaseId(), flashMap, messages);
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to update payment with ID " + paymentId + "!", e);
            return redirect(routes.PeriodicPayments.index(false))
                    .flashing("HTMLerror", messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
        }
        
        flashMap.put("success", messages.at("payment.modified"));
        // This runs after the save, so the success message is already in the flash map before any
        // permission notice is added.
        Payments.checkPermissionForModifiedPayment(PaymentContextType.PERIODIC_PAYMENT, user, form, flashMap, messages);
        
        return redirect(routes.PeriodicPayments.payment(paymentId)).flashing(flashMap);
    }
    
    /**
     * Shows a single periodic payment in read mode.
     * @param request the current HTTP request.
     * @param paymentId the ID of the payment.
     * @return the action result.
     */
    public Result payment(final Http.Request request, final int paymentId) {
        return paymentEditMode(request, paymentId, false);
    }
    
    /**
     * Shows a single periodic payment in edit mode.
     * @param request the current HTTP request.
     * @param paymentId the ID of the payment.
     * @return the action result.
     */
    public Result paymentEdit(final Http.Request request, final int paymentId) {
        return paymentEditMode(request, paymentId, true);
    }
    
    /**
     * Shows a single periodic payment.
     * @param request the current HTTP request.
     * @param paymentId the ID of the payment.
     * @param inEditMode true to open the payment in edit mode, false else.
     * @return the action result.
     */
    private Result paymentEditMode(final Http.Request request, final int paymentId, final boolean inEditMode) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final PeriodicPayment periodicPayment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
        
        // The permission query found nothing. An unrestricted lookup then tells a deleted payment
        // apart from one the user may not access.
        if (periodicPayment == null) {
            if (PeriodicPayment.findById(paymentId) == null) {
                return redirect(routes.PeriodicPayments.index(false))
                        .flashing("error", messages.at("editpayment.error.deleted"));
            } else {
                return redirect(routes.PeriodicPayments.index(false))
                        .flashing("error", messages.at("editpayment.error.nopermission"));
            }
        }
        
        final BankSettings originatorBank = periodicPayment.getAccount().getBank();
        final BankUser originatorAuthentication = BankUser.findBankUser(originatorBank, user);
        
        // A deactivated bank user may not open the payment. index(true) restores the stored
        // selection on the overview.
        if (BankUtils.isDeactivated(originatorAuthentication)) {
            return redirect(routes.PeriodicPayments.index(true))
                    .flashing("error", messages.at("payment.error.deactivated", 1));
        }
        
        final PaymentTransferType.PmtType pmtType = periodicPayment.getPmtType();
        final boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
        final Class<? extends PaymentForm> formClass;
        final Form<? extends PaymentForm> form;
        
        try {
            final boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            
            if (SepaPaymentForm.isSepaPmtType(pmtType)) {
                formClass = SepaPaymentForm.class;
                form = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(periodicPayment, true, allowRecipientRecording, saveRecipient));
            } else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
                formClass = DtazvPaymentForm.class;
                form = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(periodicPayment, allowRecipientRecording, saveRecipient));
            } else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
                formClass = Mt101PaymentForm.class;
                form = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(periodicPayment, allowRecipientRecording, saveRecipient));
            } else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
                formClass = PostbarPaymentForm.class;
                form = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(periodicPayment, true, allowRecipientRecording, saveRecipient));
            } else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
                formClass = TaxOfficePaymentForm.class;
                form = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(periodicPayment, true, allowRecipientRecording, saveRecipient));
            } else if (AustrianForeignPaymentForm.isATXPmtType(pmtType)) {
                formClass = AustrianForeignPaymentForm.class;
                form = formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(periodicPayment, true, allowRecipientRecording, saveRecipient));
            } else {
                formClass = null;
                form = null;
            }
        } catch (final PaymentException e) {
            BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", e);
            
            return redirect(routes.PeriodicPayments.index(false)).flashing("HTMLerror",
                    messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }
        
        final Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        final Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        final Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
        final Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        final Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        final Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        final Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
        
        return ok(editpayment.render(form, PaymentContextType.PERIODIC_PAYMENT, paymentId, pmtType, formClass,
                null, periodicPayment.getFolder(), folderSelectForm, null,
                deleteFolderForm, newFolderForm, changeFolderNameForm,
                paymentTemplateForm, periodicParametersForm, generateForm, inEditMode, request, messages));
    }
    
    /**
     * Updates based on the current settings the first execution date, the next execution date, and the last execution date.
     * @param firstExecution the first execution date.
     * @param previousExecution the previous execution date.
     * @param nextExecution the next execution date.
     * @param executionIntervalString the execution interval as string.
     * @param executionCount the amount of times the periodic payment should be executed.
     * @param calculateNextExecutionDate false to keep the current next execution date, true to calculate one based on the previous execution date.
     * @return the action result. May be NotFound on any error. Else a text with the execution dates, separated by tabs.
     */
    public Result findPeriods(
            final Http.Request request,
            final String firstExecution,
            final String previousExecution,
            final String nextExecution,
            final String executionIntervalString,
            final Integer executionCount,
            final boolean calculateNextExecutionDate) {
        // Every invalid or missing input yields 404 with no body. The client receives no reason
        // for the failure.
        if (firstExecution == null || firstExecution.isEmpty() || executionIntervalString == null || executionIntervalString.isEmpty() || executionCount == null) {
            return notFound();
        }
        
        final Messages messages = messagesApi.preferred(request);
        final PeriodicPayment periodicPayment = new PeriodicPayment();
        final DateFormatter dateFormatter = new DateFormatter();
        
        Date date;
        
        try {
            // A null result from the parser leaves the date unset instead of failing.
            date = dateFormatter.parse(firstExecution, messages.lang().locale());
            
            if (date != null) {
                periodicPayment.setFirstExecutionDate(new java.sql.Date(date.getTime()));
            }
        } catch (final ParseException e) {
            return notFound();
        }
        
        if (previousExecution != null && !previousExecution.isEmpty()) {
            try {
                date = dateFormatter.parse(previousExecution, messages.lang().locale());
                
                if (date != null) {
                    periodicPayment.setPreviousExecutionDate(new java.sql.Date(date.getTime()));
                }
            } catch (final ParseException e) {
                return notFound();
            }
        }
        
        if (nextExecution != null && !nextExecution.isEmpty()) {
            try {
                date = dateFormatter.parse(nextExecution, messages.lang().locale());
                
                if (date != null) {
                    periodicPayment.setNextExecutionDate(new java.sql.Date(date.getTime()));
                }
            } catch (final ParseException e) {
                return notFound();
            }
        }
        
        // The interval must match an enum constant name exactly, including case.
        for (final PeriodicPayment.ExecutionInterval interval : PeriodicPayment.ExecutionInterval.values()) {
            if (interval.name().equals(executionIntervalString)) {
                periodicPayment.setExecutionInterval(interval);
                break;
            }
        }
        
        if (periodicPayment.getExecutionInterval() == null) {
            return notFound();
        }
        
        final ScheduleHandler scheduleHandler = new ScheduleHandler(periodicPayment);
        scheduleHandler.calculateFirstExecutionDate(executionCount);
        
        if (calculateNextExecutionDate) {
            // The reference point is the start of yesterday, at midnight in the server's default
            // time zone and calendar. The next execution date is computed relative to that point.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            scheduleHandler.calculateNextExecutionDate(cal.getTime());
        }
        
        // A count of zero or less leaves the last execution date unset, so the last field is
        // missing from the response.
        if (executionCount > 0) {
            scheduleHandler.calculateLastExecutionDate(executionCount);
        }
        
        // The response is "first TAB next TAB last", with missing parts left out. Without a next
        // date the text is "first TAB last", so the client cannot tell the fields apart by
        // position alone. Without a last date the text ends with a tab.
        final StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(dateFormatter.print(periodicPayment.getFirstExecutionDate(), messages.lang().locale())).append('\t');
        
        if (periodicPayment.getNextExecutionDate() != null) {
            resultBuilder.append(dateFormatter.print(periodicPayment.getNextExecutionDate(), messages.lang().locale())).append('\t');
        }
        
        if (periodicPayment.getLastExecutionDate() != null) {
            resultBuilder.append(dateFormatter.print(periodicPayment.getLastExecutionDate(), messages.lang().locale()));
        }
        
        return ok(resultBuilder.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * The action triggered by clicking on the generate now button in the payments overview. Executes a periodic payment immediately.
     * @param request the current HTTP request.
     * @return the redirection to the overview.
     */
    public CompletionStage<Result> generateNow(final Http.Request request) {
        return generatePaymentsNow(request, null);
    }
    
    /**
     * The action triggered by clicking on the generate now button in a periodic payment. Executes a periodic payment immediately.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment.
     * @return the redirection to the payment.
     */
    public CompletionStage<Result> generatePaymentNow(final Http.Request request, final Integer id) {
        return generatePaymentsNow(request, id);
    }
    
    /**
     * Generates an open payment based on a periodic payment immediately.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment or null to get the IDs from the current HTTP request.
     * @return the redirection to the payment or the overview.
     */
    public CompletionStage<Result> generatePaymentsNow(final Http.Request request, final Integer id) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        
        final String ids;
        final Call redirectTo;
        
        if (id != null) {
            ids = id.toString();
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            // The form is bound and the IDs read on the request thread, before the asynchronous
            // part starts.
            final Form<SimpleTextForm> idsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            ids = idsForm.get().text;
            redirectTo = routes.PeriodicPayments.index(false);
        }
        
        // The work runs on the injected class-loader execution context, so code inside the lambda
        // sees the application's class loader.
        return CompletableFuture.supplyAsync(() -> {
            final Map<String, String> flashMap = new HashMap<>();
            final List<Integer> toGenerateIds = GeneralUtils.getSelectionIds(ids);
            final List<PeriodicPayment> selectedPayments;
            
            // An empty selection skips the query instead of building an "in" clause with an empty
            // list.
            if (toGenerateIds.isEmpty()) {
                selectedPayments = new ArrayList<>();
            } else {
                selectedPayments = getQueryCheckPermission(user).where().in("id", toGenerateIds).findList();
            }

            // Payments whose bank user is deactivated are skipped. The number skipped is reported
            // as a warning below.
            final List<PeriodicPayment> toGenerate = selectedPayments.stream().filter(p -> !BankUser.findBankUser(p.getBank(), user).isDeactivated()).toList();
            
            if (selectedPayments.size() > toGenerate.size()) {
                Utils.addToFlash(flashMap, "warning", messages.at("payment.error.deactivated", selectedPayments.size() - toGenerate.size()));
            }

            int counter = 0;

            // All generated payments share one transaction. If any payment fails, the method
            // returns before commit and try-with-resources closes the transaction uncommitted, so
            // payments generated earlier in the same batch are rolled back too. The
            // deactivated-account warning is still flashed.
            try (final Transaction t = DB.beginTransaction()) {
                final List<Throwable> caught = new ArrayList<>();
                final PeriodicPaymentExecutionRunnerImpl runner = new PeriodicPaymentExecutionRunnerImpl(user, caught::add);
                // One timestamp is taken for the whole batch, so all payments generated now share
                // the same execution date.
                final Date now = new Date();
                Date executionDate;
                
                for (final PeriodicPayment periodicPayment : toGenerate) {
                    // A previous execution date in the future is used as execution date instead of now.
                    if (periodicPayment.getPreviousExecutionDate() != null && periodicPayment.getPreviousExecutionDate().after(now)) {
                        executionDate = periodicPayment.getPreviousExecutionDate();
                    } else {
                        executionDate = now;
                    }
                    
                    runner.generatePayment(periodicPayment, executionDate);
                    
                    if (!caught.isEmpty()) {
                        Utils.addToFlash(flashMap, "HTMLerror",
                                messages.at("periodicpayments.generatefailed", Utils.getLocalizedMessage(caught.getFirst(), messages)));
                        return redirect(redirectTo).flashing(flashMap);
                    }
                    
                    ++counter;
                }
                
                t.commit();
            }
            
            final String flashKey;
            
            // A count of zero, for example when every selected payment was skipped, is flashed as
            // an error.
            if (counter == 0) {
                flashKey = "error";
            } else {
                flashKey = "success";
            }
            
            Utils.addToFlash(flashMap, flashKey, messages.at("payment.open.created", counter));
            
            return redirect(redirectTo).flashing(flashMap);
        }, executionContext.current());
    }
    
    /**
     * The action triggered by clicking on the save button in the payments overview. Saves selected periodic payments.
     * @param request the current HTTP request.
     * @return the save file or a redirection to the overview.
     */
    public CompletionStage<Result> savePayments(final Http.Request request) {
        return savePeriodicPayments(request, null);
    }
    
    /**
     * The action triggered by clicking on the save button in a periodic payment. Saves the periodic payment.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment.
     * @return the save file or a redirection to the payment.
     */
    public CompletionStage<Result> savePayment(final Http.Request request, final Integer id) {
        return savePeriodicPayments(request, id);
    }
    
    /**
     * Saves periodic payments into a file.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment or null to get the IDs from the current HTTP request.
     * @return the save file or a redirection to the payment or the overview.
     */
    public CompletionStage<Result> savePeriodicPayments(final Http.Request request, final Integer id) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final String ids;
        final Call redirectTo;
        
        if (id != null) {
            ids = id.toString();
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            final Form<SimpleTextForm> idsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            ids = idsForm.get().text;
            redirectTo = routes.PeriodicPayments.index(false);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            List<PeriodicPayment> toSave;
            final List<Integer> toSaveIds = GeneralUtils.getSelectionIds(ids);
            
            if (toSaveIds.isEmpty()) {
                toSave = new ArrayList<>();
            } else {
                toSave = getQueryCheckPermission(user).where().in("id", toSaveIds).findList();
            }
            
            if (toSave == null) {
                return redirect(redirectTo).flashing("error", messages.at("payment.error.nopaymentsselected"));
            } else if (toSave.isEmpty()) {
                return redirect(redirectTo).flashing("error", messages.at("payment.save.nopaymentfile"));
            }
            
            try {
                // The file name carries the server's current date as yyMMdd.
                final String fileName = "Bl_PeriodicPayments_" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".zip";
                final File exportFile = Util.createTempFile(fileName, ".tmp", true);
                new PeriodicPaymentFileExport().exportPayments(toSave, exportFile, false);
                
                return GeneralUtils.supplyWorkspaceFile(exportFile, false, true)
                        .as("application/zip")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
            } catch (final IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to save periodic payment!", e);
                return redirect(redirectTo).flashing("error", messages.at("payment.save.nopaymentfile"));
            }
        }, executionContext.current());
    }
    
    /**
     * The action triggered by clicking on the delete button in the payments overview. Deletes selected periodic payments.
     * @param request the current HTTP request.
     * @return the redirection to the overview.
     */
    public Result delete(final Http.Request request) {
        return deletePayments(request, null);
    }
    
    /**
     * The action triggered by clicking on the delete button in a periodic payment. Deletes the periodic payment.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment.
     * @return the redirection to the overview.
     */
    public Result deletePayment(final Http.Request request, final Integer id) {
        return deletePayments(request, id);
    }
    
    /**
     * Deletes periodic payments.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment or null to get the IDs from the current HTTP request.
     * @return the redirection to the overview.
     */
    public Result deletePayments(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final List<Integer> paymentIds;
        
        if (id != null) {
            paymentIds = Collections.singletonList(id);
        } else {
            final Form<SimpleTextForm> idsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            final String ids = idsForm.get().text;
            paymentIds = GeneralUtils.getSelectionIds(ids);
        }
        
        final String flashKey;
        final String flashMessage;
        
        if (!paymentIds.isEmpty()) {
            final User user = User.getUser(request.attrs().get(Security.USERNAME));
            final Query<PeriodicPayment> query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
            // Only IDs are needed, so the ordering from getQueryCheckPermission is removed and the
            // ID query carries no order clause.
            query.order().clear();
            
            // findIds runs through the permission query, so requested IDs the user may not access
            // are dropped without notice. The count shown in the flash covers only the IDs
            // actually deleted.
            final List<Object> idsToDelete = query.findIds();
            
            // Deletions are logged before DB.deleteAll, because the rows can no longer be loaded
            // for the log entry once they are gone.
            for (final PeriodicPayment paymentToDelete : DB.find(PeriodicPayment.class).where().in("id", idsToDelete).findList()) Logger.logPeriodicPaymentDeleted(user, paymentToDelete);
            
            DB.deleteAll(PeriodicPayment.class, idsToDelete);
            
            if (idsToDelete.isEmpty()) {
                flashKey = "warning";
            } else {
                flashKey = "success";
            }
            
            flashMessage = messages.at("payment.deletedpayments", idsToDelete.size());
        } else {
            flashKey = "error";
            flashMessage = messages.at("payment.error.nopaymentsselected");
        }
        
        return redirect(routes.PeriodicPayments.index(false)).flashing(flashKey, flashMessage);
    }
    
    /**
     * The action triggered by clicking on the duplicate button in the payments overview. Duplicates selected periodic payments.
     * @param request the current HTTP request.
     * @return the redirection to the overview.
     */
    public Result duplicate(final Http.Request request) {
        return duplicatePayments(request, null);
    }
    
    /**
     * The action triggered by clicking on the duplicate button in a periodic payment. Duplicates periodic payment.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment.
     * @return the redirection to the payment.
     */
    public Result duplicatePayment(final Http.Request request, final Integer id) {
        return duplicatePayments(request, id);
    }
    
    /**
     * Duplicates periodic payments.
     * @param request the current HTTP request.
     * @param id the ID of the periodic payment or null to get the IDs from the current HTTP request.
     * @return the redirection to the payment or the overview.
     */
    public Result duplicatePayments(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);
        final List<Integer> idsToCopy;
        final Call redirectTo;
        
        if (id != null) {
            idsToCopy = Collections.singletonList(id);
            redirectTo = routes.PeriodicPayments.payment(id);
        } else {
            final Form<SimpleTextForm> idsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            final String ids = idsForm.get().text;
            idsToCopy = GeneralUtils.getSelectionIds(ids);
            redirectTo = routes.PeriodicPayments.index(false);
        }
        
        final String flashKey;
        final String flashMessage;
        
        if (!idsToCopy.isEmpty()) {
            final User user = User.getUser(request.attrs().get(Security.USERNAME));
            final List<PeriodicPayment> toCopy = getQueryCheckPermission(user).where().in("id", idsToCopy).findList();
            int counter = 0;
            
            if (!toCopy.isEmpty()) {
                try (final Transaction t = DB.beginTransaction()) {
                    // Each payment is copied field by field into a new object. The ID is not set,
                    // so save inserts a new row. The schedule dates are copied, so the copy starts
                    // with the same execution schedule.
                    for (final PeriodicPayment periodicPayment : toCopy) {
                        // Copy the payment field by field into a new object.
                        final PeriodicPayment newPayment = new PeriodicPayment();
                        newPayment.setBank(periodicPayment.getBank());
                        newPayment.setAccount(periodicPayment.getAccount());
                        newPayment.setOrderType(periodicPayment.getOrderType());
                        newPayment.setFileType(periodicPayment.getFileTypeOrBTF());
                        newPayment.setPmtType(periodicPayment.getPmtType());
                        newPayment.setCredit(periodicPayment.isCredit());
                        newPayment.setUrgent(periodicPayment.isUrgent());
                        newPayment.setRecipient(periodicPayment.getRecipient());
                        newPayment.setRecipientAccount(periodicPayment.getRecipientAccount());
                        newPayment.setAmount(periodicPayment.getAmount());
                        newPayment.setAmountCurrency(periodicPayment.getAmountCurrency());
                        newPayment.setPurpose(periodicPayment.getPurpose());
                        newPayment.setExecutionInterval(periodicPayment.getExecutionInterval());
                        newPayment.setFirstExecutionDate(periodicPayment.getFirstExecutionDate());
                        newPayment.setLastExecutionDate(periodicPayment.getLastExecutionDate());
                        newPayment.setPreviousExecutionDate(periodicPayment.getPreviousExecutionDate());
                        newPayment.setNextExecutionDate(periodicPayment.getNextExecutionDate());
                        newPayment.setPaymentData(periodicPayment.getPaymentData());
                        newPayment.setGenericPurpose(periodicPayment.getGenericPurpose());
                        newPayment.setFolder(periodicPayment.getFolder());
                        newPayment.setSalaryPayment(periodicPayment.getSalaryPayment());
                        newPayment.setOriginator(periodicPayment.getOriginator());
                        newPayment.save(user, false);
                        Logger.logPeriodicPaymentCreated(user, newPayment);
                        ++counter;
                    }

                    // All copies are committed together. If an exception escapes the loop, the
                    // uncommitted transaction is closed and no copy is kept.
                    t.commit();
                }
            }
            
            // This is a warning rather than an error: the user did select payments, but none of
            // them were accessible for copying.
            if (counter == 0) {
                flashKey = "warning";
            } else {
                flashKey = "success";
            }
            
            flashMessage = messages.at("payment.duplicated", counter);
        } else {
            flashKey = "error";
            flashMessage = messages.at("payment.error.nopaymentsselected");
        }
        
        return redirect(redirectTo).flashing(flashKey, flashMessage);
    }
    
    /**
     * Prints payments overview.
     * @param request the current HTTP request.
     * @return the printed payment file or a redirection to the overview.
     */
    public CompletionStage<Result> printOverview(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final Form<SimpleTextForm> paymentIdsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        final String ids = paymentIdsForm.get().text;
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                final List<PeriodicPayment> toPrint;
                
                // With no IDs at all, the whole overview is printed, with the active filter if
                // there is one but across all folders. IDs that are present but yield no valid
                // selection are reported as an error instead.
                if (ids != null && !ids.isEmpty()) {
                    final List<Integer> idsToPrint = GeneralUtils.getSelectionIds(ids);
                    
                    if (idsToPrint.isEmpty()) {
                        return redirect(routes.PeriodicPayments.index(false)).flashing("error", messages.at("payment.error.nopaymentsselected"));
                    } else {
                        toPrint = getQueryCheckPermission(user).where().in("id", idsToPrint).findList();
                    }
                } else if (!filter.isPeriodicPaymentsFilterActive()) {
                    toPrint = getDefaultQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC), null, null).findList();
                } else {
                    toPrint = getDefaultQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC), null, filter).findList();
                }
                
                final File file = new PeriodicPaymentsTableOverviewPrinter(user, messages.lang().toLocale(), BLLoggerPlay.getLogger(), GeneralUtils.printLogo(user)) {
                    private Integer lastPaymentId;
                    private PaymentHandler<?> paymentHandler;
                    
                    @Override
                    protected String getOrderState(final PeriodicPayment payment) {
                        return null;
                    }
                    
                    @Override
                    protected boolean isSalaryPayment(final PeriodicPayment payment) {
                        final PaymentHandler<?> handler = getPaymentData(payment);
                        
                        if (handler != null) {
                            return handler.isSalaryPayment();
                        } else {
                            return false;
                        }
                    }
                    
                    @Override
                    protected String getRecipientAccountRepresentation(final PeriodicPayment payment) {
                        final PaymentHandler<?> handler = getPaymentData(payment);
                        
                        if (handler != null) {
                            return handler.getRecipientAccount();
                        } else {
                            return "";
                        }
                    }
                    
                    private PaymentHandler<?> getPaymentData(final PeriodicPayment payment) {
                        // This caches the handler of the last payment seen, so consecutive calls
                        // for the same row parse the payment data only once. If loading fails, the
                        // cache is reset and the callers fall back to false or an empty string.
                        if (paymentHandler == null || !payment.getId().equals(lastPaymentId)) {
                            try {
                                paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
                                lastPaymentId = payment.getId();
                            } catch (final PaymentException e) {
                                BLLoggerPlay.error("Failed to load payment handler for periodic payment " + payment.getId(), e);
                                paymentHandler = null;
                                lastPaymentId = null;
                            }
                        }
                        
                        return paymentHandler;
                    }
                }.print(toPrint);
                
                return GeneralUtils.supplyWorkspaceFile(file, true, true)
                        .as("application/pdf")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
            } catch (final GeneralSecurityException | PDFException | IOException e) {
                BLLoggerPlay.error("Failed to print periodic payments overview to PDF file!", e);
                return redirect(routes.PeriodicPayments.index(false)).flashing("HTMLerror",
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }
    
    /**
     * Exports payments overview to a CSV file.
     * @param request the current HTTP request.
     * @return the exported CSV file or a redirection to the overview.
     */
    public CompletionStage<Result> exportOverview(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Form<SimpleTextForm> paymentIdsForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        final String ids = paymentIdsForm.get().text;
        final Messages messages = messagesApi.preferred(request);
        final PaymentFilter filter = PaymentFilter.getFilter(user);
        // Column 7 is the account IBAN column (see getDefaultQuery). The CSV includes IBANs only
        // when the user currently displays that column.
        final boolean includeIban = new SortingHandler(user, Sorting.Table.PMT_PERIODIC).isColumnDisplayed(7);
        
        return CompletableFuture.supplyAsync(() -> {
            final List<PeriodicPayment> toExport;
            
            // With no IDs at all, the whole overview is exported, with the active filter if there
            // is one but across all folders. IDs that are present but yield no valid selection are
            // reported as an error instead.
            if (ids != null && !ids.isEmpty()) {
                final List<Integer> idsToExport = GeneralUtils.getSelectionIds(ids);
                
                if (idsToExport.isEmpty()) {
                    return redirect(routes.PeriodicPayments.index(false))
                            .flashing("error", messages.at("payment.error.nopaymentsselected"));
                } else {
                    toExport = getQueryCheckPermission(user).where().in("id", idsToExport).findList();
                }
            } else if (!filter.isPeriodicPaymentsFilterActive()) {
                toExport = getDefaultQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC), null, null).findList();
            } else {
                toExport = getDefaultQuery(user, Sorting.getSorting(user, Sorting.Table.PMT_PERIODIC), null, filter).findList();
            }
            
            try {
                final String fileName = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.periodicPayments") + ".csv";
                final File tmpFile = Util.createTempFile(fileName, ".tmp", true);
                
                // The output stream is closed by the try block before the file is handed to the
                // response, so the encrypted file is complete when served.
                try (final CountingFilterOutputStream outputStream = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(tmpFile))) {
                    new PeriodicPaymentTableCsvExport(messages.lang().toLocale(), Util.displayOpenSalaries(user), includeIban) {
                        private Integer lastPaymentId;
                        private PaymentHandler<?> paymentHandler;
                        
                        protected boolean isSalaryPayment(final PeriodicPayment payment) {
                            final PaymentHandler<?> handler = getPaymentData(payment);
                            
                            if (handler != null) {
                                return handler.isSalaryPayment();
                            } else {
                                return false;
                            }
                        }
                        
                        protected String getPaymentTypeDescription(final PeriodicPayment payment) {
                            return PaymentTypeUtil.getUniquePaymentName(
                                    messages.lang().toLocale(),
                                    payment.getPmtType(),
                                    Branding.getBranding().useNewATXWording());
                        }
                        
                        private PaymentHandler<?> getPaymentData(final PeriodicPayment payment) {
                            // This caches the handler of the last payment seen, so consecutive
                            // calls for the same row parse the payment data only once. If loading
                            // fails, the cache is reset and the caller falls back to false.
                            if (paymentHandler == null || !payment.getId().equals(lastPaymentId)) {
                                try {
                                    paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
                                    lastPaymentId = payment.getId();
                                } catch (final PaymentException e) {
                                    BLLoggerPlay.error("Failed to load payment handler for periodic payment " + payment.getId(), e);
                                    paymentHandler = null;
                                    lastPaymentId = null;
                                }
                            }
                            
                            return paymentHandler;
                        }
                    }.write(outputStream, toExport);
                }
                
                return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
                        .as("text/comma-separated-values")
                        .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
            } catch (final IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to export open payments overview to CSV file!", e);
                return redirect(routes.PeriodicPayments.index(false)).flashing("HTMLerror",
                        messages.at("payment.error.failedtoexport", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }

    /**
     * Returns sorted query for first-time display of table.
     * @param user the current user.
     * @param sorting the sort parameters.
     * @param paymentFolder the payment folder.
     * @param filter the filter to use.
     * @return the query for payments that have been taken over by the user. Sorted according to parameters.
     */
    private Query<PeriodicPayment> getDefaultQuery(final User user, final Sorting sorting, final PaymentFolder paymentFolder, final PaymentFilter filter) {
        final Query<PeriodicPayment> query = getQueryCheckPermission(user, paymentFolder);
        
        if (filter != null && filter.isPeriodicPaymentsFilterActive() && filter.getPeriodicExpression() != null) {
            query.where(filter.getPeriodicExpression());
        }
        
        // With no stored column, the sort defaults to column 0 (account name) ascending. The
        // passed Sorting object is changed in place, so callers see these defaults.
        if (sorting.getSortingColumn() == null) {
            sorting.setSortingColumn(0);
            sorting.setSortAscending(true);
        }
        
        final int sortingColumn = sorting.getSortingColumn();
        final String columnName;
        
        // These are the overview's column numbers, not positions in this chain. 12 and 13 sit next
        // to the columns they relate to, and 7 is the IBAN column that exportOverview also checks.
        // Any other number is logged, and the query is then ordered only by ID.
        if (sortingColumn == 0) {
            columnName = "account.name";
        } else if (sortingColumn == 1) {
            columnName = "pmtType";
        } else if (sortingColumn == 2) {
            columnName = "recipient";
        } else if (sortingColumn == 12) {
            columnName = "recipientAccount";
        } else if (sortingColumn == 3) {
            columnName = "amount";
        } else if (sortingColumn == 4) {
            columnName = "purpose";
        } else if (sortingColumn == 13) {
            columnName = "purposeReference";
        } else if (sortingColumn == 5) {
            columnName = "lastExecutionDate";
        } else if (sortingColumn == 6) {
            columnName = "nextExecutionDate";
        } else if (sortingColumn == 7) {
            columnName = "account.iban";
        } else if (sortingColumn == 8) {
            columnName = "folder.name";
        } else if (sortingColumn == 9) {
            columnName = "created_user_id";
        } else if (sortingColumn == 10) {
            columnName = "exec_ival";
        } else if (sortingColumn == 11) {
            columnName = "originator";
        } else {
            columnName = null;
            BLLoggerPlay.warning("User " + user.getName() + " (" + user.getId() + ") tried to sort periodic payments by unknown column with ID " + sortingColumn + "!");
        }
        
        if (columnName != null) {
            if (sorting.isSortAscending()) {
                query.orderBy(columnName);
            } else {
                query.orderBy(columnName + " DESC");
            }
        }
        
        // The ID runs as a final descending order after the user's column, so rows with equal sort
        // values keep a stable order across pages.
        query.orderBy().desc("id");
        return query;
    }

    /**
     * Generates open payments for a stored periodic payment if it is due and reports the outcome in the flash map.
     * @param user the current user.
     * @param databaseId the ID of the periodic payment. May be null.
     * @param flashMap the flash map to add messages to.
     * @param messages the messages.
     */
    public static void checkToGenerateStoredPayment(
		    final User user, final Integer databaseId, final Map<String, String> flashMap, final Messages messages) {
		// A null or negative ID means there is no stored payment, so nothing is generated.
		if (databaseId == null || databaseId < 0) return;
		
		final PeriodicPayment periodicPaymentVO = getQueryCheckPermission(user).where().eq("id", databaseId).findOne();
		
		if (periodicPaymentVO == null) return;
		
		final List<Throwable> caught = new ArrayList<>();
		final PeriodicPaymentExecutionRunnerImpl runner = new PeriodicPaymentExecutionRunnerImpl(user, caught::add);
		// Errors are collected through the callback rather than thrown. Only the first one is
		// shown, and it replaces any earlier "HTMLerror" entry in the flash map.
		final int count;
		try (Transaction t = DB.beginTransaction()) {
			count = runner.generatePayment(periodicPaymentVO);
			if (caught.isEmpty()) {
				t.commit();
			}
		}
	
		if (!caught.isEmpty()) {
		    flashMap.put("HTMLerror", messages.at("periodicpayments.generatefailed", Utils.getLocalizedMessage(caught.getFirst(), messages)));
		} else if (count > 0) {
		    flashMap.put("info", messages.at("payment.open.created", count));
		}
    }
}
