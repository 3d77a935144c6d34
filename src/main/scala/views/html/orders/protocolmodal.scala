/*
 * Builds the HTML for a protocol dialog. It first emits a script include whose parameters come
 * from the checkbox id prefix and the payments flag, then a modal with an empty content paragraph
 * and a footer holding a print link and a close button. The title and print label are looked up
 * through BankingApiMessages by the locale of the given messages, while the close label comes from
 * Play messages.
 */
package views.html.orders

import _root_.controllers.Sent
import _root_.controllers.routes
import _root_.views.html.javascript
import _root_.views.html.modal
import de.businesslogics.banking.api.BankingApiMessages
import play.i18n

object protocolmodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[String,Boolean,play.mvc.Http.Request,i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(checkboxIdPrefix: String, forPayments: Boolean)(implicit request: play.mvc.Http.Request, messages: i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The script include is emitted before the modal markup, and its parameters are built by
        // Sent from the messages, the prefix and the flag.
        Seq[Any](format.raw/*1.100*/("""
"""),_display_(/*5.2*/javascript("orders/protocolmodal.js", "protocolmodal_js")("params" -> Sent.loadProtocolModalJsParameters(messages, checkboxIdPrefix, forPayments))),format.raw/*5.88*/("""

"""),_display_(/*7.2*/modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerProtocol"), Symbol("id") -> "protocol_modal")/*7.135*/ {_display_(Seq[Any](format.raw/*7.137*/("""
    """),format.raw/*8.5*/("""<p id="protocol_modal_content"></p>
""")))}/*9.3*/ {_display_(Seq[Any](format.raw/*9.11*/("""
    """),format.raw/*10.5*/("""<a href=""""),_display_(/*10.15*/routes/*10.21*/.Sent.printProtocol(-1)),format.raw/*10.45*/("""" class="btn btn-secondary disabled" id="protocol_print_button">
        <span class="fa fa-print bl-button-icon"></span>"""),_display_(/*11.57*/BankingApiMessages/*11.75*/.getString(messages.lang().locale, "GeneralMessages.print")),format.raw/*11.137*/("""
    """),format.raw/*12.5*/("""</a>
    <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*13.78*/play/*13.82*/.api.i18n.Messages("general.close")(messages)),format.raw/*13.121*/("""</button>
""")))}))
      }
    }
  }

  /**
   * Takes the request and messages as plain arguments and forwards them to apply's implicit list.
   */
  def render(checkboxIdPrefix:String,forPayments:Boolean,request:play.mvc.Http.Request,messages:i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(checkboxIdPrefix,forPayments)(request,messages)

  /**
   * The same call in curried form: first the prefix and flag, then the request and messages.
   */
  def f:((String,Boolean) => (play.mvc.Http.Request,i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (checkboxIdPrefix,forPayments) => (request,messages) => apply(checkboxIdPrefix,forPayments)(request,messages)

  def ref: this.type = this

}
