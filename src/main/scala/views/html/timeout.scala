/*
 * Renders the session-timeout page inside the main layout, using the timeout title and message and
 * hiding the mobile TAN status. The branding masthead appears unless the branding hides it on
 * login and logoff. A free form then shows the timeout message and a button-styled link to the
 * application index for logging in again.
 */
package views.html

import controllers.branding.Branding
import controllers.routes
import play.api.i18n.Messages
import play.twirl.api.{BaseScalaTemplate, Format}

object timeout extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

      def apply(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
        _display_ {
          // field constructor picked up implicitly by the form below
          implicit def implicitField: views.html.helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)
// When the masthead is hidden, the else branch yields null, which _display_ renders as empty
// markup.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(Messages("timeout.title"), Messages("timeout.message"), mainDiv = null, formDiv = null, showMobileTANstatus = false) {_display_(Seq[Any](format.raw("""
    """),_display_(if(!Branding.getBranding.hideMastheadOnLoginAndLogoff()) {_display_(Seq[Any](format.raw("""
        """),_display_(Branding.getBranding.getMasthead(messages)),format.raw("""
    """)))} else {null}),format.raw("""
    """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>"""),_display_(Messages("timeout.message")),format.raw("""</p>
        <a class="btn btn-primary" href=""""),_display_(routes.Application.index),format.raw("""">"""),_display_(Messages("login.relogin")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }

    // Java-facing form of apply that takes request and messages as ordinary arguments; f exposes
    // the same call as a function value.
    def render(request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(request,messages)

    def f:((play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (request,messages) => apply(request,messages)

    def ref: this.type = this

}
