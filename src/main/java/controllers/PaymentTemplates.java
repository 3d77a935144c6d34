/*
 * Serves the web pages and actions for payment templates: an overview listed by folder with
 * sorting, paging and an optional filter, a page to view or edit one template, and creation of new
 * templates. It also deletes, duplicates or generates payments from selected templates. Every
 * lookup of templates goes through getQueryCheckPermission, so lists, details, updates, deletes
 * and duplicates see only templates the logged-in user may access. Per-user table state lives in
 * SortingHandler properties: sort column, page, current folder and a saved selection. The sort and
 * page routes write that state and index reads it back. Actions that change data redirect with
 * flash messages, while form errors re-render the page with the failed form, and generating and
 * duplicating run as CompletableFuture tasks on the injected execution context.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.core.PreferenceConstants;

import io.ebean.Query;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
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
import views.html.payments.paymenttemplates;

/**
 * Play controller for the payment template screens; the class-level annotation makes every action
 * require a user accepted by AuthenticatorFor.Payment, and each action loads that user from the
 * Security.USERNAME request attribute.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class PaymentTemplates extends Controller
{
    // Dependency injection
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    /**
     * Executor context handed to CompletableFuture.supplyAsync in generatePayments and
     * duplicatePayments, so their work runs as tasks on this context rather than inline in the
     * action.
     */
    private final ClassLoaderExecutionContext executionContext;
 
    
    // Public static methods
    
    public static Query<PaymentTemplate> getQueryCheckPermission(User loggedInUser)
    {
        // Overload with no folder restriction and no filter; the detail, update, delete, duplicate
        // and amount-check paths use it and then narrow by template ID.
        return getQueryCheckPermission(loggedInUser, null, null);
    }
    
    /**
     * Builds the permission-limited template query: default order by name, narrowed by
     * PaymentUtils to the template context, the given folder and the user's visibility
     * preferences, and then optionally by the stored template filter.
     */
    public static Query<PaymentTemplate> getQueryCheckPermission(User loggedInUser, PaymentFolder selectFolder,
            PaymentFilter paymentsFilter)
    {
        // The store is bound to the payments application and to this user, so the
        // display-only-with-permission flag read below is a per-user preference.
        DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS,
                loggedInUser);
        // This name ordering is only the default; index replaces it with the user's chosen sort
        // column.
        Query<PaymentTemplate> query = DB.find(PaymentTemplate.class).orderBy("name");
        // Permission, folder and visibility restrictions are applied before any filter, so the
        // filter can only narrow the permitted set further.
        PaymentUtils.setupPaymentQuery(query, PaymentContextType.PAYMENT_TEMPLATE, loggedInUser, selectFolder,
                preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
                !Util.displayOpenSalaries(loggedInUser), null);
        // The filter expression is added only if a filter object exists, its template flag is on
        // and it yields an expression; a null expression leaves the query unfiltered even with the
        // flag set.
        if (paymentsFilter != null && paymentsFilter.isPaymentsTemplateFilterActive()
                && (paymentsFilter.getTemplateExpression() != null))
        {
            query.where(paymentsFilter.getTemplateExpression());
        }
        return query;
    }
    
    /**
     * Packs localized texts, the sum-formatting URL and per-template amount data into one JSON
     * object for the page's script, and returns it Base64 encoded so it can be embedded as a plain
     * string.
     */
    public static String loadJsParameters(List<PaymentTemplate> payments, Messages messages)
    {
        // Prepare messages and data for JavaScript
        ObjectNode resultJson = Json.newObject();
        // Each message here is formatted once with 1 and once with 999 and stored under the keys
        // 'single' and 'multiple' of its own sub-object.
        ObjectNode node = resultJson.putObject("deleteMessage");
        node.put("single", messages.at("paymenttemplates.delete.title", 1));
        node.put("multiple", messages.at("paymenttemplates.delete.title", 999));
        node = resultJson.putObject("selectFolderMessage");
        node.put("single", messages.at("paymenttemplates.generate.selectfolder", 1));
        node.put("multiple", messages.at("paymenttemplates.generate.selectfolder", 999));
        node = resultJson.putObject("deleteQuestionMessage");
        node.put("single", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.confirmDeleteTemplates", 1));
        node.put("multiple", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.confirmDeleteTemplates", 999));
        // The literal text AMOUNT is passed in the amount position of this message.
        resultJson.put("selectInfoMessage", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.totalAmountInfo", 999, "AMOUNT"));
        resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());
        // paymentInfos is written only for a non-empty list; for null or empty input the key is
        // absent rather than an empty array.
        if ((payments != null) && !payments.isEmpty())
        {
            ArrayNode paymentsNode = resultJson.putArray("paymentInfos");
            for (PaymentTemplate payment: payments)
            {
                node = paymentsNode.addObject();
                node.put("id", payment.getId());
                node.put("amount", payment.getAmount());
                node.put("currency", payment.getAmountCurrency());
                // modifyamount is false only for Austrian tax payment templates, as decided by
                // canAmountBeChanged.
                node.put("modifyamount", canAmountBeChanged(payment));
            }
        }
        // Json.asciiStringify escapes non-ASCII characters, so encoding the string as US-ASCII
        // loses nothing before the Base64 step.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    
    
    // Constructors
    
    @Inject
    public PaymentTemplates(FormFactory formFactory, MessagesApi messagesApi,
            ClassLoaderExecutionContext executionContext)
    {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }
    
    
    // Routes

    public Result createNewFolder(Http.Request request)
    {
        // The shared Payments helper does the binding and folder work for the template table; only
        // the errors on the returned form decide the response here.
        Form<PaymentFolderForm> newFolderNameForm = Payments.createNewFolder(
                request, formFactory, messagesApi, Sorting.Table.PMT_TEMPLATE);
        if (!newFolderNameForm.hasErrors())
        {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = newFolderNameForm.get().name;
            flashMap.put("success", messages.at("openpayments.folder.created", folderName));
            // Success follows Post/Redirect/Get: the flash message survives the redirect, and
            // index is called without restoring the saved selection.
            return redirect(routes.PaymentTemplates.index(false)).flashing(flashMap);
        }
        // On errors the overview is rendered directly with the failed form in the new-folder slot,
        // so its messages and input are shown; index builds defaults for every other null slot.
        return index(request, null, false, newFolderNameForm, null, null, null);
    }

    public Result changeFolderName(Http.Request request)
    {
        Form<PaymentFolderForm> renameFolderNameForm = Payments.renameFolder(
                request, formFactory, messagesApi);
        if (!renameFolderNameForm.hasErrors())
        {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = renameFolderNameForm.get().name;
            flashMap.put("success", messages.at("openpayments.folder.changedname", folderName));
            return redirect(routes.PaymentTemplates.index(false)).flashing(flashMap);
        }
        // The failed rename form goes into the change-name slot of index; all other slots stay
        // null and receive default forms.
        return index(request, null, false, null, renameFolderNameForm, null, null);
    }

    public Result moveToFolder(Http.Request request) 
    {
        Map<String, String> flashMap =  Payments.moveToFolder(
                request, formFactory, messagesApi, Sorting.Table.PMT_TEMPLATE);
        // A flash map without a success entry means the move did not succeed, so index is asked to
        // restore the saved selection; after a success the selection is dropped.
        return redirect(routes.PaymentTemplates.index(!Utils.hasSuccessFlash(flashMap)))
                .flashing(flashMap);
    }

    public Result deleteFolder(Http.Request request) 
    {
        Form<DeleteFolderForm> deleteFolderForm = Payments.deleteFolder(
                request, formFactory, messagesApi, Sorting.Table.PMT_TEMPLATE);
        if (!deleteFolderForm.hasErrors())
        {
            Messages messages = messagesApi.preferred(request);
            Map<String, String> flashMap = new HashMap<>();
            String folderName = deleteFolderForm.get().folderName;
            flashMap.put("success", messages.at("openpayments.folder.deleted", folderName));
            return redirect(routes.PaymentTemplates.index(false)).flashing(flashMap);
        }
        // The failed delete form goes into the last slot of index so the delete dialog shows its
        // errors.
        return index(request, null, false, null, null, null, deleteFolderForm);
    }

    /**
     * Stores the user's template filter: with filterActive false it only switches the filter off,
     * otherwise it switches it on and hands the submitted criteria to saveDataTemplate.
     */
    public Result filterForm(Http.Request request, boolean filterActive)
    {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        // The filter is a per-user record that index and getQueryCheckPermission also read,
        // through its template flag and its template expression.
        PaymentFilter filter = PaymentFilter.getFilter(loggedInUser);
        if (!filterActive)
        {
            // Disable filter
            filter.setPaymentsTemplateFilterActive(false);
            // Only the flag changes before saving; the other stored criteria on the filter object
            // are left as they were.
            filter.save();
        }
        else
        {
            // Enable filter and read form data
            filter.setPaymentsTemplateFilterActive(true);
            Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
            if (form.hasErrors())
            {
                // Invalid input renders the overview with the bound form, so the user sees the
                // errors and the typed values; no redirect happens on this path.
                return index(request, form, false);
            }
            PaymentFilterForm data = form.get();
            // The filter object passed here already has its template flag set to true.
            data.saveDataTemplate(loggedInUser, filter);
        }
        // Both successful branches end in a redirect, so reloading the page does not resubmit the
        // filter.
        return redirect(routes.PaymentTemplates.index(false));
    }
    
    /**
     * Default entry point: no submitted filter form, so the full index fills it from the stored
     * filter.
     */
    public Result index(Http.Request request, boolean loadSelection)
    {
        return index(request, null, loadSelection);
    }
        
    /**
     * Overload used by filterForm to show a rejected filter form; all folder dialog forms are left
     * to their defaults.
     */
    public Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection)
    {
        return index(request, paymentFilterForm, loadSelection, null, null, null, null);
    }
        
    /**
     * Renders the template overview. Any null form argument is replaced by a default form, so
     * callers pass a failed form in the matching slot to show its errors. It reads the current
     * folder, filter and saved selection, builds the sorted query, and renders the list.
     */
    public Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection,
            Form<PaymentFolderForm> newFolderNameForm, Form<PaymentFolderForm> changeFolderNameForm,
            Form<MovePaymentToFolderForm> moveToFolderForm, Form<DeleteFolderForm> deleteFolderForm) 
    {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        
        // Get filter and read the current folder from sorting properties
        SortingHandler sorting = new SortingHandler(loggedInUser, Sorting.Table.PMT_TEMPLATE);
        // -1 is the fallback when no folder property is stored or it can't be parsed;
        // Payments.getFolder receives it unchanged.
        int folderId = -1;
        try
        {
            folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
        }
        catch (NumberFormatException e)
        {
            // A malformed stored value is logged and the page still renders with the fallback
            // folder ID instead of failing.
            BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
        }
        PaymentFolder paymentFolder = Payments.getFolder(loggedInUser, folderId);
        PaymentFilter filter = PaymentFilter.getFilter(loggedInUser);
        
        // Use the given filter form or fill it with stored values
        if (paymentFilterForm == null)
        {
            PaymentFilterForm data = new PaymentFilterForm(filter);
            paymentFilterForm = formFactory.form(PaymentFilterForm.class).fill(data);
        }
        
        // Check if filter is active
        if (!filter.isPaymentsTemplateFilterActive())
        {
            // Disable filter
            filter = null;
        }
        
        // Read selection from sorting properties
        String selection = null;
        // The stored selection is read only when asked for, as after a failed move or a
        // deactivated bank, but it is cleared on every call, so it is restored at most once.
        if (loadSelection)
        {
            selection = sorting.getProperty("selection");
        }
        sorting.setProperty("selection", null);
        
        // Prepare query
        Query<PaymentTemplate> query = getQueryCheckPermission(loggedInUser, paymentFolder, filter);
        // The sorting handler adjusts the query from its stored state first; the explicit order
        // clause set below determines the row order.
        sorting.computeForQuery(query);
        int sortingColumn = sorting.getSortingColumn();
        String[] sortColumnNames;
        // Maps the stored column index to entity properties, for example column 5 becomes
        // account.iban and column 6 folder.name; indexes outside 0 to 10 are logged and fall back
        // to name.
        if (sortingColumn == 0)
        {
            sortColumnNames = new String[] {"name"};
        }
        else if (sortingColumn == 1)
        {
            sortColumnNames = new String[] {"account.name"};
        }
        else if (sortingColumn == 2)
        {
            sortColumnNames = new String[] {"pmtType"};
        }
        else if (sortingColumn == 3)
        {
            sortColumnNames = new String[] {"recipient"};
        }
        else if (sortingColumn == 8)
        {
            sortColumnNames = new String[] {"recipientAccount"};
        }
        else if (sortingColumn == 9)
        {
            sortColumnNames = new String[] {"genericPurpose"};
        }
        else if (sortingColumn == 10)
        {
            sortColumnNames = new String[] {"genericPurposeReference"};
        }
        else if (sortingColumn == 4)
        {
            sortColumnNames = new String[] {"amount"};
        }
        else if (sortingColumn == 5)
        {
            sortColumnNames = new String[] {"account.iban"};
        }
        else if (sortingColumn == 6)
        {
            sortColumnNames = new String[] {"folder.name"};
        }
        else if (sortingColumn == 7)
        {
            sortColumnNames = new String[] {"originator"};
        }
        else
        {
            BLLoggerPlay.warning("User " + loggedInUser.getName() + " (" + loggedInUser.getId()
                    + ") tried to sort payment templates by unknown column with ID " + sortingColumn + "!");
            sortColumnNames = new String[] {"name"};
        }
        // Each column gets the shared direction appended; for column 4 sorted ascending the clause
        // is 'amount ASC'. The comma handling allows several columns, though each case above names
        // one.
        StringBuilder order = new StringBuilder();
        for (String column: sortColumnNames)
        {
            if (!order.isEmpty())
            {
                order.append(',');
            }
            order.append(column);
            if (sorting.isSortingAscending())
            {
                order.append(" ASC");
            }
            else
            {
                order.append(" DESC");
            }
        }
        // Ebean's orderBy(String) replaces the default name order from getQueryCheckPermission;
        // the id DESC term added next breaks ties, so rows with equal sort keys keep a fixed
        // order.
        query.orderBy(order.toString());
        query.orderBy().desc("id");
        
        // Fill forms with values
        GenerateOpenPaymentFromTemplateForm generateFormValues = new GenerateOpenPaymentFromTemplateForm();
        // With no folder or the NULL_FOLDER, -3 is used as the generate target folder ID;
        // otherwise the ID of the folder being viewed is preselected.
        generateFormValues.generateFolderId =
                (paymentFolder == null) || PaymentFolder.NULL_FOLDER.equals(paymentFolder) ? -3 :
                paymentFolder.getId();
        Form<GenerateOpenPaymentFromTemplateForm> generateOpenPaymentForm =
                formFactory.form(GenerateOpenPaymentFromTemplateForm.class).fill(generateFormValues);
        if (newFolderNameForm == null)
        {
            newFolderNameForm = formFactory.form(PaymentFolderForm.class);
            // Folder-specific defaults are filled only for a real folder; for no folder or the
            // NULL_FOLDER the form stays empty.
            if ((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER))
            {
                // A new folder starts with the current folder's tenant ID and no name.
                newFolderNameForm = newFolderNameForm.fill(
                        new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
            }
        }
        if (changeFolderNameForm == null)
        {
            changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
            if ((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER))
            {
                // The rename dialog starts with the current folder's name, tenant and ID.
                changeFolderNameForm = changeFolderNameForm.fill(new PaymentFolderForm(paymentFolder.getName(),
                        paymentFolder.getTenant().getId(), paymentFolder.getId()));
            }
        }
        if (moveToFolderForm == null)
        {
            MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
            // The context type tells the shared move handler that the submitted IDs refer to
            // payment templates.
            moveToFolderFormValues.paymentContextType = PaymentContextType.PAYMENT_TEMPLATE;
            if ((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER))
            {
                moveToFolderFormValues.folderId = paymentFolder.getId();
            }
            moveToFolderForm = formFactory.form(MovePaymentToFolderForm.class).fill(moveToFolderFormValues);
        }
        if (deleteFolderForm == null)
        {
            DeleteFolderForm deleteFolderFormValues = new DeleteFolderForm();
            if ((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER))
            {
                deleteFolderFormValues.delete_folderId = paymentFolder.getId();
            }
            // Each kind of content in the folder being deleted gets the policy string 'dontdelete'
            // as its default.
            deleteFolderFormValues.policyForOpenPayments = "dontdelete";
            deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
            deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";
            deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormValues);
        }
        
        // Return overview screen
        List<PaymentTemplate> list;
        try
        {
             // The query runs only here, after all forms are ready; a database failure becomes the
             // shared error result, with a retry route to this same overview.
             list = query.findList();
        }
        catch (PersistenceException e)
        {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, loggedInUser, Sorting.Table.PMT_TEMPLATE,
                    routes.PaymentTemplates.index(loadSelection));
        }
        // The view receives the filter as null when it is inactive, alongside the form that still
        // shows the stored criteria.
        return ok(paymenttemplates.render(list, sorting, paymentFolder, paymentFilterForm, filter,
                generateOpenPaymentForm, selection, moveToFolderForm, newFolderNameForm, changeFolderNameForm,
                deleteFolderForm, request, messagesApi.preferred(request)));
    }
    
    /**
     * Stores the new sort column and direction for the user, then redirects so that index reads
     * them back.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending) 
    {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(loggedInUser, Sorting.Table.PMT_TEMPLATE).updateSort(sort, ascending);
        return redirect(routes.PaymentTemplates.index(false));
    }
    
    /**
     * Page and folder are persisted as sorting properties; index reads 'folder' back on the
     * redirect to choose which folder to list.
     */
    public Result indexPage(Http.Request request, int pageNumber, int pageSize, int folderId) 
    {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sortingHandler = new SortingHandler(loggedInUser, Sorting.Table.PMT_TEMPLATE);
        sortingHandler.updatePage(pageNumber, pageSize);
        sortingHandler.setProperty("folder", String.valueOf(folderId));
        return redirect(routes.PaymentTemplates.index(false));
    }
    
    public Result details(Http.Request request, int templateId)
    {
        // Read-only view; detailsEdit opens the same page in edit mode.
        return detailsEditmode(request, templateId, false);
    }
    
    public Result detailsEdit(Http.Request request, int templateId)
    {
        return detailsEditmode(request, templateId, true);
    }

    /**
     * Returns true only when every permitted template among the given IDs allows its amount to
     * change: three IDs with one Austrian tax payment give 2 of 3, so false. IDs the user can't
     * access are dropped by the query and not counted; with no IDs there are no templates and the
     * result is true.
     */
    public static boolean canAmountBeChanged(User loggedInUser, String templateIds)
    {
        int countCan = 0;
        List<Integer> idsList = GeneralUtils.getSelectionIds(templateIds);
        List<PaymentTemplate> paymentTemplates = new ArrayList<PaymentTemplate>();
        if (!idsList.isEmpty())
        {
            paymentTemplates = getQueryCheckPermission(loggedInUser).where().in("id", idsList).findList();
        }
        for (PaymentTemplate template : paymentTemplates)
        {
            if (canAmountBeChanged(template))
            {
                countCan++;
            }
        }
        return countCan == paymentTemplates.size(); // all templates pass the check
    }

    /**
     * Only the Austrian tax payment type is blocked; every other type, including a null type,
     * yields true.
     */
    private static boolean canAmountBeChanged(PaymentTemplate template)
    {
        if (PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(template.getPmtType()))
        {
            // The amount of Austrian tax payments must not be modified
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Loads one template the user may access and renders it in the payment edit view, read-only or
     * editable depending on inEditMode; the form class is chosen from the template's payment type.
     */
    public Result detailsEditmode(Http.Request request, int templateId, boolean inEditMode) 
    {
        Messages messages = messagesApi.preferred(request);
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentTemplate paymentTemplate =
                getQueryCheckPermission(loggedInUser).where().eq("id", templateId).findOne();
        // A null result means either that no such template exists or that the user lacks
        // permission; an unfiltered primary-key lookup tells the two apart, so the flash message
        // is specific.
        if (paymentTemplate == null)
        {
            if (DB.find(PaymentTemplate.class, templateId) == null)
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.notfound"));
            }
            else
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.nopermission"));
            }
        }
        BankSettings originatorBank = paymentTemplate.getAccount().getBank();
        // A template whose bank access is deactivated for this user can't be opened; the redirect
        // asks index to restore the saved selection.
        if (BankUtils.isDeactivated(BankUser.findBankUser(originatorBank, loggedInUser)))
        {
            return redirect(routes.PaymentTemplates.index(true)).flashing("error",
                    messages.at("payment.error.deactivated", 1));
        }
        // The recipient-recording permission and the save-recipient preference are both read per
        // user and passed to whichever form constructor is chosen below.
        boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(loggedInUser);
        Form<? extends PaymentForm> paymentForm;
        Class<? extends PaymentForm> formClass;
        try
        {
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, loggedInUser)
                    .getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            // The type checks run in this order and the first matching form class wins; a type
            // that no form claims goes back to the overview with an unknown-type error.
            if (SepaPaymentForm.isSepaPmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(paymentTemplate, true,
                        allowRecipientRecording, saveRecipient));
                formClass = SepaPaymentForm.class;
            }
            else if (DtazvPaymentForm.isAzvPmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(paymentTemplate,
                        allowRecipientRecording, saveRecipient));
                formClass = DtazvPaymentForm.class;
            }
            else if (Mt101PaymentForm.isMt101PmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(paymentTemplate,
                        allowRecipientRecording, saveRecipient));
                formClass = Mt101PaymentForm.class;
            }
            else if (PostbarPaymentForm.isPostbarPmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(paymentTemplate,
                        true, allowRecipientRecording, saveRecipient));
                formClass = PostbarPaymentForm.class;
            }
            else if (TaxOfficePaymentForm.isTaxofficePmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(paymentTemplate,
                        true, allowRecipientRecording, saveRecipient));
                formClass = TaxOfficePaymentForm.class;
            }
            else if (AustrianForeignPaymentForm.isATXPmtType(paymentTemplate.getPmtType()))
            {
                paymentForm = formFactory.form(AustrianForeignPaymentForm.class).fill(
                        new AustrianForeignPaymentForm(paymentTemplate, true, allowRecipientRecording, 
                                saveRecipient));
                formClass = AustrianForeignPaymentForm.class;
            }
            else
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.unknowntype"));
            }
        }
        catch (PaymentException e)
        {
            // Building a form from stored data can throw PaymentException; it is logged with the
            // template ID and flashed under the HTMLerror key with the localized exception text.
            BLLoggerPlay.error("Failed to open payment template with ID " + templateId, e);
            return redirect(routes.PaymentTemplates.index(false))
                    .flashing("HTMLerror", messages.at("paymenttemplates.failedtoload",
                            Utils.getLocalizedMessage(e, messages)));
        }
        // The page's folder, template-name, periodic and generate dialogs each need their own
        // form; only the generate form is prefilled.
        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        GenerateOpenPaymentFromTemplateForm generateFormValues = new GenerateOpenPaymentFromTemplateForm();
        // The generate dialog defaults to the template's own folder, or to -3 when the template
        // has none.
        generateFormValues.generateFolderId = paymentTemplate.getFolder() == null ?
                -3 : paymentTemplate.getFolder().getId();
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        Form<GenerateOpenPaymentFromTemplateForm> generateform =
                formFactory.form(GenerateOpenPaymentFromTemplateForm.class).fill(generateFormValues);
        return ok(editpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE,
                templateId, paymentTemplate.getPmtType(), formClass, null, paymentTemplate.getFolder(),
                folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm,
                paymentTemplateForm, periodicParametersForm, generateform, inEditMode,
                request, messages));
    }
    
    /**
     * Saves changes to an existing template: it checks access, binds the request into the form
     * class for the stored type, validates, stores and redirects to details; errors re-render the
     * edit view in edit mode.
     */
    @SuppressWarnings("unchecked")
    public Result update(Http.Request request, int id) 
    {
        Messages messages = messagesApi.preferred(request);
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentTemplate paymentTemplate =
                getQueryCheckPermission(loggedInUser).where().eq("id", id).findOne();
        // The not-found and no-permission cases are split in the same way as in detailsEditmode.
        if (paymentTemplate == null)
        {
            if (DB.find(PaymentTemplate.class, id) == null)
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.notfound"));
            }
            else
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.nopermission"));
            }
        }
        // The form class is chosen by the stored template's type, not by anything in the request.
        PaymentTransferType.PmtType pmtType = paymentTemplate.getPmtType();
        Form<? extends PaymentForm> form;
        PaymentForm paymentForm;
        if (SepaPaymentForm.isSepaPmtType(pmtType))
        {
            form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
            SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null)
            {
                // SEPA and Austrian foreign forms get type-specific defaults applied after
                // binding; the other form types are used exactly as bound.
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        }
        else if (DtazvPaymentForm.isAzvPmtType(pmtType))
        {
            form = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }
        else if (Mt101PaymentForm.isMt101PmtType(pmtType))
        {
            form = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }
        else if (PostbarPaymentForm.isPostbarPmtType(pmtType))
        {
            form = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }
        else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType))
        {
            form = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
            paymentForm = Utils.getForm(form);
        }
        else if (AustrianForeignPaymentForm.isATXPmtType(pmtType))
        {
            form = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
            AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
            if (sepaPaymentForm != null)
            {
                sepaPaymentForm.setDefaultValues(pmtType);
            }
            paymentForm = sepaPaymentForm;
        }
        else
        {
            return redirect(routes.PaymentTemplates.index(false)).flashing("error", messages.at(
                    "payment.error.unknownpaymenttype", pmtType));
        }
        // A null form object from Utils.getForm is reported with the same unknown-type error as an
        // unmatched type.
        if (paymentForm == null)
        {
            return redirect(routes.PaymentTemplates.index(false)).flashing("error", messages.at(
                    "payment.error.unknownpaymenttype", pmtType));
        }
        Map<String, String> flashMap = new HashMap<String, String>();
        
        Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
        Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
        Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
        Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
        Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
        Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
        // The generate form is bound from the same request, so its values are kept when the edit
        // view is re-rendered.
        Form<GenerateOpenPaymentFromTemplateForm> generateform =
                formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
        
        try
        {
            // Order matters: updateVO runs only on a form without binding errors, then
            // validateInputData may return a form with new errors, and store is reached only when
            // neither step left errors.
            if (!form.hasErrors())
            {
                paymentForm.updateVO(PaymentContextType.PAYMENT_TEMPLATE, id, pmtType);
                form = paymentForm.validateInputData(form, messages, formFactory, loggedInUser, flashMap);
            }
            if (form.hasErrors())
            {
                return ok(editpayment.render(form, PaymentContextType.PAYMENT_TEMPLATE, id,
                        pmtType, paymentForm.getClass(), null, paymentTemplate.getFolder(),
                        folderSelectForm, null, deleteFolderForm, newFolderForm, changeFolderNameForm,
                        paymentTemplateForm, periodicParametersForm, generateform,
                        true, request, messages));
            }
            // store receives the flash map, so any entries it adds reach the details page together
            // with the success message.
            paymentForm.store(loggedInUser, flashMap, messages);
        }
        catch (PaymentException e)
        {
            BLLoggerPlay.error("Failed to update payment template with ID " + id + "!", e);
            // A save failure keeps the user in edit mode with their input, and the localized error
            // is attached as a flash to this response.
            return ok(editpayment.render(form, PaymentContextType.PAYMENT_TEMPLATE, id,
                    pmtType, paymentForm.getClass(),
                    null,
                    paymentTemplate.getFolder(), folderSelectForm, null, deleteFolderForm, newFolderForm,
                    changeFolderNameForm, paymentTemplateForm, periodicParametersForm, generateform,
                    true, request, messages)).flashing("HTMLerror", messages.at("payment.error.failedtosave",
                            Utils.getLocalizedMessage(e, messages)));
        }
        
        // Check if payment has still permission and add info message
        Payments.checkPermissionForModifiedPayment(PaymentContextType.PAYMENT_TEMPLATE, loggedInUser, form,
                flashMap, messages);
        
        flashMap.put("success", messages.at("paymenttemplates.modified"));
        // The redirect goes to the read-only details page of the updated template.
        return redirect(routes.PaymentTemplates.details(id)).flashing(flashMap);
    }

    /**
     * Opens the creation page for a new template of the named type, preset for the folder the user
     * is currently viewing.
     */
    public Result newTemplate(Http.Request request, String pmtTypeStr) 
    {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        PaymentTransferType.PmtType pmtType;
        try
        {
            // valueOf needs the exact enum constant name; any other text, including one that
            // differs only in case, ends in an unknown-type error.
            pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
        }
        catch (IllegalArgumentException e)
        {
            return redirect(routes.PaymentTemplates.index(false)).flashing("error", 
                    messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
        }
        Sorting sorting = Sorting.getSorting(loggedInUser, Sorting.Table.PMT_TEMPLATE);
        // The current folder comes from the same 'folder' sorting property that index and
        // indexPage use.
        int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));
        Form<? extends PaymentForm> paymentForm;
        // Folder lookup and form construction share this try block, so a PaymentException from any
        // of them returns to the overview with the load error.
        try
        {
            PaymentFolder folder = Payments.getFolder(loggedInUser, folderId);
            boolean saveRecipient = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, loggedInUser)
                    .getBoolean(PreferenceConstants.SAVE_RECIPIENT);
            // The form classes are checked in the same order as in detailsEditmode, but here each
            // is built from the context, type and folder rather than from a stored template.
            if (SepaPaymentForm.isSepaPmtType(pmtType))
            {
                paymentForm = formFactory.form(SepaPaymentForm.class).fill(
                        new SepaPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, loggedInUser, folder,
                                saveRecipient));
            }
            else if (DtazvPaymentForm.isAzvPmtType(pmtType))
            {
                paymentForm = formFactory.form(DtazvPaymentForm.class).fill(
                        new DtazvPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, folder,
                                saveRecipient));
            }
            else if (Mt101PaymentForm.isMt101PmtType(pmtType))
            {
                paymentForm = formFactory.form(Mt101PaymentForm.class).fill(
                        new Mt101PaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, folder,
                                saveRecipient));
            }
            else if (PostbarPaymentForm.isPostbarPmtType(pmtType))
            {
                paymentForm = formFactory.form(PostbarPaymentForm.class).fill(
                        new PostbarPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, loggedInUser, folder,
                                saveRecipient));
            }
            else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType))
            {
                paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(
                        new TaxOfficePaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, loggedInUser, folder,
                                saveRecipient));
            }
            else if (AustrianForeignPaymentForm.isATXPmtType(pmtType))
            {
                AustrianForeignPaymentForm taxOfficePaymentForm = 
                        new AustrianForeignPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, loggedInUser,
                                folder, saveRecipient);
                paymentForm = formFactory.form(AustrianForeignPaymentForm.class).fill(taxOfficePaymentForm);
            }
            else
            {
                return redirect(routes.PaymentTemplates.index(false))
                        .flashing("error", messages.at("paymenttemplates.unknowntype"));
            }
        }
        catch (PaymentException e)
        {
            BLLoggerPlay.error("Failed to open new payment template for order type " + pmtTypeStr, e);
            return redirect(routes.PaymentTemplates.index(false))
                    .flashing("HTMLerror", messages.at("paymenttemplates.failedtoload",
                            Utils.getLocalizedMessage(e, messages)));
        }
        // The user's default form settings are loaded only into a form without errors.
        if (!paymentForm.hasErrors())
        {
            paymentForm.get().loadDefaultFormSettings(loggedInUser);
        }
        Map<String, String> flashMap = new HashMap<String, String>();
        return ok(newpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, pmtType, flashMap,
                request, messages));
    }
    
    /**
     * Saving is shared with the other payment screens and differs only by the template context
     * type.
     */
    public Result create(Http.Request request, String pmtTypeStr)
    {
        return Payments.saveNewPayment(request, messagesApi, formFactory,
                PaymentContextType.PAYMENT_TEMPLATE, pmtTypeStr);
    }

    /**
     * Bulk variant: the template IDs come from the submitted form, and the redirect goes to the
     * overview.
     */
    public CompletionStage<Result> generate(Http.Request request)
    {
        return generatePayments(request, null);
    }
    
    /**
     * Single-template variant: the route ID replaces the form's IDs, and the redirect goes back to
     * that template's details.
     */
    public CompletionStage<Result> generatePayment(Http.Request request, Integer id)
    {
        return generatePayments(request, id);
    }
    
    /**
     * Generates payments from templates. With an id, only that template is used and a success
     * redirects back to its details; without one, the IDs in the submitted form are used and the
     * redirect goes to the overview.
     */
    public CompletionStage<Result> generatePayments(Http.Request request, Integer id) 
    {
        Messages messages = messagesApi.preferred(request);
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        // The request is bound here, before the task starts; the task itself only uses the
        // resulting form, the user and the messages.
        Form<GenerateOpenPaymentFromTemplateForm> form =
                formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

        Call redirectTo;
        // Set payment IDs
        if (id != null)
        {
            if (!form.hasErrors())
            {
                // A route ID overrides whatever IDs the form carried; on a form with errors
                // nothing is set and the task skips generation.
                form.get().paymentIds = id.toString();
            }
            redirectTo = routes.PaymentTemplates.details(id);
        }
        else
        {
            redirectTo = routes.PaymentTemplates.index(false);
        }
        
        // Validation and generation run as an asynchronous task on the injected execution context;
        // the returned stage completes with the redirect.
        return CompletableFuture.supplyAsync(() -> 
        {
            Map<String, String> flashMap = new HashMap<String, String>();
            
            // Validate input data
            if (!form.hasErrors())
            {
                // A failed validation always redirects to the overview, even for a single-template
                // request, carrying whatever messages validate put into the map.
                if (!form.get().validate(loggedInUser, flashMap, messages))
                {
                    return redirect(routes.PaymentTemplates.index(false)).flashing(flashMap);
                }
            }
            
            // Generate payments
            if (!form.hasErrors())
            {
                form.get().generate(loggedInUser, flashMap, messages);
            }
            
            // Messages added by generate travel with the redirect; with form errors the redirect
            // carries an empty flash map.
            return redirect(redirectTo).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Bulk variant: the selection comes from the submitted text form.
     */
    public Result delete(Http.Request request)
    {
        return deletePayments(request, null);
    }
    
    /**
     * Single variant: deletes only the template with the route ID, if the user may access it.
     */
    public Result deletePayment(Http.Request request, Integer id) 
    {
        return deletePayments(request, id);
    }
    
    /**
     * Deletes one template (when id is given) or the submitted selection, limited to templates the
     * user may access, and reports how many were deleted.
     */
    public Result deletePayments(Http.Request request, Integer id) 
    {
        Messages messages = messagesApi.preferred(request);
        // Get requested IDs
        List<Integer> paymentIds;
        if (id != null)
        {
            paymentIds = Collections.singletonList(id);
        }
        else
        {
            // The selection arrives as one text field, and GeneralUtils.getSelectionIds turns it
            // into the ID list.
            String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request)
                    .get().text;
            paymentIds = GeneralUtils.getSelectionIds(ids);
        }
        String flashKey;
        String flashMessage;
        if (!paymentIds.isEmpty())
        {
            User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
            // Filtering through the permission query means IDs the user can't access are skipped
            // silently rather than rejected.
            Query<PaymentTemplate> query = getQueryCheckPermission(loggedInUser).where().in("id", paymentIds).query();
            // Ordering plays no part in fetching IDs, so the default name order is dropped here.
            query.order().clear();
            List<Object> idsToDelete = query.findIds();
            // Each template is loaded and logged before deleteAll, because afterwards its data is
            // gone.
            for (PaymentTemplate paymentToDelete:
                DB.find(PaymentTemplate.class).where().in("id", idsToDelete).findList())
            {
                Logger.logPaymentTemplateDeleted(loggedInUser, paymentToDelete);
            }
            DB.deleteAll(PaymentTemplate.class, idsToDelete);
            // If none of the requested IDs were permitted, nothing is deleted and the same count
            // message, with 0, is shown as a warning.
            if (idsToDelete.isEmpty())
            {
                flashKey = "warning";
            }
            else
            {
                flashKey = "success";
            }
            flashMessage = messages.at("paymenttemplates.deleted", idsToDelete.size());
        }
        else
        {
            // An empty selection is treated as an error, distinct from a selection that matched
            // nothing.
            flashKey = "error";
            flashMessage = messages.at("payment.error.nopaymentsselected");
        }
        return redirect(routes.PaymentTemplates.index(false)).flashing(flashKey, flashMessage);
    }
    
    /**
     * Bulk variant: the IDs come from the submitted text form, and the redirect goes to the
     * overview.
     */
    public CompletionStage<Result> duplicate(Http.Request request)
    {
        return duplicatePayments(request, null);
    }
    
    /**
     * Single variant: copies the template with the route ID and redirects back to its details.
     */
    public CompletionStage<Result> duplicatePayment(Http.Request request, Integer id)
    {
        return duplicatePayments(request, id);
    }
    
    /**
     * Copies one template or the submitted selection, limited to permitted templates, with each
     * copy built from its source's bank, type, name, folder and payment data; failures are
     * reported per template.
     */
    public CompletionStage<Result> duplicatePayments(Http.Request request, Integer id)
    {
        Messages messages = messagesApi.preferred(request);
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));

        // Get requested IDs
        String ids;
        Call redirectTo;
        if (id != null)
        {
            ids = id.toString();
            redirectTo = routes.PaymentTemplates.details(id);
        }
        else
        {
            // The text is read from the request before the task starts; parsing it into IDs
            // happens inside the task.
            ids = formFactory.form(SimpleTextForm.class)
                    .bindFromRequest(request).get().text;
            redirectTo = routes.PaymentTemplates.index(false);
        }
        
        return CompletableFuture.supplyAsync(() -> 
        {
            List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
            List<PaymentTemplate> paymentTemplates;
            // An empty selection and a selection with no permitted templates both end in the
            // not-found error at the end.
            if (idsList.isEmpty())
            {
                paymentTemplates = null;
            }
            else
            {
                paymentTemplates =
                        getQueryCheckPermission(loggedInUser).where().in("id", idsList).findList();
            }
            if ((paymentTemplates != null) && !paymentTemplates.isEmpty())
            {
                int count = 0;
                // The shared static name set is emptied before and after the batch, so each
                // duplicate run starts with no recorded names and leaves none behind.
                PaymentHandler.USED_TEMPLATE_NAMES.clear();
                Map<String, String> flashMap = new HashMap<String, String>();
                for (PaymentTemplate paymentTemplate: paymentTemplates)
                {
                    PaymentTransferType.PmtType pmtType = paymentTemplate.getPmtType();
                    PaymentFolder folder = paymentTemplate.getFolder();
                    try
                    {
                        // A handler for the template's type builds the new template from the
                        // stored payment data together with the source's bank, type, name and
                        // folder.
                        PaymentHandler<?> paymentHandler =
                                PaymentHandler.getHandler(pmtType, paymentTemplate.getPaymentData());
                        PaymentTemplate newPaymentTemplate = paymentHandler
                                .createPaymentTemplate(paymentTemplate.getBank(), pmtType, paymentTemplate.getName(),
                                        folder);
                        // the copy keeps the original's generic purpose, whose placeholders the payment data may lack
                        newPaymentTemplate.setGenericPurpose(paymentTemplate.getGenericPurpose());
                        newPaymentTemplate.save();
                        Logger.logPaymentTemplateCreated(loggedInUser, newPaymentTemplate);
                        count++;
                    }
                    catch (PaymentException e)
                    {
                        // A failing template is logged and reported, and the loop continues with
                        // the rest, so count covers only copies that were saved.
                        BLLoggerPlay.error("Failed to duplicate payment template!", e);
                        Utils.addToFlash(flashMap, "HTMLerror", messages.at("paymenttemplates.failedtoduplicate",
                                Utils.getLocalizedMessage(e, messages)));
                    }
                }
                PaymentHandler.USED_TEMPLATE_NAMES.clear();
                // Zero copies give a warning and any other count a success, both with the same
                // count message; for example, 3 selected with 1 failure show 2 as a success plus
                // one error entry.
                if (count == 0)
                {
                    flashMap.put("warning", messages.at("paymenttemplates.duplicated", count));
                }
                else
                {
                    flashMap.put("success", messages.at("paymenttemplates.duplicated", count));
                }
                return redirect(redirectTo).flashing(flashMap);
            }
            // Reached when the selection is empty or no permitted template matched it.
            return redirect(redirectTo).flashing("error", messages.at("paymenttemplates.notfound"));
        }, executionContext.current());
    }

}
