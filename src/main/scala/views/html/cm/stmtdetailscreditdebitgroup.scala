/*
 * Renders HTML table rows that summarise a period's credit and debit bookings. apply emits a
 * total-count row, then a total-sum row, then a credit block and a debit block. Each block always
 * shows its count, but shows sum, highest and smallest only when that count is above zero. Every
 * label is looked up through BankingApiMessages using the locale of the implicit Messages. Every
 * amount goes through the amount view with the given currency. render and f only forward to apply,
 * so any change to the rows belongs in apply.
 */
package views.html.cm

import de.businesslogics.banking.api.BankingApiMessages
import models.cm.CmUtils
import play.i18n.Messages
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.amount

/**
 * The Template11 type parameters list the ten data arguments plus Messages, followed by the HTML
 * result type, so they must change together with apply's signature.
 */
object stmtdetailscreditdebitgroup extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template11[String,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Boolean,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * @param currency The currency of the account
 * @param countCredits The overall count credit bookings for the period in question
 * @param sumCredits The accumulated credit sum for the period in question
 * @param maxCredit The single maximum credit booking for the period in question
 * @param minCredit The single minimum credit booking for the period in question
 * @param countDebits The overall count debit bookings for the period in question
 * @param sumDebits The accumulated debit sum for the period in question
 * @param maxDebit The single maximum debit booking for the period in question
 * @param minDebit The single minimum debit booking for the period in question
 * @param usePositiveDebits Whether to use positive numbers for display debit (e.g. inside a table column displaying Dr or Cr)
 */
def apply(currency: String,
countCredits: Integer,
sumCredits: java.math.BigDecimal,
maxCredit: java.math.BigDecimal,
minCredit: java.math.BigDecimal,
countDebits: Integer,
sumDebits: java.math.BigDecimal,
maxDebit: java.math.BigDecimal,
minDebit: java.math.BigDecimal,
usePositiveDebits: Boolean)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the raw markup and the dynamic values into one appendable HTML value. The output holds
    // only tr elements, so the caller has to place it inside a table.
    _display_ {
        {

        // The first row adds the two counts: countCredits 3 and countDebits 2 show 5. Both
        // Integers are unboxed for that sum and for the greater-than-zero checks. defining
        // computes totalSum once, through CmUtils.getCreditandDebitSum. That value feeds both the
        // class attribute, inserted unescaped through Html, and the formatted amount. If
        // countDebits is 0, the debit block shows only its count row. When usePositiveDebits is
        // true, each debit value passes through abs() into a plain cell, so a sumDebits of -120.50
        // shows as 120.50. A null value leaves that cell empty instead. When it is false, the
        // value is passed as given into a cell with class negativeAmount, and no null check is
        // made there.
        Seq[Any](format.raw("""
"""),format.raw("""<tr>
    <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.countBookings")),format.raw("""</td>
    <td>"""),_display_({countCredits + countDebits}),format.raw("""</td>
</tr>
"""),_display_(defining(CmUtils.getCreditandDebitSum(countCredits, countDebits, sumCredits, sumDebits)) { totalSum =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<tr class="bl-stmt-details-table-row">
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumBookings")),format.raw("""</td>
        <td class=""""),_display_(Html(Utils.amountColor(totalSum))),format.raw("""">
        """),_display_(amount(totalSum, currency)),format.raw("""
        """),format.raw("""</td>
    </tr>
""")))}),format.raw("""
"""),format.raw("""<tr>
    <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.countCredits")),format.raw("""</td>
    <td>"""),_display_(countCredits),format.raw("""</td>
</tr>
"""),_display_(if(countCredits > 0) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.sumCredits")),format.raw("""</td>
        <td>"""),_display_(amount(sumCredits, currency)),format.raw("""</td>
    </tr>
    <tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.highestCredit")),format.raw("""</td>
        <td>"""),_display_(amount(maxCredit, currency)),format.raw("""</td>
    </tr>
    <tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.smallestCredit")),format.raw("""</td>
        <td>"""),_display_(amount(minCredit, currency)),format.raw("""</td>
    </tr>
""")))}),format.raw("""
"""),format.raw("""<tr>
    <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.countDebits")),format.raw("""</td>
    <td>"""),_display_(countDebits),format.raw("""</td>
</tr>
"""),_display_(if(countDebits > 0) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.sumDebits")),format.raw("""</td>
        """),_display_(if(usePositiveDebits) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td>"""),_display_(if(sumDebits != null) {_display_(_display_(amount(sumDebits.abs(), currency)))}),format.raw("""</td>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td class="negativeAmount">"""),_display_(amount(sumDebits, currency)),format.raw("""</td>
        """)))}),format.raw("""
    """),format.raw("""</tr>
    <tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.highestDebit")),format.raw("""</td>
        """),_display_(if(usePositiveDebits) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td>"""),_display_(if(maxDebit != null) {_display_(_display_(amount(maxDebit.abs(), currency)))}),format.raw("""</td>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td class="negativeAmount">"""),_display_(amount(maxDebit, currency)),format.raw("""</td>
        """)))}),format.raw("""
    """),format.raw("""</tr>
    <tr>
        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stmt.smallestDebit")),format.raw("""</td>
        """),_display_(if(usePositiveDebits) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td>"""),_display_(if(minDebit != null) {_display_(_display_(amount(minDebit.abs(), currency)))}),format.raw("""</td>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""<td class="negativeAmount">"""),_display_(amount(minDebit, currency)),format.raw("""</td>
        """)))}),format.raw("""
    """),format.raw("""</tr>
""")))}),format.raw("""
"""))}
    }
  }

  // Takes Messages as an ordinary last argument, as the Template11 render signature requires, and
  // passes it to apply's implicit list.
  def render(currency:String,countCredits:Integer,sumCredits:java.math.BigDecimal,maxCredit:java.math.BigDecimal,minCredit:java.math.BigDecimal,countDebits:Integer,sumDebits:java.math.BigDecimal,maxDebit:java.math.BigDecimal,minDebit:java.math.BigDecimal,usePositiveDebits:Boolean,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(currency,countCredits,sumCredits,maxCredit,minCredit,countDebits,sumDebits,maxDebit,minDebit,usePositiveDebits)(messages)

  // Curried form of apply: the ten data arguments come first, then the Messages.
  def f:((String,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Boolean) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (currency,countCredits,sumCredits,maxCredit,minCredit,countDebits,sumDebits,maxDebit,minDebit,usePositiveDebits) => (messages) => apply(currency,countCredits,sumCredits,maxCredit,minCredit,countDebits,sumDebits,maxDebit,minDebit,usePositiveDebits)(messages)

  // Returns this object itself, typed as its own singleton type.
  def ref: this.type = this

}
