/*
 * Play controller for orders already sent to banks and for the path that sends new ones. It lists,
 * filters, sorts, prints and exports stored Send rows, and it shows the protocol that belongs to
 * each of them. New order files, CSV payment imports and SEPA recall orders all become BankOrder
 * lists. RejectingBankOrderCheckHandler checks them, they are serialised into a request string and
 * they are shown on the signing page. sendFile rebuilds them from that string and passes them to
 * sendOrders, which transmits each one over EBICS and stores a Send. Slow work runs in supplyAsync
 * on the injected executionContext.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderCheckHandler;
import controllers.util.BankOrderResultHandler;
import controllers.util.BankOrderSignInfo;
import controllers.util.CsvImport;
import controllers.util.DsOrderPaymentInfo;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.OrderPermissionChecker;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.DisplayFileException;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.ProtocolPrinter;
import de.businesslogics.banking.api.ProtocolUtil;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.SendStateUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.api.dta.DTAZVPaymentCsvExport;
import de.businesslogics.banking.api.dta.DtazvDetailsPrinter;
import de.businesslogics.banking.api.mt101.MT101DetailsPrinter;
import de.businesslogics.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.businesslogics.banking.api.sepa.SepaDetailsPrinter;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.core.TransmittedException;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.ConverterFormat;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SendFilter;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.ds.LocalDSUtil;
import de.businesslogics.banking.dta.api.DtazvApi;
import de.businesslogics.banking.mt101.api.MT101Api;
import de.businesslogics.banking.payments.api.BankOrderCallback;
import de.businesslogics.banking.payments.api.PaymentApiMessages;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaApiMessages;
import de.businesslogics.banking.sepa.api.SepaCallbackApi;
import de.businesslogics.banking.sepa.api.SepaCallbackException;
import de.businesslogics.banking.sepa.api.SepaSendFileDetector;
import de.businesslogics.banking.transfer.api.CustomerProtocolPostScheduler;
import de.businesslogics.banking.transfer.api.DisplayMessagePrinter;
import de.businesslogics.banking.transfer.api.SendFileAutoDetectException;
import de.businesslogics.banking.transfer.api.SendFileDetector;
import de.businesslogics.banking.transfer.api.SendOrderHandler;
import de.businesslogics.banking.transfer.api.SendOverviewPrinter;
import de.businesslogics.banking.transfer.api.SentTableCsvExport;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.format.csv.TooManyPaymentsException;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.InvalidFileException;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import de.businesslogics.format.sepa.SEPACallbackGenerator;
import de.businesslogics.format.sepa.SEPALogicalFile;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.io.ContentFactory;
import de.businesslogics.io.Streams;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.BLLogger;
import de.businesslogics.util.SystemUtils;
import de.businesslogics.zkasecurity.InvalidPasswordException;

import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import static java.nio.charset.StandardCharsets.US_ASCII;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.BankOrderWithFileAndPossibleBanks;
import models.BankOrderWithPayments;
import models.BankSelectionForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentCsvImportForm;
import models.PaymentForm;
import models.PostbarPaymentForm;
import models.PrepareCallbackForm;
import models.SendFileForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.SignOrdersForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;

import org.apache.pekko.stream.javadsl.Flow;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Menu;
import views.Utils;
import views.html.orders.preparecallback;
import views.html.orders.sendfile;
import views.html.orders.sendfileselectbank;
import views.html.orders.sendorderfromcsv;
import views.html.orders.sentdetails;
import views.html.orders.sentpaymentdetails;
import views.html.orders.signorder;

/**
 * Management controller for the sent table
 */
@Security.Authenticated(AuthenticatorFor.SendFile.class)
public final class Sent extends Controller {

  //
  // Members
  //

  public static final String SENDITEMS_FLASH_NAME = "sendItems";

  /**
   * Injected Play services used by every action. formFactory binds posted forms and fills forms
   * for views. messagesApi picks the request's language for all texts. executionContext is passed
   * to each CompletableFuture.supplyAsync, so async work keeps the application's context class
   * loader.
   */
  private final FormFactory formFactory;
  private final MessagesApi messagesApi;
  private final ClassLoaderExecutionContext executionContext;

  /**
   * Built by the dependency injector; the three services are kept as given and never replaced.
   */
  @Inject
  public Sent(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
    this.formFactory = formFactory;
    this.messagesApi = messagesApi;
    this.executionContext = executionContext;
  }

  //
  // Static methods
  //

  public static Seq<Tuple2<String,String>> getStatesForFilter(boolean ds, Locale locale) {
    // Builds the options of a state drop-down. The first pair has an empty key and an empty label,
    // so the filter can stay unset. Then comes one pair per enum constant, keyed by the constant's
    // name and labelled with its localized filter text. ds picks DsOrderDetails.State instead of
    // SendFilter.State. The Java list is converted to a Scala Seq of tuples before it is returned.
    List<Tuple2<String, String>> result = new ArrayList<>();
    result.add(Scala.Tuple("", ""));
    if (ds) {
      for (DsOrderDetails.State state: DsOrderDetails.State.values()) {
        result.add(Scala.Tuple(state.name(), SendStateUtil.getStateFilterText(state, locale)));
      }
    }
    else {
      for (SendFilter.State state: SendFilter.State.values()) {
        result.add(Scala.Tuple(state.name(), SendStateUtil.getStateFilterText(state, locale)));
      }
    }
    return Scala.toSeq(result);
  }

  /**
   * Maps each state's ordinal to its localized filter text, using DsOrderDetails.State when ds is
   * true and SendFilter.State otherwise. Unlike getStatesForFilter there is no empty entry, and
   * keys are ordinals rather than names. getFilterDescription looks up the ordinal of the filter's
   * selected state in this map.
   */
  private static Map<Integer, String> internalGetStates(boolean ds, Messages messages) {
    Map<Integer, String> result = new HashMap<>();
    Locale locale = messages.lang().toLocale();
    if (ds) {
      for (DsOrderDetails.State state: DsOrderDetails.State.values()) {
        result.put(state.ordinal(), SendStateUtil.getStateFilterText(state, locale));
      }
    }
    else {
      for (SendFilter.State state: SendFilter.State.values()) {
        result.put(state.ordinal(), SendStateUtil.getStateFilterText(state, locale));
      }
    }
    return result;
  }

  /**
   * Sends the given files to the bank and writes the results in the database.
   *
   * @param bankOrders the bank orders to send
   * @return the order numbers with the number of open payments that were associated with the send order.
   */
  public static Map<Send, Integer> sendOrders(List<BankOrderWithPayments> bankOrders, char[] password,
                                              BankOrderResultHandler resultHandler, String csvMd5Hash,
                                              String ipAddress, String requestId)
          throws EbicsException, DisplayFileException, KnownFormatException, IOException, GeneralSecurityException {
    // toReturn maps each stored Send to the number of open payments it carried, or 0 for a plain
    // file upload. state is set again for every order, either by the successful upload or by the
    // TransmittedException branch. bankUsers collects the bank users of all orders, so protocol
    // fetching is scheduled once per user after the loop.
    HashMap<Send,Integer> toReturn = new HashMap<>();
    Send.State state = null;
    Set<BankUser> bankUsers = new HashSet<>();
    // When the branding turns on performance logs, each step below is bracketed by info lines
    // tagged with requestId, so one request's timings can be read from the log.
    boolean extraLogs = Branding.getBranding().writePerformanceLogsForSending();
    for (BankOrderWithPayments bankOrderWithPayments: bankOrders) {
      BankOrder bankOrder = bankOrderWithPayments.getBankOrder();
      if (extraLogs) {
        BLLoggerPlay.info("[Request " + requestId + "]: start transmitting order " + bankOrder.getMd5Hash() + " ...");
      }
      // A worker is built per order from the order's bank user and the signing password. If this
      // or any exception other than TransmittedException is thrown, the loop stops and the
      // exception leaves sendOrders. Orders earlier in the list have then already been sent and
      // stored.
      EbicsWorker worker = EbicsUtil.getEbicsWorker(bankOrder.getBankUser(), password);
      // Holds at most one open stream, so both the ContentFactory and the finally block below can
      // reach and close it. A list is used because the anonymous class may only capture
      // effectively final locals, and the list reference never changes.
      List<InputStream> inputStream = new ArrayList<>();
      String orderId;
      try {
        // A bank with a null transportOnly flag is treated as false.
        Boolean transportOnly = bankOrder.getBank().getTransportOnly();
        if (transportOnly == null) {
          transportOnly = false;
        }
        // Each call to getContent first closes any stream that an earlier call opened, then opens
        // a fresh one, so at most one stream is open at a time. An external file is read directly
        // from disk. Any other order file is read through EncryptData.openInputStream. An
        // InvalidPasswordException is logged and turns into a null return instead of an exception.
        ContentFactory cf = new ContentFactory() {
          private static final long serialVersionUID = 1L;

          public InputStream getContent() throws IOException {
            if (!inputStream.isEmpty()) {
              inputStream.getFirst().close();
              inputStream.clear();
            }
            try {
              if (bankOrder.isExternalFile()) {
                inputStream.add(Files.newInputStream(bankOrder.getOrderFile().toPath()));
              }
              else {
                inputStream.add(EncryptData.getInstance().openInputStream(bankOrder.getOrderFile()));
              }
              return inputStream.getFirst();
            }
            catch (InvalidPasswordException e) {
              BLLoggerPlay.error("Failed to open input stream on bank order file");
              return null;
            }
          }
        };
        // Order types that BTFTranslator recognises as BTF strings are converted to a
        // RestrictedServiceType and sent with sendFile30. All others go through sendFile with the
        // plain order type. Both calls get the content factory, the original file name, the worker
        // again in a one-element array, transportOnly and the order's additional info, and both
        // return the bank's order number.
        boolean isBTF = BTFTranslator.isBTFString(bankOrder.getOrderType());
        if (isBTF) {
          RestrictedServiceType rst = BTFTranslator.convertFrom(bankOrder.getOrderType());
          orderId = worker.sendFile30(cf, bankOrder.getOriginalFileName(), rst, new EbicsWorker[]{worker},
                  transportOnly, bankOrder.getAdditionalInfo());
        }
        else {
          orderId = worker.sendFile(cf, bankOrder.getOriginalFileName(), bankOrder.getOrderType(),
                  new EbicsWorker[]{worker}, transportOnly, bankOrder.getAdditionalInfo());
        }
        // Log lines get the request prefix only when performance logs are on. The local file name
        // is added when the order has one.
        String prefix = extraLogs ? ("[Request " + requestId + "]: ") : "";
        if (bankOrder.getOriginalFileName() != null) {
          BLLoggerPlay.info(prefix + "Upload done for " + bankOrder.getOrderType() + " to " + bankOrder.getBank().getDisplayName() + " (" + bankOrder.getBank().getBankId() +") with orderNumber " + orderId + " (local filename was " + bankOrder.getOriginalFileName() + ").");
        }
        else {
          BLLoggerPlay.info(prefix + "Upload done for " + bankOrder.getOrderType() + " to " + bankOrder.getBank().getDisplayName() + " (" + bankOrder.getBank().getBankId() +") with orderNumber " + orderId + ".");
        }
        // Reaching this line means the upload returned without an exception, so the order is
        // stored as SENT.
        state = Send.State.SENT;
      }
      catch (TransmittedException e) {
        // A TransmittedException still carries an order number. The order is stored with state
        // NOT_CONFIRMED instead of being dropped, and sendFile counts these to show a warning.
        BLLoggerPlay.error("Failed to send file, orderNumber might be : " + e.getOrderNumber(), e);
        orderId = e.getOrderNumber();
        state = Send.State.NOT_CONFIRMED;
      }
      finally {
        // Runs whether the upload succeeded or threw. It closes the stream the content factory
        // left open. A failure to close is only logged, so it cannot hide the upload's result.
        if (!inputStream.isEmpty()) {
          try {
            inputStream.getFirst().close();
            inputStream.clear();
          }
          catch (IOException e) {
            BLLoggerPlay.error("Failed to close input stream on order file "+ bankOrder.getOrderFile().getAbsolutePath(), e);
          }
        }
      }
      if (extraLogs) {
        BLLoggerPlay.info("[Request " + requestId + "]: ... start creating database entry for order " + bankOrder.getMd5Hash() + " ...");
      }
      // A payment type is derived only when the order carries open payments. For a plain file
      // pmtType stays null when it is handed to storeSend.
      PaymentTransferType.PmtType pmtType = null;
      List<OpenPayment> openPayments = bankOrderWithPayments.getOpenPayments();
      if ((openPayments != null) && !openPayments.isEmpty()) {
        pmtType = getPmtTypeForOrder(openPayments);
      }
      // storeSend persists the Send row with the order number and the state set above. It also
      // gets the CSV hash and the client IP of this request, the open payments, and a flag that is
      // true exactly when open payments are attached.
      Send send = bankOrder.storeSend(orderId, (openPayments != null) && !openPayments.isEmpty(), resultHandler,
              pmtType, openPayments, csvMd5Hash, ipAddress, state);
      if (extraLogs) {
        BLLoggerPlay.info("[Request " + requestId + "]: ... finished creating database entry for order " + bankOrder.getMd5Hash() + " ...");
      }
      // Audit logging writes one kind of entry. Orders with open payments log one signed entry per
      // payment. Otherwise a recall order logs a recall entry, and every other order logs a
      // file-sent entry with its VOP flag. Any exception here is logged and swallowed, because the
      // order has already reached the bank and its Send row is stored.
      try {
        User user = bankOrder.getBankUser().getUser();
        if ((openPayments != null) && !openPayments.isEmpty()) {
          for (OpenPayment payment: openPayments) {
            Logger.logOpenPaymentSigned(user, payment, orderId, send);
          }
        }
        else if (bankOrder.getRecalledOrder() != null) {
          Logger.logOrderRecalled(user, send, bankOrder.getRecalledOrder());
        }
        else {
          Logger.logFileSent(user, send, bankOrder.isVopOrder());
        }
      }
      catch (Exception e) {
        BLLoggerPlay.error("Error occurred while trying to log order signature!", e);
      }
      // Open payments are deleted only after the Send row exists. Their count is the value
      // recorded for this Send in the returned map.
      if ((openPayments != null) && !openPayments.isEmpty()) {
        if (extraLogs) {
          BLLoggerPlay.info("[Request " + requestId + "]: ... start deleting open payments for order " + bankOrder.getMd5Hash() + " ...");
        }
        OpenPayment.deletePayments(bankOrder.getBankUser().getUser(), openPayments);
        toReturn.put(send, openPayments.size());
        if (extraLogs) {
          BLLoggerPlay.info("[Request " + requestId + "]: ... finished deleting open payments for order " + bankOrder.getMd5Hash() + " ...");
        }
      }
      else {
        toReturn.put(send, 0);
      }
      // For a recall order, the recalled Send gets a callback link to the new Send and is saved.
      // The same link is set on each of its SignedPayment rows.
      if (bankOrder.getRecalledOrder() != null) {
        Send recalledSendOrder = bankOrder.getRecalledOrder();
        recalledSendOrder.setCallback(send);
        recalledSendOrder.save();
        List<SignedPayment> recalledSignedPayments = bankOrder.getRecalledSignedOrders();
        // When the order names no recalled payments, every SignedPayment of the recalled Send is
        // linked instead.
        if ((recalledSignedPayments == null) || recalledSignedPayments.isEmpty()) {
          recalledSignedPayments = SignedPayment.findBySend(recalledSendOrder);
        }
        for (SignedPayment signedPayment: recalledSignedPayments) {
          signedPayment.setCallback(send);
          signedPayment.save();
        }
      }
      bankUsers.add(bankOrder.getBankUser());
    }
    // After every order is handled, one protocol fetch is scheduled per entry of the set; a bank
    // user that appears in several orders counts once, as judged by its equals. These workers are
    // built without the password.
    for (BankUser bankUser: bankUsers) {
      EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);
      CustomerProtocolPostScheduler.fetchProtocolAfterSend(worker, bankUser);
    }
    return toReturn;
  }

  /**
   * Picks one payment type for a stored Send. If all payments share the same type, that type is
   * returned unchanged. Otherwise the types go through getNormalizedPmtType and are used when they
   * collapse to one value. Example: AUSTRIAN_POSTBAR_PAYMENT and SEPA_TRANSFER differ as stored
   * but both normalise to SEPA_TRANSFER, so SEPA_TRANSFER is returned. If two or more types
   * remain, a warning lists them and null is returned. An empty list also gives null.
   */
  private static PaymentTransferType.PmtType getPmtTypeForOrder(List<OpenPayment> payments) {
    if (payments.isEmpty()) {
      return null;
    }
    if (payments.stream().map(OpenPayment::getPmtType).distinct().count() == 1) {
      return payments.getFirst().getPmtType();
    }
    //noinspection SuspiciousMethodCalls
    Set<PaymentTransferType.PmtType> normalizedPmtTypes = payments.stream()
        .map(p -> getNormalizedPmtType(p.getPmtType()))
        .collect(Collectors.toSet());
    if (normalizedPmtTypes.size() == 1) {
      return normalizedPmtTypes.iterator().next();
    }
    BLLoggerPlay.warning("Could not find unique PmtType to use for sent order! PmtTypes found: " +
      normalizedPmtTypes);
    return null;
  }

  /**
   * Folds type variants into a base type. Austrian postbar, tax and urgent tax payments become
   * SEPA_TRANSFER. The Austrian foreign SEPA cheque becomes AUSTRIAN_FOREIGN. The SEPA foreign
   * cheque and the urgent foreign transfer become SEPA_FOREIGN_TRANSFER. Any other value, null
   * included, is returned as given, and equals is called on the constants, so null input does not
   * throw.
   */
  private static PaymentTransferType.PmtType getNormalizedPmtType(PaymentTransferType.PmtType basePmtType) {
    if (PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(basePmtType) ||
      PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(basePmtType) ||
      PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(basePmtType)) {
      return PaymentTransferType.PmtType.SEPA_TRANSFER;
    }
    if (PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(basePmtType)) {
      return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN;
    }
    if (PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE.equals(basePmtType) ||
      PaymentTransferType.PmtType.SEPA_URGENT_FOREIGN_TRANSFER.equals(basePmtType)) {
      return PaymentTransferType.PmtType.SEPA_FOREIGN_TRANSFER;
    }
    return basePmtType;
  }

  /**
   * Creates a description for the set filter.
   */
  public static String getFilterDescription(SendFilter filter, Messages messages,
                                            SendFilter.SendFilterType type) {
    // Builds one localized, comma-separated description from the filter's set criteria, always in
    // this order: bank, account, payment type, order type, order number, state, date, sender or
    // submitter, amount, and the DS-overview signed flag. A part is added only when its value is
    // non-null. A separator is added only when text is already present. type decides which parts
    // apply: account and send state only for SENT_FILES, the signed flag only for DS_OVERVIEW.
    StringBuilder result = new StringBuilder();
    boolean isSentFilter = type == SendFilter.SendFilterType.SENT_FILES;
    boolean isDsOverviewFilter = type == SendFilter.SendFilterType.DS_OVERVIEW;
    // isDsFilter covers DS_OVERVIEW, DS_SIGNED and DS_CANCELLED. It picks the DS state enum and
    // the "submitter" wording below, while the state part itself skips DS_OVERVIEW.
    boolean isDsFilter = (type == SendFilter.SendFilterType.DS_OVERVIEW) ||
            (type == SendFilter.SendFilterType.DS_SIGNED) || (type == SendFilter.SendFilterType.DS_CANCELLED);
    if (filter.getBank() != null) {
      result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
    }
    if (isSentFilter && (filter.getAccount() != null)) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      result.append(messages.at("payment.filter.description.account", filter.getAccount().getName()));
    }
    if (filter.getPmtType() != null) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      String description = PaymentTypeUtil.getUniquePaymentName(messages.lang().toLocale(),
              filter.getPmtType(), Branding.getBranding().useNewATXWording());
      // Only EQUAL produces the "equal" text. Any other comparator value, null included, produces
      // the "not equal" text.
      if (filter.getPmtTypeComparator() == FilterComparator.PaymentType.EQUAL) {
        result.append(messages.at("payment.filter.description.filterPmtType.equal", description));
      }
      else {
        result.append(messages.at("payment.filter.description.filterPmtType.notEqual", description));
      }
    }
    if (filter.getOrderType() != null) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      // The last branch catches every comparator not matched before it. CONTAINS, any other value
      // and null all read as "contains". The order-number and sender parts below use the same
      // scheme.
      if (filter.getOrderTypeComparator() == FilterComparator.Text.STARTS_WITH) {
        result.append(messages.at("sent.filter.ordertype.startswith", filter.getOrderType()));
      }
      else if (filter.getOrderTypeComparator() == FilterComparator.Text.ENDS_WITH) {
        result.append(messages.at("sent.filter.ordertype.endswith", filter.getOrderType()));
      }
      else if (filter.getOrderTypeComparator() == FilterComparator.Text.CONTAINS_NOT) {
        result.append(messages.at("sent.filter.ordertype.containsnot", filter.getOrderType()));
      }
      else {
        result.append(messages.at("sent.filter.ordertype.contains", filter.getOrderType()));
      }
    }
    if (filter.getOrderNumber() != null) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      if (filter.getOrderNumberComparator() == FilterComparator.Text.STARTS_WITH) {
        result.append(messages.at("sent.filter.ordernumber.startswith", filter.getOrderNumber()));
      }
      else if (filter.getOrderNumberComparator() == FilterComparator.Text.ENDS_WITH) {
        result.append(messages.at("sent.filter.ordernumber.endswith", filter.getOrderNumber()));
      }
      else if (filter.getOrderNumberComparator() == FilterComparator.Text.CONTAINS_NOT) {
        result.append(messages.at("sent.filter.ordernumber.containsnot", filter.getOrderNumber()));
      }
      else {
        result.append(messages.at("sent.filter.ordernumber.contains", filter.getOrderNumber()));
      }
    }
    // compareState is the ordinal of the state to describe, or -1 when no state part applies.
    // DS_SIGNED and DS_CANCELLED use the DS state and SENT_FILES uses the send state. DS_OVERVIEW
    // and any other type always give -1, as does a null state.
    int compareState;
    if (isDsFilter && !isDsOverviewFilter && (filter.getDsState() != null)) {
      compareState = filter.getDsState().ordinal();
    }
    else if (isSentFilter && (filter.getSendState() != null)) {
      compareState = filter.getSendState().ordinal();
    }
    else {
      compareState = -1;
    }
    if (compareState >= 0) {
      // The state texts come from the enum chosen by isDsFilter. The loop stops at the first key
      // equal to compareState, so at most one state is added. If no key matches, nothing is
      // appended and no separator is written.
      Map<Integer, String> states = internalGetStates(isDsFilter, messages);
      for (Integer i: states.keySet()) {
        if (i == compareState) {
          if (!result.isEmpty()) {
            result.append(", ");
          }
          String state = states.get(i);
          // For sent filters the branding's state label key gets the suffix "Eq" or "Neq". EQUAL
          // gives "Eq" and anything else gives "Neq". Example: label key K with EQUAL looks up the
          // key "KEq" with the state text as argument.
          if (isSentFilter) {
            String textKey = Branding.getBranding().getSignedPaymentStateLabel();
            if (filter.getOrderStateComparator() == FilterComparator.SendState.EQUAL) {
              textKey = Branding.getBranding().getSignedPaymentStateLabel() + "Eq";
            }
            else {
              textKey = Branding.getBranding().getSignedPaymentStateLabel() + "Neq";
            }
            result.append(BankingApiMessages.getString(messages.lang().locale(), textKey, state));
          }
          else {
            result.append(messages.at("sent.filter.state", state,
                    BankingApiMessages.getString(messages.lang().locale(), Branding.getBranding().getSignedPaymentStateLabel())));
          }
          break;
        }
      }
    }
    // The date and amount parts need both a comparator and a from value. The comparator's ordinal
    // is passed as the first message argument, together with the from and to values. The to value
    // may be null.
    if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
    }
    if (filter.getSender() != null) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      // Each text comparator picks between two key families: "submitter" keys for DS filters and
      // "sender" keys for everything else.
      if (filter.getSenderComparator() == FilterComparator.Text.STARTS_WITH) {
        result.append(messages.at(isDsFilter ? "sent.filter.submitter.startswith" : "sent.filter.sender.startswith", filter.getSender()));
      }
      else if (filter.getSenderComparator() == FilterComparator.Text.ENDS_WITH) {
        result.append(messages.at(isDsFilter ? "sent.filter.submitter.endswith" : "sent.filter.sender.endswith", filter.getSender()));
      }
      else if (filter.getSenderComparator() == FilterComparator.Text.CONTAINS_NOT) {
        result.append(messages.at(isDsFilter ? "sent.filter.submitter.containsnot" : "sent.filter.sender.containsnot", filter.getSender()));
      }
      else {
        result.append(messages.at(isDsFilter ? "sent.filter.submitter.contains" : "sent.filter.sender.contains", filter.getSender()));
      }
    }
    if ((filter.getAmountComparator() != null) && (filter.getFromAmount() != null)) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      result.append(messages.at("sent.filter.amount", filter.getAmountComparator().ordinal(), filter.getFromAmount(), filter.getToAmount()));
    }
    if (isDsOverviewFilter && (filter.getDsOverviewSigned() != null)) {
      if (!result.isEmpty()) {
        result.append(", ");
      }
      if (filter.getDsOverviewSigned() == Boolean.FALSE) {
        result.append(messages.at("sent.filter.signed"));
      }
      else {
        result.append(messages.at("sent.filter.notSigned"));
      }
    }
    return result.toString();
  }

  /**
   * Sets static parameters for the sent overview JavaScript.
   */
  public static String loadJsParameters(Messages messages, List<Send> sendList, boolean useQuickSign, User user) {
    // Collects the texts, route URLs and flags that the sent-overview script needs into one JSON
    // object and returns it as Base64. Json.asciiStringify escapes non-ASCII characters, so
    // encoding the string as US-ASCII loses nothing. The result contains only Base64 characters.
    ObjectNode resultJson = Json.newObject();
    resultJson.put("fetchingMessage", messages.at("sent.fetching"));
    resultJson.put("saveLink", routes.Sent.save("999").toString());
    resultJson.put("updateLink", routes.Sent.update().toString());
    resultJson.put("indexLink", routes.Sent.index().toString());
    resultJson.put("useQuickSign", useQuickSign);
    resultJson.put("cancelMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.cancel"));
    resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());
    // alwaysAllowCallback is the user's TRANSFER preference ALLOW_CALLBACK_FOR_ALL_STATES.
    // prepareCallbackOrders reads the same preference to decide which orders may be recalled.
    boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
            .getBoolean(PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
    resultJson.put("alwaysAllowCallback", allowAllStates);
    // handle send item print selection
    if ((sendList != null) && !sendList.isEmpty()) {
      // Each listed Send gets its list position, id, amount and currency. A null amount is left
      // out. toPlainString writes the amount without exponent notation, e.g. 1E+3 becomes 1000.
      ArrayNode sendItemsNode = resultJson.putArray("senditems");
      for (int i = 0; i < sendList.size(); i++) {
        Send sent = sendList.get(i);
        ObjectNode sendItemNode = sendItemsNode.addObject();
        sendItemNode.put("pos", i);
        sendItemNode.put("id", sent.getId());
        if (sent.getAmount() != null) {
          sendItemNode.put("amount", sent.getAmount().toPlainString());
        }
        sendItemNode.put("currency", sent.getCurrency());
      }
    }
    // Same encoding as above: ASCII-only JSON, then Base64.
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
  }

  /**
   * Sets static parameters for JavaScript on protocol modal dialog.
   */
  public static String loadProtocolModalJsParameters(Messages messages, String checkboxPrefix,
                                                     boolean forPayments) {
    // Builds the protocol dialog's script data with the same Base64 JSON scheme. The heading
    // pattern is filled with the literal strings ORDERTYPE and ORDERID as arguments.
    ObjectNode resultJson = Json.newObject();
    resultJson.put("checkboxPrefix", checkboxPrefix);
    resultJson.put("user", messages.at("bankdetails.userprofile.user"));
    resultJson.put("action", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.action"));
    resultJson.put("message", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.message"));
    resultJson.put("additionalInfo", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.additionalInformationSingular"));
    resultJson.put("title", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.customerProtocol"));
    resultJson.put("fetching", messages.at("sent.protocol.fetching"));
    resultJson.put("order", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder", "ORDERTYPE", "ORDERID"));
    // forPayments switches the print and protocol URLs from this controller's routes to those of
    // SignedPayments, so the same dialog can serve both pages.
    if (forPayments) {
      resultJson.put("printLink", routes.SignedPayments.printProtocol(999).toString());
      resultJson.put("protocolLink", routes.SignedPayments.protocol(999).toString());
    }
    else {
      resultJson.put("printLink", routes.Sent.printProtocol(999).toString());
      resultJson.put("protocolLink", routes.Sent.protocol(999).toString());
    }
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
  }

  /**
   * Sets static parameters for Sign Order JavaScript.
   */
  public static String loadSignOrderJsParameters(Messages messages, List<BankOrderWithPayments> bankOrders,
                                                 Http.Request request) {
    // Builds the signing page's script data. There is one print-ticket URL per order, numbered
    // from 0. The websocketRequest object names the session user and lists, per order, its string
    // form under "info". The WebSocket URL points at signPaymentsController.
    ObjectNode resultJson = Json.newObject();
    resultJson.put("pageTitle", messages.at("signorder.page", 999, bankOrders.size()));
    resultJson.put("removedMessage", messages.at("signorder.removed"));
    resultJson.put("vopTooltip", messages.at("signorder.vopHint"));
    resultJson.put("vopButtonLabelSign", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));
    resultJson.put("vopButtonLabelSubmit", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.submit"));
    // printUrls and the websocketRequest orders are filled in the same loop, so entry i of each
    // belongs to the same order.
    ArrayNode printUrlsNode = resultJson.putArray("printUrls");
    ObjectNode websocketRequestNode = resultJson.putObject("websocketRequest");
    websocketRequestNode.put("user", request.attrs().get(Security.USERNAME));
    ArrayNode websocketRequestOrdersNode = websocketRequestNode.putArray("ords");
    StringBuilder paymentIdsBuilder = new StringBuilder();
    int counter = 0;
    for (BankOrderWithPayments bankOrder: bankOrders) {
      printUrlsNode.addObject().put("id", counter++).put("url", routes.Sent.printTicket(bankOrder.toString()).toString());
      ObjectNode websocketRequestOrderNode = websocketRequestOrdersNode.addObject();
      websocketRequestOrderNode.put("info", bankOrder.toString());
      // handle open payments
      List<OpenPayment> openPayments = bankOrder.getOpenPayments();
      if ((openPayments != null) && !openPayments.isEmpty()) {
        // The builder is shared across orders, so it is cleared for each one. Payments without an
        // id are skipped. Example: ids 4, null and 9 give "4,9" under "pmts". Orders without open
        // payments get no "pmts" field at all.
        paymentIdsBuilder.setLength(0);
        for (OpenPayment openPayment: openPayments) {
          if (openPayment.getId() == null) {
            continue;
          }
          if (!paymentIdsBuilder.isEmpty()) {
            paymentIdsBuilder.append(',');
          }
          paymentIdsBuilder.append(openPayment.getId());
        }
        websocketRequestOrderNode.put("pmts", paymentIdsBuilder.toString());
      }
    }
    // Utils.webSocketUrl builds the socket address from the reverse route and the current request.
    resultJson.put("websocketUrl", Utils.webSocketUrl(routes.Sent.signPaymentsController(), request));
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
  }

  public static void printPaymentsToSendReport(File file, BLDocument document, PaymentTransferType.PmtType pmtType,
                                               User user, Locale locale, boolean pageBreak) {
    // Adds payment details for file to document with the printer that matches pmtType. The checks
    // run in this order: SEPA credit, SEPA debit, DTAZV, MT101. Any other type adds nothing. Every
    // exception is logged and swallowed, so the caller's report is still produced without the
    // details.
    try {
      if (SepaApi.isCreditPmtType(pmtType)) {
        SepaDetailsPrinter.addCreditToDocument(file, document, pageBreak, locale, user);
      }
      else if (SepaApi.isDebitPmtType(pmtType)) {
        SepaDetailsPrinter.addDebitToDocument(file, document, pageBreak, locale, user);
      }
      else if (DtazvApi.isDtazvPmtType(pmtType)) {
        DtazvDetailsPrinter.printPaymentInformation(file, document, locale, pageBreak);
      }
      else if (MT101Api.isMt101PmtType(pmtType)) {
        MT101DetailsPrinter.addToDocument(file, document, pageBreak, locale);
      }
    }
    catch (Exception e) {
      BLLoggerPlay.error("Failed to print payment information to send report!", e);
    }
  }

  //
  // Public controller API
  //

  /**
   * Sets the tenant
   */
  public Result index_tenant(Http.Request request, Integer tenant) {
    // Stores the chosen tenant on the user's sorting settings and redirects. index then limits the
    // list through SortingHandler.getTenant().
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    SortingHandler.setTenant(user, tenant);
    return redirect(routes.Sent.index());
  }

  /**
   * Redirects the user to the "index" page with the newest sent data.
   */
  public Result index(Http.Request request) {
    // Renders the overview with the user's stored filter. The filter form is filled from that
    // filter, so the panel shows its current values.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    SendFilter filter = SendFilter.getFilter(user);
    Form<SendFilterForm> filterForm = formFactory.form(SendFilterForm.class).fill(new SendFilterForm(filter, false));
    return internalIndex(request, user, filterForm, filter);
  }

  /**
   * Redirects the user to the "index" page with the newly sorted data.
   */
  public Result indexSort(Http.Request request, int sort, boolean asc) {
    // Sort changes are stored per user and table. The redirect to index lets the next page load
    // apply them.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.SEND)
            .updateSort(sort, asc);
    return redirect(routes.Sent.index());
  }

  /**
   * Redirects the user to the "index" page with the new page size.
   */
  public Result indexPageSize(Http.Request request, int page, int pageSize) {
    // The page number and page size are stored the same way and applied by index after the
    // redirect.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.SEND)
            .updatePage(page, pageSize);
    return redirect(routes.Sent.index());
  }

  private Result internalIndex(Http.Request request, User user, Form<SendFilterForm> filterForm,
                               SendFilter filter) {
    // Shared by index and by filter when validation fails. The given form may carry errors to
    // show, while filter is the stored filter that the query uses.
    Messages messages = messagesApi.preferred(request);
    SortingHandler sorting = new SortingHandler(user, Sorting.Table.SEND);
    Tenant tenant = sorting.getTenant();
    // sendQuery applies user scope, tenant, filter and sort order. computeForQuery is then called
    // with that query before the paging values are read.
    Query<Send> query = sendQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter, tenant);
    sorting.computeForQuery(query);
    // Rows start at page number times page size. Example: page 2 with size 25 reads rows 50 to 74.
    query = query.setMaxRows(sorting.getPageSize())
            .setFirstRow(sorting.getPageNumber() * sorting.getPageSize());
    List<Send> list;
    try {
      list = query.findPagedList().getList();
    }
    catch (PersistenceException e) {
      // A PersistenceException while loading is passed to GeneralUtils.handleLoadOverviewFailed
      // together with this table and the index route.
      return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.SEND, routes.Sent.index());
    }
    return ok(views.html.orders.sent.render(list, sorting, filterForm, filter,
      formFactory.form(PasswordForm.class), false,
            WebAuthnData.buildForSigning(user), tenant, request, messagesApi.preferred(request)));
  }

  /**
   * Applies the filter form
   */
  public Result filter(Http.Request request, boolean active) {
    // With active true, the posted form is bound and validated against the stored filter. If there
    // are errors, the overview is rendered with them and nothing is saved. With active false, only
    // the sent filter's active flag is switched off here.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    SendFilter sendFilter = SendFilter.getFilter(user);
    if (active) {
      Form<SendFilterForm> form = formFactory.form(SendFilterForm.class).bindFromRequest(request);
      if (!form.hasErrors()) {
        // validate runs only when binding had no errors, because Play's Form.get throws on a form
        // that has errors.
        form = form.get().validate(form,sendFilter, false);
      }
      if (form.hasErrors()) {
        return internalIndex(request, user, form, sendFilter);
      }
      // activateFor marks the stored filter as active for the sent-files table.
      sendFilter.activateFor(SendFilter.SendFilterType.SENT_FILES);
    }
    else {
      // Other stored filter values are not touched here, so they are still there when the filter
      // is turned on again.
      sendFilter.setSendActive(false);
    }
    // save changes
    sendFilter.save();
    return redirect(routes.Sent.index());
  }

  /**
   * Fetches the customer protocols of all ready bank users for the sent orders.
   */
  public CompletionStage<Result> update(Http.Request request) {
    // For each active bank of the user in READY state, schedules an immediate protocol fetch, then
    // waits on every returned future in turn. Banks that are not READY are skipped without a
    // message. A bank whose worker cannot be built adds an error flash that names it.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      List<ScheduledFuture<List<Fetch>>> futures = new ArrayList<>();
      boolean fetched = false;
      Map<String, String> flashMap = new HashMap<>();
      // BankUser.findActiveBanksForUser supplies the candidates; only READY ones reach
      // EbicsUtil.getEbicsWorker.
      for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
        if (bankUser.getState() != BankUser.UserState.READY) {
          continue;
        }
        try {
          EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);
          // fetchProtocolNow returns a ScheduledFuture. It is collected here and waited on below,
          // so the response is sent only after every fetch has ended.
          futures.add(CustomerProtocolPostScheduler.fetchProtocolNow(worker, bankUser));
        }
        catch (IOException | GeneralSecurityException e) {
          BLLoggerPlay.error("An error occurred while fetching customer protocol from bank " + bankUser.getBank().getDisplayName()+ ":", e);
          Utils.addToFlash(flashMap, "error", messages.at("sent.error.whileFetchingCustomerProtocol", bankUser.getBank().getDisplayName()) + " " + e);
        }
      }
      // A future counts as fetched only if get returns normally. Interrupted or failed waits are
      // logged and leave fetched unchanged.
      for (ScheduledFuture<List<Fetch>> future : futures) {
        try {
          future.get();
          fetched = true;
        }
        catch (InterruptedException | ExecutionException e) {
          BLLoggerPlay.error("Failed to wait for update execution result!", e);
        }
      }
      // One completed fetch is enough for the success flash. If no fetch completed, including when
      // every wait failed, the warning says there was nothing to fetch. The answer is a bare 200
      // with the flash, not a redirect.
      if (fetched) {
        flashMap.put("success", messages.at("sent.updated.success"));
      }
      else {
        flashMap.put("warning", messages.at("sent.updated.nothingToFetch"));
      }
      return ok().flashing(flashMap);
    }, executionContext.current());
  }

  /**
   * Retrieves information on the protocol for the specified order as JSON.
   *
   * @param id the order to load
   */
  public Result protocol(Http.Request request, int id) {
    // Answers the protocol dialog with JSON. A missing Send or missing account permission still
    // returns 200, with the reason in an "error" field.
    Send send = DB.find(Send.class, id);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    ObjectNode result = Json.newObject();
    // A missing Send gets the same "no entries" text as a Send without any protocol.
    if (send == null) {
      result.put("error", messages.at("sent.protocol.noentries"));
      return ok(Json.asciiStringify(result).getBytes(US_ASCII));
    }
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    // OrderPermissionChecker keeps the reason for a refusal, and getErrorMessage returns it for
    // the response.
    if (!permissionChecker.hasAccountPermissions(user, send)) {
      result.put("error", permissionChecker.getErrorMessage());
      return ok(Json.asciiStringify(result).getBytes(US_ASCII));
    }
    boolean addedEntry = false;

    List<HacEntry> hacs = ProtocolUtil.getHacEntries(send).findList();
    // The order label prefers getFileTypeOrBTF and falls back to the plain order type when it is
    // null.
    if (send.getFileTypeOrBTF() != null) {
      result.put("ordertype", send.getFileTypeOrBTF());
    }
    else {
      result.put("ordertype", send.getOrderType());
    }
    result.put("orderid", send.getOrderNumber());
    // HAC entries take priority. PTK entries are queried and sent under "ptks" only when there are
    // no HAC entries. If neither list has entries, the "error" field says so.
    if (hacs.isEmpty()) {
      List<PtkEntry> ptks = ProtocolUtil.getPtkEntries(send).findList();
      if (!ptks.isEmpty()) {
        ArrayNode ptksNode = result.putArray("ptks");
        for (PtkEntry ptk: ptks) {
          ObjectNode ptkNode = Json.newObject();
          ptkNode.put("ptk", ptk.getData());
          ptksNode.add(ptkNode);
        }
        addedEntry = true;
      }
    }
    else {
      ArrayNode hacsNode = result.putArray("hacs");
      // userNameMap caches the display name for each user representation, so
      // DesHistory.getHACActionUser runs once per distinct user. Example: five entries by two
      // users make two lookups.
      Map<String, String> userNameMap = new HashMap<>();
      for (HacEntry hac: hacs) {
        ObjectNode hacNode = Json.newObject();
        hacNode.put("time", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                messages.lang().locale()).format(hac.getHacTime()));
        String hacUserDefaultName = hac.getUserRepresentation();
        String hacUserName = userNameMap.get(hacUserDefaultName);
        if (hacUserName == null) {
          hacUserName = DesHistory.getHACActionUser(hac);
          userNameMap.put(hacUserDefaultName, hacUserName);
        }
        hacNode.put("user", hacUserName);
        if (hac.getAction() != null) {
          // The stored action is an ordinal of HAC30Entry.Action. The same action drives the
          // action text and, together with the stored reason, the reason text. Entries without an
          // action get neither field.
          HAC30Entry.Action action = HAC30Entry.Action.values()[hac.getAction()];
          hacNode.put("axn", HAC30Entry.getActionRepresentation(messages.lang().locale(), action));
          hacNode.put("rsn", HAC30Entry.getReasonMessage(messages.lang().locale(), hac.getReason(), action));
        }
        if (hac.getAdditionalInformation() != null) {
          hacNode.put("addtnl", hac.getAdditionalInformation());
        }
        hacsNode.add(hacNode);
      }
      addedEntry = true;
    }
    if (!addedEntry) {
      result.put("error", messages.at("sent.protocol.noentries"));
    }
    return ok(Json.asciiStringify(result).getBytes(US_ASCII));
  }

  /**
   * Creates a PDF file from the protocol (either HAC or PTK) for the specified order and displays it in the browser.
   *
   * @param id the order to load
   */
  public CompletionStage<Result> printProtocol(Http.Request request, int id) {
    // PDF version of protocol. Missing orders and refused permissions redirect to the overview
    // with an error flash. The title uses the file type when set, otherwise the order type,
    // followed by the order number.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      Send send = DB.find(Send.class, id);
      if (send == null) {
        return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.protocol.noentries"));
      }
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, send)) {
        return (redirect(routes.Sent.index())).flashing("error", permissionChecker.getErrorMessage());
      }
      // HAC entries are printed when any exist, under report name HACReport. Otherwise PTK entries
      // are loaded and printed as PTKReport. ptks stays null in the HAC case, so the PTK loop is
      // skipped.
      List<HacEntry> hacs = ProtocolUtil.getHacEntries(send).findList();
      String title;
      if (send.getFileType() != null) {
        title = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder",
                send.getFileType(), send.getOrderNumber());
      }
      else {
        title = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder",
                send.getOrderType(), send.getOrderNumber());
      }
      String protocolName;
      List<PtkEntry> ptks;
      if (!hacs.isEmpty()) {
        protocolName = "HACReport";
        ptks = null;
      }
      else {
        ptks = ProtocolUtil.getPtkEntries(send).findList();
        protocolName = "PTKReport";
      }
      ProtocolPrinter printer = new ProtocolPrinter(protocolName, title);
      // Makes sure the printer is closed once. The flag is cleared just before the explicit close,
      // so the finally block closes the printer only when the try left earlier, e.g. when
      // createDocument or addHac threw.
      boolean closePrinterInFinally = true;
      try {
        boolean printLogo = GeneralUtils.printLogo(user);
        File file = printer.createDocument(messages.lang().locale(), false, printLogo);
        for (HacEntry hac: hacs) {
          printer.addHac(hac);
        }
        if (ptks != null) {
          for (PtkEntry ptk: ptks) {
            printer.addPtk(ptk);
          }
        }
        closePrinterInFinally = false;
        printer.close();
        // The user's PDF preferences and the logo setting are applied to the finished file after
        // the printer is closed. The response then carries a Content-Disposition header built from
        // the file's name.
        Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null,
                null, printLogo);
        return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                .withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
      }
      catch (IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
        return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.protocol.print.failed", e));
      }
      finally {
        if (closePrinterInFinally) {
          try {
            printer.close();
          }
          catch (IOException e) {
            BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
          }
        }
      }
    }, executionContext.current());
  }

  /**
   * Creates a PDF file for the specified orders and displays it in the browser.
   */
  public CompletionStage<Result> printOrders(Http.Request request) {
    // Reads the selected ids from the form field sendItemIds.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> ids = GeneralUtils.getSelectionIds(request.body().asFormUrlEncoded().get("sendItemIds")[0]);
    // A single id is delegated to printOrder, which reports a missing or refused order on its own.
    // Several ids produce one report per accessible Send, zipped as SendReports.zip.
    if (ids.size() == 1) {
      return printOrder(request, ids.getFirst());
    }
    else {
      return CompletableFuture.supplyAsync(() -> {
        try {
          List<File> files = new ArrayList<>();
          OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
          for (Integer id: ids) {
            Send send = DB.find(Send.class, id);
            // Missing or refused ids are skipped without a message when several are printed.
            if ((send == null) || !permissionChecker.hasAccountPermissions(user, send)) {
              continue;
            }
            // The branding decides how a send report is produced. A null file means this order has
            // no report, and it is left out of the zip.
            File file = Branding.getBranding().printSendReport(send, user, messages);
            if (file != null) {
              boolean printLogo = GeneralUtils.printLogo(user);
              Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null,
                      null, printLogo);
              files.add(file);
            }
          }
          // When nothing is left to print, the error flash contains
          // permissionChecker.getErrorMessage().
          if (files.isEmpty()) {
            return (redirect(routes.Sent.index())).
                    flashing("error", messages.at("sent.printreport.failed", permissionChecker.getErrorMessage()));
          }
          return GeneralUtils.supplyZipFile(files, true, true).as("application/zip")
                  .withHeader("Content-Disposition",
                          GeneralUtils.getFilenameAsHtmlAttachement("SendReports.zip"));
        }
        catch (Exception e) {
          BLLoggerPlay.error("Failed to create send report!", e);
          return (redirect(routes.Sent.index())).flashing("HTMLerror", messages.at("sent.printreport.failed",
                  Utils.getLocalizedMessage(e, messages)));
        }
      }, executionContext.current());
    }
  }

  /**
   * Creates a PDF file for the specified order and displays it in the browser.
   *
   * @param id the order to load
   */
  public CompletionStage<Result> printOrder(Http.Request request, int id) {
    // Prints one send report as PDF. flashKey stays "error" for a missing order, a refused
    // permission and a null report. It becomes "HTMLerror" only for exceptions, whose localized
    // message is shown.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      String flashKey = "error";
      String flashMessage;
      Send send = DB.find(Send.class, id);
      if (send == null) {
        flashMessage = messages.at("sent.printreport.notfound");
        return (redirect(routes.Sent.index())).flashing(flashKey, flashMessage);
      }
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, send)) {
        flashMessage = permissionChecker.getErrorMessage();
        return (redirect(routes.Sent.index())).flashing(flashKey, flashMessage);
      }
      try {
        File file = Branding.getBranding().printSendReport(send, user, messages);
        // A null report file gives the "failed" text with an empty detail.
        if (file == null) {
          flashMessage = messages.at("sent.printreport.failed", "");
          return (redirect(routes.Sent.index())).flashing(flashKey, flashMessage);
        }
        boolean printLogo = GeneralUtils.printLogo(user);
        Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null,
                null, printLogo);
        return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                .withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
      }
      catch (IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Failed to create send report!", e);
        // Exception texts are flashed under HTMLerror rather than error.
        flashKey = "HTMLerror";
        flashMessage = messages.at("sent.printreport.failed", Utils.getLocalizedMessage(e, messages));
        return (redirect(routes.Sent.index())).flashing(flashKey, flashMessage);
      }
    }, executionContext.current());
  }

  /**
   * Creates and displays a PDF overview of the sent orders.
   */
  public CompletionStage<Result> printOverview(Http.Request request) {
    // Without posted ids, prints exactly the rows of the current overview page under the stored
    // sort, filter and tenant. With ids, it prints those ids, limited by the same query and not
    // paged, so ids outside the user's scope or active filter are left out.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    // The filter is read on the request thread and then captured by the async block.
    SendFilter filter = SendFilter.getFilter(user);
    return CompletableFuture.supplyAsync(() -> {
      String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
      List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
      List<Send> toPrint = new ArrayList<>();
      SortingHandler sorting = new SortingHandler(user, Sorting.Table.SEND);
      Tenant tenant = sorting.getTenant();
      Query<Send> query = sendQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(),
              filter, tenant);
      // The paging branch repeats internalIndex's steps, so the PDF matches what the user sees.
      if (idsList.isEmpty()) {
        sorting.computeForQuery(query);
        query = query.setMaxRows(sorting.getPageSize())
                .setFirstRow(sorting.getPageNumber() * sorting.getPageSize());
        toPrint = query.findPagedList().getList();
      }
      else {
        // query.where().in adds the id condition to the query itself, so the query object is used
        // directly afterwards.
        query.where().in("id", idsList);
        toPrint.addAll(query.findList());
      }
      try {
        File pdfFile = new SendOverviewPrinter(user, messages.lang().locale(), BLLoggerPlay.getLogger())
                .print(toPrint);
        return GeneralUtils.supplyWorkspaceFile(pdfFile, true, true).as("application/pdf")
                .withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(pdfFile.getName()));
      }
      catch (PDFException | IOException | GeneralSecurityException e) {
        BLLoggerPlay.error("Failed to print sent overview to PDF file!", e);
        return (redirect(routes.Sent.index())).flashing("HTMLerror", messages.at("sent.error.failedtoprintoverview",
                Utils.getLocalizedMessage(e, messages)));
      }
    }, executionContext.current());
  }

  /**
   * Creates a PDF file for the specified order and displays it in the browser.
   *
   * @param bankOrderString the order to print a ticket for
   */
  public CompletionStage<Result> printTicket(Http.Request request, String bankOrderString) {
    // Prints a ticket for an order that has not been sent yet. The order is rebuilt from its
    // string form, the value that loadSignOrderJsParameters places in each print URL. A string
    // that does not resolve to an order redirects with "not found".
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      try {
        // fromString uses the request's locale.
        BankOrder bankOrder = BankOrder.fromString(user, bankOrderString, messages.lang().toLocale());
        if (bankOrder == null) {
          return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.printreport.notfound"));
        }
        Tenant tenant = bankOrder.getBank().getTenant();
        StringBuilder buffer = new StringBuilder();
        bankOrder.getDisplayMessage().getSigningInfo().appendText(messages.lang().locale(), buffer);
        // The signing info text is written into buffer first and passed with the order file to the
        // printer. The anonymous subclass overrides printPayments to add per-payment details
        // through printPaymentsToSendReport, using the order's payment type.
        File file = new DisplayMessagePrinter(user, messages.lang().locale(), tenant) {
          @Override
          protected void printPayments(BLDocument document, File file, boolean pageBreak) {
            Sent.printPaymentsToSendReport(file, document, bankOrder.getPmtType(), user,
                    messages.lang().locale(), pageBreak);
          }
        }.print(bankOrder.getOrderFile(), buffer.toString());
        return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
                .withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
      }
      catch (DisplayFileException | KnownFormatException | IOException | PDFException | GeneralSecurityException e) {
        BLLoggerPlay.error("Failed to print display file!", e);
        return (redirect(routes.Sent.index())).flashing("HTMLerror", messages.at("sent.printticket.failed",
                Utils.getLocalizedMessage(e, messages)));
      }
    }, executionContext.current());
  }

  /**
   * Displays the details page for the given sent order.
   *
   * @param id the order to display
   */
  public Result orderDetails(Http.Request request, Integer id) {
    // A missing Send redirects with a plain English message that contains the id. A refused
    // permission redirects with the checker's text. Otherwise the details view gets an empty
    // password form and the user's WebAuthn signing data.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Send send = DB.find(Send.class, id);
    if (send == null) {
      return (redirect(routes.Sent.index())).flashing("error", "order " + id + " not found.");
    }
    else {
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, send)) {
        return (redirect(routes.Sent.index())).flashing("error", permissionChecker.getErrorMessage());
      }
      return ok(sentdetails.render(formFactory.form(PasswordForm.class), send, false,
              WebAuthnData.buildForSigning(user), null, request, messages));
    }
  }

  /**
   * Shows one payment of a sent order per page. pageNumber is a zero-based index into all payment
   * infos of the Send, and loadPaymentDetails checks its range.
   */
  public Result paymentDetails(Http.Request request, int id, int pageNumber) {
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Send send = DB.find(Send.class, id);
    if (send == null) {
      return redirect(routes.Sent.index()).flashing("error", "order " + id + " not found.");
    }
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    if (!permissionChecker.hasAccountPermissions(user, send)) {
      return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
    }
    // DsOrderPaymentInfo.loadForSendOrder reads every payment of the Send in one list.
    List<DsOrderPaymentInfo> paymentInfos = DsOrderPaymentInfo.loadForSendOrder(send);
    return loadPaymentDetails(paymentInfos, request, id, pageNumber, send);
  }

  /**
   * Exports the payments of one Send as CSV. Missing and refused orders redirect to the overview.
   * Export problems redirect to the order's details page.
   */
  public CompletionStage<Result> exportSend(Http.Request request, int id) {
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    // The salary flags are read on the request thread, before the async block runs.
    boolean displaySalaries = Util.displaySalaries(user);
    boolean hideSalariesCompletely = Util.hideSalariesCompletely(user);
    return CompletableFuture.supplyAsync(() -> {
      Send send = DB.find(Send.class, id);
      if (send == null) {
        return redirect(routes.Sent.index()).flashing("error", "order " + id + " not found.");
      }
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      if (!permissionChecker.hasAccountPermissions(user, send)) {
        return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
      }
      File exportFile;
      // Infos without a payment object are dropped. If nothing remains, the export stops with a
      // "no data" message.
      List<Object> paymentObjects = DsOrderPaymentInfo.loadForSendOrder(send).stream()
              .filter(pi -> pi.getPayment() != null)
              .map(pi -> (Object) pi.getPayment().getPayment()).toList();
      if (paymentObjects.isEmpty()) {
        return redirect(routes.Sent.orderDetails(id)).flashing("error",
                messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
      }
      try {
        exportFile = File.createTempFile("csv", ".csv");
        // The first payment's class picks the exporter, DTAZV or SEPA, and all elements are cast
        // to that class. Any other payment class gets the "only SEPA and DTAZV" message.
        if (paymentObjects.getFirst() instanceof DTAZVPayment) {
          List<DTAZVPayment> dtazvPaymentObjects = paymentObjects.stream().map(o -> (DTAZVPayment)o).toList();
          new DTAZVPaymentCsvExport(messages.lang().locale()).write(exportFile, dtazvPaymentObjects);
        }
        else if (paymentObjects.getFirst() instanceof SEPAPaymentData) {
          List<SEPAPaymentData> sepaPaymentObjects = paymentObjects.stream().map(o -> (SEPAPaymentData)o).toList();
          // With hideSalariesCompletely, a single salary payment in a SEPA order blocks the whole
          // export. Otherwise the exporter gets both salary flags and whether the Send's payment
          // type is a credit type.
          if (hideSalariesCompletely && sepaPaymentObjects.stream().anyMatch(p -> SEPAUtil.isSalaryPayment(p.getPaymentCategory(), p.getPurposeCode()))) {
            return redirect(routes.Sent.orderDetails(id)).flashing("error", messages.at("error.failedcsvexport",
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noPermissionToStoreSalaryPayments")));
          }
          new SEPAPaymentDataCsvExport(messages.lang().locale(), SepaApi.isCreditPmtType(send.getPmtType()),
                  displaySalaries, hideSalariesCompletely).write(exportFile, sepaPaymentObjects);
        }
        else {
          return redirect(routes.Sent.orderDetails(id)).flashing("error",
                  messages.at("error.failedcsvexport", messages.at("desoverview.export.onlysepadtazv")));
        }
      } catch (IOException e) {
        return redirect(routes.Sent.orderDetails(id)).flashing("HTMLerror",
                messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
      }
      try {
        // The file is sent as binary/octet-stream, named with the localized "payment details" text
        // plus ".csv". A failure to supply it redirects to the details page.
        return GeneralUtils.supplyWorkspaceFile(exportFile, true, true).as("binary/octet-stream")
                .withHeader("Content-Disposition",
                        GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentDetails") + ".csv"));
      } catch (IOException | GeneralSecurityException e) {
        return redirect(routes.Sent.orderDetails(id)).flashing("HTMLerror", messages.at("desoverview.exportfailed",
                Utils.getLocalizedMessage(e, messages)));
      }
    }, executionContext.current());
  }

  /**
   * Picks the form and view for one payment of a sent order. An empty list, or a pageNumber equal
   * to or above the count, redirects to the details page. Example: 3 infos allow pages 0 to 2.
   */
  public Result loadPaymentDetails(List<DsOrderPaymentInfo> paymentInfos, Http.Request request, int id,
                                   int pageNumber, Send send) {
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    if (paymentInfos.isEmpty()) {
      BLLoggerPlay.warning("No payment details found for order " + send.getId());
      return redirect(routes.Sent.orderDetails(id)).flashing("error", messages.at("sentdetails.error.nopayments"));
    }
    // pageCount passed to the view is the full number of infos.
    if (pageNumber >= paymentInfos.size()) {
      BLLoggerPlay.warning("Page number out of range for order " + send.getId());
      return redirect(routes.Sent.orderDetails(id)).flashing("error", messages.at("deshistory.notfound"));
    }
    Form<? extends PaymentForm> paymentForm;
    try {
      DsOrderPaymentInfo paymentInfo = paymentInfos.get(pageNumber);
      boolean allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(user);
      // An info without a payment object is shown from the Send's parsed protocol. An
      // HvtPaymentForm is built from the order details and the info's HVT order.
      if (paymentInfo.getPayment() == null) {
        DsOrderDetails orderdet = new SendOrderHandler(send).parseProtocol(messages.lang().locale());
        paymentForm = formFactory.form(HvtPaymentForm.class).fill(new HvtPaymentForm(orderdet, paymentInfo.getHvtOrder()));
      }
      else {
        Object paymentObject = paymentInfo.getPayment().getPayment();
        // If the user may not see salaries at all, a salary payment gets a null form, which the
        // view receives as it is.
        if (Util.hideSalariesCompletely(user) && paymentInfo.getPayment().isSalaryPayment()) {
          paymentForm = null;
        }
        else if (paymentObject instanceof SEPAPaymentData) {
          // SEPA data is matched by the handler's type. Postbar, tax office and Austrian foreign
          // handlers get their own forms and always pass false for recipient recording. Every
          // other handler gets the plain SEPA form with allowRecipientRecording.
          switch (paymentInfo.getPayment()) {
            case PostbarPaymentHandler ignored -> paymentForm = formFactory.form(PostbarPaymentForm.class)
                    .fill(new PostbarPaymentForm(send, (SEPAPaymentData) paymentObject,
                            Util.displaySalaries(user), false, false));
            case TaxOfficePaymentHandler ignored2 -> paymentForm = formFactory.form(TaxOfficePaymentForm.class)
                    .fill(new TaxOfficePaymentForm(send, (SEPAPaymentData) paymentObject,
                            Util.displaySalaries(user), false, false));
            case AustrianForeignPaymentHandler ignored3 -> paymentForm = formFactory.form(AustrianForeignPaymentForm.class)
                    .fill(new AustrianForeignPaymentForm(send, (SEPAPaymentData) paymentObject,
                            Util.displaySalaries(user), false, false));
            default -> paymentForm = formFactory.form(SepaPaymentForm.class)
                    .fill(new SepaPaymentForm(send, (SEPAPaymentData) paymentObject,
                            Util.displaySalaries(user), allowRecipientRecording, false));
          }
        }
        else if (paymentObject instanceof DTAZVPayment) {
          // DTAZV and MT101 payments get their own forms with allowRecipientRecording. Any other
          // payment class redirects with "unknown payment type".
          paymentForm = formFactory.form(DtazvPaymentForm.class)
                  .fill(new DtazvPaymentForm(send, (DTAZVPayment) paymentObject, allowRecipientRecording, false));
        }
        else if (paymentObject instanceof MT101PaymentData) {
          paymentForm = formFactory.form(Mt101PaymentForm.class)
                  .fill(new Mt101PaymentForm(send, (MT101PaymentData) paymentObject, allowRecipientRecording, false));
        }
        else {
          return redirect(routes.Sent.orderDetails(id)).flashing("error",
                  messages.at("desoverview.unknownpaymenttype"));
        }
      }
    }
    catch (PaymentException e) {
      BLLoggerPlay.error("Failed to load payment information for open DES order " + id + ", page number: " + pageNumber + "!", e);
      return redirect(routes.Sent.orderDetails(id)).flashing("HTMLerror",
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
    }
    int pageCount = paymentInfos.size();
    return ok(sentpaymentdetails.render(send, paymentForm, pageNumber, pageCount, request, messages));
  }

  /**
   * Displays the "open orders" page for uploading new files to be sent.
   */
  public Result sendFileForm(Http.Request request) {
    return ok(sendfile.render(formFactory.form(SendFileForm.class), new HashMap<>(), request, messagesApi.preferred(request)));
  }

  /**
   * Takes over the uploaded files and prepares them for sending.
   */
  public CompletionStage<Result> prepareSendFile(Http.Request request) {
    // Binding, user lookup, messages and multipart parsing happen on the request thread. Only
    // sendFiles runs asynchronously.
    Form<SendFileForm> form = formFactory.form(SendFileForm.class).bindFromRequest(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    Http.MultipartFormData<play.libs.Files.TemporaryFile> multipart = request.body().asMultipartFormData();
    List<Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile>> fileParts = multipart.getFiles();
    // Original names are taken from all uploaded parts.
    List<String> originalFileNames = fileParts.stream().map(Http.MultipartFormData.FilePart::getFilename).toList();
    List<File> files = new ArrayList<>();
    for (Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> part : fileParts) {
      File f = part.getRef().path().toFile();
      // Files of length 0 are not passed on to sendFiles.
      if (f.length() > 0) {
        files.add(f);
      }
    }
    return CompletableFuture.supplyAsync(() -> sendFiles(request, messages, form, user, files, originalFileNames),
            executionContext.current());
  }

  /**
   * Turns uploaded files into bank orders and chooses the next page. A CSV payment file goes to
   * the column-mapping page. For a SEPA file the bank is detected from its content. Any other file
   * uses the bank and type from the form. If a SEPA file matches several banks, the bank selection
   * page comes first. Otherwise the orders are checked, sorted by payment type and shown on the
   * signing page, or the upload page returns with errors.
   */
  private Result sendFiles(Http.Request request, Messages messages, Form<SendFileForm> form, User user,
                           List<File> files, List<String> originalFileNames) {
    // existingOrders maps an original file name to the newest Send that has the same MD5 hash. It
    // is filled only while CHECK_DOUBLE_TRANSMISSION is on and is passed to the views. fMap
    // collects per-file messages when several files were uploaded.
    List<BankOrderWithPayments> bankOrders = new ArrayList<>();
    Map<String, Send> existingOrders = new HashMap<>();
    Map<String, String> fMap = new HashMap<>();
    Form<SendFileForm> validatedForm;
    // The form's own validate runs only when binding succeeded, because Form.get throws on a form
    // with errors.
    if (!form.hasErrors()) {
      validatedForm = form.get().validate(form, user, files, originalFileNames);
    }
    else {
      validatedForm = form;
    }
    // file holds the last order file created in the loop. It is deleted below if the upload ends
    // with form errors.
    File file = null;
    List<BankOrderWithFileAndPossibleBanks> bankOrdersWithFileAndBanks = new ArrayList<>();
    if (!validatedForm.hasErrors()) {
      // A CSV payment file goes to the mapping page, and only the first uploaded file and name are
      // used.
      boolean isCSV = validatedForm.get().isCSVPaymentFile();
      PaymentTransferType.PmtType pmtType = null;
      if (isCSV) {
        // no validation needed, validation for CSV file import is done later
        File csvFile = files.getFirst();
        String filename = originalFileNames.getFirst();
        if (csvFile == null) {
          BLLoggerPlay.error("Failed to take over uploaded CSV file from user " + user.getName());
          validatedForm = validatedForm.withError("send_order_file",
                  messages.at("sent.send.error.failedtoload", "file not found"));
          return ok(sendfile.render(validatedForm, fMap, request, messages));
        }
        // The payment type comes from the form's pmtTypeName through PmtType.valueOf. The order or
        // file type comes from SendParameters for that bank and type, and the mapping page
        // receives it.
        BankUser bankUser = validatedForm.get().getBankUser();
        pmtType = PaymentTransferType.PmtType.valueOf(validatedForm.get().pmtTypeName);
        String orderOrFileType = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
        if (validatedForm.hasErrors()) {
          BLLoggerPlay.error("Failed to store the payments CSV file!");
          validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload"))
                  .withError("encoding", messages.at("payment.import.checkEncoding"));
        }
        else {
          PaymentCsvImportForm paymentCsvImportForm = new PaymentCsvImportForm();
          Map<String, String> dataMap = new HashMap<>();
          // prepareForCsv sets up the form's conversion handlers for this file. The second handler
          // reports a TooManyPaymentsException when the file holds more payments than allowed.
          validatedForm.get().prepareForCsv(csvFile, user);
          if (validatedForm.get().getPaymentConversionHandler2() != null) {
            TooManyPaymentsException ex = validatedForm.get().getPaymentConversionHandler2().getTooManyPaymentsException();
            if (ex != null) {
              String orderType = validatedForm.get().orderOrFileType;
              String errorMsg;
              // RTX gets the relay text with the count. A maximum of 1 gets the short text with
              // count and type. Otherwise count, type and maximum are used. Example: 12 payments,
              // maximum 10, type T gives conversion.tooManyPayments2 filled with 12, T and 10.
              if ("RTX".equals(orderType)) {
                errorMsg = SepaApiMessages.getString(messages.lang().locale(), "conversion.tooManyRelayPayments",
                        ex.getCount());
              } else if (ex.getMaxCount() == 1) {
                errorMsg = SepaApiMessages.getString(messages.lang().locale(), "conversion.tooManyPayments",
                        ex.getCount(), orderType);
              } else {
                errorMsg = SepaApiMessages.getString(messages.lang().locale(), "conversion.tooManyPayments2",
                        ex.getCount(), orderType, ex.getMaxCount());
              }
              validatedForm = validatedForm.withError("send_order_file", errorMsg);
            }
          }
          if (!validatedForm.hasErrors()) {
            ConverterFormat converterFormat = validatedForm.get().getConverterFormat();
            // A missing converter format travels to the mapping page as id -1.
            Integer converterFormatId = converterFormat == null ? -1 : converterFormat.getId();
            // loadFromCsv fills dataMap with the values that pre-fill the mapping form, and it
            // returns the parsed rows. null or no rows means an empty or wrongly encoded file.
            String[][] importData = paymentCsvImportForm.loadFromCsv(user, csvFile, pmtType, PaymentContextType.SENT_PAYMENT,
                    dataMap, validatedForm.get().getPaymentConversionHandler(),
                    validatedForm.get().getPaymentConversionHandler2(), converterFormat, validatedForm.get().encoding);
            if ((importData == null) || (importData.length == 0)) {
              validatedForm = validatedForm.withError("send_order_file",
                              messages.at("payment.import.failed", "content is empty."))
                      .withError("encoding", messages.at("payment.import.checkEncoding"));
            }
            else {
              DynamicForm csvImportForm = formFactory.form().fill(new HashMap<>(dataMap));
              try {
                // The parsed rows are written to a workspace file. Its id travels through the
                // mapping page to prepareSendFromCsvOrder, which reads and later deletes it. The
                // MD5 of the raw CSV is used for the double-transmission check.
                String fileId = CsvImport.writeDataToFile(importData);
                String md5 = SystemUtils.calculateMD5Hash(csvFile);
                if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
                        .getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
                  Send existingOrder = Send.findNewestByHash(md5);
                  if (existingOrder != null) {
                    existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
                  }
                }
                return ok(sendorderfromcsv.render(csvImportForm, paymentCsvImportForm.getColumnFields(messages),
                        importData, validatedForm.get().bankId, validatedForm.get().pmtTypeName, orderOrFileType,
                        converterFormatId, md5, filename, existingOrders, fileId, validatedForm.get().encoding, request, messages));
              }
              catch (IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Failed to store the payments CSV file!", e);
                validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload"))
                                .withError("encoding", messages.at("payment.import.checkEncoding"));
              }
            }
          }
        }
      }
      else {
        // Files and names are walked in step. singleFile decides how errors are reported. With one
        // file they go onto the form field. With several, each file's error goes into fMap with
        // its name and the loop moves on to the next file.
        boolean singleFile = files.size() == 1;
        Iterator<String> names = originalFileNames.iterator();
        for (File formFile: files) {
          String filename = names.next();
          try {
            // The MD5 of the uploaded bytes is compared with earlier sends when the preference is
            // on. The newest match is listed under its stored original name.
            String md5 = SystemUtils.calculateMD5Hash(formFile);
            if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
                    .getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
              Send existingOrder = Send.findNewestByHash(md5);
              if (existingOrder != null) {
                existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
              }
            }
            List<BankSettings> possibleBanks = null;
            BankUser bankUser;
            String orderOrFileType;
            // if this is no SEPA file, bank and order&file type is already set via the send file form
            if (validatedForm.get().isSepaFile()) {
              // The detector maps each candidate bank to an order or file type. No candidate ends
              // the whole upload with a redirect. The first key in the map's iteration order
              // becomes the provisional bank.
              SendFileDetector.Result result = new SepaSendFileDetector().detect(formFile, user);
              Map<BankSettings, String> bankTransferTypeMap = result.getBankTransferTypeMap();
              if ((bankTransferTypeMap == null) || bankTransferTypeMap.isEmpty()) {
                BLLoggerPlay.error("No bank detected!");
                return (redirect(routes.Sent.index())).flashing("error", messages.at("fetched.fetch.error.nobank"));
              }
              // possibleBanks keeps every candidate, so the selection page can offer them all.
              possibleBanks = new ArrayList<>(bankTransferTypeMap.keySet());
              BankSettings bank = possibleBanks.getFirst();
              bankUser = BankUser.findBankUser(bank, user);
              orderOrFileType = bankTransferTypeMap.get(bank);
            }
            else {
              bankUser = validatedForm.get().getBankUser();
              orderOrFileType = validatedForm.get().orderOrFileType;
            }
            // take over file from temporary file system
            file = BankOrder.createOrderFile(bankUser.getBank().getUniqueKey(), orderOrFileType, null);
            Streams.copy(Files.newInputStream(formFile.toPath()),
                    EncryptData.getInstance().openOutputStream(file));
            // create the bank order for the taken over file
            long originalFileSize = formFile.length();
            // The order records the plain upload's length and its MD5, not those of the stored
            // copy.
            BankOrder bankOrder = new BankOrder(bankUser, orderOrFileType, file, originalFileSize, md5, filename,
                  messages.lang().toLocale());
            bankOrders.add(new BankOrderWithPayments(bankOrder, null));
            // check, if this file has multiple detected banks
            if (validatedForm.get().isSepaFile() && (possibleBanks != null) && (possibleBanks.size() > 1)) {
              List<Tuple2<String,String>> possibleBanksSeqList = new ArrayList<>(possibleBanks.size());
              for (BankSettings bank: possibleBanks) {
                String bankName = bank.getDisplayName();
                if (user.getTenants().size() > 1) {
                  bankName = bankName + " (" + bank.getTenant().getName() + ")";
                }
                possibleBanksSeqList.add(Scala.Tuple(String.valueOf(bank.getBankId()), Utils.addZWNJ(bankName)));
              }
              bankOrdersWithFileAndBanks.add(new BankOrderWithFileAndPossibleBanks(bankOrder, filename, possibleBanksSeqList));
            }
          }
          catch (DisplayFileException | InvalidFileException e) {
            // Parse errors show a generic "could not parse" text. I/O, security and known-format
            // errors below show the exception's localized message, and with several files they go
            // under HTMLerror with the file name escaped.
            BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
            String msg = messages.at("sent.send.error.parse");
            if (singleFile) {
              validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload", msg));
            }
            else {
              Utils.addToFlash(fMap, "error", filename + " : " + messages.at("sent.send.error.failedtoload", msg));
            }
          }
          catch (IOException | GeneralSecurityException | KnownFormatException e) {
            // These errors go under HTMLerror with the escaped name when several files were
            // uploaded.
            BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
            if (singleFile) {
              validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload",
                  Utils.getLocalizedMessage(e, messages)));
            }
            else {
              Utils.addToFlash(fMap, "HTMLerror", Utils.escapeNullsafe(filename) + " : " + messages.at("sent.send.error.failedtoload",
                      Utils.getLocalizedMessage(e, messages)));
            }
          }
          catch (SendFileAutoDetectException e) {
            // Auto-detection errors report line and column when the cause is a SAXParseException.
            // A parser class prefix is removed from that message first. Any other cause, or none,
            // uses the exception's localized message.
            String message;
            if (e.getCause() != null) {
              Throwable cause = e.getCause();
              if (cause instanceof SAXParseException saxException) {
                String tmp = saxException.getMessage();
                if ((tmp != null) && tmp.contains("de.businesslogics.ebics.schema.SimpleStringElement$StringParser: ")) {
                  tmp = tmp.replace("de.businesslogics.ebics.schema.SimpleStringElement$StringParser: ", "");
                }
                message = messages.at("sent.send.error.failedtoload.lines", saxException.getLineNumber(), saxException.getColumnNumber(), tmp);
              }
              else {
                message = messages.at("sent.send.error.failedtoload", e.getMessage(messages.lang().toLocale()));
              }
            }
            else {
              message = messages.at("sent.send.error.failedtoload", e.getMessage(messages.lang().toLocale()));
            }
            BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
            if (singleFile) {
              validatedForm = validatedForm.withError("send_order_file", message);
            }
            else {
              Utils.addToFlash(fMap, "error", filename + " : " + message);
            }
          }
          catch (IllegalArgumentException e) {
            // Any IllegalArgumentException in this loop is reported as an unknown payment type
            // that names the form's pmtTypeName.
            if (singleFile) {
              validatedForm = validatedForm.withError("pmtType", messages.at("payment.error.unknownpaymenttype",
                      validatedForm.get().pmtTypeName));
            }
            else {
              Utils.addToFlash(fMap, "error", messages.at("payment.error.unknownpaymenttype",
                      validatedForm.get().pmtTypeName));
            }
          }
          finally {
            // always delete temporary file
            if (formFile.exists()) {
              // The uploaded temporary file is deleted whether its handling succeeded or failed.
              // If the delete fails, deleteOnExit removes it when the JVM stops.
              if (!formFile.delete()) {
                BLLoggerPlay.warning("Failed to delete temporary file " + formFile.getAbsolutePath() + ", will be deleted on exit!");
                formFile.deleteOnExit();
              }
            }
          }
        }
      }
    }
    // stop here if we have multiple detected banks
    if (!bankOrdersWithFileAndBanks.isEmpty()) {
      // Bank selection comes before any payment check. All orders collected so far are passed
      // along, including those that matched only one bank.
      BankSelectionForm fo = new BankSelectionForm(bankOrdersWithFileAndBanks);
      return ok(sendfileselectbank.render(formFactory.form(BankSelectionForm.class).fill(fo),
              bankOrdersWithFileAndBanks, bankOrders, request, messages));
    }
    // add possible error messages to form
    if (!validatedForm.hasErrors()) {
      // Orders are checked one by one. At the first order with an error, the handler form's errors
      // are copied onto validatedForm and checking stops. KnownFormatException only adds a warning
      // to fMap and does not stop the loop.
      RejectingBankOrderCheckHandler<SendFileForm> checkHandler = new RejectingBankOrderCheckHandler<>(validatedForm, fMap, messages);
      for (BankOrderWithPayments bankOrder: bankOrders) {
        bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
        if (checkHandler.hasError()) {
          for (ValidationError error: checkHandler.getForm().errors()) {
            validatedForm = validatedForm.withError(error);
          }
          break;
        }
      }
    }
    // On errors the last created order file is removed and the upload page is shown again with the
    // form and the per-file messages.
    if (validatedForm.hasErrors()) {
      if ((file != null) && file.exists()) {
        if (!file.delete()) {
          BLLoggerPlay.warning("Failed to delete temporary file " + file.getAbsolutePath() + ", will be deleted on exit!");
          file.deleteOnExit();
        }
      }
      return ok(sendfile.render(validatedForm, fMap, request, messages));
    }
    // Orders are sorted by payment type before the request string that the signing page posts back
    // is built. A null request string returns to the upload page.
    bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
    String requestString = BankOrder.getRequestStringForBankOrders(bankOrders);
    if (requestString == null) {
      return ok(sendfile.render(validatedForm, fMap, request, messages));
    }
    Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class)
            .fill(SignOrdersForm.fillForm(user, bankOrders));
    // With the preference off, the signing view gets null instead of a map.
    if (!new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
            .getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
      existingOrders = null;
    }
    return ok(signorder.render(signOrdersForm, bankOrders, Menu.Sent,
            false, fMap, existingOrders, WebAuthnData.buildForSigning(user), null, request, messages));
  }

  /**
   * Prepares to send an order from CSV data.
   */
  public CompletionStage<Result> prepareSendFromCsvOrder(Http.Request request, Integer bankId, String pmtTypeName,
                                                         String orderOrFileType, Integer converterFormatId, String md5Hash,
                                                         String fileId, String encoding, String originalFileName) {
    // Second step of sending from CSV. It takes the user's column mapping, rebuilds the rows from
    // the stored import file, validates them, creates bank orders and shows the signing page.
    // Every error path returns to the mapping page with the full content, headline included, and
    // the same fileId.
    Form<PaymentCsvImportForm> form = formFactory.form(PaymentCsvImportForm.class).bindFromRequest(request);
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      // find import file
      WorkspaceFile file = CsvImport.getFileById(fileId);
      File f = WorkspaceFileSystem.getFile(file);
      if (!f.isFile()) {
        BLLoggerPlay.error("Payments import file " + f.getAbsolutePath() + " was not found!");
        return (redirect(routes.Sent.index())).flashing("error", messages.at("payment.importfilenotfound"));
      }
      if (form.value().isEmpty()) {
        return (redirect(routes.Sent.index())).flashing("error", "Received empty form!");
      }
      // Binding errors are copied into errors. null means no error so far, and only then does the
      // form's validate run below.
      List<ValidationError> errors;
      if (form.hasErrors()) {
        errors = new ArrayList<>(form.errors());
      }
      else {
        errors = null;
      }
      PaymentTransferType.PmtType pmtType;
      try {
        pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeName);
      }
      catch (IllegalArgumentException e) {
        return (redirect(routes.Sent.index())).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeName));
      }
      // An order or file type given in the URL wins. Otherwise it is derived from the bank and
      // payment type.
      String orderTypeOrBtf;
      if (orderOrFileType != null) {
        orderTypeOrBtf = orderOrFileType;
      }
      else {
        orderTypeOrBtf = SendParameters.getTransferTypeByBank(BankSettings.getById(bankId), pmtType);
      }
      String[][] content = form.value().get().loadFromForm(user, bankId, pmtType, PaymentContextType.SENT_PAYMENT,
              orderTypeOrBtf, converterFormatId, f);
      String[][] importData;
      // With hasHeadline the first row is dropped from importData only. Example: 11 rows become 10
      // payments, while content keeps all 11 for re-rendering.
      if (form.value().get().hasHeadline && (content.length > 0)) {
        importData = Arrays.copyOfRange(content, 1, content.length);
      }
      else {
        importData = content;
      }
      // No data rows count as a missing import file.
      if ((importData == null) || (importData.length == 0)) {
        if (errors == null) {
          errors = new ArrayList<>();
        }
        errors.add(new ValidationError("", messages.at("payment.importfilenotfound")));
      }
      List<CsvImport.Field> columnFields = form.value().get().getColumnFields(messages);
      DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
      // Earlier errors are copied onto a dynamic form built from the raw posted data, so the
      // mapping page shows the user's input as it was entered.
      if (errors != null) {
        for (ValidationError error : errors) {
          dynamicForm = dynamicForm.withError(error);
        }
      }
      else {
        Form<PaymentCsvImportForm> validatedForm = form.get().validate(form, PaymentContextType.OPEN_PAYMENT,
                bankId, user, null, null, null, null, null, importData,
                messages);
        if (validatedForm.hasErrors()) {
          for (ValidationError error : validatedForm.errors()) {
            dynamicForm = dynamicForm.withError(error);
          }
        }
      }
      // The double-transmission map is built from the hash of the original CSV. It is null when
      // the preference is off.
      HashMap<String, Send> existingOrders = new HashMap<>();
      if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
              .getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
        Send existingOrder = Send.findNewestByHash(md5Hash);
        if (existingOrder != null) {
          existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
        }
      } else {
        existingOrders = null;
      }
      if (dynamicForm.hasErrors()) {
        return ok(sendorderfromcsv.render(dynamicForm, columnFields, content, bankId, pmtTypeName,
                orderTypeOrBtf, converterFormatId, md5Hash, originalFileName, existingOrders, fileId,
                encoding, request, messages));
      }
      // createBankOrders collects conversion problems in errors. They are shown only when no
      // orders came out and the bound form had no errors. If there are still no errors, a global
      // "could not convert" error with 0 is added.
      errors = new ArrayList<>();
      List<BankOrderWithPayments> bankOrders = form.get().createBankOrders(form, user, importData, bankId,
              pmtType, orderTypeOrBtf, messages, encoding, errors);
      if (((bankOrders == null) || bankOrders.isEmpty()) && !form.hasErrors()) {
        for (ValidationError error : errors) {
          dynamicForm = dynamicForm.withError(error);
        }
        if (!dynamicForm.hasErrors()) {
          dynamicForm = dynamicForm.withGlobalError(messages.at("sent.import.csv.couldnotconvertpayment", 0));
        }
      }
      // Every created order carries the original CSV name.
      if (bankOrders != null) {
        for (BankOrderWithPayments bankOrder : bankOrders) {
          bankOrder.getBankOrder().setOriginalFileName(originalFileName);
        }
      }
      Map<String, String> flashMap = new HashMap<>();
      // Orders are checked as in sendFiles, stopping at the first order with an error. The
      // handler's form is then taken back as the dynamic form.
      if (!dynamicForm.hasErrors() && (bankOrders != null)) {
        RejectingBankOrderCheckHandler<DynamicForm.Dynamic> checkHandler = new RejectingBankOrderCheckHandler<>(dynamicForm, flashMap, messages);
        for (BankOrderWithPayments bankOrder : bankOrders) {
          bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
          if (checkHandler.hasError()) {
            dynamicForm = (DynamicForm) checkHandler.getForm();
            break;
          }
        }
      }
      if (dynamicForm.hasErrors()) {
        return ok(sendorderfromcsv.render(dynamicForm, columnFields, content, bankId, pmtTypeName, orderTypeOrBtf,
                converterFormatId, md5Hash, originalFileName, existingOrders, fileId, encoding, request,  messages));
      }
      // Orders are sorted by payment type before the request string is built. A null request
      // string redirects to the overview with an import error.
      bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
      // delete the import file and show "sign orders" view
      String requestString = BankOrder.getRequestStringForBankOrders(bankOrders);
      if (requestString == null) {
        Utils.addToFlash(flashMap, "error", messages.at("payment.error.csvimportfailed"));
        return (redirect(routes.Sent.index())).flashing(flashMap);
      }
      Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class)
              .fill(SignOrdersForm.fillForm(user, bankOrders));
      // The import file is deleted only on the success path, after the sign form is built. Every
      // earlier return keeps it, so the mapping page can be submitted again.
      WorkspaceFileSystem.delete(file);
      return ok(signorder.render(signOrdersForm, bankOrders, Menu.Sent,
              false, flashMap, existingOrders, WebAuthnData.buildForSigning(user), md5Hash, request, messages));
    }, executionContext.current());
  }

  /**
   * Prepares to send the orders with the banks selected by the user.
   */
  public CompletionStage<Result> prepareSendSelectBank(Http.Request request, String bankOrderString) {
    // Applies the user's bank choice from the selection page. Orders whose chosen bank is the
    // detected one are kept. Others are moved to the chosen bank. Banks that are unknown or not
    // ready drop that file with a warning that names it.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Form<BankSelectionForm> form = formFactory.form(BankSelectionForm.class).bindFromRequest(request);
    return CompletableFuture.supplyAsync(() -> {
      try {
        // An empty or missing request string sends the user back to the upload form.
        if ((bankOrderString == null) || bankOrderString.isEmpty()) {
          return (redirect(routes.Sent.sendFileForm())).flashing("error", messages.at("sent.send.error.invalidparameter", bankOrderString));
        }
        Map<String, String> flashMap = new HashMap<>();
        List<BankOrderWithPayments> newBankOrders = new ArrayList<>();
        Map<String, Send> existingOrders = new HashMap<>();
        // load stored bank orders from string
        List<BankOrderWithPayments> bankOrders;
        try {
          // The orders are rebuilt from the request string without additional infos or a VOP flag.
          bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderString, null, null, messages.lang().toLocale());
        }
        catch (KnownFormatException | DisplayFileException | IOException e) {
          return (redirect(routes.Sent.sendFileForm())).flashing("HTMLerror",
                  messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }
        if ((bankOrders == null) || bankOrders.isEmpty()) {
          return (redirect(routes.Sent.sendFileForm())).flashing("error", messages.at("sent.printreport.notfound"));
        }
        if (form.hasErrors()) {
          return (redirect(routes.Sent.sendFileForm())).flashing("error", messages.at("fetched.fetch.error.nobank"));
        }
        // The preference is read once. When it is off, existingOrders is set to null in the first
        // iteration and stays null.
        boolean checkDoubleTransmission = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
                .getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION);
        for (BankOrderWithPayments bankOrderWithPayments : bankOrders) {
          BankOrder bankOrder = bankOrderWithPayments.getBankOrder();
          // check, if file was already uploaded
          if (checkDoubleTransmission) {
            Send existingOrder = Send.findNewestByHash(bankOrder.getMd5Hash());
            if ((existingOrder != null) && (existingOrder.getOrigFileName() != null)) {
              existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
            }
          }
          else {
            existingOrders = null;
          }
          // use bank and orderType/fileType from the form, this might have been updated by the user
          form.get().setBankOrdersFromString(user, messages.lang().locale());
          // The form provides, per order, the selected bank id and the file name, looked up by the
          // order's string form.
          BankOrderWithFileAndPossibleBanks bo = form.get().getFileAndBankForOrder(bankOrder.toString());
          if (bo.selectedBankId.equals(bankOrder.getBank().getBankId())) {
            newBankOrders.add(new BankOrderWithPayments(bankOrder, null));
          }
          else {
            // A bank id without settings, or a bank user that is not ready, leaves the file out
            // and adds a warning with the file name.
            BankSettings targetBank = BankSettings.getById(bo.selectedBankId);
            if (targetBank != null) {
              BankUser targetBankUser = BankUser.findBankUser(targetBank, user);
              if (BankUtils.isReady(targetBankUser)) {
                File targetBankOrderFile = BankOrder.createOrderFile(targetBank.getUniqueKey(),
                                bankOrder.getOrderType(), null);
                try {
                  // The order file is moved under the target bank's key. REPLACE_EXISTING
                  // overwrites a file already at that path. A failed move is rethrown with both
                  // paths and ends in the outer catch.
                  Files.move(bankOrder.getOrderFile().toPath(), targetBankOrderFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e) {
                  throw new IOException("Failed to move file " + bankOrder.getOrderFile().getAbsolutePath() + " to " +
                          targetBankOrderFile.getAbsolutePath(), e);
                }
                // With a known payment type, the new order is built from that type and the
                // original name is set afterwards. Otherwise it is built from the order type with
                // the original name. Size and MD5 are carried over.
                BankOrder targetBankOrder;
                if (bankOrder.getPmtType() != null) {
                  targetBankOrder = new BankOrder(targetBankUser, bankOrder.getPmtType(), targetBankOrderFile,
                          bankOrder.getOrderFileSize(), bankOrder.getMd5Hash(), messages.lang().toLocale());
                  targetBankOrder.setOriginalFileName(bankOrder.getOriginalFileName());
                }
                else {
                  targetBankOrder = new BankOrder(targetBankUser, bankOrder.getOrderType(), targetBankOrderFile,
                          bankOrder.getOrderFileSize(), bankOrder.getMd5Hash(), bankOrder.getOriginalFileName(),
                          messages.lang().toLocale());
                }
                newBankOrders.add(new BankOrderWithPayments(targetBankOrder, null));
              }
              else {
                Utils.addToFlash(flashMap, "warning", MessageFormat.format(messages.at("sent.send.selectbank.file.ignored"),
                        bo.fileName, messages.at("fetched.fetch.error.nobankaccess")));
              }
            }
            else {
              Utils.addToFlash(flashMap, "warning", MessageFormat.format(messages.at("sent.send.selectbank.file.ignored"),
                      bo.fileName, messages.at("fetched.fetch.error.nobank")));
            }
          }
        }
        // Unlike sendFiles, every order is checked and errors accumulate. They are then copied
        // onto a fresh SendFileForm for the upload page.
        newBankOrders = BankOrderWithPayments.sortByPmtType(newBankOrders);
        RejectingBankOrderCheckHandler<BankSelectionForm> checkHandler = new RejectingBankOrderCheckHandler<>(form, flashMap, messages);
        for (BankOrderWithPayments bankOrder : newBankOrders) {
          bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
        }
        // With no errors, the signing page gets the reassigned orders and the duplicate map, if
        // there is one.
        if (checkHandler.getForm().hasErrors()) {
          Form<SendFileForm> errorForm = formFactory.form(SendFileForm.class);
          for (ValidationError e: checkHandler.getForm().errors()) {
            errorForm = errorForm.withError(e);
          }
          return ok(sendfile.render(errorForm, flashMap, request, messages));
        }
        // everything is fine, show "sign orders" view
        Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class)
                .fill(SignOrdersForm.fillForm(user, newBankOrders));
        return ok(signorder.render(signOrdersForm, newBankOrders, Menu.Sent, false, flashMap, existingOrders,
                WebAuthnData.buildForSigning(user), null, request, messages));
      }
      catch (Throwable t) {
        // Any Throwable in the block, including the rethrown move failure, is logged and ends in a
        // redirect to the upload form.
        BLLoggerPlay.error("Failed to move bank order", t);
        form.withError("send_order_file", messages.at("sent.send.error.failedtoload",
                Utils.getLocalizedMessage(t, messages)));
        return (redirect(routes.Sent.sendFileForm()));
      }
    }, executionContext.current());
  }

  /**
   * Signs and sends the bank orders of the submitted request string.
   */
  public CompletionStage<Result> sendFile(Http.Request request, String csvMd5Hash) {
    // Final step. It rebuilds the orders from the posted request string, checks the EBICS
    // password, sends through sendOrders and redirects to the overview with the new Send ids
    // flashed under SENDITEMS_FLASH_NAME.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    // form contains the file names already in request string
    Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).bindFromRequest(request);
    boolean extraLogs = Branding.getBranding().writePerformanceLogsForSending();
    // requestId only tags performance log lines. It comes from the request's hashCode.
    String requestId = String.valueOf(request.hashCode());
    if (extraLogs) {
      BLLoggerPlay.info("[Request " + requestId + "]: Start sending order files ...");
    }
    return CompletableFuture.supplyAsync(() -> {
      String bankOrderString = form.value().get().requestString;
      if ((bankOrderString == null) || bankOrderString.isEmpty()) {
        return (redirect(routes.Sent.index())).flashing("error",
                messages.at("sent.send.error.invalidparameter", bankOrderString));
      }
      // If checkForDoubleTransmission rejects the request string, a warning is shown and the
      // method returns before the try. So finishedBankOrder in the finally block runs only for
      // requests that passed this check.
      if (!BankOrder.checkForDoubleTransmission(bankOrderString)) {
        return (redirect(routes.Sent.index())).flashing("warning", messages.at("sent.send.error.double"));
      }
      // load stored bank orders from string
      List<BankOrderWithPayments> bankOrders;
      try {
        try {
          if (extraLogs) {
            BLLoggerPlay.info("[Request " + requestId + "]: ... start reading bank orders from request ...");
          }
          bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderString,
                  form.value().get().additionalInfos, form.value().get().useVop, messages.lang().toLocale());
          if (extraLogs) {
            BLLoggerPlay.info("[Request " + requestId + "]: ... finished reading bank orders from request ...");
          }
        }
        catch (KnownFormatException | DisplayFileException | IOException e) {
          return (redirect(routes.Sent.index())).flashing("HTMLerror",
                  messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
        }
        if ((bankOrders == null) || bankOrders.isEmpty()) {
          return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.printreport.notfound"));
        }
        // The password is decrypted as a char array and checked against the user's EBICS password.
        // A locked user is checked first. The open payments of all orders are unlocked, and the
        // user is redirected.
        char[] decryptedPassword = null;
        Form<SignOrdersForm> passwordResultForm;
        if (!form.hasErrors()) {
          decryptedPassword = form.get().decryptWithFallback("password");
          passwordResultForm = form.get().checkPassword(form, user,
                  PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
          // Locking is checked before any password error is shown.
          if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
            BLLoggerPlay.warning("User " + user.getName() + " was locked!");
            for (BankOrderWithPayments bo: bankOrders) {
              OpenPayment.unlockPayments(bo.getOpenPayments());
            }
            return (redirect(routes.Sent.index())).flashing("error", "login.locked.user");
          }
        }
        else {
          passwordResultForm = form;
        }
        // Password or binding errors show the signing page again with its flag set to true and the
        // same orders.
        if (passwordResultForm.hasErrors()) {
          return ok(signorder.render(passwordResultForm, bankOrders, Menu.Sent, true, null,
                  null, WebAuthnData.buildForSigning(user), csvMd5Hash, request, messages));
        }
        // everything is fine, try to send file
        try {
          Map<String,String> flashMap = new HashMap<>();
          // Setup.getIPAddress supplies the client address that is stored with each Send.
          // BankOrderResultHandler writes its messages into flashMap.
          Map<Send, Integer> sendOrders = sendOrders(bankOrders, decryptedPassword,
                  new BankOrderResultHandler(messages, flashMap), csvMd5Hash, Setup.getIPAddress(request), requestId);
          // ids joins every new Send id with commas, in the map's iteration order. Any
          // NOT_CONFIRMED send turns the result into a warning with the count. Otherwise the
          // success text is singular or plural. Example: 3 sends, 1 not confirmed gives the
          // warning with 1.
          int notConfirmed = 0;
          StringBuilder ids = new StringBuilder();
          for (Send i: sendOrders.keySet()) {
            if (!ids.isEmpty()) {
              ids.append(",");
            }
            ids.append(i.getId().toString());
            if (i.getState().equals(Send.State.NOT_CONFIRMED)) {
              notConfirmed++;
            }
          }
          flashMap.put(SENDITEMS_FLASH_NAME, ids.toString());
          // The not-confirmed warning replaces the success message.
          if (notConfirmed > 0) {
            flashMap.put("warning", messages.at("sent.send.error.not.confirmed", notConfirmed));
          }
          else if (sendOrders.size() == 1) {
            flashMap.put("success", messages.at("sent.send.sent"));
          }
          else {
            flashMap.put("success", MessageFormat.format(messages.at("sent.send.sent.multi"), sendOrders.size()));
          }
          return (redirect(routes.Sent.index())).flashing(flashMap);
        }
        catch (InvalidPasswordException e) {
          // A wrong password shows the signing page with a password error. The orders are not
          // marked as failed.
          return ok(signorder.render(form.withError("password", "general.passwordwrong"),
                  bankOrders, Menu.Sent, true, null,null, WebAuthnData.buildForSigning(user),
                  csvMd5Hash, request, messages));
        }
        catch (EbicsException | DisplayFileException | KnownFormatException | IOException
                | GeneralSecurityException e) {
          // On any other failure, handleSendFailed is called for every order in the list, and then
          // the signing page shows the localized error under HTMLerror.
          for (BankOrderWithPayments bankOrder: bankOrders) {
            bankOrder.getBankOrder().handleSendFailed();
          }
          Map<String, String> fMap = new HashMap<>();
          String error = messages.at("sent.send.error.failed", Utils.getLocalizedMessage(e, messages));
          Utils.addToFlash(fMap, "HTMLerror", error);
          return ok(signorder.render(form, bankOrders, Menu.Sent, true, fMap, null,
                  WebAuthnData.buildForSigning(user), csvMd5Hash, request, messages));
        }
      }
      finally {
        BankOrder.finishedBankOrder(bankOrderString);
        if (extraLogs) {
          BLLoggerPlay.info("[Request " + requestId + "]: ... finished sending order files.");
        }
      }
    }, executionContext.current());
  }

  /**
   * WebSocket for the payment signing process.
   *
   * @return the websocket
   */
  public WebSocket signPaymentsController() {
    // Each WebSocket connection gets its own BankOrderSignInfo.
    BankOrderSignInfo signInfo = new BankOrderSignInfo();
    // "COMMIT" marks it committed. Every other frame is parsed with the JVM's default locale. A
    // parse failure answers "ERROR", and every other frame answers an empty string.
    return WebSocket.Text.accept(request -> Flow.fromFunction((String message) -> {
      if ("COMMIT".equals(message)) {
        signInfo.committed();
      }
      else if (!signInfo.parseFromRequest(message, Locale.getDefault())) {
        return "ERROR";
      }
      return "";
    }).watchTermination((notUsed, stage) -> {
      // When the stream ends, normally or with an error, finished() runs on a delayed executor
      // five seconds later.
      stage.whenCompleteAsync((result, throwable) -> signInfo.finished(),
                              CompletableFuture.delayedExecutor(5000, TimeUnit.MILLISECONDS));
      return "";
    }));
  }

  /**
   * Downloads the data files of the given sent orders.
   *
   * @param idsString the orders to save
   */
  public CompletionStage<Result> save(Http.Request request, String idsString) {
    // Downloads stored order data files. When the branding hides saving, only a warning is shown.
    // With one id, each failed check returns at once. With several ids, orders that are missing,
    // refused, without a file or containing salary payments are skipped. One file is returned as
    // it is; several are zipped as sentFiles.zip.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
    return CompletableFuture.supplyAsync(() -> {
      // The branding check comes first, before any id is looked up.
      if (Branding.getBranding().hideSaveInSentFiles()) {
        return redirect(routes.Sent.index()).flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.youHaveNoPermissionForThisPage"));
      }
      // An empty list or a list with only null ids ends with "not found".
      if (ids.isEmpty() || ids.stream().allMatch(Objects::isNull)) {
        return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.printreport.notfound"));
      }
      List<Send> list = new ArrayList<>();
      // singleFile switches every check below between returning an error and skipping the id.
      boolean singleFile = ids.size() == 1;
      for (int id: ids) {
        Send send = DB.find(Send.class, id);
        if (send == null) {
          if (singleFile) {
            return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.printreport.notfound"));
          }
          else {
            continue;
          }
        }
        OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
        if (!permissionChecker.hasAccountPermissions(user, send)) {
          if (singleFile) {
            return (redirect(routes.Sent.index())).flashing("error", permissionChecker.getErrorMessage());
          }
          else {
            continue;
          }
        }
        SendOrderHandler handler = new SendOrderHandler(send);
        // The data file must exist, be a regular file and be non-empty.
        if ((handler.getDataFile() == null) || !handler.getDataFile().isFile() || (handler.getDataFile().length() == 0)) {
          if (singleFile) {
            return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.save.error.filemissing"));
          }
          else {
            continue;
          }
        }
        // check credit payments for salary and hidden payments
        boolean isCreditPmtType = (send.getPmtType() != null) && SepaApi.isCreditPmtType(send.getPmtType());
        // When the user may not see salaries, SEPA credit orders are decrypted and parsed into
        // payment handlers, and any salary payment blocks that order. A failure while parsing is
        // only logged, and the order is still offered.
        if (!Util.displaySalaries(user) && isCreditPmtType) {
          InputStream inputStream = null;
          try {
            inputStream = EncryptData.getInstance().openInputStream(new SendOrderHandler(send).getDataFile());
            List<? extends PaymentHandler<?>> handlers = PaymentHandler.getHandlers(inputStream,
                    send.getPmtType(), send.getBank().getCountryCode());
            boolean orderContainsSalaryPayment = false;
            for (PaymentHandler<?> payment: handlers) {
              if (payment.isSalaryPayment()) {
                if (singleFile) {
                  return (redirect(routes.Sent.index())).flashing("error",
                          BankingApiMessages.getString(messages.lang().locale(),
                                  "GeneralMessages.noPermissionToStoreSalaryPayments"));
                }
                else {
                  orderContainsSalaryPayment = true;
                }
              }
            }
            if (orderContainsSalaryPayment) {
              continue;
            }
          }
          catch (PaymentException | GeneralSecurityException | IOException e) {
            BLLoggerPlay.error("Failed to check, if order data contains salary payments!", e);
          }
          finally {
            SystemUtils.close(inputStream);
          }
        }
        list.add(send);
      }
      try {
        // Every id may have been skipped, which ends with "not found".
        if (list.isEmpty()) {
          return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.printreport.notfound"));
        }
        else if (list.size() == 1) {
          SendOrderHandler handler = new SendOrderHandler(list.getFirst());
          return GeneralUtils.supplyWorkspaceFile(handler.getDataFile(), false, false).as("binary/octet-stream")
                  .withHeader("Content-Disposition",
                          GeneralUtils.getFilenameAsHtmlAttachement(handler.getDataFile().getName()));
        }
        else {
          // For the zip, each file comes from the Send's workspace file, while the single-file
          // branch uses SendOrderHandler.getDataFile().
          List<File> filesToSave = list.stream().map(s -> WorkspaceFileSystem.getFile(s.getFile()))
                  .collect(Collectors.toList());
          return GeneralUtils.supplyZipFile(filesToSave, false, false).as("application/zip")
                  .withHeader("Content-Disposition",
                          GeneralUtils.getFilenameAsHtmlAttachement("sentFiles.zip"));
        }
      }
      catch (GeneralSecurityException | IOException e) {
        BLLoggerPlay.error("Failed to create download to send order!", e);
        return (redirect(routes.Sent.index())).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
      }
    }, executionContext.current());
  }

  /**
   * Exports the sent orders overview as CSV file.
   */
  public CompletionStage<Result> exportOverview(Http.Request request) {
    // Exports overview rows as CSV built in memory.
    Messages messages = messagesApi.preferred(request);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    return CompletableFuture.supplyAsync(() -> {
      String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
      List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
      List<Send> toExport = new ArrayList<>();
      // Without ids, every row matching the stored sort, filter and tenant is exported, with no
      // paging.
      if (idsList.isEmpty()) {
        Sorting sorting = Sorting.getSorting(user, Sorting.Table.SEND);
        // A stored column of null falls back to 1. sendQuery has no case 1, so the default branch
        // orders by sent date.
        int sort = (sorting.getSortingColumn() == null) ? 1 : sorting.getSortingColumn();
        boolean asc = sorting.isSortAscending();
        SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.SEND);
        Tenant tenant = sortingHandler.getTenant();
        toExport.addAll(sendQuery(user, sort, asc, SendFilter.getFilter(user), tenant).findList());
      }
      else if (ids.length() == 1) {
        // An ids text of length 1 is looked up directly. The Send must exist and the user must
        // have a bank user for its bank.
        Send send = DB.find(Send.class, idsList.getFirst());
        if ((send == null) || (BankUser.findBankUser(send.getBank(), user) == null)) {
          return (redirect(routes.Sent.index())).flashing("error", messages.at("sent.export.notfound"));
        }
        toExport.add(send);
      }
      else {
        // Other id lists are limited to the user's banks. A user without banks gets only Sends
        // that have no bank, and one bank uses eq instead of in.
        List<BankSettings> banks = BankSettings.findBanksForUser(user);
        ExpressionList<Send> expressionList = DB.find(Send.class).where().in("id", idsList);
        if ((banks == null) || banks.isEmpty()) {
          expressionList.isNull("bank");
        }
        else if (banks.size() == 1) {
          expressionList.eq("bank", banks.getFirst());
        }
        else {
          expressionList.in("bank", banks);
        }
        toExport.addAll(expressionList.findList());
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        // The CSV state column label depends on whether the branding's state label key is exactly
        // GeneralMessages.state.
        boolean useSentStateLabel = Branding.getBranding().getSignedPaymentStateLabel().equals("GeneralMessages.state");
        new SentTableCsvExport(messages.lang().locale(), useSentStateLabel).write(baos, toExport);
      }
      catch (IOException e) {
        BLLoggerPlay.error("Failed to generated CSV overview of send orders!", e);
        return (redirect(routes.Sent.index())).flashing("HTMLerror", messages.at("sent.export.failed", Utils.getLocalizedMessage(e, messages)));
      }
      // The file is named after the localized overview title plus ".csv" and sent as
      // text/comma-separated-values.
      return ok(baos.toByteArray()).as("text/comma-separated-values")
              .withHeader("Content-Disposition",
                      GeneralUtils.getFilenameAsHtmlAttachement(messages.at("sent.title") + ".csv"));
    }, executionContext.current());
  }

  /**
   * Builds the base query for the user's Sends and orders it by the given column index.
   */
  private Query<Send> sendQuery(User user, int sort, boolean asc, SendFilter filter, Tenant tenant) {
    // findSendByUser gets the negation of Util.sendSalaries for this user.
    Query<Send> query = Send.findSendByUser(user, !Util.sendSalaries(user));
    if (tenant != null) {
      query = query.where().eq("bank.tenant", tenant).query();
    }
    // The stored filter applies only when it is active and not empty for SENT_FILES. Ebean's
    // where(expression) adds to this query in place.
    if (filter.isSendActive() && !filter.isEmpty(SendFilter.SendFilterType.SENT_FILES)) {
      //noinspection ResultOfMethodCallIgnored
      query.where(filter.getSendExpression());
    }
    // Column mapping: 0 orders by bank, then payment type, order type, file type and order number.
    // 2 is state, 3 amount, 4 file size, 5 tenant and 6 sender. Any other value, 1 included,
    // orders by sent date. asc sets the direction of every key.
    switch (sort) {
      case 0:
        if (asc) {
          query = query.order("bank asc,pmtType asc,orderType asc,fileType asc,orderNumber asc");
        }
        else {
          query = query.order("bank desc,pmtType desc,orderType desc,fileType desc,orderNumber desc");
        }
        break;
      case 2:
        if (asc) {
          query = query.order("state asc");
        }
        else {
          query = query.order("state desc");
        }
        break;
      case 3:
        if (asc) {
          query = query.order("amount asc");
        }
        else {
          query = query.order("amount desc");
        }
        break;
      case 4:
        if (asc) {
          query = query.order("file.size asc");
        }
        else {
          query = query.order("file.size desc");
        }
        break;
      case 5:
        if (asc) {
          query = query.order("bank.tenant asc");
        }
        else {
          query = query.order("bank.tenant desc");
        }
        break;
      case 6:
        if (asc) {
          query = query.order("sender asc");
        }
        else {
          query = query.order("sender desc");
        }
        break;
      // The default case also covers unknown indexes, so a stale stored column still gives a valid
      // order.
      default:
        if (asc) {
          query = query.order("sent asc");
        }
        else {
          query = query.order("sent desc");
        }
    }
    return query;
  }

  /**
   * Displays the "prepare callback orders" view for the selected sent payments or signed payments.
   *
   * @param contextString the context type of the selected items (sent or signed)
   */
  public Result prepareCallbackOrders(Http.Request request, String contextString) {
    // First step of recalling SEPA orders, either single signed payments or whole sent orders,
    // chosen by contextString. Each item must pass, in order, the permission check, the
    // callback-allowed state, the SEPA callback permission and the file checks. A failing item
    // adds a warning and is skipped. Remaining items are checked for earlier recalls, and then the
    // callback form is shown.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    PaymentContextType context = PaymentContextType.valueOf(contextString);
    boolean isSignedPaymentContext = PaymentContextType.SIGNED_PAYMENT.equals(context);
    // The signed-payment context returns to SignedPayments.index(true). The sent context returns
    // to this overview.
    Call redirectTo = isSignedPaymentContext ? routes.SignedPayments.index(true) : routes.Sent.index();
    String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
    List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
    Map<String, String> flashMap = new HashMap<>();
    if (idsList.isEmpty()) {
      return (redirect(redirectTo)).flashing("error", messages.at("notFound.title"));
    }
    // ALLOW_CALLBACK_FOR_ALL_STATES is the same preference that loadJsParameters sends to the
    // script. Here it is passed to isCallbackAllowed.
    boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
            .getBoolean(PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
    // handle callbacks for signed payments
    if (isSignedPaymentContext) {
      PrepareCallbackForm callbackForm = new PrepareCallbackForm();
      List<SignedPayment> selectedSignedPayments = DB.find(SignedPayment.class).where()
              .in("id", idsList).findList();
      List<Integer> selectedSignedPaymentIds = selectedSignedPayments.stream()
              .map(SignedPayment::getId)
              .toList();
      // Every requested id that was not found adds its own warning naming the id.
      for (Integer signedPaymentId: idsList) {
        if (!selectedSignedPaymentIds.contains(signedPaymentId)) {
          Utils.addToFlash(flashMap, "warning", messages.at("notFound.title") +
                  " (SignedPayment " + signedPaymentId + ")");
        }
      }
      List<SignedPayment> signedPaymentsToRecall = new ArrayList<>();
      String bicWarning = null;
      for (SignedPayment payment: selectedSignedPayments) {
        Send send = payment.getSend();
        // check permission
        OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
        // A new checker is created for each payment, so each refusal text comes from that
        // payment's check.
        if (!permissionChecker.hasAccountPermissions(user, send)) {
          Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
          continue;
        }
        // check, if callback is allowed
        if (!SepaCallbackApi.isCallbackAllowed(allowAllStates, send)) {
          Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.cannotRecall",
                  PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
                          send.getOrderNumber(), messages),
                  BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition")));
          continue;
        }
        // check SEPA callback permission
        String permissionError;
        // checkSepaCallbackPermission returns a reason text, or null when the recall is allowed.
        if ((permissionError = SepaCallbackApi.checkSepaCallbackPermission(user, send, messages.lang().locale())) != null) {
          Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(),
                  "GeneralMessages.callbackOrders.cannotRecall", PaymentUtils.getOrderDescription(send.getBank(),
                          send.getOrderType(), send.getFileTypeOrBTF(), send.getOrderNumber(), messages),
                  permissionError));
          continue;
        }
        // check, if originator BIC and salary payments are ok
        try {
          File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
          boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
          EncryptData encryptData = EncryptData.getInstance();
          BLLogger logger = BLLoggerPlay.getLogger();
          // The payments map is built for just this payment, and only its first logical file is
          // used.
          Map<SEPALogicalFile, List<SEPAPaymentData>> paymentsMap = SepaCallbackApi.getPaymentsMap(sepaFile,
                  isCreditFile, encryptData, Collections.singletonList(payment), logger);
          SEPALogicalFile logicalFile = paymentsMap.keySet().iterator().next();
          List<SEPAPaymentData> payments = paymentsMap.get(logicalFile);
          // Salary rights are checked unless the selection holds more than one payment and covers
          // the whole logical file. That is the same rule createSepaCallbackOrders uses to recall
          // the full file instead.
          if ((payments.size() <= 1) || (payments.size() != logicalFile.getTransactions().size())) {
            SepaCallbackApi.checkForSalaryPayments(Util.displaySalaries(user),
                    Collections.singletonList(payment), logger);
          }
          // A missing originator BIC adds an entry for this payment to the form. The entry is the
          // BIC of the payment's account when known, otherwise an empty string. Only the last
          // message is kept and shown once after the loop.
          String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, messages.lang().locale());
          if (bicMessage != null) {
            bicWarning = bicMessage;
            String presetBic = "";
            // preset the BIC of the payment's account, if available
            if (payment.getAccount() != null && payment.getAccount().getBic() != null) {
              presetBic = payment.getAccount().getBic();
            }
            callbackForm.bicForSignedPayment.put(payment.getId(), presetBic);
          }
        }
        catch (Exception e) {
          // A SepaCallbackException supplies its own localized text. Other exceptions use their
          // localized message when it is non-empty and switch the flash to HTMLwarning, with the
          // description and reason escaped. Otherwise the generic recall condition text is used.
          String flashKey = "warning";
          String errorDescription = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition");
          if (e instanceof SepaCallbackException sce) {
            errorDescription = sce.getMessage(messages.lang().locale(), false);
          }
          else {
            String localizedMessage = Utils.getLocalizedMessage(e, messages);
            if ((localizedMessage != null) && !localizedMessage.isEmpty()) {
              errorDescription = localizedMessage;
              flashKey = "HTMLwarning";
            }
          }
          String flashMsg = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.cannotRecall",
                  Utils.escapeNullsafe(PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
                          send.getOrderNumber(), messages)),
                  Utils.escapeNullsafe(errorDescription));
          Utils.addToFlash(flashMap, flashKey, flashMsg);
          continue;
        }
        // everything ok this payment, callback can be created
        signedPaymentsToRecall.add(payment);
      }
      // The BIC warning is added once, whichever payments needed it.
      if (bicWarning != null) {
        // add warning that the user needs to enter a BIC
        Utils.addToFlash(flashMap, "warning", bicWarning);
      }
      // If nothing can be recalled, an error with count 0 is flashed and the user is sent back.
      if (signedPaymentsToRecall.isEmpty()) {
        Utils.addToFlash(flashMap, "error", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.callbackOrders.created", 0));
        return redirect(redirectTo).flashing(flashMap);
      }
      for (SignedPayment payment: signedPaymentsToRecall) {
        // check, if a payment was already recalled
        Send send = payment.getSend();
        // Each payment is checked on its own for an earlier recall. A hit only adds a warning.
        String message = SepaCallbackApi.checkForDoubleCallback(send, Collections.singletonList(payment),
                messages.lang().locale());
        if (message != null) { // means, a double recall was made
          Utils.addToFlash(flashMap, "warning", PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(),
                  send.getFileTypeOrBTF(), send.getOrderNumber(), messages) + ": " + message);
        }
      }
      // exit, if we have error messages already
      if (Utils.hasErrorFlash(flashMap)) {
        return redirect(redirectTo).flashing(flashMap);
      }
      // show form for entry of callback data
      callbackForm.paymentContextTypeName = contextString;
      // Only error entries stop the flow. Warnings go on to the form, which holds the recallable
      // ids joined with commas and a null sent-item list.
      callbackForm.sentItemIds = null;
      callbackForm.signedPaymentIds = signedPaymentsToRecall.stream()
              .map(SignedPayment::getId)
              .map(Object::toString)
              .collect(Collectors.joining(","));
      Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).fill(callbackForm);
      return ok(preparecallback.render(form, null, signedPaymentsToRecall, context,
              flashMap, request, messagesApi.preferred(request)));
    }
    // handle callbacks for sent payments
    else {
      // Same steps for whole Sends. One permission checker serves every order. The BIC check reads
      // the whole logical file, and affected Sends get an empty BIC entry with no preset.
      PrepareCallbackForm callbackForm = new PrepareCallbackForm();
      List<Send> selectedSentOrders = DB.find(Send.class).where().in("id", idsList).findList();
      List<Integer> selectedSentIds = selectedSentOrders.stream()
              .map(Send::getId)
              .toList();
      for (Integer sentId: idsList) {
        if (!selectedSentIds.contains(sentId)) {
          Utils.addToFlash(flashMap, "warning", messages.at("notFound.title") +
                  " (Send " + sentId + ")");
        }
      }
      List<Send> sentOrdersToRecall = new ArrayList<>();
      String bicWarning = null;
      // The checker is shared, so getErrorMessage reflects the order just checked.
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      for (Send send: selectedSentOrders) {
        // check permission
        if (!permissionChecker.hasAccountPermissions(user, send)) {
          Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
          continue;
        }
        // check, if callback is allowed
        if (!SepaCallbackApi.isCallbackAllowed(allowAllStates, send)) {
          Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.cannotRecall",
                  PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
                          send.getOrderNumber(), messages),
                  BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition")));
          continue;
        }
        // check SEPA callback permission
        String permissionError;
        if ((permissionError = SepaCallbackApi.checkSepaCallbackPermission(user, send, messages.lang().locale())) != null) {
          Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(),
                  "GeneralMessages.callbackOrders.cannotRecall", PaymentUtils.getOrderDescription(send.getBank(),
                          send.getOrderType(), send.getFileTypeOrBTF(), send.getOrderNumber(), messages),
                  permissionError));
          continue;
        }
        // check, if originator BIC is ok
        try {
          File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
          boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
          EncryptData encryptData = EncryptData.getInstance();
          BLLogger logger = BLLoggerPlay.getLogger();
          // getLogicalFile reads the whole file without any payment selection.
          SEPALogicalFile logicalFile = SepaCallbackApi.getLogicalFile(sepaFile, isCreditFile, encryptData, logger);
          String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, messages.lang().locale());
          if (bicMessage != null) {
            bicWarning = bicMessage;
            // An empty string tells the callback form that this Send needs a BIC entered.
            callbackForm.bicForSentItem.put(send.getId(), "");
          }
        }
        catch (Exception e) {
          String flashKey = "warning";
          String errorDescription = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition");
          if (e instanceof SepaCallbackException sce) {
            errorDescription = sce.getMessage(messages.lang().locale(), false);
          }
          else {
            String localizedMessage = Utils.getLocalizedMessage(e, messages);
            if ((localizedMessage != null) && !localizedMessage.isEmpty()) {
              errorDescription = localizedMessage;
              flashKey = "HTMLwarning";
            }
          }
          String flashMsg = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.cannotRecall",
                  Utils.escapeNullsafe(PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
                          send.getOrderNumber(), messages)),
                  Utils.escapeNullsafe(errorDescription));
          Utils.addToFlash(flashMap, flashKey, flashMsg);
          continue;
        }
        // everything ok this payment, callback can be created
        sentOrdersToRecall.add(send);
      }
      if (bicWarning != null) {
        // add warning that the user needs to enter a BIC
        Utils.addToFlash(flashMap, "warning", bicWarning);
      }
      if (sentOrdersToRecall.isEmpty()) {
        Utils.addToFlash(flashMap, "error", BankingApiMessages.getString(messages.lang().locale(),
                "GeneralMessages.callbackOrders.created", 0));
        return redirect(redirectTo).flashing(flashMap);
      }
      // The double-recall check runs with null payments, so it looks at the Send as a whole.
      for (Send send: sentOrdersToRecall) {
        String message = SepaCallbackApi.checkForDoubleCallback(send, null, messages.lang().locale());
        if (message != null) { // means, a double recall was made
          Utils.addToFlash(flashMap, "warning", PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(),
                  send.getFileTypeOrBTF(), send.getOrderNumber(), messages) + ": " + message);
        }
      }
      // exit, if we have error messages already
      if (Utils.hasErrorFlash(flashMap)) {
        return redirect(redirectTo).flashing(flashMap);
      }
      // show form for entry of callback data
      callbackForm.paymentContextTypeName = contextString;
      callbackForm.signedPaymentIds = null;
      callbackForm.sentItemIds = sentOrdersToRecall.stream()
              .map(Send::getId)
              .map(Object::toString)
              .collect(Collectors.joining(","));
      Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).fill(callbackForm);
      return ok(preparecallback.render(form, sentOrdersToRecall, null, context,
              flashMap, request, messagesApi.preferred(request)));
    }
  }

  /**
   * Creates a SEPA callback order for the selected sent payments or signed payments / SEPA order files.
   */
  public Result callbackOrders(Http.Request request) {
    // Builds the recall orders from the submitted callback form and shows the signing page. The
    // reason code comes from CallbackReasonCode.valueOf of the posted text. Per-Send failures add
    // HTMLerror flashes. If no order was created, the user is redirected back with the flashes.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).bindFromRequest(request);
    PaymentContextType context = PaymentContextType.valueOf(form.get().paymentContextTypeName);
    String callbackReason = form.get().callbackReason;
    Map<Integer, String> bicsForSignedPayments = form.get().bicForSignedPayment;
    Map<Integer, String> bicsForSentItems = form.get().bicForSentItem;
    // The further-information text is passed as given to every recall order.
    SEPACallbackGenerator.CallbackReasonCode callbackReasonCode = SEPACallbackGenerator.CallbackReasonCode.valueOf(callbackReason);
    String callbackAdditionalInfos = form.get().furtherInformation;
    // handle callbacks for signed payments
    boolean isSignedPaymentContext = PaymentContextType.SIGNED_PAYMENT.equals(context);
    Call redirectTo = isSignedPaymentContext ? routes.SignedPayments.index(false) : routes.Sent.index();
    if (isSignedPaymentContext) {
      // Signed payments are grouped by their Send, so one createSepaCallbackOrders call covers all
      // selected payments of that Send.
      List<Integer> signedPaymentsIdsList = GeneralUtils.getSelectionIds(form.get().signedPaymentIds);
      List<SignedPayment> signedPaymentsToRecall = DB.find(SignedPayment.class).where()
              .in("id", signedPaymentsIdsList).findList();
      Map<String, String> flashMap = new HashMap<>();
      Map<Send, List<SignedPayment>> signedPaymentsBySendItem = new HashMap<>();
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      for (SignedPayment signedPayment: signedPaymentsToRecall) {
        Send send = signedPayment.getSend();
        // check permission
        if (!permissionChecker.hasAccountPermissions(user, send)) {
          Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
          continue;
        }
        // Send is the HashMap key, so payments share a group when their Send objects are equal.
        if (signedPaymentsBySendItem.containsKey(send)) {
          signedPaymentsBySendItem.get(send).add(signedPayment);
          continue;
        }
        List<SignedPayment> signedPayments = new ArrayList<>();
        signedPayments.add(signedPayment);
        signedPaymentsBySendItem.put(send, signedPayments);
      }
      List<BankOrder> callbackOrdersToSign = new ArrayList<>();
      for (Send sendOrder: signedPaymentsBySendItem.keySet()) {
        List<SignedPayment> signedPayments = signedPaymentsBySendItem.get(sendOrder);
        // check, if a manual BIC was entered for this send order
        String manualBic = bicsForSignedPayments.getOrDefault(signedPayments.getFirst().getId(), null);
        try {
          callbackOrdersToSign.addAll(createSepaCallbackOrders(user, sendOrder, signedPayments, callbackReasonCode,
                  callbackAdditionalInfos, manualBic, messages.lang().locale()));
        }
        catch (Exception e) {
          String errorMsg = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.error",
                  Utils.escapeNullsafe(PaymentUtils.getOrderDescription(sendOrder.getBank(), sendOrder.getOrderType(),
                          sendOrder.getFileTypeOrBTF(), sendOrder.getOrderNumber(), messages)));
          String localizedMessage = Utils.getLocalizedMessage(e, messages);
          if ((localizedMessage != null) && !localizedMessage.isEmpty()) {
            errorMsg += " " + localizedMessage;
          }
          Utils.addToFlash(flashMap, "HTMLerror", errorMsg);
        }
      }
      // no SCT to recall created, return to redirect target view
      if (callbackOrdersToSign.isEmpty()) {
        // With no orders, the flash holds only warnings and errors.
        return redirect(redirectTo).flashing(flashMap);
      }
      // construct list of BankOrders with payments
      List<BankOrderWithPayments> ordersList = new ArrayList<>();
      for (BankOrder order: callbackOrdersToSign) {
        // Recall orders carry empty payment lists, not null, so sendOrders stores them as plain
        // files.
        ordersList.add(new BankOrderWithPayments(order, new ArrayList<>()));
      }
      ordersList = BankOrderWithPayments.sortByPmtType(ordersList);
      Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class)
              .fill(SignOrdersForm.fillForm(user, ordersList));
      return (ok(signorder.render(signOrdersForm, ordersList, Menu.Sent,
              false, flashMap, null, WebAuthnData.buildForSigning(user), null, request, messages)));
    }
    // handle callbacks for sent payments
    else {
      // Sent items are recalled one Send per call, with null payments and the BIC keyed by the
      // Send's id.
      List<Integer> sentItemIdsList = GeneralUtils.getSelectionIds(form.get().sentItemIds);
      List<Send> ordersToRecall = DB.find(Send.class).where()
              .in("id", sentItemIdsList).findList();
      Map<String, String> flashMap = new HashMap<>();
      List<BankOrder> callbackOrdersToSign = new ArrayList<>();
      OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
      for (Send send: ordersToRecall) {
        // check permission
        if (!permissionChecker.hasAccountPermissions(user, send)) {
          Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
          continue;
        }
        // check, if a manual BIC was entered for this send order
        String manualBic = bicsForSentItems.getOrDefault(send.getId(), null);
        // Failures are handled per Send, as in the signed branch.
        try {
          callbackOrdersToSign.addAll(createSepaCallbackOrders(user, send, null, callbackReasonCode,
                  callbackAdditionalInfos, manualBic, messages.lang().locale()));
        }
        catch (Exception e) {
          String errorMsg = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.error",
                  Utils.escapeNullsafe(PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(),
                          send.getFileTypeOrBTF(), send.getOrderNumber(), messages)));
          String localizedMessage = Utils.getLocalizedMessage(e, messages);
          if ((localizedMessage != null) && !localizedMessage.isEmpty()) {
            errorMsg += " " + localizedMessage;
          }
          Utils.addToFlash(flashMap, "HTMLerror", errorMsg);
        }
      }
      // no SCT to recall created, return to redirect target view
      if (callbackOrdersToSign.isEmpty()) {
        return redirect(redirectTo).flashing(flashMap);
      }
      // construct list of BankOrders with payments
      List<BankOrderWithPayments> ordersList = new ArrayList<>();
      for (BankOrder order: callbackOrdersToSign) {
        ordersList.add(new BankOrderWithPayments(order, new ArrayList<>()));
      }
      ordersList = BankOrderWithPayments.sortByPmtType(ordersList);
      Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class)
              .fill(SignOrdersForm.fillForm(user, ordersList));
      return (ok(signorder.render(signOrdersForm, ordersList, Menu.Sent,
              false, flashMap, null, WebAuthnData.buildForSigning(user), null, request, messages)));
    }
  }

  /**
   * Creates SEPA callback orders.
   *
   * @param user the user
   * @param send the send order item
   * @param signedPayments the selected payments for this send order item, may be null to select everything from the send order
   * @param callbackReason the callback reason
   * @param callbackAdditionalInfo additional callback information
   * @param manualBic manually entered BIC for the originator, may be null
   * @param locale the user locale
   * @return the list of BankOrder objects
   */
  private List<BankOrder> createSepaCallbackOrders(User user, Send send,
                                                   List<SignedPayment> signedPayments,
                                                   SEPACallbackGenerator.CallbackReasonCode callbackReason,
                                                   String callbackAdditionalInfo, String manualBic, Locale locale)
          throws InvalidPasswordException, IOException, SepaCallbackException,
          DisplayFileException, KnownFormatException, SAXException {
    // Reads the Send's stored SEPA file and turns the selection into recall orders. Credit or
    // debit is decided from the original send type.
    EncryptData encryptData = EncryptData.getInstance();
    BLLogger logger = BLLoggerPlay.getLogger();
    SEPALogicalFile logicalFile;
    List<SEPAPaymentData> payments = null;
    File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
    boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
    // With selected payments, the logical file holding them is read. If more than one payment is
    // selected and they are all of its transactions, payments becomes null, so the whole file is
    // recalled. Example: 3 of 3 recalls the file, while 2 of 3 or 1 of 1 recall just those
    // payments after a salary check.
    if ((signedPayments != null) && !signedPayments.isEmpty()) {
      Map<SEPALogicalFile, List<SEPAPaymentData>> paymentsMap = SepaCallbackApi.getPaymentsMap(sepaFile,
              isCreditFile, encryptData, signedPayments, logger);
      logicalFile = paymentsMap.keySet().iterator().next();
      // recall the whole logical file, if all of its payments are selected
      payments = paymentsMap.get(logicalFile);
      if ((payments.size() > 1) && (payments.size() == logicalFile.getTransactions().size())) {
        payments = null;
      }
      else {
        SepaCallbackApi.checkForSalaryPayments(Util.displaySalaries(user), signedPayments, logger);
      }
    }
    else {
      logicalFile = SepaCallbackApi.getLogicalFile(sepaFile, isCreditFile, encryptData, logger);
    }
    // Without a manual BIC, a missing originator BIC aborts with a SepaCallbackException that
    // carries the message.
    if (manualBic == null) {
      String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, locale);
      if (bicMessage != null) {
        throw new SepaCallbackException(new Exception(bicMessage));
      }
    }
    BankSettings bank = send.getBank();
    BankUser bankUser = BankUser.findBankUser(bank, user);
    // The callback builds each new BankOrder for the user's bank user at the Send's bank. It
    // passes the recalled Send and the selected payments and hashes the new order file. A
    // NoSuchAlgorithmException is rethrown unchecked.
    BankOrderCallback<BankOrder> bankOrderCallback = (bankSettings, pmtType, orderType, orderFile, orderDataSize) -> {
      try {
        return new BankOrder(bankUser, pmtType, orderFile, orderDataSize, send, signedPayments,
                SystemUtils.calculateMD5Hash(orderFile), locale);
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    };
    // createBankOrders gets null payments for a whole-file recall and the manual BIC, which may be
    // null.
    return SepaCallbackApi.createBankOrders(bankUser, bankOrderCallback, callbackReason,
            callbackAdditionalInfo, logicalFile, payments, manualBic);
  }

  /**
   * Finds the matching send item for the given EDS order.
   */
  public Result findForEdsOrder(Http.Request request, int dsOrderDetailsId) {
    // Finds the Send that matches a DS order. A missing DS order returns to the DS history list.
    Messages messages = messagesApi.preferred(request);
    DsOrderDetails order = DB.find(DsOrderDetails.class, dsOrderDetailsId);
    if (order == null) {
      return (redirect(routes.DesHistory.index(false)))
              .flashing("error", messages.at("deshistory.notfound"));
    }
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
    // signed picks which DS history list or detail view to return to.
    boolean signed = order.getType() == DsOrderDetails.Type.SIGNED;
    if (!permissionChecker.hasAccountPermissions(user, order)) {
      return (redirect(routes.DesHistory.index(signed)))
              .flashing("error", permissionChecker.getErrorMessage());
    }
    BankSettings bank = order.getBank();
    Timestamp submissionDate = order.getSubmissionDate();
    String orderOrFileType = order.getFileType();
    String orderId = order.getOrderId();
    // Matching uses bank, file type, order id and submission date. Zero or several matches return
    // to the DS detail page with an error.
    List<Send> sendItems = Send.findByOrderDetails(bank, orderOrFileType, orderId, submissionDate);
    if (sendItems.isEmpty()) {
      return (redirect(routes.DesHistory.details(signed, dsOrderDetailsId)))
              .flashing("error", messages.at("deshistory.sent.notfound"));
    }
    else if (sendItems.size() > 1) {
      return (redirect(routes.DesHistory.details(signed, dsOrderDetailsId)))
              .flashing("error", messages.at("deshistory.sent.notunique"));
    }
    Send sendItem = sendItems.getFirst();
    Map<String, String> flashMap = new HashMap<>();
    try {
      // On a unique match, details are copied from the Send to the DS order. An IOException only
      // adds a warning, and the user still goes to the Send's detail page.
      LocalDSUtil.copyDetailsFromSendItem(sendItem, order);
    } catch (IOException e) {
      BLLoggerPlay.error("Failed to transfer the payment details from the sent order to the EDS order: " +
              e.getMessage());
      Utils.addToFlash(flashMap, "warning", messages.at("deshistory.sent.couldNotTransferDataFile"));
    }
    return (redirect(routes.Sent.orderDetails(sendItem.getId())))
            .flashing(flashMap);
  }

  /**
   * Uploads a file chunk.
   */
  public Result uploadChunk(Http.Request request) {
    // Takes one chunk of a chunked upload and appends it to a per-user file in the temp directory.
    // A missing user gets 400.
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    if (user == null) {
      return badRequest().flashing("error", "general.upload.error.insecure");
    }
    Http.MultipartFormData<play.libs.Files.TemporaryFile> data = request.body().asMultipartFormData();
    Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> filePart = data.getFile("file");
    // The upload name must pass checkUploadFile before anything is written.
    if (!GeneralUtils.checkUploadFile(filePart.getFilename())) {
      return badRequest().flashing("error", "general.upload.error.insecure");
    }
    // asFormUrlEncoded on the multipart data gives its non-file fields, such as dzuuid.
    Map<String, String[]> parameter = data.asFormUrlEncoded();
    String dzuuid;
    // Chunks of one upload share dzuuid and so reach the same file. A random UUID gives a lone
    // chunk its own file.
    if (parameter.get("dzuuid") != null) {
      dzuuid = parameter.get("dzuuid")[0];
    }
    else {
      // fallback to unique id when dropzone uuid did not work
      dzuuid = UUID.randomUUID().toString();
    }
    File file = null;
    try {
      File folder = new File(Util.getTempDir(), "minuupload" + user.getId());
      if (!folder.isDirectory()) {
        //noinspection ResultOfMethodCallIgnored
        folder.mkdir();
      }
      // keep only the name part, so the chunk stays inside the upload folder
      file = new File(folder, new File(dzuuid + ".tmp").getName());
      // The stream opens in append mode, so chunks are joined in the order they arrive.
      FileOutputStream out = new FileOutputStream(file, true);
      FileInputStream in = new FileInputStream(filePart.getRef().path().toFile());
      Streams.copy(in, out);
      return ok();
    }
    catch (IOException io) {
      BLLoggerPlay.error("Failed to store uploaded file in " + (file == null ? "null" : file.getAbsolutePath()), io);
      // A write failure answers 404 after logging.
      return notFound();
    }
  }

  /**
   * Starts sending for files completed by the chunk upload. The form is preset to SEPA_FILE, each
   * id is resolved to a workspace file, and sendFiles runs asynchronously with the workspace file
   * names as original names.
   */
  public CompletionStage<Result> uploadDoneNowSign(Http.Request request, String databaseIds) {
    List<Integer> ids = GeneralUtils.getSelectionIds(databaseIds);
    SendFileForm sendFileForm = new SendFileForm();
    sendFileForm.sendFileType = "SEPA_FILE";
    Form<SendFileForm> form = formFactory.form(SendFileForm.class).fill(sendFileForm);
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    List<String> originalFileNames = new ArrayList<>();
    List<File> files = new ArrayList<>();
    // Any failing id rejects the whole request before anything is sent.
    for (Integer i: ids) {
      WorkspaceFile workspaceFile = DB.find(WorkspaceFile.class, i);
      // only the user's own uploads
      if (workspaceFile == null || workspaceFile.getPrefix() != WorkspaceFile.Prefix.TEMPORARY_FILE
              || !user.getId().equals(workspaceFile.getUserId())) {
        return CompletableFuture.completedFuture(redirect(routes.Sent.index()).flashing("error",
                messages.at("sent.send.error.invalidparameter", databaseIds)));
      }
      // getFile maps the workspace entry to the file on disk that uploadDone registered.
      File f = WorkspaceFileSystem.getFile(workspaceFile);
      files.add(f);
      originalFileNames.add(f.getName());
    }
    return CompletableFuture.supplyAsync(() -> sendFiles(request, messages, form, user, files, originalFileNames),
            executionContext.current());
  }

  /**
   * Finishes a chunked upload. The assembled file is renamed to the last path part of filename in
   * the same folder and registered as a TEMPORARY_FILE workspace file, and its id is returned as
   * text. uploadDoneNowSign accepts these ids. If no assembled file exists, the answer is 404.
   */
  public Result uploadDone(Http.Request request, String dzuuid, String filename) {
    User user = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME));
    if (user == null) {
      return badRequest().flashing("error", "general.upload.error.insecure");
    }
    File folder = new File(Util.getTempDir(), "minuupload" + user.getId());
    // keep only the name parts, so the files stay inside the upload folder
    File file = new File(folder, new File(dzuuid + ".tmp").getName());
    if (file.isFile()) {
      // A rename failure is rethrown unchecked.
      File target = new File(folder, new File(filename).getName());
      try {
        SystemUtils.renameFile(file, target);
      } catch (IOException io) {
        throw new RuntimeException(io);
      }
      // The workspace entry records the renamed file's length and the user.
      WorkspaceFile wf = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.TEMPORARY_FILE, target,
              target.length(), user, null);
      return ok(String.valueOf(wf.getId()));
    }
    return notFound();
  }

  //
  // Helper methods
  //

  /**
   * Sets static parameters for JavaScript.
   */
  public static String loadJsParameters(Messages messages) {
    // Upload page script data, using the same Base64 JSON scheme as the other loaders.
    ObjectNode resultJson = Json.newObject();
    resultJson.put("uploadMessage", messages.at("folders.upload.message"));
    resultJson.put("uploadLink", routes.Sent.uploadChunk().toString());
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
  }

  /**
   * Rejects the bank orders on check errors; known format problems only add a warning.
   */
  private static final class RejectingBankOrderCheckHandler<T> implements BankOrderCheckHandler {

    /**
     * flashMap is the caller's map, so warnings added here appear in the caller's flash.
     */
    private final Messages messages;
    private final Map<String,String> flashMap;
    private Form<T> form;
    /**
     * form is replaced rather than changed, because Play's Form.withGlobalError returns a new
     * Form, so callers must read errors back through getForm. hasError starts false and, once set,
     * is never cleared.
     */
    private boolean hasError;

    /**
     * The handler starts without errors. The form it gets is the base onto which later errors are
     * added.
     */
    public RejectingBankOrderCheckHandler(Form<T> form, Map<String,String> flashMap, Messages messages) {
      this.form = form;
      this.messages = messages;
      this.flashMap = flashMap;
    }

    /**
     * Each check callback adds one global error and sets hasError, which callers use to stop or to
     * collect errors.
     */
    @Override
    public void unknownOriginatorAccount(String account) {
      form = form.withGlobalError(messages.at("sent.send.error.unknownoriginatoraccount", account));
      hasError = true;
    }

    @Override
    public void invalidBankConnection(String account) {
      form = form.withGlobalError(messages.at("sent.send.error.invalidrecipientaccount", account));
      hasError = true;
    }

    @Override
    public void exceededAmount(String message) {
      form = form.withGlobalError(message);
      hasError = true;
    }

    @Override
    public void noSalaryPermission() {
      form = form.withGlobalError(PaymentApiMessages.getString(messages.lang().locale(),
              "ExtendedFileHandler.fileContainsSalaryPayments"));
      hasError = true;
    }

    @Override
    public void invalidAmount() {
      form = form.withGlobalError(messages.at("payment.error.amountgreaternull"));
      hasError = true;
    }

    @Override
    public void handleException(Exception e) {
      // A KnownFormatException only adds its message as a warning and leaves hasError unchanged.
      // Any other exception becomes a global error.
      if (e instanceof KnownFormatException) {
        Utils.addToFlash(flashMap, "warning", e.getMessage());
      }
      else {
        form = form.withGlobalError(Utils.getLocalizedMessage(e, messages));
        hasError = true;
      }
    }

    @Override
    public boolean hasError() {
      return hasError;
    }

    public Form<T> getForm() {
      return form;
    }
  }
}
