/*
 * Renders the table rows that show a statement's opening and closing balance, with labels looked
 * up by `BankingApiMessages` in the locale taken from the implicit `Messages`. If `closingBalance`
 * is null, no rows are emitted, only whitespace. The `small` flag picks the layout. Otherwise it
 * emits a date row and an amount for the opening side, the same for the closing side, and then an
 * empty spacer row. `render` and `f` both hand their arguments to `apply`.
 */
package views.html.cm

import play.i18n._
import java.util.Date
import java.math.BigDecimal
import de.businesslogics.banking.api.BankingApiMessages
import play.twirl.api.Html
import views.Utils
import views.html.{amount, date}

/**
 * The `Template7` type list matches the six `apply` arguments plus `Messages`, so `render` and `f`
 * must keep the same order of arguments.
 */
object stmtdetailsbalancegroup extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[String,Date,BigDecimal,Date,BigDecimal,Boolean,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * `small` defaults to true. Only `closingBalance` is tested for null; `openingDate`,
   * `openingBalance` and `closingDate` go straight to `date`, `amount` and `Utils.amountColor`.
   */
  def apply/*@param currency: String*/(currency: String,
  /*@param openingDate: Date*/openingDate: Date,
  /*@param openingBalance: BigDecimal*/openingBalance: BigDecimal,
  /*@param closingDate: Date*/closingDate: Date,
  /*@param closingBalance: BigDecimal*/closingBalance: BigDecimal,
  /*@param small: Boolean = true*/small: Boolean = true)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Example with a non-null closing balance: when `small` is false there are two four-cell
        // rows (label, date, label, amount) and then the spacer row. When `small` is true each
        // date row has two cells and is followed by its own two-cell balance row, giving four rows
        // before the spacer.
        Seq[Any](format.raw("""
"""),_display_(/*9.2*/ if (closingBalance!=null)/*9.28*/ {_display_(Seq[Any](format.raw("""
    """),format.raw("""<tr>
        <td>"""),_display_(/*11.14*/BankingApiMessages/*11.32*/.getString(messages.lang.locale,("GeneralMessages.openingDate"))),format.raw("""</td>
        <td>"""),_display_(/*12.14*/date(openingDate)),format.raw("""</td>
        """),_display_(/*13.10*/if(!small)/*13.20*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td>"""),_display_(/*14.18*/BankingApiMessages/*14.36*/.getString(messages.lang.locale,("GeneralMessages.openingBalance"))),format.raw("""</td>
            <td class=""""),_display_(/*15.25*/Html(Utils.amountColor(openingBalance))),format.raw("""">
            """),_display_(/*16.14*/amount(openingBalance,currency)),format.raw("""
            """),format.raw("""</td>
        """)))}),format.raw("""
    """),format.raw("""</tr>
    """),_display_(/*19.6*/if(small)/*19.15*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<tr>
            <td>"""),_display_(/*20.18*/BankingApiMessages/*20.36*/.getString(messages.lang.locale,("GeneralMessages.openingBalance"))),format.raw("""</td>
            <td class=""""),_display_(/*21.25*/Html(Utils.amountColor(openingBalance))),format.raw("""">
            """),_display_(/*22.14*/amount(openingBalance,currency)),format.raw("""
            """),format.raw("""</td>
        </tr>
    """)))}),format.raw("""
    """),format.raw("""<tr>
        <td>"""),_display_(/*26.14*/BankingApiMessages/*26.32*/.getString(messages.lang.locale,("GeneralMessages.date"))),format.raw("""</td>
        <td>"""),_display_(/*27.14*/date(closingDate)),format.raw("""</td>
        """),_display_(/*28.10*/if(!small)/*28.20*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td>"""),_display_(/*29.18*/BankingApiMessages/*29.36*/.getString(messages.lang.locale,("GeneralMessages.balance"))),format.raw("""</td>
            <td class=""""),_display_(/*30.25*/Html(Utils.amountColor(closingBalance))),format.raw("""">
            """),_display_(/*31.14*/amount(closingBalance,currency)),format.raw("""
            """),format.raw("""</td>
        """)))}),format.raw("""
    """),format.raw("""</tr>
    """),_display_(/*34.6*/if(small)/*34.15*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<tr>
            <td>"""),_display_(/*35.18*/BankingApiMessages/*35.36*/.getString(messages.lang.locale,("GeneralMessages.balance"))),format.raw("""</td>
            <td class=""""),_display_(/*36.25*/Html(Utils.amountColor(closingBalance))),format.raw("""">
            """),_display_(/*37.14*/amount(closingBalance,currency)),format.raw("""
            """),format.raw("""</td>
        </tr>
    """)))}),format.raw("""
    """),format.raw("""<tr><td></td></tr>
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * `render` takes `messages` as a plain argument and passes it to the implicit list of `apply`,
   * so callers need no implicit in scope.
   */
  def render(currency:String,openingDate:Date,openingBalance:BigDecimal,closingDate:Date,closingBalance:BigDecimal,small:Boolean,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(currency,openingDate,openingBalance,closingDate,closingBalance,small)(messages)

  /**
   * `f` gives the same call in curried form: the six values first, then `Messages`.
   */
  def f:((String,Date,BigDecimal,Date,BigDecimal,Boolean) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (currency,openingDate,openingBalance,closingDate,closingBalance,small) => (messages) => apply(currency,openingDate,openingBalance,closingDate,closingBalance,small)(messages)

  /**
   * `ref` returns this same template object, typed as its singleton type.
   */
  def ref: this.type = this

}
