/*
 * Renders a collapsible panel with a balance chart for the given accounts. It loads the charting
 * scripts, then writes a canvas whose data attributes, built by graphValues from each account and
 * its balance list, carry the data points, labels and currencies, along with the language of the
 * current messages. The apply method builds the markup, and render and f are other entry points
 * that pass an array of pairs into apply's varargs.
 */
package views.html.cm

import de.businesslogics.banking.database.vo.{Account, CmBalance}
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{Html, HtmlFormat}
import views.html.javascript

object balanceschart extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[Array[(Account, java.util.List[CmBalance])],Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(map: (Account, java.util.List[CmBalance])*)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The chart library and Luxon are included before the Luxon date adapter, which needs both. The
// page script comes last so that all three are present when it runs.
Seq[Any](format.raw/*2.66*/("""

"""),format.raw/*4.53*/("""

"""),_display_(/*6.2*/javascript("chart/chart.umd.js")()),format.raw/*6.34*/("""
"""),_display_(/*7.2*/javascript("chart/luxon.js")()),format.raw/*7.30*/("""
"""),_display_(/*8.2*/javascript("chart/chartjs-adapter-luxon.js")()),format.raw/*8.45*/("""
"""),_display_(/*9.2*/javascript("cm/balanceschart.js")()),format.raw/*9.34*/("""

"""),format.raw/*11.73*/("""
"""),format.raw/*12.1*/("""<div class="accordion mb-3" id="balances_graph_accordion">
    <div class="accordion-item">
        <h2 class="accordion-header" id="balances_graph_header">
            <button class="accordion-button" type="button" data-bs-toggle="collapse" aria-expanded="false"
            aria-label=""""),_display_(play.api.i18n.Messages("balances.graph")),format.raw/*16.24*/("""" data-bs-target="#balances_graph_collapse">
            """),_display_(play.api.i18n.Messages("balances.graph")),format.raw/*17.14*/("""
            """),format.raw/*18.13*/("""</button>
        </h2>
        <div id="balances_graph_collapse" class="accordion-collapse collapse show"
        aria-labelledby="balances_graph_header" data-bs-parent="#balances_graph_accordion">
            <div class="accordion-body">
                <canvas id="balances_graph_canvas" class="bl-graph-canvas" """),_display_(graphValues(map:_*)),format.raw/*23.77*/("""
                """),format.raw/*24.17*/("""data-graph-lang=""""),_display_(messages.lang().language()),format.raw/*24.49*/("""">
                </canvas>
            </div>
        </div>
    </div>
</div>"""))
      }
    }
  }

  // Spreads the array into apply's varargs. An empty array gives a canvas with no value, label or
  // currency attributes.
  def render(map:Array[(Account, java.util.List[CmBalance])],request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(map.toIndexedSeq: _*)(request,messages)

  def f:((Array[(Account, java.util.List[CmBalance])]) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (map) => (request,messages) => apply(map.toIndexedSeq: _*)(request,messages)

  def ref: this.type = this

  /*28.2*/
  // data attributes with the balances, label and currency of every account, read by the chart script
  private def graphValues(map: (Account, java.util.List[CmBalance])*): Html = {
    import play.core.j.PlayMagicForJava._
    // Null pairs are dropped, and the attribute block of each account is joined to the next by a
    // space. Example: account 7 with one balance of 12.50 at time 1000 and currency EUR gives
    // data-graph-value-7-1000="12.50", then its label and currency attributes.
    Html(map.filter(_ != null).map{ case (a, list) =>
      list.map{ b =>
        // The name combines the account id with the value date in milliseconds. toPlainString
        // writes the amount without exponent notation, so 1000 is never shown as 1E+3.
        s"""data-graph-value-${a.getId}-${b.getVauleDate.getTime}="${b.getValueBalance.toPlainString}""""
      }.mkString(" ") +
      s""" data-graph-label-${a.getId}="${HtmlFormat.escape(String.valueOf(Account.getDefaultDisplayName(a)))}"""" +
      s""" data-graph-currency-${a.getId}="${HtmlFormat.escape(String.valueOf(a.getCurrency))}""""
    }
    .mkString(" "))
  }

}
