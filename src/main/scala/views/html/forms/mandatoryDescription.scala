/*
 * Renders a fixed block that shows the localized text for the key general.mandatoryfield inside a
 * bold label, wrapped in a div with class mandatory. The template takes no data parameters. apply,
 * render and f all yield the same markup from an implicit field constructor and messages provider,
 * and only the messages provider is used in the output.
 */
package views.html.forms

import play.api.i18n._
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.html.helper

object mandatoryDescription extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  def apply()(implicit fieldConstructor: helper.FieldConstructor, messages: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// Messages looks the key up through the implicit MessagesProvider, so the text follows the
// language of the caller's context.
Seq[Any](format.raw("""    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="mandatory">
            <label class="bl-mandatory-description col-form-label fw-bold">
            """),_display_(Messages("general.mandatoryfield")),format.raw("""
            """),format.raw("""</label>
        </div>
    """)))}))}
    }
  }

  def render(fieldConstructor:helper.FieldConstructor,messages:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply()(fieldConstructor,messages)

  def f:(() => (helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = () => (fieldConstructor,messages) => apply()(fieldConstructor,messages)

  def ref: this.type = this

}
