/*
 * Renders the recall page for either sent orders or signed payments. The context chooses the list,
 * the table columns, the menu entry and the back link. Hidden fields carry the context name and
 * both id lists through the post to Sent.callbackOrders. A BIC input appears in a row only when
 * the form's BIC map for that context already holds the row's id. The reason list offers every
 * CallbackReasonCode, each labelled by a message keyed on its name. When a flash map is given, its
 * messages show above the form.
 */
package views.html.orders

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.{Send, SignedPayment}
import de.businesslogics.format.sepa.SEPACallbackGenerator.CallbackReasonCode
import models.PrepareCallbackForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{amount, bankicon, breadcrumbs, dateTimeSeconds, flash, globalErrors, main, submitbutton}
import views.html.forms.{area, free, hidden, select}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The recall (SEPA callback) of sent orders or of signed payments: the items to recall, a BIC where
 * their originator bank is not known, the reason and further information. Five page arguments, then
 * the request and the messages.
 */
object preparecallback extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[Form[PrepareCallbackForm],java.util.List[Send],java.util.List[SignedPayment],PaymentContextType,java.util.Map[String,String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Exactly one of sentOrders and signedPayments is given, as the context says.
   *
   * @param flashMap messages about items left out; null for none
   */
  def apply(callbackForm: Form[PrepareCallbackForm], sentOrders: java.util.List[Send], signedPayments: java.util.List[SignedPayment], context: PaymentContextType, flashMap: java.util.Map[String,String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * select, area and hidden below all take this field constructor implicitly.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

def locale = messages.lang.locale

/**
 * Any context other than SIGNED_PAYMENT, null included, is treated as the sent-order case.
 */
def signedContext: Boolean = context == PaymentContextType.SIGNED_PAYMENT

/**
 * This is the size of the list the context selects; the other list is never read, so it may be
 * null. The count feeds the page title, the breadcrumb, the card header and the submit button. For
 * example, three signed payments make "GeneralMessages.callbackOrders" use 3.
 */
def itemCount: Int = if (signedContext) signedPayments.size else sentOrders.size

// the form's values; null if it holds none
def filled: PrepareCallbackForm = callbackForm.value.orElse(null)

/**
 * Used both for the breadcrumb's first entry and for the abort link. Signed payments go back
 * through index(true); sent orders go back to Sent.index().
 */
def backLink = if (signedContext) routes.SignedPayments.index(true) else routes.Sent.index()

/**
 * Each option's value is the enum constant's name, so the posted callbackReason is that name. The
 * options follow the order of values. A constant X is labelled by the key
 * "GeneralMessages.callbackReason.X".
 */
def reasons: Seq[(String, String)] =
  CallbackReasonCode.values.toSeq.map(r => r.name -> getString(locale, "GeneralMessages.callbackReason." + r.name))

/**
 * Built from the send's bank, order type, file type or BTF, and order number. A signed payment
 * uses the send it belongs to. The text is HTML-escaped before bankicon gets it as its label.
 */
def orderDescription(send: Send): String =
  PaymentUtils.getOrderDescription(send.getBank, send.getOrderType, send.getFileTypeOrBTF, send.getOrderNumber, messages)

// the BIC field of an item, preset with the value of the form
def bicField(mapName: String, id: Integer, preset: String) = {
  // For id 42 and map "bicForSentItem", the form key is "bicForSentItem[42]", which addresses that
  // entry of the map field. The input uses the same string as its name, and "bicForSentItem_42" as
  // its id. The 11-character limit matches the longest BIC form.
  val field = callbackForm(mapName + "[" + id + "]")
  // The shown value is the field's bound value if there is one, otherwise the preset, otherwise
  // empty. It is escaped because the input is assembled as raw HTML.
  format.raw("<input type=\"text\" class=\"form-control\" maxlength=\"11\" id=\"" + mapName + "_" + id + "\" name=\"" + mapName + "[" + id + "]\" value=\"" +
    play.twirl.api.HtmlFormat.escape(field.value.getOrElse(if (preset == null) "" else preset)).toString + "\" placeholder=\"BIC\">")
}

// The menu entry and the breadcrumb's first key follow the context, and the flash block is skipped
// for a null map. A row's BIC cell stays empty when the form holds no values or its map lacks that
// row's id. The amount column is right-aligned. The Messages(...) calls here use the Scala API,
// which takes its messages from the Java ones through the PlayMagicForJava import. The
// further-information area is limited to 105 characters across three rows.
Seq[Any](format.raw("""
"""),_display_(main(getString(locale, "GeneralMessages.callbackOrders", itemCount), Messages("preparecallback.lead"), if (signedContext) Menu.SignedPayments else Menu.Sent, "orders/callback") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs((if (signedContext) "signedpayments.title" else "sent.title") -> List('link -> backLink), getString(locale, "GeneralMessages.callbackOrders", itemCount) -> null)),format.raw("""

    """),_display_(if (flashMap != null) flash(flashMap) else null),format.raw("""

    """),_display_(form(routes.Sent.callbackOrders(), 'id -> "preparecallback_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(callbackForm.globalErrors)),format.raw("""
        """),_display_(hidden(callbackForm("paymentContextTypeName"))),format.raw("""
        """),_display_(hidden(callbackForm("signedPaymentIds"))),format.raw("""
        """),_display_(hidden(callbackForm("sentItemIds"))),format.raw("""

        <div class="card mb-3">
            <div class="card-header"><h4 class="card-title">"""),_display_(Messages("preparecallback.items", itemCount)),format.raw("""</h4></div>
            <div class="card-body bl-content-scrollable">
                <table class="table table-striped" id="preparecallback_table">
                    """),_display_(if (signedContext) {_display_(Seq[Any](format.raw("""
                    <thead>
                        <tr>
                            <th>"""),_display_(getString(locale, "GeneralMessages.order")),format.raw("""</th>
                            <th>"""),_display_(getString(locale, "GeneralMessages.recipient")),format.raw("""</th>
                            <th>"""),_display_(getString(locale, "GeneralMessages.recipientAccount")),format.raw("""</th>
                            <th class="text-right">"""),_display_(getString(locale, "GeneralMessages.amount")),format.raw("""</th>
                            <th>BIC</th>
                        </tr>
                    </thead>
                    <tbody>
                    """),_display_(for (payment <- signedPayments) yield {_display_(Seq[Any](format.raw("""
                        <tr>
                            <td>"""),_display_(bankicon(payment.getSend.getBank, true, play.twirl.api.HtmlFormat.escape(orderDescription(payment.getSend)))),format.raw("""</td>
                            <td>"""),_display_(payment.getRecipient),format.raw("""</td>
                            <td>"""),_display_(payment.getRecipientAccount),format.raw("""</td>
                            <td class="text-right">"""),_display_(amount(payment.getAmount, payment.getAmountCurrency)),format.raw("""</td>
                            <td>"""),_display_(if (filled != null && filled.bicForSignedPayment.containsKey(payment.getId)) bicField("bicForSignedPayment", payment.getId, filled.bicForSignedPayment.get(payment.getId)) else null),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                    </tbody>
                    """)))} else {_display_(Seq[Any](format.raw("""
                    <thead>
                        <tr>
                            <th>"""),_display_(getString(locale, "GeneralMessages.order")),format.raw("""</th>
                            <th>"""),_display_(getString(locale, "GeneralMessages.sendingTime")),format.raw("""</th>
                            <th class="text-right">"""),_display_(getString(locale, "GeneralMessages.amount")),format.raw("""</th>
                            <th>BIC</th>
                        </tr>
                    </thead>
                    <tbody>
                    """),_display_(for (send <- sentOrders) yield {_display_(Seq[Any](format.raw("""
                        <tr>
                            <td>"""),_display_(bankicon(send.getBank, true, play.twirl.api.HtmlFormat.escape(orderDescription(send)))),format.raw("""</td>
                            <td>"""),_display_(dateTimeSeconds(send.getSent)),format.raw("""</td>
                            <td class="text-right">"""),_display_(amount(send.getAmount, send.getCurrency)),format.raw("""</td>
                            <td>"""),_display_(if (filled != null && filled.bicForSentItem.containsKey(send.getId)) bicField("bicForSentItem", send.getId, filled.bicForSentItem.get(send.getId)) else null),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                    </tbody>
                    """)))}),format.raw("""
                </table>
            </div>
        </div>

        """),_display_(select(callbackForm("callbackReason"), reasons, '_label -> getString(locale, "GeneralMessages.callbackReason"))),format.raw("""
        """),_display_(area(callbackForm("furtherInformation"), '_label -> getString(locale, "GeneralMessages.furtherInformation"), 'maxlength -> 105, 'rows -> 3)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("preparecallback_submit", getString(locale, "GeneralMessages.callbackOrders", itemCount), '_class -> "btn btn-danger", 'icon -> "fa-cancel")),format.raw("""
            <a href=""""),_display_(backLink),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(callbackForm:Form[PrepareCallbackForm],sentOrders:java.util.List[Send],signedPayments:java.util.List[SignedPayment],context:PaymentContextType,flashMap:java.util.Map[String,String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(callbackForm,sentOrders,signedPayments,context,flashMap)(request,messages)

  // Returns apply as a curried function value: first the five page arguments, then the request and
  // the messages.
  def f:((Form[PrepareCallbackForm],java.util.List[Send],java.util.List[SignedPayment],PaymentContextType,java.util.Map[String,String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (callbackForm,sentOrders,signedPayments,context,flashMap) => (request,messages) => apply(callbackForm,sentOrders,signedPayments,context,flashMap)(request,messages)

  // Returns this object itself.
  def ref: this.type = this

}
