/*
 * Renders the fields of an Austrian tax office payment as a fragment for an enclosing form, in
 * editable or read-only mode, and loads the script matching that mode. Field state comes from
 * fieldEnabled, which needs both the editable flag and TaxOfficePaymentForm.isFieldEnabled for the
 * current user. readonlyArg, disabledArg and mandatoryArg turn that answer into attribute pairs.
 * The date lines come from the fee messages bound in the form, each rendered by taxofficedateline
 * with its index. In editable mode a hidden template row and an add button carrying the next free
 * index follow them.
 */
package views.html.payments

import java.util.Date

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PermissionsLoader.AccountType
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import de.businesslogics.format.sepa.at.AustrianFeeMessage
import models.TaxOfficePaymentForm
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
import views.html.forms.{bankCodeField, datepicker, free, hidden, select, text}
import views.html.helper.FieldConstructor

/**
 * Eight type arguments: the form, two flags, the payment context and the generic-purpose flag, then
 * the field constructor, request and messages.
 */
object taxofficepayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[TaxOfficePaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,FieldConstructor,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Fetched anew from the request's username attribute on each call, so every field check, the
   * account list and the tax office list each look the user up.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * The && short-circuits, so with editable false the permission check is never asked. editable
   * must be non-null because it is unboxed here.
   */
  private def fieldEnabled(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): Boolean =
    editable && TaxOfficePaymentForm.isFieldEnabled(fieldName, user)

  /**
   * For text fields, whose readonly values are still posted. The '_a pair is a placeholder so the
   * call site always passes one argument.
   */
  private def readonlyArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    if (fieldEnabled(fieldName, editable)) '_a -> false else 'readonly -> true

  /**
   * For selects, where readonly has no effect; disabled selects are not posted with the form.
   */
  private def disabledArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    if (fieldEnabled(fieldName, editable)) '_a -> false else 'disabled -> true

  /**
   * A locked field never carries the mandatory class. For example, with editable true but
   * originatorName refused by isFieldEnabled, that field gets class "" and readonly.
   */
  private def mandatoryArg(fieldName: String, editable: java.lang.Boolean)(implicit request: Request): (Symbol, Any) =
    '_class -> (if (fieldEnabled(fieldName, editable)) "mandatory" else "")

  /**
   * A payment to the Austrian tax office: the tax office as recipient (one of the stored tax
   * office recipients), the tax account number as reference, regular or urgent service level and
   * the date lines, each a tax period with its fee lines (fee type and amount). Purpose and amount
   * are made from the date lines when the payment is validated, so they are only shown.
   *
   * @param editable false shows the payment read-only.
   * @param isNew true for a payment being created.
   * @param allowGenericPurpose Taken like the other payment pages take it; tax payments build their
   *                            purpose from the date lines, so there is no purpose field it applies to.
   */
  def apply(form: Form[TaxOfficePaymentForm], editable: java.lang.Boolean, isNew: java.lang.Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: java.lang.Boolean)(implicit fieldConstructor: FieldConstructor, request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // paymentContextType only decides whether the execution date is shown, and isNew only reaches
    // the script, as a string.
    _display_ {
      {
        // Labels come from BankingApiMessages for the locale of messages. The date line heading,
        // the add button and the amount description come from Play's Messages instead.
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // The payment type that filters the account lists.
        def pmtType: PmtType = {
          val name = Utils.fieldValue(form, "pmtType")
          // A missing or empty value falls back to AUSTRIAN_TAX_PAYMENT. Any other string must be
          // an exact PmtType constant name, as valueOf throws IllegalArgumentException otherwise.
          if (name == null || name.isEmpty) PmtType.AUSTRIAN_TAX_PAYMENT else PmtType.valueOf(name)
        }

        // Periodic payments and payment templates get no execution date field; every other context
        // shows the datepicker.
        def showExecutionDate: Boolean =
          paymentContextType != PaymentContextType.PERIODIC_PAYMENT && paymentContextType != PaymentContextType.PAYMENT_TEMPLATE

        // True only for a non-null, non-empty originatorAccountId. In read-only mode without it,
        // the account select gives way to read-only IBAN and BIC text fields.
        def hasAccount: Boolean = Utils.fieldValue(form, "originatorAccountId") != null && Utils.fieldValue(form, "originatorAccountId").nonEmpty

        // Editable mode lists every IBAN account of the user for pmtType, while read-only mode
        // fetches only the account already in the form. The third tuple element is dropped so the
        // select gets (id, label) pairs.
        def accounts: Seq[(String, String)] =
          (if (editable) PaymentUtils.getAccountsSeq(user.getName, pmtType, AccountType.IBAN, true, false, messages)
           else PaymentUtils.getSingleAccountSeq(user.getName, Utils.fieldValue(form, "originatorAccountId"), pmtType, AccountType.IBAN, messages))
            .map { case (id, name, _) => id -> name }

        // The stored tax offices, with account and BIC as data of the entries.
        def recipientItems: Array[Seq[(Symbol, Any)]] =
          // The index makes each entry's linkId unique: select_taxoffice_recipient_link_0, _1 and
          // so on, in list order.
          TaxOfficePaymentForm.loadRecipients(user).asScala.zipWithIndex.map { case (r, i) =>
            Seq[(Symbol, Any)]('_label -> r.getDisplayName, 'linkId -> ("select_taxoffice_recipient_link_" + i),
              'data -> Seq('name -> r.getDisplayName, 'accountnumber -> r.getAccountNumber, 'bankcode -> r.getBankCode))
          }.toArray

        // The tax periods of the payment, as read from the stored purpose or rebuilt by the last
        // validation.
        def feeMessages: Seq[AustrianFeeMessage] =
          // Empty when the form has no bound value or when its fee message list is null.
          if (form.value.isPresent && form.value.get.getFeeMessages != null) form.value.get.getFeeMessages.asScala.toSeq else Seq.empty

        // Date line rows follow the fee messages with indexes 0 to n-1, and editable mode with
        // none gets one blank row 0. The add button's data-dateline-index is max(size, 1), the
        // next unused index: 0 messages give a blank row 0 and index 1, while 3 messages give rows
        // 0 to 2 and index 3. The template row carries index XXXX. The tax office dropdown is
        // attached only when editable, with a placeholder pair otherwise. The amount field is
        // always read-only.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(if (editable) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/taxofficepayment.js", "taxofficepayment_js")("isNew" -> isNew.toString)),format.raw("""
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
"""),_display_(text(form("recipientName"), '_label -> label("GeneralMessages.taxOffice"), 'maxlength -> 70, 'autocomplete -> "off",
    mandatoryArg("recipientName", editable), readonlyArg("recipientName", editable),
    (if (editable) 'dropdownItems -> recipientItems else '_a -> ""))),format.raw("""
"""),_display_(text(form("recipientAccount"), '_label -> label("GeneralMessages.iban"), 'maxlength -> 34, readonlyArg("recipientAccount", editable))),format.raw("""
"""),_display_(bankCodeField(form("recipientBankCode"), '_label -> label("GeneralMessages.bic"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg("recipientBankCode", editable))),format.raw("""
"""),_display_(text(form("reference"), '_label -> label("GeneralMessages.taxAccountNumber"), 'maxlength -> 35, mandatoryArg("reference", editable), readonlyArg("reference", editable))),format.raw("""

"""),_display_(select(form("serviceLevel"), TaxOfficePaymentForm.loadTaxOfficeServiceLevels(messages), '_label -> label("GeneralMessages.serviceLevel"), disabledArg("serviceLevel", editable))),format.raw("""

"""),_display_(if (showExecutionDate) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("executionDate", messages.lang()), new Date(), null, false,
        '_label -> label("GeneralMessages.executionDate"), mandatoryArg("executionDate", editable), readonlyArg("executionDate", editable))),format.raw("""
""")))} else {null}),format.raw("""

<hr>
<h5>"""),_display_(Messages("taxofficepayment.datelines")),format.raw("""</h5>
<div id="bl-taxoffice-datelines">
"""),_display_(for ((feeMessage, i) <- feeMessages.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
    """),_display_(taxofficedateline(i.toString, form, Some(feeMessage), editable)),format.raw("""
""")))}),format.raw("""
"""),_display_(if (editable && feeMessages.isEmpty) {_display_(Seq[Any](format.raw("""
    """),_display_(taxofficedateline("0", form, None, editable)),format.raw("""
""")))} else {null}),format.raw("""
</div>
"""),_display_(if (editable) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="hidden" id="bl-taxoffice-dateline-template">
        """),_display_(taxofficedateline("XXXX", form, None, editable)),format.raw("""
    </div>
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary bl-taxoffice-add-dateline" data-dateline-index=""""),_display_(math.max(feeMessages.size, 1)),format.raw("""">
            <span class="fa fa-plus bl-button-icon" aria-hidden="true"></span>
            """),_display_(Messages("taxofficepayment.newdateline")),format.raw("""
        </button>
    """)))}),format.raw("""
""")))} else {null}),format.raw("""

<hr>
"""),_display_(text(form("amount", messages.lang()), '_label -> label("GeneralMessages.amountInEuro"), 'readonly -> true,
    'description -> (if (editable) Messages("taxofficepayment.amount.description") else ""))),format.raw("""
"""),_display_(if (!editable) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("purpose"), '_label -> label("GeneralMessages.purpose"), 'readonly -> true)),format.raw("""
""")))} else {null}),format.raw("""
"""))
      }
    }
  }

  /**
   * apply with field constructor, request and messages as ordinary parameters, in that order.
   */
  def render(form:Form[TaxOfficePaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:java.lang.Boolean,fieldConstructor:FieldConstructor,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  /**
   * apply as a curried function: the five payment arguments, then the three implicit ones.
   */
  def f:((Form[TaxOfficePaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (FieldConstructor,Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (fieldConstructor,request,messages) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
