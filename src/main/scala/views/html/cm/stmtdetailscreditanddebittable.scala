/*
 * Builds the HTML table rows that summarise a statement's credit and debit bookings: counts, sums,
 * highest and smallest amounts, with labels looked up through getString for the locale of the
 * implicit Messages. apply holds all the markup, while render and f only forward their arguments
 * to it, so any change to the parameters has to be made in all three. An optional first row gives
 * the combined booking count and net sum, and it is left out when veryLarge is true. A count row
 * is always written. After it come three rows that pair credit figures with debit figures, or
 * three debit-only rows when there are no credits.
 */
package views.html.cm

import java.lang._
import _root_.play.i18n.Messages
import _root_.play.twirl.api.Html
import _root_.play.twirl.api.TwirlFeatureImports._
import de.businesslogics.banking.api.BankingApiMessages._
import models.cm.CmUtils
import views.Utils
import views.html.amount

/**
 * Mixing in Template12 fixes the parameter types, in order, as eleven view arguments plus
 * Messages. The HtmlFormat base makes plain-value output HTML-escaped, while Html values pass
 * through unchanged.
 */
object stmtdetailscreditanddebittable extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template12[String,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Boolean,Boolean,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Credit statistics are shown only when countCredits > 0, and debit statistics only when
   * countDebits > 0. When both counts are zero, the output is just the count row, plus the total
   * row if veryLarge is false. The locale of messages.lang() selects the language of every label.
   */
  def apply/*1.48*/(currency: String, countCredits: Integer, sumCredits: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebits: Integer, sumDebits: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean, veryLarge: Boolean = false)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The _display_ call joins the sequence of literal fragments and dynamic values into one
    // HtmlFormat.Appendable.
    _display_ {
        {

// The total row adds the counts as Integers, so 3 credits and 2 debits show as 5. Its sum comes
// from CmUtils.getCreditandDebitSum. That result goes unescaped into the cell's class attribute
// through Html(Utils.amountColor(...)) and is rendered by amount. In each credit row, a missing
// debit side is filled with two empty cells, which keeps every row at four columns. In the
// debit-only branch, two empty cells follow the debit value for the same reason. When
// usePositiveDebits is true, a debit is shown by its absolute value in a plain cell, so a
// sumDebits of -120.50 appears as 120.50. A null debit leaves that cell empty. When
// usePositiveDebits is false, the signed value is passed to amount in a cell with the
// negativeAmount class, without a null check. Credit sums and extremes are always passed straight
// to amount.
Seq[Any](format.raw("""
"""),_display_(/*10.2*/if(!veryLarge) {_display_(Seq[Any](format.raw/*10.19*/("""
    """),format.raw/*11.5*/("""<tr class="bl-stmt-details-table-row">
        <td>"""),_display_(/*12.14*/getString(messages.lang().locale, "GeneralMessages.countBookings")),format.raw/*12.69*/("""</td>
        <td>"""),_display_(/*13.14*/{countCredits + countDebits}),format.raw/*13.42*/("""</td>
        """),_display_(/*16.14*/defining(CmUtils.getCreditandDebitSum(countCredits, countDebits, sumCredits, sumDebits)) { totalSum =>_display_(Seq[Any](format.raw/*16.105*/("""
            """),format.raw/*15.13*/("""<td>"""),_display_(/*15.18*/getString(messages.lang().locale, "GeneralMessages.sumBookings")),format.raw/*15.72*/("""</td>
            <td class=""""),_display_(/*17.25*/Html(Utils.amountColor(totalSum))),format.raw/*17.58*/("""">
            """),_display_(/*18.14*/amount(totalSum, currency)),format.raw/*18.39*/("""
            """),format.raw/*19.13*/("""</td>
        """)))}),format.raw/*20.10*/("""
    """),format.raw/*21.5*/("""</tr>
""")))} else {null} /*22.6*/),format.raw/*22.8*/("""

"""),format.raw/*24.1*/("""<tr>
    <td>"""),_display_(/*25.10*/getString(messages.lang().locale, "GeneralMessages.stmt.countCredits")),format.raw/*25.59*/("""</td>
    <td>"""),_display_(/*26.10*/countCredits),format.raw/*26.22*/("""</td>
    <td>"""),_display_(/*27.10*/getString(messages.lang().locale, "GeneralMessages.stmt.countDebits")),format.raw/*27.58*/("""</td>
    <td>"""),_display_(/*28.10*/countDebits),format.raw/*28.21*/("""</td>
</tr>
"""),_display_(/*30.2*/if(countCredits > 0)/*30.22*/ {_display_(Seq[Any](format.raw/*30.24*/("""
    """),format.raw/*31.5*/("""<tr>
        <td>"""),_display_(/*32.14*/getString(messages.lang().locale, "GeneralMessages.stmt.sumCredits")),format.raw/*32.71*/("""</td>
        <td>"""),_display_(/*33.14*/amount(sumCredits, currency)),format.raw/*33.42*/("""</td>
        """),_display_(/*34.10*/if(countDebits > 0)/*34.29*/ {_display_(Seq[Any](format.raw/*34.31*/("""
            """),format.raw/*35.13*/("""<td>"""),_display_(/*35.18*/getString(messages.lang().locale, "GeneralMessages.stmt.sumDebits")),format.raw/*35.75*/("""</td>
            """),_display_(/*36.14*/if(usePositiveDebits)/*36.35*/ {_display_(Seq[Any](format.raw/*36.37*/("""
                """),format.raw/*37.17*/("""<td>"""),_display_(/*37.22*/{ if (sumDebits != null) _display_(_display_(amount(sumDebits.abs(), currency))) else null }),format.raw/*37.82*/("""</td>
            """)))}/*38.15*/else/*38.20*/{_display_(Seq[Any](format.raw/*38.21*/("""
                """),format.raw/*39.17*/("""<td class="negativeAmount">"""),_display_(/*39.44*/amount(sumDebits, currency)),format.raw/*39.71*/("""</td>
            """)))}),format.raw/*40.14*/("""
        """)))}/*41.11*/else/*41.16*/{_display_(Seq[Any](format.raw/*41.17*/("""
            """),format.raw/*42.13*/("""<td></td>
            <td></td>
        """)))}),format.raw/*44.10*/("""
    """),format.raw/*45.5*/("""</tr>
    <tr>
        <td>"""),_display_(/*47.14*/getString(messages.lang().locale, "GeneralMessages.stmt.highestCredit")),format.raw/*47.74*/("""</td>
        <td>"""),_display_(/*48.14*/amount(maxCredit, currency)),format.raw/*48.41*/("""</td>
        """),_display_(/*49.10*/if(countDebits > 0)/*49.29*/ {_display_(Seq[Any](format.raw/*49.31*/("""
            """),format.raw/*50.13*/("""<td>"""),_display_(/*50.18*/getString(messages.lang().locale, "GeneralMessages.stmt.highestDebit")),format.raw/*50.77*/("""</td>
            """),_display_(/*51.14*/if(usePositiveDebits)/*51.35*/ {_display_(Seq[Any](format.raw/*51.37*/("""
                """),format.raw/*52.17*/("""<td>"""),_display_(/*52.22*/{ if (maxDebit != null) _display_(_display_(amount(maxDebit.abs(), currency))) else null }),format.raw/*52.80*/("""</td>
            """)))}/*53.15*/else/*53.20*/{_display_(Seq[Any](format.raw/*53.21*/("""
                """),format.raw/*54.17*/("""<td class="negativeAmount">"""),_display_(/*54.44*/amount(maxDebit, currency)),format.raw/*54.70*/("""</td>
            """)))}),format.raw/*55.14*/("""
        """)))}/*56.11*/else/*56.16*/{_display_(Seq[Any](format.raw/*56.17*/("""
            """),format.raw/*57.13*/("""<td></td>
            <td></td>
        """)))}),format.raw/*59.10*/("""
    """),format.raw/*60.5*/("""</tr>
    <tr>
        <td>"""),_display_(/*62.14*/getString(messages.lang().locale, "GeneralMessages.stmt.smallestCredit")),format.raw/*62.75*/("""</td>
        <td>"""),_display_(/*63.14*/amount(minCredit, currency)),format.raw/*63.41*/("""</td>
        """),_display_(/*64.10*/if(countDebits > 0)/*64.29*/ {_display_(Seq[Any](format.raw/*64.31*/("""
            """),format.raw/*65.13*/("""<td>"""),_display_(/*65.18*/getString(messages.lang().locale, "GeneralMessages.stmt.smallestDebit")),format.raw/*65.78*/("""</td>
            """),_display_(/*66.14*/if(usePositiveDebits)/*66.35*/ {_display_(Seq[Any](format.raw/*66.37*/("""
                """),format.raw/*67.17*/("""<td>"""),_display_(/*67.22*/{ if (minDebit != null) _display_(_display_(amount(minDebit.abs(), currency))) else null }),format.raw/*67.81*/("""</td>
            """)))}/*68.15*/else/*68.20*/{_display_(Seq[Any](format.raw/*68.21*/("""
                """),format.raw/*69.17*/("""<td class="negativeAmount">"""),_display_(/*69.44*/amount(minDebit, currency)),format.raw/*69.70*/("""</td>
            """)))}),format.raw/*70.14*/("""
        """)))}/*71.11*/else/*71.16*/{_display_(Seq[Any](format.raw/*71.17*/("""
            """),format.raw/*72.13*/("""<td></td>
            <td></td>
        """)))}),format.raw/*74.10*/("""
    """),format.raw/*75.5*/("""</tr>
""")))}/*76.3*/else/*76.8*/{_display_(Seq[Any](format.raw/*76.9*/("""
    """),_display_(/*77.6*/if(countDebits > 0)/*77.25*/ {_display_(Seq[Any](format.raw/*77.27*/("""
        """),format.raw/*78.9*/("""<tr>
            <td>"""),_display_(/*79.18*/getString(messages.lang().locale, "GeneralMessages.stmt.sumDebits")),format.raw/*79.75*/("""</td>
            """),_display_(/*80.14*/if(usePositiveDebits)/*80.35*/ {_display_(Seq[Any](format.raw/*80.37*/("""
                """),format.raw/*81.17*/("""<td>"""),_display_(/*81.22*/{ if (sumDebits != null) _display_(_display_(amount(sumDebits.abs(), currency))) else null }),format.raw/*81.82*/("""</td>
            """)))}/*82.15*/else/*82.20*/{_display_(Seq[Any](format.raw/*82.21*/("""
                """),format.raw/*83.17*/("""<td class="negativeAmount">"""),_display_(/*83.44*/amount(sumDebits, currency)),format.raw/*83.71*/("""</td>
            """)))}),format.raw/*84.14*/("""
            """),format.raw/*85.13*/("""<td></td>
            <td></td>
        </tr>
        <tr>
            <td>"""),_display_(/*89.18*/getString(messages.lang().locale, "GeneralMessages.stmt.highestDebit")),format.raw/*89.77*/("""</td>
            """),_display_(/*90.14*/if(usePositiveDebits)/*90.35*/ {_display_(Seq[Any](format.raw/*90.37*/("""
                """),format.raw/*91.17*/("""<td>"""),_display_(/*91.22*/{ if (maxDebit != null) _display_(_display_(amount(maxDebit.abs(), currency))) else null }),format.raw/*91.80*/("""</td>
            """)))}/*92.15*/else/*92.20*/{_display_(Seq[Any](format.raw/*92.21*/("""
                """),format.raw/*93.17*/("""<td class="negativeAmount">"""),_display_(/*93.44*/amount(maxDebit, currency)),format.raw/*93.70*/("""</td>
            """)))}),format.raw/*94.14*/("""
            """),format.raw/*95.13*/("""<td></td>
            <td></td>
        </tr>
        <tr>
            <td>"""),_display_(/*99.18*/getString(messages.lang().locale, "GeneralMessages.stmt.smallestDebit")),format.raw/*99.78*/("""</td>
            """),_display_(/*100.14*/if(usePositiveDebits)/*100.35*/ {_display_(Seq[Any](format.raw/*100.37*/("""
                """),format.raw/*101.17*/("""<td>"""),_display_(/*101.22*/{ if (minDebit != null) _display_(_display_(amount(minDebit.abs(), currency))) else null }),format.raw/*101.81*/("""</td>
            """)))}/*102.15*/else/*102.20*/{_display_(Seq[Any](format.raw/*102.21*/("""
                """),format.raw/*103.17*/("""<td class="negativeAmount">"""),_display_(/*103.44*/amount(minDebit, currency)),format.raw/*103.70*/("""</td>
            """)))}),format.raw/*104.14*/("""
            """),format.raw/*105.13*/("""<td></td>
            <td></td>
        </tr>
    """)))} else {null}),format.raw/*108.6*/("""
""")))}),format.raw/*109.2*/("""
"""))}
    }
  }

  // This is the fixed-arity entry point required by Template12. It takes Messages as an ordinary
  // twelfth argument and passes it to apply's implicit list. veryLarge has no default here, so
  // callers must supply it.
  def render(currency:String,countCredits:Integer,sumCredits:java.math.BigDecimal,maxCredit:java.math.BigDecimal,minCredit:java.math.BigDecimal,countDebits:Integer,sumDebits:java.math.BigDecimal,maxDebit:java.math.BigDecimal,minDebit:java.math.BigDecimal,usePositiveDebits:Boolean,veryLarge:Boolean,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(currency,countCredits,sumCredits,maxCredit,minCredit,countDebits,sumDebits,maxDebit,minDebit,usePositiveDebits,veryLarge)(messages)

  // This exposes the template as a curried function value. The eleven view arguments are applied
  // first and the Messages second, and the body calls apply unchanged.
  def f:((String,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Integer,java.math.BigDecimal,java.math.BigDecimal,java.math.BigDecimal,Boolean,Boolean) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (currency:String,countCredits:Integer,sumCredits:java.math.BigDecimal,maxCredit:java.math.BigDecimal,minCredit:java.math.BigDecimal,countDebits:Integer,sumDebits:java.math.BigDecimal,maxDebit:java.math.BigDecimal,minDebit:java.math.BigDecimal,usePositiveDebits:Boolean,veryLarge:Boolean) => (messages: Messages) => apply(currency,countCredits,sumCredits,maxCredit,minCredit,countDebits,sumDebits,maxDebit,minDebit,usePositiveDebits,veryLarge)(messages)

  // Returns the template object itself, typed as its singleton type.
  def ref: this.type = this

}
