/*
 * Renders a checkbox for a Play form field through helper.checkbox, adding a "form-check-input"
 * class to the caller's arguments. When those arguments include a 'disabled key, a hidden input
 * carrying the field's name and value follows it. The render, f and ref members give the
 * template-interface and function forms of the same apply call.
 */
package views.html.forms

import play.api.i18n._
import views.html._
import play.api.templates.PlayMagic._
import play.api.data.Field
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views.html.helper.FieldConstructor

object checkbox extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Field,Array[(Symbol, Any)],helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  /*
   * Renders a checkbox styled as "form-check-input". A disabled checkbox is
   * not submitted, so its value is also written to a hidden input.
   */
  def apply/*4.2*/(field: Field, args: (Symbol,Any)*)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


/**
 * Appends instead of replacing, so a caller's own 'class entry stays in the sequence next to this
 * one.
 */
def /*13.2*/argsWithStyle/*13.15*/(args: (Symbol, Any)*) = {{
  args :+ 'class -> "form-check-input"
}};
// The hidden id adds "_hidden" to the field id, so field "agree" yields "agree_hidden". The name
// stays field.name, so the value posts under the field's own key.
Seq[Any](format.raw("""
    """),format.raw("""

"""),_display_(helper.checkbox(field, argsWithStyle(args:_*): _*)),format.raw("""

"""),format.raw("""
"""),_display_(if(args.exists(_._1 == 'disabled)) {_display_(Seq[Any](format.raw("""
    """),_display_(defining(field.id + "_hidden"){ id =>_display_(Seq[Any](format.raw("""
        """),_display_(defining(if (field.value.isDefined) field.value else ""){ value =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<input class="form-check-input" type="hidden" id=""""),_display_(id),format.raw("""" name=""""),_display_(field.name),format.raw("""" value=""""),_display_(value),format.raw("""">
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}/*46.2*/else/*46.6*/{null}),format.raw("""
"""))
      }
    }
  }

  // Spreads the array into apply's varargs and passes the implicits explicitly.
  def render(field:Field,args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,args: _*)(fieldConstructor,messagesProvider)

  def f:((Field,Array[(Symbol, Any)]) => (FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (fieldConstructor,messagesProvider) => apply(field,args: _*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
