/*
 * Renders the HTML detail page for one payment of an open DES order inside the shared main layout.
 * The apply method takes the order, a payment form, a zero-based page number and page count, and
 * two strings that it hands back to the controller routes. Local helpers derive the page title and
 * payment context. The body then picks a payment-type sub-view from the form's backed class, wraps
 * it in pagination when there is more than one page, and ends with a back control. A non-empty
 * operation string switches the page mode: a hidden CSRF-protected form targets
 * prepareDesOperation, and the back control becomes a plain button; otherwise the breadcrumb and
 * back link point at the order details route.
 */
package views.html.orders

import play.api.i18n.Messages
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.DsOpenOrder
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import models.AustrianForeignPaymentForm
import models.DtazvPaymentForm
import models.HvtPaymentForm
import models.Mt101PaymentForm
import models.PaymentForm
import models.PostbarPaymentForm
import models.SepaPaymentForm
import models.TaxOfficePaymentForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils
import views.html._
import views.html.forms.free
import views.html.helper.CSRF

/**
 * Template object taking eight arguments, the last two being the request and the i18n messages
 * that apply receives implicitly.
 */
object despaymentdetails extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[DsOpenOrder,Form[_ <: PaymentForm],Integer,Integer,String,String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import helper._

  /**
  * Paymentdetail view of an open DES order
  */
  def apply/*22.2*/(desOrder: DsOpenOrder, paymentForm: Form[_ <: PaymentForm], pageNumber: Integer, pageCount: Integer, originalDesOrders: String, operation: String)(implicit request:Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // All parts in this block are joined into one HTML appendable; the nested defs below are local
    // to each call, so they close over the current order and parameters.
    _display_ {
      {

/**
 * Implicit field constructor in scope for helper form fields rendered in this body, obtained on
 * each call from Utils.
 */
implicit def /*17.2*/implicitFieldConstructor/*17.26*/ : FieldConstructor = {
    Utils.getFormFieldConstructor(false)
  }

/**
 * Context handed to every sub-view: the form's own PaymentForm context when a form is present,
 * otherwise OPEN_DES_DETAILS.
 */
def /*37.2*/paymentContextType(paymentForm: Form[_]): PaymentContextType = {
    // A null form skips the get call below and falls back to the default context.
    if(paymentForm != null) {
        // Reads the form's bound value and casts it to PaymentForm, so the form must hold a value
        // of that type.
        paymentForm.get().asInstanceOf[PaymentForm].getPaymentContextType
    } else {
        PaymentContextType.OPEN_DES_DETAILS
    }
}

/**
 * Payment transfer type of the order, used here only to build the title description.
 */
def /*45.2*/pmtType(): PmtType = {
    desOrder.getPmtType()
}

def /*49.2*/desTitle(): String = {
    // A null order yields an empty title instead of reaching the getters below.
    if (desOrder != null) {
        // Title message filled with a description that PaymentUtils builds from the order's bank,
        // payment type, order id and file type.
        Messages("despaymentdetails.titleorder", PaymentUtils.getOrderDescription(desOrder.getBankUser.getBank, pmtType(), desOrder.getOrderId, desOrder.getFileType(), messages))
    } else {
        ""
    }
}

// Page output: whitespace parts followed by the main layout call, which receives the title, the
// lead message, the DES overview menu entry and the page key orders/payment-details.
Seq[Any](format.raw/*1.100*/("""
"""),format.raw/*5.2*/("""

"""),format.raw/*43.2*/("""

"""),format.raw/*47.2*/("""

"""),format.raw/*51.2*/("""

"""),_display_(/*53.2*/main(desTitle(), Messages("despaymentdetails.lead"), Menu.DesOverview, "orders/payment-details")/*53.100*/ {_display_(Seq[Any](format.raw/*53.102*/("""
    """),_display_(/*54.6*/javascript("orders/despaymentdetails.js")()),format.raw/*54.47*/("""
    """),_display_(/*55.6*/if(operation != null && !operation.isEmpty())/*55.52*/ {_display_(Seq[Any](format.raw/*55.54*/("""
        """),_display_(/*56.10*/form(routes.DesOverview.prepareDesOperation(operation, desOrder.getId()), 'id -> "breadcrumb_desdetails_form")/*56.117*/ {_display_(Seq[Any](format.raw/*56.119*/("""
            """),_display_(/*57.14*/CSRF/*57.18*/.formField(request.asScala)),format.raw/*57.37*/("""
            """),format.raw/*58.13*/("""<input type="hidden" id="text" name="text" value=""""),_display_(/*58.65*/originalDesOrders),format.raw/*58.81*/("""">
        """)))}),format.raw/*59.10*/("""
    """)))}),format.raw/*60.6*/("""
    """),_display_(/*61.6*/breadcrumbs(Seq(
        "desoverview" -> List('link -> routes.DesOverview.index()),
        "desdetails.title" -> List('link -> (if(operation == null || operation.isEmpty()) routes.DesOverview.orderDetails(desOrder.getId()) else null), 'id -> "breadcrumb_desdetails"),
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDetails") -> null
    ): _*)),format.raw/*65.6*/("""
    """),format.raw/*66.5*/("""
    """),_display_(/*67.6*/if(paymentForm != null && (paymentForm.getBackedType == classOf[SepaPaymentForm] || paymentForm.getBackedType == classOf[TaxOfficePaymentForm] || paymentForm.getBackedType == classOf[PostbarPaymentForm] || paymentForm.getBackedType == classOf[DtazvPaymentForm]))/*67.171*/ {_display_(Seq[Any](format.raw/*67.173*/("""
        """),_display_(/*68.10*/if(paymentContextType(paymentForm) != PaymentContextType.SENT_PAYMENT)/*68.80*/ {_display_(Seq[Any](format.raw/*68.82*/("""
            """),_display_(/*69.14*/navbar(Seq('id -> "despaymentdetails_menu", 'class -> "bl-action-menu"): _*)/*69.87*/ {_display_(Seq[Any](format.raw/*69.89*/("""
                """),_display_(/*70.18*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), "fa fa-file-export", Seq('link -> routes.DesOverview.exportOverview(desOrder.getId()), 'id -> "des_payment_details_export_button"): _*)),format.raw/*70.179*/("""
            """)))}()),format.raw/*71.14*/("""
        """)))}),format.raw/*72.10*/("""
    """)))}),format.raw/*73.6*/("""

    """),_display_(/*75.6*/defining(_display_(Seq[Any](format.raw("""
        """),_display_(if(paymentForm != null && paymentForm.getBackedType != null) {_display_(Seq[Any](format.raw("""
            """),_display_(paymentForm.getBackedType match {
                // Each case compares the backed class exactly, so a subclass of one of these forms
                // falls through to the default case; the two leading flags are false in every call
                // below.
                case c if c == classOf[PostbarPaymentForm] => {
                    views.html.payments.postbarpayment(paymentForm.asInstanceOf[Form[PostbarPaymentForm]], false, false, paymentContextType(paymentForm), false)
                }
                // Tax office, Postbar, Austrian foreign and SEPA views also take a trailing false
                // flag after the payment context.
                case c if c == classOf[TaxOfficePaymentForm] => {
                    views.html.payments.taxofficepayment(paymentForm.asInstanceOf[Form[TaxOfficePaymentForm]], false, false, paymentContextType(paymentForm), false)
                }
                // Austrian foreign, MT101 and HVT forms get a detail view here but no export menu,
                // because the export test above lists only SEPA, tax office, Postbar and DTAZV.
                case c if c == classOf[AustrianForeignPaymentForm] => {
                    views.html.payments.austrianforeignpayment(paymentForm.asInstanceOf[Form[AustrianForeignPaymentForm]], false, false, paymentContextType(paymentForm), false)
                }
                case c if c == classOf[SepaPaymentForm] => {
                    views.html.payments.sepapayment(paymentForm.asInstanceOf[Form[SepaPaymentForm]], false, false, paymentContextType(paymentForm), false)
                }
                // DTAZV and MT101 views take one argument fewer than the views above, ending at
                // the payment context.
                case c if c == classOf[DtazvPaymentForm] => {
                    views.html.payments.dtazvpayment(paymentForm.asInstanceOf[Form[DtazvPaymentForm]], false, false, paymentContextType(paymentForm))
                }
                case c if c == classOf[Mt101PaymentForm] => {
                    views.html.payments.mt101payment(paymentForm.asInstanceOf[Form[Mt101PaymentForm]], false, false, paymentContextType(paymentForm))
                }
                // The HVT view receives the form alone, with no flags or payment context.
                case c if c == classOf[HvtPaymentForm] => {
                    hvtpayment(paymentForm.asInstanceOf[Form[HvtPaymentForm]])
                }
                // An unknown backed class renders nothing, whereas a null form or null backed type
                // shows the salary payment warning instead.
                case _ => {
                    Html("")
                }
            }),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(free()/*114.19*/ {_display_(Seq[Any](format.raw/*114.21*/("""
                """),format.raw/*115.17*/("""<div class="alert alert-warning">"""),_display_(/*115.51*/BankingApiMessages/*115.69*/.getString(messages.lang.locale, "SepaDetailsPrinter.salaryPaymentHint")),format.raw/*115.141*/("""</div>
            """)))}),format.raw/*116.14*/("""
        """)))}),format.raw("""
    """)))) { paymentForm =>
        // Inside this block the name paymentForm shadows the parameter and holds the rendered
        // sub-view HTML, not the Form. When pageCount is above one, that HTML is wrapped in a card
        // with pagination. Pages are zero-based: previous is disabled on page 0 and next on
        // pageCount - 1, and Utils.navigationPages yields indexes where -1 renders an ellipsis.
        // For pageNumber 2 of 5, previous links to page 1, next to page 3, and the active item
        // shows 3. A single page renders the HTML bare.
        _display_(Seq[Any](format.raw/*118.10*/("""
        """),_display_(/*119.10*/if(pageCount > 1)/*119.27*/ {_display_(Seq[Any](format.raw/*119.29*/("""
            """),format.raw/*120.13*/("""<div class="card">
                <ul class="list-group">
                    <li class="list-group-item">
                        <nav class="pull-right-not-xs">
                            <ul class="pagination bl-pagination">
                                <li class="page-item """),_display_(/*125.55*/if(pageNumber == 0)/*125.74*/ {_display_(Seq[Any](format.raw/*125.76*/("""disabled""")))}),format.raw/*125.85*/("""">
                                    <a class="page-link" href=""""),_display_(/*126.66*/routes/*126.72*/.DesOverview.paymentDetails(desOrder.getId(), pageNumber - 1, originalDesOrders, operation)),format.raw/*126.162*/("""" aria-label="Previous">
                                        <span aria-hidden="true">&laquo;</span>
                                    </a>
                                </li>
                                """),_display_(/*130.34*/Utils.navigationPages(pageCount, pageNumber).map/*130.136*/{i =>_display_(Seq[Any](format.raw/*130.139*/("""
                                    """),_display_(/*131.38*/if(i == -1)/*131.49*/ {_display_(Seq[Any](format.raw/*131.51*/("""
                                        """),format.raw/*132.41*/("""<li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                                    """)))}/*133.39*/else/*133.44*/{_display_(Seq[Any](format.raw/*133.45*/("""
                                        """),_display_(/*134.42*/if(i == pageNumber)/*134.61*/ {_display_(Seq[Any](format.raw/*134.63*/("""
                                            """),format.raw/*135.45*/("""<li class="page-item active">
                                                <a class="page-link">"""),_display_(/*136.70*/i + 1),format.raw/*136.77*/(""" """),format.raw/*136.78*/("""<span class="sr-only">(current)</span></a>
                                            </li>
                                        """)))}/*138.43*/else/*138.48*/{_display_(Seq[Any](format.raw/*138.49*/("""
                                            """),format.raw/*139.45*/("""<li class="page-item">
                                                <a class="page-link" href=""""),_display_(/*140.81*/routes/*140.87*/.DesOverview.paymentDetails(desOrder.getId(), i, originalDesOrders, operation)),format.raw/*140.165*/("""">
                                                """),_display_(/*141.50*/(i + 1)),format.raw/*141.60*/("""
                                                """),format.raw/*142.49*/("""</a>
                                            </li>
                                        """)))}),format.raw/*144.42*/("""
                                    """)))}),format.raw/*145.38*/("""
                                """)))}),format.raw/*146.34*/("""
                                """),format.raw/*147.33*/("""<li class="page-item """),_display_(/*147.55*/if(pageNumber == pageCount - 1)/*147.86*/ {_display_(Seq[Any](format.raw/*147.88*/(""" """),format.raw/*147.89*/("""disabled """)))}),format.raw/*147.98*/("""">
                                    <a class="page-link" href=""""),_display_(/*148.66*/routes/*148.72*/.DesOverview.paymentDetails(desOrder.getId(), pageNumber + 1, originalDesOrders, operation)),format.raw/*148.162*/("""" aria-label="Next">
                                        <span aria-hidden="true">&raquo;</span>
                                    </a>
                                </li>
                            </ul>
                        </nav>
                    </li>
                    <li class="list-group-item">"""),_display_(/*154.50*/paymentForm),format.raw/*154.61*/("""</li>
                </ul>
            </div>
        """)))}/*156.11*/else/*156.16*/{_display_(Seq[Any](format.raw/*156.17*/("""
            """),_display_(/*157.14*/paymentForm),format.raw/*157.25*/("""
        """)))}),format.raw/*158.10*/("""
    """)))}),format.raw/*159.6*/("""
    """),_display_(/*160.6*/free()/*160.12*/ {_display_(Seq[Any](format.raw/*160.14*/("""
        """),_display_(/*161.10*/if(operation != null && !operation.isEmpty)/*161.54*/ {_display_(Seq[Any](format.raw/*161.56*/("""
            """),format.raw/*162.13*/("""<button type="button" class="btn btn-secondary" id="back_button">"""),_display_(/*162.78*/BankingApiMessages/*162.96*/.getString(messages.lang.locale, "GeneralMessages.back")),format.raw/*162.152*/("""</button>
        """)))}/*163.11*/else/*163.16*/{_display_(Seq[Any](format.raw/*163.17*/("""
            """),format.raw/*164.13*/("""<a href=""""),_display_(/*164.23*/routes/*164.29*/.DesOverview.orderDetails(desOrder.getId())),format.raw/*164.72*/("""" class="btn btn-secondary" role="button">
            """),_display_(/*165.14*/BankingApiMessages/*165.32*/.getString(messages.lang.locale, "GeneralMessages.back")),format.raw/*165.88*/("""
            """),format.raw/*166.13*/("""</a>
        """)))}),format.raw/*167.10*/("""
    """)))}),format.raw/*168.6*/("""
""")))}),format.raw/*169.2*/("""
"""))
      }
    }
  }

  // Uncurried entry that takes request and messages as ordinary arguments and passes them to
  // apply's implicit list.
  def render(desOrder:DsOpenOrder,paymentForm:Form[_ <: PaymentForm],pageNumber:Integer,pageCount:Integer,originalDesOrders:String,operation:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(desOrder,paymentForm,pageNumber,pageCount,originalDesOrders,operation)(request,messages)

  // Same template as a curried function: the six page arguments first, then request and messages.
  def f:((DsOpenOrder,Form[_ <: PaymentForm],Integer,Integer,String,String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (desOrder,paymentForm,pageNumber,pageCount,originalDesOrders,operation) => (request,messages) => apply(desOrder,paymentForm,pageNumber,pageCount,originalDesOrders,operation)(request,messages)

  // Returns this object itself, typed as its singleton type.
  def ref: this.type = this

}

/**
              *  Paymentdetail view of an open DES order
              */
