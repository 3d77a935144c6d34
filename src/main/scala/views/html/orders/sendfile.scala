/*
 * Renders the page for uploading files to send, inside the main layout under the Sent menu, with a
 * breadcrumb back to the sent list. It first loads btfmodal.js and the btfmodal dialog, then shows
 * flash messages, then a multipart form that posts to Sent.prepareSendFile. The form holds a CSRF
 * field, global errors, a file type radio group, a file input that accepts several files, and the
 * bank, order type, payment type and encoding selects. A submit button and an abort link back to
 * Sent.index close the form. The helper values are defs local to apply, so each one is worked out
 * again every time the markup refers to it.
 */
package views.html.orders

import controllers.routes
import controllers.util.GeneralUtils
import de.businesslogics.banking.api.BankingApiMessages.getString
import models.SendFileForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{breadcrumbs, btfmodal, flash, globalErrors, javascript, main, sendordertypefield, submitbutton}
import views.html.forms.{file, free, radiogroup, select}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The upload of files to send: the form, messages about files that could not be taken over, then the
 * request and the messages.
 */
object sendfile extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[SendFileForm],java.util.Map[String,String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * SEPA files need no further choice; a CSV or Excel file needs the bank, the payment type and its
   * character set; other files need the bank and the order type (or BTF).
   *
   * @param flashMap messages about single files of several; may be empty
   */
  def apply(sendFileForm: Form[SendFileForm], flashMap: java.util.Map[String,String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The defs below are local to this block and are not cached, so a value such as username is
    // read from the request again at each reference during one render.
    _display_ {
      {

/**
 * The radiogroup, file and select helpers in the form below find this constructor implicitly. This
 * page passes false to it, while the filter dialog passes true.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * The user name is taken from the request attribute under Security.USERNAME. It feeds both the
 * bank list and the payment type list of the form.
 */
def username: String = request.attrs.get(play.mvc.Security.USERNAME)

/**
 * getString lookups need this locale, while Messages(...) calls use the implicit messages
 * directly.
 */
def locale = messages.lang.locale

/**
 * Each pair is a form value of sendFileType and its message key. The radio buttons follow this
 * order, with SEPA first.
 */
def fileTypes: Seq[(String, String)] = Seq(
  SendFileForm.SEPA_FILE -> "sent.send.filetype.sepa",
  SendFileForm.CSV_PAYMENT_FILE -> "sent.send.filetype.csv",
  SendFileForm.ORDER_FILE -> "sent.send.filetype.order")

// The javascript parameters name "sendordertype_btf_modal", "orderOrFileType" and
// "sendordertype_btf_modify_button". These must match the btfmodal id on the next call and the
// sendordertypefield field, so renaming one means renaming the others. sendordertypefield also
// gets the id of the bankId select. The payment type options get ("" -> "") prepended, so the
// select starts on an empty entry. The flash block renders only when flashMap is neither null nor
// empty.
Seq[Any](format.raw("""
"""),_display_(main(getString(locale, "GeneralMessages.sendFile"), Messages("sent.send.lead"), Menu.Sent, "orders/send-file") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("btfmodal.js", "btf_modal_js")("params" -> SendFileForm.loadBtfModalJsParameters("sendordertype_btf_modal", "orderOrFileType", "sendordertype_btf_modify_button"))),format.raw("""
    """),_display_(btfmodal(getString(locale, "Btf.enter"), "sendordertype_btf_modal", false, true)),format.raw("""

    """),_display_(breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), getString(locale, "GeneralMessages.sendFile") -> null)),format.raw("""

    """),_display_(if (flashMap != null && !flashMap.isEmpty) flash(flashMap) else null),format.raw("""

    """),_display_(form(routes.Sent.prepareSendFile(), 'id -> "sendfile_form", 'enctype -> "multipart/form-data") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(sendFileForm.globalErrors)),format.raw("""
        <div class="card mb-3">
            <div class="card-body">
                """),_display_(radiogroup(sendFileForm("sendFileType"), fileTypes, '_label -> Messages("sent.send.filetype"))),format.raw("""
                """),_display_(file(sendFileForm("send_order_file"), '_label -> getString(locale, "GeneralMessages.file"), 'multiple -> "multiple")),format.raw("""
            </div>
        </div>
        <div class="card mb-3">
            <div class="card-header"><h4 class="card-title">"""),_display_(Messages("sent.send.bankandtype")),format.raw("""</h4></div>
            <div class="card-body">
                <p>"""),_display_(Messages("sent.send.bankandtype.info")),format.raw("""</p>
                """),_display_(select(sendFileForm("bankId"), GeneralUtils.getReadyBanks(username, true, false), '_label -> getString(locale, "GeneralMessages.bank"))),format.raw("""
                """),_display_(sendordertypefield(sendFileForm("orderOrFileType"), getString(locale, "GeneralMessages.orderType"), sendFileForm("bankId").id, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE)),format.raw("""
                """),_display_(select(sendFileForm("pmtTypeName"), ("" -> "") +: PaymentUtils.getPaymentTypesForSending(messages, username), '_label -> getString(locale, "GeneralMessages.paymentType"))),format.raw("""
                """),_display_(select(sendFileForm("encoding"), Utils.getEncodings(false), '_label -> Messages("payment.import.encoding"))),format.raw("""
            </div>
        </div>
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("sendfile_submit", Messages("sent.send.submit"), 'labelWorking -> Messages("general.uploading"), 'icon -> "fa-upload")),format.raw("""
            <a href=""""),_display_(routes.Sent.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(sendFileForm:Form[SendFileForm],flashMap:java.util.Map[String,String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(sendFileForm,flashMap)(request,messages)

  // This is apply as a curried function value, taking the page arguments first and then the
  // request and messages. Calling it gives the same HTML as apply.
  def f:((Form[SendFileForm],java.util.Map[String,String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (sendFileForm,flashMap) => (request,messages) => apply(sendFileForm,flashMap)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
