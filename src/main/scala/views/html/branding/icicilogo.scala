package views.html.branding

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

/**
 * The navbar logo: a single image from the versioned assets. The template takes no messages, so
 * its alt text is fixed.
 */
object icicilogo extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template0[play.twirl.api.HtmlFormat.Appendable] {

  def apply():play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

Seq[Any](format.raw("""<img src=""""),_display_(controllers.routes.Assets.versioned(new controllers.Assets.Asset("images/icicilogo.png"))),format.raw("""" alt="Logo">
"""))
    }
  }

  def render(): play.twirl.api.HtmlFormat.Appendable = apply()

  def f:(() => play.twirl.api.HtmlFormat.Appendable) = () => apply()

  def ref: this.type = this

}
