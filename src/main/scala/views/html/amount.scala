package views.html

import de.businesslogics.util.Currency
import de.businesslogics.util.PaymentUtils
import play.i18n.Messages
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

object amount extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[java.math.BigDecimal,String,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * An amount as written in the language of the messages, with the digits its currency has (two
   * without a known currency), followed by the currency code, e.g. 1.234,50 EUR in German. A null
   * value renders nothing; a null, blank or malformed currency code leaves the code out.
   */
  def apply/*1.2*/(value: java.math.BigDecimal, currency: String)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

def /*3.2*/currencyOf/*3.12*/(code: String): Currency = {{
    if (code == null || code.trim.isEmpty) null
    else try Currency.getInstance(code) catch { case _: IllegalArgumentException => null }
}};def /*7.2*/text/*7.6*/: String = {{
    // Without a currency object the code given (if any) is still shown after the number.
    val c = currencyOf(currency)
    if (c != null) PaymentUtils.formatAmount(value, c, messages.lang.locale)
    else if (currency != null && currency.trim.nonEmpty) PaymentUtils.formatAmount(value, null, 2, messages.lang.locale) + " " + currency.trim
    else PaymentUtils.formatAmount(value, null, 2, messages.lang.locale)
}}
Seq[Any](format.raw/*1.77*/("""
"""),_display_(/*14.2*/if(value != null)/*14.19*/ {_display_(Seq[Any](format.raw/*14.21*/("""<span class="bl-amount text-nowrap">"""),_display_(/*14.61*/text),format.raw/*14.65*/("""</span>""")))} else {null}))
      }
    }
  }

  def render(value:java.math.BigDecimal,currency:String,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(value,currency)(messages)

  def f:((java.math.BigDecimal,String) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (value,currency) => (messages) => apply(value,currency)(messages)

  def ref: this.type = this

}
