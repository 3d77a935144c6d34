package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.DsOrderPaymentInfo;
import controllers.util.GeneralUtils;
import controllers.util.OrderPermissionChecker;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DSPrinter;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.ProtocolPrinter;
import de.businesslogics.banking.api.ProtocolUtil;
import de.businesslogics.banking.api.SendOrderNameHandler;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.SendStateUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.api.dta.DTAZVPaymentCsvExport;
import de.businesslogics.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.DsSigningInfo;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.banking.database.vo.SendFilter;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.ebics.schema.EbicsHandler;
import de.businesslogics.ebics.schema.EbicsRootParser;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.ebics.schema.orders.HVTResponseOrderData;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import de.businesslogics.format.ptk2.Result;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.persistence.DBType;
import de.businesslogics.zkasecurity.InvalidPasswordException;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PaymentForm;
import models.PostbarPaymentForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.TaxOfficePaymentForm;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Security;

import views.Utils;
import views.html.orders.deshistory;
import views.html.orders.deshistorydetails;
import views.html.orders.deshistorypaymentdetails;

/**
 * Handles the signed and rejected DS orders.
 */
@Security.Authenticated(AuthenticatorFor.DES.class)
public final class DesHistory extends Controller {

  /**
   * {@link FormFactory} for mapping/binding HTML templates to Java classes.
   */
  private final FormFactory formFactory;

  /**
   * Caches the default {@link MessagesApi} instance.
   */
  private final MessagesApi messagesApi;

  /**
   * Caches the default {@link ClassLoaderExecutionContext} instance.
   */
  private final ClassLoaderExecutionContext executionContext;

  /**
   * Returns a string representation of how much signers a DS order has.
   *
   * @param order the DS order
   * @param messages the language specific messages instance
   * @return string representation of how much signers a DS order has
   */
  public static String getSignatures(DsOrderDetails order, Messages messages) {
    // A missing done count means 0 and a missing required count means 1, so an order with no
    // counters shows as 0 of 1.
    int done = order.getNumSigDone() != null ? order.getNumSigDone().intValue() : 0;
    int required = order.getNumSigRequired() != null ? order.getNumSigRequired().intValue() : 1;
    // More recorded signing infos than the stored done count means the counters are stale, so both
    // counters use the number of signing infos. Example: done 1, required 2, three signing infos
    // gives "3 of 3".
    if (done < order.getSigningInfos().size()) {
      done = order.getSigningInfos().size();
      required = done;
    }
    return MessageFormat.format(BankingApiMessages
        .getString(messages.lang().locale(), "GeneralMessages.numsignature"), Integer.valueOf(done),
        Integer.valueOf(required));
  }

  /**
   * Returns a string representation of a DS order's state.
   *
   * @param order the DS order
   * @param messages the language specific messages instance
   * @return string representation of a DS order's state
   */
  public static String getState(DsOrderDetails order, Messages messages) {
    Locale locale = messages.lang().locale();
    String errorMsg = null;
    if (order.getErrorCode() != null && !order.getErrorCode().isEmpty()) {
      // An error code starting with a digit is read as a numeric PTK result code. Any other code
      // is looked up as a HAC reason code for a file upload. Unknown numeric codes leave errorMsg
      // null.
      if (Character.isDigit(order.getErrorCode().charAt(0))) {
        Result result = Result.getInstance(Integer.parseInt(order.getErrorCode()));
        if (result != null) {
          errorMsg = result.toString(locale);
        }
      } else {
        errorMsg =
            HAC30Entry.getReasonMessage(locale, order.getErrorCode(), HAC30Entry.Action.FILE_UPLOAD);
      }
    }
    return SendStateUtil.getStateFilterText(order.getState(), errorMsg, locale);
  }

  /**
   * Returns a string representation of the action attribute of a HAC entry.
   *
   * @param hac the HAC entry
   * @param locale the language specific locale
   * @return string representation of the action attribute of a HAC entry
   */
  public static String getProtocolAction(HacEntry hac, Locale locale) {
    // The stored action is an ordinal of HAC30Entry.Action. Null or out-of-range values produce an
    // empty string instead of an index error.
    if (hac.getAction() != null && hac.getAction().intValue() >= 0
        && hac.getAction().intValue() < HAC30Entry.Action.values().length) {
      return HAC30Entry.getActionRepresentation(locale,
          HAC30Entry.Action.values()[hac.getAction().intValue()]);
    } else {
      return "";
    }
  }

  /**
   * Returns a string representation of a user - that created the provided HAC entry.
   *
   * @param hac the HAC entry
   * @return string representation of a user - that created the provided HAC entry
   */
  public static String getHACActionUser(HacEntry hac) {
    String hacUserDefaultName = hac.getUserRepresentation();
    User hacUser = BankUser.findLoginUserByUserIdAndCustomerId(hac.getBank(), hac.getUserId(),
        hac.getCustomerId());
    // The login user's name is shown together with the stored user representation when the user
    // can still be found. Otherwise only the stored representation is shown.
    if (hacUser != null) {
      return hacUser.getName() + " (" + hacUserDefaultName + ")";
    } else {
      return hacUserDefaultName;
    }
  }

  /**
   * Returns the meaning of the reason attribute of a HAC entry.
   *
   * @param hac the HAC entry
   * @param locale the language specific locale
   * @return the meaning of the reason attribute of a HAC entry
   */
  public static String getProtocolReason(HacEntry hac, Locale locale) {
    HAC30Entry.Action action;
    // An out-of-range or null action is passed on as null, so the reason lookup runs without an
    // action context. A null reason text becomes an empty string.
    if (hac.getAction() != null && hac.getAction().intValue() >= 0
        && hac.getAction().intValue() < HAC30Entry.Action.values().length) {
      action = HAC30Entry.Action.values()[hac.getAction().intValue()];
    } else {
      action = null;
    }
    String result = HAC30Entry.getReasonMessage(locale, hac.getReason(), action);
    return Objects.requireNonNullElse(result, "");
  }

  /**
   * Returns the display modes for the paymentdetails view and save button of the provided DS order.
   *
   * @param dsOrderDetails the DS order
   * @param user the current user
   * @return the display modes for the paymentdetails view and save button
   */
  public static short showPaymentDetailsAndSaveButtons(DsOrderDetails dsOrderDetails, User user) {
    short showDetailsButton = 1;
    // Bit flags: bit 0 (1) shows the payment details button, bit 1 (2) shows the save button. The
    // method returns 3 for both, 1 for details only, 2 for save only and 0 for neither.
    short showSaveButton = 1 << 1;
    short show = (short) (showDetailsButton | showSaveButton);
    if (dsOrderDetails == null || dsOrderDetails.getDataFile() == null) {
      return 0;
    } else if (user == null) {
      return 0;
    } else {
      Tenant tenant = dsOrderDetails.getBank().getTenant();
      if (!PaymentHandler.isHandlerPresent(dsOrderDetails.getPmtType())
          || !new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user, tenant)
              .getBoolean(PreferenceConstants.DS_DISPLAY_DETAILS)) {
        // Clears the details bit: 3 becomes 2, so only the save button stays.
        show--;
      }
      // The salary check also runs when the payment type is unknown (null). Only non-credit
      // payment types skip it.
      if (!Util.displaySalaries(user)
          && (dsOrderDetails.getPmtType() == null
              || SepaApi.isCreditPmtType(dsOrderDetails.getPmtType()))) {
        // Open the order data file and check all payments for salaries.
        File file = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
        // If the order data file is missing, neither button is shown.
        if (!file.isFile()) {
          return 0;
        }
        InputStream inputStream = null;
        try {
          inputStream = EncryptData.getInstance().openInputStream(file);
          boolean foundSalaryPayment = false;
          for (PaymentHandler<?> handler : PaymentHandler.getHandlers(inputStream,
              dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode())) {
            if (handler.isSalaryPayment()) {
              foundSalaryPayment = true;
              break;
            }
          }
          if (foundSalaryPayment) {
            // There was at least a single salary payment, so we have to hide the
            // "save"-button. The payment details can still be shown unless the user
            // has to have salaries hidden completely.
            if (Util.hideSalariesCompletely(user)) {
              return 0;
            }
            // Clears the save bit: 3 becomes 1, or 2 becomes 0 if details were already removed
            // above.
            show -= 2;
            return show;
          } else {
            return show;
          }
        } catch (PaymentException | IOException | GeneralSecurityException e) {
          // Only the save button is shown if the payments could not be checked
          BLLoggerPlay.error(
              "Failed to load payment details for DES order " + dsOrderDetails.getId(), e);
          // When the payments cannot be checked, the result is fixed at 2 (save only), whatever
          // the details bit was before.
          return 2;
        } finally {
          Util.closeStream(inputStream);
        }
      } else {
        return show;
      }
    }
  }

  /**
   * Loads the to be used JavaScript parameters as Base64-encoded JSON.
   *
   * @param messages the language specific messages instance
   * @param signed whether the DS orders are signed or rejected
   * @param edsList the DS orders to display (or null when delete is used)
   * @return the to be used JavaScript parameters
   */
  public static String loadIndexJsParameters(Messages messages, boolean signed,
      List<DsOrderDetails> edsList) {
    ObjectNode resultJson = Json.newObject();
    resultJson.put("fetchingMessage", messages.at("deshistory.fetching"));
    ObjectNode deleteNode = resultJson.putObject("deleteTitle");
    // The counts 0, 1 and 999 select the none, single and multiple plural forms of the message.
    // The client picks one by selection size.
    deleteNode.put("none", messages.at("deshistory.delete.title", Integer.valueOf(0)));
    deleteNode.put("single", messages.at("deshistory.delete.title", Integer.valueOf(1)));
    deleteNode.put("multiple", messages.at("deshistory.delete.title", Integer.valueOf(999)));
    deleteNode = resultJson.putObject("deleteQuestion");
    deleteNode.put("none", messages.at("deshistory.delete.question", Integer.valueOf(0)));
    deleteNode.put("single", messages.at("deshistory.delete.question", Integer.valueOf(1)));
    deleteNode.put("multiple", messages.at("deshistory.delete.question", Integer.valueOf(999)));
    resultJson.put("refreshLink", controllers.routes.Sent.update().toString());
    resultJson.put("indexLink", controllers.routes.DesHistory.index(signed).toString());
    resultJson.put("addDecimalsUrl",
        controllers.routes.Application.addSumsWithCurrencyDecimals().toString());
    // Payment infos are only emitted for a non-empty list. A null list (used when deleting) leaves
    // them out.
    if (edsList != null && !edsList.isEmpty()) {
      ArrayNode sendItemsNode = resultJson.putArray("paymentInfos");
      for (DsOrderDetails sent : edsList) {
        ObjectNode sendItemNode = sendItemsNode.addObject();
        sendItemNode.put("id", sent.getId());
        if (sent.getAmount() != null) {
          // toPlainString keeps the amount out of exponent notation for the client-side sum. A
          // null amount leaves the field out.
          sendItemNode.put("amount", sent.getAmount().toPlainString());
        }
        sendItemNode.put("currency", sent.getAmountCurrency());
      }
    }
    // asciiStringify escapes all non-ASCII characters, so encoding as US-ASCII loses nothing
    // before the Base64 step.
    return Base64.getEncoder()
        .encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Creates a new instance of this class.
   *
   * @param formFactory {@link FormFactory} for mapping/binding HTML templates to Java classes
   * @param messagesApi the default {@link MessagesApi} instance
   * @param executionContext the default {@link ClassLoaderExecutionContext} instance
   */
  @Inject
  public DesHistory(FormFactory formFactory, MessagesApi messagesApi,
      ClassLoaderExecutionContext executionContext) {
    super();
    this.formFactory = formFactory;
    this.messagesApi = messagesApi;
    this.executionContext = executionContext;
  }

  /**
   * Action method for showing the DS orders overview page (either all signed or rejected DS orders).
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @return the HTTP result
   */
  public play.mvc.Result index(Http.Request request, boolean signed) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SendFilter sendFilter = SendFilter.getFilter(user);
    Form<SendFilterForm> filterForm =
        formFactory.form(SendFilterForm.class).fill(new SendFilterForm(sendFilter, true));
    return internalIndex(request, signed, user, filterForm, sendFilter);
  }

  /**
   * Action method for sorting the list of signed or rejected DS orders.
   *
   * @param request the current request
   * @param sort the column index to sort by
   * @param asc true for ascending sorting, false for descending
   * @param signed whether the DS orders are signed or rejected
   * @return the HTTP result
   * @see SortingHandler#updateSort(int, boolean)
   */
  public play.mvc.Result indexSort(Http.Request request, int sort, boolean asc, boolean signed) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SortingHandler sorting;
    if (signed) {
      sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
    } else {
      sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
    }
    // The new sort order is stored per user and table. The redirect then reloads the list with it.
    sorting.updateSort(sort, asc);
    return redirect(routes.DesHistory.index(signed));
  }

  /**
   * Action method for updating the paging parameters to be used for the list of signed or rejected
   * DS orders.
   *
   * @param request the current request
   * @param pageNumber the page number to open
   * @param pageSize the page size to use
   * @param signed whether the DS orders are signed or rejected
   * @return the HTTP result
   * @see SortingHandler#updatePage(int, int)
   */
  public play.mvc.Result indexPage(Http.Request request, int pageNumber, int pageSize,
      boolean signed) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SortingHandler sorting;
    if (signed) {
      sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
    } else {
      sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
    }
    // The paging is stored per user and table. The redirect then reloads the list with it.
    sorting.updatePage(pageNumber, pageSize);
    return redirect(routes.DesHistory.index(signed));
  }

  /**
   * Action method for updating the filter parameters to be used for the list of signed DS orders.
   *
   * @param request the current request
   * @param active whether the filter should be active or not
   * @return the HTTP result
   */
  public play.mvc.Result filterSigned(Http.Request request, boolean active) {
    return internalFilter(request, true, active);
  }

  /**
   * Action method for updating the filter parameters to be used for the list of rejected DS orders.
   *
   * @param request the current request
   * @param active whether the filter should be active or not
   * @return the HTTP result
   */
  public play.mvc.Result filterRejected(Http.Request request, boolean active) {
    return internalFilter(request, false, active);
  }

  /**
   * Action method for displaying the details of the provided DS order id.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param id the ID of the DS order
   * @return the HTTP result
   */
  public play.mvc.Result details(Http.Request request, boolean signed, Integer id) {
    Messages messages = messagesApi.preferred(request);
    DsOrderDetails order = DB.find(DsOrderDetails.class, id);
    if (order == null) {
      return redirect(routes.DesHistory.index(signed))
          .flashing("error", messages.at("deshistory.notfound"));
    }
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    // Two separate checks: account permissions on the order, then the user must also be linked to
    // the order's bank.
    if (!permissionChecker.hasAccountPermissions(user, order)) {
      return redirect(routes.DesHistory.index(signed)).flashing("error",
          permissionChecker.getErrorMessage());
    } else {
      if (BankUser.findBankUser(order.getBank(), user) == null) {
        return redirect(routes.DesHistory.index(signed))
            .flashing("error", messages.at("desoverview.nobankpermission"));
      }
      List<HacEntry> hacs = ProtocolUtil.getHacEntries(order).findList();
      List<PtkEntry> ptks;
      // PTK entries are loaded only when no HAC entries exist. A null ptks tells the view to show
      // the HAC protocol.
      if (hacs.isEmpty()) {
        ptks = ProtocolUtil.getPtkEntries(order).findList();
      } else {
        ptks = null;
      }
      return ok(deshistorydetails.render(order, Boolean.valueOf(signed), hacs, ptks, request,
          messages));
    }
  }

  /**
   * Action method for printing the provided selection of DS orders.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param ids the selection of DS order IDs
   * @return the HTTP result
   */
  public CompletionStage<play.mvc.Result> print(Http.Request request, boolean signed, String ids) {
    // User and messages are resolved from the request before going async. The work then runs in
    // the current class loader execution context.
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    List<Integer> orderIds = GeneralUtils.getSelectionIds(ids);
    return CompletableFuture.supplyAsync(() -> {
      // IDs that match no order are silently dropped. Only an entirely empty result is reported as
      // not found.
      List<DsOrderDetails> orders = orderIds.stream()
          .map(id -> DB.find(DsOrderDetails.class, id)).filter(Objects::nonNull)
          .toList();
      if (orders.isEmpty()) {
        return redirect(routes.DesHistory.index(signed))
            .flashing("error", messages.at("deshistory.notfound"));
      } else {
        // All orders are permission-checked before any PDF is created, so one order without
        // permission rejects the whole selection.
        for (DsOrderDetails dsOrderDetails : orders) {
          OrderPermissionChecker permissionChecker =
              new OrderPermissionChecker(messages.lang().locale());
          if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
            return redirect(routes.DesHistory.index(signed))
                .flashing("error", permissionChecker.getErrorMessage());
          }
        }
        Map<DsOrderDetails, List<DSPrinter.UserInfo>> signersByOrder = new HashMap<>();
        for (DsOrderDetails desOrder : orders) {
          List<DSPrinter.UserInfo> signers = new ArrayList<>();
          signersByOrder.put(desOrder, signers);
          if (desOrder.getSigningInfos() != null) {
            for (DsSigningInfo signer : desOrder.getSigningInfos()) {
              signers.add(new DSPrinter.UserInfo(signer));
            }
          }
        }
        Map<DsOrderDetails, String> ticketByOrder = new HashMap<>();
        for (DsOrderDetails desOrder : orders) {
          String ticket = null;
          if (desOrder.getTicket() != null) {
            try {
              // Tickets are stored as ISO-8859-15 bytes. The fallback with the platform charset is
              // only reached if the JVM lacks that charset.
              ticket = new String(desOrder.getTicket(), "ISO-8859-15");
            } catch (UnsupportedEncodingException e) {
              ticket = new String(desOrder.getTicket());
            }
          }
          ticketByOrder.put(desOrder, ticket);
        }
        Map<DsOrderDetails, File> dataFileByOrder = new HashMap<>();
        for (DsOrderDetails desOrder : orders) {
          File dataFile;
          if (desOrder.getDataFile() != null) {
            dataFile = WorkspaceFileSystem.getFile(desOrder.getDataFile());
          } else {
            dataFile = null;
          }
          dataFileByOrder.put(desOrder, dataFile);
        }
        try {
          Map<DsOrderDetails, File> printedFilesByOrder = new HashMap<>();
          for (DsOrderDetails dsOrderDetails : orders) {
            boolean printLogo = GeneralUtils.printLogo(user);
            File file = DSPrinter.print(dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(),
                new DSPrinter.UserInfo(dsOrderDetails), signersByOrder.get(dsOrderDetails),
                ticketByOrder.get(dsOrderDetails), dsOrderDetails.getBank(),
                dataFileByOrder.get(dsOrderDetails),
                new DesOverview.WebDataFilePrintHandler(messages, user),
                user, messages.lang().toLocale(), printLogo, new SendOrderNameHandler(user), null,
                dsOrderDetails.getAdditionalOrderInfo(),
                dsOrderDetails.getType() == DsOrderDetails.Type.REJECTED);
            String prefix = dsOrderDetails.getFileType() + "-" + dsOrderDetails.getOrderId();
            Util.applyPreferencesToPdf(file, user, prefix, messages.lang().toLocale(), null, null,
                printLogo);
            printedFilesByOrder.put(dsOrderDetails, file);
          }
          if (orders.size() == 1) {
            File printedFile = printedFilesByOrder.get(orders.get(0));
            return GeneralUtils.supplyWorkspaceFile(printedFile, true, true).as("application/pdf")
                .withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(printedFile.getName()));
          } else {
            // HashMap order: the PDFs in the zip do not follow the selection order.
            List<File> fileList = new ArrayList<>(printedFilesByOrder.values());
            return GeneralUtils.supplyZipFile(fileList, true, true).as("application/zip")
                .withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(
                        BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.orders") + ".zip"));
          }
        } catch (PDFException | IOException | GeneralSecurityException e) {
          BLLoggerPlay.error("Failed to print locale DS order!", e);
          return redirect(routes.DesHistory.index(signed)).flashing("HTMLerror",
              messages.at("desoverview.printfailed", Utils.getLocalizedMessage(e, messages)));
        }
      }
    }, executionContext.current());
  }

  /**
   * Action method for printing the protocol of a single DS order.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param id the ID of the DS order
   * @return the HTTP result
   */
  public CompletionStage<play.mvc.Result> printProtocol(Http.Request request, boolean signed,
      int id) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    return CompletableFuture.supplyAsync(() -> {
      DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
      if (dsOrderDetails == null) {
        return redirect(routes.DesHistory.index(signed))
            .flashing("error", messages.at("deshistory.notfound"));
      }
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
        return redirect(routes.DesHistory.index(signed)).flashing("error",
            permissionChecker.getErrorMessage());
      }
      List<HacEntry> hacs = ProtocolUtil.getHacEntries(dsOrderDetails).findList();
      List<PtkEntry> ptks;
      String protocolName;
      // HAC entries take priority. PTK entries are only loaded, and the PTK report used, when the
      // order has no HAC entries.
      if (hacs.isEmpty()) {
        ptks = ProtocolUtil.getPtkEntries(dsOrderDetails).findList();
        protocolName = "PTKReport";
      } else {
        ptks = null;
        protocolName = "HACReport";
      }
      ProtocolPrinter printer =
          new ProtocolPrinter(protocolName,
              BankingApiMessages.getString(messages.lang().locale(),
                  "GeneralMessages.protocolOfOrder", dsOrderDetails.getFileType(),
                  dsOrderDetails.getOrderId()));
      boolean printLogo = GeneralUtils.printLogo(user);
      try {
        File file;
        try {
          file = printer.createDocument(messages.lang().toLocale(), false, printLogo);
          for (HacEntry hac : hacs) {
            printer.addHac(hac);
          }
          if (ptks != null) {
            for (PtkEntry ptk : ptks) {
              printer.addPtk(ptk);
            }
          }
        } finally {
          try {
            printer.close();
          } catch (IOException e) {
            BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
          }
        }
        // Failing to apply the PDF preferences is not fatal; the unmodified protocol is still
        // delivered.
        try {
          Util.applyPreferencesToPdf(file, user, null, messages.lang().toLocale(), null, null,
              printLogo);
        } catch (PDFException | IOException e) {
          BLLoggerPlay.error("Failed to apply preferences for protocol PDF!", e);
        }
        return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf").withHeader(
            "Content-Disposition",
            GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
      } catch (IOException | GeneralSecurityException | PDFException e) {
        BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
        return redirect(routes.DesHistory.index(signed)).flashing("HTMLerror",
            messages.at("sent.protocol.print.failed", Utils.getLocalizedMessage(e, messages)));
      }
    }, executionContext.current());
  }

  /**
   * Action method for storing the raw data file of the provided selection of DS orders.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param ids the selection of DS order IDs
   * @return the HTTP result
   */
  public CompletionStage<play.mvc.Result> save(Http.Request request, boolean signed, String ids) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    List<Integer> orderIds = GeneralUtils.getSelectionIds(ids);
    return CompletableFuture.supplyAsync(() -> {
      List<DsOrderDetails> orders = orderIds.stream()
          .map(id -> DB.find(DsOrderDetails.class, id)).filter(Objects::nonNull)
          .toList();
      if (orders.isEmpty()) {
        return redirect(routes.DesHistory.index(signed))
            .flashing("error", messages.at("deshistory.notfound"));
      } else {
        Map<DsOrderDetails, File> dataFileByOrder = new HashMap<>();
        for (DsOrderDetails dsOrderDetails : orders) {
          OrderPermissionChecker permissionChecker =
              new OrderPermissionChecker(messages.lang().locale());
          // Permissions are checked per order while collecting files, so one order without
          // permission rejects the whole selection.
          if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
            return redirect(routes.DesHistory.index(signed))
                .flashing("error", permissionChecker.getErrorMessage());
          }
          File dataFile;
          if (dsOrderDetails.getDataFile() != null) {
            dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
          } else {
            dataFile = null;
          }
          if (dataFile != null && dataFile.isFile()) {
            dataFileByOrder.put(dsOrderDetails, dataFile);
            // For credit payment types, a user who may not see salaries cannot download a file
            // containing any salary payment. The refusal uses the generic not-found message.
            // Payment types that are null skip this check.
            if (!Util.displaySalaries(user) && dsOrderDetails.getPmtType() != null
                && SepaApi.isCreditPmtType(dsOrderDetails.getPmtType())) {
              InputStream inputStream = null;
              try {
                inputStream = EncryptData.getInstance().openInputStream(dataFile);
                for (PaymentHandler<?> handler : PaymentHandler.getHandlers(inputStream,
                    dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode())) {
                  if (handler.isSalaryPayment()) {
                    return redirect(routes.DesHistory.index(signed))
                        .flashing("error", messages.at("deshistory.notfound"));
                  }
                }
              } catch (PaymentException | IOException | GeneralSecurityException e) {
                BLLoggerPlay.error(
                    "Failed to load payment details for DES order " + dsOrderDetails.getId(), e);
              } finally {
                Util.closeStream(inputStream);
              }
            }
          } else {
            // A missing data file for any selected order aborts the whole download, not just that
            // order.
            return redirect(routes.DesHistory.index(signed))
                .flashing("error", messages.at("deshistory.notfound"));
          }
        }
        try {
          if (orders.size() == 1) {
            File orderDataFile = dataFileByOrder.get(orders.get(0));
            return GeneralUtils.supplyWorkspaceFile(orderDataFile, false, false)
                .as("binary/octet-stream")
                .withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(orderDataFile.getName()));
          } else {
            // HashMap order: the zip entries do not follow the selection order.
            List<File> fileList = new ArrayList<>(dataFileByOrder.values());
            return GeneralUtils.supplyZipFile(fileList, false, false).as("application/zip")
                .withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement(
                        BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.orders") + ".zip"));
          }
        } catch (IOException | GeneralSecurityException e) {
          BLLoggerPlay.error("Failed to supply data file of DS order!", e);
          return redirect(routes.DesHistory.index(signed))
              .flashing("HTMLerror",
                  messages.at("deshistory.savefailed", Utils.getLocalizedMessage(e, messages)));
        }
      }
    }, executionContext.current());
  }

  /**
   * Action method for exporting the payment data of a single DS order to CSV.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param id the ID of the DS order
   * @return the HTTP result
   */
  public CompletionStage<play.mvc.Result> exportHistory(Http.Request request, boolean signed,
      int id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // The salary permissions are read on the request thread before the async block, like user and
    // messages.
    boolean displaySalaryAmounts = Util.displaySalaries(user);
    boolean hideSalariesCompletely = Util.hideSalariesCompletely(user);
    return CompletableFuture.supplyAsync(() -> {
      DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
      if (dsOrderDetails == null) {
        // A missing order redirects back to the details page of the same ID, together with the
        // not-found message.
        return redirect(controllers.routes.DesHistory.details(signed, Integer.valueOf(id)))
            .flashing("error", messages.at("deshistory.notfound"));
      }
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
        return redirect(routes.DesHistory.index(signed)).flashing("error",
            permissionChecker.getErrorMessage());
      }
      File dataFile;
      if (dsOrderDetails.getDataFile() != null) {
        dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
      } else {
        dataFile = null;
      }
      if (dataFile != null && dataFile.isFile()) {
        File exportFile;
        try (InputStream orderDataInputStream =
            EncryptData.getInstance().openInputStream(dataFile)) {
          List<? extends PaymentHandler<?>> handlers = DsOrderPaymentInfo.typeOf(dsOrderDetails.getDataFile(),
              dsOrderDetails.getPaymentData(), dsOrderDetails.getPmtType()) == null
              ? PaymentHandler.getDetailListHandlers(orderDataInputStream, dsOrderDetails.getPmtType())
              : PaymentHandler.getHandlers(orderDataInputStream, dsOrderDetails.getPmtType(),
                  dsOrderDetails.getBank().getCountryCode());
          if (handlers == null || handlers.isEmpty()) {
            return redirect(controllers.routes.DesHistory.details(signed, Integer.valueOf(id)))
                .flashing("error", messages.at("error.failedcsvexport",
                    messages.at("desoverview.export.nodata")));
          } else {
            exportFile = File.createTempFile("csv", ".csv");
            List<Object> paymentObjects = handlers.stream().filter(pi -> pi.getPayment() != null)
                .map(pi -> (Object) pi.getPayment()).toList();
            if (paymentObjects.isEmpty()) {
              return redirect(routes.DesHistory.index(signed)).flashing("error",
                  messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
            } else if (paymentObjects.get(0) instanceof DTAZVPayment) {
              List<DTAZVPayment> dtazvPaymentObjects =
                  paymentObjects.stream().map(o -> (DTAZVPayment) o).toList();
              DTAZVPaymentCsvExport export = new DTAZVPaymentCsvExport(messages.lang().locale());
              export.write(exportFile, dtazvPaymentObjects);
            } else if (paymentObjects.get(0) instanceof SEPAPaymentData) {
              List<SEPAPaymentData> sepaPaymentObjects =
                  paymentObjects.stream().map(o -> (SEPAPaymentData) o).toList();
              // Users who must not see salaries at all get no export when any SEPA payment is a
              // salary payment. Otherwise the exporter receives the salary flags itself.
              if (hideSalariesCompletely && sepaPaymentObjects.stream()
                  .anyMatch(p -> SEPAUtil.isSalaryPayment(p.getPaymentCategory(),
                      p.getPurposeCode()))) {
                return redirect(controllers.routes.DesHistory.details(signed, Integer.valueOf(id)))
                    .flashing("error", messages.at("error.failedcsvexport",
                        BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.noPermissionToStoreSalaryPayments")));
              }
              SEPAPaymentDataCsvExport export =
                  new SEPAPaymentDataCsvExport(messages.lang().locale(),
                      SepaApi.isCreditPmtType(dsOrderDetails.getPmtType()), displaySalaryAmounts,
                      hideSalariesCompletely);
              export.write(exportFile, sepaPaymentObjects);
            } else {
              return redirect(routes.DesHistory.index(signed)).flashing("error",
                  messages.at("error.failedcsvexport",
                      messages.at("desoverview.export.onlysepadtazv")));
            }
          }
        } catch (IOException | InvalidPasswordException | PaymentException e) {
          return redirect(controllers.routes.DesHistory.index(signed))
              .flashing("HTMLerror",
                  messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
        }
        // The data input stream has already been closed by try-with-resources at this point. Only
        // the finished CSV file is delivered.
        try {
          return GeneralUtils.supplyWorkspaceFile(exportFile, true, true)
              .as("binary/octet-stream")
              .withHeader("Content-Disposition",
                  GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(
                      messages.lang().locale(), "GeneralMessages.paymentDetails") + ".csv"));
        } catch (IOException | GeneralSecurityException e) {
          return redirect(controllers.routes.DesHistory.index(signed))
              .flashing("HTMLerror",
                  messages.at("desoverview.exportfailed", Utils.getLocalizedMessage(e, messages)));
        }
      } else {
        return redirect(controllers.routes.DesHistory.details(signed, Integer.valueOf(id)))
            .flashing("error", messages.at("deshistory.notfound"));
      }
    }, executionContext.current());
  }

  /**
   * Action method for showing the payment details of the provided page within a single DS order.
   *
   * @param request the current request
   * @param signed whether the DS order is signed or rejected
   * @param id the ID of the DS order
   * @param pageNumber the page number to display (pagination)
   * @return the HTTP result
   */
  public play.mvc.Result paymentDetails(Http.Request request, boolean signed, int id,
      int pageNumber) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
    if (dsOrderDetails == null) {
      return redirect(routes.DesHistory.details(signed, id))
          .flashing("error", messages.at("deshistory.notfound"));
    }
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
      return redirect(routes.DesHistory.index(signed)).flashing("error",
          permissionChecker.getErrorMessage());
    } else {
      File dataFile;
      if (dsOrderDetails.getDataFile() != null) {
        dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
      } else {
        dataFile = null;
      }
      if (dataFile != null && dataFile.isFile()) {
        InputStream orderDataInputStream = null;
        Form<? extends PaymentForm> paymentForm;
        int pageCount;
        try {
          orderDataInputStream = EncryptData.getInstance().openInputStream(dataFile);
          List<? extends PaymentHandler<?>> handlers = PaymentHandler.getHandlers(
              orderDataInputStream, DsOrderPaymentInfo.typeOf(dsOrderDetails.getDataFile(), dsOrderDetails.getPaymentData(),
                  dsOrderDetails.getPmtType()), dsOrderDetails.getBank().getCountryCode());
          // When the data has no parseable payment for this page, the same stream is parsed again
          // as an HVT response order data document, without schema validation. Page bounds are
          // then checked against the HVT order infos.
          if (handlers == null || handlers.size() <= pageNumber) {
            // Otherwise the order data is parsed as an HVT response
            HVTResponseOrderData hvt = new HVTResponseOrderData(null, null, null);
            EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, hvt));
            handler.setValidate(false);
            handler.parse(orderDataInputStream, (String) null);
            if (pageNumber < 0 || pageNumber >= hvt.getOrderInfos().size()) {
              return redirect(routes.DesHistory.details(signed, id))
                  .flashing("error", messages.at("deshistory.notfound"));
            }
            paymentForm = formFactory.form(HvtPaymentForm.class)
                .fill(new HvtPaymentForm(dsOrderDetails,
                    (HVTOrderInfo) hvt.getOrderInfos().get(pageNumber)));
            pageCount = hvt.getOrderInfos().size();
          } else {
            // The form type follows the runtime type of the parsed payment. Payment types other
            // than SEPA, DTAZV and MT101 leave the form null, and the page is still rendered.
            Object paymentObject = handlers.get(pageNumber).getPayment();
            if (paymentObject instanceof SEPAPaymentData) {
              // Users who must not see salaries at all get the generic not-found message, so the
              // page does not reveal that a salary payment exists. The attempt is logged as a
              // warning.
              if (Util.hideSalariesCompletely(user) && handlers.get(pageNumber).isSalaryPayment()) {
                BLLoggerPlay.warning("User " + user.getName()
                    + " has no permission to view salary payments but tried to open a salary payment in the order with ID "
                    + id + "!");
                return redirect(routes.DesHistory.details(signed, id))
                    .flashing("error", messages.at("deshistory.notfound"));
              }
              // Some SEPA handlers have their own form types
              if (handlers.get(pageNumber) instanceof PostbarPaymentHandler) {
                paymentForm = formFactory.form(PostbarPaymentForm.class)
                    .fill(new PostbarPaymentForm(dsOrderDetails, (SEPAPaymentData) paymentObject,
                        Util.displaySalaries(user), false, false));
              } else if (handlers.get(pageNumber) instanceof TaxOfficePaymentHandler) {
                paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(
                    dsOrderDetails, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
              } else if (handlers.get(pageNumber) instanceof AustrianForeignPaymentHandler) {
                paymentForm = formFactory.form(AustrianForeignPaymentForm.class)
                    .fill(new AustrianForeignPaymentForm(dsOrderDetails,
                        (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
              } else {
                paymentForm = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(
                    dsOrderDetails, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
              }
            } else if (paymentObject instanceof DTAZVPayment) {
              paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(
                  dsOrderDetails, (DTAZVPayment) paymentObject, false, false));
            } else if (paymentObject instanceof MT101PaymentData) {
              paymentForm =
                  formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(dsOrderDetails,
                      (MT101PaymentData) paymentObject, false, false));
            } else {
              paymentForm = null;
            }
            // Page count is the number of payment handlers here, or the number of HVT order infos
            // in the fallback branch.
            pageCount = handlers.size();
          }
        } catch (PaymentException | SAXException | IOException | InvalidPasswordException e) {
          BLLoggerPlay.error("Failed to load payment information for open DES order " + id
              + ", page number: " + pageNumber + "!", e);
          return redirect(routes.DesHistory.details(signed, id)).flashing("HTMLerror",
              BankingApiMessages.getString(messages.lang().locale(),
                  "GeneralMessages.error.failedToLoadPayment",
                  Utils.getLocalizedMessage(e, messages)));
        } finally {
          // The stream is closed here rather than with try-with-resources because the HVT fallback
          // reads from the same stream. A failure while closing is only logged.
          if (orderDataInputStream != null) {
            try {
              orderDataInputStream.close();
            } catch (IOException e) {
              BLLoggerPlay.error(
                  "Failed to close input stream on open DS order file " + dataFile.getAbsolutePath()
                      + "!",
                  e);
            }
          }
        }
        return ok(deshistorypaymentdetails.render(dsOrderDetails, Boolean.valueOf(signed),
            paymentForm, Integer.valueOf(pageNumber), Integer.valueOf(pageCount), request,
            messages));
      } else {
        return redirect(routes.DesHistory.details(signed, Integer.valueOf(id)))
            .flashing("error", messages.at("deshistory.notfound"));
      }
    }
  }

  /**
   * Action method for merging the provided DS order with duplicate DS orders.
   *
   * @param request the current request
   * @param signed whether the order is signed or rejected
   * @param id the ID of the DS order
   * @return the HTTP result
   */
  public play.mvc.Result merge(Http.Request request, boolean signed, int id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    DsOrderDetails order = DB.find(DsOrderDetails.class, id);
    if (order == null) {
      return redirect(routes.DesHistory.index(signed))
          .flashing("error", messages.at("deshistory.notfound"));
    }
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    if (!permissionChecker.hasAccountPermissions(user, order)) {
      return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
    }
    String fileType = order.getFileType();
    boolean isBTF = BTFTranslator.isBTFString(fileType);
    RestrictedServiceType rst = isBTF ? BTFTranslator.convertFromStringToBTF(fileType).getService() : null;
    // A VOO order type is also matched against its reversed counterpart, so both variants of the
    // same order are treated as duplicates.
    String otherBTF = BTFTranslator.isVOO(rst) ? SendParameters.reverseVOO(rst).toString() : null;
    List<String> fileTypes = new ArrayList<>(List.of(fileType));
    if (otherBTF != null) {
      fileTypes.add(otherBTF);
    }
    Map<String, String> flashMap = new HashMap<>();
    List<DsOrderDetails> matchingOrders = DsOrderDetails.findByOrder(order.getBank(),
        fileTypes, order.getOrderId(), order.getSubmissionDate(), order.getCustomerId());
    DsOrderDetails winner = order;
    // findByOrder also returns the order itself, so a single match means there are no duplicates.
    if (matchingOrders.size() == 1) {
      Utils.addToFlash(flashMap, "info", messages.at("deshistory.mergeDuplicates.noneFound"));
    } else {
      // Field merging and deletions share one transaction. If anything throws before commit,
      // closing the Ebean transaction rolls back every change, including deletions already issued.
      try (Transaction t = DB.beginTransaction()) {
        // The duplicate with the lowest ID survives. It can be a different row than the one the
        // user opened, which is why the redirect below uses winner.getId() rather than id.
        winner = matchingOrders.stream().min(Comparator.comparing(DsOrderDetails::getId)).orElse(order);
        // The winner is removed from the list returned by findByOrder, so that list must be
        // mutable. Afterwards its size is the number of deleted duplicates. Example: 3 matching
        // rows produce "2 merged" in the success message.
        matchingOrders.remove(winner);
        for (DsOrderDetails orderToDelete : matchingOrders) {
          // For each single-valued field the winner's non-null value has priority; a duplicate
          // only fills gaps. Signature counts instead take the maximum of both.
          winner.setPmtType(winner.getPmtType() != null ? winner.getPmtType() : orderToDelete.getPmtType());
          winner.setUserId(winner.getUserId() != null ? winner.getUserId() : orderToDelete.getUserId());
          winner.setUserName(winner.getUserName() != null ? winner.getUserName() : orderToDelete.getUserName());
          winner.setNumSigDone(
              GeneralUtils.maxNullsafe(winner.getNumSigDone(), orderToDelete.getNumSigDone()));
          winner.setNumSigRequired(
              GeneralUtils.maxNullsafe(winner.getNumSigRequired(), orderToDelete.getNumSigRequired()));
          winner.setAmount(winner.getAmount() != null ? winner.getAmount() : orderToDelete.getAmount());
          winner.setAmountCurrency(winner.getAmountCurrency() != null ? winner.getAmountCurrency()
              : orderToDelete.getAmountCurrency());
          winner.setAdditionalOrderInfo(winner.getAdditionalOrderInfo() != null
              ? winner.getAdditionalOrderInfo() : orderToDelete.getAdditionalOrderInfo());
          winner.setType(winner.getType() != null ? winner.getType() : orderToDelete.getType());
          winner.setErrorCode(winner.getErrorCode() != null ? winner.getErrorCode() : orderToDelete.getErrorCode());
          winner.setPaymentData(winner.getPaymentData() != null ? winner.getPaymentData() : orderToDelete.getPaymentData());
          winner.setSignatureHash(winner.getSignatureHash() != null ? winner.getSignatureHash() : orderToDelete.getSignatureHash());
          winner.setTicket(winner.getTicket() != null ? winner.getTicket() : orderToDelete.getTicket());
          // The data file fields move as a group (filename, size and workspace path together) and
          // only when the winner has no data (null or 0 bytes) and this duplicate has some. This
          // keeps the three fields consistent with each other.
          if (orderToDelete.getDatasize() != null && orderToDelete.getDatasize() > 0 && (winner.getDatasize() == null || winner.getDatasize() == 0)) {
            winner.setFilename(orderToDelete.getFilename());
            winner.setDatasize(orderToDelete.getDatasize());
            winner.setDataFile(orderToDelete.getDataFile());
          }
          // Runs once per duplicate, so while the winner's state stays WAITING or CONFIRMED each
          // later duplicate can overwrite it again. The last non-null state in list order wins.
          // Any other winner state is kept as is.
          if ((winner.getState() == DsOrderDetails.State.WAITING || winner.getState() == DsOrderDetails.State.CONFIRMED)
              && orderToDelete.getState() != null) {
            winner.setState(orderToDelete.getState());
          }
          DsOrderDetails.delete(orderToDelete);
        }
        winner.save();
        t.commit();
      }
      Utils.addToFlash(flashMap, "success",
          messages.at("deshistory.mergeDuplicates.done", matchingOrders.size()));
    }
    return redirect(routes.DesHistory.details(signed, winner.getId())).flashing(flashMap);
  }

  /**
   * Loads the DS orders data and renders the {@link deshistory} template.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param user the current user
   * @param filterForm the filter form to fill
   * @param sendFilter the filter to use
   * @return the HTTP result
   */
  private play.mvc.Result internalIndex(Http.Request request, boolean signed, User user,
      Form<SendFilterForm> filterForm, SendFilter sendFilter) {
    Messages messages = messagesApi.preferred(request);
    SortingHandler sorting;
    if (signed) {
      sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
    } else {
      sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
    }
    // The base query already limits the orders to the given type and to the user's banks.
    Query<DsOrderDetails> query = DsOrderDetails.findByTypeAndBanks(
        signed ? DsOrderDetails.Type.SIGNED : DsOrderDetails.Type.REJECTED, user);
    if (signed) {
      // The stored filter is applied only when it is active and has criteria for this list. Signed
      // and rejected orders use separate filter types.
      if (sendFilter.isDsSignedActive()
          && !sendFilter.isEmpty(SendFilter.SendFilterType.DS_SIGNED)) {
        query.where().add(sendFilter.getDsSignedExpression());
      }
    } else {
      if (sendFilter.isDsCancelledActive()
          && !sendFilter.isEmpty(SendFilter.SendFilterType.DS_CANCELLED)) {
        query.where().add(sendFilter.getDsCancelledExpression());
      }
    }
    String sortDirection;
    if (sorting.isSortingAscending()) {
      sortDirection = " ASC";
    } else {
      sortDirection = " DESC";
    }
    String dateSortSuffix = "";
    // On PostgreSQL, null submission dates sort first ascending and last descending. Other
    // databases use their own null ordering.
    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
      dateSortSuffix = sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST";
    }
    String orderBy;
    // Column indexes 1 to 7 match the overview table. Any other index, including 0, falls back to
    // bank, payment type, file type and order ID.
    switch (sorting.getSortingColumn()) {
      case 1 :
        orderBy = "filename" + sortDirection;
        break;
      case 2 :
        orderBy = "submissionDate" + sortDirection + dateSortSuffix;
        break;
      case 3 :
        orderBy = "customerId" + sortDirection;
        break;
      case 4 :
        orderBy = "userName" + sortDirection;
        break;
      case 5 :
        orderBy = "numSigRequired" + sortDirection;
        break;
      case 6 :
        orderBy = "amount" + sortDirection + ",datasize" + sortDirection;
        break;
      case 7 :
        orderBy = "state" + sortDirection;
        break;
      default :
        orderBy = "bank.displayName" + sortDirection + ",pmtType" + sortDirection + ",fileType"
            + sortDirection + ",orderId" + sortDirection;
    }
    query.order(orderBy);
    // Applies the stored paging to the query. This must happen after ordering so the pages are
    // stable.
    sorting.computeForQuery(query);
    List<DsOrderDetails> list;
    try {
      list = query.findList();
    } catch (PersistenceException e) {
      Sorting.Table table;
      if (signed) {
        table = Sorting.Table.DS_SIGNED;
      } else {
        table = Sorting.Table.DS_REJECTED;
      }
      return GeneralUtils.handleLoadOverviewFailed(e, messages, user, table, routes.DesHistory.index(signed));
    }
    return ok(deshistory.render(list, Boolean.valueOf(signed), sorting, filterForm, sendFilter, request,
        messagesApi.preferred(request)));
  }

  /**
   * Updates the filter parameters to be used for the list of signed or rejected DS orders.
   *
   * @param request the current request
   * @param signed whether the DS orders are signed or rejected
   * @param active whether the filter should be active or not
   * @return the HTTP result
   */
  private play.mvc.Result internalFilter(Http.Request request, boolean signed, boolean active) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    SendFilter sendFilter = SendFilter.getFilter(user);
    // Deactivating only clears the active flag. The stored criteria stay for the next activation.
    if (!active) {
      if (signed) {
        sendFilter.setDsSignedActive(false);
      } else {
        sendFilter.setDsCancelledActive(false);
      }
    } else {
      Form<SendFilterForm> form =
          formFactory.form(SendFilterForm.class).bindFromRequest(request);
      // Cross-field validation runs only after binding succeeded, because form.get() needs a bound
      // value.
      if (!form.hasErrors()) {
        form = form.get().validate(form, sendFilter, true);
      }
      // On errors the index page is rendered directly with the bound form, so the messages are
      // shown, and nothing is saved.
      if (form.hasErrors()) {
        return internalIndex(request, signed, user, form, sendFilter);
      }
      if (signed) {
        sendFilter.activateFor(SendFilter.SendFilterType.DS_SIGNED);
      } else {
        sendFilter.activateFor(SendFilter.SendFilterType.DS_CANCELLED);
      }
    }
    // The filter is persisted before the redirect, so the index action reads the new state.
    sendFilter.save();
    return redirect(routes.DesHistory.index(signed));
  }

}
