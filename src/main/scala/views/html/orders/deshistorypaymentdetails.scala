/*
 * Renders an HTML page showing one payment of a signed or cancelled order taken from the order
 * history. apply builds the page title from the order's bank, payment type, order id and file
 * type. It then draws breadcrumbs back to the history list and the order details, and offers an
 * export action for some payment form types. Next it picks a read-only payment editor template by
 * the form's backing class, wrapping it in pagination links when the order spans several pages,
 * and ends with a back button. render and f reach the same apply in uncurried and function form.
 */
package views.html.orders

import java.lang.{Boolean, Integer}

import _root_.play.twirl.api.TwirlFeatureImports._
import _root_.play.twirl.api.Html
import play.core.j.PlayMagicForJava._
import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import views.{Menu, Utils}
import views.html.{breadcrumbs, main, navbar, navbarbutton}
import views.html.forms.free
import views.html.helper.FieldConstructor
import views.html.payments.{austrianforeignpayment, dtazvpayment, mt101payment, postbarpayment, sepapayment, taxofficepayment}
import models.payments.{PaymentUtils, PaymentContextType}

/**
 * Template7 counts all seven parameters, the five page arguments plus the implicit request and
 * messages, so every entry point takes them in that order.
 */
object deshistorypaymentdetails extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[de.businesslogics.banking.database.vo.DsOrderDetails,Boolean,play.data.Form[_ <: models.PaymentForm],Integer,Integer,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * pageNumber is zero-based, because the links print i + 1 and the previous-page item is disabled
   * at 0, while pageCount is the total number of pages.
   */
  def apply(desOrder: de.businesslogics.banking.database.vo.DsOrderDetails, signed: Boolean, paymentForm: play.data.Form[_ <: models.PaymentForm], pageNumber: Integer, pageCount: Integer)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Passing false to Utils.getFormFieldConstructor gives the field constructor used by the form
 * helpers, and the payment editors below also receive it explicitly.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * The localized order description is passed as the argument of the title message, and the result
 * serves as the title handed to main.
 */
def desTitle: String = Messages(
    "despaymentdetails.titleorder",
    PaymentUtils.getOrderDescription(
        desOrder.getBank(),
        desOrder.getPmtType(),
        desOrder.getOrderId(),
        desOrder.getFileType(),
        messages))

// The breadcrumb label depends on signed, and the last crumb has no link because it is the current
// page. Export appears only for SEPA, tax office, Postbar and DTAZV forms. When pageCount exceeds
// 1, the editor sits in a card with pagination: with pageCount 5 and pageNumber 0, the previous
// item is disabled, the active item reads 1, and the last arrow targets page 4. In the page list
// from Utils.navigationPages, a value of -1 renders as a disabled ellipsis.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(desTitle, Messages("despaymentdetails.lead"), Menu.DesOverview, "orders/signed-order") {_display_(Seq[Any](format.raw("""

    """),_display_(defining(if (signed) "deshistory.signed" else "deshistory.cancelled") { label =>_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs(label -> List('link -> controllers.routes.DesHistory.index(signed)), "desdetails.title" -> List('link -> controllers.routes.DesHistory.details(signed, desOrder.getId)), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails") -> null)),format.raw("""
    """)))}),format.raw("""
    """),format.raw("""
    """),_display_(if((paymentForm.getBackedType() == classOf[models.SepaPaymentForm]) || (paymentForm.getBackedType() == classOf[models.TaxOfficePaymentForm]) || (paymentForm.getBackedType() == classOf[models.PostbarPaymentForm]) || (paymentForm.getBackedType() == classOf[models.DtazvPaymentForm])) {_display_(Seq[Any](format.raw("""
        """),_display_(navbar('id -> "despaymentdetails_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), "fa fa-file-export", 'id -> "des_payment_details_export_button", 'link -> controllers.routes.DesHistory.exportHistory(signed, desOrder.getId))),format.raw("""
        """)))}()),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(defining({_display_(Seq[Any](format.raw("""
        """),_display_({
            // the form editor is chosen by the form's backing class
            val backedType = paymentForm.getBackedType
            // Matching uses exact class equality, so each cast below is guarded by its own test,
            // and a subclass of one of these forms matches none of them.
            if (backedType == classOf[models.PostbarPaymentForm]) {
                // Postbar and SEPA take their implicit arguments in the order request, messages,
                // field constructor, while tax office and Austrian foreign take the field
                // constructor first, so the argument lists cannot be swapped between branches.
                postbarpayment(
                    paymentForm.asInstanceOf[play.data.Form[models.PostbarPaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS, false)(request, messages, implicitFieldConstructor)
            } else if (backedType == classOf[models.TaxOfficePaymentForm]) {
                // Like the other editors here, it receives two false flags and the
                // DES_HISTORY_DETAILS context, which tell the shared payment template which screen
                // is calling it.
                taxofficepayment(
                    paymentForm.asInstanceOf[play.data.Form[models.TaxOfficePaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS, false)(implicitFieldConstructor, request, messages)
            } else if (backedType == classOf[models.AustrianForeignPaymentForm]) {
                // Austrian foreign payments are rendered here, but the export button above is not
                // offered for them.
                austrianforeignpayment(
                    paymentForm.asInstanceOf[play.data.Form[models.AustrianForeignPaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS, false)(implicitFieldConstructor, request, messages)
            } else if (backedType == classOf[models.SepaPaymentForm]) {
                // SEPA uses the same five-argument call as Postbar, with the request and messages
                // ahead of the field constructor.
                sepapayment(
                    paymentForm.asInstanceOf[play.data.Form[models.SepaPaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS, false)(request, messages, implicitFieldConstructor)
            } else if (backedType == classOf[models.DtazvPaymentForm]) {
                // The DTAZV and MT101 editors take four arguments, with no trailing boolean after
                // the context.
                dtazvpayment(
                    paymentForm.asInstanceOf[play.data.Form[models.DtazvPaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS)(request, messages, implicitFieldConstructor)
            } else if (backedType == classOf[models.Mt101PaymentForm]) {
                // Unlike DTAZV, MT101 forms get no export button, although the call shape is the
                // same.
                mt101payment(
                    paymentForm.asInstanceOf[play.data.Form[models.Mt101PaymentForm]],
                    false, false, PaymentContextType.DES_HISTORY_DETAILS)(request, messages, implicitFieldConstructor)
            } else if (backedType == classOf[models.HvtPaymentForm]) {
                // The HVT editor receives only the form and no flags or context.
                hvtpayment(
                    paymentForm.asInstanceOf[play.data.Form[models.HvtPaymentForm]])(request, messages, implicitFieldConstructor)
            } else {
                // For any other backing class the content is empty, yet the breadcrumbs, the
                // pagination card when pageCount exceeds 1, and the back button still render.
                Html("")
            }
        }),format.raw("""
    """)))}) { paymentForm =>_display_(Seq[Any](format.raw("""
        """),_display_(if(pageCount > 1) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                <ul class="list-group">
                    <li class="list-group-item">
                        <nav class="pull-right-not-xs">
                            <ul class="pagination bl-pagination">
                                <li class="page-item """),_display_(if(pageNumber == 0) {_display_(Seq[Any](format.raw("""disabled""")))} else {null} ),format.raw("""">
                                    <a class="page-link" href=""""),_display_(controllers.routes.DesHistory.paymentDetails(signed, desOrder.getId, pageNumber - 1)),format.raw("""">
                                        <span>&laquo;</span>
                                    </a>
                                </li>
                                """),_display_(for(i <- Utils.navigationPages(pageCount, pageNumber)) yield {_display_(Seq[Any](format.raw("""
                                    """),_display_(if(i == -1) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """),_display_(if(i == pageNumber) {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<li class="page-item active">
                                                <a class="page-link">"""),_display_(i + 1),format.raw(""" """),format.raw("""<span class="sr-only">(current)</span></a>
                                            </li>
                                        """)))} else {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<li class="page-item">
                                                <a class="page-link"
                                                href=""""),_display_(controllers.routes.DesHistory.paymentDetails(signed, desOrder.getId, i)),format.raw("""">
                                                """),_display_(i + 1),format.raw("""
                                                """),format.raw("""</a>
                                            </li>
                                        """)))}),format.raw("""
                                    """)))}),format.raw("""
                                """)))}),format.raw("""
                                """),format.raw("""<li class="page-item """),_display_(if(pageNumber == pageCount - 1) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled """)))} else {null} ),format.raw("""">
                                    <a class="page-link"
                                    href=""""),_display_(controllers.routes.DesHistory.paymentDetails(signed, desOrder.getId, pageCount - 1)),format.raw("""">
                                        <span>&raquo;</span>
                                    </a>
                                </li>
                            </ul>
                        </nav>
                    </li>

                    """),_display_(paymentForm),format.raw("""
                """),format.raw("""</ul>
            </div>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(paymentForm),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a href=""""),_display_(controllers.routes.DesHistory.details(signed, desOrder.getId)),format.raw("""" class="btn btn-secondary" role="button">
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
            """),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // render takes the implicit values as ordinary parameters in the Template7 order and delegates
  // to apply, so both produce the same HTML.
  def render(desOrder:de.businesslogics.banking.database.vo.DsOrderDetails,signed:Boolean,paymentForm:play.data.Form[_ <: models.PaymentForm],pageNumber:Integer,pageCount:Integer,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(desOrder,signed,paymentForm,pageNumber,pageCount)(request,messages)

  // f is the curried form: it first takes the five page arguments, then the request and messages.
  def f:((de.businesslogics.banking.database.vo.DsOrderDetails,Boolean,play.data.Form[_ <: models.PaymentForm],Integer,Integer) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (desOrder,signed,paymentForm,pageNumber,pageCount) => (request,messages) => apply(desOrder,signed,paymentForm,pageNumber,pageCount)(request,messages)

  // ref returns this object, typed as its own singleton.
  def ref: this.type = this

}
