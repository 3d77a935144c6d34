package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.CsvImport;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.account.BankInfo;
import de.businesslogics.account.iban.SEPABankConnection;
import de.businesslogics.banking.api.BLZCache;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUser.UserState;
import de.businesslogics.banking.database.vo.ConverterFormat;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SclDirectory;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.dta.api.DtazvOriginatorData;
import de.businesslogics.banking.dta.api.DtazvRecipientData;
import de.businesslogics.banking.mt101.api.MT101OriginatorData;
import de.businesslogics.banking.mt101.api.MT101RecipientData;
import de.businesslogics.banking.payments.api.BankingPaymentPrinter;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.payments.core.PreferenceConstants.AnotherPaymentDialog;
import de.businesslogics.banking.sepa.api.ChequeRecipientData;
import de.businesslogics.banking.sepa.api.PostbarRecipientData;
import de.businesslogics.banking.sepa.api.SepaForeignRecipientData;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.banking.transfer.api.SendUtil;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.sepa.SEPAServiceLevel;
import de.businesslogics.format.sepa.at.AustrianFeeItem;
import de.businesslogics.format.sepa.at.AustrianFeeMessage;
import de.businesslogics.format.sepa.at.AustrianFeeMessageHandler;
import de.businesslogics.format.sepa.at.AustrianFeeType;
import de.businesslogics.format.sepa.at.AustrianFeeTypeProvider;
import de.businesslogics.format.sepa.at.KnownTaxOfficeRecipient;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Query;
import io.ebean.bean.EntityBean;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.inject.Inject;

import models.AustrianForeignPaymentForm;
import models.CsvImportInfo;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PaymentCsvImportForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PaymentImportForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentLockInfo;
import models.payments.PaymentPrinterInfo;
import models.payments.PaymentUtils;

import org.apache.pekko.stream.javadsl.Flow;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;

import views.Utils;

import static controllers.util.BLLoggerPlay.error;
import static controllers.util.BLLoggerPlay.warning;
import static java.util.concurrent.CompletableFuture.supplyAsync;
import static views.Utils.escapeNullsafe;
import static views.Utils.getLocalizedMessage;

/**
 * Every action of this controller goes through the payment authenticator first. This is why the
 * actions can read Security.USERNAME from the request attributes and resolve it to a User without
 * checking whether a login exists.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class Payments extends Controller {

  /**
   * Key in the user's sorting properties that holds the selected folder ID as text.
   * createNewFolder writes "-1" here, and importForm reads it back with "-1" as the default. A
   * negative value leaves the import form's folder unset.
   */
  public static final String PROPS_FOLDER = "folder";
  /**
   * Key in the user's sorting properties that holds the raw payment-ID selection string. Actions
   * store it before they redirect to an index route with selection set to true, so the list view
   * can mark the same rows again.
   */
  public static final String PROPS_SELECTION = "selection";

  private final MessagesApi messagesApi;
  private final FormFactory formFactory;
  /**
   * Used as the executor for every supplyAsync call in this controller. The async import and print
   * work then runs with the application's class loader and request context, not on the common
   * fork-join pool.
   */
  private final ClassLoaderExecutionContext executionContext;

  /**
   * Returns a payment filter description translation.
   * @param paymentFilter The current payment filter. The allowed user has to be set, if the filter uses user IDs.
   * @param user If some filter uses user IDs, then the allowed user IDs has to be set here.
   * @param context The current payment context type.
   * @param messages Messages for the translations.
   * @return The filter description translation.
   */
  public static String getFilterDescription(PaymentFilter paymentFilter, User user, PaymentContextType context,
                                            Messages messages) {
    // Exactly one of these four flags can be true. Any other context, such as the *_TO_PERIODIC
    // variants, ends in the IllegalArgumentException below before any text is built.
    boolean open = context == PaymentContextType.OPEN_PAYMENT;
    boolean periodic = context == PaymentContextType.PERIODIC_PAYMENT;
    boolean template = context == PaymentContextType.PAYMENT_TEMPLATE;
    boolean signed = context == PaymentContextType.SIGNED_PAYMENT;
    if ( !open && !periodic && !template && !signed ) {
      throw new IllegalArgumentException("Invalid payment context type " + context);
    }

    // Each filter criterion that is set appends one translated part. Every part except the first
    // is preceded by ", ", so an account criterion plus a text criterion gives two parts joined by
    // a comma and a space. When no criterion is set, the result is an empty string.
    StringBuilder result = new StringBuilder();

    // The account is read again by its ID. If it no longer exists, the account part is left out
    // silently, and the remaining parts still get their separators correctly, because the
    // separator check looks at the builder's current length.
    if ( paymentFilter.getAccountId() != null ) {
      Account account = Account.findById(paymentFilter.getAccountId());
      if ( account != null ) {
        result.append(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
      }
    }

    if ( paymentFilter.getPmtType() != null ) {
      if ( !result.isEmpty() ) result.append(", ");
      // The payment type label depends on the locale and on the branding flag for the newer ATX
      // wording, so the same filter can read differently for each branding.
      String description = PaymentTypeUtil.getUniquePaymentName(messages.lang().toLocale(),
                                                                paymentFilter.getPmtType(),
                                                                Branding.getBranding().useNewATXWording());
      // Only an explicit EQUAL comparator gets the "equal" wording. Any other value, including a
      // null comparator, falls through to the "not equal" wording.
      if ( paymentFilter.getPmtTypeComparator() == FilterComparator.PaymentType.EQUAL ) {
        result.append(messages.at("payment.filter.description.filterPmtType.equal", description));
      }
      else {
        result.append(messages.at("payment.filter.description.filterPmtType.notEqual", description));
      }
    }

    if ( paymentFilter.getText() != null && !paymentFilter.getText().isEmpty() ) {
      if ( !result.isEmpty() ) result.append(", ");
      // A blank text filter adds nothing. Otherwise STARTS_WITH, ENDS_WITH and CONTAINS_NOT each
      // pick their own message key, and any other comparator, including null, is described as
      // "contains".
      if ( paymentFilter.getTextComparator() == FilterComparator.Text.STARTS_WITH ) {
        result.append(BankingApiMessages.getString(messages.lang().locale(),
                                                   "Filter.text.startswith",
                                                   paymentFilter.getText()));
      }
      else if ( paymentFilter.getTextComparator() == FilterComparator.Text.ENDS_WITH ) {
        result.append(BankingApiMessages.getString(messages.lang().locale(),
                                                   "Filter.text.endswith",
                                                   paymentFilter.getText()));
      }
      else if ( paymentFilter.getTextComparator() == FilterComparator.Text.CONTAINS_NOT ) {
        result.append(BankingApiMessages.getString(messages.lang().locale(),
                                                   "Filter.text.containsnot",
                                                   paymentFilter.getText()));
      }
      else {
        result.append(BankingApiMessages.getString(messages.lang().locale(),
                                                   "Filter.text.contains",
                                                   paymentFilter.getText()));
      }
    }

    // The amount part needs both a comparator and a lower amount. The comparator's ordinal goes in
    // as the first message argument, so the message pattern can choose its wording by index. The
    // upper amount may be null, for comparators that use only one value.
    if ( paymentFilter.getAmountComparator() != null && paymentFilter.getAmountFrom() != null ) {
      if ( !result.isEmpty() ) result.append(", ");
      result.append(messages.at("sent.filter.amount", paymentFilter.getAmountComparator().ordinal(), paymentFilter.getAmountFrom(), paymentFilter.getAmountTo()));
    }

    // Execution dates are never described for templates or periodic payments. For open and signed
    // payments, a date part appears only when a comparator is set and at least one of the two
    // dates is present.
    if ( !template && !periodic && paymentFilter.getExecutionDateCompator() != null && ( paymentFilter.getFromExecutionDate() != null || paymentFilter.getToExecutionDate() != null ) ) {
      if ( !result.isEmpty() ) result.append(", ");

      FilterComparator.Date comparator;
      Date fromDate;
      Date toDate;
      // A BETWEEN range with no lower date is shown as "less than": the upper date moves into the
      // first message argument and the second argument becomes null. For example, BETWEEN with
      // only a "to" date set reads the same as LESS with that date.
      if ( paymentFilter.getExecutionDateCompator() == FilterComparator.Date.BETWEEN && paymentFilter.getFromExecutionDate() == null ) {
        comparator = FilterComparator.Date.LESS;
        fromDate = paymentFilter.getToExecutionDate();
        toDate = null;
      }
      else if ( paymentFilter.getExecutionDateCompator() == FilterComparator.Date.BETWEEN && paymentFilter.getToExecutionDate() == null ) {
        comparator = FilterComparator.Date.GREATER;
        fromDate = paymentFilter.getFromExecutionDate();
        toDate = null;
      }
      else {
        // Complete ranges and the other comparators keep their original values unchanged.
        comparator = paymentFilter.getExecutionDateCompator();
        fromDate = paymentFilter.getFromExecutionDate();
        toDate = paymentFilter.getToExecutionDate();
      }
      result.append(messages.at("payment.filter.description.executiondate",
                                comparator.ordinal(),
                                fromDate,
                                toDate));
    }

    // Only signed payments have a transmission state, so the state part is built for the signed
    // context only. Its text comes from the send utilities in the message's locale.
    if ( signed && paymentFilter.getState() != null ) {
      if ( !result.isEmpty() ) result.append(", ");

      result.append(messages.at("payment.filter.description.state",
                                SendUtil.getStateFilterText(paymentFilter.getState(),
                                                            messages.lang().locale())));
    }

    // A filter-user ID is shown only for open, periodic and signed payments, and only when a user
    // is given. Admins can resolve any user ID. Other users resolve only users inside their own
    // tenants. An ID that does not resolve is shown through the "general.invaliduser" message with
    // the raw ID.
    if ( ( open || periodic || signed ) && user != null && paymentFilter.getFilterUserId() != null ) {
      User filterUser;
      if ( user.isAdmin() ) {
        filterUser = DB.find(User.class)
                       .where()
                       .eq("id", paymentFilter.getFilterUserId())
                       .findOne();
      }else {
        filterUser = User.getByIdForTenants(paymentFilter.getFilterUserId(), user.getTenants(), true);
      }
      if ( !result.isEmpty() ) result.append(", ");
      result.append(messages.at("payment.filter.description.filterUser", filterUser != null ? filterUser.getDisplayName(Branding.getBranding().familyNameFirst(), true) : messages.at("general.invaliduser", paymentFilter.getFilterUserId())));
    }

    // Only open payments can be locked, so the locking-user part is built in the open context
    // only. The user is resolved with the same admin/tenant rule as the filter user.
    if ( open && user != null && paymentFilter.getLockingUserId() != null ) {
      User lockingUser;
      if ( user.isAdmin() ) {
        lockingUser = DB.find(User.class)
                       .where()
                       .eq("id", paymentFilter.getLockingUserId())
                       .findOne();
      }else {
        lockingUser = User.getByIdForTenants(paymentFilter.getLockingUserId(), user.getTenants(), true);
      }
      if ( !result.isEmpty() ) result.append(", ");
      result.append(messages.at("payment.filter.description.filterLockedBy", lockingUser != null ? lockingUser.getDisplayName(Branding.getBranding().familyNameFirst(), true) : messages.at("general.invaliduser", paymentFilter.getLockingUserId())));
    }

    // The submitting user applies only to signed payments. It is resolved the same way, and an
    // unknown ID falls back to the invalid-user text.
    if ( signed && user != null && paymentFilter.getSubmittingUserId() != null ) {
      User submittingUser;
      if ( user.isAdmin() ) {
        submittingUser = DB.find(User.class)
                       .where()
                       .eq("id", paymentFilter.getSubmittingUserId())
                       .findOne();
      }else {
        submittingUser = User.getByIdForTenants(paymentFilter.getSubmittingUserId(), user.getTenants(), true);
      }
      if ( !result.isEmpty() ) result.append(", ");
      result.append(messages.at("payment.filter.description.filterSubmittedBy",
                                submittingUser != null ? submittingUser.getDisplayName(Branding.getBranding().familyNameFirst(), true) : messages.at("general.invaliduser", paymentFilter.getSubmittingUserId())));
    }

    return result.toString();
  }

  /**
   * Maps a folder ID to a folder in three cases. -1 returns null, which differs from NULL_FOLDER.
   * The NO_FOLDER_ID marker returns the shared NULL_FOLDER sentinel. Any other ID is looked up for
   * this user, so a folder the user cannot see also comes back as null.
   */
  public static PaymentFolder getFolder( User user, int folderId ) {
    if ( folderId == -1 ) return null;
    if ( folderId == MovePaymentToFolderForm.NO_FOLDER_ID ) return PaymentFolder.NULL_FOLDER;
    return PaymentFolder.findById(folderId, user);
  }

  /**
   * Creates a new payment folder.
   * @param request The HTTP request with the folder ID.
   * @param formFactory The form factory for the binding the model data.
   * @param messagesApi Messages servie to translate the messages.
   * @param sortingT Sorting type to get a sorting settings.
   * @return The form with invalid data or success.
   */
  static Form<PaymentFolderForm> createNewFolder(Http.Request request, FormFactory formFactory, MessagesApi messagesApi, Sorting.Table sortingT) {
    // The returned form tells the caller the outcome: any errors mean the folder was not created,
    // and no errors mean it was saved.
    Messages messages = messagesApi.preferred(request);

    Form<PaymentFolderForm> form = formFactory.form(PaymentFolderForm.class).bindFromRequest(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    // Folder validation runs only on a form that bound cleanly, because form.get() needs a bound
    // value. The validation returns a new form instance, which may carry errors.
    if ( !form.hasErrors() ) {
      form = form.get().validateFolderChanges(form, user, true, messages.lang().toLocale());
    }

    if ( !form.hasErrors() ) {
      // After saving, the folder property in the sorting settings of the given table is set back
      // to "-1", so the list is no longer limited to a single folder.
      form.get().saveNewFolder();
      SortingHandler sorting = new SortingHandler(user, sortingT);
      sorting.setProperty(PROPS_FOLDER, "-1");
    }

    return form;
  }

  /**
   * Changes/renames a payment folder.
   * @param request The HTTP request with the folder ID.
   * @param formFactory The form factory for the binding the model data.
   * @param messagesApi Messages servie to translate the messages.
   * @return The form with invalid data or success.
   */
  static Form<PaymentFolderForm> renameFolder(Http.Request request, FormFactory formFactory, MessagesApi messagesApi) {
    Messages messages = messagesApi.preferred(request);

    Form<PaymentFolderForm> form = formFactory.form(PaymentFolderForm.class).bindFromRequest(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    // Same flow as creation, but the validation is called with the new-folder flag set to false,
    // and a valid form renames the folder instead of creating one.
    if ( !form.hasErrors() ) {
      form = form.get().validateFolderChanges(form, user, false, messages.lang().toLocale());
    }

    if ( !form.hasErrors() ) {
      form.get().changeFolderName();
    }

    return form;
  }

  /**
   * Moves payments to a payment folder.
   * @param request The HTTP request with the folder ID.
   * @param formFactory The form factory for the binding the model data.
   * @param messagesApi Messages servie to translate the messages.
   * @return The flash messages of the operation.
   */
  static Map<String, String> moveToFolder(Http.Request request, FormFactory formFactory, MessagesApi messagesApi, Sorting.Table sortingT) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    Form<MovePaymentToFolderForm> form = formFactory.form(MovePaymentToFolderForm.class).bindFromRequest(request);
    Map<String,String> flashMap = new HashMap<>();
    // Validation and storing both report only through the flash map, so the caller gets messages
    // instead of a form. Storing runs right after validation, and its behaviour with validation
    // messages in the map is decided inside MovePaymentToFolderForm.
    if ( !form.hasErrors() ) {
      form.get().validate(flashMap, messages, user);
      form.get().store(flashMap, messages, user);
    }else {
      // A form that fails to bind produces one generic error. No payment is moved.
      flashMap.put("error", messages.at("openpayments.error.failedtomovepayments"));
    }

    // When the move produced no success flash, the submitted payment IDs go into the selection
    // property, so the list opens with the same rows still selected.
    if ( !form.hasErrors() && !Utils.hasSuccessFlash(flashMap) ) {
      String paymentIds = form.get().paymentIds;
      SortingHandler sorting = new SortingHandler(user, sortingT);
      sorting.setProperty(PROPS_SELECTION, paymentIds);
    }

    return flashMap;
  }

  /**
   * Deletes a payment folder.
   * @param request The HTTP request with the folder ID.
   * @param formFactory The form factory for the binding the model data.
   * @param messagesApi Messages servie to translate the messages.
   * @param sortingT Sorting type to get a sorting settings.
   * @return The form with invalid data or success.
   */
  static Form<DeleteFolderForm> deleteFolder(Http.Request request, FormFactory formFactory, MessagesApi messagesApi, Sorting.Table sortingT) {
    Messages messages = messagesApi.preferred(request);

    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // The user's sorting settings for the table are loaded before binding and passed into
    // deleteFolder together with the user.
    Sorting sorting = Sorting.getSorting(user, sortingT);

    Form<DeleteFolderForm> form = formFactory.form(DeleteFolderForm.class).bindFromRequest(request);
    // Each step runs only if the previous one left no errors, and each step returns the form to
    // pass on. A failed validation therefore stops the deletion.
    if ( !form.hasErrors() ) form = form.get().validate(form, user, messages);
    if ( !form.hasErrors() ) form = form.get().deleteFolder(form, user, sorting, messages);

    return form;
  }

  /**
   * Constructor used by Play's dependency injection. The three services are kept for the
   * non-static actions, which use them to translate messages, bind forms and schedule async work.
   */
  @Inject
  public Payments(MessagesApi messagesApi,
                  FormFactory formFactory,
                  ClassLoaderExecutionContext executionContext) {
      this.messagesApi = messagesApi;
      this.formFactory = formFactory;
      this.executionContext = executionContext;
  }

  /**
   * Finds the bank name for a given BLZ.
   * @param blz Bank code to find the bank name.
   * @return The bank name for the BLZ.
   */
  public Result findBankFromBlz(String blz) {
    // search for BLZ
    if ( RegularExpressions.GERMAN_BANK_CODE.matches(blz) ) {
      // The code is checked against the German bank code pattern first. Whitespace is then removed
      // before the cache lookup, so an input the pattern accepts, such as "123 456 78", is looked
      // up as "12345678".
      String bankName = BLZCache.getBankName(blz.replaceAll("\\s", ""));
      if ( bankName != null ) {
        // The bank name is sent as raw UTF-8 bytes. An invalid code or an unknown bank gets an
        // empty 200 response instead of an error status, so autocomplete callers can treat an
        // empty body as "not found".
        return ok(bankName.getBytes(StandardCharsets.UTF_8));
      }
    }
    return ok();
  }

  /**
   * Finds the bank name for a given BIC.
   * @param bic Bank BIC to find the bank name.
   * @return The bank name for the BIC.
   */
  public Result findBankFromBic(String bic) {
    // search for BIC
    if ( RegularExpressions.BIC.matches(bic) ) {
      // BIC lookups work like the bank code lookup: the pattern is checked, whitespace is removed,
      // and the SCL directory is asked for the name. A missing entry or a missing name leads to an
      // empty 200 response.
      SclDirectory scl = SclDirectory.getForBIC(bic.replaceAll("\\s", ""));
      if ( scl != null && scl.getName() != null ) {
        return ok(scl.getName().getBytes(StandardCharsets.UTF_8));
      }
    }
    return ok();
  }

  /**
   * Finds the DTAZV customer number for a given account id of an account the user may see
   * @param originatorAccountId The id of the originator account
   * @return The customer number of the account
   */
 public Result findDtazvCustomerNumberForOriginatorAccount(Http.Request request, int originatorAccountId) {
    // The account is resolved only among those the current user may see, so another user's account
    // ID gives an empty response. The same happens for an account with an empty German account
    // number.
    Account account = Account.findAccountByIdAndUser(originatorAccountId, User.getUser(request.attrs().get(Security.USERNAME)));
    if ( account != null  && !account.getGermanAccountNumber().isEmpty() ) {
     return ok(account.getGermanAccountNumber().getBytes(StandardCharsets.UTF_8));
    }
    return ok();
  }

  /**
   * Finds a BIC by name.
   * @param searchString Searchstring for BIC by name.
   * @param serviceString SCT service to get only BICS for that service. If this parameter is null, then no service filter will be applied.
   * @return Binary data with BIC name as UTF-8 string.
   */
  public Result findBics(String searchString, String serviceString) {
    // The service is found by exact enum-name comparison. A null or unknown service string leaves
    // service null, and the BIC search then applies no service filter.
    BicLoader.Service service = null;
    for ( BicLoader.Service bicService : BicLoader.Service.values() ) {
      if ( bicService.name().equals(serviceString) ) {
        service = bicService;
        break;
      }
    }
    StringBuilder builder = new StringBuilder();
    int count = 0;
    // Each match becomes one "BIC - name" line. The counter is checked after appending, so the
    // tenth line triggers the break and the response holds at most 10 lines.
    for ( SclDirectory sclDirectory : BicLoader.getInstance().findSclDirectoriesContaining(searchString, service) ) {
      if ( !builder.isEmpty() ) builder.append('\n');
      builder.append(sclDirectory.getBic()).append(" - ").append(sclDirectory.getName());
      if ( count++ >= 9 ) break;
    }
    byte[] resultData = builder.toString().getBytes(StandardCharsets.UTF_8);
    return ok(resultData);
  }

  /**
   * Finder for text input autocomplete for payment originator.
   * @param request The HTTP-request.
   * @param searchString Search string to find the originator data.
   * @param tenantId The tenant for the originator. Use -1 for all allowed tenants.
   * @param types Space-separated PaymentType list to filter the type of the originator.
   * @return Created binary data with one originator per line and tab-separated value fields,
   *         starting with the payment type and the name, followed by the type-specific fields.
   */
  public Result findOriginators(Http.Request request, String searchString, int tenantId, String types) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // The space-separated type names are turned into enum values with valueOf, so each name must
    // match a PaymentType constant exactly.
    List<PaymentType> paymentTypes = new ArrayList<>();
    if ( types != null ) {
      for ( String type : types.split(" ") ) {
        paymentTypes.add(PaymentType.valueOf(type));
      }
    }

    Tenant tenant;
    // A non-negative tenant ID is resolved for this user. If it is not found, tenant is null, and
    // the query below falls back to all originators the user may see, the same as passing -1.
    if ( tenantId >= 0 ) {
      tenant = Tenant.findById(tenantId, user, false);
    }
    else tenant = null;

    Query<PaymentOriginator> query;
    if ( tenant == null ) {
      query = PaymentOriginator.findQueryforUser(user);
    }
    else {
      // With an explicit tenant, the query is limited to that tenant's originators and sorted by
      // name and then by payment type.
      query = DB.find(PaymentOriginator.class)
                .where()
                .eq("tenant", tenant)
                .orderBy("name asc, paymentType asc")
                .query();
    }
    // The type and name filters are added to either query. The name filter is a substring LIKE
    // match, and the row limit keeps the response to at most 10 originators.
    if ( !paymentTypes.isEmpty() ) {
      query.where().in("paymentType", paymentTypes);
    }
    if ( searchString != null && !searchString.isEmpty() ) {
      query.where().like("name", "%" + searchString + "%");
    }
    query.orderBy("name");
    query.setMaxRows(10);

    StringBuilder result = new StringBuilder();
    for ( PaymentOriginator originator : query.findList() ) {
      // Lines are separated by newlines. Originators whose type is not SEPA, DTAZV or MT101 add no
      // fields, so such an originator produces an empty line.
      if ( !result.isEmpty() ) result.append('\n');

      if ( originator.getPaymentType() == PaymentType.SEPA ) {
        String pmtType = originator.getPaymentType().name();

        // All SEPA fields start as empty strings. If loading the stored originator data fails, the
        // line is still written, with only the type filled and every other field empty, so the
        // client always receives the full column count.
        String name = "";
        String creditorId = "";
        String taxNumber = "";
        String dept = "";
        String subDept = "";
        String street = "";
        String buildingNumber = "";
        String buildingName = "";
        String floor = "";
        String town = "";
        String room = "";
        String postBox = "";
        String townLocationName = "";
        String districtName = "";
        String postCode = "";
        String subCountry = "";
        String country = "";
        String senderBic = "";
        SepaOriginatorData originatorData = new SepaOriginatorData();
        try {
          originatorData.setPaymentOriginator(originator);
          name = originatorData.getName();
          if ( originatorData.getCreditorId() != null ) creditorId = originatorData.getCreditorId();
          if ( originatorData.getTaxNumber() != null ) taxNumber = originatorData.getTaxNumber();
          if ( originatorData.getSenderBic() != null ) senderBic = originatorData.getSenderBic();

          AddressData oAddress = originatorData.getAddress();
          if ( oAddress != null ) {
            if ( oAddress.getDepartment() != null ) dept = oAddress.getDepartment();
            if ( oAddress.getSubDepartment() != null ) subDept = oAddress.getSubDepartment();
            if ( oAddress.getStreetName() != null ) street = oAddress.getStreetName();
            if ( oAddress.getBuildingNumber() != null ) buildingNumber = oAddress.getBuildingNumber();
            if ( oAddress.getBuildingName() != null ) buildingName = oAddress.getBuildingName();
            if ( oAddress.getFloor() != null ) floor = oAddress.getFloor();
            if ( oAddress.getTownName() != null ) town = oAddress.getTownName();
            if ( oAddress.getRoom() != null) room = oAddress.getRoom();
            if ( oAddress.getPostBox() != null) postBox = oAddress.getPostBox();
            if ( oAddress.getDistrictName() != null) districtName = oAddress.getDistrictName();
            if ( oAddress.getTownLocationName() != null) townLocationName = oAddress.getTownLocationName();
            if ( oAddress.getPostCode() != null ) postCode = oAddress.getPostCode();
            if ( oAddress.getCountrySubDivision() != null ) subCountry = oAddress.getCountrySubDivision();
            if ( oAddress.getCountry() != null ) country = oAddress.getCountry();
          }
        } catch ( IOException e ) {
          error("Failed to load payment originator!", e);
        }
        
        // The SEPA line has 19 fields, each followed by a tab: type, name, creditor ID, tax
        // number, department, sub-department, street, building number, building name, floor, town,
        // room, post box, town location, district, post code, country subdivision, country and
        // sender BIC. The client reads the fields by position, so this order must not change.
        result.append(pmtType).append('\t');
        result.append(name).append('\t');
        result.append(creditorId).append('\t');
        result.append(taxNumber).append('\t');
        result.append(dept).append('\t');
        result.append(subDept).append('\t');
        result.append(street).append('\t');
        result.append(buildingNumber).append('\t');
        result.append(buildingName).append('\t');
        result.append(floor).append('\t');
        result.append(town).append('\t');
        result.append(room).append('\t');
        result.append(postBox).append('\t');
        result.append(townLocationName).append('\t');
        result.append(districtName).append('\t');
        result.append(postCode).append('\t');
        result.append(subCountry).append('\t');
        result.append(country).append('\t');
        result.append(senderBic).append('\t');      
      }
      else if(originator.getPaymentType() == PaymentType.DTAZV) {
        // A DTAZV line holds type, name, second name, street, town and contact, with no trailing
        // tab. A null optional field leaves an empty column between its tabs. An IOException can
        // leave a partial line, because fields are appended while loading.
        DtazvOriginatorData originatorData = new DtazvOriginatorData();
        try {
          originatorData.setPaymentOriginator(originator);
          result.append(originator.getPaymentType().name()).append('\t');
          result.append(originatorData.getName()).append('\t');
          if ( originatorData.getName2() != null  ) {
            result.append(originatorData.getName2());
          }
          result.append('\t');
          if ( originatorData.getStreet() != null ) {
            result.append(originatorData.getStreet());
          }
          result.append('\t');
          if (originatorData.getTown() != null ) {
            result.append(originatorData.getTown());
          }
          result.append('\t');
          if (originatorData.getContact() != null) {
            result.append(originatorData.getContact());
          }
        }
        catch( IOException e) {
          error("Failed to load payment originator!", e);  
        }
      }
      else if ( originator.getPaymentType() == PaymentType.MT101 ) {
        // An MT101 line holds type, name, second name, street, town, sender BIC and receiver BIC,
        // in that order, each null field written as an empty column.
        MT101OriginatorData originatorData = new MT101OriginatorData();
        try {
          originatorData.setPaymentOriginator(originator);
          result.append(originator.getPaymentType().name()).append('\t');
          result.append(originatorData.getName()).append('\t');
          if ( originatorData.getName2() != null  ) {
            result.append(originatorData.getName2());
          }
          result.append('\t');
          if ( originatorData.getStreet() != null ) {
            result.append(originatorData.getStreet());
          }
          result.append('\t');
          if (originatorData.getTown() != null ) {
            result.append(originatorData.getTown());
          }
          result.append('\t');
          if ( originatorData.getSenderBic() != null ) {
            result.append(originatorData.getSenderBic());
          }
          result.append('\t');
          if ( originatorData.getReceiverBic() != null ) {
            result.append(originatorData.getReceiverBic());
          }
        }
        catch( IOException e) {
          error("Failed to load payment originator!", e);  
        }     
      }
    }
    return ok(result.toString().getBytes(StandardCharsets.UTF_8));
  }

    /**
   * Returns the required data for a payment folder as JSON object. 
   * @param request The http request.
   * @param messages The messages for translations
   * @param newFolderNameForm Create-from 
   * @param changeFolderNameForm Rename form
   * @param deleteFolderForm Delete form
   * @return The Base64-encoded JSON data.
   */
  public static String loadJsParametersForFolders(Http.Request request, Messages messages,
                                                  Form<PaymentFolderForm> newFolderNameForm, Form<PaymentFolderForm> changeFolderNameForm,
                                                  Form<DeleteFolderForm> deleteFolderForm) {
    // The three flags are written as the strings "true" or "false". A flag is true only when its
    // form was passed in and has errors, so the page reopens just the dialog that failed.
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    ObjectNode resultJson = Json.newObject();
    resultJson.put("show_newfolderform", String.valueOf(newFolderNameForm != null && newFolderNameForm.hasErrors()));
    resultJson.put("show_renamefolderform", String.valueOf(changeFolderNameForm != null && changeFolderNameForm.hasErrors()));
    resultJson.put("show_deletefolderform", String.valueOf(deleteFolderForm != null && deleteFolderForm.hasErrors()));

    List<PaymentFolder> folders = PaymentFolder.findAll(user);
    if ( folders != null && !folders.isEmpty() ) {
      // The "folders" array is added only when the user has at least one folder. Clients must
      // handle the key being absent.
      ArrayNode paymentsNode = resultJson.putArray("folders");

      for ( PaymentFolder folder : folders ) {
        ObjectNode paymentNode = paymentsNode.addObject();

        paymentNode.put("id", folder.getId());

        // Each folder gets four counts: open, signed and periodic payments plus templates. Each
        // count is stored both as a number and as a translated sentence, and each is a separate
        // count query run with the user's name.
        int containedOpenPayments = PaymentUtils.countOpenPaymentsForFolder(user.getName(), folder.getId());
        paymentNode.put("policyForOpenPayments", messages.at("openpayments.folder.containedOpenPayments", containedOpenPayments));
        paymentNode.put("countOpen", containedOpenPayments);

        int containedSignedPayments = PaymentUtils.countSignedPaymentsForFolder(user.getName(), folder.getId());
        paymentNode.put("policyForSignedPayments", messages.at("openpayments.folder.containedSignedPayments", containedSignedPayments));
        paymentNode.put("countSigned", containedSignedPayments);

        int containedPeriodicPayments = PaymentUtils.countPeriodicPaymentsForFolder(user.getName(), folder.getId());
        paymentNode.put("policyForPeriodicPayments", messages.at("openpayments.folder.containedPeriodicPayments", containedPeriodicPayments));
        paymentNode.put("countPeriodic", containedPeriodicPayments);

        int containedPaymentTemplates = PaymentUtils.countPaymentTemplatesForFolder(user.getName(), folder.getId());
        paymentNode.put("policyForPaymentTemplates", messages.at("openpayments.folder.containedPaymentTemplates", containedPaymentTemplates));
        paymentNode.put("countTemplates", containedPaymentTemplates);
      }
    }
    // asciiStringify escapes every non-ASCII character, so encoding the JSON as US-ASCII loses
    // nothing. The Base64 text can then be embedded in the page safely as a single token.
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Finder for text input autocomplete for recipients.
   * @param request The HTTP-request.
   * @param searchString Search string to find the recipient data.
   * @param tenantId The tenant for the recipient. Use -1 for all allowed tenants.
   * @param types Space-separated PaymentType list to filter the type of the recipient.
   * @return Created binary data with one recipient per line and tab-separated value fields:
   *         ID, payment type, display name, name, account number, bank code, followed by the type-specific fields.
   */
  public Result findRecipientsAt(Http.Request request, String searchString, int tenantId, String types) {
    // Austrian variant: foreign SEPA recipients without a stored fee type get an empty fee column
    // instead of the default.
    return findAllRecipients(request, searchString, tenantId, types, true);
  }

  /**
   * Finder for text input autocomplete for recipients.
   * @param request The HTTP-request.
   * @param searchString Search string to find the recipient data.
   * @param tenantId The tenant for the recipient. Use -1 for all allowed tenants.
   * @param types Space-separated PaymentType list to filter the type of the recipient.
   * @return Created binary data with one recipient per line and tab-separated value fields:
   *         ID, payment type, display name, name, account number, bank code, followed by the type-specific fields.
   */
  public Result findRecipients(Http.Request request, String searchString, int tenantId, String types) {
    // Standard variant: foreign SEPA recipients without a stored fee type are shown with the
    // "SHAR" fee type.
    return findAllRecipients(request, searchString, tenantId, types, false);
  }

  /**
   * Finder for text input autocomplete for recipients.
   * @param request The HTTP-request.
   * @param searchString Search string to find the recipient data.
   * @param tenantId The tenant for the recipient. Use -1 for all allowed tenants.
   * @param types Space-separated PaymentType list to filter the type of the recipient.
   * @param isAtPayment If true, foreign SEPA recipients without fee type get an empty fee type instead of "SHAR".
   * @return Created binary data with one recipient per line and tab-separated value fields:
   *         ID, payment type, display name, name, account number, bank code, followed by the type-specific fields.
   */
  private Result findAllRecipients(Http.Request request, String searchString, int tenantId, String types, boolean isAtPayment) {
    Messages messages = messagesApi.preferred(request);
    // An empty or null type list returns an empty 200 response before any database work. Each
    // listed name must be an exact PaymentType constant.
    List<PaymentType> paymentTypes = new ArrayList<>();
    if ( types != null ) {
      for ( String type : types.split(" ") ) {
        paymentTypes.add(PaymentType.valueOf(type));
      }
    }

    if ( paymentTypes.isEmpty() ) return ok();

    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // A valid tenant ID limits the search to that tenant. A negative or unresolved ID searches
    // every tenant of the user.
    Tenant tenant = tenantId >= 0 ? Tenant.findById(tenantId, user, false) : null;
    List<Tenant> tenants = tenant != null ? Collections.singletonList(tenant) : user.getTenants();
    List<PaymentRecipient> recipients = PaymentRecipient.findRecipientsByNameOrAccountNumberLike(paymentTypes, searchString, tenants);
    // A null result is treated as an empty list. Longer results are cut to the first 10, and the
    // loop counter caps them again. After the loop, count equals the number of recipients written,
    // from 0 to 10.
    if ( recipients == null ) recipients = new ArrayList<>();
    else if ( recipients.size() > 10 ) recipients = recipients.subList(0, 10);

    StringBuilder result = new StringBuilder();
    int count = 0;
    for ( PaymentRecipient recipient : recipients ) {
      if ( count++ >= 10 ) break;
      if ( !result.isEmpty() ) result.append('\n');
      // Every line starts with six columns, each followed by a tab: ID, payment type, display
      // name, name, account number and bank code. Null account numbers and bank codes become empty
      // columns. The type-specific columns follow at fixed positions.
      result.append(recipient.getId()).append('\t');
      result.append(recipient.getPaymentType().name()).append('\t');
      result.append(recipient.getDisplayName()).append('\t');
      result.append(recipient.getName()).append('\t');
      if ( recipient.getAccountNumber() != null ) {
        result.append(recipient.getAccountNumber());
      }
      result.append('\t');
      if ( recipient.getBankCode() != null ) {
        result.append(recipient.getBankCode());
      }
      result.append('\t');

      switch ( recipient.getPaymentType() ) {
        case SEPA:
          // A SEPA recipient adds the mandate sign date in the locale's date-picker format, then
          // sequence type, mandate ID, purpose, country, department, sub-department, street,
          // building number, building name, floor, town, post code, subdivision, LEI, room, post
          // box, town location and district.
          SepaRecipientData recipientData = new SepaRecipientData();
          try {
            recipientData.setPaymentRecipient(recipient);
            if ( recipientData.getMandateSignDate() != null ) {
              result.append(Utils.getJavaDatePickerFormat(messages.lang().locale()).format(recipientData.getMandateSignDate()));
            }
            result.append('\t');
            if ( recipientData.getSequenceType() != null ) {
              result.append(recipientData.getSequenceType());
            }
            result.append('\t');
            if ( recipient.getSepaMandateId() != null ) {
              result.append(recipient.getSepaMandateId());
            }
            result.append('\t');
            if ( recipient.getPurpose() != null ) {
              result.append(recipient.getPurpose());
            }
            result.append('\t');

            if(recipientData.getAddress() != null && recipientData.getAddress().getCountry() != null) {
              result.append(recipientData.getAddress().getCountry());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getDepartment() != null) {
              result.append(recipientData.getAddress().getDepartment());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getSubDepartment() != null) {
              result.append(recipientData.getAddress().getSubDepartment());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getStreetName() != null) {
              result.append(recipientData.getAddress().getStreetName());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getBuildingNumber() != null) {
              result.append(recipientData.getAddress().getBuildingNumber());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getBuildingName() != null) {
              result.append(recipientData.getAddress().getBuildingName());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getFloor() != null) {
              result.append(recipientData.getAddress().getFloor());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getTownName() != null) {
              result.append(recipientData.getAddress().getTownName());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getPostCode() != null) {
              result.append(recipientData.getAddress().getPostCode());
            }
            result.append('\t');
            if(recipientData.getAddress() != null && recipientData.getAddress().getCountrySubDivision() != null) {
              result.append(recipientData.getAddress().getCountrySubDivision());
            }
            result.append('\t');
            if (recipientData.getLeiNumber() != null && !recipientData.getLeiNumber().isEmpty()) {
              result.append(recipientData.getLeiNumber());
            }
            result.append('\t');
            if ( recipientData.getAddress() != null && recipientData.getAddress().getRoom() != null) {
              result.append(recipientData.getAddress().getRoom());
            }
            result.append('\t');
            if ( recipientData.getAddress() != null && recipientData.getAddress().getPostBox() != null) {
              result.append(recipientData.getAddress().getPostBox());
            }
            result.append('\t');
            if ( recipientData.getAddress() != null && recipientData.getAddress().getTownLocationName() != null) {
              result.append(recipientData.getAddress().getTownLocationName());
            }
            result.append('\t');
            if ( recipientData.getAddress() != null && recipientData.getAddress().getDistrictName() != null) {
              result.append(recipientData.getAddress().getDistrictName());
            }
          } catch ( IOException e ) {
            error("Failed to load SEPA payment recipient!", e);
          }
          break;

        case MANDATE:
          // A mandate recipient adds creditor, creditor ID, mandate ID, sign date, purpose,
          // mandate type and sequence type. Then come the address columns, in the same order as
          // for SEPA recipients, starting with country. Enum values are written by their constant
          // names.
          SepaMandateData sepaMandateData = new SepaMandateData();
          try {
            sepaMandateData.setPaymentRecipient(recipient);
            if ( sepaMandateData.getCreditor() != null ) {
              result.append(sepaMandateData.getCreditor());
            }
            result.append('\t');
            if ( sepaMandateData.getCreditorId() != null ) {
              result.append(sepaMandateData.getCreditorId());
            }
            result.append('\t');
            if ( recipient.getSepaMandateId() != null ) {
              result.append(recipient.getSepaMandateId());
            }
            result.append('\t');
            if ( sepaMandateData.getMandateSignDate() != null ) {
              result.append(Utils.getJavaDatePickerFormat(messages.lang().locale()).format(sepaMandateData.getMandateSignDate()));
            }
            result.append('\t');
            if ( recipient.getPurpose() != null ) {
              result.append(recipient.getPurpose());
            }
            result.append('\t');
            if ( sepaMandateData.getMandateType() != null ) {
              result.append(sepaMandateData.getMandateType().name());
            }
            result.append('\t');
            if ( sepaMandateData.getSequenceType() != null ) {
              result.append(sepaMandateData.getSequenceType().name());
            }
            result.append('\t');

            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getCountry() != null) {
              result.append(sepaMandateData.getAddress().getCountry());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getDepartment() != null) {
              result.append(sepaMandateData.getAddress().getDepartment());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getSubDepartment() != null) {
              result.append(sepaMandateData.getAddress().getSubDepartment());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getStreetName() != null) {
              result.append(sepaMandateData.getAddress().getStreetName());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getBuildingNumber() != null) {
              result.append(sepaMandateData.getAddress().getBuildingNumber());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getBuildingName() != null) {
              result.append(sepaMandateData.getAddress().getBuildingName());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getFloor() != null) {
              result.append(sepaMandateData.getAddress().getFloor());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getTownName() != null) {
              result.append(sepaMandateData.getAddress().getTownName());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getPostCode() != null) {
              result.append(sepaMandateData.getAddress().getPostCode());
            }
            result.append('\t');
            if(sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getCountrySubDivision() != null) {
              result.append(sepaMandateData.getAddress().getCountrySubDivision());
            }
            result.append('\t');
            if (sepaMandateData.getLeiNumber() != null && !sepaMandateData.getLeiNumber().isEmpty() ) {
              result.append(sepaMandateData.getLeiNumber());
            }
            result.append('\t');
            if ( sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getRoom() != null) {
              result.append(sepaMandateData.getAddress().getRoom());
            }
            result.append('\t');
            if ( sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getPostBox() != null) {
              result.append(sepaMandateData.getAddress().getPostBox());
            }
            result.append('\t');
            if ( sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getTownLocationName() != null) {
              result.append(sepaMandateData.getAddress().getTownLocationName());
            }
            result.append('\t');
            if ( sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getDistrictName() != null) {
              result.append(sepaMandateData.getAddress().getDistrictName());
            }
          } catch ( IOException e ) {
            error("Failed to load SEPA mandate!", e);
          }
          break;

        case DTAZV:
          // A DTAZV recipient adds second name, street, town, country, then the bank's name,
          // second name, street, town and country, four purpose lines and the fee type, with no
          // trailing tab.
          DtazvRecipientData dtazvRecipientData = new DtazvRecipientData();
          try {
            dtazvRecipientData.setPaymentRecipient(recipient);        

            if(dtazvRecipientData.getName2() != null) {
              result.append(dtazvRecipientData.getName2());
            }
            result.append('\t');
            if(dtazvRecipientData.getStreet() != null) {
              result.append(dtazvRecipientData.getStreet());
            }
            result.append('\t');
            if(dtazvRecipientData.getTown() != null) {
              result.append(dtazvRecipientData.getTown());
            } 
            result.append('\t');
            if(dtazvRecipientData.getCountry() != null) {
              result.append(dtazvRecipientData.getCountry());
            }
            result.append('\t');
            if(dtazvRecipientData.getBankName() != null) {
              result.append(dtazvRecipientData.getBankName());
            }
            result.append('\t');
            if(dtazvRecipientData.getBankName2() != null) {
              result.append(dtazvRecipientData.getBankName2());
            } 
            result.append('\t');
            if(dtazvRecipientData.getBankStreet() != null) {
              result.append(dtazvRecipientData.getBankStreet());
            }
            result.append('\t');
            if(dtazvRecipientData.getBankTown() != null) {
              result.append(dtazvRecipientData.getBankTown());
            } 
            result.append('\t');
            if(dtazvRecipientData.getBankCountry() != null) {
              result.append(dtazvRecipientData.getBankCountry());
            } 
            result.append('\t');
            if(dtazvRecipientData.getPurpose1() != null) {
              result.append(dtazvRecipientData.getPurpose1());
            }
            result.append('\t');
            if(dtazvRecipientData.getPurpose2() != null) {
              result.append(dtazvRecipientData.getPurpose2());
            }
            result.append('\t');
            if(dtazvRecipientData.getPurpose3() != null) {
              result.append(dtazvRecipientData.getPurpose3());
            }
            result.append('\t');
            if(dtazvRecipientData.getPurpose4() != null) {
              result.append(dtazvRecipientData.getPurpose4());
            }
            result.append('\t');
            if(dtazvRecipientData.getFeeType() != null) {
              result.append(dtazvRecipientData.getFeeType());
            }  
          } 
          catch( IOException e ) {
            error("Failed to load DTAZV recipient!", e);
          }
          break;
        case MT101:
          // An MT101 recipient adds second name, street, town, four purpose lines, fee type and
          // intermediary bank code. There are no bank-address columns here, unlike DTAZV.
          MT101RecipientData mt101RecipientData = new MT101RecipientData();
          try {
            mt101RecipientData.setPaymentRecipient(recipient);
            
            if(mt101RecipientData.getName2() != null) {
              result.append(mt101RecipientData.getName2());
            }
            result.append('\t');
            if(mt101RecipientData.getStreet() != null) {
              result.append(mt101RecipientData.getStreet());
            }
            result.append('\t');
            if(mt101RecipientData.getTown() != null) {
              result.append(mt101RecipientData.getTown());
            } 
            result.append('\t');
            if(mt101RecipientData.getPurpose1() != null) {
              result.append(mt101RecipientData.getPurpose1());
            }
            result.append('\t');
            if(mt101RecipientData.getPurpose2() != null) {
              result.append(mt101RecipientData.getPurpose2());
            }
            result.append('\t');
            if(mt101RecipientData.getPurpose3() != null) {
              result.append(mt101RecipientData.getPurpose3());
            }
            result.append('\t');
            if(mt101RecipientData.getPurpose4() != null) {
              result.append(mt101RecipientData.getPurpose4());
            }
            result.append('\t');
            if(mt101RecipientData.getFeeType() != null) {
              result.append(mt101RecipientData.getFeeType());
            }
            result.append('\t');
            if (mt101RecipientData.getIntermediaryBankCode() != null) {
              result.append(mt101RecipientData.getIntermediaryBankCode());
            }
          }
          catch( IOException e ) {
            error("Failed to load MT101 recipient!", e);
          }
          break;
        case AUSTRIAN_POSTBAR:
          // A Postbar recipient adds both address lines, post code, two boolean flags, pay-off
          // mode name, SMS number, postal post code, purpose and reference. Booleans are written
          // as "true" or "false".
          PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
          try {
            postbarRecipientData.setPaymentRecipient(recipient);

            if(postbarRecipientData.getAddress1() != null) {
              result.append(postbarRecipientData.getAddress1());
            } 
            result.append('\t');
            if(postbarRecipientData.getAddress2() != null) {
              result.append(postbarRecipientData.getAddress2());
            }
            result.append('\t');
            if(postbarRecipientData.getPlz() != null) {
              result.append(postbarRecipientData.getPlz());
            }
            result.append('\t');
            // This column holds the negated forward flag, so a recipient with forwarding enabled
            // shows "false" here.
            result.append(!postbarRecipientData.isForward());
            result.append('\t');
            result.append(postbarRecipientData.isInPerson());
            result.append('\t');
            if(postbarRecipientData.getPayOffMode() != null) {
              result.append(postbarRecipientData.getPayOffMode().name());
            }
            result.append('\t');
            if(postbarRecipientData.getSmsNumber() != null) {
              result.append(postbarRecipientData.getSmsNumber());
            }
            result.append('\t');
            if(postbarRecipientData.getPostPlz() != null) {
              result.append(postbarRecipientData.getPostPlz());
            }
            result.append('\t');
            if(recipient.getPurpose() != null) {
              result.append(recipient.getPurpose());
            }
            result.append('\t');
            if(recipient.getReference() != null) {
              result.append(recipient.getReference());
            }
          } 
          catch( IOException e ) {
            error("Failed to load Postbar recipient!", e);
          }
          break;
          case SEPA_FOREIGN:
          SepaForeignRecipientData sepaforeignRecipientData = new SepaForeignRecipientData();
          try {
            // Foreign SEPA columns are first gathered into local strings and only appended at the
            // end. If loading throws, nothing is appended, and the line ends after the six common
            // columns.
            String country = "";
            String recipientIban = "";
            String clearingSystem = "";
            String recipientBic = "";
            String bankName = "";
            String bankCountry = "";
            String purpose = "";
            String dept = "";
            String subDept = "";
            String street = "";
            String buildingNumber = "";
            String buildingName = "";
            String floor = "";
            String town = "";
            String postCode = "";
            String subCountry = "";
            String bankDept = "";
            String bankSubDebt = "";
            String bankStreet = "";
            String bankBuildingNumber = "";
            String bankBuildingName = "";
            String bankFloor = "";
            String bankTown = "";
            String bankPostCode = "";
            String bankSubCountry = "";
            String room = "";
            String postBox = "";
            String townLocationName = "";
            String districtName = "";
            String bankRoom = "";
            String bankPostBox = "";
            String bankTownLocationName = "";
            String bankDistrictName = "";
            String lei = "";
            String intermediaryBic = "";
            // The fee type defaults by variant: empty for Austrian payments and "SHAR" otherwise.
            // A non-empty stored fee type replaces this default further down.
            String feeType = isAtPayment ? "" : "SHAR";
            
            sepaforeignRecipientData.setPaymentRecipient(recipient);

            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getCountry() != null) {
              country = sepaforeignRecipientData.getAddress().getCountry();
            }
            if(sepaforeignRecipientData.getAccountNumber() != null) {
              recipientIban = sepaforeignRecipientData.getAccountNumber();
            } 
            if(sepaforeignRecipientData.getClearingSystemId() != null) {
              clearingSystem = sepaforeignRecipientData.getClearingSystemId();
            } 
            if(sepaforeignRecipientData.getBankCode() != null) {
              recipientBic = sepaforeignRecipientData.getBankCode();
            } 
            if(sepaforeignRecipientData.getBankName() != null) {
              bankName = sepaforeignRecipientData.getBankName();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getCountry() != null) {
              bankCountry = sepaforeignRecipientData.getBankAddress().getCountry();
            }
            if(recipient.getPurpose() != null) {
              purpose = recipient.getPurpose();
            } 
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getDepartment() != null) {
              dept = sepaforeignRecipientData.getAddress().getDepartment();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getSubDepartment() != null) {
              subDept = sepaforeignRecipientData.getAddress().getSubDepartment();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getStreetName() != null) {
              street = sepaforeignRecipientData.getAddress().getStreetName();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getBuildingNumber() != null) {
              buildingNumber = sepaforeignRecipientData.getAddress().getBuildingNumber();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getBuildingName() != null) {
              buildingName = sepaforeignRecipientData.getAddress().getBuildingName();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getFloor() != null) {
              floor = sepaforeignRecipientData.getAddress().getFloor();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getTownName() != null) {
              town = sepaforeignRecipientData.getAddress().getTownName();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getPostCode() != null) {
              postCode = sepaforeignRecipientData.getAddress().getPostCode();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getCountrySubDivision() != null) {
              subCountry = sepaforeignRecipientData.getAddress().getCountrySubDivision();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getDepartment() != null) {
              bankDept = sepaforeignRecipientData.getBankAddress().getDepartment();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getSubDepartment() != null) {
              bankSubDebt = sepaforeignRecipientData.getBankAddress().getSubDepartment();
            }           
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getStreetName() != null) {
              bankStreet = sepaforeignRecipientData.getBankAddress().getStreetName();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getBuildingNumber() != null) {
              bankBuildingNumber = sepaforeignRecipientData.getBankAddress().getBuildingNumber();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getBuildingName() != null) {
              bankBuildingName = sepaforeignRecipientData.getBankAddress().getBuildingName();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getFloor() != null) {
              bankFloor = sepaforeignRecipientData.getBankAddress().getFloor();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getTownName() != null) {
              bankTown = sepaforeignRecipientData.getBankAddress().getTownName();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getPostCode() != null) {
              bankPostCode = sepaforeignRecipientData.getBankAddress().getPostCode();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getCountrySubDivision() != null) {
              bankSubCountry = sepaforeignRecipientData.getBankAddress().getCountrySubDivision();
            }
            if (sepaforeignRecipientData.getLeiNumber() != null && !sepaforeignRecipientData.getLeiNumber().isEmpty()) {
              lei = sepaforeignRecipientData.getLeiNumber();
            }
            if (sepaforeignRecipientData.getIntermediaryBic() != null && !sepaforeignRecipientData.getIntermediaryBic().isEmpty()) {
              intermediaryBic = sepaforeignRecipientData.getIntermediaryBic();
            }
            if(sepaforeignRecipientData.getFeeType() != null && !sepaforeignRecipientData.getFeeType().isEmpty()) {
              feeType = sepaforeignRecipientData.getFeeType();
            }
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getRoom() != null) {
              room = sepaforeignRecipientData.getAddress().getRoom();
            } 
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getPostBox() != null) {
              postBox = sepaforeignRecipientData.getAddress().getPostBox();
            } 
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getTownLocationName() != null) {
              townLocationName = sepaforeignRecipientData.getAddress().getTownLocationName();
            } 
            if(sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getDistrictName() != null) {
              districtName = sepaforeignRecipientData.getAddress().getDistrictName();
            } 
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getRoom() != null) {
              bankRoom = sepaforeignRecipientData.getBankAddress().getRoom();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getPostBox() != null) {
              bankPostBox = sepaforeignRecipientData.getBankAddress().getPostBox();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getTownLocationName() != null) {
              bankTownLocationName = sepaforeignRecipientData.getBankAddress().getTownLocationName();
            }
            if(sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getDistrictName() != null) {
              bankDistrictName = sepaforeignRecipientData.getBankAddress().getDistrictName();
            }

            // Foreign SEPA column order: country, IBAN, clearing system, BIC, bank name, bank
            // country, purpose, then the recipient address, then the bank address with the same
            // sub-fields, then fee type, the recipient's room, post box, town location and
            // district, the same four for the bank, and finally LEI and intermediary BIC.
            result.append(country).append('\t');
            result.append(recipientIban).append('\t');
            result.append(clearingSystem).append('\t');
            result.append(recipientBic).append('\t');
            result.append(bankName).append('\t');
            result.append(bankCountry).append('\t');
            result.append(purpose).append('\t');
            result.append(dept).append('\t');
            result.append(subDept).append('\t');  
            result.append(street).append('\t');
            result.append(buildingNumber).append('\t');
            result.append(buildingName).append('\t');
            result.append(floor).append('\t');
            result.append(town).append('\t');  
            result.append(postCode).append('\t');
            result.append(subCountry).append('\t');
            result.append(bankDept).append('\t');
            result.append(bankSubDebt).append('\t');
            result.append(bankStreet).append('\t');
            result.append(bankBuildingNumber).append('\t');
            result.append(bankBuildingName).append('\t');
            result.append(bankFloor).append('\t');
            result.append(bankTown).append('\t');
            result.append(bankPostCode).append('\t');
            result.append(bankSubCountry).append('\t');
            result.append(feeType).append('\t');
            result.append(room).append('\t');
            result.append(postBox).append('\t');
            result.append(townLocationName).append('\t');
            result.append(districtName).append('\t');
            result.append(bankRoom).append('\t');
            result.append(bankPostBox).append('\t');
            result.append(bankTownLocationName).append('\t');
            result.append(bankDistrictName).append('\t');
            result.append(lei).append('\t');
            result.append(intermediaryBic);
          }
          catch( IOException e ) {
            error("Failed to load Foreign SEPA recipient!", e);
          }
          break;
        case CHEQUE:
          // A cheque recipient's address starts with department and has country after the
          // subdivision, which differs from the SEPA order. Purpose, LEI and the room, post box,
          // town location and district columns follow.
          ChequeRecipientData chequeRecipientData = new ChequeRecipientData();
          try {
            chequeRecipientData.setPaymentRecipient(recipient);

            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getDepartment() != null) {
              result.append(chequeRecipientData.getAddress().getDepartment());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getSubDepartment() != null) {
              result.append(chequeRecipientData.getAddress().getSubDepartment());
            }
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getStreetName() != null) {
              result.append(chequeRecipientData.getAddress().getStreetName());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getBuildingNumber() != null) {
              result.append(chequeRecipientData.getAddress().getBuildingNumber());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getBuildingName() != null) {
              result.append(chequeRecipientData.getAddress().getBuildingName());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getFloor() != null) {
              result.append(chequeRecipientData.getAddress().getFloor());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getTownName() != null) {
              result.append(chequeRecipientData.getAddress().getTownName());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getPostCode() != null) {
              result.append(chequeRecipientData.getAddress().getPostCode());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getCountrySubDivision() != null) {
              result.append(chequeRecipientData.getAddress().getCountrySubDivision());
            } 
            result.append('\t');
            if(chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getCountry() != null) {
              result.append(chequeRecipientData.getAddress().getCountry());
            }
            result.append('\t');
            if ( recipient.getPurpose() != null ) {
              result.append(recipient.getPurpose());
            }
            result.append('\t');
            if ( chequeRecipientData.getLeiNumber() != null ) {
              result.append(chequeRecipientData.getLeiNumber());
            }
            result.append('\t');
            if ( chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getRoom() != null) {
              result.append(chequeRecipientData.getAddress().getRoom());
            }
            result.append('\t');
            if ( chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getPostBox() != null) {
              result.append(chequeRecipientData.getAddress().getPostBox());
            }
            result.append('\t');
            if ( chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getTownLocationName() != null) {
              result.append(chequeRecipientData.getAddress().getTownLocationName());
            }
            result.append('\t');
            if ( chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getDistrictName() != null) {
              result.append(chequeRecipientData.getAddress().getDistrictName());
            }
          }
          catch( IOException e) {
            error("Failed to load SEPA mandate!", e);
          }
          break;
      }
    }
    // Known Austrian tax-office recipients are added after the stored ones when that type was
    // requested. They come from a built-in list, not from the database.
    if ( !paymentTypes.isEmpty() && paymentTypes.contains(PaymentType.AUSTRIAN_TAX_OFFICE) ) {
      int count2 = 0;
      
      // The second counter starts negative, so the tax-office entries fill the space left by
      // stored recipients. With 7 stored: diff is 3, count2 starts at 2 and 3 entries fit. With 0
      // stored: count2 starts at -5 and up to 10 entries fit. With 10 stored: diff is 0, count2
      // stays 0 and 5 entries fit.
      int diff = 10 - count;
      if(diff > 0) {
        count2 -= (diff - 5);
      }

      ArrayList<KnownTaxOfficeRecipient> list = new ArrayList<>();
      // A known recipient matches when the search string occurs anywhere in its name or in its
      // IBAN.
      KnownTaxOfficeRecipient.getKnownRecipients().stream()
                             .filter(r -> r.getName().contains(searchString) || r.getIban().contains(searchString))
                             .forEach(list::add);

      for ( KnownTaxOfficeRecipient recipient : list ) {
        if ( count2++ >= 5 ) break;
        if ( !result.isEmpty() ) result.append('\n');
        // Tax-office lines start with a tab, leaving the ID column empty because these recipients
        // have no database ID. The name fills both the display name and name columns, the IBAN
        // goes into the account column, and the bank code column stays empty.
        result.append('\t');
        result.append(PaymentType.AUSTRIAN_TAX_OFFICE.name()).append('\t');
        result.append(recipient.getName()).append('\t');
        result.append(recipient.getName()).append('\t');
        if ( recipient.getIban() != null ) {
          result.append(recipient.getIban());
        }
        result.append('\t');
        result.append('\t');
      }
    }
    byte[] resultData = result.toString().getBytes(StandardCharsets.UTF_8);
    return ok(resultData);
  }

  /**
   * Search for German bank codes by prefix.
   * @param searchString String for the bank code search.
   * @return Text with one bank per line as bank code and bank name.
   */
  public Result findGermanBankcodes(String searchString) {
    StringBuilder resultBuilder = new StringBuilder();
    // The bank code cache is built from the workspace directory on first use if no other call has
    // set it up yet.
    if ( BLZCache.CACHE == null ) {
      BLZCache.initialize(Util.WORKSPACEDIR, BLLoggerPlay.getLogger());
    }
    int count = 0;
    for ( BankInfo info : BLZCache.CACHE.getAllBankInfos() ) {
      if ( info.getBankCode() != null )  {
        // A bank matches when its code starts with the search string. A null or empty search
        // string matches every bank with a code. The counter is checked after appending, so at
        // most 10 "code - name" lines are returned.
        if ( searchString == null || searchString.isEmpty() || info.getBankCode().startsWith(searchString) ) {
          if ( !resultBuilder.isEmpty() ) resultBuilder.append('\n');
          resultBuilder.append(info.getBankCode()).append(" - ").append(info.getName());
          if ( count++ >= 9 ) break;
        }
      }
    }
    return ok(resultBuilder.toString());
  }

  /**
   * Saves the payment data as new payment.
   * @param request The HTTP request.
   * @param messagesApi The messages service for translations.
   * @param formFactory The service for the form/view data binding.
   * @param context The current payment context type.
   * @param pmtTypeStr The selected payment type.
   * @return The HTTP result.
   */
  public static Result saveNewPayment(Http.Request request, MessagesApi messagesApi, FormFactory formFactory,
                                      PaymentContextType context, String pmtTypeStr) {

    Messages messages = messagesApi.preferred(request);
    play.api.mvc.Call call;
    // The fallback redirect target depends on the context: the periodic and template lists for
    // their own contexts, the signed list for signed-to-periodic, and the open payments list for
    // everything else, including open-to-periodic.
    switch ( context ) {
      case PERIODIC_PAYMENT:
        call = routes.PeriodicPayments.index(false);
        break;
      case SIGNED_TO_PERIODIC_PAYMENT:
        call = routes.SignedPayments.index(false);
        break;
      case PAYMENT_TEMPLATE:
        call = routes.PaymentTemplates.index(false);
        break;
      default:
        call = routes.OpenPayments.index(false);
        break;
    }
    play.api.mvc.Call redirectTo = call;
    // Both conversion contexts are stored as plain periodic payments, so forms, views and the new
    // VO use the normalised context. The original context still decides where the user is
    // redirected at the end.
    PaymentContextType contextNormalized = context == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT
                                           || context == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT ? PaymentContextType.PERIODIC_PAYMENT : context;
    PmtType pmtType;
    try {
      // An unknown type name ends the request here with a redirect, before any form is bound.
      pmtType = PmtType.valueOf(pmtTypeStr);
    } catch ( IllegalArgumentException e ) {
      return redirect(redirectTo).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
    }

    Form<? extends PaymentForm> form;
    PaymentForm paymentForm;
    // The payment type picks the form class. Each branch binds the request into the class it chose
    // and keeps the bound object, which may be null when binding failed, as paymentForm.
    if ( SepaPaymentForm.isSepaPmtType(pmtType) ) {
      form = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
      SepaPaymentForm sepaPaymentForm = Utils.getForm(form);
      if ( sepaPaymentForm != null ) {
        // A SEPA transfer in any currency other than "EUR" is saved as a foreign-currency SEPA
        // transfer. The switch happens before defaults are set, so the defaults of the
        // foreign-currency type apply.
        if ( PmtType.SEPA_TRANSFER.equals(pmtType) && !"EUR".equals(sepaPaymentForm.currency) ) {
          pmtType = PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER;
        }
        sepaPaymentForm.setDefaultValues(pmtType);
      }
      paymentForm = sepaPaymentForm;
    }
    else if ( DtazvPaymentForm.isAzvPmtType(pmtType) ) {
      form = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
      paymentForm = (DtazvPaymentForm)Utils.getForm(form);
    }
    else if ( Mt101PaymentForm.isMt101PmtType(pmtType) ) {
      form = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
      paymentForm = (Mt101PaymentForm)Utils.getForm(form);
    }
    else if ( PostbarPaymentForm.isPostbarPmtType(pmtType) ) {
      form = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
      paymentForm = (PostbarPaymentForm)Utils.getForm(form);
    }
    else if ( TaxOfficePaymentForm.isTaxofficePmtType(pmtType) ) {
      form = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
      TaxOfficePaymentForm taxOfficePaymentForm = Utils.getForm(form);
      if ( taxOfficePaymentForm != null ) {
        // Choosing the URGP service level turns a tax-office payment into the urgent tax payment
        // type before the defaults are applied.
        if ( SEPAServiceLevel.URGP.name().equals(taxOfficePaymentForm.serviceLevel) ) {
          pmtType = PmtType.AUSTRIAN_URGENT_TAX_PAYMENT;
        }
        taxOfficePaymentForm.setDefaultValues(pmtType);
      }
      paymentForm = (TaxOfficePaymentForm)Utils.getForm(form);
    }
    else if ( AustrianForeignPaymentForm.isATXPmtType(pmtType) ) {
      form = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
      AustrianForeignPaymentForm sepaPaymentForm = Utils.getForm(form);
      if ( sepaPaymentForm != null ) {
        sepaPaymentForm.setDefaultValues(pmtType);
      }
      paymentForm = sepaPaymentForm;
    }
    else {
      // No form class matches this type, so both values stay null, and the request ends with the
      // unknown-type redirect at the bottom of the method.
      form = null;
      paymentForm = null;
    }

    if ( form != null && paymentForm != null ) {
      User user = User.getUser(request.attrs().get(Security.USERNAME));
      Map<String, String> flashMap = new HashMap<>();

      try {
        // A missing originator account marks the form invalid and leaves the order type and file
        // type null. Otherwise both are derived from the account's bank settings and the payment
        // type.
        String accountId = Utils.fieldValue(form, "originatorAccountId");
        String orderType;
        String fileType;

        if ( accountId == null ) {
          form = form.withError("originatorAccountId", "error.invalid");
          orderType = null;
          fileType = null;
        }
        else {
          BankSettings bank = Account.findById(Integer.parseInt(accountId)).getBank();
          orderType = SendParameters.getOrderType(bank, pmtType);
          fileType = SendParameters.getBTF(bank, pmtType);

          // An order type that Util does not recognise is only logged as a warning. Saving
          // continues.
          if ( !Util.isOrderType(orderType) ) {
            BLLoggerPlay.warning("Try to save new " + context.name() + " with unexpected order type '" + orderType + "'");
          }
        }

        // The checks that must pass before the value object can be built run only on a form that
        // is still valid.
        if ( !form.hasErrors() ) {
          // form validation before creating VO object
          form = paymentForm.validateBeforeVOCreation(form, messages, formFactory, flashMap);
        }

        PaymentFolder selectedFolder = null;
        // The value object is built every time, even when the form already has errors, and always
        // without a folder. The error views below are rendered after this step.
        paymentForm.createNewVO(contextNormalized, pmtType, orderType, fileType, selectedFolder);

        // Errors from binding or from the early checks send the user back to the entry page with
        // the same form, context and flash messages. Nothing has been stored at this point.
        if ( form.hasErrors() ) {
          return ok(views.html.payments.newpayment.render(form, contextNormalized, pmtType, flashMap, request, messages));
        }

        // The full input check runs only after the value object exists, and it can use the current
        // user. Errors again render the entry page without storing anything.
        form = paymentForm.validateInputData(form, messages, formFactory, user, flashMap);
        if ( form.hasErrors() ) {
          return ok(views.html.payments.newpayment.render(form, contextNormalized, pmtType, flashMap, request, messages));
        }

        paymentForm.store(user, flashMap, messages);

        // A new periodic payment, including one converted from an open or signed payment, is
        // checked right away to see whether a payment is due to be generated from it. That check
        // can add flash messages.
        if ( contextNormalized == PaymentContextType.PERIODIC_PAYMENT ) {
          PeriodicPayments.checkToGenerateStoredPayment(user, paymentForm.getDatabaseId(), flashMap, messages);
        }
      } catch ( PaymentException e ) {
        // Any PaymentException from the steps above is logged and shown as a global form error on
        // the entry page, together with whatever flash messages were gathered so far.
        error("Failed to store new " + context.name() + " for payment type " + pmtTypeStr + "!", e);
        return ok(views.html.payments.newpayment.render(form.withGlobalError(messages.at("payment.error.failedtosave", getLocalizedMessage(e, messages))), contextNormalized, pmtType, flashMap, request, messages));
      }

      // After a successful save, a warning is added when the current user cannot see the stored
      // payment through the context's permission query.
      checkPermissionForModifiedPayment(context, user, form, flashMap, messages);

      // Periodic payments and templates, and the two conversion contexts, each go back to their
      // own list with a success message.
      if ( context == PaymentContextType.PERIODIC_PAYMENT ) {
        flashMap.put("success", messages.at("periodicpayments.created"));
        return redirect(routes.PeriodicPayments.index(false)).flashing(flashMap);
      }
      else if ( context == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT ) {
        flashMap.put("success", messages.at("periodicpayments.created"));
        return redirect(routes.OpenPayments.index(false)).flashing(flashMap);
      }
      else if ( context == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT ) {
        flashMap.put("success", messages.at("periodicpayments.created"));
        return redirect(routes.SignedPayments.index(false)).flashing(flashMap);
      }
      else if ( context == PaymentContextType.PAYMENT_TEMPLATE ) {
        flashMap.put("success", messages.at("paymenttemplates.created"));
        return redirect(routes.PaymentTemplates.index(false)).flashing(flashMap);
      }

      // For open payments, the user's "another payment" preference decides the next page. The
      // stored text is converted with valueOf, so it must name an AnotherPaymentDialog constant.
      AnotherPaymentDialog anotherPayment = AnotherPaymentDialog.valueOf(new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS,
                                                                                                    user).getString(PreferenceConstants.ANOTHER_PAYMENT_DIALOG));
      // YES opens a fresh entry form for the same payment type at once, with the success message.
      // ASK opens the same form, but flashes a flag instead, so the page can ask the user first.
      if ( anotherPayment == AnotherPaymentDialog.YES ) {
        flashMap.put("success", messages.at("payment.created"));
        return redirect(routes.OpenPayments.newPayment(pmtTypeStr)).flashing(flashMap);
      }
      if ( anotherPayment == AnotherPaymentDialog.ASK ) {
        flashMap.put("ask_new_payment", String.valueOf(true));
        return redirect(routes.OpenPayments.newPayment(pmtTypeStr)).flashing(flashMap);
      }
      else {
        // Any other choice returns to the fallback list with the success message.
        flashMap.put("success", messages.at("payment.created"));
        return redirect(redirectTo).flashing(flashMap);
      }
    }
    else {
      return redirect(redirectTo).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
    }
  }

  public static void checkPermissionForModifiedPayment(PaymentContextType context, User user, Form<? extends PaymentForm> form, Map<String, String> flashMap, Messages messages) {
    // Nothing is checked until the form's payment has a database ID, that is, until it has been
    // stored.
    Integer databaseId = form.get().getDatabaseId();

    if ( databaseId != null ) {
      // The stored payment is looked up through the context's permission query. Not finding it
      // means the user saved a payment they cannot see, for example because they lack rights for
      // its order type. The warning names that order type, derived from the account and the
      // payment type.
      Object payment = getQueryCheckPermission(context, user).where().eq("id", databaseId).findOne();
      if ( payment == null ) {
        PmtType pmtType = PmtType.valueOf(form.get().getPmtType().name());
        String orderType = SendParameters.getTransferTypeByAccount(form.get().originatorAccountId, pmtType);
        flashMap.put("warning", messages.at("payment.warning.missingpermissionforpayment", orderType));
      }
    }
  }

    /**
   * Returns the relevant user query for a payment context.
   * @param context The current payment context.
   * @param user The current user.
   * @return The payment query.
   */
  private static Query<? extends EntityBean> getQueryCheckPermission(PaymentContextType context, User user) {
    Query queryCheckPermission;
    // All three periodic contexts share the periodic payments query. Open, signed and template
    // contexts use their own controller's query, and any other context throws.
    switch ( context ) {
      case PERIODIC_PAYMENT:
      case SIGNED_TO_PERIODIC_PAYMENT:
      case OPEN_TO_PERIODIC_PAYMENT:
        queryCheckPermission = PeriodicPayments.getQueryCheckPermission(user);
        break;
      case PAYMENT_TEMPLATE:
        queryCheckPermission = PaymentTemplates.getQueryCheckPermission(user);
        break;
      case OPEN_PAYMENT:
        queryCheckPermission = OpenPayments.getQueryCheckPermission(user);
        break;
      case SIGNED_PAYMENT:
        queryCheckPermission = SignedPayments.getQueryCheckPermission(user);
        break;
      default:
        throw new RuntimeException("Invalid PaymentContextType " + context + " for getQueryCheckPermission!");
    }
    return queryCheckPermission;
  }

  /**
   * Save signed payments as new open payments.
   * @param request HTTP request with the payment IDs as text.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result with redirect to the source tab and possible error messages.
   */
  public Result saveAsOpenPayments(Http.Request request, String paymentContextTypeString) {
    // The null ID tells the shared method to read the selected IDs from the request body.
    return saveAsOpenPaymentsOrPayment(request, null, paymentContextTypeString);
  }

  /**
   * Save signed payment as new open payment.
   * @param request HTTP request.
   * @param id Signed payment to save as open payment.
   * @return The HTTP result with redirect to the source tab and possible error messages.
   */
  public Result saveAsOpenPayment(Http.Request request, Integer id, String paymentContextTypeString) {
    // Saves just this one payment. The given ID also becomes the selection and picks the
    // single-payment page as the return target.
    return saveAsOpenPaymentsOrPayment(request, id, paymentContextTypeString);
  }

  /**
   * Save signed payments as new open payments.
   * @param request HTTP request.
   * @param id If this parameter is not null, then only the signed payment with this ID is saved as open payment.
   *           If this parameter is null, then all selected payments are saved as new open payments.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result with redirect to the source tab and possible error messages. On failure the result is "not found".
   */
  private Result saveAsOpenPaymentsOrPayment(Http.Request request, Integer id, String paymentContextTypeString) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    Map<String, String> flashMap = new HashMap<>();

    String paymentIdsString;
    // A single ID becomes the selection text. Otherwise the selection text is read from the bound
    // text form.
    if ( id != null ) {
      paymentIdsString = id.toString();
    }
    else {
      final Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
      paymentIdsString = form.get().text;
    }

    // Only signed payments can be copied here. Any other context, including an unknown name that
    // resolves to OPEN_PAYMENT, is logged and answered with 404.
    PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
    if ( paymentContextType == PaymentContextType.SIGNED_PAYMENT ) {
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
      // The selection is stored before any check, so the signed list marks the same rows even when
      // the copy fails.
      sorting.setProperty(PROPS_SELECTION, paymentIdsString);
      final play.api.mvc.Call nextOperation;
      if ( id != null ) {
        nextOperation = routes.SignedPayments.payment(id, null);
      }
      else {
        nextOperation = routes.SignedPayments.index(true);
      }

      List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
      if ( paymentIds.isEmpty() ) {
        return redirect(nextOperation).flashing("error", messages.at("payment.error.nopaymentsselected"));
      }

      List<SaveAsOpenPaymentParameters> toSave = new ArrayList<>();
      // Only payments the user may see are loaded. Requested IDs without a match are counted and
      // reported: for example, 5 selected IDs with 3 found gives a warning for 2.
      List<SignedPayment> selectedSignedPayments = SignedPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList();
      int numberOfPaymentsWithoutBankUser = paymentIds.size() - selectedSignedPayments.size();
      if ( numberOfPaymentsWithoutBankUser > 0 ) {
        Utils.addToFlash(flashMap, "warning", messages.at("payment.error.noBankUser", numberOfPaymentsWithoutBankUser));
      }
      int numberOfDeactivatedPayments = 0;
      for ( SignedPayment signedPayment : selectedSignedPayments ) {
        // Payments whose bank has a deactivated bank user for this user are skipped and counted.
        // Payments with no bank user at all are still copied.
        BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(),
                                                  user);
        if ( bankUser == null || !bankUser.isDeactivated() ) {
          toSave.add(new SaveAsOpenPaymentParameters(signedPayment));
        }
        else {
          numberOfDeactivatedPayments++;
        }
      }
      if ( numberOfDeactivatedPayments > 0 ) {
        Utils.addToFlash(flashMap, "warning", messages.at("payment.error.deactivated", numberOfDeactivatedPayments));
      }

      // When nothing is left to copy, an error with the number of selected IDs is returned, before
      // the folder parameter is even read.
      if ( toSave.isEmpty() ) {
        Utils.addToFlash(flashMap, "error", messages.at("openpayments.error.failedtocreate", paymentIds.size()));
        return redirect(nextOperation).flashing(flashMap);
      }

      // bind folder ID
      Form<SimpleSelectionForm> form = formFactory.form(SimpleSelectionForm.class).bindFromRequest(request);
      // A positive ID must name a folder the user may see, otherwise the request fails.
      // NO_FOLDER_ID forces the NULL_FOLDER sentinel. A missing ID or another value leaves folder
      // null, so each copy keeps the folder of its signed payment.
      PaymentFolder folder = null;
      if ( !form.hasErrors() && form.get().id != null ) {
        if ( form.get().id > 0 ) {
          folder = PaymentFolder.findById(form.get().id, user);
          if ( folder == null ) {
            form = form.withError("id", messages.at("payment.error.unknownfolder"));
          }
        }
        else if ( form.get().id == MovePaymentToFolderForm.NO_FOLDER_ID ) {
          folder = PaymentFolder.NULL_FOLDER;
        }
      }

      if ( form.hasErrors() ) {
        return redirect(nextOperation).flashing("error", messages.at("payment.open.invalidparameters", paymentIds.size()));
      }

      // Salary payments are copied only when the user may import salaries. Without that permission
      // they are skipped silently and are not counted.
      boolean importSalaries = Util.importSalaries(user);
      int counter = 0;
      for ( SaveAsOpenPaymentParameters params : toSave ) {
        try {
          PaymentHandler<?> handler = PaymentHandler.getHandler(params.getPmtType(),
                                                                params.getPaymentData());

          if ( importSalaries || !params.isSalaryAmount() ) {
            PaymentFolder folderToSet = folder != null ? folder : params.getFolder();
            OpenPayment openPayment = handler.createOpenPayment(params.getBankSettings(),
                                                                params.getPmtType(),
                                                                folderToSet,
                                                                true);
            // Each open payment is saved and logged one by one. A PaymentException affects only
            // its own payment: it adds an HTML error, and the loop continues with the rest.
            openPayment.save(user, false);
            Logger.logOpenPaymentCreated(user, openPayment);
            counter++;
          }
        } catch ( PaymentException e ) {
          error("Failed to modify payments!", e);
          Utils.addToFlash(flashMap, "HTMLerror", messages.at("payment.error.failedtocreate", getLocalizedMessage(e, messages)));
        }
      }

      // store warning/error flash
      if ( counter == 0 ) {
        // With zero copies, the same "created" message is shown as a warning instead of a success.
        Utils.addToFlash(flashMap, "warning", messages.at("payment.open.created", counter));
      }
      else {
        Utils.addToFlash(flashMap, "success", messages.at("payment.open.created", counter));
      }

      return redirect(nextOperation).flashing(flashMap);
    }

    // Any context other than SIGNED_PAYMENT ends here.
    error("Invalid payment type for saving as payment template: " + paymentContextTypeString);
    return notFound();
  }

  /**
   * Saves the open or signed payment as new periodic payment.
   * @param request HTTP request.
   * @param paymentId The open/signed payment ID to read the payment data.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result as redirect to the payment context.
   */
  public Result saveAsPeriodicPayment(Http.Request request, Integer paymentId, String paymentContextTypeString) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    play.api.mvc.Call redirectTo;
    BankSettings bankSettings;
    PmtType pmtType;
    byte[] paymentData;
    PaymentFolder folder;
    // Only the two conversion contexts are supported. Each stores the ID as the selection, loads
    // the payment through its permission query and takes the bank settings, type, raw payment data
    // and folder from it.
    PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
    if ( paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT ) {
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
      sorting.setProperty(PROPS_SELECTION, String.valueOf(paymentId));
      redirectTo = routes.OpenPayments.index(true);
      OpenPayment openPayment = OpenPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
      if ( openPayment == null ) {
        return redirect(redirectTo).flashing("error", messages.at("payment.periodic.paymentnotfound"));
      }
      // The deactivation check uses the open payment's bank. Only a bank user that exists and is
      // deactivated blocks the conversion.
      BankUser bankUser = BankUser.findBankUser(openPayment.getBank(),
                                                user);
      if ( bankUser == null || !bankUser.isDeactivated() ) {
        bankSettings = openPayment.getBank();
        pmtType = openPayment.getPmtType();
        paymentData = openPayment.getPaymentData();
        folder = openPayment.getFolder();
      }
      else {
        return redirect(redirectTo).flashing("error", messages.at("openpayments.error.deactivated"));
      }
    }
    else if ( paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT ) {
      // For signed payments, the bank user is found through the account's bank, while the new
      // periodic payment takes its bank settings from the send record.
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
      sorting.setProperty(PROPS_SELECTION, String.valueOf(paymentId));
      redirectTo = routes.SignedPayments.index(true);
      SignedPayment signedPayment = SignedPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
      if ( signedPayment == null ) {
        return redirect(redirectTo).flashing("error", messages.at("payment.periodic.paymentnotfound"));
      }
      BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(),
                                                user);
      if ( bankUser == null || !bankUser.isDeactivated() ) {
        bankSettings = signedPayment.getSend().getBank();
        pmtType = signedPayment.getPmtType();
        paymentData = signedPayment.getPaymentData();
        folder = signedPayment.getFolder();
      }
      else {
        return redirect(redirectTo).flashing("error", messages.at("payment.error.deactivated", 1));
      }
    }
    else {
      // Unsupported contexts are logged and sent to the periodic list, with the raw context name
      // in an untranslated error.
      error("Invalid payment context type for saving as periodic payment: " + paymentContextTypeString);
      return redirect(routes.PeriodicPayments.index(false)).flashing("error", "Invalid payment context type for saving as periodic payment: " + paymentContextTypeString);
    }

    // The schedule dates are copied into java.sql.Date values by their millisecond time. The first
    // date, the next date and the interval are required. The previous and last dates may stay
    // null.
    Form<PeriodicParametersForm> form = formFactory.form(PeriodicParametersForm.class).bindFromRequest(request);
    java.sql.Date firstExecution = null;
    java.sql.Date previousExecution = null;
    java.sql.Date nextExecution = null;
    java.sql.Date lastExecution = null;
    PeriodicPayment.ExecutionInterval executionInterval = null;
    if ( !form.hasErrors() ) {
      if ( form.get().firstExecution != null ) {
        firstExecution = new java.sql.Date(form.get().firstExecution.getTime());
      }
      if ( form.get().previousExecution != null ) {
        previousExecution = new java.sql.Date(form.get().previousExecution.getTime());
      }
      if ( form.get().nextExecution != null ) {
        nextExecution = new java.sql.Date(form.get().nextExecution.getTime());
      }
      if ( form.get().lastExecution != null ) {
        lastExecution = new java.sql.Date(form.get().lastExecution.getTime());
      }

      if ( form.get().executionInterval != null ) {
        // The interval text is converted with valueOf, so it must be an exact ExecutionInterval
        // constant name.
        executionInterval = PeriodicPayment.ExecutionInterval.valueOf(form.get().executionInterval);
      }

      if ( firstExecution == null ) {
        form = form.withError("firstExecution", messages.at("error.required"));
      }
      if ( nextExecution == null ) {
        form = form.withError("nextExecution", messages.at("error.required"));
      }
      if ( executionInterval == null ) {
        form = form.withError("executionInterval", messages.at("error.required"));
      }
    }

    Map<String, String> flashMap = new HashMap<>();
    if ( !form.hasErrors() ) {
      try {
        // The payment handler reads the stored payment data. Salary payments are refused unless
        // the user may see salaries, and no periodic payment is created in that case.
        PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(pmtType, paymentData);
        if ( paymentHandler.isSalaryPayment() && !Util.displaySalaries(user) ) {
          flashMap.put("error", messages.at("payment.template.nosalarypermission"));
        }
        else {
          // The periodic payment is created without storing its recipient. Its schedule is then
          // set from the form before saving, and saving uses the user's four-eyes preference for
          // recording recipients.
          PeriodicPayment periodicPayment = paymentHandler.createPeriodicPayment(bankSettings,
                                                                                 pmtType,
                                                                                 folder,
                                                                                 false);
          periodicPayment.setFirstExecutionDate(firstExecution);
          periodicPayment.setPreviousExecutionDate(previousExecution);
          periodicPayment.setNextExecutionDate(nextExecution);
          periodicPayment.setLastExecutionDate(lastExecution);
          periodicPayment.setExecutionInterval(executionInterval);

          periodicPayment.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
          Logger.logPeriodicPaymentCreated(user, periodicPayment);

          flashMap.put("success", messages.at("periodicpayments.created"));
        }
      } catch ( PaymentException e ) {
        flashMap.put("HTMLerror", messages.at("payment.periodic.creationfailed", getLocalizedMessage(e, messages)));
      }
    }
    else {
      // Any missing or unparseable schedule field leads to one general "invalid parameters" error,
      // not to errors for each field.
      flashMap.put("error", messages.at("payment.periodic.invalidparameters"));
    }

    return redirect(redirectTo).flashing(flashMap);
  }

  /**
   * Saves the open or signed payment as new payment template.
   * @param request HTTP request with the template name. The template name is limited to 80 characters.
   * @param paymentId The open/signed payment ID to read the payment data.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result as redirect to the payment context.
   */
  public Result saveAsPaymentTemplate(Http.Request request, Integer paymentId, String paymentContextTypeString) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    play.api.mvc.Call redirectTo;
    BankSettings bankSettings;
    Tenant tenant;
    PmtType pmtType;
    byte[] paymentData;
    PaymentFolder folder;
    // Only open and signed payments can become templates. The tenant is taken from the bank
    // settings, because template names must be unique within a tenant.
    PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
    if ( paymentContextType == PaymentContextType.OPEN_PAYMENT ) {
      redirectTo = routes.OpenPayments.index(true);
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
      sorting.setProperty(PROPS_SELECTION, String.valueOf(paymentId));
      OpenPayment openPayment = OpenPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
      if ( openPayment == null ) {
        return redirect(redirectTo).flashing("error", messages.at("payment.template.paymentnotfound"));
      }
      // As elsewhere, only a bank user that exists and is deactivated stops the template from
      // being created.
      BankUser bankUser = BankUser.findBankUser(openPayment.getAccount().getBank(),
                                                user);
      if ( bankUser == null || !bankUser.isDeactivated() ) {
        bankSettings = openPayment.getBank();
        tenant = bankSettings.getTenant();
        pmtType = openPayment.getPmtType();
        paymentData = openPayment.getPaymentData();
        folder = openPayment.getFolder();
      }
      else {
          return redirect(redirectTo).flashing("error", messages.at("openpayments.error.deactivated"));
      }
    }
    else if ( paymentContextType == PaymentContextType.SIGNED_PAYMENT ) {
      redirectTo = routes.SignedPayments.index(true);
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
      sorting.setProperty(PROPS_SELECTION, String.valueOf(paymentId));
      SignedPayment signedPayment = SignedPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
      if ( signedPayment == null ) {
        return redirect(redirectTo).flashing("error", messages.at("payment.template.paymentnotfound"));
      }
      BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(),
                                                user);
      if ( bankUser == null || !bankUser.isDeactivated() ) {
        bankSettings = signedPayment.getSend().getBank();
        tenant = bankSettings.getTenant();
        pmtType = signedPayment.getPmtType();
        paymentData = signedPayment.getPaymentData();
        folder = signedPayment.getFolder();
      }
      else {
        return redirect(redirectTo).flashing("error", messages.at("payment.error.deactivated", 1));
      }
    }
    else {
      // Other contexts are logged and answered with 404.
      error("Invalid payment type for saving as payment template: " + paymentContextTypeString);
      return notFound();
    }

    Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
    String templateName;
    String errorMessage = null;
    if ( !form.hasErrors() ) {
      // A null or empty name sets the "required" error. A name longer than 80 characters is cut,
      // so a 95-character name is stored as its first 80 characters.
      templateName = form.get().text;
      if ( templateName == null || templateName.isEmpty() ) {
        errorMessage = messages.at("error.required");
      }
      else if ( templateName.length() > 80 ) {
        templateName = templateName.substring(0, 80);
      }

      // The uniqueness check runs on the shortened name within the payment's tenant. A match
      // replaces any earlier error message with the "name already exists" text.
      if ( !form.hasErrors() && PaymentTemplate.findTemplateByNameAndTenant(templateName, tenant) != null ) {
        errorMessage = BankingApiMessages.getString(messages.lang().locale(),
                                                    "GeneralMessages.nameAlreadyExists");
      }
    }
    else {
      templateName = null;
    }

    Map<String, String> flashMap = new HashMap<>();
    if ( errorMessage == null && !form.hasErrors() ) {
      try {
        PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(pmtType, paymentData);
        if ( paymentHandler.isSalaryPayment() && !Util.displaySalaries(user) ) {
          flashMap.put("error", messages.at("payment.template.nosalarypermission"));
        }
        else {
          // USED_TEMPLATE_NAMES is a static collection shared on PaymentHandler. It is cleared
          // before the template is created and again in the finally block, so no names are left
          // behind after this call, even when creation fails.
          PaymentHandler.USED_TEMPLATE_NAMES.clear();
          PaymentTemplate template = paymentHandler.createPaymentTemplate(bankSettings,
                                                                          pmtType,
                                                                          templateName,
                                                                          folder);
          // The template is saved and logged only after the salary permission check has passed.
          template.save();
          Logger.logPaymentTemplateCreated(user, template);
          flashMap.put("success", messages.at("paymenttemplates.created"));
        }
      } catch ( PaymentException e ) {
        flashMap.put("HTMLerror", messages.at("payment.template.creationfailed", getLocalizedMessage(e, messages)));
      }
      finally {
        PaymentHandler.USED_TEMPLATE_NAMES.clear();
      }
    }
    else if ( errorMessage != null ) {
      flashMap.put("error", errorMessage);
    }
    else {
      flashMap.put("error", messages.at("payment.template.invalidparameters"));
    }

    return redirect(redirectTo).flashing(flashMap);
  }

  /**
   * Returns the payment import page.
   * @param request HTTP request.
   * @param paymentContextTypeName The payment context type name of the import. This parameter has to be a valid payment context name.
   * @return The HTTP result with default form data or redirect.
   */
  public Result importForm(Http.Request request, String paymentContextTypeName) {
    final PaymentContextType paymentContext = readPaymentContext(paymentContextTypeName);
    // When the branding hides the import, the user is sent back to the context's list with a "no
    // permission" warning.
    if ( Branding.getBranding().hidePaymentImport() ) {
      return redirect(getRedirectTarget(paymentContext, false)).flashing("warning",
                                                                         BankingApiMessages.getString(messagesApi.preferred(request).lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
    }

    User user = User.getUser(request.attrs().get(Security.USERNAME));

    PaymentImportForm paymentImportForm = new PaymentImportForm();
    // The form starts with the raw context name, so the later upload can resolve the same context
    // again.
    paymentImportForm.paymentContextTypeName = paymentContextTypeName;

    // The last folder chosen in the open payments list becomes the default target folder. A
    // missing property reads as "-1" and leaves the folder unset. A value that is not a number is
    // only logged.
    Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
    if ( sorting != null ) {
      try {
        int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty(PROPS_FOLDER, "-1"));
        if ( folderId >= 0 ) paymentImportForm.folderId = folderId;
      } catch ( NumberFormatException e ) {
        warning("Failed to load folder ID for user " + user.getName(), e);
      }
    }

    DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
    // Saving recipients is on by default only when the user may record recipients without
    // restriction and the stored preference is also set. Saving originators follows its own
    // preference.
    paymentImportForm.saveRecipient = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
    if ( paymentImportForm.saveRecipient ) paymentImportForm.saveRecipient = store.getBoolean(PreferenceConstants.SAVE_RECIPIENT);
    paymentImportForm.saveOriginator = store.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);

    return ok(views.html.payments.paymentimport.render(formFactory.form(PaymentImportForm.class).fill(paymentImportForm), paymentContext, request, messagesApi.preferred(request)));
  }

  /**
   * Imports a single payment file.
   * @param request HTTP request.
   * @return The HTTP result with the HTML page as HTTP result.
   */
  public CompletionStage<Result> importPayment(Http.Request request) {
    final Form<PaymentImportForm> form = formFactory.form(PaymentImportForm.class).bindFromRequest(request);
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // The context name comes from the submitted form. Unknown names fall back to open payments.
    PaymentContextType paymentContext = readPaymentContext(form.get().paymentContextTypeName);

    String referer = Utils.getHeaderValue(request, "referer");
    // A missing referer, or one that points at a "prepareorders" page, is replaced by the DES
    // overview. The resulting target is used for the final redirect after a DES import.
    String redirectTo = referer == null || referer.contains("prepareorders") ? routes.DesOverview.index().toString() : referer;

    Set<String> errorMessages = new HashSet<>();

    // "CSV_FILE" switches to the two-step CSV flow. Any other format imports payment files
    // directly.
    boolean importCsv = "CSV_FILE".equals(form.get().fileFormat);
    File csvFile;
    boolean isEdsImport = false;
    // For DES imports these maps keep the original payment type and bank ID of each copied file.
    // For uploads they stay empty, and the form's type and bank are used instead.
    HashMap<File, PmtType> filePmtTypes = new HashMap<>();
    HashMap<File, Integer> fileBankIds = new HashMap<>();
    List<File> files = new ArrayList<>();
    if ( request.body().asMultipartFormData() != null ) {
      try {
        final Http.MultipartFormData<Files.DelegateTemporaryFile> csvFileFormData = request.body().asMultipartFormData();
        // The part named "import_payment_file" is kept as the CSV source. Every uploaded part with
        // at least one byte, this one included, is also collected as a payment file.
        final Http.MultipartFormData.FilePart<Files.DelegateTemporaryFile> csvFilePart = csvFileFormData.getFile("import_payment_file");
        csvFile = csvFilePart.getRef().path().toFile();

        final Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
        final List<Http.MultipartFormData.FilePart<Files.TemporaryFile>> fileParts = fileFormData.getFiles();
        for ( Http.MultipartFormData.FilePart<Files.TemporaryFile> part : fileParts ) {
          File file = part.getRef().path().toFile();
          if ( file.length() > 0 ) {
            files.add(file);
          }
        }
      } catch ( Exception e ) {
        // Any failure while reading the upload, such as a missing file part, renders the import
        // page with the error. For CSV imports it also adds a hint to check the encoding.
        Form<PaymentImportForm> formWithError = form.withError("import_payment_file", messages.at("payment.import.failed", getLocalizedMessage(e, messages)));
        if ( importCsv ) {
          formWithError = formWithError.withError("encoding", messages.at("payment.import.checkEncoding"));
        }
        return CompletableFuture.completedFuture(ok(views.html.payments.paymentimport.render(formWithError, paymentContext, request, messages)));
      }
    }
    else {
      // Without a multipart body, the request comes from the DES overview and carries selected
      // order IDs instead of files.
      csvFile = null;

      // no file is transmitted, the user selected orders in the DES overview
      String orderIds = form.get().orderIds;
      List<DsOpenOrder> desOrders = null;

      List<Integer> idsList = GeneralUtils.getSelectionIds(orderIds);
      if ( !idsList.isEmpty() ) {                                
        // Orders are collected only from bank users in the READY state whose DES bank is
        // activated. Each bank user's query is limited to the selected IDs, and the results are
        // added together.
        for ( BankUser bankUser : BankUser.findBanksForUser(user) ) {
          if ( bankUser.getState() == UserState.READY && DsBank.get(bankUser.getBank()).isActivated() ) {
            if ( desOrders == null ) {
              desOrders = DsOpenOrder.queryForBankUser(bankUser).where().in("id", idsList).findList();
            }
            else {
              desOrders.addAll(DsOpenOrder.queryForBankUser(bankUser).where().in("id", idsList).findList());
            }
          }
        }
      }

      if ( desOrders != null && !desOrders.isEmpty() ) {                                
        try {
          for ( Iterator<DsOpenOrder> iterator = desOrders.iterator(); iterator.hasNext(); ) {
            DsOpenOrder order = iterator.next();
            final String permissionError;
            // Orders that fail the permission check are removed, and their error text is kept.
            // Orders without stored data are removed silently.
            if ( (permissionError = DesOverview.checkOrderPermission(user, order, messages)) != null ) {
              errorMessages.add(permissionError);
              iterator.remove();
              continue;
            }
            if ( order.getOrderData() == null ) {
              iterator.remove();
              continue;
            }
            // The order data is copied to a new temporary XML file, so the import reads the copy
            // and not the workspace original. The order's type and bank ID are recorded for that
            // copy.
            File originalFile = WorkspaceFileSystem.toFile(order.getOrderData());

            File file = Util.createTempFile("desorder_",
                                            ".xml",
                                            true);
            java.nio.file.Files.copy(originalFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            files.add(file);
            filePmtTypes.put(file, order.getPmtType());
            fileBankIds.put(file, order.getBankUser().getBank().getBankId());
          }
        }
        catch ( Exception e ) {
          // An error while copying stops the whole DES import and renders the import page.
          Form<PaymentImportForm> formWithError = form.withError("import_payment_file", messages.at("payment.import.failed", getLocalizedMessage(e, messages)));
          return CompletableFuture.completedFuture(ok(views.html.payments.paymentimport.render(formWithError, paymentContext, request, messages)));
        }
        // This is set only when at least one order was found. If every order was removed later,
        // the file list is still empty.
        isEdsImport = true;
      }
    }

    // Without a CSV import and without any file, a DES import goes back to the overview with a
    // generic failure and the collected permission errors. An upload shows the error on the import
    // page.
    if ( !importCsv && files.isEmpty() ) {
      if ( isEdsImport ) {
        Map<String, String> flashMap = new HashMap<>();
        Utils.addToFlash(flashMap, "error", messages.at("payment.import.failed", ""));

        for ( String errorMsg : errorMessages ) {
          Utils.addToFlash(flashMap, "error", errorMsg);
        }

        return CompletableFuture.completedFuture(redirect(routes.DesOverview.index()).flashing(flashMap));
      }
      else {
        return CompletableFuture.completedFuture(ok(views.html.payments.paymentimport.render(form.withError("import_payment_file", messages.at("payment.import.failed", "")), paymentContext, request, messages)));
      }
    }
    else {
      final boolean finalIsEdsImport = isEdsImport;
      // The import runs on the injected execution context. The captured form, user, files and maps
      // are read from the async task.
      return supplyAsync(() -> {
        // The branding check is repeated here, so a direct POST cannot bypass the hidden import.
        if ( Branding.getBranding().hidePaymentImport() ) {
          return redirect(getRedirectTarget(paymentContext, false)).flashing("warning",
                                                                             BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }

        Map<String, String> flashMap = new HashMap<>();
        final Form<PaymentImportForm> validatedForm;

        // Upload imports are validated against the CSV file and the user. DES imports skip this
        // validation and use the bound form as it is.
        if ( !finalIsEdsImport ) {
          validatedForm = form.get().validate(form, messages, csvFile, user);
          if ( validatedForm.hasErrors() ) {
            return ok(views.html.payments.paymentimport.render(validatedForm, paymentContext, request, messages));
          }
        }
        else {
          validatedForm = form;
        }

        if ( importCsv ) {
          try {
            PaymentCsvImportForm importForm = new PaymentCsvImportForm();
            Map<String, String> dataMap = new HashMap<>();
            // The form is prepared for the CSV file first, so the converter format and conversion
            // handlers passed to loadFromCsv are ready. A missing converter format is passed on as
            // ID -1.
            validatedForm.get().prepareForCsv(csvFile, user);

            ConverterFormat converterFormat = validatedForm.get().getConverterFormat();
            Integer converterFormatId = converterFormat == null ? -1 : converterFormat.getId();

            // loadFromCsv returns the parsed grid and fills dataMap with the initial column
            // settings. dataMap is bound into a dynamic form with the request's first accepted
            // language.
            String[][] content = importForm.loadFromCsv(user,
                                                        csvFile,
                                                        validatedForm.get().getPmtType(),
                                                        paymentContext,
                                                        dataMap,
                                                        validatedForm.get().getPaymentConversionHandler(),
                                                        validatedForm.get().getPaymentConversionHandler2(),
                                                        converterFormat,
                                                        validatedForm.get().encoding);

            if ( content != null && content.length > 0 ) {
              DynamicForm csvForm = formFactory.form()
                                                     .bind(request.acceptLanguages().get(0), request.attrs(), dataMap);

              // The grid is written to a workspace file. The ID of that file travels through the
              // mapping page to importCsvPayment, which reloads the data from it.
              String fileId = CsvImport.writeDataToFile(content);
              return ok(views.html.payments.paymentcsvimport.render(csvForm,
                                                                    paymentContext,
                                                                    importForm.getColumnFields(messages),
                                                                    content,
                                                                    validatedForm.get().bankId,
                                                                    validatedForm.get().getPmtType(),
                                                                    validatedForm.get().folderId,
                                                                    validatedForm.get().templateName,
                                                                    Utils.getDatePickerFormattedDate(messages.lang().locale(),
                                                                                                     validatedForm.get().firstExecution),
                                                                    Utils.getDatePickerFormattedDate(messages.lang().locale(),
                                                                                                     validatedForm.get().nextExecution),
                                                                    Utils.getDatePickerFormattedDate(messages.lang().locale(),
                                                                                                     validatedForm.get().lastExecution),
                                                                    validatedForm.get().executionInterval,
                                                                    validatedForm.get().saveRecipient,
                                                                    validatedForm.get().saveOriginator,
                                                                    converterFormatId,
                                                                    fileId,
                                                                    validatedForm.get().encoding,
                                                                    request, messages));
            }
            else {
              // A null or empty grid is reported as a file error with an encoding hint, with no
              // mapping page.
              return ok(views.html.payments.paymentimport.render(validatedForm.withError("import_payment_file", messages.at("payment.import.failed", "file content is empty."))
                                                                              .withError("encoding", messages.at("payment.import.checkEncoding")),
                                                                 paymentContext, request, messages));
            }
          } catch ( Throwable t ) {
            error("Failed to load payment data from CSV file!", t);
            return ok(views.html.payments.paymentimport.render(validatedForm.withError("import_payment_file", messages.at("payment.import.failed", getLocalizedMessage(t, messages))).withError("encoding", messages.at("payment.import.checkEncoding")),
                                                               paymentContext, request, messages));
          } finally {
            // The uploaded temporary CSV file is deleted on every path out of this block. If
            // deletion fails, it is scheduled for deletion on JVM exit.
            if ( csvFile != null && csvFile.exists() && !csvFile.delete() ) {
              warning("Failed to delete temporary CSV payment file " + csvFile.getAbsolutePath() + "!");
              csvFile.deleteOnExit();
            }
          }
        }
        else {
          // import the payment files
          int numberOfImportedPayments = 0;
          int numberOfIgnoredPayments = 0;

          for ( File file : files ) {
            PmtType pt;
            Integer bankId;
            // DES files use the type and bank ID recorded for them. Uploaded files all use the
            // type and bank from the form.
            if ( !filePmtTypes.isEmpty() ) {
              // use the original PmtType
              pt = filePmtTypes.get(file);
              // use the original bankId
              bankId = fileBankIds.get(file);
            }
            else {
              pt = form.get().getPmtType();
              bankId = form.get().bankId;
            }

            try {
              // Each file is parsed into the form and then saved. Afterwards the imported and
              // ignored counts are taken from what the form reports.
              validatedForm.get().importPaymentFile(messages, file, user,
                                                    pt, bankId, errorMessages);
              numberOfImportedPayments = validatedForm.get().savePayment(user);
              numberOfIgnoredPayments = validatedForm.get().getIgnoredPayments();

              try {
                // A BankOrder is built for the file only to check its format. A
                // KnownFormatException becomes an HTML warning, except for the "missing INST local
                // instrument" message, which is suppressed. Any other exception from this check is
                // ignored.
                new BankOrder(BankUser.findBankUser(BankSettings.getById(bankId), user), pt, file, null, new DirectoryScanner(), messages.lang().toLocale());
              }
              catch ( KnownFormatException e ) {
                String message = escapeNullsafe(getLocalizedMessage(e, messages)).toString();
                if ( message != null && !message.equals(de.businesslogics.banking.Messages.getString(messages.lang().locale(), "SEPADisplayFileHandler.missingLocalInstrumentINST")) ) {
                  Utils.addToFlash(flashMap, "HTMLwarning", messages.at("payment.import.warning", message));
                }
              }
              catch ( Exception e ) {
                // can be ignored
              }
            } catch ( Exception e ) {
              String errorMsg = getLocalizedMessage(e, messages);
              // A failure while importing or saving a file adds an HTML error for that file, with
              // a "File not found" prefix for missing files, and the loop goes on with the next
              // file.
              if( e instanceof NoSuchFileException ) {
                errorMsg = "File not found: " + errorMsg;
              }
              Utils.addToFlash(flashMap, "HTMLerror", messages.at("payment.csv.error.failed", errorMsg));
              error("Failed to import file!", e);
            }
          }

          // Permission errors collected from the DES orders are shown together with the import
          // results.
          for( String errorMsg: errorMessages ) {
            Utils.addToFlash(flashMap, "error", errorMsg);
          }

          // The summary is a success only when some payments were imported and none were ignored.
          // Any other mix, such as 3 imported and 1 ignored, is shown as a warning.
          String flashKey = numberOfImportedPayments != 0 && numberOfIgnoredPayments <= 0 ? "success" : "warning";
          final String message;
          // Periodic imports and template imports have their own summary keys. All other contexts
          // use the payment key. Each key receives the imported and ignored counts.
          switch( paymentContext ) {
            case PERIODIC_PAYMENT:
              message =  "periodicpayments.import.done";
              break;
            case PAYMENT_TEMPLATE:
              message = "payment.importedtemplates";
              break;
            default:
              message = "payment.importedpayments";
          }
          Utils.addToFlash(flashMap, flashKey, messages.at(message, numberOfImportedPayments, numberOfIgnoredPayments));

          // DES imports go back to the referer-derived page. Uploads go to the list of their
          // context.
          if( finalIsEdsImport ) {
            return redirect(redirectTo).flashing(flashMap);
          }
          else {
            return redirect(getRedirectTarget(paymentContext, false)).flashing(flashMap);
          }
        }
      }, executionContext.current());
    }
  }

  /**
   * Imports the CSV payment file with users adaptions to the given parameter.
   * @param request HTTP request.
   * @param paymentContextTypeName The payment context type name of the import. This parameter has to be a valid payment context name.
   * @param bankId The bank ID to import the payment.
   * @param pmtTypeStr The payment type name to import the payment.
   * @param folderId The ID of the target folder.
   * @param templateName Template name for the templates.
   * @param firstExecution Parameter for periodic payment import.
   * @param nextExecution Parameter for periodic payment import.
   * @param lastExecution Parameter for periodic payment import.
   * @param executionInterval Parameter for periodic payment import.
   * @param saveRecipient If true, new recipients are registered for new template and/or periodic payment.
   * @param saveOriginator If true, the payment originator is registered for new template and/or periodic payment.
   * @param converterFormatId Converter format to store, if the converter is modifed during the import.
   * @param fileId ID for the file in the workspace, which was used to create the PaymentCsvImportForm form. This file is deleted, if the form is import without errors.
   * @param encoding The encoding of the CSV file.
   * @return The result with the rendered HTML page result or redirect, if the import was successful.
   */
  public CompletionStage<Result> importCsvPayment(Http.Request request, String paymentContextTypeName, Integer bankId, String pmtTypeStr, Integer folderId,
                                                  String templateName,
                                                  String firstExecution,
                                                  String nextExecution,
                                                  String lastExecution,
                                                  String executionInterval,
                                                  boolean saveRecipient,
                                                  boolean saveOriginator,
                                                  Integer converterFormatId,
                                                  String fileId,
                                                  String encoding) {
    // The form binds the user's column mapping and options from the mapping page. The async task
    // below re-reads the grid from the workspace file that importPayment wrote.
    final Form<PaymentCsvImportForm> form = formFactory.form(PaymentCsvImportForm.class).bindFromRequest(request);
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    final PaymentContextType paymentContext = readPaymentContext(paymentContextTypeName);
    return supplyAsync(() -> {
      // The branding check is repeated here, because this action can be posted directly.
      if ( Branding.getBranding().hidePaymentImport() ) {
        return redirect(getRedirectTarget(paymentContext, false)).flashing("warning",
                                                                           BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
      }

      PmtType pmtType;
      try {
        pmtType = PmtType.valueOf(pmtTypeStr);
      } catch ( IllegalArgumentException e ) {
        return redirect(getRedirectTarget(paymentContext, false))
            .flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
      }

      List<ValidationError> errors;
      final PaymentCsvImportForm csvImportForm;
      // Binding errors are kept, and the partial value is used when one exists, so the grid can
      // still be reloaded and shown again with the errors.
      if ( form.hasErrors() ) {
        errors = new ArrayList<>(form.errors());
        if ( form.value().isPresent() ) {
          csvImportForm = form.value().get();
        }
        else {
          csvImportForm = new PaymentCsvImportForm();
        }
      }
      else {
        errors = null;
        csvImportForm = form.get();
      }

      WorkspaceFile file = null;
      boolean successful = false;
      try {
        // The workspace file is found by the ID given on the mapping page. A file that no longer
        // exists sends the user back to the list with a "not found" error.
        file = CsvImport.getFileById(fileId);
        final File f = WorkspaceFileSystem.getFile(file);
        if ( !f.isFile() ) {
          error("Payments import file " + f.getAbsolutePath() + " was not found!");
          return redirect(getRedirectTarget(paymentContext, false))
              .flashing("error", messages.at("payment.importfilenotfound"));
        }

        // The grid is rebuilt from the file with the chosen bank, type and converter format.
        String[][] content = csvImportForm.loadFromForm(user,
                                                        bankId,
                                                        pmtType,
                                                        paymentContext,
                                                        null,
                                                        converterFormatId,
                                                        f);

        String[][] importData;
        // With the headline option set, the first row is dropped. For example, 5 rows with a
        // headline give 4 data rows.
        if ( csvImportForm.hasHeadline && content.length > 0 ) {
          importData = Arrays.copyOfRange(content, 1, content.length);
        }
        else {
          importData = content;
        }
        // Rows whose cells are all blank after trimming are removed, and the array is rebuilt only
        // when something was removed. For example, 4 rows with one blank row become a 3-row array.
        if ( importData != null ) {
          List<String[]> contentWithoutEmptyRows = new ArrayList<>();
          for ( String[] importDatum : importData ) {
            if ( !Arrays.stream(importDatum).allMatch(s -> s.trim().isEmpty()) ) {
              contentWithoutEmptyRows.add(importDatum);
            }
          }
          if ( contentWithoutEmptyRows.size() < importData.length ) {
            importData = new String[contentWithoutEmptyRows.size()][];
            for ( int i = 0; i < contentWithoutEmptyRows.size(); i++ ) {
              importData[i] = contentWithoutEmptyRows.get(i);
            }
          }
        }

        // When no data rows remain, the mapping page is shown again with a global error. The raw
        // message key is passed as the error text.
        if ( importData == null || importData.length == 0 ) {
          return ok(views.html.payments.paymentcsvimport.render(formFactory.form()
                                                                              .bind(request.acceptLanguages().get(0), request.attrs(), form.rawData())
                                                                              .withGlobalError("payment.importfilenotfound"),
                                                                 paymentContext,
                                                                 csvImportForm.getColumnFields(messages),
                                                                 content, bankId,
                                                                 pmtType,
                                                                 folderId,
                                                                 templateName,
                                                                 firstExecution,
                                                                 nextExecution,
                                                                 lastExecution,
                                                                 executionInterval,
                                                                 saveRecipient,
                                                                 saveOriginator,
                                                                 converterFormatId,
                                                                 fileId,
                                                                 encoding,
                                                                 request,
                                                                 messages));
        }
        else {
          List<CsvImport.Field> columnFields = csvImportForm.getColumnFields(messages);
          // Full validation of the mapped data runs only when binding produced no errors, so
          // binding errors are shown before any validation errors.
          if ( errors == null ) {
            // validate the import data
            Form<PaymentCsvImportForm> validatedForm = csvImportForm.validate(form,
                                                                              paymentContext,
                                                                              bankId,
                                                                              user,
                                                                              templateName,
                                                                              firstExecution,
                                                                              nextExecution,
                                                                              lastExecution,
                                                                              executionInterval,
                                                                              importData,
                                                                              messages);
            if ( validatedForm.hasErrors() ) {
              errors = new ArrayList<>(validatedForm.errors());
            }
          }

          Map<String, String> flashMap = new HashMap<>();
          if ( errors == null || errors.isEmpty() ) {
            try {
              Set<String> errorMessages = new HashSet<>();
              // The import runs only when no errors were found. Messages collected for single rows
              // are added as error flashes. Any Throwable is turned into a form error, so the
              // mapping page is shown again.
              csvImportForm.runImport(form,
                                      user,
                                      pmtType,
                                      importData,
                                      folderId,
                                      saveRecipient,
                                      saveOriginator,
                                      encoding,
                                      messages,
                                      errorMessages);
              for ( String errorMessage : errorMessages ) {
                Utils.addToFlash(flashMap, "error", errorMessage);
              }
            } catch ( Throwable t ) {
              warning("Failed to import CSV file!", t);
              errors = new ArrayList<>();
              errors.add(new ValidationError("import_payment_file", "payment.csv.error.failed", Collections.singletonList(getLocalizedMessage(t, messages))));
            }
          }

          // With errors, the raw submitted values are bound into a dynamic form and every error is
          // attached to it, so the mapping page shows the user's choices unchanged.
          if ( errors != null && !errors.isEmpty() ) {
            Form<DynamicForm.Dynamic> dynamicForm = formFactory.form()
                                                               .bind(request.acceptLanguages().get(0), request.attrs(), form.rawData());
            for ( ValidationError error : errors ) {
              dynamicForm = dynamicForm.withError(error);
            }
            return ok(views.html.payments.paymentcsvimport.render(dynamicForm, paymentContext, columnFields,
                                                                  content, bankId, pmtType, folderId,
                                                                  templateName,
                                                                  firstExecution,
                                                                  nextExecution,
                                                                  lastExecution,
                                                                  executionInterval,
                                                                  saveRecipient,
                                                                  saveOriginator,
                                                                  converterFormatId,
                                                                  fileId,
                                                                  encoding,
                                                                  request,
                                                                  messages));
          }
          else {
            String flashKey;
            // The summary is a success when the form reports imported payments, otherwise a
            // warning. The message gets the number of data rows after blank rows were removed.
            if ( form.get().hasImportedPayments() ) {
              flashKey = "success";
            }
            else {
              flashKey = "warning";
            }

            Utils.addToFlash(flashMap, flashKey, csvImportForm.getResultMessage(messages, importData.length));
            // Only a successful import marks the workspace file for deletion. On every other path
            // the file stays, so the user can correct the mapping and submit the same file ID
            // again.
            successful = true;
            return redirect(getRedirectTarget(paymentContext, false)).flashing(flashMap);
          }
        }
      } catch ( Throwable t ) {
        error("Failed to load payment data from CSV file!", t);
        // Unexpected failures while loading go back to the start of the import, keeping the
        // context name.
        return redirect(routes.Payments.importForm(paymentContextTypeName)).flashing("HTMLerror", messages.at("payment.import.failed", getLocalizedMessage(t, messages)));
      } finally {
        if ( file != null && successful ) {
          WorkspaceFileSystem.delete(file);
        }
      }
    }, executionContext.current());
  }

  /**
   * Prints payments to PDF file.
   * @param request HTTP request with the selected payment IDs.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result as PDF file or redirect to the page. On failure, the HTTP result is "not found".
   */
  public CompletionStage<Result> print(Http.Request request, String paymentContextTypeString) {
    // The null ID tells the shared method to read the selected IDs from the request body.
    return printPayments(request, null, paymentContextTypeString);
  }

  /**
   * Prints the given payment as PDF file.
   * @param request HTTP request.
   * @param id The payment ID to print.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result as PDF file or redirect to the page. On failure, the HTTP result is "not found".
   */
  public CompletionStage<Result> printPayment(Http.Request request, Integer id, String paymentContextTypeString) {
    // Prints just this payment. For signed payments, the return target becomes this payment's
    // detail page.
    return printPayments(request, id, paymentContextTypeString);
  }

  /**
   * Prints payments to PDF file.
   * @param request HTTP request.
   * @param id If this parameter is not null, then only the payment with this id is printed.
   *           If this parameter is null, then all selected payments are printed.
   * @param paymentContextTypeString Current payment context type as name of the enum item.
   * @return The HTTP result as PDF file or redirect to the page. On failure, the HTTP result is "not found".
   */
  private CompletionStage<Result> printPayments(Http.Request request, Integer id, String paymentContextTypeString) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final Messages messages = messagesApi.preferred(request);

    // The selection text is read on the request thread, before the async task starts.
    final String paymentIdsString;
    if ( id != null ) {
      paymentIdsString = id.toString();
    }
    else {
      final Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
      paymentIdsString = form.get().text;
    }

    return supplyAsync(() -> {
      final play.api.mvc.Call returnOperation;
      // Printing supports the open, signed and periodic contexts. Each one stores the selection in
      // its own table's sorting properties and returns to its own list. Other contexts, or an
      // empty selection, are answered with 404.
      PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);

      if ( paymentContextType == PaymentContextType.OPEN_PAYMENT ) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
        sorting.setProperty(PROPS_SELECTION, paymentIdsString);
        returnOperation = routes.OpenPayments.index(true);
      }
      else if ( paymentContextType == PaymentContextType.SIGNED_PAYMENT ) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
        sorting.setProperty(PROPS_SELECTION, paymentIdsString);
        if ( id != null ) {
          returnOperation = routes.SignedPayments.payment(id, null);
        }
        else {
          returnOperation = routes.SignedPayments.index(true);
        }
      }
      else if ( paymentContextType == PaymentContextType.PERIODIC_PAYMENT ) {
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_PERIODIC);
        sorting.setProperty(PROPS_SELECTION, paymentIdsString);
        returnOperation = routes.PeriodicPayments.index(true);
      }
      else {
        error("Invalid payment type for payment printing: " + paymentContextTypeString);
        return notFound();
      }

      List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
      if ( paymentIds.isEmpty() ) {
        error("No payments are selected to be printed!");
        return notFound();
      }

      // Each payment found through the permission query is paired with its handler and its order
      // or file type. A payment whose data cannot be read is logged and left out of the PDF.
      Map<Object, PaymentPrinterInfo> toPrint = new HashMap<>();
      if ( paymentContextType == PaymentContextType.OPEN_PAYMENT ) {
        for ( OpenPayment openPayment : OpenPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList() ) {
          try {
            PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(openPayment.getPmtType(),
                                                                         openPayment.getPaymentData());
            toPrint.put(openPayment, new PaymentPrinterInfo(paymentHandler, openPayment.getOrderTypeOrFileType()));
          } catch ( PaymentException e ) {
            error("Failed to load open payment information for printing!", e);
          }
        }
      }
      else if ( paymentContextType == PaymentContextType.SIGNED_PAYMENT ) {
        for ( SignedPayment signedPayment : SignedPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList() ) {
          // Signed salary payments are printed only for users who may see salaries. Signed
          // payments use the original send type and also pass the payment itself to the printer
          // info.
          if ( !signedPayment.isSalaryPayment() || Util.displaySalaries(user) ) {
          try {
            PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(signedPayment.getPmtType(),
                                                                         signedPayment.getPaymentData());
            toPrint.put(signedPayment, new PaymentPrinterInfo(paymentHandler, signedPayment.getSend().getOriginalSendType(), signedPayment));
          } catch ( PaymentException e ) {
            error("Failed to load signed payment information for printing!", e);
          }
          }
        }

        // When no signed payment is printable, the signed-specific message is shown. The general
        // check below covers open and periodic payments, and reports how many IDs were requested.
        if ( toPrint.isEmpty() ) {
          return redirect(returnOperation).flashing("error", messages.at("signedpayments.print.paymentnotfound"));
        }
      }
      else {
        for ( PeriodicPayment periodicPayment : PeriodicPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList() ) {
          try {
            PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(periodicPayment.getPmtType(),
                                                                         periodicPayment.getPaymentData());
            toPrint.put(periodicPayment, new PaymentPrinterInfo(paymentHandler, periodicPayment.getOrderTypeOrFileType()));
          } catch ( PaymentException e ) {
            error("Failed to load periodic payment information for printing!", e);
          }
        }
      }

      if ( toPrint.isEmpty() ) {
        return redirect(returnOperation).flashing("error", messages.at("payment.open.paymentnotfound", paymentIds.size()));
      }

      try {
        // All payments go into one PDF, in the user's locale, with or without a logo depending on
        // the user. Failures while building or securing the PDF return to the list with an HTML
        // error.
        File file = BankingPaymentPrinter.printPayments(user,
                                                        BLLoggerPlay.getLogger(),
                                                        messages.lang().locale(),
                                                        toPrint,
                                                        GeneralUtils.printLogo(user));
        // The workspace file is served as a PDF download with an attachment Content-Disposition
        // header built from the file name.
        return GeneralUtils.supplyWorkspaceFile(file, true, true)
                           .as("application/pdf")
                           .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
      } catch ( IOException | PDFException | GeneralSecurityException e ) {
        error("Failed to print payments to PDF file!", e);
        return redirect(returnOperation).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", getLocalizedMessage(e, messages)));
      }
    }, executionContext.current());
  }

  /**
   * Returns the bank name for a given IBAN.
   * @param iban IBAN to find the bank name.
   * @return The HTTP result with the bank name or empty string, if no bank was found for the IBAN.
   */
  public Result bankNameForIban(String iban) {
    // The bank name is looked up from the IBAN through the bank code cache. An unknown IBAN gives
    // an empty 200 response.
    String bankName = BLZCache.getBankNameFromIBAN(iban);

    if ( bankName != null ) {
      return ok(bankName);
    }

    return ok();
  }

  /**
   * Web-socket to lock/unlock the current edited payment.
   * @return The created websocket instance.
   */
  public WebSocket editPaymentController() {
    // The lock info belongs to the socket flow built here. Each incoming text message goes to
    // handleRequest, and each message is answered with an empty text frame.
    PaymentLockInfo lockInfo = new PaymentLockInfo();
    return WebSocket.Text.accept(
        request -> Flow.<String, String>fromFunction(in -> {
                          lockInfo.handleRequest(in);
                          return "";
                       })
                   .watchTermination((notUsed, stage) -> {
                     // When the socket ends, normally or with an error, the payment is unlocked
                     // asynchronously, so a closed browser tab does not leave the lock behind.
                     stage.whenCompleteAsync((result, throwable) -> lockInfo.unlock());
                     return "";
                   })
    );
  }

  /**
   * Web-socket for the CSV import.
   * @return The created websocket instance.
   */
  public WebSocket csvImportController() {
    // The CSV import info gets every text message from its socket, the same way as the lock
    // socket.
    CsvImportInfo info = new CsvImportInfo();
    return WebSocket.Text.accept(
      request -> Flow.<String, String>fromFunction(in -> {
                        info.handleRequest(in);
                        return "";
                       })
                   .watchTermination((notUsed, stage) -> {
                    // The close handler runs 5000 milliseconds after the socket ends, not at once,
                    // through a delayed executor.
                    stage.whenCompleteAsync((result, throwable) -> info.closed(),
                                            CompletableFuture.delayedExecutor(5000, TimeUnit.MILLISECONDS));
                    return "";
                  })
    );
  }

  /**
   * Calculates the IBAN and BIC corresponding to the given bank code and account number.
   *
   * @param request       The request.
   * @param accountNumber Which account number?
   * @param bankCode      Which bank?
   * @return The JSON result with IBAN, BIC and bank name or an error message.
   */
  public Result calculateIbanAndBicForSepa(Http.Request request, String accountNumber, String bankCode) {
    Messages messages = messagesApi.preferred(request);

    ObjectNode resultJson = Json.newObject();

    Pattern BLZ_PATTERN = RegularExpressions.GERMAN_BANK_CODE.getPattern();

    // A calculation is tried only for a bank code matching the German pattern and an account
    // number that is not blank. Every response has all four keys, with empty strings where no
    // value applies.
    if (bankCode != null && BLZ_PATTERN.matcher(bankCode).matches()
            && accountNumber != null && !accountNumber.trim().isEmpty()) {

      SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);

      // When no SEPA connection can be derived, IBAN, BIC and bank are empty, and the error key
      // holds the "determine IBAN failed" message.
      if (sepaBankConnection == null) {
        resultJson.put("recipientIban", "");
        resultJson.put("recipientBic", "");
        resultJson.put("recipientBank", "");
        resultJson.put("recipientIbanError", messages.at("sepapayment.determineIban.failed"));

        return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
      } else {
        // On success the error key is empty. The bank name is looked up again from the calculated
        // IBAN, not from the given bank code.
        resultJson.put("recipientIbanError", "");
        resultJson.put("recipientIban", sepaBankConnection.getIban());
        resultJson.put("recipientBic", sepaBankConnection.getBic());
        resultJson.put("recipientBank", BLZCache.getBankNameFromIBAN(sepaBankConnection.getIban()));

        return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
      }
    } else {
      resultJson.put("recipientIbanError", messages.at("accounts.calculateIban.missingValues"));
      resultJson.put("recipientIban", "");
      resultJson.put("recipientBic", "");
      resultJson.put("recipientBank", "");

      // The JSON uses ASCII escapes and is sent as US-ASCII bytes, like the other JSON answers.
      return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
  }

    /**
   * Search tax payment fee type value.
   * @param value The value to find the fee type.
   * @return The known fee type or null, if no fee type was found.
   */
   private AustrianFeeType getFeeType(String value, AustrianFeeTypeProvider.DateType dateType) {
    // Linear search over the fee types of the given date type, matched by exact code. The first
    // match wins, and null means the caller skips that fee line.
    for ( AustrianFeeType fee : TaxOfficePaymentForm.FEE_TYPE_PROVIDER.getFeeTypes(dateType) ) {
      if ( fee.getCode().equals(value) ) {
        return fee;
      }
    }
    return null;
  }

  /**
   * Returns the payment context type for a given context type name. If no payment context type name was found,
   * then the default value {@link PaymentContextType#OPEN_PAYMENT} is returned.
   * @param paymentContextTypeName The payment context type name of the import.
   * @return The found payment context type or default value.
   */
  private static PaymentContextType readPaymentContext(String paymentContextTypeName) {
    try {
      // Unknown names fall back to OPEN_PAYMENT instead of failing, so a request with a bad
      // context name still reaches a list.
      return PaymentContextType.valueOf(paymentContextTypeName);
    } catch ( IllegalArgumentException e ) {
      return PaymentContextType.OPEN_PAYMENT;
    }
  }

  /**
   * Returns the right HTTP redirect target for a given context type.
   * @param paymentContext The current payment context type name. This parameter has to be a valid payment context name.
   * @param selection Parameter to select the last edited or imported entries in the data-table.
   * @return HTTP redirect target.
   */
  private static play.mvc.Call getRedirectTarget(PaymentContextType paymentContext, boolean selection) {
    final play.api.mvc.Call call;
    // Periodic and template contexts get their own list. Every other context, including the signed
    // and conversion contexts, goes to the open payments list.
    switch ( paymentContext ) {
      case PERIODIC_PAYMENT:
        call = routes.PeriodicPayments.index(selection);
        break;
      case PAYMENT_TEMPLATE:
        call = routes.PaymentTemplates.index(selection);
        break;
      case OPEN_PAYMENT:
      default:
        call = routes.OpenPayments.index(selection);
    }
    return call;
  }

  /**
   * Determines the purpose for the tax payment for the selected dateline and fee elements.
   * @param request The JSON request with the dateline and fee data.
   * @return The JSON response with the tax purpose.
   */
 public Result determineTaxPurpose(Http.Request request) {
    // NOTE: we need to keep incoming datas for error logging
    JsonNode dateline = null;
    try {
      List<AustrianFeeMessage> feeMessages = new ArrayList<>();
      final JsonNode j = request.body().asJson();
      // Expected body: a "datelines" array whose elements each hold a "dateline" object with type,
      // month1, month2, quarter, year, date, datelang and an optional "feelines" array of
      // feetype/amount pairs. A missing or non-array "datelines" gives 204.
      final JsonNode datelines = j.get("datelines");
      if ( datelines != null && datelines.isArray() ) {
        Iterator<JsonNode> it = datelines.elements();
        while ( it.hasNext() ) {
          final JsonNode json = it.next();
          dateline = json.get("dateline");
          // If any dateline lacks one of the seven keys, the whole request gets an empty 200
          // response, even when earlier datelines were valid.
          if ( dateline.get("type") == null || dateline.get("month1") == null ||
               dateline.get("month2") == null || dateline.get("quarter") == null ||
               dateline.get("year") == null  || dateline.get("date") == null ||
               dateline.get("datelang") == null
          ) {
            return ok();
          }
          String type = dateline.get("type").asText();
          String month1 = dateline.get("month1").asText();
          String month2 = dateline.get("month2").asText();
          String quarter = dateline.get("quarter").asText();
          String yearText = dateline.get("year").asText();
          String dateText = dateline.get("date").asText();
          Locale locale = messagesApi.preferred(request).lang().toLocale();
          List<AustrianFeeItem> feeItems = new ArrayList<>();

          // The type text must be an exact DateType name, otherwise valueOf throws and the request
          // ends in a 500 error.
          final AustrianFeeTypeProvider.DateType dateType = AustrianFeeTypeProvider.DateType.valueOf(type);
          final JsonNode feelines = dateline.get("feelines");
          if ( feelines != null && feelines.isArray() ) {
            Iterator<JsonNode> detailLinesIt = feelines.elements();
            while ( detailLinesIt.hasNext() ) {
              final JsonNode node = detailLinesIt.next();
              final String feetypeJson = node.get("feetype").asText();
              final String amountJson = node.get("amount").asText();
              final AustrianFeeType feetype = getFeeType(feetypeJson, dateType);
              if ( feetype == null ) {
                // unknown fee types are skipped
                continue;
              }

              // The sign of the amount marks a credit. The fee item always stores the absolute
              // value, so "-120.50" becomes a credit item of 120.50.
              final BigDecimal amount = new BigDecimal(amountJson);
              boolean isCredit = amount.signum() < 0;
              feeItems.add(new AustrianFeeItem(feetype, amount.abs(), isCredit));
            }
          }

          // The year must parse as an integer, and the date must parse with the locale's
          // date-picker format. Together with the month and quarter fields, they build the date
          // text for the fee message.
          Integer year = Integer.parseInt(yearText);
          DateFormat df = Utils.getJavaDatePickerFormat(locale);
          Date date = df.parse(dateText);

          String dateString = AustrianFeeMessageHandler.FeeMessageDate.getDateInfo(dateType, year, month1, month2, quarter, date);
          // Datelines whose fee lines were all unknown or absent add no message.
          if ( !feeItems.isEmpty() ) {
            feeMessages.add(new AustrianFeeMessage(dateString, feeItems));
          }
        }

        if(!feeMessages.isEmpty()) {
          // Duplicate fee messages are merged before the purpose text is built, and the purpose is
          // returned as ASCII-escaped JSON.
          feeMessages = AustrianFeeMessageHandler.getUniqueFeeMessages(feeMessages);
          String purpose = AustrianFeeMessageHandler.getPurpose(feeMessages);
          ObjectNode resultJson = Json.newObject();
          resultJson.put("purpose", purpose);  
          return ok(Json.asciiStringify(resultJson));
        }
      }
    } catch ( Exception e ) {
      // The last dateline read is included in the log, so a bad element can be identified. Any
      // failure gives a 500 response.
      String errorMsg = "Failed to determine tax purpose!";
      if ( dateline != null ) {
        errorMsg+= " Error occurred in date line: " + dateline;
      }
      error(errorMsg, e);
      return internalServerError();
    }

    // Reached when no datelines were given or when none produced a fee message.
    return noContent();
  }

  /**
   * Converts the given amount and conversion factor by the given operation and returns the converted amount.
   * @param request The JSON request with amount, conversion factor and operation.
   * @return The JSON response with the converted amount.
   */
  public Result convertAmount(Http.Request request) {
    BigDecimal amount = null;
    BigDecimal conversionFactor = null;

    try {
      JsonNode params = request.body().asJson();
      amount = new BigDecimal(params.get("amount").asText());
      conversionFactor = new BigDecimal(params.get("conversionFactor").asText());
      final boolean convertToEur = Boolean.parseBoolean(params.get("convertToEur").asText());

      // Converting to EUR divides and rounds to 2 decimals half-down: 100 divided by 1.0850 is
      // 92.1658…, which gives 92.17. The other direction multiplies without rounding: 100 times
      // 1.0850 gives 108.5000. A zero factor, a missing key or a bad number gives 400 with the
      // values in the text.
      BigDecimal convertedAmount = convertToEur ? amount.divide(conversionFactor, 2, RoundingMode.HALF_DOWN) : amount.multiply (conversionFactor);

      ObjectNode resultJson = Json.newObject();
      resultJson.put("convertedAmount", convertedAmount.toPlainString());

      return ok(Json.asciiStringify(resultJson));
    }
    catch ( Exception e ) {
      final String message = "Failed to convert amount " + amount + " with conversion factor " + conversionFactor;
      warning(message, e);
      return badRequest(message);
    }
  }

  /**
   * Returns the amount for the given discount percentage.
   * @param request The request.
   * @return The request answer with the discount amount.
   */
  public Result calculateDiscount(Http.Request request) {
    BigDecimal amount = null;
    BigDecimal discountPercentage = null;

    try {
      JsonNode params = request.body().asJson();
      amount = new BigDecimal(params.get("amount").asText());
      discountPercentage = new BigDecimal(params.get("discountPercentage").asText());
      // The percentage is clamped to the range 0 to 100, so 120 is treated as 100, which makes the
      // discount the whole amount and the discounted amount zero.
      discountPercentage = discountPercentage.min(new BigDecimal(100)).max(BigDecimal.ZERO);  // only values between 0 - 100 are allowed

      // Dividing by 100 always ends in a finite decimal, so this exact division cannot throw. For
      // example, 15 becomes 0.15.
      final BigDecimal discountFactor = discountPercentage.divide(BigDecimal.valueOf(100));
      // Scales add up in these steps: 250.00 at 15% gives a discount of 37.5000 and a remaining
      // amount of 212.5000. Both are returned as plain strings, with no rounding.
      final BigDecimal discountAmount = amount.multiply(discountFactor);
      final BigDecimal discountedAmount = amount.subtract(discountAmount);

      ObjectNode resultJson = Json.newObject();
      resultJson.put("discountAmount", discountAmount.toPlainString());
      resultJson.put("discountedAmount", discountedAmount.toPlainString());

      return ok(Json.asciiStringify(resultJson));
    }
    catch ( Exception e ) {
      final String message = "Failed to calculate discount for amount " + amount + " with discount percentage " + discountPercentage;
      warning(message, e);
      return badRequest(message);
    }
  }

  /**
   * Snapshot of the data needed to build an open payment from a signed payment. It is taken while
   * the signed payments are filtered, so the copy loop no longer has to walk the signed payment's
   * relations.
   */
  private static final class SaveAsOpenPaymentParameters {

    private final BankSettings bankSettings;
    private final PmtType pmtType;
    private final String orderOrFileType;
    private final byte[] paymentData;
    private final boolean isSalaryAmount;
    private final PaymentFolder folder;

    public SaveAsOpenPaymentParameters(SignedPayment signedPayment) {
      // The bank settings come from the send record of the signed payment, not from its account.
      // The salary flag decides whether the copy loop needs the salary-import permission, and the
      // folder is used when the request names no target folder.
      this.bankSettings = signedPayment.getSend().getBank();
      this.pmtType = signedPayment.getPmtType();
      this.orderOrFileType = signedPayment.getSend().getOriginalSendType();
      this.paymentData = signedPayment.getPaymentData();
      this.isSalaryAmount = signedPayment.isSalaryPayment();
      this.folder = signedPayment.getFolder();
    }

    public BankSettings getBankSettings() {
      return bankSettings;
    }

    public PmtType getPmtType() {
      return pmtType;
    }

    public byte[] getPaymentData() {
      return paymentData;
    }

    public boolean isSalaryAmount() {
      return isSalaryAmount;
    }

    public PaymentFolder getFolder() {
      return folder;
    }

  }
}
