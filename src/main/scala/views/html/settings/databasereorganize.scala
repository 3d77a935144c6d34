/*
 * Renders the admin page that reports the outcome of a database reorganization as an HTML
 * fragment. The page sits inside the shared main layout under the Preferences menu, with a
 * breadcrumb back to the admin preferences. The result text is shown in a card, followed by a back
 * button whose label comes from the banking API message bundle for the request's locale. The
 * render and f members are other ways of calling apply with the same arguments.
 */
package views.html.settings

import _root_.controllers.routes
import _root_.de.businesslogics.banking.api.BankingApiMessages
import _root_.views.html.breadcrumbs
import _root_.views.html.cardheaderinfo
import _root_.views.html.forms.free
import _root_.views.html.helper.FieldConstructor
import _root_.views.html.main
import _root_.views.Menu
import _root_.views.Utils
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._

object databasereorganize extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The result string is the only page-specific content, while the implicit request and messages
   * are passed on to the layout and helper templates. It is escaped before output, so any markup
   * in it appears as literal text.
   */
  def apply/*1.2*/(result: String)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// field constructor used by the form helpers below
implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

// The fragments are joined in sequence order, so moving one changes where it appears on the page.
Seq[Any](format.raw/*1.51*/("""

"""),format.raw/*5.1*/("""

"""),_display_(main(_root_.play.api.i18n.Messages("databasereorganize.title"), _root_.play.api.i18n.Messages("databasereorganize.lead"), Menu.Preferences, "settings/preferences/database")/*7.139*/ {_display_(Seq[Any](format.raw/*7.141*/("""
    """),_display_(breadcrumbs("preferences" -> List('link -> routes.Preferences.showAdminPreferences()), "databasereorganize.title" -> null)),format.raw/*8.123*/("""

    """),_display_(free()/*10.36*/ {_display_(Seq[Any](format.raw/*10.38*/("""
        """),format.raw/*11.9*/("""<div class="card">
            """),_display_(cardheaderinfo(_root_.play.api.i18n.Messages("databasereorganize.title"), _root_.play.api.i18n.Messages("databasereorganize.lead"))),format.raw/*12.117*/("""
            """),format.raw/*13.13*/("""<div class="card-body">"""),_display_(play.twirl.api.HtmlFormat.escape(result)),format.raw/*13.37*/("""</div>
            <div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                <a href=""""),_display_(routes.Preferences.showAdminPreferences()),format.raw/*16.27*/("""" class="btn btn-secondary" role="button">
                """),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.back")),format.raw/*17.76*/("""
                """),format.raw/*18.17*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*21.6*/("""
""")))}),format.raw/*22.2*/("""
"""))
      }
    }
  }

  // Takes all three arguments in a single list to satisfy the three-argument template interface,
  // then forwards them to apply.
  def render(result:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(result)(request,messages)

  // Curried form: result is supplied first, then request and messages together.
  def f:((String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (result) => (request,messages) => apply(result)(request,messages)

  // Returns this same singleton.
  def ref: this.type = this
}
