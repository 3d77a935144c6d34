/*
 * Renders an HTML page telling the visitor that setup was already started from the given IP
 * address and that only the first connecting browser may run it. The message is wrapped in the
 * shared main layout, and render and f expose the same apply for callers that need flat or curried
 * arguments.
 */
package views.html

import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._

object setupUnauthenticated extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Request and messages are implicit so the main layout can pick them up, while ip is written
   * through _display_, which HTML-escapes the string.
   */
  def apply/*3.2*/(ip: String)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


        Seq[Any](format.raw("""
"""),_display_(/*5.2*/main("Welcome to the SETUP", null, null, null, false)/*5.30*/ {_display_(Seq[Any](format.raw("""

"""),format.raw("""The Setup has already been started from """),_display_(/*7.40*/ip),format.raw(""" """),format.raw("""(maybe using another browser). If you need to
restart the setup, please stop the BL Banking Web and restart it. Only
the first browser connecting to BL Banking Web can do the setup.

""")))}),format.raw("""
"""))}
    }
  }

  /**
   * Takes all three arguments in one list, as Template3 requires, and forwards them to apply.
   */
  def render(ip:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(ip)(request,messages)

  /**
   * The curried form returns a function that still needs the request and messages before it
   * produces HTML.
   */
  def f:((String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (ip) => (request,messages) => apply(ip)(request,messages)

  def ref: this.type = this

}
