/*
 * Renders the logoff page inside the main layout, using the logoff title and message keys. The
 * page content shows the branding masthead unless the branding hides it on login and logoff pages.
 * Below that comes a free-form section with the logoff text and a button that links back to the
 * index route so the user can log in again. render and f give plain and function-typed ways to
 * call apply.
 */
package views.html

import _root_.controllers.branding.Branding
import _root_.controllers.routes
import views.html.forms.free
import play.i18n.Messages
import play.mvc.Http.Request
import views.Utils

object logoff extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Declared implicit so that form helpers rendered within this page pick up this field constructor
 * without it being passed to them.
 */
implicit def implicitField:views.html.helper.FieldConstructor = {{ Utils.getFormFieldConstructor(false) }};
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(
  play.api.i18n.Messages("logoff.title"),
  play.api.i18n.Messages("logoff.message"),
  null,
  null,
  false
  ) {_display_(Seq[Any](format.raw("""
    """),_display_(if(!Branding.getBranding().hideMastheadOnLoginAndLogoff()) {_display_(Seq[Any](format.raw("""
        """),_display_(Branding.getBranding.getMasthead(messages)),format.raw("""
    """)))} else {null}),format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
     	"""),format.raw("""<p>"""),_display_(play.api.i18n.Messages("login.logoff.text")),format.raw("""</p>
        <a class="btn btn-primary" href="""),format.raw("""""""),_display_(routes.Application.index()),format.raw("""">"""),_display_(play.api.i18n.Messages("login.relogin")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  def render(request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(request,messages)

  def f:((Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (request,messages) => apply(request,messages)

  def ref: this.type = this

}
