/*
 * Renders one script element for a JavaScript asset, with the CSP nonce attribute followed by a
 * space-separated attribute string built from the arguments. Each local helper builds one
 * attribute's text and escapes the values it inserts. allParams then wraps the joined text in
 * Html, so the template writes it as it stands and does not escape it a second time. render and f
 * let callers use array-based or curried forms, and both forward to apply.
 */
package views.html

import _root_.controllers.Assets.Asset
import _root_.controllers.routes
import _root_.play.twirl.api.Html
import _root_.play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import views.Utils

object javascript extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[String,String,String,Array[(String, String)],Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A null id or encoding yields an empty string for that attribute, but allParams still keeps the
   * spaces around it, so the tag may contain runs of blanks.
   */
  def apply(src: String, id: String = null, encoding: String = null)(dataParams: (String, String)*)(implicit request: Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


def idAttr = {{
  if(id != null)
    """id="""" + play.twirl.api.HtmlFormat.escape(id) + """""""
  else
    ""
}};def srcParam = {{
  // A src that does not start with "javascripts" gets that folder prefixed, so "app.js" becomes
  // "javascripts/app.js" before the versioned asset route is built. A src that already starts with
  // it is used unchanged.
  defining(routes.Assets.versioned(if(!src.startsWith("javascripts")) Asset.string2Asset("javascripts/" + src) else Asset.string2Asset(src))) { srcAsset =>
    """src="""" + Utils.escapeNullsafe(srcAsset) + """""""
  }
}};def encodingParam = {{
  if(encoding != null) """encoding="""" + play.twirl.api.HtmlFormat.escape(encoding) + """"""" else ""
}};def dataParamsString = {{
  // Each pair becomes data-key="value", so ("id","7") gives data-id="7". The key is HTML-escaped
  // and the value goes through the null-safe escape. With no pairs the result is an empty string.
  defining(
    for((k, v) <- dataParams) yield "data-" + play.twirl.api.HtmlFormat.escape(k) + "=\"" + Utils.escapeNullsafe(v) + "\""
  ) { paramsSeq =>
    paramsSeq.mkString(" ")
  }
}};// all attributes of the script tag, space separated
def allParams = {{ Html(s"${idAttr} ${srcParam} ${encodingParam} ${dataParamsString}") }};
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""<script type="text/javascript" """),_display_(helper.CSPNonce.attr),format.raw(""" """),_display_(allParams),format.raw("""></script>
"""))
      }
    }
  }

  // The pairs arrive as an array and are spread into apply's varargs list.
  def render(src:String,id:String,encoding:String,dataParams:Array[(String, String)],request:Request): play.twirl.api.HtmlFormat.Appendable = apply(src,id,encoding)(dataParams: _*)(request)

  def f:((String,String,String) => (Array[(String, String)]) => (Request) => play.twirl.api.HtmlFormat.Appendable) = (src,id,encoding) => (dataParams) => (request) => apply(src,id,encoding)(dataParams: _*)(request)

  def ref: this.type = this

}
