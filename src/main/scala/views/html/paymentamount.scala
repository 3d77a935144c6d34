/*
 * Renders a payment's amount as HTML, or a localized no-permission message instead when the
 * payment is a salary payment and the logged-in user may not see salaries. The user is looked up
 * by the username that the security layer stored in the request attributes. The entry points
 * apply, render and f all produce the same output.
 */
package views.html

import de.businesslogics.banking.api.Util._
import de.businesslogics.banking.database.vo.User
import models.payments.PaymentHandler
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

object paymentamount extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[PaymentHandler[_],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(payment: PaymentHandler[_])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      // the user currently logged in
      def user = {{User.getUser(request.attrs().get(Security.USERNAME))}};
// Because user is a def and && short-circuits, the user lookup runs only for salary payments.
// Every other payment always shows its amount with its currency code, whatever the user's rights.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_({if (payment.isSalaryPayment() && !displaySalaries(user))
{_display_(Seq[Any](format.raw/*5.5*/("""
    """),_display_(/*6.6*/messages/*6.14*/.at("payment.amount.nopermission")),format.raw/*6.48*/("""
""")))}
else
{_display_(Seq[Any](format.raw/*8.1*/("""
    """),_display_(/*9.6*/amount(payment.getAmount(), payment.getCurrencyCode())),format.raw/*9.60*/("""
""")))}}),format.raw("""
"""))
    }
  }

  // Takes the implicit request and messages as plain arguments and passes them on to apply.
  def render(payment:PaymentHandler[_],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(request,messages)

  def f:((PaymentHandler[_]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (request,messages) => apply(payment)(request,messages)

  def ref: this.type = this

}
