/*
 * Renders a collapsible accordion around a chart canvas. The canvas's data-graph attributes carry
 * each account's label, currency, latest value balance and position, plus the page language and a
 * bookings link. The two chart scripts are always written first. The accordion appears only when
 * data is non-null, non-empty and holds at least one entry with an account. Helpers defined inside
 * apply read its parameters directly, and render and f wrap apply in the five-argument template
 * form.
 */
package views.html.cm

import controllers.routes
import de.businesslogics.banking.database.vo.{Account, CmBalance}
import java.lang.Boolean
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}
import play.twirl.api.TwirlFeatureImports._
import views.html.javascript

object balancelistchart extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],String,Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Request and messages arrive implicitly here; render and f supply them explicitly.
   */
  def apply(data: Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data], title: String, collapsed: Boolean = false)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

  /**
   * Uses the entry's own currency, falling back to the account's currency when that is null or
   * empty.
   */
  def itemCurrency(d: de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data): String = {
    if (d.currency != null && !d.currency.isEmpty) d.currency
    else d.account.getCurrency
  }

  /**
   * Label for an account: the bank's display name, a hyphen, then the account's default display
   * name.
   */
  def accountRepresentation(a: Account): String =
    a.getBank.getDisplayName + " - " + Account.getDefaultDisplayName(a)

  // Renders a data attribute, suffixed with the account id when one is given
  def dataGraphParam(id: String, value: Any, accountId: java.lang.Integer = null): String = defining(if(accountId != null) id + "-" + accountId else id) { idParam =>
    // The value goes through String.valueOf and then HTML escaping, so a null value prints as the
    // text null. For example, id "pos", value 0 and account id 42 give data-graph-pos-42="0".
    s"""data-graph-$idParam="${HtmlFormat.escape(String.valueOf(value))}""""
  }.toString

  /**
   * Reads only the first balance. A null or empty array, a null first element or a null value
   * balance yields "0". toPlainString keeps exponent notation out of the attribute.
   */
  def balanceValue(b: Array[CmBalance]): String =
    if(b != null && !b.isEmpty && b(0) != null && b(0).getValueBalance != null)
      b(0).getValueBalance.toPlainString
    else
      "0"

  /**
   * Entries without an account are dropped before indexing, so pos runs 0, 1, 2 over the kept
   * entries only. The Html wrapper stops the already escaped attributes from being escaped a
   * second time.
   */
  def graphValues =
    Html(
      (for ((d, i) <- data.filter(_.account != null).zipWithIndex) yield {
        dataGraphParam("label", accountRepresentation(d.account), d.account.getId) +
        dataGraphParam("currency", itemCurrency(d), d.account.getId) +
        dataGraphParam("value", balanceValue(d.balances), d.account.getId) +
        dataGraphParam("pos", i, d.account.getId)
      }).mkString(" ")
    )

  /**
   * The button passes only a true value, while the collapse panel switches between hide and show.
   */
  def collapsedParam(valueTrue: String, valueFalse: String = null): String =
    if(collapsed) valueTrue else valueFalse

// The script includes sit outside the condition, so pages without chart data still load them.
Seq[Any](format.raw("""
"""),_display_(javascript("chart/chart.umd.js")()(request)),format.raw("""
"""),_display_(javascript("cm/balancelistchart.js")()(request)),format.raw("""

"""),format.raw("""
"""),format.raw("""
"""),format.raw("""
"""),format.raw("""
"""),format.raw("""
"""),format.raw("""
"""),_display_(if(data != null && !data.isEmpty && data.exists(d => d.account != null)) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="accordion mb-3" id="balancelist_graph_accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id="balancelist_graph_header">
                <button class="accordion-button """),_display_(collapsedParam("collapsed")),format.raw("""" type="button" data-bs-toggle="collapse"
                aria-expanded="false" aria-label=""""),_display_(title),format.raw("""" data-bs-target="#balancelist_graph_collapse">
                """),_display_(title),format.raw("""
                """),format.raw("""</button>
            </h2>
            <div id="balancelist_graph_collapse" class="accordion-collapse collapse """),_display_(collapsedParam("hide", "show")),format.raw(""""
            aria-labelledby="balancelist_graph_header" data-bs-parent="#balancelist_graph_accordion">
                <div class="accordion-body">
                    <canvas id="balancelist_graph_canvas" class="bl-graph-canvas" """),_display_(graphValues),format.raw("""
                        """),_display_(Html(dataGraphParam("lang", messages.lang().language()))),format.raw("""
                        """),_display_(Html(dataGraphParam("link", routes.Bookings.bookings(999, null, null, null, null)))),format.raw(""">
                    </canvas>
                </div>
            </div>
        </div>
    </div>
""")))} else null))
    }
  }

  def render(data:Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],title:String,collapsed:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(data,title,collapsed)(request,messages)

  // Curried form: data, title and flag first, then request and messages.
  def f:((Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],String,Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (data,title,collapsed) => (request,messages) => apply(data,title,collapsed)(request,messages)

  def ref: this.type = this

}
