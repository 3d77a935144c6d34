/*
 * Renders arbitrary HTML content inside the wrapper produced by an implicit FieldConstructor, so
 * markup that is not an input can share the layout of form fields. apply does the work, render and
 * f adapt an Array of attribute pairs into the same call, and ref returns the object itself.
 */
package views.html.forms

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import scala.collection.JavaConverters._
import play.core.j.PlayFormsMagicForJava._
import play.api.data._
import views.html.helper.{FieldConstructor, FieldElements}

object free extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Array[(Symbol,Any)],Html,views.html.helper.FieldConstructor,play.api.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  // Wraps the content in the field constructor, using the 'id argument (or "") as the element id
  def apply(args: (Symbol,Any)*)(content: Html)(implicit fieldConstructor: FieldConstructor, messages: play.api.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// The Field passed along has a null form, an empty name and no constraints, format, errors or
// value. Without an 'id pair the id is the empty string, and args.toMap keeps the last value when
// a key repeats.
Seq[Any](_display_(fieldConstructor(new FieldElements(args.find(x => x._1 == 'id).getOrElse('id -> "")._2.toString, new Field(null, "", Nil, None, Nil, None), content, args.toMap, messages))),format.raw("""
"""))
    }
  }

  def render(args:Array[(Symbol,Any)],content:Html,fieldConstructor:FieldConstructor,messages:play.api.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(args.toIndexedSeq: _*)(content)(fieldConstructor,messages)

  def f:((Array[(Symbol,Any)]) => (Html) => (FieldConstructor,play.api.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (args) => (content) => (fieldConstructor,messages) => apply(args.toIndexedSeq: _*)(content)(fieldConstructor,messages)

  def ref: this.type = this

}
