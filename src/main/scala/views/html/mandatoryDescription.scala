/*
 * Renders a form-group row holding a label with the localized text of the "general.mandatoryfield"
 * key. Its grid column and offset classes place the label in line with the form fields. It needs
 * only the implicit Messages, and render and f both forward to apply.
 */
package views.html

import play.i18n.Messages

object mandatoryDescription extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template1[Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply()(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

Seq[Any](format.raw("""
"""),format.raw("""<div class="form-group mandatory">
    <label class="bl-mandatory-description col-sm-8 col-md-7 col-lg-6 col-sm-offset-3">
        """),_display_(play.api.i18n.Messages("general.mandatoryfield")),format.raw("""
    """),format.raw("""</label>
</div>"""))
      }
    }
  }

  def render(messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply()(messages)

  def f:(() => (Messages) => play.twirl.api.HtmlFormat.Appendable) = () => (messages) => apply()(messages)

  def ref: this.type = this

}
