/*
 * Renders the details page of one sent order in the main layout, with a breadcrumb back to the
 * sent list and flash messages. A protocol modal lists the HAC entries as cards; when there are
 * none it shows the PTK data in one preformatted block, and when there are none of those either it
 * shows an info alert. Cancelling uses a password modal posting to DesOverview.cancelSentOrders
 * when quick signing is on, and otherwise a form posting the send id to prepareCancelSent. Recall
 * is a form posting to prepareCallbackOrders. An action navbar and read-only fields for bank,
 * order, state, time, sender, file name, amount, size and ticket follow.
 */
package views.html.orders

import controllers.{Banks, DesHistory, routes}
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.api.{DatabasePreferenceStore, ProtocolUtil}
import de.businesslogics.banking.database.vo.{Preference, Send, User}
import de.businesslogics.banking.dta.api.DtazvApi
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.banking.sepa.api.SepaApi
import de.businesslogics.banking.transfer.api.SendUtil.isCancellableState
import java.lang.Boolean
import models.{PasswordForm, WebAuthnData}
import models.PasswordForm.PasswordOperation
import models.payments.{PaymentContextType, PaymentHandler, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{amount, breadcrumbs, dateTimeSeconds, flash, main, modal, navbar, navbarbutton, passwordmodal, submitbutton}
import views.html.forms.{formtext, free}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The details page of a sent order: five page arguments, then the request and the messages.
 */
object sentdetails extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[Form[PasswordForm],Send,Boolean,WebAuthnData,java.util.Map[String,String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Shows the order with its ticket and protocol, and offers its payments, download, export,
   * print, cancellation and recall as far as the order and the user allow them.
   *
   * @param cancelPasswordForm the password form of the cancellation with quick signing
   * @param showCancelModal whether the cancellation dialog opens right away (after a wrong password)
   * @param flashMap messages to show above the details; null for none
   */
  def apply(cancelPasswordForm: Form[PasswordForm], send: Send, showCancelModal: Boolean, webAuthnData: WebAuthnData, flashMap: java.util.Map[String,String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // None of the local defs below caches its result. Each reference runs its lookup again,
    // including database and preference reads.
    _display_ {
      {

/**
 * Passes false to the field constructor, as the send file page does. The formtext and free helpers
 * below use it implicitly.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * The user is looked up by the name in the request attribute. Because this is a def, the
 * preference store and userCanRecall each trigger their own User.getUser call.
 */
def user: User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

/**
 * getString keys are resolved with this locale, while Messages(...) uses the implicit messages.
 */
def locale = messages.lang.locale

/**
 * Reads preferences of the BANKING application for the current user. A new store is built at each
 * reference.
 */
def bankingPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)

/**
 * Chooses the form of cancellation: the password modal plus a navbar cancel button when true, and
 * a plain cancel form without a navbar entry when false.
 */
def useQuickSign: scala.Boolean = bankingPreferenceStore.getBoolean(PreferenceConstants.DS_QUICK_SIGN)

/**
 * Both the ALLOW_VEU preference and a cancellable send state are required. When this is false,
 * neither the cancel form, nor the password modal, nor the navbar cancel button is rendered,
 * whatever useQuickSign says.
 */
def userCanCancel: scala.Boolean = bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU) && isCancellableState(send.getState)

/**
 * A local user never gets the recall form. Because && short-circuits, isSentItemRecallable is not
 * even called for local users.
 */
def userCanRecall: scala.Boolean = !user.isLocalUser && PaymentUtils.isSentItemRecallable(send.getId, user)

/**
 * The null check comes first so that isHandlerPresent is never asked about a missing payment type.
 * When this is true, the navbar links to Sent.paymentDetails with the send id and 0.
 */
def hasPayments: scala.Boolean = send.getPmtType != null && PaymentHandler.isHandlerPresent(send.getPmtType)

/**
 * A send with no payment type is never exportable. Otherwise a credit, debit or DTAZV payment type
 * is enough to show the export button.
 */
def exportable: scala.Boolean = send.getPmtType != null && (SepaApi.isCreditPmtType(send.getPmtType) || SepaApi.isDebitPmtType(send.getPmtType) || DtazvApi.isDtazvPmtType(send.getPmtType))

/**
 * Used in both the page title and the order field, so it is computed twice per render.
 */
def orderDescription: String = PaymentUtils.getOrderDescription(send.getBank, send.getOrderType, send.getFileTypeOrBTF, send.getOrderNumber, messages)

/**
 * The query runs when defining binds it in the protocol modal. From then on the cards iterate that
 * one bound list.
 */
def hacs = ProtocolUtil.getHacEntries(send).findList()

/**
 * This query runs only when the HAC list is empty, because it is reached only in the else branch.
 * Each entry's data is written in turn into the same pre element.
 */
def ptks = ProtocolUtil.getPtkEntries(send).findList()

// The flash block needs only a non-null flashMap; an empty map still reaches flash. A HAC card
// always shows its user row. The action row needs a non-null action, and the reason and additional
// information rows need values that are non-null and non-empty. The navbar cancel button opens
// "sentdetails_cancelmodal", which must match the id given to passwordmodal. The save button is
// hidden when the branding sets hideSaveInSentFiles. The file name and amount fields render only
// for non-null values, and the ticket only when it is non-empty.
Seq[Any](format.raw("""
"""),_display_(main(Messages("sentdetails.title", orderDescription), Messages("sentdetails.lead"), Menu.Sent, "orders/sent-order") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), "sentdetails.breadcrumb" -> null)),format.raw("""

    """),_display_(if (flashMap != null) flash(flashMap) else null),format.raw("""

    """),_display_(modal(getString(locale, "GeneralMessages.customerProtocol"), 'id -> "sent_protocol_modal") {_display_(Seq[Any](format.raw("""
        """),_display_(defining(hacs) { hacList =>_display_(if (!hacList.isEmpty) {_display_(Seq[Any](format.raw("""
            """),_display_(for (hac <- hacList) yield {_display_(Seq[Any](format.raw("""
            <div class="card mb-3">
                <div class="card-header">"""),_display_(dateTimeSeconds(hac.getHacTime)),format.raw("""</div>
                <div class="card-body">
                    <table class="table table-condensed borderless description-table">
                        <tbody>
                            <tr><td>"""),_display_(Messages("bankdetails.userprofile.user")),format.raw("""</td><td>"""),_display_(DesHistory.getHACActionUser(hac)),format.raw("""</td></tr>
                            """),_display_(if (hac.getAction != null) {_display_(Seq[Any](format.raw("""<tr><td>"""),_display_(getString(locale, "GeneralMessages.action")),format.raw("""</td><td>"""),_display_(DesHistory.getProtocolAction(hac, locale)),format.raw("""</td></tr>""")))} else null),format.raw("""
                            """),_display_(if (hac.getReason != null && hac.getReason.nonEmpty) {_display_(Seq[Any](format.raw("""<tr><td>"""),_display_(getString(locale, "GeneralMessages.message")),format.raw("""</td><td>"""),_display_(DesHistory.getProtocolReason(hac, locale)),format.raw("""</td></tr>""")))} else null),format.raw("""
                            """),_display_(if (hac.getAdditionalInformation != null && hac.getAdditionalInformation.nonEmpty) {_display_(Seq[Any](format.raw("""<tr><td>"""),_display_(getString(locale, "GeneralMessages.additionalInformationSingular")),format.raw("""</td><td><pre class="bl-pre-ticket">"""),_display_(hac.getAdditionalInformation),format.raw("""</pre></td></tr>""")))} else null),format.raw("""
                        </tbody>
                    </table>
                </div>
            </div>
            """)))}),format.raw("""
        """)))} else {_display_(defining(ptks) { ptkList =>_display_(if (!ptkList.isEmpty) {_display_(Seq[Any](format.raw("""
            <pre class="bl-pre-ticket">"""),_display_(for (ptk <- ptkList) yield {_display_(ptk.getData)}),format.raw("""</pre>
        """)))} else {_display_(Seq[Any](format.raw("""
            <div class="alert alert-info">"""),_display_(Messages("sent.protocol.noentries")),format.raw("""</div>
        """)))})})})}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        <a href=""""),_display_(routes.Sent.printProtocol(send.getId)),format.raw("""" class="btn btn-secondary" role="button"><span class="fa fa-print bl-button-icon"></span>"""),_display_(getString(locale, "GeneralMessages.print")),format.raw("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.close")),format.raw("""</button>
    """)))}),format.raw("""

    """),_display_(if (userCanCancel && useQuickSign) {_display_(Seq[Any](format.raw("""
        """),_display_(passwordmodal(cancelPasswordForm, Some(routes.DesOverview.cancelSentOrders(send.getId)), "sentdetails_cancelmodal", PasswordOperation.CANCEL, webAuthnData, showCancelModal)),format.raw("""
    """)))} else if (userCanCancel) {_display_(Seq[Any](format.raw("""
        """),_display_(form(routes.DesOverview.prepareCancelSent(), 'id -> "sentdetails_cancel_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            <input type="hidden" name="text" value=""""),_display_(send.getId.toString),format.raw("""">
            """),_display_(submitbutton("sentdetails_cancel_submit", getString(locale, "GeneralMessages.cancel"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
        """)))}),format.raw("""
    """)))} else null),format.raw("""

    """),_display_(if (userCanRecall) {_display_(Seq[Any](format.raw("""
        """),_display_(form(routes.Sent.prepareCallbackOrders(PaymentContextType.SENT_PAYMENT.name()), 'id -> "sentdetails_callback_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            <input type="hidden" name="text" value=""""),_display_(send.getId.toString),format.raw("""">
            """),_display_(submitbutton("sentdetails_callback_submit", getString(locale, "GeneralMessages.callbackOrders", 1), '_class -> "btn btn-danger", 'icon -> "fa-cancel")),format.raw("""
        """)))}),format.raw("""
    """)))} else null),format.raw("""

    """),_display_(navbar('id -> "sentdetails_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(getString(locale, "GeneralMessages.displayProtocol"), "fa fa-file-text", 'modal -> "sent_protocol_modal")),format.raw("""
        """),_display_(if (hasPayments) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(getString(locale, "GeneralMessages.displayPaymentDetails"), "fa fa-eye", 'link -> routes.Sent.paymentDetails(send.getId, 0))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(if (!Utils.getBranding.hideSaveInSentFiles) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.save", "fa fa-download", 'link -> routes.Sent.save(send.getId.toString))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(if (exportable) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(getString(locale, "GeneralMessages.export"), "fa fa-file-export", 'link -> routes.Sent.exportSend(send.getId))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(navbarbutton(getString(locale, "GeneralMessages.printSentReport"), "fa fa-print", 'link -> routes.Sent.printOrder(send.getId))),format.raw("""
        """),_display_(if (userCanCancel && useQuickSign) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(getString(locale, "GeneralMessages.cancel"), "fa fa-remove", 'class -> "btn-danger", 'modal -> "sentdetails_cancelmodal")),format.raw("""
        """)))} else null),format.raw("""
    """)))}()),format.raw("""

    """),_display_(formtext(null, 'id -> "bank", '_label -> getString(locale, "GeneralMessages.bank"), 'bankicon -> Banks.getBankIcon(send.getBank))(send.getBank.getDisplayName)),format.raw("""
    """),_display_(formtext(null, 'id -> "order", '_label -> getString(locale, "GeneralMessages.order"))(orderDescription)),format.raw("""
    """),_display_(formtext(null, 'id -> "state", '_label -> getString(locale, Utils.getBranding.getSignedPaymentStateLabel))(PaymentUtils.getSendStateDescription(send, messages))),format.raw("""
    """),_display_(formtext(null, 'id -> "sent", '_label -> getString(locale, "GeneralMessages.sendingTime"))(dateTimeSeconds(send.getSent))),format.raw("""
    """),_display_(formtext(null, 'id -> "sender", '_label -> getString(locale, "GeneralMessages.sender"))(send.getSender)),format.raw("""
    """),_display_(if (send.getOrigFileName != null) {_display_(Seq[Any](format.raw("""
    """),_display_(formtext(null, 'id -> "origFileName", '_label -> getString(locale, "SendUtil.state.origfilename"))(send.getOrigFileName)),format.raw("""
    """)))} else null),format.raw("""
    """),_display_(if (send.getAmount != null) {_display_(Seq[Any](format.raw("""
    """),_display_(formtext(null, 'id -> "amount", '_label -> getString(locale, "GeneralMessages.amount"))(amount(send.getAmount, send.getCurrency))),format.raw("""
    """)))} else null),format.raw("""
    """),_display_(formtext(null, 'id -> "size", '_label -> getString(locale, "GeneralMessages.size"))(Utils.getFormattedDataSize(messages, send.getSize))),format.raw("""
    """),_display_(defining(PaymentUtils.getSendTicket(send, locale)) { ticket =>_display_(if (ticket.nonEmpty) {_display_(Seq[Any](format.raw("""
    """),_display_(free('_label -> getString(locale, "GeneralMessages.ticket")) {_display_(Seq[Any](format.raw("""
        <pre class="bl-pre-ticket">"""),_display_(ticket),format.raw("""</pre>
    """)))}),format.raw("""
    """)))} else null)}),format.raw("""

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        <a href=""""),_display_(routes.Sent.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(getString(locale, "GeneralMessages.back")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(cancelPasswordForm:Form[PasswordForm],send:Send,showCancelModal:Boolean,webAuthnData:WebAuthnData,flashMap:java.util.Map[String,String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(cancelPasswordForm,send,showCancelModal,webAuthnData,flashMap)(request,messages)

  // This is apply as a curried function value, taking the five page arguments first and then the
  // request and messages.
  def f:((Form[PasswordForm],Send,Boolean,WebAuthnData,java.util.Map[String,String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (cancelPasswordForm,send,showCancelModal,webAuthnData,flashMap) => (request,messages) => apply(cancelPasswordForm,send,showCancelModal,webAuthnData,flashMap)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
