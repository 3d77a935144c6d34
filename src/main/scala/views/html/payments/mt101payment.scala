/*
 * Renders the fields of an MT101 transfer as one HTML fragment, either for input or read-only. The
 * editable flag drives most of it: which script is loaded, whether the originator account is a
 * select or two fixed text fields, and the pairs from readonlyArg, disabledArg and mandatoryArg,
 * which lock or mark every field at once. The helpers local to apply read the form's current
 * values through Utils.fieldValue, so the account list and payment type follow what the form
 * already holds. paymentContextType only decides whether the execution date is shown, and isNew
 * reaches the script as text.
 */
package views.html.payments

import java.util.Date

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.mt101.MT101FeeType
import de.businesslogics.banking.api.PermissionsLoader.AccountType
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import de.businesslogics.banking.payments.api.PreferenceUtil
import models.Mt101PaymentForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.html.javascript
import views.html.forms.{accountNumberField, bankCodeField, buildArgs, checkbox, datepicker, hidden, mandatoryDescription, select, text}
import views.html.helper
import views.html.helper.FieldConstructor

/**
 * Eight type arguments: the form, two flags, the payment context and a fourth flag, then request,
 * messages and field constructor.
 */
object mt101payment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[Mt101PaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /** Execution dates may lie at most this many days ahead, as Mt101PaymentForm accepts. */
  private val MaxExecutionDateOffset = 15

  /**
   * Looks the user up from the request's username attribute on each call. It serves the account
   * list and the recipient-recording preference.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * Unlike the originator template, these pairs depend on editable alone, so all fields are locked
   * or open together. An open field gets '_a -> false so that each call site can always pass one
   * pair.
   */
  private def readonlyArg(editable: java.lang.Boolean): (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true

  /**
   * Used for the originator account and fee type selects, where readonly would have no effect in
   * HTML. A disabled select is not submitted with the form.
   */
  private def disabledArg(editable: java.lang.Boolean): (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true

  /**
   * Flags a field as mandatory by its CSS class in an editable form. A read-only form gets an
   * empty class, so nothing is flagged.
   */
  private def mandatoryArg(editable: java.lang.Boolean): (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")

  /**
   * A transfer requested by SWIFT MT101: ordering customer with account, name and address lines
   * and the BICs of the sending and the receiving institution, beneficiary with account, address
   * and bank (BIC, optionally an intermediary), amount and currency, the four purpose lines, the
   * charges (OUR, SHA, BEN) and the instruction codes of field 23E. All text lines take 35
   * characters of the SWIFT character set.
   *
   * @param editable false shows the payment read-only.
   * @param isNew true for a payment being created.
   * @param showMandatoryDescription true shows the note on mandatory fields above the fields
   *                                 (the payment form shows it itself for templates).
   */
  def apply(form: Form[Mt101PaymentForm], editable: java.lang.Boolean, isNew: java.lang.Boolean, paymentContextType: PaymentContextType, showMandatoryDescription: java.lang.Boolean = false)(implicit request: Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Output order: first the script for editing or for the read-only view. Next comes the note on
    // mandatory fields, only when editable and showMandatoryDescription both hold. Then the
    // originator, recipient and recipient bank sections follow, split by rules. After them come
    // amount with currency, execution date, the purpose lines, reference, fee type and instruction
    // codes, and last the remember-recipient checkbox.
    _display_ {
      {
        // Field labels come from BankingApiMessages in the current locale, while the checkbox text
        // goes through Play's Messages.
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Reads the payment type from the form. No value or an empty one, e.g. "", gives
        // MT101_TRANSFER. Any other text goes to PmtType.valueOf unchanged and must equal a
        // constant's name exactly. It is recomputed on each call of accounts.
        def pmtType: PmtType = {
          val name = Utils.fieldValue(form, "pmtType")
          if (name == null || name.isEmpty) PmtType.MT101_TRANSFER else PmtType.valueOf(name)
        }

        // Periodic payments and templates take their dates from the schedule or when generated.
        def showExecutionDate: Boolean =
          // Any other context, including null, shows the date, because both comparisons are then
          // true.
          paymentContextType != PaymentContextType.PERIODIC_PAYMENT && paymentContextType != PaymentContextType.PAYMENT_TEMPLATE

        // True only for a non-empty originatorAccountId. A read-only payment without one shows the
        // stored originatorAccount and originatorBankCode as plain text instead of an empty
        // account select.
        def hasAccount: Boolean = Utils.fieldValue(form, "originatorAccountId") != null && Utils.fieldValue(form, "originatorAccountId").nonEmpty

        // While editing all accounts of the user are offered, otherwise only the stored one.
        def accounts: Seq[(String, String)] =
          (if (editable) PaymentUtils.getAccountsSeq(user.getName, pmtType, AccountType.IBAN, true, false, messages)
           else PaymentUtils.getSingleAccountSeq(user.getName, Utils.fieldValue(form, "originatorAccountId"), pmtType, AccountType.IBAN, messages))
            .map { case (id, name, _) => id -> name }

        // Counts from the moment of rendering: a page rendered on day D allows dates up to day
        // D+15. The datepicker gets this as its upper bound and the current date as its lower
        // bound.
        def latestExecutionDate: Date = Utils.addToDate(new Date(), MaxExecutionDateOffset)

        // One option per MT101FeeType constant, in the order values returns them. Each option
        // posts the constant's name and shows its description in the request's locale.
        def feeTypes: Seq[(String, String)] = MT101FeeType.values.toSeq.map(t => t.name -> t.getDescription(messages.lang.locale))

        // Returns the Bootstrap invalid marker for a field with errors. The amount group needs it
        // because its markup is written by hand inside helper.input and not by a field helper.
        def invalidClass(fieldName: String): String = if (form(fieldName).hasErrors) "is-invalid" else ""

        // Amount and execution date are bound with messages.lang() so their values are formatted
        // for that locale. The currency select is plain HTML: it is disabled, and so not posted,
        // when the payment is not editable, and the option equal to the form's currency is marked
        // selected, otherwise the browser shows the first. purpose1 is mandatory only when the
        // branding says so. Limits: 34 characters for the IBAN, 11 for a BIC, 16 for the
        // reference, 140 for the instruction codes. The checkbox needs editable and
        // allowUnrestrictedRecipientRecording for the user.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(if (editable) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/mt101payment.js", "mt101payment_js")("isNew" -> isNew.toString)),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/payment_readonly.js")()),format.raw("""
""")))}),format.raw("""

"""),_display_(if (editable && showMandatoryDescription) {_display_(Seq[Any](format.raw("""
    """),_display_(mandatoryDescription()),format.raw("""
""")))} else {null}),format.raw("""

"""),format.raw("""<h5>"""),_display_(label("GeneralMessages.originator")),format.raw("""</h5>
"""),_display_(if (editable || hasAccount) {_display_(Seq[Any](format.raw("""
    """),_display_(select(form("originatorAccountId"), accounts, '_label -> Utils.getBranding.originatorAccountLabel(messages), mandatoryArg(editable), disabledArg(editable))),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("originatorAccount"), '_label -> label("GeneralMessages.accountNumberIban"), 'readonly -> true)),format.raw("""
    """),_display_(text(form("originatorBankCode"), '_label -> label("GeneralMessages.bic"), 'readonly -> true)),format.raw("""
""")))}),format.raw("""
"""),_display_(text(form("originatorName"), '_label -> label("GeneralMessages.name"), 'maxlength -> 35, 'autocomplete -> "off", mandatoryArg(editable), readonlyArg(editable))),format.raw("""
"""),_display_(text(form("originatorName2"), '_label -> "", 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("originatorStreet"), '_label -> label("GeneralMessages.street"), 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("originatorTown"), '_label -> label("GeneralMessages.town"), 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(bankCodeField(form("senderBic"), '_label -> label("GeneralMessages.sendingInstitute"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg(editable))),format.raw("""
"""),_display_(bankCodeField(form("receiverBic"), '_label -> label("GeneralMessages.receivingInstitute"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg(editable))),format.raw("""

<hr>
<h5>"""),_display_(label("GeneralMessages.recipient")),format.raw("""</h5>
"""),_display_(hidden(form("recipientId"))),format.raw("""
"""),_display_(text(form("recipientName"), '_label -> label("GeneralMessages.name"), 'maxlength -> 35, 'autocomplete -> "off", mandatoryArg(editable), readonlyArg(editable))),format.raw("""
"""),_display_(text(form("recipientName2"), '_label -> "", 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("recipientStreet"), '_label -> label("GeneralMessages.street"), 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("recipientTown"), '_label -> label("GeneralMessages.town"), 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(accountNumberField(form("recipientAccount"), '_label -> label("GeneralMessages.accountNumberIban"), 'maxLength -> 34, 'autocomplete -> "off", mandatoryArg(editable), readonlyArg(editable))),format.raw("""

<hr>
<h5>"""),_display_(label("GeneralMessages.recipientBank")),format.raw("""</h5>
"""),_display_(bankCodeField(form("recipientBankCode"), '_label -> label("GeneralMessages.bic"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg(editable))),format.raw("""
"""),_display_(bankCodeField(form("intermediaryBankCode"), '_label -> label("GeneralMessages.correspondentBankBic"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg(editable))),format.raw("""

<hr>
"""),_display_(helper.input(form("amount", messages.lang()), '_label -> label("GeneralMessages.amount"), '_id -> "amount_group", mandatoryArg(editable), readonlyArg(editable)) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass("amount")),format.raw("""">
        <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if (value.isDefined) {_display_(Seq[Any](format.raw("""value=""""),_display_(value.get),format.raw("""" """)))} else {null}),_display_(buildArgs(form("amount"), htmlArgs + ('class -> "w-75"))),format.raw(""">
        <select id="currency" name="currency" class="form-control form-select w-25" """),_display_(if (!editable) "disabled" else ""),format.raw(""">
        """),_display_(for ((k, v) <- PaymentUtils.getCurrencies) yield {_display_(Seq[Any](format.raw("""
            """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(if (k == Utils.fieldValue(form, "currency")) "selected" else ""),format.raw(""">"""),_display_(v),format.raw("""</option>""")))}),format.raw("""
        </select>
    </div>
""")))}),format.raw("""

"""),_display_(if (showExecutionDate) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("executionDate", messages.lang()), new Date(), latestExecutionDate, false,
        '_label -> label("GeneralMessages.executionDate"), mandatoryArg(editable), readonlyArg(editable))),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(text(form("purpose1"), '_label -> label("GeneralMessages.purpose"), 'maxlength -> 35, readonlyArg(editable),
    (if (Utils.getBranding.isPurposeMandatory) mandatoryArg(editable) else '_a -> false))),format.raw("""
"""),_display_(text(form("purpose2"), '_label -> "", 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("purpose3"), '_label -> "", 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("purpose4"), '_label -> "", 'maxlength -> 35, readonlyArg(editable))),format.raw("""
"""),_display_(text(form("reference"), '_label -> label("GeneralMessages.reference"), 'maxlength -> 16, readonlyArg(editable))),format.raw("""

"""),_display_(select(form("feeType"), feeTypes, '_label -> label("GeneralMessages.feeType"), mandatoryArg(editable), disabledArg(editable))),format.raw("""
"""),_display_(text(form("instructionCodes"), '_label -> label("GeneralMessages.instructionCodes"), 'maxlength -> 140, readonlyArg(editable),
    'placeholder -> "URGP, PHON")),format.raw("""

"""),_display_(if (editable && PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {_display_(Seq[Any](format.raw("""
    """),_display_(checkbox(form("rememberRecipient"), '_label -> "", '_text -> Messages("payment.rememberrecipient"))),format.raw("""
""")))} else {null}),format.raw("""
"""))
      }
    }
  }

  /**
   * The uncurried form of apply. showMandatoryDescription has no default here, so callers of
   * render must pass it.
   */
  def render(form:Form[Mt101PaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,showMandatoryDescription:java.lang.Boolean,request:Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,isNew,paymentContextType,showMandatoryDescription)(request,messages,fieldConstructor)

  /**
   * A curried function value over the same parameters, handing them to apply unchanged.
   */
  def f:((Form[Mt101PaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,isNew,paymentContextType,showMandatoryDescription) => (request,messages,fieldConstructor) => apply(form,editable,isNew,paymentContextType,showMandatoryDescription)(request,messages,fieldConstructor)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
