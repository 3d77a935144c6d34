/*
 * Renders the detail page for one order from the distributed-signature history, as a signed or a
 * cancelled order depending on the signed flag. apply wraps everything in main and builds a
 * protocol modal, an action navbar and read-only fields for bank, order, originator, signers, file
 * name and ticket. When the user's preference allows it, apply also adds a payments table. Small
 * local helpers resolve the current user, the tenant and the banking preferences on each call, and
 * map VOP result codes to table cell classes and tooltips. render and f only forward to apply, so
 * all three entry points produce the same HTML.
 */
package views.html.orders

import controllers.Banks
import controllers.routes
import views.Utils
import views.html.helper.FieldConstructor
import controllers.DesHistory
import controllers.util.DsOrderPaymentInfo
import views.Menu
import java.lang.Boolean
import models.SepaPaymentForm
import models.payments.PaymentHandler
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore, Util}
import de.businesslogics.banking.database.vo._
import de.businesslogics.banking.ds.LocalDSUtil
import de.businesslogics.banking.dta.api.DtazvApi
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.format.sepa.StatusCode
import play.mvc.Http
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import views.html.{amount, breadcrumbs, date, javascript, main, modal, navbar, navbarbutton}
import views.html.forms.{formtext, free}

/**
 * The six template parameters are the order, the signed flag, the HAC and PTK protocol lists, the
 * request and the messages. apply takes the last two implicitly and render takes them explicitly.
 * signed is a java.lang.Boolean because of the import, so callers must not pass null: the body
 * unboxes it in if expressions and calls compareTo on it. hacs and ptks may be null or empty,
 * because each is checked before use.
 */
object deshistorydetails extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[DsOrderDetails,Boolean,java.util.List[HacEntry],java.util.List[PtkEntry],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * displays details for signed / cancelled orders
   *
   * @param order contains details for current order (selected form history list)
   * @param signed if true we will display details for signed orders, otherwise for cancelled
   */
def apply(order: DsOrderDetails, signed: Boolean, hacs: java.util.List[HacEntry], ptks: java.util.List[PtkEntry])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The protocol modal picks its content in this order: one card per HAC entry if hacs is
    // non-empty, otherwise all PTK data inside a single pre block, otherwise an info notice. The
    // notice receives signed.compareTo(false), which is 1 for signed and 0 for cancelled. A HAC's
    // additional information is shown as a table row only when it fits on one line after trimming.
    // If it still contains a newline, it goes into a pre block under the table instead, so exactly
    // one of the two branches fires for any non-empty value.
    _display_ {
        {

/**
 * Looks up the User from the username stored under Security.USERNAME in the request attributes. No
 * result is cached, so every call to user(), including those made indirectly through
 * bankingPrefs(), repeats the lookup.
 */
def user():User = {{
              User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
            }};def tenant():Tenant = {{
              // The tenant comes from the order's bank, not from the logged-in user, so
              // preferences are read for the tenant that owns the order.
              order.getBank.getTenant()
            }};def bankingPrefs():DatabasePreferenceStore = {{
              // Builds a new preference store for the BANKING application, the current user and
              // the order's tenant on every call. Each preference check below therefore opens its
              // own store.
              new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user(), tenant())
            }};def showPaymentDetails():scala.Boolean = {{
              // Controls whether the whole payments card near the end of the page is rendered.
              // When it is false, no payment data is loaded at all.
              bankingPrefs().getBoolean(PreferenceConstants.DS_DISPLAY_DETAILS)
            }};def showFilenameHiddenPref():scala.Boolean = {{
              // Only used as the second argument to LocalDSUtil.buildDisplayFile when the ticket
              // block is rendered.
              bankingPrefs().getBoolean(PreferenceConstants.DS_SHOW_FILENAME)
            }};def signatureLabel(signatureType: Character):String = {{
              // The null check must come before Character.isLetter, because isLetter takes a
              // primitive char and unboxing a null Character would throw. For example, a
              // permission of 'A' selects the message with the type, with 'A' filled in. A null or
              // a digit such as '1' falls back to the plain signature label.
              if (signatureType != null && Character.isLetter(signatureType)) {
                // The signature type is passed as the message argument, so the letter itself
                // appears in the label.
                BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureWithTypeOn", signatureType)
              } else {
                BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureOn")
              }
            }};def vopTableCellClass(paymentInfo: DsOrderPaymentInfo):String = {{
              // Turns the VOP result into a Bootstrap table context class for the recipient and
              // recipient-account cells. A null result matches none of the stable-identifier cases
              // and falls through to the empty string.
              paymentInfo.getResult match {
                // RCVC colours the cells as success.
                case StatusCode.VopResultCodes.RCVC => "table-success"
                // RVMC colours the cells as a warning.
                case StatusCode.VopResultCodes.RVMC => "table-warning"
                // RVNM and RVNA share the danger class.
                case StatusCode.VopResultCodes.RVNM | StatusCode.VopResultCodes.RVNA => "table-danger"
                // Any other code, and null, leaves the cell without a context class.
                case _ => ""
              }
            }};def vopTableCellTooltip(paymentInfo: DsOrderPaymentInfo):String = {{
              // Without a result there is nothing to describe, so the title attribute stays empty.
              // This also avoids calling name() on null.
              if (paymentInfo.getResult == null) ""
              else {
                // The short description is looked up by the enum constant's name in the page
                // locale. An extra tooltip is appended after a colon: a description "X" and a
                // tooltip "Y" give "X: Y".
                if (paymentInfo.getTooltip != null) Util.getShortVopResultDescription(paymentInfo.getResult.name(), messages.lang.locale) + ": " + paymentInfo.getTooltip
                else Util.getShortVopResultDescription(paymentInfo.getResult.name(), messages.lang.locale)
              }
            }};implicit def implicitFieldConstructor:FieldConstructor = {{
              // Supplies the implicit FieldConstructor that the formtext and free helpers in the
              // body pick up. The false argument is passed through unchanged to
              // Utils.getFormFieldConstructor.
              Utils.getFormFieldConstructor(false)
            }};
// showPaymentDetailsAndSaveButtons returns a code read as two flags. An odd value adds the
// payment-details button and a value above 1 adds save, so 3 shows both, 2 only save, 1 only
// details and 0 neither. Export appears only with save, and only for SEPA or DTAZV payment types.
// The originator text uses submission date plus customer id when both user name and user id are
// null, adds the user id when only the name is null, and otherwise uses the user name. For a
// cancelled order, the last signing entry is labelled as the cancellation. Payment rows link to
// their index only when a PaymentHandler exists for the type.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("desdetails.titleorder", PaymentUtils.getOrderDescription(order.getBank, order.getPmtType, order.getOrderId, order.getFileType, messages)), Messages("deshistory.details.lead", if (signed) 1 else 0), if (signed) Menu.DesSigned else Menu.DesCancelled, "orders/signed-order") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/deshistorydetails.js")()),format.raw("""

    """),_display_(breadcrumbs((if (signed) "deshistory.signed" else "deshistory.cancelled") -> (('link -> routes.DesHistory.index(signed)) :: Nil),
                            ("desdetails.title", null))),format.raw("""

    """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.customerProtocol"), 'id -> "deshistory_protocol_modal") {_display_(Seq[Any](format.raw("""
        """),_display_(if(hacs != null && !hacs.isEmpty) {_display_(Seq[Any](format.raw("""
            """),_display_(for(hac <- hacs) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="card mb-3">
                    <div class="card-header">"""),_display_(views.html.dateTimeSeconds(hac.getHacTime)),format.raw("""</div>
                    <div class="card-body">
                        <table class="table table-condensed borderless description-table">
                            <tbody>
                                """),_display_(if(hac.getUserRepresentation != null && hac.getUserRepresentation.nonEmpty) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr><td>"""),_display_(Messages("bankdetails.userprofile.user")),format.raw("""</td><td>"""),_display_(DesHistory.getHACActionUser(hac)),format.raw("""</td></tr>
                                """)))}),format.raw("""
                                """),_display_(if(hac.getAction != null) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.action")),format.raw("""</td>
                                        <td>"""),_display_(DesHistory.getProtocolAction(hac, messages.lang.toLocale())),format.raw("""</td>
                                    </tr>
                                """)))}),format.raw("""
                                """),_display_(if(hac.getReason != null && hac.getReason.nonEmpty) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.message")),format.raw("""</td>
                                        <td>"""),_display_(DesHistory.getProtocolReason(hac, messages.lang.toLocale())),format.raw("""</td>
                                    </tr>
                                """)))}),format.raw("""
                                """),_display_(if(hac.getAdditionalInformation != null && hac.getAdditionalInformation.nonEmpty && !hac.getAdditionalInformation.trim.contains("\n")) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.additionalInformationSingular")),format.raw("""</td>
                                        <td>"""),_display_(hac.getAdditionalInformation),format.raw("""</td>
                                    </tr>
                                """)))}),format.raw("""
                            """),format.raw("""</tbody>
                        </table>
                        """),_display_(if(hac.getAdditionalInformation != null && hac.getAdditionalInformation.nonEmpty && hac.getAdditionalInformation.trim.contains("\n")) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<pre class="bl-pre-ticket">"""),_display_(hac.getAdditionalInformation),format.raw("""</pre>
                        """)))}),format.raw("""
                    """),format.raw("""</div>
                </div>
            """)))}),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(if(ptks != null && !ptks.isEmpty) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<pre class="bl-pre-ticket">"""),_display_(for(ptk <- ptks) yield {_display_(_display_(ptk.getData))}),format.raw("""</pre>
            """)))} else {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="alert alert-info">"""),_display_(Messages("deshistory.details.noprotocol", signed.compareTo(false))),format.raw("""</div>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),format.raw("""<a href=""""),_display_(routes.DesHistory.printProtocol(signed, order.getId)),format.raw("""" class="btn btn-secondary" role="button">
            <span class="fa fa-print bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print")),format.raw("""
        """),format.raw("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.close")),format.raw("""</button>
    """)))}),format.raw("""

    """),_display_(navbar(
            'id -> "deshistory_details_action_menu",
            'class -> "bl-action-menu"
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayProtocol"), "fa fa-file-text", 'modal -> "deshistory_protocol_modal")),format.raw("""

        """),_display_(defining(DesHistory.showPaymentDetailsAndSaveButtons(order, user())) { show =>_display_(Seq[Any](format.raw("""
            """),_display_(if(show % 2 == 1) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayPaymentDetails"), "fa fa-eye", 'link -> routes.DesHistory.paymentDetails(signed, order.getId, 0))),format.raw("""
            """)))}),format.raw("""
            """),_display_(if(show > 1) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("general.save", "fa fa-download", 'link -> routes.DesHistory.save(signed, order.getId.toString))),format.raw("""

                """),format.raw("""
                """),_display_(if(SepaPaymentForm.isSepaPmtType(order.getPmtType) || DtazvApi.isDtazvPmtType(order.getPmtType)) {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), "fa fa-file-export", 'link -> routes.DesHistory.exportHistory(signed, order.getId), 'id -> "des_payment_details_export_button")),format.raw("""
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print", 'link -> routes.DesHistory.print(signed, order.getId.toString))),format.raw("""

        """),_display_(navbarbutton(Messages("deshistory.mergeDuplicates"), "fa fa-code-branch", 'link -> routes.DesHistory.merge(signed, order.getId))),format.raw("""
    """)))}()),format.raw("""

    """),_display_(formtext(null, 'id -> "bank", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"), 'bankicon -> Banks.getBankIcon(order.getBank))(order.getBank.getDisplayName)),format.raw("""

    """),_display_(formtext(null, 'id -> "order", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.order"))(PaymentUtils.getOrderDescription(order.getBank, order.getPmtType, order.getOrderId, order.getFileType, messages))),format.raw("""

    """),_display_(defining(
        if (order.getUserName == null && order.getUserId == null) Messages("desdetails.originator.value", order.getSubmissionDate, order.getCustomerId) else if(order.getUserName == null ) Messages("desdetails.originator.value.noName", order.getSubmissionDate, order.getCustomerId, order.getUserId) else Messages("desdetails.originator.value", order.getSubmissionDate, order.getUserName)
    ) { originator =>_display_(Seq[Any](format.raw("""
        """),_display_(formtext(null, 'id -> "originator", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submittedOn"))(originator)),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(order.getAdditionalOrderInfo != null && order.getAdditionalOrderInfo.nonEmpty) {_display_(Seq[Any](format.raw("""
        """),_display_(formtext(null, 'id -> "additionalOrderInfo", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderDataAdditionalInfoFromSubmitter"))(order.getAdditionalOrderInfo)),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(order.getSigningInfos != null) {_display_(Seq[Any](format.raw("""
        """),_display_(for((signer, index) <- order.getSigningInfos.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),_display_(formtext(null, 'id -> ("signInfo_" + (index+1)), '_label -> {if(index == order.getSigningInfos.length-1 && !signed) {BankingApiMessages.getString(messages.lang.locale, "DistributedSignatureView.state.canceled")} else {signatureLabel(signer.getPermission)}})(
                if (signer.getUserName == null) Messages("desdetails.originator.value.noName", signer.getSignDate, signer.getCustomerId, signer.getUserId) else Messages("desdetails.originator.value", signer.getSignDate, signer.getUserName)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(order.getFilename != null) {_display_(Seq[Any](format.raw("""
        """),_display_(formtext(null, '_label -> BankingApiMessages.getString(messages.lang.locale, "SendUtil.state.origfilename"))(order.getFilename)),format.raw("""
    """)))}),format.raw("""
    """),_display_(if(order.getTicket != null) {_display_(Seq[Any](format.raw("""
        """),_display_(free('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ticket")) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<pre class="bl-pre-ticket">"""),_display_(LocalDSUtil.buildDisplayFile(order, showFilenameHiddenPref())),format.raw("""</pre>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(showPaymentDetails()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="card mb-3">
            <div class="card-header">
                <h4 class="card-title">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payments")),format.raw("""</h4>
            </div>
            <div class="card-body bl-content-scrollable">
                <table class="table table-striped" id="deshistory_payments_table">
                    <thead>
                        <tr>
                            <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originatorAccount")),format.raw("""</th>
                            <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient")),format.raw("""</th>
                            <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipientAccount")),format.raw("""</th>
                            <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</th>
                            <th class="d-none d-md-table-cell">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw("""</th>
                            <th class="d-none d-sm-table-cell">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate")),format.raw("""</th>
                        </tr>
                    </thead>
                    <tbody>
                    """),_display_(if(order.getDataFile == null && order.getPaymentData == null) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td colspan="6">
                                """),_display_(Messages("deshistory.details.noPaymentData")),format.raw(""" """),format.raw("""&nbsp;
                                <a type="button" class="btn btn-secondary" href=""""),_display_(routes.Sent.findForEdsOrder(order.getId)),format.raw("""">
                                """),_display_(Messages("deshistory.sent.searchForOrder")),format.raw("""
                                """),format.raw("""</a>
                            </td>
                        </tr>
                    """)))}else{_display_(Seq[Any](format.raw("""
                        """),_display_(for((paymentInfo, i) <- DsOrderPaymentInfo.loadForHistoricalOrder(order).zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                            """),_display_(if(paymentInfo.isSalaryPayment() && Util.hideSalariesCompletely(user())) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<td colspan="6">
                                    <p>
                                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "SepaDetailsPrinter.salaryPaymentHint")),format.raw(""" """),format.raw("""&nbsp;
                                    </p>
                                </td>
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<tr """),_display_(if(PaymentHandler.isHandlerPresent(order.getPmtType)) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""href=""""),_display_(routes.DesHistory.paymentDetails(signed, order.getId, i)),format.raw("""" role="button"""")))}),format.raw(""">
                                    <td>"""),_display_(paymentInfo.getAccountName),format.raw("""</td>
                                    <td class=""""),_display_(vopTableCellClass(paymentInfo)),format.raw("""" title=""""),_display_(vopTableCellTooltip(paymentInfo)),format.raw("""">"""),_display_(paymentInfo.getRecipient),format.raw("""</td>
                                    <td class=""""),_display_(vopTableCellClass(paymentInfo)),format.raw("""" title=""""),_display_(vopTableCellTooltip(paymentInfo)),format.raw("""">"""),_display_(if(paymentInfo.getPayment != null) {_display_(Seq[Any](format.raw("""
                                        """),_display_(paymentInfo.getPayment.getRecipientAccount),format.raw("""
                                    """)))}),format.raw("""</td>
                                    <td>"""),_display_(if(paymentInfo.isSalaryPayment() && !Util.displaySalaries(user())) {_display_(Seq[Any](format.raw("""
                                        """),_display_(messages.at("payment.amount.nopermission")),format.raw("""
                                    """)))}else{_display_(Seq[Any](format.raw("""
                                        """),_display_(amount(paymentInfo.getAmount, paymentInfo.getCurrency)),format.raw("""
                                    """)))}),format.raw("""</td>
                                    <td class="d-none d-md-table-cell">"""),_display_(paymentInfo.getPurpose),format.raw("""</td>
                                    <td class="d-none d-sm-table-cell">"""),_display_(date(paymentInfo.getExecutionDate)),format.raw("""</td>
                                </tr>
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                    """),format.raw("""</tbody>
                </table>
            </div>
        </div>
    """)))}),format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<a href=""""),_display_(routes.DesHistory.index(signed)),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes the request and messages as ordinary parameters, so callers using the Template6
  // interface can invoke the template positionally. It delegates straight to apply.
  def render(order:DsOrderDetails,signed:Boolean,hacs:java.util.List[HacEntry],ptks:java.util.List[PtkEntry],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(order,signed,hacs,ptks)(request,messages)

  // Exposes apply as a curried function value with the same two parameter groups. A caller can fix
  // the four data arguments first and supply the request and messages later.
  def f:((DsOrderDetails,Boolean,java.util.List[HacEntry],java.util.List[PtkEntry]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (order,signed,hacs,ptks) => (request,messages) => apply(order,signed,hacs,ptks)(request,messages)

  // Returns the template singleton itself, typed as its own singleton type.
  def ref: this.type = this

}
