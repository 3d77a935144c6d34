/*
 * Renders the balance summary block as HTML from a BalanceSumHandler. If the handler reports at
 * least one currency, it first shows a heading and two EUR totals: the booking balance and the
 * value balance. It then adds one row per currency with that currency's booking and value balance,
 * and for each non-EUR currency the same two figures converted to EUR. An exchange-rate disclaimer
 * closes the block. The local helpers inside apply choose CSS classes, fallback texts and tooltips
 * from the strings and dates the handler returns. render and f both forward to apply, and the
 * request's hash code tags optional log lines written around each currency row.
 */
package views.html.cm

import controllers.util.BLLoggerPlay
import de.businesslogics.banking.database.vo.PaymentExchangeRate
import de.businesslogics.util.Currency
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.{forms, helper}
import play.mvc.Http.Request
import de.businesslogics.banking.mt940.api.BalanceSumHandler

/**
 * Singleton template object with four parameters: the handler plus the request, messages and field
 * constructor that apply takes implicitly.
 */
object cmOverviewTableHeader extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[BalanceSumHandler,Request,Messages,helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the whole block in one pass, reading every figure from balanceSumHandler. The messages
   * locale formats exchange-rate dates, and fieldConstructor is in implicit scope for the
   * forms.free calls.
   */
  def apply/*1.2*/(balanceSumHandler: BalanceSumHandler)(implicit request: Request, messages: Messages, fieldConstructor: helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the sequence of fragments into one HtmlFormat.Appendable. Under HtmlFormat, Strings
    // passed to _display_ are HTML-escaped, but format.raw pieces are written as they are.
    _display_ {

/**
 * Declared as a def, so the branding setting is read again at each use: twice per currency, once
 * before and once after its row.
 */
def /*14.1*/extraLogs/*14.10*/:Boolean = {{
    Utils.getBranding.writePerformanceLogsForCmOverview()
}};def /*16.2*/requestId/*16.11*/:String = {{
    // The hash code of the request object puts the same tag on the start and finish log lines of
    // one rendering, so the lines of one request can be matched up.
    request.hashCode().toString()
}};def /*8.2*/getBalanceSumClass/*8.20*/(colorClass: String) = {{colorClass match {
    // Keeps the colour class from Utils.amountColor and appends the float class. For example,
    // "neg" becomes "neg pull-right", and an empty string gives just "pull-right".
    case clazz if clazz.length > 0 => clazz +" pull-right"
    case _ => "pull-right"
}}};def /*21.2*/balanceRowClass/*21.17*/(c: Currency) = {{c match {
    // EUR takes half the row width at large and medium sizes, and every other currency takes a
    // quarter. An EUR row therefore holds its booking and value columns, 6 + 6 = 12. A non-EUR row
    // holds four columns, because each balance is followed by its converted column: 3 + 3 + 3 + 3
    // = 12.
    case cur if cur.getCurrencyCode.equals("EUR") => "col-lg-6 col-md-6 col-sm-12"
    case _ => "col-lg-3 col-md-3 col-sm-6"
}}};def /*30.2*/convertedBalance/*30.18*/(b: String) = {{b match {
    // A null value cannot match the String type pattern, so null and "" both fall through to the
    // localized "unknown" text. Any other string is shown unchanged.
    case b: String if b != null && !b.isEmpty() => b
    case _ => Messages("payment.amountconversion.unknown")
}}};def /*35.2*/sumTooltip/*35.12*/(b: String) = {{b match {
    // Works the opposite way to convertedBalance: a usable sum gets an empty title attribute,
    // while a null or empty sum gets the disclaimer tooltip explaining why the figure is missing.
    case b: String if b != null && !b.isEmpty() => ""
    case _ => Messages("payment.amountconversion.disclaimer.sum")
}}};def /*49.2*/conversionTooltip/*49.19*/(c: Currency) = {{
    defining(balanceSumHandler.getExchangeTime(c)) { date =>
        // With no exchange time for the currency, the tooltip states that no rate exists and names
        // the currency code. Otherwise it shows the rate disclaimer, with the date formatted in
        // MEDIUM style for the messages' locale.
        if (date == null) Messages("payment.amountconversion.norate", c.getCurrencyCode)
        else Messages("payment.amountconversion.disclaimer.rate", java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, messages.lang.locale).format(date))
    }
}};
// Emits the markup. The heading carries three label templates in data attributes: the "all" text,
// and the selected text built with counts 1 and 999. The visible heading starts with the "all"
// text. Every balance span keeps the handler's raw string in data-template. Converted spans
// display convertedBalance, but their colour class comes from the unconverted amount of the same
// currency. With an empty currency list, the heading, the EUR totals and every per-currency row
// are left out. The closing disclaimer is still written, and its date placeholder becomes "" when
// PaymentExchangeRate has no latest rate date.
Seq[Any](format.raw/*1.75*/("""
"""),format.raw/*65.1*/("""

"""),format.raw/*66.1*/("""

"""),format.raw/*67.1*/("""

"""),format.raw/*77.1*/("""

"""),format.raw/*79.1*/("""

"""),format.raw/*81.1*/("""

"""),format.raw/*86.1*/("""

"""),_display_(/*89.2*/if(balanceSumHandler.getCurrencies.size > 0 )/*89.46*/ {_display_(Seq[Any](format.raw/*89.48*/("""
    """),format.raw/*90.5*/("""<div class="row mb-3">
        <h5 id="balances_label" class="control-label" data-templateall=""""),_display_(/*91.74*/(messages("cm.balances.labelAll"))),format.raw/*91.108*/(""""
        data-templatesingular=""""),_display_(/*92.33*/(messages("cm.balances.labelSelected", 1))),format.raw/*92.74*/(""""
        data-templateplural=""""),_display_(/*93.31*/(messages("cm.balances.labelSelected", 999))),format.raw/*93.74*/("""">
        """),_display_(/*94.10*/(messages("cm.balances.labelAll"))),format.raw/*94.44*/("""
        """),format.raw/*95.9*/("""</h5>
    </div>

    <div class="row">
        """),_display_(/*99.10*/defining(balanceSumHandler.getBookingBalanceSumStringEUR)/*99.67*/ { balance =>_display_(Seq[Any](format.raw/*99.80*/("""
            """),format.raw/*100.13*/("""<div id="booking_balance_summary" class="col-lg-6 col-md-6 col-sm-12" title=""""),_display_(/*100.92*/sumTooltip(balance)),format.raw/*100.110*/("""">
            """),_display_(/*101.14*/forms/*101.20*/.free('_label -> Messages("cm.sumBalanceConverted"))/*101.73*/ {_display_(Seq[Any](format.raw/*101.75*/("""
                """),_display_(/*102.18*/defining(Utils.amountColor(balanceSumHandler.getBookingBalanceSumEUR()))/*102.89*/ { colorClass =>_display_(Seq[Any](format.raw/*102.105*/("""
                    """),format.raw/*104.27*/("""<span id="booking_balance_summary_sum" class=""""),_display_(/*104.75*/getBalanceSumClass(colorClass)),format.raw/*104.105*/("""" data-template=""""),_display_(/*104.123*/balance),format.raw/*104.130*/("""">
                        """),_display_(/*105.26*/convertedBalance(balance)),format.raw/*105.51*/("""
                    """),format.raw/*106.21*/("""</span>
                """)))}),format.raw/*107.18*/("""
            """)))}),format.raw/*108.14*/("""
            """),format.raw/*109.13*/("""</div>
        """)))}),format.raw/*110.10*/("""
        """),_display_(/*111.10*/defining(balanceSumHandler.getVbBalanceSumStringEUR)/*111.61*/ { balance =>_display_(Seq[Any](format.raw/*111.74*/("""
            """),format.raw/*112.13*/("""<div id="value_balance_summary" class="col-lg-6 col-md-6 col-sm-12" title=""""),_display_(/*112.90*/sumTooltip(balance)),format.raw/*112.108*/("""">
            """),_display_(/*113.14*/forms/*113.20*/.free('_label -> Messages("cm.sumVbBalanceConverted"))/*113.74*/ {_display_(Seq[Any](format.raw/*113.76*/("""
                """),_display_(/*114.18*/defining(Utils.amountColor(balanceSumHandler.getVbBalanceSumEUR()))/*114.84*/ { colorClass =>_display_(Seq[Any](format.raw/*114.100*/("""
                    """),format.raw/*116.27*/("""<span id="value_balance_summary_sum" class=""""),_display_(/*116.73*/getBalanceSumClass(colorClass)),format.raw/*116.103*/("""" data-template=""""),_display_(/*116.121*/balance),format.raw/*116.128*/("""">
                        """),_display_(/*117.26*/convertedBalance(balance)),format.raw/*117.51*/("""
                    """),format.raw/*118.21*/("""</span>
                """)))}),format.raw/*119.18*/("""
            """)))}),format.raw/*120.14*/("""
            """),format.raw/*121.13*/("""</div>
        """)))}),format.raw/*122.10*/("""
    """),format.raw/*123.5*/("""</div>
""")))} else {null} ),format.raw/*127.2*/("""

"""),_display_(/*129.2*/for(c <- balanceSumHandler.getCurrencies) yield /*129.43*/ {_display_(Seq[Any](format.raw/*129.45*/("""
    """),_display_(/*130.6*/if(extraLogs) {_display_(Seq[Any](format.raw/*130.20*/("""
        """),_display_(/*131.10*/BLLoggerPlay/*131.23*/.info("[Request " + requestId + "]: ... start loading balance summary for currency " + c.getCurrencyCode + " ...")),format.raw/*131.140*/("""
    """)))} else {null} ),format.raw/*132.16*/("""
    """),format.raw/*133.5*/("""<div class="row">
        <div id="booking_balance_row_"""),_display_(/*134.39*/c/*134.40*/.toString()),format.raw/*134.50*/("""" class=""""),_display_(/*134.59*/balanceRowClass(c)),format.raw/*134.77*/("""">
        """),_display_(/*135.10*/forms/*135.16*/.free('_label -> Messages("cm.sumBalance", c, balanceSumHandler.getCurrencies.size))/*135.99*/ {_display_(Seq[Any](format.raw/*135.101*/("""
            """),_display_(/*136.14*/defining(Utils.amountColor(balanceSumHandler.getBookingBalanceAmount(c)))/*136.86*/ { colorClass =>_display_(Seq[Any](format.raw/*136.102*/("""
                """),_display_(/*137.18*/defining(balanceSumHandler.getBookingBalanceString(c))/*137.72*/ { balance =>_display_(Seq[Any](format.raw/*137.85*/("""
                    """),_display_(/*138.22*/defining("booking_balance_sum_" + c.toString)/*138.67*/ { id =>_display_(Seq[Any](format.raw/*138.74*/("""
                        """),format.raw/*139.25*/("""<span id=""""),_display_(/*139.36*/id),format.raw/*139.38*/("""" class=""""),_display_(/*139.48*/getBalanceSumClass(colorClass)),format.raw/*139.78*/("""" data-template=""""),_display_(/*139.96*/balance),format.raw/*139.103*/("""">"""),_display_(/*139.106*/balance),format.raw/*139.113*/("""</span>
                    """)))}),format.raw/*140.22*/("""
                """)))}),format.raw/*141.18*/("""
            """)))}),format.raw/*142.14*/("""
        """)))}),format.raw/*143.10*/("""
        """),format.raw/*144.9*/("""</div>
        """),_display_(/*145.10*/if(!c.getCurrencyCode.equals("EUR"))/*145.46*/ {_display_(Seq[Any](format.raw/*145.48*/("""
            """),format.raw/*146.13*/("""<div id="booking_balance_row_"""),_display_(/*146.43*/c/*146.44*/.toString),format.raw/*146.53*/("""_converted" class="col-lg-3 col-md-3 col-sm-6"
                title=""""),_display_(/*147.25*/conversionTooltip(c)),format.raw/*147.45*/("""">
            """),_display_(/*148.14*/forms/*148.20*/.free('_label -> Messages("cm.sumBalance.converted"))/*148.72*/ {_display_(Seq[Any](format.raw/*148.74*/("""
                """),_display_(/*149.18*/defining(Utils.amountColor(balanceSumHandler.getBookingBalanceAmount(c)))/*149.90*/ { colorClass =>_display_(Seq[Any](format.raw/*149.106*/("""
                    """),_display_(/*150.22*/defining(balanceSumHandler.getBookingBalanceStringConvertedToEUR(c))/*150.90*/ { balance =>_display_(Seq[Any](format.raw/*150.103*/("""
                        """),_display_(/*151.26*/defining("booking_balance_sum_" + c.toString + "_converted")/*151.86*/ { id =>_display_(Seq[Any](format.raw/*151.93*/("""
                            """),format.raw/*152.29*/("""<span id=""""),_display_(/*152.40*/id),format.raw/*152.42*/("""" class=""""),_display_(/*152.52*/getBalanceSumClass(colorClass)),format.raw/*152.82*/("""" data-template=""""),_display_(/*152.100*/balance),format.raw/*152.107*/("""">"""),_display_(/*152.110*/convertedBalance(balance)),format.raw/*152.135*/("""</span>
                        """)))}),format.raw/*153.26*/("""
                    """)))}),format.raw/*154.22*/("""
                """)))}),format.raw/*155.18*/("""
            """)))}),format.raw/*156.14*/("""
            """),format.raw/*157.13*/("""</div>
        """)))} else {null} ),format.raw/*158.19*/("""
        """),format.raw/*159.9*/("""<div id="value_balance_row_"""),_display_(/*159.38*/c/*159.39*/.toString()),format.raw/*159.49*/("""" class=""""),_display_(/*159.58*/balanceRowClass(c)),format.raw/*159.76*/("""">
        """),_display_(/*160.10*/forms/*160.16*/.free('_label -> Messages("cm.sumVBToday", c, balanceSumHandler.getCurrencies.size))/*160.99*/ {_display_(Seq[Any](format.raw/*160.101*/("""
            """),_display_(/*161.14*/defining(Utils.amountColor(balanceSumHandler.getVbBalanceAmount(c)))/*161.82*/ { colorClass =>_display_(Seq[Any](format.raw/*161.98*/("""
                """),_display_(/*162.18*/defining(balanceSumHandler.getVbBalanceString(c))/*162.67*/ { balance =>_display_(Seq[Any](format.raw/*162.80*/("""
                    """),_display_(/*163.22*/defining("value_balance_sum_" + c.toString)/*163.66*/ { id =>_display_(Seq[Any](format.raw/*163.73*/("""
                        """),format.raw/*164.25*/("""<span id=""""),_display_(/*164.36*/id),format.raw/*164.38*/("""" class=""""),_display_(/*164.48*/getBalanceSumClass(colorClass)),format.raw/*164.78*/("""" data-template=""""),_display_(/*164.96*/balance),format.raw/*164.103*/("""">"""),_display_(/*164.106*/balance),format.raw/*164.113*/("""</span>
                    """)))}),format.raw/*165.22*/("""
                """)))}),format.raw/*166.18*/("""
            """)))}),format.raw/*167.14*/("""
        """)))}),format.raw/*168.10*/("""
        """),format.raw/*169.9*/("""</div>
        """),_display_(/*170.10*/if(!c.getCurrencyCode.equals("EUR"))/*170.46*/ {_display_(Seq[Any](format.raw/*170.48*/("""
            """),format.raw/*171.13*/("""<div id="value_balance_row_"""),_display_(/*171.41*/c/*171.42*/.toString),format.raw/*171.51*/("""_converted" class="col-lg-3 col-md-3 col-sm-6"
                title=""""),_display_(/*172.25*/conversionTooltip(c)),format.raw/*172.45*/("""">
            """),_display_(/*173.14*/forms/*173.20*/.free('_label -> Messages("cm.sumVBToday.converted"))/*173.73*/ {_display_(Seq[Any](format.raw/*173.75*/("""
                """),_display_(/*174.18*/defining(Utils.amountColor(balanceSumHandler.getVbBalanceAmount(c)))/*174.85*/ { colorClass =>_display_(Seq[Any](format.raw/*174.101*/("""
                    """),_display_(/*175.22*/defining(balanceSumHandler.getVbBalanceStringConvertedToEUR(c))/*175.84*/ { balance =>_display_(Seq[Any](format.raw/*175.97*/("""
                        """),_display_(/*176.26*/defining("value_balance_sum_" + c.toString + "_converted")/*176.84*/ { id =>_display_(Seq[Any](format.raw/*176.91*/("""
                            """),format.raw/*177.29*/("""<span id=""""),_display_(/*177.40*/id),format.raw/*177.42*/("""" class=""""),_display_(/*177.52*/getBalanceSumClass(colorClass)),format.raw/*177.82*/("""" data-template=""""),_display_(/*177.100*/balance),format.raw/*177.107*/("""">"""),_display_(/*177.110*/convertedBalance(balance)),format.raw/*177.135*/("""</span>
                        """)))}),format.raw/*178.26*/("""
                    """)))}),format.raw/*179.22*/("""
                """)))}),format.raw/*180.18*/("""
            """)))}),format.raw/*181.14*/("""
            """),format.raw/*182.13*/("""</div>
        """)))} else {null} ),format.raw/*183.19*/("""
    """),format.raw/*184.5*/("""</div>
    """),_display_(/*185.6*/if(extraLogs) {_display_(Seq[Any](format.raw/*185.20*/("""
        """),_display_(/*186.10*/BLLoggerPlay/*186.23*/.info("[Request " + requestId + "]: ... finished loading balance summary for currency " + c.getCurrencyCode + " ...")),format.raw/*186.140*/("""
    """)))} else {null} ),format.raw/*187.16*/("""
""")))}),format.raw/*188.2*/("""
"""),format.raw/*190.1*/("""<div class="text-right" id="conversion_disclaimer">
"""),_display_(/*191.2*/Messages("payment.amountconversion.disclaimer.exportDialog", Option(PaymentExchangeRate.getLatestExchangeRateDate()).map(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, messages.lang.locale).format(_)).getOrElse(""))),format.raw/*191.235*/("""
"""),format.raw/*192.1*/("""</div>
"""))}
  }

  // Positional form of apply required by Template4, where the implicits are passed explicitly in
  // the same order.
  def render(balanceSumHandler:BalanceSumHandler,request:Request,messages:Messages,fieldConstructor:helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(balanceSumHandler)(request,messages,fieldConstructor)

  // Curried function form: first the handler, then request, messages and field constructor. Each
  // call goes straight to apply.
  def f:((BalanceSumHandler) => (Request,Messages,helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (balanceSumHandler) => (request,messages,fieldConstructor) => apply(balanceSumHandler)(request,messages,fieldConstructor)

  // Returns this singleton, so callers can hold the template as a value of its own type.
  def ref: this.type = this

}
