/*
 * Renders a form that posts to the printOrders route of the Sent controller. The form carries a
 * CSRF token and the given ids in a hidden sendItemIds field. Its print button's label comes from
 * BankingApiMessages for the locale of the messages' language.
 */
package views.html

import de.businesslogics.banking.api.BankingApiMessages
import play.i18n.Messages
import play.mvc.Http.Request
import play.core.j.PlayMagicForJava._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.helper.form

object printSendReport extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(ids: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// The ids string passes through _display_, so it is HTML-escaped inside the value attribute. The
// CSRF field must stay inside the form body so that the POST carries the token.
Seq[Any](format.raw/*1.57*/("""
    """),_display_(/*3.6*/form(controllers.routes.Sent.printOrders, 'id -> "print_send_report_form")/*3.80*/ {_display_(Seq[Any](format.raw/*3.82*/("""
        """),_display_(/*4.10*/helper/*4.16*/.CSRF.formField),format.raw/*4.31*/("""
        """),format.raw/*5.9*/("""<input type="hidden" id="sendItemIds" name="sendItemIds" value=""""),_display_(/*5.73*/ids),format.raw/*5.76*/("""">
        <button type="submit" class="btn bl-btn-flash" id="print_sendreport_submit">
            <span class="bl-button-icon fa fa-print"></span>"""),_display_(/*7.61*/BankingApiMessages/*7.79*/.getString(implicitly[Messages].lang().locale, "GeneralMessages.printSentReport")),format.raw/*7.161*/("""
        """),format.raw/*8.9*/("""</button>
    """)))}),format.raw/*9.6*/("""
"""))
    }
  }

  // Delegates to apply, passing the request and messages explicitly instead of implicitly.
  def render(ids:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(ids)(request,messages)

  def f:((String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (ids) => (request,messages) => apply(ids)(request,messages)

  def ref: this.type = this

}
