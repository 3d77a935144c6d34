package views.html.payments

import java.util.Date

import de.businesslogics.banking.api.{BankingApiMessages, PermissionsLoader}
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.payments.core.PreferenceConstants
import models.{AustrianForeignPaymentForm, SepaPaymentForm}
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.{`list asScalaBuffer`, `set AsJavaSet`}
import play.data.Form
import play.i18n.{Messages => LangMessages}
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils
import views.Utils.getBranding
import views.html.{ibanbicmodal, javascript, modal}
import views.html.forms.{accountNumberField, bankCodeField, checkbox, datepicker, free, hidden, radiogroup, select, text}
import views.html.helper.{FieldConstructor, input}

/**
 * The three flag parameters are boxed java.lang.Boolean. Every `if(editable)`,
 * `if(allowGenericPurpose)` and similar test unboxes through Scala's implicit Boolean2boolean. A
 * null flag therefore throws NullPointerException while the page renders; it is never treated as
 * false.
 */
object sepapayment extends BaseScalaTemplate[Html,Format[Html]](HtmlFormat) with Template8[Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,LangMessages,FieldConstructor,Html] {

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

_display_(addressmodal(form, "recipient", "recipient_address_modal", if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payerAddress") else "sepaforeignrecipient.recipientaddress", editable, mandatoryRecipientAddressFields1(form), if(isDebit1(form)) "payment.payeraddress.info" else if(!isForeignPayment1(form)) "payment.recipientaddress.info" else null, false)),format.raw("\n\n"),

_display_(if(isForeignPayment1(form) || isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(addressmodal(form, "bank", "recipient_bank_address_modal", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bankAddress"), editable, iso00100103Only = false)),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(addressmodal(form, "delivery", "ultimate_recipient_address_modal", "sepapayment.deliveryAddress", editable, iso00100103Only = false)),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(editable && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(modal(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.enterDiscount"), 'id -> "discount_modal") {_display_(Seq[Any](format.raw("\n        "),format.raw("""<table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td><label for="discount_modal_amount">"""),_display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amount")),format.raw("""</label></td>
                    <td>
                        <input type="text" id="discount_modal_amount" class="form-control">
                    </td>
                </tr>
                <tr>
                    <td><label for="discount_modal_discount">"""),_display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.discount")),format.raw("""</label></td>
                    <td>
                        <input type="text" id="discount_modal_discount" class="form-control">
                    </td>
                </tr>
                <tr>
                    <td><label for="discount_modal_purpose">"""),_display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose")),format.raw("""</label></td>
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
        }) { accounts => anonfunApply1(form, messages, fieldConstructor, editable, request, accounts) }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),format.raw("<hr>\n    "),_display_(if(editable && SepaPaymentForm.isFieldEnabled("createNewMandate", user1(request), pmtType1(form))) {_display_(Seq[Any](format.raw("\n        "),_display_(checkbox(form("createNewMandate"), '_label -> "sepapayment.mandate.createNew")),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),_display_(defining(paymentsPreferenceStore1(request).getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP)) { maxRecipients =>
        // The popup limit is read once from the preference store, only for debit payments, and
        // passed in as maxRecipients. The limit reaches the recipient part only through this
        // argument.
        anonfunApply10(form, messages, editable, fieldConstructor, request, maxRecipients)
    }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(input(form("originatorName"), '_label -> originatorNameLabel1(messages, form), readonlyArg1("originatorName", editable, request, form), mandatoryClass1("originatorName", editable, request, form), 'size -> 70, 'autocomplete -> "off") { (id, name, value, htmlArgs) =>
    // Play's input helper calls this block with the field id, name, current value and htmlArgs.
    // Arguments whose names start with an underscore, such as '_label, and 'id go to the field
    // constructor and are left out of htmlArgs. 'size, 'autocomplete and the readonly and
    // mandatory pairs are passed through. isNew is passed only to this block, not to the recipient
    // block below.
    anonfunApply14(editable, form, messages, fieldConstructor, request, isNew, id, name, value, htmlArgs)
  }),format.raw("\n\n"),

_display_(if(isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(bankCodeField(form("senderBic"), 'maxLength -> 11, 'autocomplete -> "off", '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sendingInstitute"), readonlyArg1("senderBic", editable, request, form), mandatoryClass1("senderBic", editable, request, form), 'containerId -> "senderBic_search", 'displayMenu -> "senderBic_dropdown", if(editable) 'data -> SepaPaymentForm.getAllSenderBics(User.getUser(request.attrs.get(Security.USERNAME))).zipWithIndex.withFilter(bicWithIndex => anonfunApply21(bicWithIndex)).map(bicWithIndex => anonfunApply22(bicWithIndex)).toArray else 'data -> "")),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),format.raw("\n    "),_display_(text(form("creditorId"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.creditorId"), 'maxlength -> 35, readonlyArg1("creditorId", editable, request, form), 'autocomplete -> Utils.getBranding.reorderFieldsForDebitPayments(), if(editable) 'data -> PaymentUtils.getCreditorIds(user1(request).getName).zipWithIndex.withFilter(creditorIdWithIndex => anonfunApply23(creditorIdWithIndex)).map(creditorIdWithIndex => anonfunApply24(creditorIdWithIndex)).toArray else 'data -> "")),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(getBranding.showUltimateOriginatorAndRecipient(user1(request)) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("ultimateOriginator"), 'maxlength -> 70, readonlyArg1("ultimateOriginator", editable, request, form), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.ultimatePayee") else BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.ultimateOriginator")))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!editable) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("originatorAccount"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.iban"), '_hiddenFieldName -> true)),format.raw("\n    "),_display_(text(form("originatorBankCode"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bic"), '_hiddenFieldName -> true)),format.raw("\n")))} else {null}),format.raw("\n\n"),

format.raw("<hr> "),format.raw("\n\n"),

_display_(hidden(form("recipientId"))),format.raw("\n\n"),

_display_(input(form("recipientName"), '_label -> recipientNameLabel1(messages, form), readonlyArg1("recipientName", editable, request, form), mandatoryClass1("recipientName", editable, request, form), 'size -> 140, 'autocomplete -> "off", 'description -> recipientNameDescription1(form)) { (id, name, value, htmlArgs) =>
    // 'size is the visible width of the field, 140 here against 70 for the originator. It does not
    // cap how much can be typed. 'description has no underscore, so it reaches anonfunApply25
    // inside htmlArgs like 'size does.
    anonfunApply25(editable, form, messages, fieldConstructor, request, id, name, value, htmlArgs)
  }),format.raw("\n\n"),

_display_(if(getBranding.showUltimateOriginatorAndRecipient(user1(request)) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("ultimateRecipient"), 'maxlength -> 70, readonlyArg1("ultimateRecipient", editable, request, form), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.ultimatePayer") else BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.ultimateRecipient")))),format.raw("\n")))}
  else if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n"),_display_(input(form("deliveryName"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.ultimatePayee"), readonlyArg1("deliveryName", editable, request, form)) { (id, name, value, htmlArgs) =>
    // This arm is an else-if. The delivery name appears only when the ultimate originator and
    // recipient fields are not shown, either because branding hides them or because the payment is
    // foreign or relay. A cheque payment that meets the ultimate-field condition gets the
    // ultimateRecipient field and no deliveryName field. The delivery address modal near the top
    // still renders for every cheque payment.
    anonfunApply33(form, messages, id, name, value, htmlArgs)
  }),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("mandateReference"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.mandateReference"), 'maxlength -> 35, mandatoryClass1("mandateReference", editable, request, form), readonlyArg1("mandateReference", editable, request, form))),format.raw("\n\n    "),_display_(datepicker(form("mandateSignDate", messages.lang()), null, new Date(), true, '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.mandateSignDate"), readonlyArg1("mandateSignDate", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(accountNumberField(form("recipientAccount"), '_label -> (if(isForeignPayment1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumberIban") else BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.iban")), 'maxLength -> 42, readonlyArg1("recipientAccount", editable, request, form), 'autocomplete -> "off", mandatoryClass1("recipientAccount", editable, request, form))),format.raw("\n\n    "),

    _display_(if(!isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(if(getBranding.showBicInSepaPaymentForm) {_display_(Seq[Any](format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bic"), readonlyArg1("recipientBankCode", editable, request, form), 'containerId -> "bic_search")),format.raw("\n        ")))} else {null}),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bic"), readonlyArg1("recipientBankCode", editable, request, form), mandatoryClass1("recipientBankCode", editable, request, form), '_help -> "true")),format.raw("\n            "),_display_(text(form("recipientBank"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank"), 'maxLength -> 128, readonlyArg1("recipientBank", editable, request, form))),format.raw("\n        ")))}
        else {_display_(Seq[Any](format.raw("\n            "),_display_(if(getBranding.showClearingSystemInSepaPaymentForm) {_display_(Seq[Any](format.raw("\n                "),_display_(select(form("clearingSystem"), PaymentUtils.getClearingSystems, '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.clearingSystem"), disabledArg1("clearingSystem", editable, request, form))),format.raw("\n            ")))} else {null}),format.raw("\n            "),_display_(bankCodeField(form("recipientBankCode"), 'maxLength -> 11, 'autocomplete -> "off", 'bankaccountid -> "recipientAccount", '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bankCodeBic"), readonlyArg1("recipientBankCode", editable, request, form), mandatoryClass1("recipientBankCode", editable, request, form), '_help -> "true")),format.raw("\n            "),_display_(input(form("recipientBank"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank"), readonlyArg1("recipientBank", editable, request, form), 'maxLength -> 128) { (id, name, value, htmlArgs) =>
    // This branch is reached only for a foreign or relay payment that is not ATX and not a cheque.
    // Here the bank name is a custom input rather than the plain text field used for ATX. The
    // correspondent-bank BIC field that follows exists only in this branch. The clearing-system
    // select above it also depends on branding.
    anonfunApply34(form, messages, id, name, value, htmlArgs)
  }),format.raw("\n            "),_display_(bankCodeField(form("intermediaryBic"), 'maxLength -> 11, 'autocomplete -> "off", '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.correspondentBankBic"), readonlyArg1("intermediaryBic", editable, request, form))),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n    "),

    _display_(if(displayIbanDialog1(request) && editable && allowRecipientRecording1(request) && !isDebit1(form) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(free() {_display_(Seq[Any](format.raw("\n            "),format.raw("<button type=\"button\" class=\"btn btn-secondary w-100\" data-bs-toggle=\"modal\" data-bs-target=\"#determineIban_modal\">\n            "),_display_(Messages("sepapayment.determineIban")),format.raw("\n            "),format.raw("</button>\n        ")))}),format.raw("\n    ")))} else {null}),format.raw("\n")))} else {null}),format.raw("\n"),format.raw("\n"),

_display_(if(isRelay1(form) || (isForeignPayment1(form) && !isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("feeType"), AustrianForeignPaymentForm.loadATXFeeTypes(messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.feeType"), disabledArg1("feeType", editable, request, form), mandatoryClass1("feeType", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("feeType"), SepaPaymentForm.loadFeeTypes(messages.lang().locale(), isRelay1(form) || isForeignPayment1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.feeType"), disabledArg1("feeType", editable, request, form), mandatoryClass1("feeType", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n\n"),

format.raw("<hr> "),format.raw("\n\n"),

_display_(defining(editable && Utils.getBranding.showDiscountButton()) { showDiscountButton =>
    // The flag is computed once and handed to anonfunApply35. Because `&&` short-circuits, the
    // branding check runs only when the form is editable, and the flag is always false for a
    // read-only form.
    anonfunApply35(form, messages, editable, fieldConstructor, isNew, request, showDiscountButton)
  }),format.raw("\n\n"),

_display_(if(isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("chktype"), PaymentUtils.getChequeTypes(messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.chequeType"), disabledArg1("chktype", editable, request, form))),format.raw("\n    "),_display_(select(form("deliveryMethod"), PaymentUtils.getDeliveryMethods(messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.deliveryMethod"), disabledArg1("deliveryMethod", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(allowGenericPurpose) {_display_(Seq[Any](format.raw("\n    "),_display_(defining(getBranding.doSEPAThreeLinesPurpose()) { threeLinePurpose =>
        // With allowGenericPurpose, purpose layout is left to anonfunApply40. Otherwise it is
        // decided inline below. Three-line mode gives three fields of 35 characters, at most 105
        // in all, and only the first carries the label and the required marker. Single-field mode
        // allows 140 characters. Domestic non-relay payments also get a radio choice between free
        // purpose and creditor reference.
        anonfunApply40(form, messages, fieldConstructor, editable, request, threeLinePurpose)
    }),format.raw("\n")))}
  else {_display_(Seq[Any](format.raw("\n    "),_display_(if(getBranding.doSEPAThreeLinesPurpose()) {_display_(Seq[Any](format.raw("\n        "),_display_(text(form("purpose1"), 'maxlength -> 35, readonlyArg1("purpose1", editable, request, form), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"), 'class -> mandatoryPurposeClass1("purpose1", editable, request, form), requiredPurpose1)),format.raw("\n        "),_display_(text(form("purpose2"), 'maxlength -> 35, readonlyArg1("purpose2", editable, request, form), '_label -> "")),format.raw("\n        "),_display_(text(form("purpose3"), 'maxlength -> 35, readonlyArg1("purpose3", editable, request, form), '_label -> "")),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(!isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("\n            "),_display_(radiogroup(form("structuredPurpose"), Seq(("false" -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose")),("true" -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.creditorReference"))), '_label -> "", '_inline -> true, disabledArg1("structuredPurpose", editable, request, form))),format.raw("\n            "),_display_(text(form("purpose"), '_label -> "sepapayment.purposepaymentreference", 'class -> mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1, 'maxlength -> 140, readonlyArg1("purpose", editable, request, form))),format.raw("\n        ")))}
        else {_display_(Seq[Any](format.raw("\n            "),_display_(text(form("purpose"), 'maxlength -> 140, readonlyArg1("purpose", editable, request, form), 'class -> mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1, '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"))),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))}),format.raw("\n\n"),

_display_(if(showPaymentCategories1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("paymentCategory"), AustrianForeignPaymentForm.getCategories(user1(request), messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentCategory"), disabledArg1("paymentCategory", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("paymentCategory"), PaymentUtils.getSepaCategories(user1(request), messages.lang().locale(), isUrgent1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentCategory"), disabledArg1("paymentCategory", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n"),

_display_(if(showPaymentTypes1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form) && !isChequePayment1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("purposeCode"), AustrianForeignPaymentForm.getPurposeCodes(user1(request), messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentMethod"), disabledArg1("purposeCode", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(if(!(isATX1(form) && isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n            "),_display_(select(form("purposeCode"), PaymentUtils.getSepaPurposeCodes(user1(request), messages.lang().locale(), isUrgent1(form)), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentMethod"), disabledArg1("purposeCode", editable, request, form))),format.raw("\n        ")))} else {null}),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showInstructionPriority1(form, request)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("instructionPriority"), PaymentUtils.getSepainstructionPriorities(messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.priority"), disabledArg1("instructionPriority", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(isDebit1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(select(form("sequenceType"), PaymentUtils.getSepaSequenceTypes(messages.lang().locale()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sequenceType"), disabledArg1("sequenceType", editable, request, form), mandatoryClass1("sequenceType", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),format.raw("\n"),

_display_(if(isRelay1(form) || (isForeignPayment1(form) && !isChequePayment1(form))) {_display_(Seq[Any](format.raw("\n    "),_display_(if(isATX1(form)) {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("serviceLevel"), AustrianForeignPaymentForm.loadATXInternationalServiceLevel(messages), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.serviceLevel"), disabledArg1("serviceLevel", editable, request, form), mandatoryClass1("serviceLevel", editable, request, form))),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(select(form("serviceLevel"), SepaPaymentForm.loadInternationalServiceLevel(messages.lang().locale(), user1(request)), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.serviceLevel"), disabledArg1("serviceLevel", editable, request, form), mandatoryClass1("serviceLevel", editable, request, form))),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n\n"),format.raw("\n"),

_display_(if(isForeignPayment1(form)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("instrForDbtrAgt"), readonlyArg1("instrForDbtrAgt", editable, request, form), 'maxlength -> 140, '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.instructionForBank"))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(!isPeriodic1(paymentContextType) && !isTemplate1(paymentContextType)) {_display_(Seq[Any](format.raw("\n    "),_display_(datepicker(form("executionDate", messages.lang()), new Date(), null, true, '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentDate") else BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionDate")), readonlyArg1("executionDate", editable, request, form), mandatoryClass1("executionDate", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showReference1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(text(form("reference"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.endToEndReference"), 'maxlength -> 35, readonlyArg1("reference", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(editable && !isDebit1(form) && allowRecipientRecording1(request)) {_display_(Seq[Any](format.raw("\n    "),_display_(checkbox(form("rememberRecipient"), '_label -> (if(isDebit1(form)) BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.savePayer") else BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.saveRecipient")), disabledArg1("rememberRecipient", editable, request, form))),format.raw("\n\n    "),_display_(radiogroup(form("createNewRecipient"), Seq(("false" -> "payment.rememberrecipient.updateExisting"), ("true" -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.createNewRecipient"))), '_label -> "", '_inline -> true, disabledArg1("createNewRecipient", editable, request, form))),format.raw("\n")))} else {null}),format.raw("\n\n"),

_display_(if(showSingleBookingCheckbox1(request, form)) {_display_(Seq[Any](format.raw("\n    "),_display_(checkbox(form("singleBooking"), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.displayAsSingleBooking"), disabledArg1("singleBooking", editable, request, form))),format.raw("\n\n    "),_display_(if(getBranding.showBatchBookingWarning) {_display_(Seq[Any](format.raw("\n        "),_display_(free('class -> "hidden", 'id -> "batchBookingWarning") {_display_(Seq[Any](format.raw("\n            "),format.raw("<div class=\"alert alert-warning\" role=\"alert\">"),_display_(Messages("sepapayment.batchBookingWarning")),format.raw("</div>\n        ")))}),format.raw("\n    ")))}
    else {_display_(Seq[Any](format.raw("\n        "),_display_(free('class -> "hidden", 'id -> "batchBookingSalaWarning") {_display_(Seq[Any](format.raw("\n            "),format.raw("<div class=\"alert alert-warning\" role=\"alert\">"),_display_(Messages("sepapayment.batchBookingSalaWarning")),format.raw("</div>\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))} else {null}),format.raw("\n"))
    }
  }

}
