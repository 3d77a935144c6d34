/*
 * Wraps one form input in markup made of an optional bold label, the input itself, an
 * invalid-feedback block when the field has errors, and an optional help text. Every generated id
 * derives from elements.id, so a field with id email yields email_field, email-feedback and
 * email-help. apply builds the markup, and render and f forward to it for the Twirl template
 * interfaces.
 */
package views.html.forms

import views.Utils
import views.html.helper
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._

object modalFormFieldConstructor extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template1[helper.FieldElements,play.twirl.api.HtmlFormat.Appendable] {

  def apply(elements: helper.FieldElements):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The label is skipped when it is null or renders as an empty string. Each error message passes
// through Utils.escapeNullsafe, and the messages are joined with <br> and wrapped in Html so those
// tags are not escaped again. The help div appears only when a 'description arg is given.
Seq[Any](format.raw("""<div class="mb-3 """),_display_(elements.args.getOrElse('class, "")),format.raw("""" id=""""),_display_(elements.id),format.raw("""_field">
    """),_display_(if(elements.label != null && elements.label.toString.nonEmpty) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<label for=""""),_display_(elements.id),format.raw("""" class="form-label fw-bold">"""),_display_(elements.label),format.raw("""</label>
    """)))} else {null}),format.raw("""
    """),_display_(elements.input),format.raw("""
    """),_display_(if(elements.hasErrors) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div id=""""),_display_(elements.id),format.raw("""-feedback" class="invalid-feedback">
        """),_display_(Html(elements.errors.map(e => Utils.escapeNullsafe(e)).mkString("<br>"))),format.raw("""
        """),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(defining(elements.args.getOrElse('description, null)) { description =>_display_(Seq[Any](format.raw("""
        """),_display_(if(description != null) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div id=""""),_display_(elements.id),format.raw("""-help" class="form-text">"""),_display_(description),format.raw("""</div>
        """)))} else {null}),format.raw("""
    """)))}),format.raw("""
"""),format.raw("""</div>
"""))}
    }
  }

  def render(elements:helper.FieldElements): play.twirl.api.HtmlFormat.Appendable = apply(elements)

  def f:(helper.FieldElements => play.twirl.api.HtmlFormat.Appendable) = (elements) => apply(elements)

  def ref: this.type = this

}
