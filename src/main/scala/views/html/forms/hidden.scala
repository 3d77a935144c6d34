/*
 * Builds a hidden input for a Play form field, taking its id and name from the field and appending
 * extra HTML attributes from symbol/value pairs. apply emits the markup, while render and f adapt
 * an Array of pairs into the same call.
 */
package views.html.forms

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import scala.collection.JavaConverters._
import play.core.j.PlayFormsMagicForJava._
import play.api.templates.PlayMagic._
import play.api.data._

object hidden extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Field,Array[(Symbol,Any)],play.twirl.api.HtmlFormat.Appendable] {

  def apply(field:play.api.data.Field, args:(Symbol,Any)*):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// The value attribute is written, HTML-escaped, only when the field holds a value; otherwise
// valueParam is empty. For example, a value of a"b becomes value="a&quot;b".
Seq[Any](_display_(defining(if (field.value.isDefined) Html("value=\"" + HtmlFormat.escape(field.value.get) + "\"") else Html("")) { valueParam =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<input type="hidden" id=""""),_display_(field.id),format.raw("""" name=""""),_display_(field.name),format.raw("""" """),_display_(valueParam),format.raw(""" """),_display_(toHtmlArgs(args.map(a => a._1 -> a._2).toMap)),format.raw(""">
""")))}),format.raw("""
"""))
    }
  }

  def render(field:play.api.data.Field,args:Array[(Symbol,Any)]): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)

  def f:((play.api.data.Field,Array[(Symbol,Any)]) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => apply(field,args.toIndexedSeq: _*)

  def ref: this.type = this

}
