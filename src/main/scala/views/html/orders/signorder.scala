/*
 * Renders the form on which a user signs bank orders. The orders are re-sorted by payment type and
 * numbered by position. That index names each order's posted fields (bankOrdersStrings, useVop and
 * additionalInfos) and its card id, and a hidden requestString is posted for the whole batch. The
 * menu argument decides where the form posts and where the back links lead. The
 * verification-of-payee controls follow from the bank settings and the user's permissions. Signing
 * goes through passwordmodal, which the sign button opens and which can be shown straight away
 * after a failed attempt.
 */
package views.html.orders

import controllers.Sent
import controllers.routes
import controllers.util.BankOrder
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.api.VopUtil
import de.businesslogics.banking.database.vo.{Send, User}
import java.lang.Boolean
import models.{BankOrderWithPayments, SignOrdersForm, WebAuthnData}
import models.PasswordForm.PasswordOperation
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{amount, bankicon, breadcrumbs, date, flash, globalErrors, javascript, main, passwordmodal}
import views.html.forms.free
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The page for signing bank orders before they are sent: eight page arguments, then the request and
 * the messages.
 */
object signorder extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template10[Form[SignOrdersForm],java.util.List[BankOrderWithPayments],Menu,Boolean,java.util.Map[String,String],java.util.Map[String,Send],WebAuthnData,String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Each order shows its ticket, its payments and, where the bank and the user allow it, the choice
   * of verification of payee; the signer may add information to each order. The orders are listed
   * sorted by payment type, the order of the form's lists (see SignOrdersForm.fillForm). Orders from
   * open payments are signed through the open payments, those of folder files through the folder
   * files, all others through the sent orders.
   *
   * @param menu the menu the signing started from (Sent, OpenPayments or SendFolderFiles)
   * @param showPasswordModal whether the password dialog opens right away (after a wrong password)
   * @param flashMap messages to show above the orders; null for none
   * @param existingOrders orders sent before with the same data, by file name; null or empty for none
   * @param csvMd5Hash the MD5 hash of the CSV file the orders were converted from; null if none
   */
  def apply(signOrdersForm: Form[SignOrdersForm], bankOrders: java.util.List[BankOrderWithPayments], menu: Menu, showPasswordModal: Boolean, flashMap: java.util.Map[String,String], existingOrders: java.util.Map[String,Send], webAuthnData: WebAuthnData, csvMd5Hash: String)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The defs below are re-evaluated on every use, so orders runs sortByPmtType again wherever it
    // is read. The numbered fields only line up if that sort yields the same order on each call.
    _display_ {
      {

/**
 * Made implicitly available to the helper templates called below that require a field constructor.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * The user named by the request's Security.USERNAME attribute. It is fetched again each time it is
 * read, which happens per order in the VoP checks and per payment in the salary check.
 */
def user: User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

/**
 * The Java locale that BankingApiMessages.getString needs; the Messages(...) calls use the
 * implicit messages instead.
 */
def locale = messages.lang.locale

/**
 * Only Menu.OpenPayments and Menu.SendFolderFiles are told apart; any other menu value, Sent
 * included, takes the sent-order routes below.
 */
def fromOpenPayments: scala.Boolean = menu == Menu.OpenPayments

// the orders in the order of the form's lists
def orders: java.util.List[BankOrderWithPayments] = BankOrderWithPayments.sortByPmtType(bankOrders)

def fromFolderFiles: scala.Boolean = menu == Menu.SendFolderFiles

/**
 * csvMd5Hash goes into the route only on the sent-order path; the open-payment and folder routes
 * take no arguments.
 */
def action = if (fromOpenPayments) routes.OpenPayments.signOrder() else if (fromFolderFiles) routes.Folders.sendFiles() else routes.Sent.sendFile(csvMd5Hash)

/**
 * Used both for the breadcrumb link and for the abort button. The breadcrumb label is
 * openpayments.title only for open payments, so folder files show sent.title together with the
 * folder list link.
 */
def backLink = if (fromOpenPayments) routes.OpenPayments.index(true) else if (fromFolderFiles) routes.Folders.listFiles() else routes.Sent.index()

// the request string of the orders: as submitted, else the string forms of the orders
def requestString: String = signOrdersForm("requestString").value.getOrElse(BankOrder.getRequestStringForBankOrders(orders))

/**
 * The payment types that can use verification of payee; looked up anew for each order that
 * vopAllowed checks.
 */
def vopTypes = PaymentUtils.getSupportedVopPaymentTypes(true)

// whether the order may be sent with verification of payee, and whether it must be
def vopAllowed(order: BankOrder): scala.Boolean = order.getBank.isVopActivated && order.getPmtType != null &&
  vopTypes.contains(order.getPmtType) && VopUtil.hasVopPermission(user, order.getBank, order.getPmtType)

/**
 * Mandatory when the bank demands VoP and the order holds exactly one payment, or when the user
 * lacks permission to send this payment type without VoP. It only counts where vopAllowed also
 * holds, so a mandatory but disallowed order shows no VoP control at all. Example: a bank with
 * mandatory VoP, three payments and a user with non-VoP permission gives false, so the checkbox is
 * optional. A mandatory box is checked and disabled; since disabled inputs are not submitted, a
 * hidden useVop field posts true in its place.
 */
def vopMandatory(order: BankOrder): scala.Boolean = (order.getBank.isVopMandatory && order.getPayments.size == 1) ||
  (order.getPmtType != null && !VopUtil.hasNonVopPermission(user, order.getBank, order.getPmtType))

/**
 * value is an Option, so contains("true") is false when nothing was submitted. Every optional box
 * therefore starts unchecked on the first render, and after a failed submit it keeps the user's
 * choice.
 */
def vopChecked(index: Int): scala.Boolean = signOrdersForm("useVop[" + index + "]").value.contains("true")

/**
 * The description is built with an empty file type and then trimmed; the page escapes it with
 * HtmlFormat.escape before passing it to bankicon.
 */
def orderTitle(order: BankOrder): String =
  PaymentUtils.getOrderDescription(order.getBank, order.getOrderType, "", messages).trim

// The page title counts the sorted orders. Flash messages appear only for a non-null map, and the
// already-sent warning lists one line per file name. Each card posts order.toString under
// bankOrdersStrings[index] and uses the same string for the ticket print link to Sent.printTicket.
// A salary payment's amount is replaced by a notice unless Util.displaySalaries allows the user to
// see it. The additional information field shows the submitted value, else nothing, and accepts up
// to 255 characters. The sign button is of type button and only opens the password modal, which
// sits inside the form.
Seq[Any](format.raw("""
"""),_display_(main(Messages("signorder.title", orders.size), Messages("signorder.lead"), menu, "orders/sign-order") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/signorder.js", "signorder_js")("params" -> Sent.loadSignOrderJsParameters(messages, orders, request))),format.raw("""

    """),_display_(breadcrumbs((if (fromOpenPayments) "openpayments.title" else "sent.title") -> List('link -> backLink), "signorder.breadcrumb" -> null)),format.raw("""

    """),_display_(if (flashMap != null) flash(flashMap) else null),format.raw("""

    """),_display_(if (existingOrders != null && !existingOrders.isEmpty) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-warning" role="alert">
        <p>"""),_display_(Messages("signorder.alreadysent.info.start")),format.raw("""</p>
        <ul>
            """),_display_(for ((file, order) <- existingOrders) yield {_display_(Seq[Any](format.raw("""<li>"""),_display_(Messages("signorder.alreadysent.info.item", file, order.getSent, order.getOriginalSendType, order.getOrderNumber, order.getBank.getDisplayName)),format.raw("""</li>
            """)))}),format.raw("""
        </ul>
    </div>
    """)))} else null),format.raw("""

    """),_display_(form(action, 'id -> "signorder_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(signOrdersForm.globalErrors)),format.raw("""
        <input type="hidden" name="requestString" value=""""),_display_(requestString),format.raw("""">

        """),_display_(for ((bankOrder, index) <- orders.zipWithIndex) yield {_display_(defining(bankOrder.getBankOrder) { order =>_display_(Seq[Any](format.raw("""
        <div class="card mb-3" id="signorder_order_"""),_display_(index),format.raw("""">
            <div class="card-header">
                <h4 class="card-title">"""),_display_(bankicon(order.getBank, true, HtmlFormat.escape(orderTitle(order)))),format.raw("""</h4>
            </div>
            <div class="card-body">
                <input type="hidden" name="bankOrdersStrings["""),_display_(index),format.raw("""]" value=""""),_display_(order.toString),format.raw("""">
                """),_display_(if (order.getOriginalFileName != null) {_display_(Seq[Any](format.raw("""
                <p><b>"""),_display_(getString(locale, "GeneralMessages.file")),format.raw(""":</b> """),_display_(order.getOriginalFileName),format.raw("""</p>
                """)))} else null),format.raw("""
                <pre class="bl-pre-ticket">"""),_display_(order.getDisplayText(locale)),format.raw("""</pre>
                <p><a href=""""),_display_(routes.Sent.printTicket(order.toString)),format.raw("""" target="_blank" rel="noopener"><span class="fa fa-print bl-button-icon"></span>"""),_display_(getString(locale, "GeneralMessages.printTicket")),format.raw("""</a></p>

                """),_display_(defining(order.getPayments) { payments =>_display_(if (!payments.isEmpty) {_display_(Seq[Any](format.raw("""
                <div class="bl-content-scrollable">
                <table class="table table-striped table-sm">
                    <thead>
                        <tr>
                            <th>"""),_display_(getString(locale, "GeneralMessages.recipient")),format.raw("""</th>
                            <th class="d-none d-sm-table-cell">"""),_display_(getString(locale, "GeneralMessages.recipientAccount")),format.raw("""</th>
                            <th class="text-right">"""),_display_(getString(locale, "GeneralMessages.amount")),format.raw("""</th>
                            <th class="d-none d-md-table-cell">"""),_display_(getString(locale, "GeneralMessages.purpose")),format.raw("""</th>
                            <th class="d-none d-md-table-cell">"""),_display_(getString(locale, "GeneralMessages.executionDate")),format.raw("""</th>
                        </tr>
                    </thead>
                    <tbody>
                    """),_display_(for (payment <- payments) yield {_display_(Seq[Any](format.raw("""
                        <tr>
                            <td>"""),_display_(payment.getRecipient),format.raw("""</td>
                            <td class="d-none d-sm-table-cell">"""),_display_(payment.getRecipientAccount),format.raw("""</td>
                            <td class="text-right">"""),_display_(if (payment.isSalaryPayment && !de.businesslogics.banking.api.Util.displaySalaries(user)) Messages("payment.amount.nopermission") else amount(payment.getAmount, payment.getCurrencyCode)),format.raw("""</td>
                            <td class="d-none d-md-table-cell">"""),_display_(payment.getPurposeOrReference),format.raw("""</td>
                            <td class="d-none d-md-table-cell">"""),_display_(date(payment.getExecutionDate)),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                    </tbody>
                </table>
                </div>
                """)))} else null)}),format.raw("""

                """),_display_(if (vopAllowed(order) && vopMandatory(order)) {_display_(Seq[Any](format.raw("""
                <div class="form-check mb-3">
                    <input type="hidden" name="useVop["""),_display_(index),format.raw("""]" value="true">
                    <input class="form-check-input" type="checkbox" id="useVop_"""),_display_(index),format.raw("""" checked disabled>
                    <label class="form-check-label" for="useVop_"""),_display_(index),format.raw("""">"""),_display_(getString(locale, "GeneralMessages.useVop")),format.raw("""</label>
                    <div class="form-text">"""),_display_(Messages("signorder.vopHint")),format.raw("""</div>
                </div>
                """)))} else if (vopAllowed(order)) {_display_(Seq[Any](format.raw("""
                <div class="form-check mb-3">
                    <input class="form-check-input" type="checkbox" name="useVop["""),_display_(index),format.raw("""]" id="useVop_"""),_display_(index),format.raw("""" value="true""""),_display_(if (vopChecked(index)) " checked" else ""),format.raw(""">
                    <label class="form-check-label" for="useVop_"""),_display_(index),format.raw("""">"""),_display_(getString(locale, "GeneralMessages.useVop")),format.raw("""</label>
                    <div class="form-text">"""),_display_(Messages("signorder.vopHint")),format.raw("""</div>
                </div>
                """)))} else null),format.raw("""

                <div class="mb-3">
                    <label class="form-label" for="additionalInfos_"""),_display_(index),format.raw("""">"""),_display_(getString(locale, "GeneralMessages.additionalInformationSingular")),format.raw("""</label>
                    <input type="text" class="form-control" maxlength="255" id="additionalInfos_"""),_display_(index),format.raw("""" name="additionalInfos["""),_display_(index),format.raw("""]" value=""""),_display_(signOrdersForm("additionalInfos[" + index + "]").value.getOrElse("")),format.raw("""">
                </div>
            </div>
        </div>
        """)))})}),format.raw("""

        """),_display_(passwordmodal(signOrdersForm, None, "signorder_passwordmodal", PasswordOperation.SIGN, webAuthnData, showPasswordModal)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            <button type="button" class="btn btn-success" data-bs-toggle="modal" data-bs-target="#signorder_passwordmodal"><span class="fa fa-check bl-button-icon"></span>"""),_display_(getString(locale, "GeneralMessages.sign")),format.raw("""</button>
            <a href=""""),_display_(backLink),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(signOrdersForm:Form[SignOrdersForm],bankOrders:java.util.List[BankOrderWithPayments],menu:Menu,showPasswordModal:Boolean,flashMap:java.util.Map[String,String],existingOrders:java.util.Map[String,Send],webAuthnData:WebAuthnData,csvMd5Hash:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(signOrdersForm,bankOrders,menu,showPasswordModal,flashMap,existingOrders,webAuthnData,csvMd5Hash)(request,messages)

  // f is apply curried: the eight page arguments first, then the request and the messages.
  def f:((Form[SignOrdersForm],java.util.List[BankOrderWithPayments],Menu,Boolean,java.util.Map[String,String],java.util.Map[String,Send],WebAuthnData,String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (signOrdersForm,bankOrders,menu,showPasswordModal,flashMap,existingOrders,webAuthnData,csvMd5Hash) => (request,messages) => apply(signOrdersForm,bankOrders,menu,showPasswordModal,flashMap,existingOrders,webAuthnData,csvMd5Hash)(request,messages)

  // ref returns the template object itself.
  def ref: this.type = this

}
