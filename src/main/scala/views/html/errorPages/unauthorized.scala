/*
 * Renders the page shown when a request lacks permission for a page. The shared main layout
 * receives a localized title, and its body is a single message from BankingApiMessages in the
 * locale of the supplied messages.
 */
package views.html.errorPages

import de.businesslogics.banking.api.BankingApiMessages
import views.html._

object unauthorized extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


Seq[Any](format.raw("""
"""),_display_(/*3.2*/main(_root_.play.api.i18n.Messages("unauthorized.title"), null)/*3.37*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*5.6*/BankingApiMessages/*5.24*/.getString(messages.lang().locale, "GeneralMessages.youHaveNoPermissionForThisPage")),format.raw("""

""")))}),format.raw("""
"""))
      }
    }
  }

  // render and f take the same two arguments as apply, but explicitly, for callers that cannot
  // supply implicits or need a function value; both delegate straight to apply.
  def render(request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(request,messages)

  def f:((play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (request,messages) => apply(request,messages)

  def ref: this.type = this

}
