/*
 * Customizes the banking web client for one branding by overriding hooks of the parent branding:
 * stylesheets, which buttons and payment types appear, SEPA defaults and prefills, and how setup
 * completion is detected. Setup state is read from the shared EBICS user loader singleton and
 * cached in an instance flag once the loader reports completion. End-to-end IDs are built from a
 * timestamp plus a per-day counter persisted in the application info table. SEPA message ids come
 * from a generator that setupBlApi installs into a static SepaApi field. The send report is a PDF
 * built in printSendReport, which loads the signed payments of one send and hands each to the
 * SEPA, MT101 or DTAZV printer, and each printer appends its own tables to the same document.
 */
package controllers.branding;

import controllers.Banks;
import controllers.branding.geva.GevaEbicsUserLoader;
import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.GeneralMessages;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.ApplicationInfo;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt101.api.MT101ApiMessages;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaApiMessages;
import de.businesslogics.banking.transfer.api.SendOrderHandler;
import de.businesslogics.banking.transfer.api.TransferApiMessages;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.dta.DTAZVCapitalMessage;
import de.businesslogics.format.dta.DTAZVMessage;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import de.businesslogics.format.dta.DTAZVTransitMessage;
import de.businesslogics.format.dta.DtazvApi;
import de.businesslogics.format.dta.DtazvFederalState;
import de.businesslogics.format.dta.DtazvFeeType;
import de.businesslogics.format.dta.DtazvInstructionCode;
import de.businesslogics.format.dta.DtazvPaymentType;
import de.businesslogics.format.printer.PaymentPrinterMessages;
import de.businesslogics.format.sepa.SEPAFeeType;
import de.businesslogics.format.sepa.SEPAInstructionPriority;
import de.businesslogics.format.sepa.SEPAPaymentCategory;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAPurposeCode;
import de.businesslogics.format.sepa.SEPAServiceLevel;
import de.businesslogics.format.swift.mt101.MT101PaymentData;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.pdf.Alignment;
import de.businesslogics.pdf.BLBorder;
import de.businesslogics.pdf.BLDocument;
import de.businesslogics.pdf.BLFont;
import de.businesslogics.pdf.BLTable;
import de.businesslogics.pdf.PDFCreator;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.Currency;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Query;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import models.payments.DtazvPaymentHandler;
import models.payments.Mt101PaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;
import models.payments.SepaPaymentHandler;

import play.Environment;
import play.api.mvc.Call;
import play.i18n.Messages;
import play.mvc.Http;

import scala.Option;

/**
 * Apart from the cached setup flag it keeps no state of its own, but its constructor and
 * setupBlApi write static fields of other classes, so their effects reach every user of those
 * classes.
 */
class GevaDaimlerBranding extends GevaBranding {
  /**
   * Starts false for each new instance, switches to true the first time the loader reports a
   * complete setup, and is never reset, so later calls no longer ask the loader.
   */
  private boolean setupComplete = false;

  public GevaDaimlerBranding() {
    // This is a static flag, so constructing this branding hides Austrian payment types for all
    // code that reads PaymentUtils, not only for this instance.
    PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;
  }

  @Override
  public List<String> getBootstrapCSS() {
    return Collections.singletonList("geva_daimler/bootstrap.css");
  }

  @Override
  public List<String> getBrandingCSS() {
    return Collections.singletonList("geva_daimler/geva_daimler.css");
  }

  @Override
  public Call doBrandingSetup(Http.Request request) {
    // Returns null once the loader's state is DONE and otherwise the route to the setup start
    // page; unlike isSetupComplete, the state is read fresh on every call.
    return GevaEbicsUserLoader.getInstance().getDoneState() == GevaEbicsUserLoader.SetupState.DONE ? null : routes.GevaSetup.index();
  }

  @Override
  public boolean isSetupComplete(Environment environment) {
    // A true answer is cached but a false one is not, so the loader is asked again on every call
    // until it first reports completion.
    if (setupComplete) {
      return true;
    } else if (GevaEbicsUserLoader.getInstance().isSetupComplete(environment)) {
      setupComplete = true;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public play.mvc.Call getNewUserSetup() {
    return controllers.routes.GevaSetup.newUser();
  }

  @Override
  public String getOpenPaymentsLabel() {
    return "GeneralMessages.payments";
  }

  @Override
  public boolean showSettingsMenuPref() {
    return true;
  }

  @Override
  public boolean showSendLogsButton() {
    return true;
  }

  @Override
  public boolean hideOnlineHelpButton() {
    return true;
  }

  @Override
  public boolean showOrderTypeInTitle() {
    return true;
  }

  @Override
  public String getSignedPaymentStateLabel() {
    return "GeneralMessages.status";
  }

  @Override
  public boolean autofillBICFromIBAN() {
    return true;
  }

  @Override
  public Option<String> getAccountAfterOriginator() {
    return Option.apply("afterOriginator");
  }

  @Override
  public boolean showUltimateOriginatorAndRecipient(User user) {
    return false;
  }

  @Override
  public boolean showDiscountButton() {
    return false;
  }

  @Override
  public boolean doSEPAThreeLinesPurpose() {
    return true;
  }

  @Override
  public boolean isPurposeMandatory() {
    return true;
  }

  @Override
  public Optional<String> prefillEndToEndId() {
    // Builds a fresh ID on each call, and each call advances the stored day counter, so merely
    // asking for a prefill uses up a number.
    return Optional.of(buildNextEndToEndID());
  }

  private String buildNextEndToEndID() {
    // The pattern ends in a dash so the counter can be appended directly; the result reads
    // year-month-day-hour-minute-second-N, where N is 1 for the first ID of a day.
    SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-");
    Date date = new Date();
    return timeStamp.format(date) + createNextRunningNumber();
  }

  /**
   * Reads, increments and stores the per-day counter kept in the END_TO_END_ID_NUMBER property as
   * "<day>,<n>"; the counter restarts at 1 whenever the stored day differs from today.
   */
  private int createNextRunningNumber() {
    SimpleDateFormat dateStamp = new SimpleDateFormat("yyyy-MM-dd");
    String date = dateStamp.format(new Date());

    // Default used when no row exists yet or when the stored day is not today.
    int num = 1;
    ApplicationInfo info = ApplicationInfo.findByKey(ApplicationInfo.PropKey.END_TO_END_ID_NUMBER);
    if (info == null) {
      // A new property starts with an empty value; it is overwritten below before saving, so the
      // empty value is never split or parsed.
      info = ApplicationInfo.createInstance(ApplicationInfo.PropKey.END_TO_END_ID_NUMBER, "");
    } else {
      // Example: a stored "<today>,4" splits into today's date and "4", which gives num 5; a value
      // stored on an earlier day leaves num at 1.
      String[] values = info.getPropValue().split(",");
      if (date.equals(values[0])) {
        num = Integer.parseInt(values[1]) + 1;
      }
    }

    // Writes back today's date together with the number handed out, so the next call continues
    // from it.
    info.setPropValue(date + "," + num);
    // Saved immediately, so the counter lives in the database rather than in memory and carries
    // over between calls on different instances.
    info.save();

    return num;
  }

  @Override
  public boolean showBatchBookingWarning() {
    return true;
  }

  @Override
  public String originatorLabelForSEPADebit() {
    return "GeneralMessages.originator";
  }

  @Override
  public Optional<String> SEPADebitPaymentCategory() {
    // Debit payments get the fixed category OTHR and purpose code COLL for every user, unlike the
    // credit variants further down, which depend on the user's banks.
    return Optional.of("OTHR");
  }

  @Override
  public Optional<String> SEPADebitPurposeCode() {
    return Optional.of("COLL");
  }

  @Override
  public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
    // Starts from the parent's exclusions, or from an empty list when the parent returns none, and
    // appends the six types below to that same list object.
    var result = super.excludedPaymentTypes().orElse(new ArrayList<>());
    result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
    result.add(PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE);
    return Optional.of(result);
  }

  @Override
  public boolean showBatchBookingCheckboxForCDD() {
    return false;
  }

  @Override
  public Option<String> reorderFieldsForDebitPayments() {
    return Option.apply("reorderInputs");
  }

  @Override
  public boolean hideOneDTAZVPurposeLine() {
    return true;
  }

  @Override
  public boolean hidePaymentImport() {
    return true;
  }

  @Override
  public boolean hideSaveInDes() {
    return true;
  }

  @Override
  public boolean hidePrintInDes() {
    return true;
  }

  @Override
  public boolean hideSaveInSentFiles() {
    return true;
  }

  @Override
  public boolean showCategoryInSendLogs() {
    return true;
  }

  @Override
  public boolean showResetPasswordInSendLogs() {
    return true;
  }

  @Override
  public String getAccountSuffix(Account account) {
    // A null or empty holder gives no suffix; otherwise the holder is appended in parentheses
    // after a space, e.g. " (Holder)".
    if (account.getAccountHolder() != null && !account.getAccountHolder().isEmpty()) {
      return " (" + account.getAccountHolder() + ")";
    } else {
      return "";
    }
  }

  @Override
  public boolean showHTDReport() {
    return true;
  }

  @Override
  public List<User> getUserForHTDReport(User currentUser) {
    // Collects one future per active bank of the user, so that all HKD updates run at once and are
    // finished before the report users are listed.
    List<Future<Boolean>> list = new ArrayList<Future<Boolean>>();
    for (BankUser bankUser : BankUser.findActiveBanksForUser(currentUser)) {
      list.add(Banks.updateHKD(bankUser, null));
    }
    // Blocks until each update is done; the first interruption or failed update aborts the method
    // with an unchecked exception, and any futures not yet reached are not waited for.
    for (Future<Boolean> b : list) {
      try {
        b.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new RuntimeException(e);
      }
    }
    // The result covers all users of the current user's tenants, not only the users whose banks
    // were updated above.
    return User.getAllForTenants(currentUser.getTenants(), true);
  }

  @Override
  public void addToHTDReport(PDFCreator creator, BLDocument document, Messages messages) throws PDFException {
    // Add a signature block with a table where election should be possible
    BLTable<?> table = creator.createTable(3);
    // Three columns in a 1:1:8 ratio hold the answer word, a blank line for marking it, and the
    // explanation text; one row is for yes and one for no.
    table.setWidths(new int[]{1, 1, 8});
    table.setBorder(BLBorder.NO_BORDER);

    // The yes and no words come from the banking API bundle, while the explanation texts come from
    // the Play message files.
    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.yes"));
    table.addCell("____");
    table.addCell(messages.at("openpayments.printHTDReport.yes.message"));

    table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.no"));
    table.addCell("____");
    table.addCell(messages.at("openpayments.printHTDReport.no.message"));

    document.addTable(table);

    // Signature
    table = creator.createTable(1);
    // A separate one-column table whose top border serves as the signature line, placed 50 units
    // below the choice table.
    table.setBorder(BLBorder.TOP);
    table.setSpacingBefore(50f);
    table.addCell(messages.at("openpayments.printHTDReport.signature"));
    document.addTable(table);
  }

  @Override
  public void setupBlApi() {
    // The parent setup runs first, so the generator assigned below replaces any generator the
    // parent put into the static SepaApi field.
    super.setupBlApi();

    // SEPA message ids with a "GWP" prefix
    SepaApi.messageIdGenerator = (bankUser, orderType) -> {
      String order;
      // The order type is cut to its first three characters; shorter order types are used
      // unchanged, and a null one prints as "null" in the concatenation below.
      if (orderType != null && orderType.length() > 3) {
        order = orderType.substring(0, 3);
      } else {
        order = orderType;
      }
      // Joins the prefix, the bank's customer id, the default user and the shortened order type
      // with dashes, then appends SepaApi's message number with its digits reversed, e.g. 1234
      // becomes 4321.
      return "GWP-" + bankUser.getBank().getCustomerId() + "-" + bankUser.getDefaultUser() + "-"
          + order + "-" + new StringBuilder(String.valueOf(SepaApi.getMsgId(bankUser))).reverse();
    };
  }
  
  @Override
  public boolean hideEdsOverviewImportAsOpenPaymentButton() {
    return true;
  }

  @Override
  public List<DtazvPaymentType> excludedDtazvPaymentTypes() {
    // Takes every DTAZV type and leaves out only TYPE_00, TYPE_10 and TYPE_20, so those three are
    // the only ones not excluded, and any enum constant added later is excluded automatically.
    List<DtazvPaymentType> result = new ArrayList<>();
    for (DtazvPaymentType paymentType : DtazvPaymentType.values()) {
      if (paymentType != DtazvPaymentType.TYPE_00 && paymentType != DtazvPaymentType.TYPE_10 && paymentType != DtazvPaymentType.TYPE_20) {
        result.add(paymentType);
      }
    }
    return result;
  }

  @Override
  public Optional<String> SEPACreditPaymentCategory(User user) {
    // Returns SUPP when any bank configured for the user has the customer id DGSB0000 and
    // otherwise the parent's value; a null user always falls through to the parent.
    if (user != null) {
      for (BankSettings bank : BankSettings.findBanksForUser(user)) {
        if ("DGSB0000".equals(bank.getCustomerId())) {
          return Optional.of("SUPP");
        }
      }
    }
    return super.SEPACreditPaymentCategory(user);
  }

  @Override
  public Optional<String> SEPACreditPurposeCode(User user) {
    // Same customer-id check as SEPACreditPaymentCategory, so for a matching user both the
    // category and the purpose code become SUPP.
    if (user != null) {
      for (BankSettings bank : BankSettings.findBanksForUser(user)) {
        if ("DGSB0000".equals(bank.getCustomerId())) {
          return Optional.of("SUPP");
        }
      }
    }
    return super.SEPACreditPurposeCode(user);
  }

  @Override
  public boolean hideUpdateAvailableBanner() {
     return true;
  }

  @Override
  public File printSendReport(Send send, User user, Messages msg) throws IOException {
    // The temp file is named from the bank's display name made file-name safe, an underscore and
    // the order number, with a .pdf suffix.
    File dest = Util.createTempFile(StringUtils.convertToValidFileName(send.getBank().getDisplayName()) + "_" + send.getOrderNumber(), ".pdf", true);
    // This locale drives every label lookup and every date and amount format in the report.
    Locale locale = msg.lang().toLocale();
    FileOutputStream fos = null;

    try {
      SendOrderHandler handler = new SendOrderHandler(send);
      // The helper comes from the globally active branding and supplies the order name and the
      // ticket text used below.
      SendOrderHandler.SendReportPrintHelper helper = Branding.getBranding().getSendReportPrintHelper(handler, user, msg, false);
      fos = new FileOutputStream(dest);
      // Creates an A4 document that writes into the temp file, with the sent-report title and the
      // logos chosen for this user.
      BLDocument document = Util.createBLDocument(
    		  fos, 
    		  BLDocument.PageLayout.A4, 
    		  BankingApiMessages.getString(locale, "GeneralMessages.sentReport"), 
    		  GeneralUtils.printLogo(user), 
    		  locale, 
    		  Util.printLogo(user)
    	);

      GeneralMessages messages = GeneralMessages.getInstance(locale);

      String orderName = helper.getOrderName(send, locale);
      String orderNumber = send.getOrderNumber();
      String orderIdentification = Util.getOrderRepresentation(send);
      String orderInfo = null;
      // With an order name the title shows that name plus the order number; without one it falls
      // back to the generic order label plus the order representation from Util.
      boolean hasOrderName = orderName != null;
      if (hasOrderName) {
        orderInfo = orderNumber;
      } else {
        orderName = messages.ORDER;
        orderInfo = orderIdentification;
      }

      BankSettings bank = send.getBank();
      String bankName = bank.getDisplayName();

      // The title comes from the titleWithOrderName message filled with order name, order info and
      // bank display name, and is centred in big bold type.
      String title = TransferApiMessages.getString(locale, "sendorder.print.titleWithOrderName", orderName, orderInfo, bankName);
      BLFont font = BLFont.FONT_BIG_BOLD;
      document.addHeadline(title, font, Alignment.ALIGN_CENTER, 10);

      // Loads only the signed payments that belong to this one send, filtered for the user; the
      // three boolean flags are passed to the default query unchanged.
      Query<SignedPayment> query = SignedPayment.getDefaultQuery(user, Collections.singletonList(send), true, false, false);

      List<SignedPayment> payments = query.findList();
      for (SignedPayment signedPayment : payments) {
        try {
          // The handler is chosen by payment type and parses the stored payment data; a payment
          // whose handler is none of the three supported kinds adds nothing to the report.
          PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(signedPayment.getPmtType(), signedPayment.getPaymentData());
          if (paymentHandler instanceof SepaPaymentHandler) {
            printSepaSendReport(((SepaPaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
          } else if (paymentHandler instanceof Mt101PaymentHandler) {
            printMt101SendReport(((Mt101PaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
          } else if (paymentHandler instanceof DtazvPaymentHandler) {
            printDtazvSendReport(((DtazvPaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
          }
        } catch (PaymentException e) {
          // A payment that cannot be loaded is logged and left out, so the remaining payments are
          // still printed.
          BLLoggerPlay.error("Failed to load signed payment information for printing!", e);
        }
      }

      // When the helper returns a ticket, it is appended after 20 units of space in small Courier;
      // a null ticket adds nothing.
      String ticket = helper.generateTicket(handler, locale);
      if (ticket != null) {
        document.addVSpace(20);
        document.addTextln(ticket, BLFont.COURIER_SMALL, 0.0F);
      }

      // The document is closed before the stream it writes into.
      document.close();
      fos.close();
      return dest;
    } catch (Exception e) {
      // Any failure while building the report is logged with its message only, then the stream is
      // closed if it was opened and the method returns null, so callers must handle a null file.
      BLLoggerPlay.error("Error occurred while printing send report! " + e.getMessage());
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignore) {
          // ignore
        }
      }
    }

    return null;
  }

  /**
   * Appends one four-column table for a SEPA payment: columns one and two hold originator-side
   * labels and values, columns three and four the recipient side, and rows that belong to one side
   * only are padded with empty pairs. Credit and debit share this layout, but debits swap the
   * section titles and add mandate rows.
   */
  private void printSepaSendReport(SEPAPaymentData paymentData, SignedPayment signedPayment, BLDocument document, Locale locale) throws PDFException {
    Send send = signedPayment.getSend();
    // The send's original type is shown further down as the order type.
    String orderOrFileType = send.getOriginalSendType();

    BLTable<?> t = PDFCreator.getInstance().createTable(4);
    t.setBorder(BLBorder.NO_BORDER);
    t.setWidth(100f);
    // The 17/33 widths give each side a narrow label column and a wider value column.
    t.setWidths(new int[]{17, 33, 17, 33});

    boolean isCredit = paymentData.isCredit();

    String headerText = PaymentTypeUtil.getNameForSendReport(locale, send);

    t.setDefaultPaddingTop(3f);
    t.setDefaultPaddingBottom(6f);
    t.setBackgroundColor(new Color(200, 200, 200));
    // The header row spans all four columns on a grey background; resetDefaults then drops the
    // padding and colour so that the body rows render plainly.
    t.setDefaultColspan(t.getColumnCount());
    t.addCell(headerText, BLFont.FONT_BOLD);
    t.resetDefaults();
    // Section titles span two columns each, one title per side.
    t.setDefaultColspan(2);

    String textOriginatorData, recipientData;
    // For a debit the originator side is titled payee data and the other side payer data; only the
    // titles change, and the same fields are printed.
    if (isCredit) {
      textOriginatorData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData");
    } else {
      // debit
      textOriginatorData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.payeeData");
    }

    t.addCell(textOriginatorData, BLFont.FONT_BOLD);

    if (isCredit) {
      recipientData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData");
    } else {
      // debit
      recipientData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.payerData");
    }

    t.addCell(recipientData, BLFont.FONT_BOLD);

    // From here on each cell is one column wide, so every row runs label, value, label, value.
    t.setDefaultColspan(1);

    String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
    t.addCell(textName, BLFont.FONT_NORMAL);
    t.addCell(paymentData.getOriginator(), BLFont.FONT_NORMAL);

    t.addCell(textName, BLFont.FONT_NORMAL);
    t.addCell(paymentData.getRecipient(), BLFont.FONT_NORMAL);

    // Address
    AddressData origAdr = paymentData.getOriginatorAddressData();
    AddressData recAdr = paymentData.getRecipientAddressData();
    if ((origAdr != null && !origAdr.isEmpty())
      || (recAdr != null && !recAdr.isEmpty())) {
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.address"), BLFont.FONT_NORMAL);
      t.addCell(PaymentUtils.getDKAddressLine1(origAdr, null), BLFont.FONT_NORMAL);
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.address"), BLFont.FONT_NORMAL);
      t.addCell(PaymentUtils.getDKAddressLine1(recAdr, null), BLFont.FONT_NORMAL);

      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell(PaymentUtils.getDKAddressLine2(origAdr, null), BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell(PaymentUtils.getDKAddressLine2(recAdr, null), BLFont.FONT_NORMAL);

      t.addCell("", BLFont.FONT_NORMAL);
      // The country name is looked up only for a present, non-empty code; otherwise an empty cell
      // keeps the row aligned.
      String origCountry = (origAdr == null || origAdr.getCountry() == null || origAdr.getCountry().isEmpty()) ? "" : PaymentUtils.getCountry(locale, origAdr.getCountry());
      t.addCell(origCountry, BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);
      String recCountry = (recAdr == null || recAdr.getCountry() == null || recAdr.getCountry().isEmpty()) ? "" : PaymentUtils.getCountry(locale, recAdr.getCountry());
      t.addCell(recCountry, BLFont.FONT_NORMAL);
    }

    String origIban = paymentData.getOriginatorIban();
    // A value matching the IBAN pattern is labelled IBAN and printed formatted; anything else is
    // labelled as an account number and printed as is.
    if (RegularExpressions.IBAN.matches(origIban)) {
      t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.iban"), BLFont.FONT_NORMAL);
      t.addCell(IbanUtil.formatIBAN(origIban), BLFont.FONT_NORMAL);
    } else {
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumber"), BLFont.FONT_NORMAL);
      t.addCell(origIban, BLFont.FONT_NORMAL);
    }

    String recIban = paymentData.getRecipientIban();
    if (RegularExpressions.IBAN.matches(recIban)) {
      t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.iban"), BLFont.FONT_NORMAL);
      t.addCell(IbanUtil.formatIBAN(recIban), BLFont.FONT_NORMAL);
    } else {
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumber"), BLFont.FONT_NORMAL);
      t.addCell(recIban, BLFont.FONT_NORMAL);
    }

    String origBic = paymentData.getOriginatorBic();
    // Only the label depends on the BIC check; the originator value is printed unchanged in either
    // case.
    if (RegularExpressions.BIC.matches(origBic)) {
      t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
    } else {
      // anyway BIC will be displayed here
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bankCode"), BLFont.FONT_NORMAL);
    }

    t.addCell(origBic, BLFont.FONT_NORMAL);

    String recBic = paymentData.getRecipientBic();
    // Unlike the originator side, a null or empty recipient BIC still gets the BIC label.
    if (recBic == null || recBic.isEmpty() || RegularExpressions.BIC.matches(recBic)) {
      t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
    } else {
      // anyway BIC will be displayed here
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bankCode"), BLFont.FONT_NORMAL);
    }

    t.addCell(recBic, BLFont.FONT_NORMAL);

    // currency
    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountCurrency"), BLFont.FONT_NORMAL);
    // Account currency and recipient bank share one row, with the currency on the left and the
    // bank name on the right.
    t.addCell(paymentData.getAccountCurrency().getCurrencyCode(), BLFont.FONT_NORMAL);

    // recipient bank
    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.recipientBank"), BLFont.FONT_NORMAL);
    t.addCell(paymentData.getRecipientBankName(), BLFont.FONT_NORMAL);

    // The intermediary BIC is printed only when present, after an empty left pair, so it lines up
    // under the recipient bank on the right.
    if (paymentData.getIntermediaryBic() != null && !paymentData.getIntermediaryBic().isEmpty()) {

      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);

      // intermediary bank bic
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.correspondentBankBic"), BLFont.FONT_NORMAL);
      t.addCell(paymentData.getIntermediaryBic(), BLFont.FONT_NORMAL);
    }

    // Debit-only rows: creditor id and mandate reference share one row, then the sign date and the
    // sequence type each sit on the right side behind empty left pairs.
    if (!isCredit) {
      // creditor id
      t.addCell(SepaApiMessages.getString(locale, "printer.creditorid"), BLFont.FONT_NORMAL);
      t.addCell(paymentData.getCreditorId(), BLFont.FONT_NORMAL);

      // mandate id
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.mandateReference"), BLFont.FONT_NORMAL);
      t.addCell(paymentData.getMandateId(), BLFont.FONT_NORMAL);

      // sign date
      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);

      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.mandateSignDate"), BLFont.FONT_NORMAL);
      // A missing sign date gives an empty cell, so the cells that follow stay in their columns.
      if (paymentData.getMandateSignDate() != null) {
        t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(paymentData.getMandateSignDate()), BLFont.FONT_NORMAL);
      } else {
        t.addCell("", BLFont.FONT_NORMAL);
      }
      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);

      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sequenceType"), BLFont.FONT_NORMAL);
      t.addCell(paymentData.getSequenceType(), BLFont.FONT_NORMAL);
    }

    String executionDate;
    // A full-width empty cell separates the payment-data heading from the party data above it.
    t.setDefaultColspan(4);
    t.addCell("", BLFont.FONT_NORMAL); // Space before payment data
    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);
    t.setDefaultColspan(1);

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);
    // The amount is formatted in the payment's currency, which can differ from the account
    // currency printed above.
    t.addCell(de.businesslogics.util.PaymentUtils.formatAmount(paymentData.getAmount(), paymentData.getCurrency(), locale), BLFont.FONT_NORMAL);

    // Payments that carry an execution time get the date plus a short time; the others get the
    // date only, labelled execution date for credits and payment date for debits.
    if (paymentData.hasExecutionTime()) {
      t.addCell(GeneralMessages.getInstance(locale).EXECUTION_TIME, BLFont.FONT_NORMAL);

      if (paymentData.getExecutionDate() != null) {
        t.addCell(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(paymentData.getExecutionDate()), BLFont.FONT_NORMAL);
      } else {
        t.addCell("", BLFont.FONT_NORMAL);
      }

    } else {
      if (isCredit) {
        executionDate = PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate");
      } else {
        executionDate = PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentDate");
      }

      t.addCell(executionDate, BLFont.FONT_NORMAL);
      if (paymentData.getExecutionDate() != null) {
        t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(paymentData.getExecutionDate()), BLFont.FONT_NORMAL);
      } else {
        t.addCell("", BLFont.FONT_NORMAL);
      }
    }

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderType"), BLFont.FONT_NORMAL);
    t.addCell(orderOrFileType, BLFont.FONT_NORMAL);

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
    t.addCell(paymentData.getEndToEndId(), BLFont.FONT_NORMAL);

    // payment category
    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.paymentCategory"), BLFont.FONT_NORMAL);
    // Each code is replaced by its localized description when the lookup succeeds; if the lookup
    // throws, the raw code stays, so unknown codes are still printed.
    String paymentCategory = paymentData.getPaymentCategory();
    try {
      paymentCategory = SEPAPaymentCategory.getDescription(paymentCategory, locale);
    } catch (Exception ignore) {
      // ignore
    }
    t.addCell(paymentCategory, BLFont.FONT_NORMAL);

    // service level
    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.serviceLevel"), BLFont.FONT_NORMAL);
    // Service level uses the long description form, with the same fallback to the raw code.
    String serviceLevel = paymentData.getServiceLevel();
    try {
      serviceLevel = SEPAServiceLevel.getLongDescription(serviceLevel, locale);
    } catch (Exception ignore) {
      // ignore
    }
    t.addCell(serviceLevel, BLFont.FONT_NORMAL);

    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.paymentMethod"), BLFont.FONT_NORMAL);
    // The purpose code is what appears under the payment-method label.
    String purposeCode = paymentData.getPurposeCode();
    try {
      purposeCode = SEPAPurposeCode.getDescription(purposeCode, locale);
    } catch (Exception ignore) {
      // ignore
    }
    t.addCell(purposeCode, BLFont.FONT_NORMAL);

    // fees
    t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.feeType"), BLFont.FONT_NORMAL);
    // The charge bearer value is what the fee-type row shows.
    String feeType = paymentData.getChargeBearer();
    try {
      feeType = SEPAFeeType.getDescription(feeType, locale);
    } catch (Exception ignore) {
      // ignore
    }
    t.addCell(feeType, BLFont.FONT_NORMAL);

    // priority instruction
    String priority = paymentData.getInstructionPriority();
    boolean hasPriority = false;
    try {
      // valueOf throws for a null or unknown value, which leaves hasPriority false, so the whole
      // priority row is left out rather than printed blank.
      priority = SEPAInstructionPriority.valueOf(priority).getDescription(locale);
      hasPriority = true;
    } catch (Exception ignore) {
      // ignore
    }
    if (hasPriority) {
      t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.priority"), BLFont.FONT_NORMAL);

      // The priority value spans the remaining three columns to complete the row after its label.
      t.setDefaultColspan(3);
      t.addCell(priority, BLFont.FONT_NORMAL);
      t.setDefaultColspan(1);
    }

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
    // The purpose fills the last three columns, and the table is added to the document right after
    // it.
    t.setDefaultColspan(3);
    t.addCell(paymentData.getPurpose(), BLFont.FONT_NORMAL);
    document.addTable(t);
  }

  /**
   * Appends one four-column table for an MT101 payment in the same side-by-side layout as the SEPA
   * table, but with fixed credit titles and no address or mandate rows.
   */
  private void printMt101SendReport(MT101PaymentData payment, SignedPayment signedPayment, BLDocument document, Locale locale) throws PDFException {
    BLTable<?> t = PDFCreator.getInstance().createTable(4);
    t.setBorder(BLBorder.NO_BORDER);
    t.setWidth(100f);
    t.setWidths(new int[]{17, 33, 17, 33});

    String headerText = MT101ApiMessages.getString(locale, "printer.mt101payment");
    t.setDefaultPaddingTop(3f);
    t.setDefaultPaddingBottom(6f);
    t.setBackgroundColor(new Color(200, 200, 200));
    t.setDefaultColspan(t.getColumnCount());
    t.addCell(headerText, BLFont.FONT_BOLD);
    t.resetDefaults();
    t.setDefaultColspan(2);
    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData"), BLFont.FONT_BOLD);
    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData"), BLFont.FONT_BOLD);
    t.setDefaultColspan(1);

    String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
    t.addCell(textName, BLFont.FONT_NORMAL);
    t.addCell(payment.getOriginatorName(), BLFont.FONT_NORMAL);

    t.addCell(textName, BLFont.FONT_NORMAL);
    t.addCell(payment.getRecipientName(), BLFont.FONT_NORMAL);

    // Both sides use the account-number label; a value is formatted as an IBAN only if it passes
    // the IBAN check and is otherwise printed as is.
    String textIban = PaymentPrinterMessages.getString(locale, "PaymentPrinter.accountNumber");
    t.addCell(textIban, BLFont.FONT_NORMAL);
    if (IbanUtil.checkIban(payment.getOriginatorAccount())) {
      t.addCell(IbanUtil.formatIBAN(payment.getOriginatorAccount()), BLFont.FONT_NORMAL);
    } else {
      t.addCell(payment.getOriginatorAccount(), BLFont.FONT_NORMAL);
    }

    t.addCell(textIban, BLFont.FONT_NORMAL);
    if (IbanUtil.checkIban(payment.getRecipientAccount())) {
      t.addCell(IbanUtil.formatIBAN(payment.getRecipientAccount()), BLFont.FONT_NORMAL);
    } else {
      t.addCell(payment.getRecipientAccount(), BLFont.FONT_NORMAL);
    }

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
    t.addCell(payment.getOriginatorBic(), BLFont.FONT_NORMAL);

    // The recipient side shows a bank code under the BLZ label, while the originator side above
    // shows a BIC.
    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.blz"), BLFont.FONT_NORMAL);
    t.addCell(payment.getRecipientBankCode(), BLFont.FONT_NORMAL);

    String intermediary = payment.getIntermediaryBankCode();
    // A blank or whitespace-only intermediary code is skipped; otherwise it appears on the right
    // behind an empty left pair.
    if (intermediary != null && !intermediary.trim().isEmpty()) {
      t.addCell("", BLFont.FONT_NORMAL);
      t.addCell("", BLFont.FONT_NORMAL);

      t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.intermediaryInstitution"), BLFont.FONT_NORMAL);
      t.addCell(payment.getIntermediaryBankCode(), BLFont.FONT_NORMAL);
    }

    t.setDefaultColspan(4);
    t.addCell("", BLFont.FONT_NORMAL); // Space before payment data
    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);
    t.setDefaultColspan(1);

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);
    t.addCell(de.businesslogics.util.PaymentUtils.formatAmount(payment.getAmount(), payment.getCurrency(), locale), BLFont.FONT_NORMAL);

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate"), BLFont.FONT_NORMAL);
    Date d = null;
    // A date that cannot be obtained is logged and its cell left empty, so one bad date does not
    // abort the report.
    try {
      d = payment.getExecutionDateAsDate();
    } catch (Exception e) {
      BLLoggerPlay.error("Failed to get Mt101 payment execution date as date!", e);
    }
    if (d != null) {
      t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(d), BLFont.FONT_NORMAL);
    } else {
      t.addCell("", BLFont.FONT_NORMAL);
    }

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
    t.addCell(payment.getTransactionReference(), BLFont.FONT_NORMAL);

    t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
    t.setDefaultColspan(3);
    t.addCell(payment.getPurpose(), BLFont.FONT_NORMAL);
    document.addTable(t);
  }

  /**
   * Appends one table per DTAZV transaction, each followed by a messages table when the
   * transaction has messages; originator, BLZ, company and customer fields come from the payment
   * and repeat in every transaction's table. A payment with no transactions prints nothing.
   */
  private void printDtazvSendReport(DTAZVPayment payment, SignedPayment signedPayment, BLDocument document, Locale locale) throws PDFException {
    boolean onePaymentPerPage = false;
    Send send = signedPayment.getSend();
    String orderOrFileType = send.getOriginalSendType();

    if (payment.getTransactions() == null || payment.getTransactions().isEmpty()) {
      return;
    }

    boolean firstPage = true;
    for (DTAZVTransaction transaction : payment.getTransactions()) {
      if (firstPage) {
        firstPage = false;
      }

      BLTable<?> table = PDFCreator.getInstance().createTable(4);
      table.setBorder(BLBorder.NO_BORDER);
      table.setWidth(100f);
      // Label columns are slightly wider here (18/32) than in the SEPA and MT101 tables.
      table.setWidths(new int[]{18, 32, 18, 32});

      // The payment type byte is compared as its decimal string: 13 selects the esupayment header
      // and drops the federal state, company number, bank street, fee account and instruction
      // rows; 11 selects the euepayment header; any other value gets the azvpayment header.
      String paymentType = Byte.toString(transaction.getPaymentType());
      boolean isEsuPayment = "13".equals(paymentType);
      String headerText;
      if (isEsuPayment) {
        headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.esupayment");
      } else if ("11".equals(paymentType)) {
        headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.euepayment");
      } else {
        headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.azvpayment");
      }

      table.setDefaultPaddingTop(3f);
      table.setDefaultPaddingBottom(6f);
      table.setBackgroundColor(new Color(200, 200, 200));
      table.setDefaultColspan(table.getColumnCount());
      table.addCell(headerText, BLFont.FONT_BOLD);
      table.resetDefaults();
      table.setDefaultColspan(2);
      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData"), BLFont.FONT_BOLD);
      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData"), BLFont.FONT_BOLD);
      table.setDefaultColspan(1);

      String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
      table.addCell(textName, BLFont.FONT_NORMAL);
      table.addCell(payment.getOriginator(), BLFont.FONT_NORMAL);

      table.addCell(textName, BLFont.FONT_NORMAL);
      table.addCell(transaction.getRecipient(), BLFont.FONT_NORMAL);

      table.addCell("", BLFont.FONT_NORMAL);
      table.addCell(payment.getOriginator2(), BLFont.FONT_NORMAL);

      table.addCell("", BLFont.FONT_NORMAL);
      table.addCell(transaction.getRecipient2(), BLFont.FONT_NORMAL);

      String textStreet = PaymentPrinterMessages.getString(locale, "PaymentPrinter.street");
      table.addCell(textStreet, BLFont.FONT_NORMAL);
      table.addCell(payment.getOriginator3(), BLFont.FONT_NORMAL);

      table.addCell(textStreet, BLFont.FONT_NORMAL);
      table.addCell(transaction.getRecipient3(), BLFont.FONT_NORMAL);

      String textTown = PaymentPrinterMessages.getString(locale, "PaymentPrinter.town");
      table.addCell(textTown, BLFont.FONT_NORMAL);
      table.addCell(payment.getOriginator4(), BLFont.FONT_NORMAL);

      table.addCell(textTown, BLFont.FONT_NORMAL);
      table.addCell(transaction.getRecipient4(), BLFont.FONT_NORMAL);

      // Type 13 keeps an empty left pair so that the recipient country still lands on the right;
      // otherwise the federal state key comes from the payment's country code, and an unknown key
      // prints an empty cell.
      if (isEsuPayment) {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      } else {
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.federalState"), BLFont.FONT_NORMAL);
        DtazvFederalState state = DtazvFederalState.getByKey(Byte.toString(payment.getCountryCode()));
        if (state != null) {
          table.addCell(state.getName(locale), BLFont.FONT_NORMAL);
        } else {
          table.addCell("", BLFont.FONT_NORMAL);
        }
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.country"), BLFont.FONT_NORMAL);
      if (transaction.getRecipientCountry() != null) {
        table.addCell(transaction.getRecipientCountry(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
      }

      String textAccountNumber = PaymentPrinterMessages.getString(locale, "PaymentPrinter.accountNumber");
      // The transaction's account goes on the left; the right side of this row carries the
      // recipient IBAN, or an empty pair for cheque payment types.
      table.addCell(textAccountNumber, BLFont.FONT_NORMAL);
      table.addCell(String.valueOf(transaction.getAccount()), BLFont.FONT_NORMAL);

      boolean isChequePayment = DtazvApi.isChequePaymentType(paymentType);

      if (isChequePayment) {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      } else {
        String iban = transaction.getIban();
        // A single leading slash is removed before the IBAN check.
        if (iban != null && !iban.isEmpty() && iban.charAt(0) == '/') {
          iban = iban.substring(1);
        }
        // Null, empty or valid values get the IBAN label and pass through formatIBAN; anything
        // else gets the account-number label and is printed as is.
        if (iban == null || iban.isEmpty() || IbanUtil.checkIban(iban)) {
          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.iban"), BLFont.FONT_NORMAL);
          iban = IbanUtil.formatIBAN(iban);
        } else {
          table.addCell(textAccountNumber, BLFont.FONT_NORMAL);
        }
        table.addCell(iban == null ? "" : iban, BLFont.FONT_NORMAL);
      }

      // The originator BLZ from the payment is printed on the left and paired with the recipient
      // BIC on the right.
      String textBlz = PaymentPrinterMessages.getString(locale, "PaymentPrinter.blz"),
        originatorBlz = String.valueOf(payment.getBlz());
      table.addCell(textBlz, BLFont.FONT_NORMAL);
      table.addCell(originatorBlz, BLFont.FONT_NORMAL);

      if (isChequePayment) {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      } else {
        String bic = transaction.getBic();

        // A BIC value starting with three slashes is labelled BLZ instead of BIC; the value itself
        // is printed unchanged, slashes included.
        if (bic != null && bic.startsWith("///")) {
          table.addCell(textBlz, BLFont.FONT_NORMAL);
        } else {
          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
        }
        table.addCell(bic == null ? "" : bic, BLFont.FONT_NORMAL);
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.currency"), BLFont.FONT_NORMAL);
      if (transaction.getAccountCurrency() != null) {
        table.addCell(transaction.getAccountCurrency(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
      }

      // True when any of the four bank lines or the bank country is non-empty; it decides whether
      // the right-hand bank rows show labels and values or empty pairs.
      boolean isBankAddressPresent = ((transaction.getBank() != null && !transaction.getBank().isEmpty())
        || (transaction.getBank2() != null && !transaction.getBank2().isEmpty())
        || (transaction.getBank3() != null && !transaction.getBank3().isEmpty())
        || (transaction.getBank4() != null && !transaction.getBank4().isEmpty())
        || (transaction.getBankCountry() != null && !transaction.getBankCountry().isEmpty()));

      if (isBankAddressPresent) {
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bank"), BLFont.FONT_NORMAL);
        table.addCell(transaction.getBank(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      }

      // This row always shows the bank label with the unknown text on the left, and the second
      // bank line on the right behind an empty label.
      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bank"), BLFont.FONT_NORMAL);
      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.unknown"), BLFont.FONT_NORMAL);
      table.addCell("", BLFont.FONT_NORMAL);
      if (isBankAddressPresent) {
        table.addCell(transaction.getBank2(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
      }

      // For type 13 this whole row, including the bank street on the right, is left out, so each
      // row below still holds four cells.
      if (!isEsuPayment) {
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.companyNumber"), BLFont.FONT_NORMAL);
        // Zero counts as unset and prints as an empty cell; the customer number below follows the
        // same rule.
        if (payment.getCompanyCode() != 0) {
          table.addCell(Integer.toString(payment.getCompanyCode()), BLFont.FONT_NORMAL);
        } else {
          table.addCell("", BLFont.FONT_NORMAL);
        }

        if (isBankAddressPresent) {
          table.addCell(textStreet, BLFont.FONT_NORMAL);
          table.addCell(transaction.getBank3(), BLFont.FONT_NORMAL);
        } else {
          table.addCell("", BLFont.FONT_NORMAL);
          table.addCell("", BLFont.FONT_NORMAL);
        }
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.contact"), BLFont.FONT_NORMAL);
      table.addCell(transaction.getContact(), BLFont.FONT_NORMAL);

      if (isBankAddressPresent) {
        table.addCell(textTown, BLFont.FONT_NORMAL);
        table.addCell(transaction.getBank4(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.customerNumber"), BLFont.FONT_NORMAL);
      if (payment.getCustomerNumber() != 0) {
        table.addCell(Long.toString(payment.getCustomerNumber()), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
      }

      if (isBankAddressPresent) {
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.country"), BLFont.FONT_NORMAL);
        table.addCell(transaction.getBankCountry(), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      }

      table.setDefaultColspan(4);
      table.addCell("", BLFont.FONT_NORMAL); // Space before payment data
      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);
      table.setDefaultColspan(1);

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);
      Currency currency;
      // Instruction code 4 equal to 91 marks a counter-value payment: the amount is shown in the
      // account currency, a note naming the transaction currency spans the right two columns, and
      // the currency used later for transit messages is fixed to EUR.
      boolean isCounterValue = "91".equals(Byte.toString(transaction.getInstructionCode4()));
      if (isCounterValue) {
        currency = Currency.getInstance("EUR");
        table.addCell(de.businesslogics.util.PaymentUtils.formatAmount(transaction.getAmount(), Currency.getInstance(transaction.getAccountCurrency()), locale), BLFont.FONT_NORMAL);
        table.setDefaultColspan(2);
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.counterValuePayment", transaction.getCurrency()), BLFont.FONT_NORMAL);
        table.setDefaultColspan(1);
      } else {
        // Otherwise the transaction currency formats the amount and is kept for transit messages,
        // and two empty cells finish the row.
        currency = Currency.getInstance(transaction.getCurrency());
        table.addCell(de.businesslogics.util.PaymentUtils.formatAmount(transaction.getAmount(), currency, locale), BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
        table.addCell("", BLFont.FONT_NORMAL);
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentType"), BLFont.FONT_NORMAL);
      DtazvPaymentType dtazvPaymentType = DtazvPaymentType.getForKey(paymentType);
      // An unknown payment type key falls back to the TYPE_00 description; the known case calls
      // addCell without a font argument.
      if (dtazvPaymentType == null) {
        table.addCell(DtazvPaymentType.TYPE_00.getDescription(locale), BLFont.FONT_NORMAL);
      } else {
        table.addCell(dtazvPaymentType.getDescription(locale));
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate"), BLFont.FONT_NORMAL);
      Date date = transaction.getExecutionDate();
      // The transaction's own execution date wins, the payment-level date is the fallback, and
      // when both are missing the cell stays empty.
      if (date == null) {
        date = payment.getExecutionDate();
      }
      if (date != null) {
        table.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date), BLFont.FONT_NORMAL);
      } else {
        table.addCell("", BLFont.FONT_NORMAL);
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderType"), BLFont.FONT_NORMAL);
      table.addCell(orderOrFileType, BLFont.FONT_NORMAL);

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
      table.addCell(transaction.getReference(), BLFont.FONT_NORMAL);

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
      table.setDefaultColspan(3);
      table.addCell(transaction.getPurpose(), BLFont.FONT_NORMAL);
      table.setDefaultColspan(1);

      // Extra purpose lines appear only when non-empty, each as its own row behind an empty label
      // cell.
      String[] additionalPurposeLines = {transaction.getPurpose2(), transaction.getPurpose3(), transaction.getPurpose4()};

      for (String content : additionalPurposeLines) {
        if (content != null && !content.isEmpty()) {
          table.addCell("", BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          table.addCell(content, BLFont.FONT_NORMAL);
          table.setDefaultColspan(1);
        }
      }

      // Cheque types add the order comment; its second line is shown only when non-empty.
      if (isChequePayment) {
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderComment"), BLFont.FONT_NORMAL);
        table.setDefaultColspan(3);
        table.addCell(transaction.getOrderComment(), BLFont.FONT_NORMAL);
        table.setDefaultColspan(1);

        if (transaction.getOrderComment2() != null && !transaction.getOrderComment2().isEmpty()) {
          table.addCell("", BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          table.addCell(transaction.getOrderComment2(), BLFont.FONT_NORMAL);
          table.setDefaultColspan(1);
        }
      }

      // The fee account is printed as blz/account/currency, e.g. fee BLZ 5, account 123 and
      // currency EUR give "5/123/EUR"; the row appears only for a positive fee BLZ and types other
      // than 13.
      if (!isEsuPayment && transaction.getFeeBlz() > 0L) {
        String feeAccountDisplayName = String.valueOf(transaction.getFeeBlz()) + "/"
                + transaction.getFeeAccount() + "/" + transaction.getFeeCurrency();
        table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.feeAccount"), BLFont.FONT_NORMAL);
        table.setDefaultColspan(3);
        table.addCell(feeAccountDisplayName, BLFont.FONT_NORMAL);
        table.setDefaultColspan(1);
      }

      table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.feeType"), BLFont.FONT_NORMAL);
      table.setDefaultColspan(3);

      // An unknown fee key falls back to the TYPE_00 description, so this row is always filled.
      DtazvFeeType feeType = DtazvFeeType.getByKey(Byte.toString(transaction.getFeeType()));
      if (feeType == null) {
        table.addCell(DtazvFeeType.TYPE_00.getDescription(locale), BLFont.FONT_NORMAL);
      } else {
        table.addCell(feeType.getDescription(locale), BLFont.FONT_NORMAL);
      }
      table.setDefaultColspan(1);

      if (!isEsuPayment && !isChequePayment) {
        DtazvInstructionCode instrCode1 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode()));
        DtazvInstructionCode instrCode2 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode2()));
        DtazvInstructionCode instrCode3 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode3()));
        DtazvInstructionCode instrCode4 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode4()));

        // The four instruction rows appear only if at least one code maps to something other than
        // TYPE_00; then all four are printed, with null or TYPE_00 codes as empty cells, so each
        // code keeps its numbered row.
        if ((instrCode1 != null && instrCode1 != DtazvInstructionCode.TYPE_00)
          || (instrCode2 != null && instrCode2 != DtazvInstructionCode.TYPE_00)
          || (instrCode3 != null && instrCode3 != DtazvInstructionCode.TYPE_00)
          || (instrCode4 != null && instrCode4 != DtazvInstructionCode.TYPE_00)) {
          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode1"), BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          if (instrCode1 == null || instrCode1 == DtazvInstructionCode.TYPE_00) {
            table.addCell("", BLFont.FONT_NORMAL);
          } else {
            table.addCell(instrCode1.getDescription(locale), BLFont.FONT_NORMAL);
          }
          table.setDefaultColspan(1);

          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode2"), BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          if (instrCode2 == null || instrCode2 == DtazvInstructionCode.TYPE_00) {
            table.addCell("", BLFont.FONT_NORMAL);
          } else {
            table.addCell(instrCode2.getDescription(locale), BLFont.FONT_NORMAL);
          }
          table.setDefaultColspan(1);

          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode3"), BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          if (instrCode3 == null || instrCode3 == DtazvInstructionCode.TYPE_00) {
            table.addCell("", BLFont.FONT_NORMAL);
          } else {
            table.addCell(instrCode3.getDescription(locale), BLFont.FONT_NORMAL);
          }
          table.setDefaultColspan(1);

          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode4"), BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          if (instrCode4 == null || instrCode4 == DtazvInstructionCode.TYPE_00) {
            table.addCell("", BLFont.FONT_NORMAL);
          } else {
            table.addCell(instrCode4.getDescription(locale), BLFont.FONT_NORMAL);
          }
          table.setDefaultColspan(1);
        }

        // Free-text instructions print only when non-empty and, like the instruction codes, only
        // for types other than 13 and other than cheque types.
        String additionalInfo = transaction.getInstructions();
        if (additionalInfo != null && !additionalInfo.isEmpty()) {
          table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instructions"), BLFont.FONT_NORMAL);
          table.setDefaultColspan(3);
          table.addCell(transaction.getInstructions(), BLFont.FONT_NORMAL);
          table.setDefaultColspan(1);
        }
      }

      List<DTAZVMessage> messages = transaction.getMessages();
      boolean hasMessages = messages != null && !messages.isEmpty();

      // add transaction level for this table before adding an additional table for messages!
      document.addTable(table);

      if (hasMessages) {
        // Messages get their own three-column table with type, description and amount at 40/40/20,
        // added right after the transaction table.
        BLTable<?> t2 = PDFCreator.getInstance().createTable(3);
        t2.setBorder(BLBorder.NO_BORDER);
        t2.setWidth(100f);
        t2.setWidths(new int[]{40, 40, 20});

        t2.setDefaultColspan(3);
        t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.messages"), BLFont.FONT_BOLD);
        t2.setDefaultColspan(1);
        t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.type"), BLFont.FONT_BOLD);
        t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.messageDescription"), BLFont.FONT_BOLD);
        t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_BOLD);

        for (DTAZVMessage message : messages) {
          // Only capital and transit messages produce rows; any other message subtype adds
          // nothing.
          if (message instanceof DTAZVCapitalMessage) {
            DTAZVCapitalMessage capitalMessage = (DTAZVCapitalMessage) message;

            t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.capitalType"), BLFont.FONT_NORMAL);
            t2.addCell(capitalMessage.getDescription(), BLFont.FONT_NORMAL);
            // Capital amounts are turned into a BigDecimal with valueOf and formatted in the
            // transaction currency.
            t2.addCell(de.businesslogics.util.PaymentUtils.formatAmount(BigDecimal.valueOf(capitalMessage.getAmount()), Currency.getInstance(transaction.getCurrency()), locale), BLFont.FONT_NORMAL);
          } else if (message instanceof DTAZVTransitMessage) {
            DTAZVTransitMessage transitMessage = (DTAZVTransitMessage) message;

            t2.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.transitType"), BLFont.FONT_NORMAL);
            t2.addCell(transitMessage.getBuyDesciption(), BLFont.FONT_NORMAL);
            // Transit amounts use the currency chosen for the amount row, which is EUR for
            // counter-value transactions rather than the transaction currency.
            t2.addCell(de.businesslogics.util.PaymentUtils.formatAmount(BigDecimal.valueOf(transitMessage.getBuyPrice()), currency, locale), BLFont.FONT_NORMAL);
          }
        }

        // add transaction message table to document
        document.addTable(t2);
      }
    }
  }
}
