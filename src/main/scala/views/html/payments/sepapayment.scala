package views.html.payments

import java.text.SimpleDateFormat
import java.util.Date

import de.businesslogics.banking.database.vo._
import PaymentTransferType._
import PaymentTransferType.PmtType._
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import de.businesslogics.banking.api.{BankingApiMessages, PermissionsLoader}
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.api.sepa.SepaOriginatorData
import de.businesslogics.banking.payments.api.PreferenceUtil
import de.businesslogics.banking.payments.api.RecipientData
import de.businesslogics.banking.payments.core.PreferenceConstants
import de.businesslogics.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig
import de.businesslogics.banking.sepa.api.SepaApi
import de.businesslogics.banking.sepa.api.{ChequeRecipientData, SepaForeignRecipientData, SepaMandateData, SepaRecipientData}
import models.{AustrianForeignPaymentForm, SepaPaymentForm}
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.{Messages => LangMessages}
import play.mvc.Http
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.Utils.getBranding
import views.html.{ibanbicmodal, javascript, modal, searchBox}
import views.html.forms.{accountNumberField, bankCodeField, buildArgs, checkbox, datepicker, free, hidden, radiogroup, select, text, textFieldDropdownButton}
import views.html.helper.{FieldConstructor, input}

/**
 * Twirl template taking eight parameters. The form, three Booleans and the payment context come
 * first, then the request, messages and field constructor.
 *
 * The three flag parameters are boxed java.lang.Boolean. Every `if(editable)`,
 * `if(allowGenericPurpose)` and similar test unboxes through Scala's implicit Boolean2boolean. A
 * null flag therefore throws NullPointerException while the page renders; it is never treated as
 * false.
 */
object sepapayment extends BaseScalaTemplate[Html,Format[Html]](HtmlFormat) with Template8[Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,LangMessages,FieldConstructor,Html] {

  // The helper methods below name play.i18n.Messages simply "Messages" in their signatures, while
  // the page body calls play.api.i18n.Messages("key") for message lookups. This alias makes the
  // type name mean the Java messages (the same type as LangMessages); the term Messages still
  // refers to the imported play.api.i18n.Messages object.
  private type Messages = LangMessages

  /**
   * request, messages and fieldConstructor are implicit. Play's input helper picks up the
   * FieldConstructor from here, so the constructor passed in decides the wrapper markup around
   * every input call in this page. The locale for all BankingApiMessages lookups comes from
   * messages.lang().
   */
  def apply(form: Form[SepaPaymentForm], editable: java.lang.Boolean, isNew: java.lang.Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: java.lang.Boolean)(implicit request: Request, messages: LangMessages, fieldConstructor: FieldConstructor):Html = {
    // The page is the elements of this Seq joined in order. A branch that does not apply yields
    // null, and _display_ renders null as nothing, so every `else {null}` arm adds no markup.
    // Plain strings and message lookups passed to _display_ are HTML-escaped. Only format.raw and
    // Html values are written verbatim, so any markup must go through one of those.
    _display_ {
      // Element order is page order. The script include and the modal dialogs come before the
      // fields, and the fields follow top to bottom as listed. The leading raw chunks are only
      // newlines and change whitespace, not layout.
      Seq[Any](
        format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),

_display_(javascript("payments/sepapayment_general.js")()),format.raw("\n\n"),

_display_(if(editable) {_display_(Seq[Any](format.raw("\n    "),_display_(javascript("payments/sepapayment_editable.js", "sepapayment_editable_js")("params" -> SepaPaymentForm.loadJsParameters(user1(request), form, messages, isNew, isDebit1(form), recipientSearchTypes1(form)))),format.raw("\n")))}
  else {_display_(Seq[Any](format.raw("\n    "),_display_(javascript("payments/payment_readonly.js")()),format.raw("\n")))}),format.raw("\n\n"),

_display_(addressmodal(form, "originator", "originator_address_modal", if(isDebit1(form)) "payment.payeeaddress" else "sepaforeignrecipient.originatoraddress", editable, infoText = if(!isDebit1(form) && !isForeignPayment1(form)) "payment.originatoraddress.info" else null, iso00100103Only = false)),format.raw("\n\n"),

_display_(addressmodal(form, "recipient", "recipient_address_modal", if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.payerAddress") else "sepaforeignrecipient.recipientaddress", editable, mandatoryRecipientAddressFields1(form), if(isDebit1(form)) "payment.payeraddress.info" else if(!isForeignPayment1(form)) "payment.recipientaddress.info" else null, false)),format.raw("\n\n"),

_display_(if(isForeignPayment1(form) || isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(addressmodal(form, "bank", "recipient_bank_address_modal", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankAddress"), editable, iso00100103Only = false)),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(addressmodal(form, "delivery", "ultimate_recipient_address_modal", "sepapayment.deliveryAddress", editable, iso00100103Only = false)),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(editable && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.enterDiscount"), 'id -> "discount_modal") {_display_(Seq[Any](format.raw("\n        "),format.raw("""<table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td><label for="discount_modal_amount">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount")),format.raw("""</label></td>
                    <td>
                        <input type="text" id="discount_modal_amount" class="form-control">
                    </td>
                </tr>
                <tr>
                    <td><label for="discount_modal_discount">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.discount")),format.raw("""</label></td>
                    <td>
                        <input type="text" id="discount_modal_discount" class="form-control">
                    </td>
                </tr>
                <tr>
                    <td><label for="discount_modal_purpose">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose")),format.raw("""</label></td>
                    <td><input type="text" id="discount_modal_purpose" class="form-control"></td>
                </tr>
            </tbody>
        </table>
    """)))} {_display_(Seq[Any](format.raw("\n        "),format.raw("""<button type="button" class="btn btn-primary" id="discount_modal_apply">"""),_display_(Messages("general.submit")),format.raw("""</button>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(displayIbanDialog1(request) && editable && allowRecipientRecording1(request) && !isDebit1(form) && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(ibanbicmodal("recipientAccount","recipientBankCode","recipientBank")),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(editable && showCurrencyForSepaPayment1(isNew, request, form)) {_display_(Seq[Any](format.raw("\n    "),format.raw("<div class=\"alert alert-warning\" id=\"invalid_currency_warning\">\n    "),_display_(Messages("sepapayment.error.noforeigncurrency")),format.raw("\n    "),format.raw("</div>\n")))} else {null}),format.raw("\n\n"),

_display_(if(form("originatorAccountId").value.isPresent || editable) {_display_(Seq[Any](format.raw("\n    "),_display_(defining(
        if(isSigned1(paymentContextType) | isSent1(paymentContextType) | isDesHistory1(paymentContextType) | isOpenDes1(paymentContextType)) {
            // `|` on Booleans does not short-circuit, so all four context checks are evaluated. In
            // these contexts the account list holds only the account already stored in
            // originatorAccountId. The select then cannot offer a different originator account.
            PaymentUtils.getSingleAccountSeq(user1(request).getName, form("originatorAccountId").value.get, pmtType1(form), PermissionsLoader.AccountType.IBAN, messages)
        } else {
            // The fourth argument is the negation of initializeAccountAndOriginator1. It is true
            // exactly when that check returns false for this isNew and request.
            PaymentUtils.getAccountsSeq(user1(request).getName, pmtType1(form), PermissionsLoader.AccountType.IBAN, !initializeAccountAndOriginator1(isNew, request), false, messages)
        }) { accounts => originatorAccountSelect(form, messages, fieldConstructor, editable, request, accounts) }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),format.raw("<hr>\n    "),_display_(if(editable && SepaPaymentForm.isFieldEnabled("createNewMandate", user1(request), pmtType1(form))) {_display_(Seq[Any](format.raw("\n        "),_display_(checkbox(form("createNewMandate"), '_label -> "sepapayment.mandate.createNew")),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),_display_(defining(paymentsPreferenceStore1(request).getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP)) { maxRecipients =>
        // The popup limit is read once from the preference store, only for debit payments, and
        // passed in as maxRecipients. The limit reaches the recipient part only through this
        // argument.
        mandateField(form, messages, editable, fieldConstructor, request, maxRecipients)
    }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(input(form("originatorName"), '_label -> originatorNameLabel1(messages, form), readonlyArg1("originatorName", editable, request, form), mandatoryClass1("originatorName", editable, request, form), 'size -> 70, 'autocomplete -> "off") { (id, name, value, htmlArgs) =>
    // Play's input helper calls this block with the field id, name, current value and htmlArgs.
    // Arguments whose names start with an underscore, such as '_label, and 'id go to the field
    // constructor and are left out of htmlArgs. 'size, 'autocomplete and the readonly and
    // mandatory pairs are passed through. isNew is passed only to this block, not to the recipient
    // block below.
    originatorNameInput(editable, form, messages, fieldConstructor, request, isNew, id, name, value, htmlArgs)
  }),format.raw("\n\n"),

_display_(if(isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(bankCodeField(form("senderBic"), 'maxLength -> 11, 'autocomplete -> "off", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sendingInstitute"), readonlyArg1("senderBic", editable, request, form), mandatoryClass1("senderBic", editable, request, form), 'containerId -> "senderBic_search", 'displayMenu -> "senderBic_dropdown", if(editable) 'data -> SepaPaymentForm.getAllSenderBics(User.getUser(request.attrs.get(Security.USERNAME))).zipWithIndex.withFilter(bicWithIndex => isSenderBicEntry(bicWithIndex)).map(bicWithIndex => senderBicItem(bicWithIndex)).toArray else 'data -> "")),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),format.raw("\n    "),_display_(text(form("creditorId"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creditorId"), 'maxlength -> 35, readonlyArg1("creditorId", editable, request, form), 'autocomplete -> Utils.getBranding.reorderFieldsForDebitPayments(), if(editable) 'data -> PaymentUtils.getCreditorIds(user1(request).getName).zipWithIndex.withFilter(creditorIdWithIndex => isCreditorIdEntry(creditorIdWithIndex)).map(creditorIdWithIndex => creditorIdItem(creditorIdWithIndex)).toArray else 'data -> "")),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(getBranding.showUltimateOriginatorAndRecipient(user1(request)) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("ultimateOriginator"), 'maxlength -> 70, readonlyArg1("ultimateOriginator", editable, request, form), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ultimatePayee") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ultimateOriginator")))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!editable) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("originatorAccount"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban"), '_hiddenFieldName -> true)),format.raw("\n    "),_display_(text(form("originatorBankCode"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic"), '_hiddenFieldName -> true)),format.raw("\n")))} else {null}),format.raw("\n\n"),

format.raw("<hr> "),format.raw("\n\n"),

_display_(hidden(form("recipientId"))),format.raw("\n\n"),

_display_(input(form("recipientName"), '_label -> recipientNameLabel1(messages, form), readonlyArg1("recipientName", editable, request, form), mandatoryClass1("recipientName", editable, request, form), 'size -> 140, 'autocomplete -> "off", 'description -> recipientNameDescription1(form)) { (id, name, value, htmlArgs) =>
    // 'size is the visible width of the field, 140 here against 70 for the originator. It does not
    // cap how much can be typed. 'description has no underscore, so it reaches recipientNameInput
    // inside htmlArgs like 'size does.
    recipientNameInput(editable, form, messages, fieldConstructor, request, id, name, value, htmlArgs)
  }),format.raw("\n\n"),

_display_(if(getBranding.showUltimateOriginatorAndRecipient(user1(request)) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("ultimateRecipient"), 'maxlength -> 70, readonlyArg1("ultimateRecipient", editable, request, form), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ultimatePayer") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ultimateRecipient")))),format.raw("\n")))}
  else if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n"),_display_(input(form("deliveryName"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ultimatePayee"), readonlyArg1("deliveryName", editable, request, form)) { (id, name, value, htmlArgs) =>
    // This arm is an else-if. The delivery name appears only when the ultimate originator and
    // recipient fields are not shown, either because branding hides them or because the payment is
    // foreign or relay. A cheque payment that meets the ultimate-field condition gets the
    // ultimateRecipient field and no deliveryName field. The delivery address modal near the top
    // still renders for every cheque payment.
    deliveryNameInput(form, messages, id, name, value, htmlArgs)
  }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("mandateReference"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.mandateReference"), 'maxlength -> 35, mandatoryClass1("mandateReference", editable, request, form), readonlyArg1("mandateReference", editable, request, form))),format.raw("\n\n    "),_display_(datepicker(form("mandateSignDate", messages.lang()), null, new Date(), true, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.mandateSignDate"), readonlyArg1("mandateSignDate", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(accountNumberField(form("recipientAccount"), '_label -> (if(isForeignPayment1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumberIban") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban")), 'maxLength -> 42, readonlyArg1("recipientAccount", editable, request, form), 'autocomplete -> "off", mandatoryClass1("recipientAccount", editable, request, form))),format.raw("\n\n    "),

    _display_(if(!isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(if(getBranding.showBicInSepaPaymentForm) {_display_(Seq[Any](format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic"), readonlyArg1("recipientBankCode", editable, request, form), 'containerId -> "bic_search")),format.raw("\n        ")))} else {null}),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic"), readonlyArg1("recipientBankCode", editable, request, form), mandatoryClass1("recipientBankCode", editable, request, form), '_help -> "true")),format.raw("\n            "),_display_(text(form("recipientBank"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"), 'maxLength -> 128, readonlyArg1("recipientBank", editable, request, form))),format.raw("\n        ")))}
        else {_display_(Seq[Any](format.raw("\n            "),_display_(if(getBranding.showClearingSystemInSepaPaymentForm) {_display_(Seq[Any](format.raw("\n                "),_display_(select(form("clearingSystem"), PaymentUtils.getClearingSystems, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.clearingSystem"), disabledArg1("clearingSystem", editable, request, form))),format.raw("\n            ")))} else {null}),format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankCodeBic"), readonlyArg1("recipientBankCode", editable, request, form), mandatoryClass1("recipientBankCode", editable, request, form), '_help -> "true")),format.raw("\n            "),_display_(input(form("recipientBank"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"), readonlyArg1("recipientBank", editable, request, form), 'maxLength -> 128) { (id, name, value, htmlArgs) =>
    // This branch is reached only for a foreign or relay payment that is not ATX and not a cheque.
    // Here the bank name is a custom input rather than the plain text field used for ATX. The
    // correspondent-bank BIC field that follows exists only in this branch. The clearing-system
    // select above it also depends on branding.
    recipientBankInput(form, messages, id, name, value, htmlArgs)
  }),format.raw("\n            "),_display_(bankCodeField(form("intermediaryBic"), 'maxLength -> 11, 'autocomplete -> "off", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.correspondentBankBic"), readonlyArg1("intermediaryBic", editable, request, form))),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n    "),

    _display_(if(displayIbanDialog1(request) && editable && allowRecipientRecording1(request) && !isDebit1(form) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(free() {_display_(Seq[Any](format.raw("\n            "),format.raw("<button type=\"button\" class=\"btn btn-secondary w-100\" data-bs-toggle=\"modal\" data-bs-target=\"#determineIban_modal\">\n            "),_display_(Messages("sepapayment.determineIban")),format.raw("\n            "),format.raw("</button>\n        ")))}),format.raw("\n    ")))} else {null}),format.raw("\n")))} else {null}),format.raw("\n"),format.raw("\n"),

_display_(if(isRelay1(form) || (isForeignPayment1(form) && !isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("feeType"), AustrianForeignPaymentForm.loadATXFeeTypes(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.feeType"), disabledArg1("feeType", editable, request, form), mandatoryClass1("feeType", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("feeType"), SepaPaymentForm.loadFeeTypes(messages.lang().locale, isRelay1(form) || isForeignPayment1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.feeType"), disabledArg1("feeType", editable, request, form), mandatoryClass1("feeType", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n\n"),

format.raw("<hr> "),format.raw("\n\n"),

_display_(defining(editable && Utils.getBranding.showDiscountButton()) { showDiscountButton =>
    // The flag is computed once and handed to amountField. Because `&&` short-circuits, the
    // branding check runs only when the form is editable, and the flag is always false for a
    // read-only form.
    amountField(form, messages, editable, fieldConstructor, isNew, request, showDiscountButton)
  }),format.raw("\n\n"),

_display_(if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("chktype"), PaymentUtils.getChequeTypes(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.chequeType"), disabledArg1("chktype", editable, request, form))),format.raw("\n    "),_display_(select(form("deliveryMethod"), PaymentUtils.getDeliveryMethods(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deliveryMethod"), disabledArg1("deliveryMethod", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(allowGenericPurpose) {_display_(Seq[Any](format.raw("\n    "),_display_(defining(getBranding.doSEPAThreeLinesPurpose()) { threeLinePurpose =>
        // With allowGenericPurpose, purpose layout is left to genericPurposeFields. Otherwise it is
        // decided inline below. Three-line mode gives three fields of 35 characters, at most 105
        // in all, and only the first carries the label and the required marker. Single-field mode
        // allows 140 characters. Domestic non-relay payments also get a radio choice between free
        // purpose and creditor reference.
        genericPurposeFields(form, messages, fieldConstructor, editable, request, threeLinePurpose)
    }),format.raw("\n")))}
  else {_display_(Seq[Any](format.raw("\n    "),_display_(if(getBranding.doSEPAThreeLinesPurpose()) {_display_(Seq[Any](format.raw("\n        "),_display_(text(form("purpose1"), 'maxlength -> 35, readonlyArg1("purpose1", editable, request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), 'class -> mandatoryPurposeClass1("purpose1", editable, request, form), requiredPurpose1)),format.raw("\n        "),_display_(text(form("purpose2"), 'maxlength -> 35, readonlyArg1("purpose2", editable, request, form), '_label -> "")),format.raw("\n        "),_display_(text(form("purpose3"), 'maxlength -> 35, readonlyArg1("purpose3", editable, request, form), '_label -> "")),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(!isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n            "),_display_(radiogroup(form("structuredPurpose"), Seq(("false" -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose")),("true" -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creditorReference"))), '_label -> "", '_inline -> true, disabledArg1("structuredPurpose", editable, request, form))),format.raw("\n            "),_display_(text(form("purpose"), '_label -> "sepapayment.purposepaymentreference", 'class -> mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1, 'maxlength -> 140, readonlyArg1("purpose", editable, request, form))),format.raw("\n        ")))}
        else {_display_(Seq[Any](format.raw("\n            "),_display_(text(form("purpose"), 'maxlength -> 140, readonlyArg1("purpose", editable, request, form), 'class -> mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"))),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))}),format.raw("\n\n"),

_display_(if(showPaymentCategories1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("paymentCategory"), AustrianForeignPaymentForm.getCategories(user1(request), messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentCategory"), disabledArg1("paymentCategory", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("paymentCategory"), PaymentUtils.getSepaCategories(user1(request), messages.lang().locale, isUrgent1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentCategory"), disabledArg1("paymentCategory", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n"),

_display_(if(showPaymentTypes1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form) && !isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("purposeCode"), AustrianForeignPaymentForm.getPurposeCodes(user1(request), messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentMethod"), disabledArg1("purposeCode", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(!(isATX1(form) && isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n            "),_display_(select(form("purposeCode"), PaymentUtils.getSepaPurposeCodes(user1(request), messages.lang().locale, isUrgent1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentMethod"), disabledArg1("purposeCode", editable, request, form))),format.raw("\n        ")))} else {null}),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showInstructionPriority1(form, request)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("instructionPriority"), PaymentUtils.getSepainstructionPriorities(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.priority"), disabledArg1("instructionPriority", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("sequenceType"), PaymentUtils.getSepaSequenceTypes(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sequenceType"), disabledArg1("sequenceType", editable, request, form), mandatoryClass1("sequenceType", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),format.raw("\n"),

_display_(if(isRelay1(form) || (isForeignPayment1(form) && !isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("serviceLevel"), AustrianForeignPaymentForm.loadATXInternationalServiceLevel(messages), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.serviceLevel"), disabledArg1("serviceLevel", editable, request, form), mandatoryClass1("serviceLevel", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("serviceLevel"), SepaPaymentForm.loadInternationalServiceLevel(messages.lang().locale, user1(request)), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.serviceLevel"), disabledArg1("serviceLevel", editable, request, form), mandatoryClass1("serviceLevel", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n"),format.raw("\n"),

_display_(if(isForeignPayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("instrForDbtrAgt"), readonlyArg1("instrForDbtrAgt", editable, request, form), 'maxlength -> 140, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.instructionForBank"))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!isPeriodic1(paymentContextType) && !isTemplate1(paymentContextType)) {_display_(Seq[Any](format.raw("\n    "),_display_(datepicker(form("executionDate", messages.lang()), new Date(), null, true, '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentDate") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executionDate")), readonlyArg1("executionDate", editable, request, form), mandatoryClass1("executionDate", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showReference1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("reference"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.endToEndReference"), 'maxlength -> 35, readonlyArg1("reference", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(editable && !isDebit1(form) && allowRecipientRecording1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(checkbox(form("rememberRecipient"), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.savePayer") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.saveRecipient")), disabledArg1("rememberRecipient", editable, request, form))),format.raw("\n\n    "),_display_(radiogroup(form("createNewRecipient"), Seq(("false" -> "payment.rememberrecipient.updateExisting"), ("true" -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewRecipient"))), '_label -> "", '_inline -> true, disabledArg1("createNewRecipient", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showSingleBookingCheckbox1(request, form)) {_display_(Seq[Any](format.raw("\n    "),_display_(checkbox(form("singleBooking"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.displayAsSingleBooking"), disabledArg1("singleBooking", editable, request, form))),format.raw("\n\n    "),_display_(if(getBranding.showBatchBookingWarning) {_display_(Seq[Any](format.raw("\n        "),_display_(free('class -> "hidden", 'id -> "batchBookingWarning") {_display_(Seq[Any](format.raw("\n            "),format.raw("<div class=\"alert alert-warning\" role=\"alert\">"),_display_(Messages("sepapayment.batchBookingWarning")),format.raw("</div>\n        ")))}),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(free('class -> "hidden", 'id -> "batchBookingSalaWarning") {_display_(Seq[Any](format.raw("\n            "),format.raw("<div class=\"alert alert-warning\" role=\"alert\">"),_display_(Messages("sepapayment.batchBookingSalaWarning")),format.raw("</div>\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n"))
    }
  }

    /**
     * Splits the eight flat arguments into apply's two parameter lists: five form arguments, then
     * the request, messages and field constructor.
     */
    override def render(form:Form[SepaPaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:java.lang.Boolean,request:Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor):play.twirl.api.Html = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

    /**
     * Same call as render, but curried so callers can supply the two argument groups separately.
     */
    def f:((Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.Html) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (request,messages,fieldConstructor) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

    def ref: this.type = this

    // Recipient data may be overwritten for new payments, debits, or when the user preference allows it
    private def overwriteRecipientData1(isNew: java.lang.Boolean, form: Form[SepaPaymentForm], request: Request): Boolean =
        // Both || operators short-circuit, so the preference store is read only for existing
        // payments that are not debits. Putting the preference check earlier would read it on
        // every render.
        isNew || isDebit1(form) || paymentsPreferenceStore1(request).getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA)

	private def pmtType1(form1: Form[SepaPaymentForm]): PmtType = {
		// Every helper below re-reads "pmtType" from the form through this method. valueOf throws
		// if the field does not hold an exact PmtType constant name, so the form must always carry
		// a valid type before rendering.
		PmtType.valueOf(Utils.fieldValue(form1, "pmtType"))
	}

	private def isDebit1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isDebitPmtType(pmtType1(form1))
	}
	
	private def isUrgent1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isUrgent(pmtType1(form1))
	}
	
	private def user1(request1: Http.Request): User = {
		// Each call looks the user up again from the request's username attribute. A single render
		// can call this many times.
		User.getUser(request1.attrs.get(Security.USERNAME))
	}
	
	private def mandatoryPurposeClass1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): String = {
		if (Utils.getBranding.isPurposeMandatory) {
			mandatoryClassName1(fieldName, editable1, request1, form1)
		} else {
			""
		}
	}
	
	private def mandatoryClassName1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): String = {
		if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) "mandatory" else ""
	}
	
	private def requiredPurpose1(): (Symbol, Any) = {
		if (Utils.getBranding.isPurposeMandatory) {
			'required -> true
		} else {
			// The '_a key is a placeholder pair, so the call site can always splice in exactly one
			// argument whether or not purpose is mandatory.
			'_a -> null
		}
	}

	private def recipientNameDescription1(form1: Form[SepaPaymentForm]): Html = {
		// The hidden span is emitted only for non-debit types. A debit gets an empty fragment.
		if (isDebit1(form1)) Html("") else Html("<span id=recipientNameDescription class=\"hidden\"></span>")
	}

	private def isATX1(form1: Form[SepaPaymentForm]): Boolean = { pmtType1(form1) == AUSTRIAN_FOREIGN || pmtType1(form1) == PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE }

	private def isRelay1(form1: Form[SepaPaymentForm]): Boolean = { pmtType1(form1) == RELAY_TRANSFER }
	
	private def isPeriodic1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType1) }

	private def isTemplate1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType1) }

	private def isSigned1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.SIGNED_PAYMENT.equals(paymentContextType1) }

	private def isSent1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.SENT_PAYMENT.equals(paymentContextType1) }

	private def isDesHistory1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.DES_HISTORY_DETAILS.equals(paymentContextType1) }
		
	private def isOpenDes1(paymentContextType1: PaymentContextType): Boolean = { PaymentContextType.OPEN_DES_DETAILS.equals(paymentContextType1) }

	private def isForeignPayment1(form1: Form[SepaPaymentForm]): Boolean = { SepaApi.isForeignPayment(pmtType1(form1)) }

	private def isChequePayment1(form1: Form[SepaPaymentForm]): Boolean = { SepaApi.isChequePayment(pmtType1(form1)) }

	private def recipientSearchTypes1(form1: Form[SepaPaymentForm]): String = {
		// The cheque check comes first, so a foreign cheque payment searches "CHEQUE" rather than
		// "SEPA_FOREIGN".
		if (isChequePayment1(form1)) { "CHEQUE" } else if (isForeignPayment1(form1)) { "SEPA_FOREIGN" } else { "SEPA MANDATE" }
	}

	private def originatorNameLabel1(messages1: Messages, form1: Form[SepaPaymentForm]): String = {
		if (isDebit1(form1)) {
			BankingApiMessages.getString(messages1.lang.locale, Utils.getBranding.originatorLabelForSEPADebit)
		} else {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.originator")
		}
	}

	private def recipientNameLabel1(messages1: Messages, form1: Form[SepaPaymentForm]): String = {
		if (isDebit1(form1)) {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.payer")
		} else {
			BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.recipient")
		}
	}

	private def paymentsPreferenceStore1(request1: Http.Request): DatabasePreferenceStore = {
		new DatabasePreferenceStore(ApplicationId.PAYMENTS, user1(request1))
	}

	private def initializeAccountAndOriginator1(isNew1: java.lang.Boolean, request1: Http.Request): Boolean = {
		// Only new payments are pre-filled. Any stored preference value other than NONE's name
		// turns pre-filling on.
		isNew1 && !InitializationOfAccAndOrig.NONE.name.equals(paymentsPreferenceStore1(request1).getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG))
	}
	
	private def allowRecipientRecording1(request1: Http.Request): Boolean = {
		PreferenceUtil.allowUnrestrictedRecipientRecording(user1(request1))
	}
	
	private def showPaymentCategories1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaPaymentCategories(user1(request1)) && sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_CATEGORIES)
	}

	private def sepaPreferenceStore1(request1: Http.Request): DatabasePreferenceStore = {
		new DatabasePreferenceStore(ApplicationId.SEPA, user1(request1))
	}

	private def showPaymentTypes1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaPaymentTypes(user1(request1)) && sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_TYPES)
	}
	
	private def showInstructionPriority1(form1: Form[SepaPaymentForm], request1: Http.Request): Boolean = {
		// Instruction priority is never offered for debits or for the Austrian foreign types,
		// whatever the branding allows.
		!isDebit1(form1) && !isATX1(form1) && Utils.getBranding.allowSepaInstructionPriority(user1(request1))
	}
	
	private def showReference1(request1: Http.Request): Boolean = {
		Utils.getBranding.allowSepaEndToEndReference(user1(request1))
	}
	
	/**
	 * Core direct debits show the checkbox only if the branding also enables it for CDD. Foreign
	 * and relay transfers never show it.
	 */
	private def showSingleBookingCheckbox1(request1: Http.Request, form1: Form[SepaPaymentForm]): Boolean = { Utils.getBranding.allowSepaSingleBooking(user1(request1)) && !isForeignPayment1(form1) && !isRelay1(form1) && (!isCoreDebit1(form1) || Utils.getBranding.showBatchBookingCheckboxForCDD) }

	private def isCoreDebit1(form1: Form[SepaPaymentForm]): Boolean = {
		SepaApi.isCoreDirectDebit(pmtType1(form1))
	}

	private def showCurrencyForSepaPayment1(isNew1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): Boolean = {
		// With foreign currencies allowed, both plain SEPA and foreign-currency transfers show the
		// currency. Without it, only existing foreign-currency transfers do, so old payments still
		// display their currency.
		if (allowSepaWithForeignCurrencies1(request1)) {
			PmtType.SEPA_TRANSFER.equals(pmtType1(form1)) || PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType1(form1))
		} else {
			!isNew1 && PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType1(form1))
		}
	}
	
	private def allowSepaWithForeignCurrencies1(request1: Http.Request): Boolean = { sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES) }
	private def displayIbanDialog1(request1: Http.Request): Boolean = { sepaPreferenceStore1(request1).getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.DISPLAY_DIALOG_TO_DETERMINE_IBAN) }
	
	private def mandatoryClass1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, String) = { '_class -> mandatoryClassName1(fieldName, editable1, request1, form1) }
	/**
	 * Town and country become mandatory only for a payment that is both foreign and a cheque.
	 * Otherwise the set is empty.
	 */
	private def mandatoryRecipientAddressFields1(form1: Form[SepaPaymentForm]): Set[String] = { if (isForeignPayment1(form1) && isChequePayment1(form1)) { Set("recipientTown", "recipientCountry") } else { Set() } }

	/**
	 * Disabled inputs are not submitted with the HTML form. readonlyArg1 keeps the value in the
	 * submission instead.
	 */
	private def disabledArg1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, Boolean) = { if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) { '_a -> false } else { 'disabled -> true } }
	private def readonlyArg1(fieldName: String, editable1: java.lang.Boolean, request1: Http.Request, form1: Form[SepaPaymentForm]): (Symbol, Boolean) = { if (editable1 && SepaPaymentForm.isFieldEnabled(fieldName, user1(request1), pmtType1(form1))) { '_a -> false } else { 'readonly -> true } }

	// Renders the originator account select from (id, name, title) triples.
	def originatorAccountSelect(form1: Form[SepaPaymentForm], messages1: Messages, fieldConstructor1: FieldConstructor, editable1: java.lang.Boolean, request1: Http.Request, accountsSeq: Seq[(String, String, String)]): Html = {
		// The triples are split so that the select gets id -> name options. Each title becomes a
		// separate option_<id>_title argument. For example, ("7", "Main", "Main account") yields
		// option 7 labelled "Main" plus 'option_7_title -> "Main account".
		_display_(Seq[Any](format.raw("\n        "),
			_display_(defining(
				for ((id, name, title) <- accountsSeq)
					yield (id, name) -> title
			) { accounts =>
				_display_(Seq[Any](format.raw("\n            "),
					_display_(defining(
						for (((id, _), title) <- accounts)
							yield Symbol("option_" + id + "_title") -> title
					) { accountParams =>
						_display_(Seq[Any](format.raw("\n                "),
							_display_(select(form1("originatorAccountId"),
								for (((id, name), _) <- accounts) yield id -> name,
								accountParams ++ Seq(
									'_label -> Utils.getBranding.originatorAccountLabel(messages1),
									disabledArg1("originatorAccountId", editable1, request1, form1),
									'_class -> (mandatoryClassName1("originatorAccountId", editable1, request1, form1) + " " + accountAfterOriginatorClassName1())): _*)(fieldConstructor1, messages1)),
							format.raw("\n            ")))
					}),
					format.raw("\n        ")))
			}),
			format.raw("\n    ")))
	}

	private def accountAfterOriginatorClassName1(): String = {
		// Without a configured class, only the mandatory class and a trailing space are emitted.
		if (Utils.getBranding.getAccountAfterOriginator().nonEmpty) {
			Utils.getBranding.getAccountAfterOriginator().get
		} else {
			""
		}
	}

	// Renders the mandate field with its dropdown of stored mandates.
	def mandateField(form1: Form[SepaPaymentForm], messages1: Messages, editable1: java.lang.Boolean, fieldConstructor1: FieldConstructor, request1: Http.Request, maxRecipients: Int): Html = {
		_display_(Seq[Any](format.raw("\n        "),
			_display_(text(form1("mandate"),
				'_label -> BankingApiMessages.getString(messages1.lang.locale, "GeneralMessages.mandate"),
				mandatoryClass1("mandate", editable1, request1, form1),
				'autocomplete -> "off",
				'searchboxId -> "mandates_search", readonlyArg1("mandate", editable1, request1, form1),
				if (editable1) 'dropdownItems -> { if (maxRecipients != 0 && SepaPaymentForm.getRecipientsCount(user1(request1), true, pmtType1(form1).getRecipientPaymentType()) != 0 && (maxRecipients >= SepaPaymentForm.getRecipientsCount(user1(request1), true, pmtType1(form1).getRecipientPaymentType()))) { SepaPaymentForm.loadRecipients(user1(request1), true, pmtType1(form1).getRecipientPaymentType).map { r =>
				Seq('_label ->
					defining(if (showRecipientWithAccountNumber1(request1) && r.getAccountNumber != null && r.getAccountNumber.nonEmpty) " " + r.getAccountNumber else "") { accNumber: String =>
						if (accNumber != null && accNumber.nonEmpty) {
							r.getDisplayName + " (" + accNumber.trim() + ")"
						} else {
							r.getDisplayName
						}
					},
					'id -> s"select_mandate_item_${r.getPaymentRecipient.getId}",
					'linkId -> (s"select_mandate_link_${r.getPaymentRecipient.getId}"),
					'data -> defining(r.asInstanceOf[SepaMandateData]) { m: SepaMandateData =>
						Seq(
				        	'displayname -> m.getDisplayName,
				        	'name -> m.getName,
				        	'accountnumber -> m.getAccountNumber,
				        	'bankcode -> m.getBankCode,
				        	'creditor -> m.getCreditor,
				        	'creditorid -> m.getCreditorId,
				        	'mandateid -> m.getPaymentRecipient.getSepaMandateId,
				        	'mandatesigndate -> Utils.getDatePickerFormattedDate(messages1.lang.locale, m.getMandateSignDate),
				        	'purpose -> m.getPurpose,
				        	'mandatetype -> enumName1(m.getMandateType),
				        	'sequencetype -> enumName1(m.getSequenceType),
				        	'addresscountry -> (if (m.getAddress != null) m.getAddress.getCountry else null),
				        	'dept -> (if (m.getAddress != null) m.getAddress.getDepartment else ""),
				        	'subdept -> (if (m.getAddress != null) m.getAddress.getSubDepartment else ""),
				        	'street -> (if (m.getAddress != null) m.getAddress.getStreetName else ""),
				        	'buildingnumber -> (if (m.getAddress != null) m.getAddress.getBuildingNumber else ""),
				        	'buildingname -> (if (m.getAddress != null) m.getAddress.getBuildingName else ""),
				        	'floor -> (if (m.getAddress != null) m.getAddress.getFloor else ""),
				        	'postbox -> (if (m.getAddress != null) m.getAddress.getPostBox else ""),
				        	'room -> (if (m.getAddress != null) m.getAddress.getRoom else ""),
				        	'district -> (if (m.getAddress != null) m.getAddress.getDistrictName else ""),
				        	'townlocation -> (if (m.getAddress != null) m.getAddress.getTownLocationName else ""),
				        	'town -> (if (m.getAddress != null) m.getAddress.getTownName else ""),
				        	'postcode -> (if (m.getAddress != null) m.getAddress.getPostCode else ""),
				        	'subcountry -> (if (m.getAddress != null) m.getAddress.getCountrySubDivision else ""),
				        	'lei -> (if (m.getLeiNumber != null) m.getLeiNumber else "")
			        	 )
					}
				)}.toArray
				} else {
						null
				}
				}
				else '_a -> "")(fieldConstructor1, messages1)),
			format.raw("\n    ")))
	}

	private def showRecipientWithAccountNumber1(request1: Http.Request): Boolean = {
		paymentsPreferenceStore1(request1).getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER)
	}

	/**
	 * This is null-safe, because a mandate may have no mandate or sequence type.
	 */
	private def enumName1(e: Enum[_]): String = {
		if (e != null) e.name else null
	}

	// Renders the originator name as a select or as a text field with a dropdown button.
	def originatorNameInput(editable1: java.lang.Boolean, form1: Form[SepaPaymentForm], messages1: Messages, fieldConstructor1: FieldConstructor, request1: Http.Request, isNew1: java.lang.Boolean, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
		_display_(Seq[Any](format.raw("\n    "),
			format.raw("<div class=\"input-group "),
			_display_(invalidClass1("originatorName", form1)), format.raw("\">\n        "),
			_display_(if (!isDebit1(form1) && !allowOriginatorRecording1(request1)) {
				_display_(Seq[Any](format.raw("\n            "),
					format.raw("<select id=\""), _display_(id), format.raw("\" name=\""),
					_display_(name), format.raw("\" class=\"form-control form-select w-25 "),
					_display_(invalidClass1("originatorName", form1)), format.raw("\" "),
					_display_(inputFieldDisabledParam1(!editable1)),
					format.raw(">\n            "),
					_display_(SepaPaymentForm.loadOriginatorSequence(pmtType1(form1), user1(request1), !initializeAccountAndOriginator1(isNew1, request1))
						.withFilter(isOriginatorOption)
						.map { case (k, v) =>
							_display_(Seq[Any](format.raw("\n                "), format.raw("<option value=\""), _display_(k),
								format.raw("\" "),
								_display_(selectOptionSelectedValue1("originatorName", v, form1)), format.raw(">"), _display_(v),
								format.raw("</option>\n            ")))
						}),
					format.raw("\n            "),
					format.raw("</select>\n        ")))
			} else {
				_display_(Seq[Any](format.raw("\n            "),
					format.raw("<input type=\"text\" id=\""), _display_(id),
					format.raw("\" name=\""), _display_(name), format.raw("\" value=\""),
					_display_(value.getOrElse("")),
					format.raw("\" "),
					_display_(inputFieldReadonlyParam1(!editable1)),
					format.raw("\n                "),
					_display_(buildArgs(form1("originatorName"), params)(messages1)), format.raw(">\n                "),
					_display_(if (editable1) {
						_display_(Seq[Any](format.raw("\n                    "),
							_display_(textFieldDropdownButton(null,
								if (isDebit1(form1)) {
									// The zipWithIndex position makes each creditor link id
									// unique, because creditors carry no id of their own here.
									PaymentUtils.getCreditors(user1(request1).getName).zipWithIndex
										.withFilter(isCreditorEntry)
										.map { case ((name, creditorid), i) =>
											Seq('linkId -> (s"select_creditor_link_$i"), '_label -> name, 'data -> Seq('creditorid -> creditorid))
										}.toArray
								} else {
									SepaPaymentForm.loadOriginators(pmtType1(form1), user1(request1)).map { o: SepaOriginatorData =>
										Seq('_label -> o.getName,
											'id -> s"select_originator_item_${o.getPaymentOriginator.getId}",
											'linkId -> (s"select_originator_link_${o.getPaymentOriginator.getId}"),
											'data ->
												Seq('_label -> o.getName,
													'creditorid -> o.getCreditorId,
													'senderbic -> o.getSenderBic,
													if (o.getAddress != null) 'dept -> o.getAddress.getDepartment,
													if (o.getAddress != null) 'subdept -> o.getAddress.getSubDepartment,
													if (o.getAddress != null) 'street -> o.getAddress.getStreetName,
													if (o.getAddress != null) 'buildingnumber -> o.getAddress.getBuildingNumber,
													if (o.getAddress != null) 'buildingname -> o.getAddress.getBuildingName,
													if (o.getAddress != null) 'floor -> o.getAddress.getFloor,
													if (o.getAddress != null) 'postbox -> o.getAddress.getPostBox,
													if (o.getAddress != null) 'room -> o.getAddress.getRoom,
													if (o.getAddress != null) 'district -> o.getAddress.getDistrictName,
													if (o.getAddress != null) 'townlocation -> o.getAddress.getTownLocationName,
													if (o.getAddress != null) 'town -> o.getAddress.getTownName,
													if (o.getAddress != null) 'postcode -> o.getAddress.getPostCode,
													if (o.getAddress != null) 'subcountry -> o.getAddress.getCountrySubDivision,
													if (o.getAddress != null) 'country -> o.getAddress.getCountry
												)
										)
									}.toArray
								})(fieldConstructor1, messages1)),
							format.raw("\n                ")))
					} else null),
					format.raw("\n            ")))
			}),
			format.raw("\n        "),
			_display_(if (!isDebit1(form1)) {
				// The originator address modal button is rendered only for non-debit payments.
				_display_(Seq[Any](format.raw(" "),
					format.raw("\n            "),
					_display_(addressmodalbutton("originator_address_modal", false)), format.raw("\n        ")))
			} else null), format.raw("\n    "),
			format.raw("</div>\n"),
			_display_(if (editable1) {
				// The search box is rendered only when the form is editable. Otherwise the if
				// without an else yields Unit.
				_display_(Seq[Any](format.raw("\n    "),
					_display_(searchBox("originator_search")),
					format.raw("\n")))
			}), format.raw("\n")))
	}

	/**
	 * The parameter means "not editable", as callers pass !editable1. The same holds for the
	 * disabled variant below.
	 */
	private def inputFieldReadonlyParam1(readonly: java.lang.Boolean): Html = { if (readonly) HtmlFormat.escape("readonly=\"\"") else HtmlFormat.escape("") }
	private def inputFieldDisabledParam1(disabled: java.lang.Boolean): Html = { if (disabled) HtmlFormat.escape("disabled=\"\"") else HtmlFormat.escape("") }
	
	private def allowOriginatorRecording1(request1: Http.Request): Boolean = {
		paymentsPreferenceStore1(request1).getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)
	}
	
	/**
	 * A field with any form error gets the is-invalid class. It is used both on the wrapper div
	 * and on the select.
	 */
	private def invalidClass1(fieldHtmlId: String, form1: Form[SepaPaymentForm]): String = { if (form1(fieldHtmlId).hasErrors) { "is-invalid" } else { "" } }

	private def selectOptionSelectedValue1(fieldHtmlId: String, optionValue: String, form1: Form[SepaPaymentForm]): Html = {
		if (Utils.isSelectOptionSelected(form1(fieldHtmlId), optionValue)) HtmlFormat.escape("selected=\"\"") else HtmlFormat.escape("")
	}

	/**
	 * Filter of the originator options loop. It only checks that the entry is a (value, label)
	 * pair, so every option of the sequence is kept.
	 */
	def isOriginatorOption(option: (String, String)): Boolean = option match {
		case (k, v) => true
		case _ => false
	}

	/**
	 * Filter of the creditor dropdown loop over ((name, creditor id), index) pairs. Every creditor
	 * given as a pair is kept, so the indexes stay those of the full list.
	 */
	def isCreditorEntry(creditorWithIndex: ((String, String), Int)): Boolean = creditorWithIndex match {
		case ((name, creditorid), i) => true
		case _ => false
	}

  /**
   * Filter of the sender BIC loop over (BIC, index) pairs. Every pair is kept.
   */
  def isSenderBicEntry(bicWithIndex: (String, Int)): Boolean = bicWithIndex match {
    case (bic, i) => true
    case _ => false
  }

  /**
   * The list index keeps link ids distinct even for repeated BICs. For example, ("ABCDEF", 2)
   * gives linkId "select_senderBic_2" with the BIC also stored under data.
   */
  def senderBicItem(bicWithIndex: (String, Int)): Seq[(Symbol, Any)] = bicWithIndex match {
    case (bic, i) => Seq('_label -> bic, 'linkId -> ("select_senderBic_" + i), 'data -> Seq('bic -> bic))
  }

  /**
   * Filter of the creditor id loop over (creditor id, index) pairs. Every pair is kept.
   */
  def isCreditorIdEntry(creditorIdWithIndex: (String, Int)): Boolean = creditorIdWithIndex match {
    case (creditorId, i) => true
    case _ => false
  }

  /**
   * Same indexing scheme as the BIC entries, e.g. ("X1", 0) gives "select_creditorid_0". Creditor
   * entries carry no data map.
   */
  def creditorIdItem(creditorIdWithIndex: (String, Int)): Seq[(Symbol, Any)] = creditorIdWithIndex match {
    case (creditorId, i) => Seq('linkId -> ("select_creditorid_" + i), '_label -> creditorId)
  }

  /**
   * Renders the recipient name input. The field is read-only for debits or when not editable. The
   * recipient dropdown appears only when the field is editable, the payment is not a debit, and
   * the user's recipient count is nonzero and no more than the popup maximum. A maximum of 0
   * therefore always hides the dropdown. A None value renders as an empty value attribute.
   */
  def recipientNameInput(editable: java.lang.Boolean, form: Form[SepaPaymentForm], messages: Messages, fieldConstructor: FieldConstructor, request: play.mvc.Http.Request, id: String, name: String, value: Option[String], params: Map[Symbol,Any]):play.twirl.api.HtmlFormat.Appendable = {_display_(

        Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass1("recipientName", form)),format.raw("""">
        <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(inputFieldReadonlyParam1(isDebit1(form) || !editable)),format.raw("""
            """),_display_(buildArgs(form("recipientName"), params)(messages)),format.raw(""" """),format.raw("""value=""""),_display_(value.getOrElse("")),format.raw("""">
        """),_display_(if(editable && !isDebit1(form)) _display_(Seq[Any](format.raw("""
            """),_display_(if(maxRecipients1(request) != 0 && SepaPaymentForm.getRecipientsCount(user1(request), false, pmtType1(form).getRecipientPaymentType) != 0 && 
            maxRecipients1(request) >= SepaPaymentForm.getRecipientsCount(user1(request), false, pmtType1(form).getRecipientPaymentType)) _display_(Seq[Any](format.raw("""
                """),_display_(textFieldDropdownButton(null, 
                    SepaPaymentForm.loadRecipients(user1(request), false, pmtType1(form).getRecipientPaymentType).map(r => {
                        // Each item id carries the stored recipient id, e.g.
                        // "select_recipient_item_42", so ids stay unique across the list.
                        Seq(
                            '_label -> defining(if(showRecipientWithAccountNumber1(request) && r.getAccountNumber != null && r.getAccountNumber.nonEmpty) " " + r.getAccountNumber else "")(accNumber => {
                                // The account part keeps its leading space only until trim. For
                                // example, name "Miller", account "12345" and two tenants give
                                // "Miller (12345) (North)". With account display off, or a null or
                                // empty account, the label is just "Miller (North)".
                                if(accNumber != null && accNumber.nonEmpty) r.getDisplayName + " (" + accNumber.trim + ")" + getRecipientTenantSuffix1(r, request) else r.getDisplayName + getRecipientTenantSuffix1(r, request)
                            }), 
                            '_y -> ("select_recipient_item_" + r.getPaymentRecipient.getId)
                        ) ++
                        // the recipient's exact runtime class picks the detail entries
                        (r.getClass match {
                            // Cheque entries. Each address field falls back to "" when the cheque
                            // has no address, and a null LEI becomes "".
                            case cls if cls == classOf[ChequeRecipientData] => Seq(
                                    '_z -> ("select_cheque_link_" + r.getPaymentRecipient.getId),
                                    '_w -> defining(r.asInstanceOf[ChequeRecipientData])(cheque => Seq(
                                        'displayname -> r.getDisplayName,
                                        'name -> r.getName,
                                        'dept -> (if(cheque.getAddress != null) cheque.getAddress.getDepartment else ""),
                                        'subdept -> (if(cheque.getAddress != null) cheque.getAddress.getSubDepartment else ""),
                                        'street -> (if(cheque.getAddress != null) cheque.getAddress.getStreetName else ""),
                                        'buildingnumber -> (if(cheque.getAddress != null) cheque.getAddress.getBuildingNumber else ""),
                                        'buildingname -> (if(cheque.getAddress != null) cheque.getAddress.getBuildingName else ""),
                                        'floor -> (if(cheque.getAddress != null) cheque.getAddress.getFloor else ""),
                                        'postbox -> (if(cheque.getAddress != null) cheque.getAddress.getPostBox else ""),
                                        'room -> (if(cheque.getAddress != null) cheque.getAddress.getRoom else ""),
                                        'district -> (if(cheque.getAddress != null) cheque.getAddress.getDistrictName else ""),
                                        'townlocation -> (if(cheque.getAddress != null) cheque.getAddress.getTownLocationName else ""),
                                        'town -> (if(cheque.getAddress != null) cheque.getAddress.getTownName else ""),
                                        'postcode -> (if(cheque.getAddress != null) cheque.getAddress.getPostCode else ""),
                                        'subcountry -> (if(cheque.getAddress != null) cheque.getAddress.getCountrySubDivision else ""),
                                        (if(cheque.getAddress != null) 'country -> cheque.getAddress.getCountry),
                                        'purpose -> r.getPurpose,
                                        'feetype -> cheque.getFeeType,
                                        'lei -> (if(cheque.getLeiNumber != null) cheque.getLeiNumber else "")
                                    ))
                                )
                            // Mandate entries. Unlike the other address fields, 'addresscountry is
                            // null rather than "" when there is no address. The sign date is
                            // formatted with the locale of the current messages.
                            case cls if cls == classOf[SepaMandateData] => Seq(
                                    '_v -> ("select_mandate_link_" + r.getPaymentRecipient.getId),
                                    '_u -> defining(r.asInstanceOf[SepaMandateData])(mandate => Seq(
                                        'displayname -> r.getDisplayName,
                                        'name -> r.getName,
                                        'accountnumber -> r.getAccountNumber,
                                        'bankcode -> r.getBankCode,
                                        'creditor -> mandate.getCreditor,
                                        'creditorid -> mandate.getCreditorId,
                                        'mandateid -> r.getPaymentRecipient.getSepaMandateId,
                                        'mandatesigndate -> Utils.getDatePickerFormattedDate(messages.lang().locale, mandate.getMandateSignDate),
                                        'purpose -> r.getPurpose,
                                        'mandatetype -> enumName1(mandate.getMandateType),
                                        'sequencetype -> enumName1(mandate.getSequenceType),
                                        'addresscountry -> (if (mandate.getAddress() != null) mandate.getAddress.getCountry else null),
                                        'dept -> (if(mandate.getAddress != null) mandate.getAddress.getDepartment else ""),
                                        'subdept -> (if(mandate.getAddress != null) mandate.getAddress.getSubDepartment else ""),
                                        'street -> (if(mandate.getAddress != null) mandate.getAddress.getStreetName else ""),
                                        'buildingnumber -> (if(mandate.getAddress != null) mandate.getAddress.getBuildingNumber else ""),
                                        'buildingname -> (if(mandate.getAddress != null) mandate.getAddress.getBuildingName else ""),
                                        'floor -> (if(mandate.getAddress != null) mandate.getAddress.getFloor else ""),
                                        'postbox -> (if(mandate.getAddress != null) mandate.getAddress.getPostBox else ""),
                                        'room -> (if(mandate.getAddress != null) mandate.getAddress.getRoom else ""),
                                        'district -> (if(mandate.getAddress != null) mandate.getAddress.getDistrictName else ""),
                                        'townlocation -> (if(mandate.getAddress != null) mandate.getAddress.getTownLocationName else ""),
                                        'town -> (if(mandate.getAddress != null) mandate.getAddress.getTownName else ""),
                                        'postcode -> (if(mandate.getAddress != null) mandate.getAddress.getPostCode else ""),
                                        'subcountry -> (if(mandate.getAddress != null) mandate.getAddress.getCountrySubDivision else ""),
                                        'lei -> (if(mandate.getLeiNumber != null) mandate.getLeiNumber else "")
                                    ))
                                )
                            // Plain SEPA recipient. Unlike the mandate case, the sequence type is
                            // passed as-is instead of through enumName1.
                            case cls if cls == classOf[SepaRecipientData] => Seq(
                                '_t -> ("select_recipient_link_" + r.getPaymentRecipient.getId),
                                '_s -> defining(r.asInstanceOf[SepaRecipientData])(rd => Seq(
                                    'name -> r.getName,
                                    'displayName -> r.getDisplayName,
                                    'dept -> (if(rd.getAddress != null) rd.getAddress.getDepartment else ""),
                                    'subdept -> (if(rd.getAddress != null) rd.getAddress.getSubDepartment else ""),
                                    'street -> (if(rd.getAddress != null) rd.getAddress.getStreetName else ""),
                                    'buildingnumber -> (if(rd.getAddress != null) rd.getAddress.getBuildingNumber else ""),
                                    'buildingname -> (if(rd.getAddress != null) rd.getAddress.getBuildingName else ""),
                                    'floor -> (if(rd.getAddress != null) rd.getAddress.getFloor else ""),
                                    'postbox -> (if(rd.getAddress != null) rd.getAddress.getPostBox else ""),
                                    'room -> (if(rd.getAddress != null) rd.getAddress.getRoom else ""),
                                    'district -> (if(rd.getAddress != null) rd.getAddress.getDistrictName else ""),
                                    'townlocation -> (if(rd.getAddress != null) rd.getAddress.getTownLocationName else ""),
                                    'town -> (if(rd.getAddress != null) rd.getAddress.getTownName else ""),
                                    'postcode -> (if(rd.getAddress != null) rd.getAddress.getPostCode else ""),
                                    'subcountry -> (if(rd.getAddress != null) rd.getAddress.getCountrySubDivision else ""),
                                    (if(rd.getAddress != null) 'country -> rd.getAddress.getCountry),
                                    'accountnumber -> r.getAccountNumber,
                                    'bankcode -> r.getBankCode,
                                    'mandatesigndate -> Utils.getDatePickerFormattedDate(messages.lang().locale, rd.getMandateSignDate),
                                    'mandateid -> r.getPaymentRecipient.getSepaMandateId,
                                    'sequencetype -> rd.getSequenceType,
                                    'lei -> (if(rd.getLeiNumber != null) rd.getLeiNumber else ""),
                                    'purpose -> r.getPurpose
                                ))
                            )
                            // The foreign recipient's detail entries all come from foreignRecipientArgs.
                            case cls if cls == classOf[SepaForeignRecipientData] => Seq(
                                '_r -> ("select_foreign_recipient_link_" + r.getPaymentRecipient.getId),
                                '_q -> defining(r.asInstanceOf[SepaForeignRecipientData])(frd => foreignRecipientArgs(r, frd))
                            )
                            // The match compares exact classes, so a subclass of any of the four
                            // recipient types lands here. Such a recipient gets only the label and
                            // item id, with no link or detail entries.
                            case _ => Seq()
                        })
                    }).toArray
                )(fieldConstructor, messages)),format.raw("""
                """))) else null),format.raw("""
        """))) else null),format.raw("""
        """),_display_(addressmodalbutton("recipient_address_modal", editable && isForeignPayment1(form) && isChequePayment1(form))),format.raw("""
    """),format.raw("""</div>
"""),_display_(searchBox("recipient_search")),format.raw("""
""")))}
  
  /**
   * The preference is read anew on every call, and the template calls this twice per render.
   */
  private def maxRecipients1(request: play.mvc.Http.Request): Int = { paymentsPreferenceStore1(request).getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP) }
  /**
   * The tenant name is appended only when the user belongs to more than one tenant, e.g. "
   * (North)". With a single tenant, labels carry no suffix.
   */
  private def getRecipientTenantSuffix1(r: RecipientData, request: play.mvc.Http.Request): String = { if(user1(request).getTenants.size > 1) " (" + r.getTenant.getName + ")" else "" }

  // Country entries are only added when the corresponding address is present
  def foreignRecipientArgs(r: RecipientData, f: SepaForeignRecipientData): Seq[Any] = {
    Seq (
      'name -> r.getName(),
      'displayname -> r.getDisplayName(),
      'dept -> (if(f.getAddress != null) f.getAddress().getDepartment() else ""),
      'subdept -> (if(f.getAddress != null) f.getAddress().getSubDepartment() else ""),
      'street -> (if(f.getAddress != null) f.getAddress().getStreetName() else ""),
      'buildingnumber -> (if(f.getAddress != null) f.getAddress().getBuildingNumber() else ""),
      'buildingname -> (if(f.getAddress != null) f.getAddress().getBuildingName() else ""),
      'floor -> (if(f.getAddress != null) f.getAddress().getFloor() else ""),
      'postbox -> (if(f.getAddress != null) f.getAddress().getPostBox() else ""),
      'room -> (if(f.getAddress != null) f.getAddress().getRoom() else ""),
      'district -> (if(f.getAddress != null) f.getAddress().getDistrictName() else ""),
      'townlocation -> (if(f.getAddress != null) f.getAddress().getTownLocationName() else ""),
      'town -> (if(f.getAddress != null) f.getAddress().getTownName() else ""),
      'postcode -> (if(f.getAddress != null) f.getAddress().getPostCode() else ""),
      'subcountry -> (if(f.getAddress != null) f.getAddress().getCountrySubDivision() else ""),
      if(f.getAddress != null) 'country -> f.getAddress().getCountry(),
      'lei -> (if(f.getLeiNumber != null) f.getLeiNumber else ""),
      'accountnumber -> r.getAccountNumber(),
      'clearingsystem -> f.getClearingSystemId(),
      'bankcode -> r.getBankCode(),
      'bankname -> r.getBankName(),
      'purpose -> r.getPurpose(),
      'bankdept -> (if(f.getBankAddress != null) f.getBankAddress().getDepartment() else ""),
      'banksubdept -> (if(f.getBankAddress != null) f.getBankAddress().getSubDepartment() else ""),
      'bankstreet -> (if(f.getBankAddress != null) f.getBankAddress().getStreetName() else ""),
      'bankbuildingnumber -> (if(f.getBankAddress != null) f.getBankAddress().getBuildingNumber() else ""),
      'banktown -> (if(f.getBankAddress != null) f.getBankAddress().getTownName() else ""),
      'bankbuildingname -> (if(f.getBankAddress != null) f.getBankAddress().getBuildingName() else ""),
      'bankfloor -> (if(f.getBankAddress != null) f.getBankAddress().getFloor() else ""),
      'bankpostbox -> (if(f.getBankAddress != null) f.getBankAddress().getPostBox() else ""),
      'bankroom -> (if(f.getBankAddress != null) f.getBankAddress().getRoom() else ""),
      'bankdistrict -> (if(f.getBankAddress != null) f.getBankAddress().getDistrictName() else ""),
      'banktownlocation -> (if(f.getBankAddress != null) f.getBankAddress().getTownLocationName() else ""),
      'bankpostcode -> (if(f.getBankAddress != null) f.getBankAddress().getPostCode() else ""),
      'banksubcountry -> (if(f.getBankAddress != null) f.getBankAddress().getCountrySubDivision() else ""),
      if(f.getBankAddress != null) 'bankcountry -> f.getBankAddress().getCountry(),
      'feetype -> (if(f.getFeeType == null || f.getFeeType.isEmpty) "SHAR" else f.getFeeType),
      'intermediarybic -> f.getIntermediaryBic()
    )
  }

  def deliveryNameInput(form: Form[SepaPaymentForm], messages: Messages, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
    
    _display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass1("deliveryName", form)),format.raw("""">
    <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
        """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("deliveryName"), params)(messages)),format.raw(""">
    """),_display_(addressmodalbutton("ultimate_recipient_address_modal", false)),format.raw("""
    """),format.raw("""</div>
""")))
  }
  
  def recipientBankInput(form: Form[SepaPaymentForm], messages: Messages, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
    
    _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group """),_display_(invalidClass1("recipientBank", form)),format.raw("""">
                <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("recipientBank"), params)(messages)),format.raw(""">
                """),_display_(addressmodalbutton("recipient_bank_address_modal", false)),format.raw("""
                """),format.raw("""</div>
            """)))
  }
  
  def amountField(form: Form[SepaPaymentForm], messages: Messages, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, isNew: java.lang.Boolean, request: Http.Request, showDiscountButton: Boolean): Html = {
    
    _display_(Seq[Any](format.raw("""
    """),_display_(if(!showCurrencyForSepaPayment1(isNew, request, form) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("""
        """),_display_(input(form("amount", messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amountInEuro"), '_id -> "amount_group", readonlyArg1("amount", editable, request, form), mandatoryClass1("amount", editable, request, form)) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group """),_display_(invalidClass1("amount", form)),format.raw("""">
            <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("amount"), htmlArgs)(messages)),format.raw(""">
                """),_display_(if(showDiscountButton && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                    data-bs-target="#discount_modal">
                    """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.discount")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}(fieldConstructor, messages)),format.raw("""
    """)))}
    else {_display_(Seq[Any](format.raw("""
        """),_display_(input(form("amount", messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"), '_id -> "amount_group", readonlyArg1("amount", editable, request, form), mandatoryClass1("amount", editable, request, form), 'description -> <span id="counter_value_text" class="bl-input-row-last"></span>) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group """),_display_(invalidClass1("amount", form)),format.raw("""">
            <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(value.get),format.raw(""""""")))}),format.raw(""" """),_display_(buildArgs(form.apply("amount"), htmlArgs + ('class -> (if (showDiscountButton && !isForeignPayment1(form)) "w-50" else "w-75")))(messages)),format.raw(""">
            <select id="currency" name="currency" class="form-control form-select w-25" """),_display_(if(!editable) {_display_(Seq[Any](format.raw("""
                """),format.raw("""disabled="" """)))}),format.raw(""">
            """),_display_(for((k,v) <- PaymentUtils.getCurrencies) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(selectOptionSelectedValue1("currency", k, form)),format.raw(""">"""),_display_(v),format.raw("""</option>
            """)))}),format.raw("""
            """),format.raw("""</select>
                """),_display_(if(showDiscountButton && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                    data-bs-target="#discount_modal">
                    """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.discount")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}(fieldConstructor, messages)),format.raw("""
    """)))}),format.raw("""
""")))
  }
  
  def genericPurposeFields(form: Form[SepaPaymentForm], messages: Messages, fieldConstructor: FieldConstructor, editable: java.lang.Boolean, request: Http.Request, threeLinePurpose: Boolean): Html = {
    
    _display_(Seq[Any](format.raw("""
        """),_display_(if(threeLinePurpose) {_display_(Seq[Any](format.raw("""
            """),_display_(text(form("purpose1"), 'maxlength->35, readonlyArg1("purpose1", editable, request, form), 'class->mandatoryPurposeClass1("purpose1", editable, request, form), requiredPurpose1, 'placeholder->BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"))(fieldConstructor, messages)),format.raw("""
            """),_display_(text(form("purpose2"), 'maxlength->35, readonlyArg1("purpose2", editable, request, form), 'placeholder->"")(fieldConstructor, messages)),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(!threeLinePurpose && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("""
            """),_display_(radiogroup(form("structuredPurpose"), Seq("false"->BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), "true"->BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creditorReference")), 'class->"", 'inline->true, disabledArg1("structuredPurpose", editable, request, form))(fieldConstructor, messages)),format.raw("""
        """)))}),format.raw("""

        """),_display_(defining(if(threeLinePurpose) "purpose3" else "purpose") { purposeFieldId =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(if(threeLinePurpose) Seq('maxlength->35) else Seq('placeholder->BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), 'maxlength->140, 'class->mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1)) { purposeArgs => purposeField(form, purposeFieldId, messages, editable, fieldConstructor, request, purposeArgs) }),format.raw("""
        """)))}),format.raw("""
    """)))
  }

  /**
   * Renders the purpose text field between raw whitespace. The description shows the same shifted
   * "MMMM yyyy" date as the last dropdown entry, so a change to the Utils.addToDate arguments
   * belongs in both places. The form and request go to disabledArg1 as well.
   */
  def purposeField(form: Form[SepaPaymentForm], purposeFieldId: String, messages: Messages, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, request: Request, purposeArgs: Seq[(Symbol, Any)]): Html = {_display_(Seq(format.raw("\n                "),_display_(text(
                      form(purposeFieldId),
                      purposeArgs ++ Seq(
                          'description -> play.api.i18n.Messages("periodicpayments.purpose.description",
                              new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), 2, 1)))(messages),
                          disabledArg1("purpose", editable, request, form),
                          // preset purpose templates offered as dropdown entries while the field is editable
                          (if(editable){
                          // Each label formats the current date with the pattern that its entry's
                          // template names, such as dd.MM.yyyy for "DATE dd.MM.yyyy". Yesterday
                          // and the shifted month follow the same rule. Month names follow the
                          // request locale. Every label calls new Date() on its own. When the
                          // field is not editable, the 'dropdownItems key is still passed, but its
                          // value is null.
                          'dropdownItems -> Array(
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("dd.MM.yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_1",
                                      'data -> Seq('template -> "DATE dd.MM.yyyy")
                                  ),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("yyyyMMdd", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_2",
                                      'data -> Seq('template -> "DATE yyyyMMdd")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("d. MMMM yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_3",
                                      'data -> Seq('template -> "DATE d. MMMM yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.currentmonth", new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_4",
                                      'data -> Seq('template -> "DATE MMMM yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yesterday", new SimpleDateFormat("dd.MM.yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), -1))),
                                      'linkId -> "purpose_select_link_5",
                                      'data -> Seq('template -> "DATE-1d dd.MM.yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.nextMonth", new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), 2, 1))),
                                      'linkId -> "purpose_select_link_6",
                                      'data -> Seq('template -> "DATE+1M MMMM yyyy"))
                    )} else 'dropdownItems -> null)
                  ): _*)(fieldConstructor, messages)),format.raw("\n            ")))}

}
