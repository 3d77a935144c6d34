/*
 * Renders the read-only detail page for one payment of a sent order. apply builds the page title
 * from the order description. A nested editor picks the payment sub-template by an exact match on
 * the form's backing class, always in the sent-payment context with editing and creation switched
 * off. The page wraps that editor in main, with breadcrumbs back to the sent list and to the
 * order. An export button is added only for the form types that exportable accepts, and a pager is
 * added when the order has more than one payment. Each pager link reloads this page through
 * Sent.paymentDetails with another page index.
 */
package views.html.orders

import java.lang.Integer

import _root_.play.twirl.api.TwirlFeatureImports._
import _root_.play.twirl.api.Html
import play.core.j.PlayMagicForJava._
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.Send
import play.api.i18n.Messages
import views.{Menu, Utils}
import views.html.{breadcrumbs, main, navbar, navbarbutton}
import views.html.forms.free
import views.html.helper.FieldConstructor
import views.html.payments.{austrianforeignpayment, dtazvpayment, mt101payment, postbarpayment, sepapayment, taxofficepayment}
import models.payments.{PaymentUtils, PaymentContextType}

/**
 * One payment of a sent order, read only, with paging through the order's payments: four page
 * arguments, then the request and the messages.
 */
object sentpaymentdetails extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[Send,play.data.Form[_ <: models.PaymentForm],Integer,Integer,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * pageNumber is zero-based. A null paymentForm stands for a salary payment the user may not see:
   * only a hint is shown in its place.
   */
  def apply(send: Send, paymentForm: play.data.Form[_ <: models.PaymentForm], pageNumber: Integer, pageCount: Integer)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Everything inside is evaluated anew on each render, so the nested defs below read the
    // current apply arguments and hold no state between calls.
    _display_ {
      {

/**
 * Declared implicit for the sub-templates, yet the editors below pass it explicitly in their
 * second argument list, whose order differs per template. The request comes first for postbar,
 * sepa, dtazv, mt101 and hvt; the field constructor comes first for taxoffice and
 * austrianforeignpayment.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * A def, so the description is built again each time title is read; here it is read once, for the
 * heading passed to main.
 */
def title: String = Messages("sentpaymentdetails.titleorder",
    PaymentUtils.getOrderDescription(send.getBank, send.getOrderType, send.getFileTypeOrBTF, send.getOrderNumber, messages))

// the export is offered for the payment forms whose payments the CSV export of sent orders writes
def exportable: Boolean = paymentForm != null && ((paymentForm.getBackedType() == classOf[models.SepaPaymentForm]) || (paymentForm.getBackedType() == classOf[models.TaxOfficePaymentForm]) || (paymentForm.getBackedType() == classOf[models.PostbarPaymentForm]) || (paymentForm.getBackedType() == classOf[models.DtazvPaymentForm]))

// the read-only editor of the payment, chosen by the form's backing class
def editor: Html = {
    // The hint text goes through HtmlFormat.escape before it is concatenated, because Html wraps
    // the string as given and would otherwise insert any markup from the message unescaped.
    if (paymentForm == null) {
        Html("<div class=\"alert alert-info\">" + play.twirl.api.HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "SepaDetailsPrinter.salaryPaymentHint")) + "</div>")
    } else {
        // Matching uses == on Class objects, so only these exact classes are recognized; a
        // subclass of one of them falls through to the empty result at the end.
        val backedType = paymentForm.getBackedType
        if (backedType == classOf[models.PostbarPaymentForm]) {
            // Every branch passes editable false and isNew false with
            // PaymentContextType.SENT_PAYMENT; where a template takes a fifth flag, it is passed
            // false as well.
            postbarpayment(paymentForm.asInstanceOf[play.data.Form[models.PostbarPaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT, false)(request, messages, implicitFieldConstructor)
        } else if (backedType == classOf[models.TaxOfficePaymentForm]) {
            taxofficepayment(paymentForm.asInstanceOf[play.data.Form[models.TaxOfficePaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT, false)(implicitFieldConstructor, request, messages)
        } else if (backedType == classOf[models.AustrianForeignPaymentForm]) {
            // austrianforeignpayment only casts the form and hands it to sepapayment with the same
            // arguments.
            austrianforeignpayment(paymentForm.asInstanceOf[play.data.Form[models.AustrianForeignPaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT, false)(implicitFieldConstructor, request, messages)
        } else if (backedType == classOf[models.SepaPaymentForm]) {
            sepapayment(paymentForm.asInstanceOf[play.data.Form[models.SepaPaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT, false)(request, messages, implicitFieldConstructor)
        } else if (backedType == classOf[models.DtazvPaymentForm]) {
            // dtazvpayment gets four arguments, so its showMandatoryDescription keeps its default
            // of false; with editable false the note would stay hidden in any case.
            dtazvpayment(paymentForm.asInstanceOf[play.data.Form[models.DtazvPaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT)(request, messages, implicitFieldConstructor)
        } else if (backedType == classOf[models.Mt101PaymentForm]) {
            mt101payment(paymentForm.asInstanceOf[play.data.Form[models.Mt101PaymentForm]],
                false, false, PaymentContextType.SENT_PAYMENT)(request, messages, implicitFieldConstructor)
        } else if (backedType == classOf[models.HvtPaymentForm]) {
            // hvtpayment takes only the form and the implicit values.
            hvtpayment(paymentForm.asInstanceOf[play.data.Form[models.HvtPaymentForm]])(request, messages, implicitFieldConstructor)
        } else {
            // Any other backing class renders nothing, which leaves only the pager and the back
            // button on the page.
            Html("")
        }
    }
}

Seq[Any](format.raw("""
"""),_display_(main(title, Messages("sentpaymentdetails.lead"), Menu.Sent, "orders/sent-order") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("sent.title" -> List('link -> controllers.routes.Sent.index()), "sentdetails.breadcrumb" -> List('link -> controllers.routes.Sent.orderDetails(send.getId)), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails") -> null)),format.raw("""

    """),_display_(if (exportable) {_display_(Seq[Any](format.raw("""
        """),_display_(navbar('id -> "sentpaymentdetails_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), "fa fa-file-export", 'id -> "sent_payment_details_export_button", 'link -> controllers.routes.Sent.exportSend(send.getId))),format.raw("""
        """)))}()),format.raw("""
    """)))} else null),format.raw("""

    """),_display_(if (pageCount > 1) {_display_(Seq[Any](format.raw("""
        <div class="card">
            <ul class="list-group">
                <li class="list-group-item">
                    <nav class="pull-right-not-xs">
                        <ul class="pagination bl-pagination">
                            <li class="page-item"""),_display_(if (pageNumber == 0) " disabled" else ""),format.raw("""">
                                <a class="page-link" href=""""),_display_(controllers.routes.Sent.paymentDetails(send.getId, math.max(0, pageNumber - 1))),format.raw(""""><span>&laquo;</span></a>
                            </li>
                            """),_display_(for (i <- Utils.navigationPages(pageCount, pageNumber)) yield {_display_(if (i == -1) {_display_(Seq[Any](format.raw("""
                            <li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                            """)))} else if (i == pageNumber.intValue) {_display_(Seq[Any](format.raw("""
                            <li class="page-item active"><a class="page-link">"""),_display_(i + 1),format.raw(""" <span class="sr-only">(current)</span></a></li>
                            """)))} else {_display_(Seq[Any](format.raw("""
                            <li class="page-item"><a class="page-link" href=""""),_display_(controllers.routes.Sent.paymentDetails(send.getId, i)),format.raw("""">"""),_display_(i + 1),format.raw("""</a></li>
                            """)))})}),format.raw("""
                            <li class="page-item"""),_display_(if (pageNumber == pageCount - 1) " disabled" else ""),format.raw("""">
                                <a class="page-link" href=""""),_display_(controllers.routes.Sent.paymentDetails(send.getId, math.min(pageCount - 1, pageNumber + 1))),format.raw(""""><span>&raquo;</span></a>
                            </li>
                        </ul>
                    </nav>
                </li>
                """),_display_(editor),format.raw("""
            </ul>
        </div>
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(editor),format.raw("""
    """)))}),format.raw("""

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        <a href=""""),_display_(controllers.routes.Sent.orderDetails(send.getId)),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(send:Send,paymentForm:play.data.Form[_ <: models.PaymentForm],pageNumber:Integer,pageCount:Integer,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(send,paymentForm,pageNumber,pageCount)(request,messages)

  // f is apply as a curried function value: the four page arguments first, then the request and
  // the messages.
  def f:((Send,play.data.Form[_ <: models.PaymentForm],Integer,Integer) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (send,paymentForm,pageNumber,pageCount) => (request,messages) => apply(send,paymentForm,pageNumber,pageCount)(request,messages)

  // ref returns the template object itself.
  def ref: this.type = this

}
