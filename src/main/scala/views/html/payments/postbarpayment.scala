/*
 * Renders the form of an Austrian Postbar payment and sets each field's readonly, disabled and
 * mandatory state. A field counts as enabled only when the page is editable and PostbarPaymentForm
 * allows that field for the current user. The helpers readonlyArg, disabledArg and mandatoryArg
 * turn that single decision into one attribute pair per field. The local definitions in apply
 * choose several things: the accounts, whether the execution date appears, and the stored
 * recipients offered as a dropdown. The output then lists the fields in page order. render and f
 * only forward to apply.
 */
package views.html.payments

import java.util.Date

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PermissionsLoader.AccountType
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import models.PostbarPaymentForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import scala.jdk.CollectionConverters._
import views.Utils
import views.html.javascript
import views.html.forms.{checkbox, datepicker, hidden, select, text}
import views.html.helper.FieldConstructor

/**
 * Eight type arguments: the form, two flags, the payment context and the generic-purpose flag, then
 * request, messages and field constructor.
 */
object postbarpayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[PostbarPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The user is looked up again on every call from the username in the request attributes, so each
   * enabled-check repeats this lookup.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * Both conditions must hold for a field to be enabled. A false editable disables every field,
   * whatever the per-user setting says. editable is unboxed here, so it must not be null.
   */
  private def fieldEnabled(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): Boolean =
    editable && PostbarPaymentForm.isFieldEnabled(fieldName, user)

  /**
   * Enabled text fields get the placeholder pair '_a -> false, so each call site can pass exactly
   * one pair in either case. Readonly inputs are still submitted with the form.
   */
  private def readonlyArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    if (fieldEnabled(fieldName, editable)) '_a -> false else 'readonly -> true

  /**
   * This variant is used for the select and checkbox fields, because the HTML readonly attribute
   * has no effect on selects and checkboxes. Disabled controls are left out of the form
   * submission.
   */
  private def disabledArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    if (fieldEnabled(fieldName, editable)) '_a -> false else 'disabled -> true

  private def mandatoryArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    // The mandatory class is only added while the field can be edited. A read-only field gets an
    // empty class, so it is not marked as required.
    '_class -> (if (fieldEnabled(fieldName, editable)) "mandatory" else "")

  /**
   * An Austrian Postbar payment: cash paid out by the post office to the person named as ultimate
   * recipient, at the address and PLZ given. Recipient name and account of the transfer are fixed
   * (PostbarPaymentForm.RECIPIENT); the Postbar details (earliest payout, storage, forwarding,
   * payout in person, payout mode with SMS number or post office PLZ) travel in the purpose.
   *
   * @param editable false shows the payment read-only.
   * @param isNew true for a payment being created.
   * @param allowGenericPurpose true where the purpose may hold the placeholders of a generic
   *                            purpose (periodic payments and templates).
   */
  def apply(form: Form[PostbarPaymentForm], editable: java.lang.Boolean, isNew: java.lang.Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: java.lang.Boolean)(implicit request: Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // The local definitions below are defs, so each one is evaluated again wherever the output
    // uses it.
    _display_ {
      {
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // The payment type is fixed, so the account lookups below only offer accounts for this
        // type.
        def pmtType: PmtType = PmtType.AUSTRIAN_POSTBAR_PAYMENT

        def showExecutionDate: Boolean =
          // Periodic payments and templates carry no single execution date, so the date picker is
          // omitted for those two contexts and shown for every other context.
          paymentContextType != PaymentContextType.PERIODIC_PAYMENT && paymentContextType != PaymentContextType.PAYMENT_TEMPLATE

        // An account id that is null or empty counts as no account. On a read-only page this
        // replaces the account select with read-only IBAN and BIC text fields.
        def hasAccount: Boolean = Utils.fieldValue(form, "originatorAccountId") != null && Utils.fieldValue(form, "originatorAccountId").nonEmpty

        // An editable page lists the user's IBAN accounts for the Postbar type. A read-only page
        // looks up only the stored account. In both cases the third element of each triple is
        // dropped, so the select receives id-to-name pairs.
        def accounts: Seq[(String, String)] =
          (if (editable) PaymentUtils.getAccountsSeq(user.getName, pmtType, AccountType.IBAN, true, false, messages)
           else PaymentUtils.getSingleAccountSeq(user.getName, Utils.fieldValue(form, "originatorAccountId"), pmtType, AccountType.IBAN, messages))
            .map { case (id, name, _) => id -> name }

        // The stored Postbar recipients to choose the ultimate recipient from, with their address
        // and payout settings as data of the entries.
        def recipientItems: Array[Seq[(Symbol, Any)]] =
          // Each stored recipient becomes a dropdown entry whose link id ends in its position, for
          // example select_postbar_recipient_link_0 for the first one. Its address, PLZ,
          // forwarding, in-person, SMS and post PLZ values are attached as data. A null payout
          // mode is sent as an empty string. The dropdown is only attached to the ultimate
          // recipient field when the page is editable.
          PostbarPaymentForm.loadRecipients(user).asScala.zipWithIndex.map { case (r, i) =>
            Seq[(Symbol, Any)]('_label -> r.getDisplayName, 'linkId -> ("select_postbar_recipient_link_" + i),
              'data -> Seq('name -> r.getDisplayName, 'address1 -> r.getAddress1, 'address2 -> r.getAddress2, 'plz -> r.getPlz,
                'forward -> r.isForward, 'inperson -> r.isInPerson,
                'payoffmode -> (if (r.getPayOffMode != null) r.getPayOffMode.name else ""),
                'smsnumber -> r.getSmsNumber, 'postplz -> r.getPostPlz))
          }.toArray

        // An editable page loads postbarpayment.js with isNew as a string, while a read-only page
        // loads payment_readonly.js. The purpose is mandatory only when the branding requires it,
        // and its generic-purpose hint appears only when generic purposes are allowed and the page
        // is editable. Amounts and dates are bound with the request's language.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(if (editable) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/postbarpayment.js", "postbarpayment_js")("isNew" -> isNew.toString)),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/payment_readonly.js")()),format.raw("""
""")))}),format.raw("""

"""),_display_(if (editable || hasAccount) {_display_(Seq[Any](format.raw("""
    """),_display_(select(form("originatorAccountId"), accounts, '_label -> Utils.getBranding.originatorAccountLabel(messages), mandatoryArg("originatorAccountId", editable), disabledArg("originatorAccountId", editable))),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("originatorAccount"), '_label -> label("GeneralMessages.iban"), 'readonly -> true)),format.raw("""
    """),_display_(text(form("originatorBankCode"), '_label -> label("GeneralMessages.bic"), 'readonly -> true)),format.raw("""
""")))}),format.raw("""
"""),_display_(text(form("originatorName"), '_label -> label("GeneralMessages.originator"), 'maxlength -> 70, 'autocomplete -> "off", mandatoryArg("originatorName", editable), readonlyArg("originatorName", editable))),format.raw("""

<hr>
"""),_display_(hidden(form("recipientId"))),format.raw("""
"""),_display_(text(form("ultimateRecipient"), '_label -> label("GeneralMessages.recipient"), 'maxlength -> 70, 'autocomplete -> "off",
    mandatoryArg("ultimateRecipient", editable), readonlyArg("ultimateRecipient", editable),
    (if (editable) 'dropdownItems -> recipientItems else '_a -> ""))),format.raw("""
"""),_display_(text(form("address1"), '_label -> label("GeneralMessages.address"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE, readonlyArg("address1", editable))),format.raw("""
"""),_display_(text(form("address2"), '_label -> "", 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE, readonlyArg("address2", editable))),format.raw("""
"""),_display_(text(form("plz"), '_label -> label("GeneralMessages.postCode"), 'maxlength -> PostbarPaymentForm.LENGTH_PLZ, mandatoryArg("plz", editable), readonlyArg("plz", editable))),format.raw("""

<hr>
"""),_display_(text(form("amount", messages.lang()), '_label -> label("GeneralMessages.amountInEuro"), mandatoryArg("amount", editable), readonlyArg("amount", editable))),format.raw("""

"""),_display_(if (showExecutionDate) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("executionDate", messages.lang()), new Date(), null, false,
        '_label -> label("GeneralMessages.executionDate"), mandatoryArg("executionDate", editable), readonlyArg("executionDate", editable))),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(text(form("purposePart"), '_label -> label("GeneralMessages.purpose"), 'maxlength -> 140,
    (if (Utils.getBranding.isPurposeMandatory) mandatoryArg("purposePart", editable) else '_a -> false), readonlyArg("purposePart", editable),
    'description -> (if (allowGenericPurpose && editable) Messages("payment.genericpurpose.description") else ""))),format.raw("""

<hr>
"""),_display_(checkbox(form("earliestPayment"), '_label -> "", '_text -> label("GeneralMessages.earliestPayment"), disabledArg("earliestPayment", editable))),format.raw("""
"""),_display_(datepicker(form("earliestPaymentDate", messages.lang()), new Date(), null, true, '_label -> "", readonlyArg("earliestPaymentDate", editable))),format.raw("""
"""),_display_(checkbox(form("storeUntil"), '_label -> "", '_text -> label("GeneralMessages.storeUntil"), disabledArg("storeUntil", editable))),format.raw("""
"""),_display_(datepicker(form("storeUntilDate", messages.lang()), new Date(), null, true, '_label -> "", readonlyArg("storeUntilDate", editable))),format.raw("""
"""),_display_(checkbox(form("noForward"), '_label -> "", '_text -> label("GeneralMessages.noForward"), disabledArg("noForward", editable))),format.raw("""
"""),_display_(checkbox(form("inPerson"), '_label -> "", '_text -> label("GeneralMessages.inPerson"), disabledArg("inPerson", editable))),format.raw("""

"""),_display_(select(form("payOffMode"), PostbarPaymentForm.payOffModeOptions(messages), '_label -> label("GeneralMessages.payoffMode"), disabledArg("payOffMode", editable))),format.raw("""
"""),_display_(text(form("smsNumber"), '_label -> label("GeneralMessages.payoffMode.PayOffSms"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_SMS_NUMBER, readonlyArg("smsNumber", editable))),format.raw("""
"""),_display_(text(form("postPlz"), '_label -> label("GeneralMessages.payoffMode.PayOffPostPlz"), 'maxlength -> PostbarPaymentForm.LENGTH_PLZ, readonlyArg("postPlz", editable))),format.raw("""
"""))
      }
    }
  }

  /**
   * This is the Template8 entry point, which passes the request, messages and field constructor to
   * apply as its implicit list.
   */
  def render(form:Form[PostbarPaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:java.lang.Boolean,request:Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

  /**
   * This is the curried form: first the five form values, then the three implicit values.
   */
  def f:((Form[PostbarPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (request,messages,fieldConstructor) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

  /**
   * This returns the template object itself.
   */
  def ref: this.type = this

}
