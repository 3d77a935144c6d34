/*
 * Serves the signed payments overview of a Play application: a filtered, sorted and paged table, a
 * read-only view of one payment, PDF printing, CSV export, folder management and redirects to send
 * protocols. Each query starts in getQueryCheckPermission, which applies the user's permission and
 * preference restrictions; getQuery then adds the stored filter and the column ordering, and index
 * runs it and renders the page. The folder, page, sort column and one-shot selection are stored
 * per user through SortingHandler, and filter state through PaymentFilter. Actions that change
 * this state save it and then redirect to index(false), so the page is always rebuilt from stored
 * state. Printing and exporting bind the request first and then build the file asynchronously on
 * the injected execution context.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.SignedPaymentsTableCsvExport;
import de.businesslogics.banking.payments.api.SignedPaymentsTableOverviewPrinter;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.transfer.api.SendUtil;
import de.businesslogics.io.CountingFilterOutputStream;
import de.businesslogics.pdf.PDFException;

import io.ebean.Expression;
import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.Base64;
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
import views.html.payments.signedpayments;

/**
 * Signed payments overview.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class SignedPayments extends Controller {

	/**
	 * Builds every form this controller fills or binds, both for the overview and for the
	 * single-payment view.
	 */
	private final FormFactory formFactory;
	/**
	 * Resolves the request's preferred language; both page texts and flash messages are taken from
	 * it.
	 */
	private final MessagesApi messagesApi;
	/**
	 * Executor passed to supplyAsync in printOverview and exportOverview, so the PDF and CSV files
	 * are built there rather than inside the action call.
	 */
	private final ClassLoaderExecutionContext executionContext;

	@Inject
	public SignedPayments(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Gets predefined query with restrictions (the request does not run in this method!)
	 * @param user user from which the permissions are
	 * @return query
	 */
	public static Query<SignedPayment> getQueryCheckPermission(User user) {
		// Passes a null folder, which leaves folder handling to PaymentUtils.setupPaymentQuery.
		return getQueryCheckPermission(user, null);
	}

	public static Query<SignedPayment> getQueryCheckPermission(User user, PaymentFolder paymentFolder) {
		// Reads the user's preferences of the PAYMENTS application; the two boolean flags below
		// come from this store.
		DatabasePreferenceStore preferences = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		// Default order is account name, then id; getQuery clears it with orderBy(null) before
		// applying the chosen column, while selection-based print and export keep it.
		Query<SignedPayment> query = DB.find(SignedPayment.class)
			.orderBy("account.name, id");
		// The last two flags are negated: hiding open salaries is requested when
		// Util.displayOpenSalaries is false, and the signed-payment restriction is requested when
		// the SHOW_ALL_SIGNED_PAYMENTS preference is false.
		PaymentUtils.setupPaymentQuery(query, PaymentContextType.SIGNED_PAYMENT, user, paymentFolder,
			preferences.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
			!Util.displayOpenSalaries(user),
			!preferences.getBoolean(PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS)
		);
		// The query has not run yet; callers add where clauses or ordering and then call findList
		// or findOne.
		return query;
	}

	/**
	 * Creates JavaScript parameters for signed payments overview.
	 * @param payments list of currently displayed payments
	 * @param messages messages instance to translate JavaScript texts
	 * @param displaySalaries true to display salaries, false to only show real payments
	 * @param numberOfFolders number of user's folders
	 * @param user user from which the permissions are
	 * @return JavaScript parameters string
	 */
	public static String loadJsParameters(List<SignedPayment> payments, Messages messages, boolean displaySalaries, int numberOfFolders, User user) {
		// Collects everything the page script needs in one JSON object, which is returned as
		// Base64 of its ASCII form.
		ObjectNode resultJson = Json.newObject();
		resultJson.put("numberOfFolders", numberOfFolders);
		ObjectNode node = resultJson.putObject("saveAsOpenPaymentMessage");
		// The counts 1 and 999 only select the singular and the plural text of the same message,
		// so the script can pick the wording for one or many selected payments.
		node.put("single", messages.at("payment.saveasopenpayment", 1));
		node.put("multiple", messages.at("payment.saveasopenpayment", 999));
		node = resultJson.putObject("saveAsOpenSelectFolderMessage");
		node.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.chooseFolderForPayments", 1));
		node.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.chooseFolderForPayments", 999));
		node = resultJson.putObject("createAwvMessage");
		node.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.createAWVFromPayment", 1));
		node.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.createAWVFromPayment", 999));
		resultJson.put("fetchingMessage", messages.at("sent.fetching"));
		// Routes are reversed on the server with fixed arguments and sent as strings, so the
		// script receives finished URLs.
		resultJson.put("saveAsPeriodicPaymentLink", controllers.routes.Payments.saveAsPeriodicPayment(999, PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT.name()).toString());
		resultJson.put("saveAsPaymentTemplateLink", controllers.routes.Payments.saveAsPaymentTemplate(999, PaymentContextType.SIGNED_PAYMENT.name()).toString());
		resultJson.put("refreshLink", controllers.routes.Sent.update().toString());
		resultJson.put("indexLink", controllers.routes.SignedPayments.index(false).toString());
		// This flag comes from the TRANSFER application's preferences, not from the PAYMENTS store
		// used for the query.
		boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
			.getBoolean(de.businesslogics.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
		resultJson.put("alwaysAllowCallback", allowAllStates);

		// The "payments" array is written only for a non-empty list; for null or empty input the
		// key is absent from the JSON.
		if((payments != null) && !payments.isEmpty()) {
			ArrayNode paymentsNode = resultJson.putArray("payments");
			BigDecimal amount;
			for(SignedPayment payment : payments) {
				// With salaries shown, the full amount is used; otherwise amount becomes
				// salaryAmount. For example, a payment with amount 1500 and no salary amount gives
				// 1500 in the first case and a JSON null in the second.
				if(displaySalaries) { // total amount
					amount = payment.getAmount();
				} else { // real amount
					if(payment.getSalaryAmount() != null) {
						amount = payment.getSalaryAmount();
					} else {
						amount = null;
					}
				}
				node = paymentsNode.addObject();
				node.put("id", payment.getId());
				node.put("amount", amount);
				node.put("currency", payment.getAmountCurrency());
			}
		}
		resultJson.put("addDecimalsUrl", controllers.routes.Application.addSumsWithCurrencyDecimals().toString());
		// asciiStringify escapes non-ASCII characters, so encoding with US_ASCII loses nothing
		// before the bytes are Base64-encoded.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Signed payments page.
	 * @param loadSelection true to restore the stored selection, false to ignore it
	 * @return HTML page
	 */
	public Result index(Http.Request request, boolean loadSelection) {
		// No prebuilt filter form is passed, so the form is filled from the stored filter.
		return index(request, null, loadSelection);
	}

	private Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection) {
		// Null folder forms make index create fresh ones, prefilled from the current folder.
		return index(request, paymentFilterForm, loadSelection, null, null, null, null);
	}

	/**
	 * Callers that failed validation pass their bound form so the page shows its errors; every
	 * null form is built here instead.
	 */
	public Result index(Http.Request request, Form<PaymentFilterForm> paymentFilterForm, boolean loadSelection, Form<PaymentFolderForm> newFolderNameForm, Form<PaymentFolderForm> changeFolderNameForm, Form<MovePaymentToFolderForm> moveToFolderForm, Form<DeleteFolderForm> deleteFolderForm) {
		// The signed-in user name is taken from the request attribute set by the authenticator.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		// Holds the per-user state of the PMT_SIGNED table, including the properties "folder" and
		// "selection".
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);

		// get selected folder
		int folderId = -1;
		// The folder id is stored as a string with default "-1"; a non-numeric value is logged and
		// folderId stays -1.
		try {
			folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
		} catch(NumberFormatException nfe) {
			BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", nfe);
		}
		// The result may be null or PaymentFolder.NULL_FOLDER; only a real folder is used to
		// prefill the folder forms below.
		PaymentFolder paymentFolder = Payments.getFolder(user, folderId);

		String selection = null;
		// The stored selection is used only when the caller asks for it, as moveToFolder does
		// after a failed move.
		if(loadSelection) {
			selection = sorting.getProperty("selection");
		}
		// Cleared on every load, so a selection is restored at most once.
		sorting.setProperty("selection", null); // selection is only once
		PaymentFilter filter = PaymentFilter.getFilter(user);
		// filter default values
		if(paymentFilterForm == null) {
			PaymentFilterForm data = new PaymentFilterForm(filter);
			paymentFilterForm = formFactory.form(PaymentFilterForm.class).fill(data);
		}
		// From here a null filter means no filtering, both for getQuery and for the view.
		if(!filter.isSignedPaymentsFilterActive()) {
			filter = null;
		}

		// getQuery writes the effective column and direction back into the Sorting object before
		// computeForQuery is applied to the same query.
		Query<SignedPayment> query = getQuery(user, sorting.getSorting(), filter, paymentFolder, Util.displaySalaries(user));
		sorting.computeForQuery(query);

		Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
		Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);

		Form<SimpleSelectionForm> folderSelectionForm = formFactory.form(SimpleSelectionForm.class);
		// The new-folder form carries the tenant of the current folder; the rename form below also
		// carries its name and id.
		if(newFolderNameForm == null) {
			newFolderNameForm = formFactory.form(PaymentFolderForm.class);
			if((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
				newFolderNameForm = newFolderNameForm.fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
			}
		}
		if(changeFolderNameForm == null) {
			changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
			if((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
				changeFolderNameForm = changeFolderNameForm.fill(new PaymentFolderForm(paymentFolder.getName(), paymentFolder.getTenant().getId(), paymentFolder.getId()));
			}
		}
		if(moveToFolderForm == null) {
			MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
			// Marks moves from this page as coming from signed payments; the target folder
			// defaults to the current real folder.
			moveToFolderFormValues.paymentContextType = PaymentContextType.SIGNED_PAYMENT;
			if((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
				moveToFolderFormValues.folderId = paymentFolder.getId();
			}
			moveToFolderForm = formFactory.form(MovePaymentToFolderForm.class).fill(moveToFolderFormValues);
		}
		if(deleteFolderForm == null) {
			DeleteFolderForm deleteFolderFormValues = new DeleteFolderForm();
			if((paymentFolder != null) && !paymentFolder.equals(PaymentFolder.NULL_FOLDER)) {
				deleteFolderFormValues.delete_folderId = paymentFolder.getId();
			}
			// All three policies default to "dontdelete", so the delete-folder form starts by
			// keeping the contents of each kind.
			deleteFolderFormValues.policyForOpenPayments = "dontdelete";
			deleteFolderFormValues.policyForPeriodicPayments = "dontdelete";
			deleteFolderFormValues.policyForPaymentTemplates = "dontdelete";
			deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormValues);
		}

		List<SignedPayment> list;
		// Only findList hits the database; a PersistenceException is handed to
		// handleLoadOverviewFailed with this table and a link back to this page.
		try {
			list = query.findList();
		} catch(PersistenceException pe) {
			return GeneralUtils.handleLoadOverviewFailed(pe, messages, user, Sorting.Table.PMT_SIGNED, controllers.routes.SignedPayments.index(loadSelection));
		}
		// Util.displaySalaries is evaluated again for the view; the query was built with the value
		// from the earlier call.
		return ok(
			signedpayments.render(list, sorting, paymentFolder, paymentFilterForm, filter, selection,
				folderSelectionForm, moveToFolderForm, paymentTemplateForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm,
				Util.displaySalaries(user), request, messagesApi.preferred(request))
		);
	}

	/**
	 * Stores the page and folder, then redirects, so a reload of the resulting page does not
	 * repeat this request.
	 */
	public Result indexWithPage(Http.Request request, int pageNumber, int pageSize, int folderId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
		sortingHandler.updatePage(pageNumber, pageSize);
		sortingHandler.setProperty("folder", String.valueOf(folderId));
		return redirect(controllers.routes.SignedPayments.index(false));
	}

	/**
	 * Only the column index and direction are stored; getQuery turns them into entity columns on
	 * the next load.
	 */
	public Result indexSort(Http.Request request, int sort, boolean ascending) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.PMT_SIGNED).updateSort(sort, ascending);
		return redirect(controllers.routes.SignedPayments.index(false));
	}

	/**
	 * Turning the filter off saves just the inactive flag; turning it on binds and validates the
	 * submitted form first.
	 */
	public Result filterForm(Http.Request request, boolean filterActive) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentFilter filter = PaymentFilter.getFilter(user);
		if(!filterActive) {
			filter.setSignedPaymentsFilterActive(false);
			filter.save();
		} else {
			filter.setSignedPaymentsFilterActive(true);
			// The active flag is set on the loaded filter before binding; on validation errors the
			// page is rendered directly with the bound form instead of redirecting.
			Form<PaymentFilterForm> form = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
			if(form.hasErrors()) {
				return index(request, form, false);
			}

			PaymentFilterForm data = form.get();
			// The validated form data and the filter are passed to saveDataSigned.
			data.saveDataSigned(user, filter);
		}
		return redirect(controllers.routes.SignedPayments.index(false));
	}

	/**
	 * A non-empty sendId switches the view context to SENT_PAYMENT; the payment lookup is the same
	 * in both cases.
	 */
	public Result payment(Http.Request request, int paymentId, String sendId) {
		PaymentContextType pct = PaymentContextType.SIGNED_PAYMENT;
		if((sendId != null) && !sendId.isEmpty()) {
			pct = PaymentContextType.SENT_PAYMENT;
		}

		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The permission-restricted query returns null both for missing payments and for payments
		// the user may not see.
		SignedPayment payment = getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
		if(payment == null) {
			// An unrestricted lookup tells the two cases apart: absent means deleted, present
			// means the user's permission changed.
			if(DB.find(SignedPayment.class, paymentId) == null) { // payment was really deleted
				return redirect(controllers.routes.SignedPayments.index(false)).flashing("error", messages.at("editpayment.error.deleted"));
			} else { // permission changed
				return redirect(controllers.routes.SignedPayments.index(false)).flashing("error", messages.at("editpayment.error.nopermission"));
			}
		}

		Class<? extends PaymentForm> formClass;
		Form<? extends PaymentForm> form;
		try {
			boolean allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(user);
			// Payment types are tried in this order and the first match picks the form class; an
			// unmatched type leaves form and formClass null, and the view is still rendered.
			if(SepaPaymentForm.isSepaPmtType(payment.getPmtType())) {
				formClass = SepaPaymentForm.class;
				form = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(payment, Util.displaySalaries(user), allowRecipientRecording, false));
			} else if(DtazvPaymentForm.isAzvPmtType(payment.getPmtType())) {
				formClass = DtazvPaymentForm.class;
				form = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(payment, allowRecipientRecording, false));
			} else if(Mt101PaymentForm.isMt101PmtType(payment.getPmtType())) {
				formClass = Mt101PaymentForm.class;
				form = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(payment, allowRecipientRecording, false));
			} else if(PostbarPaymentForm.isPostbarPmtType(payment.getPmtType())) {
				formClass = PostbarPaymentForm.class;
				form = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(payment, Util.displaySalaries(user), allowRecipientRecording, false));
			} else if(TaxOfficePaymentForm.isTaxofficePmtType(payment.getPmtType())) {
				formClass = TaxOfficePaymentForm.class;
				form = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(payment, Util.displaySalaries(user), allowRecipientRecording, false));
			} else if(AustrianForeignPaymentForm.isATXPmtType(payment.getPmtType())) {
				formClass = AustrianForeignPaymentForm.class;
				form = formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(payment, Util.displaySalaries(user), allowRecipientRecording, false));
			} else {
				formClass = null;
				form = null;
			}
		} catch(PaymentException pe) {
			BLLoggerPlay.error("Failed to load payment with ID " + paymentId + "!", pe);
			return redirect(controllers.routes.SignedPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtoload", Utils.getLocalizedMessage(pe, messages)));
		}

		PaymentFolder folder = payment.getFolder();
		Form<SimpleTextForm> paymentTemplateForm = formFactory.form(SimpleTextForm.class);
		Form<SimpleSelectionForm> folderSelectForm = formFactory.form(SimpleSelectionForm.class);
		MovePaymentToFolderForm moveToFolderFormValues = new MovePaymentToFolderForm();
		// folderId is -2 when the payment has no folder, otherwise that folder's id; the form also
		// carries this one payment id as text.
		moveToFolderFormValues.folderId = (folder == null) ? -2 : folder.getId();
		moveToFolderFormValues.paymentContextType = PaymentContextType.SIGNED_PAYMENT;
		moveToFolderFormValues.paymentIds = "" + paymentId;
		Form<MovePaymentToFolderForm> moveToFolderForm = formFactory.form(MovePaymentToFolderForm.class).fill(moveToFolderFormValues);
		Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
		Form<PaymentFolderForm> newFolderForm = formFactory.form(PaymentFolderForm.class);
		Form<PaymentFolderForm> changeFolderNameForm = formFactory.form(PaymentFolderForm.class);
		Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
		// Only this form is bound from the current request; the others start empty.
		Form<GenerateOpenPaymentFromTemplateForm> generateForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);

		return ok(editpayment.render(form, pct, paymentId, payment.getPmtType(), formClass, null, folder,
			folderSelectForm, moveToFolderForm, deleteFolderForm, newFolderForm, changeFolderNameForm, paymentTemplateForm, periodicParametersForm,
			generateForm, false, request, messages));
	}

	/**
	 * The form is bound on the calling thread; its text holds the selected payment ids, which are
	 * parsed inside the async task.
	 */
	public CompletionStage<Result> printOverview(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		SimpleTextForm form = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get();
		String paymentIdsString = form.text;

		return CompletableFuture.supplyAsync(() -> {
			List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);

			Query<SignedPayment> query;
			// With no selection, the whole filtered and sorted list is printed without a folder
			// restriction; otherwise only the selected ids, still permission-checked, in the
			// default order.
			if(paymentIds.isEmpty()) {
				query = getQuery(
					user,
					Sorting.getSorting(user, Sorting.Table.PMT_SIGNED),
					PaymentFilter.getFilter(user),
					null,
					Util.displaySalaries(user)
				);
			} else {
				query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
			}
			try {
				// The anonymous subclass supplies the recipient, order type and state texts that
				// the printer asks for per payment.
				File file = new SignedPaymentsTableOverviewPrinter(user, messages.lang().locale(), BLLoggerPlay.getLogger(), GeneralUtils.printLogo(user)) {
					// Cache of the handler for the last payment, so repeated calls for the same
					// payment do not rebuild it from its payment data.
					private Integer lastPaymentId;
					private PaymentHandler<?> paymentHandler;

					@Override
					protected String getRecipientAccountRepresentation(SignedPayment payment) {
						// This local variable shadows the cache field; the value comes from
						// getPaymentData.
						PaymentHandler<?> paymentHandler = getPaymentData(payment);
						if(paymentHandler == null) {
							return null;
						}
						return paymentHandler.getRecipientAccount();
					}

					@Override
					protected String getPaymentOrderType(SignedPayment payment) {
						return PaymentUtils.getOrderDescription(
							payment.getAccount().getBank(), payment.getPmtType(),
							payment.getSend().getOrderNumber(), payment.getSend().getOrderType(), messages);
					}

					@Override
					protected String getOrderState(SignedPayment payment) {
						return SendUtil.getExtendedState(payment, messages.lang().toLocale());
					}

					private PaymentHandler<?> getPaymentData(SignedPayment payment) {
						// A new handler is built when none is cached or the id differs; for
						// example, payments 5, 5, 7 build handlers only for 5 and for 7.
						if((paymentHandler == null) || !payment.getId().equals(lastPaymentId)) {
							try {
								paymentHandler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
								lastPaymentId = payment.getId();
							} catch(PaymentException pe) {
								BLLoggerPlay.error("Failed to load payment handler for signed payment " + payment.getId(), pe);
								paymentHandler = null;
								lastPaymentId = null;
							}
						}
						return paymentHandler;
					}
				}.print(query.findList());

				// The PDF is sent as an attachment under the generated file's name.
				return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			} catch(PDFException | IOException | GeneralSecurityException pdfe) {
				BLLoggerPlay.error("Failed to print open payments overview to PDF file!", pdfe);
				return redirect(controllers.routes.SignedPayments.index(false))
					.flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", Utils.getLocalizedMessage(pdfe, messages)));
			}
		}, executionContext.current());
	}

	public CompletionStage<Result> exportOverview(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		SimpleTextForm form = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get();
		String paymentIdsString = form.text;
		// Read before the async task: the IBAN column goes into the CSV only when table column 8,
		// the account IBAN, is displayed.
		boolean includeIban = new SortingHandler(user, Sorting.Table.PMT_SIGNED).isColumnDisplayed(8);

		return CompletableFuture.supplyAsync(() -> {
			List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);

			Query<SignedPayment> query;
			// The query choice is the same as in printOverview: no selection exports the filtered
			// list, otherwise only the selected ids.
			if(paymentIds.isEmpty()) {
				query = getQuery(
					user,
					Sorting.getSorting(user, Sorting.Table.PMT_SIGNED),
					PaymentFilter.getFilter(user),
					null,
					Util.displaySalaries(user)
				);
			} else {
				query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
			}
			try {
				// The localized name plus ".csv" is only the download name; the data goes to a
				// separate temporary file.
				String filename = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.signedPayments") + ".csv";
				File tmpFile = Util.createTempFile(filename, ".tmp", true);
				// The temporary file is opened through EncryptData and wrapped in a counting
				// stream, which is then closed in the finally block.
				CountingFilterOutputStream outputStream = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(tmpFile));
				try {
					new SignedPaymentsTableCsvExport(messages.lang().locale(), Util.displaySalaries(user), includeIban) {
						// The state column shows the localized state description of the payment's
						// send.
						protected String getState(SignedPayment payment) {
							return PaymentUtils.getSendStateDescription(payment.getSend(), messages);
						}
					}.write(outputStream, query.findList());
				} finally {
					try {
						outputStream.close();
					} catch(IOException ioe) {
						BLLoggerPlay.warning("Failed to close output stream on temporary file " + tmpFile.getAbsolutePath() + "!", ioe);
					}
				}

				// The temporary file is sent as comma-separated values with the localized file
				// name.
				return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader(
					"Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(filename));
			} catch(IOException | GeneralSecurityException ioe) {
				BLLoggerPlay.error("Failed to export signed payments overview to CSV file!", ioe);
				return redirect(controllers.routes.SignedPayments.index(false)).flashing("HTMLerror", messages.at("payment.error.failedtoexport", Utils.getLocalizedMessage(ioe, messages)));
			}
		}, executionContext.current());
	}

	public Result createNewFolder(Http.Request request) {
		// Payments does the binding and saving; on success a flash names the new folder, otherwise
		// the page is rendered with the errors in the new-folder form.
		Form<PaymentFolderForm> newFolderNameForm = Payments.createNewFolder(request, formFactory, messagesApi, Sorting.Table.PMT_SIGNED);

		if(!newFolderNameForm.hasErrors()) {
			Messages messages = messagesApi.preferred(request);
			Map<String, String> flashMap = new HashMap<>();
			String folderName = newFolderNameForm.get().name;
			flashMap.put("success", messages.at("openpayments.folder.created", folderName));

			return redirect(controllers.routes.SignedPayments.index(false)).flashing(flashMap);
		}

		return index(request, null, false, newFolderNameForm, null, null, null);
	}

	public Result changeFolderName(Http.Request request) {
		// On failure the rename form with its errors is handed to index in the rename slot.
		Form<PaymentFolderForm> renameFolderNameForm = Payments.renameFolder(request, formFactory, messagesApi);

		if(!renameFolderNameForm.hasErrors()) {
			Messages messages = messagesApi.preferred(request);
			Map<String, String> flashMap = new HashMap<>();
			String folderName = renameFolderNameForm.get().name;
			flashMap.put("success", messages.at("openpayments.folder.changedname", folderName));

			return redirect(controllers.routes.SignedPayments.index(false)).flashing(flashMap);
		}

		return index(request, null, false, null, renameFolderNameForm, null, null);
	}

	public Result moveToFolder(Http.Request request) {
		// Payments returns the flash map; the selection is restored only when that map has no
		// success message, so the user can retry the move.
		Map<String, String> flashMap = Payments.moveToFolder(request, formFactory, messagesApi, Sorting.Table.PMT_SIGNED);

		return redirect(controllers.routes.SignedPayments.index(!Utils.hasSuccessFlash(flashMap))).flashing(flashMap);
	}

	public Result deleteFolder(Http.Request request) {
		// The folder name for the success message is read from the form returned by Payments.
		Form<DeleteFolderForm> deleteFolderForm = Payments.deleteFolder(request, formFactory, messagesApi, Sorting.Table.PMT_SIGNED);

		if(!deleteFolderForm.hasErrors()) {
			Messages messages = messagesApi.preferred(request);
			Map<String, String> flashMap = new HashMap<>();
			String folderName = deleteFolderForm.get().folderName;
			flashMap.put("success", messages.at("openpayments.folder.deleted", folderName));

			return redirect(controllers.routes.SignedPayments.index(false)).flashing(flashMap);
		}

		return index(request, null, false, null, null, null, deleteFolderForm);
	}

	public Result protocol(Http.Request request, int id) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The lookup is permission-checked; a found payment leads to the protocol of its send.
		SignedPayment signedPayment = getQueryCheckPermission(user)
			.where().eq("id", id).findOne();
		if(signedPayment != null) {
			return redirect(controllers.routes.Sent.protocol(signedPayment.getSend().getId()));
		}

		// -1 is passed when the payment is missing or not permitted, leaving the handling to the
		// Sent controller.
		return redirect(controllers.routes.Sent.protocol(-1));
	}

	public Result printProtocol(Http.Request request, int id) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SignedPayment signedPayment = getQueryCheckPermission(user)
			.where().eq("id", id).findOne();
		if(signedPayment != null) {
			return redirect(controllers.routes.Sent.printProtocol(signedPayment.getSend().getId()));
		}

		// -1 is passed here as well when the payment is not found.
		return redirect(controllers.routes.Sent.printProtocol(-1));
	}

	/**
	 * Builds on the permission query and replaces its ordering; the chosen column and direction
	 * are written back into the given Sorting.
	 */
	private Query<SignedPayment> getQuery(User user, Sorting sorting, PaymentFilter filter, PaymentFolder paymentFolder, boolean fullSalaryPermission) {
		Query<SignedPayment> query = getQueryCheckPermission(user, paymentFolder);

		// The active flag is checked again here, because printOverview and exportOverview pass the
		// stored filter without index's check.
		if((filter != null) && filter.isSignedPaymentsFilterActive()) {
			Expression filterExpr = filter.getSignedExpression(fullSalaryPermission);
			if(filterExpr != null) {
				query.where().add(filterExpr);
			}
		}

		// sorting, column 7 (execution date) descending by default
		int sortingColumn = (sorting.getSortingColumn() == null) ? 7 : sorting.getSortingColumn();
		// Without a stored column, sorting is descending; for example, a null column gives
		// executionDate desc, send.sent desc, id desc.
		boolean ascending = (sorting.getSortingColumn() == null) ? false : sorting.isSortAscending();
		String[] orderColumns;
		// Column 5 sorts by amount only with full salary permission, otherwise by salaryAmount;
		// column 2 and any unknown column sort by the five bank and order fields.
		switch(sortingColumn) {
			case 0:
				orderColumns = new String[] { "account.name" };
				break;
			case 1:
				orderColumns = new String[] { "send.state" };
				break;
			case 3:
				orderColumns = new String[] { "reference" };
				break;
			case 4:
				orderColumns = new String[] { "recipient" };
				break;
			case 5:
				orderColumns = fullSalaryPermission ? new String[] { "amount" } : new String[] { "salaryAmount" };
				break;
			case 6:
				orderColumns = new String[] { "purpose" };
				break;
			case 2:
			default:
				orderColumns = new String[] { "send.bank", "pmtType", "send.orderType", "send.fileType", "send.orderNumber" };
				break;
			case 8:
				orderColumns = new String[] { "account.iban" };
				break;
			case 9:
				orderColumns = new String[] { "folder.name" };
				break;
			case 10:
				orderColumns = new String[] { "originator" };
				break;
			case 11:
				orderColumns = new String[] { "send.sender" };
				break;
			case 12:
				orderColumns = new String[] { "pmtInfId" };
				break;
			case 13:
				orderColumns = new String[] { "createdUser.name" };
				break;
			case 14:
				orderColumns = new String[] { "recipientAccount" };
				break;
			case 15:
				// For user-name columns the branding decides whether family or given name is
				// compared first.
				if(Branding.getBranding().familyNameFirst()) {
					orderColumns = new String[] { "createdUser.familyName", "createdUser.givenName" };
				} else {
					orderColumns = new String[] { "createdUser.givenName", "createdUser.familyName" };
				}
				break;
			case 16:
				if(Branding.getBranding().familyNameFirst()) {
					orderColumns = new String[] { "send.sendingUser.familyName", "send.sendingUser.givenName" };
				} else {
					orderColumns = new String[] { "send.sendingUser.givenName", "send.sendingUser.familyName" };
				}
				break;
			case 17:
				orderColumns = new String[] { "purposeReference" };
				break;
			case 7:
				orderColumns = new String[] { "executionDate", "send.sent" };
				break;
		}
		// Clears the "account.name, id" order set in getQueryCheckPermission before the chosen
		// columns are added.
		query.orderBy(null); // remove default ordering
		for(String sortColumnName : orderColumns) {
			if(ascending) {
				query.orderBy().asc(sortColumnName);
			} else {
				query.orderBy().desc(sortColumnName);
			}
		}
		// id descending is always appended last, whatever the direction, so rows with equal values
		// keep a stable order.
		query.orderBy().desc("id");
		// The resolved values are stored, so a null column reads back as 7, descending.
		sorting.setSortingColumn(sortingColumn);
		sorting.setSortAscending(ascending);
		return query;
	}

	/**
	 * Resets filter to default settings and signed payments sorting
	 * @return to signed payments page
	 */
	public Result repairOverview(Http.Request request) {
		// Resets the stored filter, activates it and sets defaults, then deletes the stored
		// sorting so the next load uses column 7 descending.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentFilter filter = PaymentFilter.getFilter(user);
		filter.reset();
		filter.setSignedPaymentsFilterActive(true);
		// set default values
		List<Account> list = PaymentUtils.getAccounts(user.getName(), null, null, null, false);
		if((list != null) && !list.isEmpty()) {
			filter.setAccountId(list.getFirst().getId());
		}
		// From and to dates are both the current date, so with BETWEEN only payments executed
		// today match.
		filter.setExecutionDateCompator(FilterComparator.Date.BETWEEN);
		filter.setFromExecutionDate(new java.sql.Date(System.currentTimeMillis()));
		filter.setToExecutionDate(new java.sql.Date(System.currentTimeMillis()));
		filter.save();
		// Deleting the sorting also drops the stored folder, page and selection for this table.
		Sorting.deleteByUserAndTable(user, Sorting.Table.PMT_SIGNED);
		return redirect(controllers.routes.SignedPayments.index(false));
	}

}
