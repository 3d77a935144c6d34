/*
 * Renders one Bootstrap-style form row around a field's input: a bold right-aligned label, the
 * input, any error messages and an optional help text. The outer div takes extra classes from the
 * '_class argument. It gets the id "<field id>_field" only when the field id is non-empty. apply
 * builds the markup, and render and f both delegate to it.
 */
package views.html.forms

import views.html.helper.FieldElements
import views.Utils
import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._

object defaultFormFieldConstructor extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template1[FieldElements, play.twirl.api.HtmlFormat.Appendable] {

  def apply(elements: FieldElements): play.twirl.api.HtmlFormat.Appendable = {
    // Each error is escaped on its own with Utils.escapeNullsafe and the results are joined with
    // <br>. The joined text is then wrapped in Html so the breaks stay unescaped. For example, the
    // errors "Required" and "Too short" become "Required<br>Too short".
    _display_(Seq[Any](format.raw("""<div class="row mb-3 """),_display_(elements.args.getOrDefault('_class, "")),format.raw("""" """),_display_(if(elements.id != null && elements.id.nonEmpty) {_display_(Seq[Any](format.raw("""id=""""),_display_(elements.id),format.raw("""_field"""")))} else {null}),format.raw(""">
    <label for=""""),_display_(elements.id),format.raw("""" class="col-sm-3 col-form-label text-end fw-bold">"""),_display_(elements.label),format.raw("""</label>
    <div class="col-sm-8 col-md-7 col-lg-6 """),_display_(if(elements.hasErrors) {_display_(Seq[Any](format.raw(""" """),format.raw("""has-validation """)))} else {null}),format.raw("""">
        """),_display_(elements.input),format.raw("""
        """),_display_(if(elements.hasErrors) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div id=""""),_display_(elements.id),format.raw("""-feedback" class="invalid-feedback">
            """),_display_(Html(elements.errors.map(e => Utils.escapeNullsafe(e)).mkString("<br>"))),format.raw("""
            """),format.raw("""</div>
        """)))} else {null}),format.raw("""
        """),_display_(defining(elements.args.getOrDefault('description, null)) { description =>
      // description is the 'description argument, or null when it is absent. Null skips the help
      // div, whose id is "<field id>-help".
      _display_(Seq[Any](format.raw("""
            """),_display_(if(description != null) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div id=""""),_display_(elements.id),format.raw("""-help" class="form-text">"""),_display_(description),format.raw("""</div>
            """)))} else {null}),format.raw("""
        """)))
    }),format.raw("""
    """),format.raw("""</div>
</div>
""")))
  }

  def render(elements: FieldElements): play.twirl.api.HtmlFormat.Appendable = apply(elements)

  def f: FieldElements => play.twirl.api.HtmlFormat.Appendable = (elements) => apply(elements)

  def ref: this.type = this
}
