/*
 * Renders the HTML page where a user chooses how to add a token. The shared main layout wraps
 * breadcrumbs leading back to the token list and a card whose footer links to the WebAuthn and
 * OATH add pages. apply builds the markup, and render and f expose the same call in other shapes.
 * All visible text comes from localized message lookups.
 */
package views.html.settings

import play.twirl.api._
import de.businesslogics.banking.api.BankingApiMessages.getString
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, cardheaderinfo, main}
import views.html.forms.free
import views.html.helper.FieldConstructor
import play.i18n.Messages
import controllers.routes.{Yubikeys => routes}

object yubikeyAddAnyView extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[de.businesslogics.banking.database.vo.User,play.mvc.Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * keyUser is used only for its id, which goes into the breadcrumb link back to routes.index.
   * messages supplies the locale for each getString call and also resolves the lead text.
   */
  def apply/*1.2*/(keyUser: de.businesslogics.banking.database.vo.User)(implicit request: play.mvc.Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// form field constructor picked up implicitly by the form helpers below
implicit def /*3.2*/implicitField/*3.15*/:FieldConstructor = {{getFormFieldConstructor(false)}};
// The pieces are appended in list order, so the page follows this sequence: the layout titled
// "GeneralMessages.addToken" under Menu.Yubikeys, then breadcrumbs whose last entry has a null
// link, then the card. The same title key is looked up three times: for the layout, the breadcrumb
// and the card header.
Seq[Any](format.raw/*1.63*/("""
"""),format.raw/*6.1*/("""

"""),_display_(/*8.2*/main(
            getString(messages.lang().locale, "GeneralMessages.addToken"), null,
            Menu.Yubikeys, "settings/yubikey"
    )/*11.6*/ {_display_(Seq[Any](format.raw/*11.8*/("""

    """),_display_(/*13.6*/breadcrumbs(
        "yubikeys" -> List('link -> routes.index(keyUser.getId)),
        getString(messages.lang().locale, "GeneralMessages.addToken") -> null
    )),format.raw/*16.6*/("""

    """),_display_(/*18.6*/free()/*18.15*/ {_display_(Seq[Any](format.raw/*18.17*/("""
        """),format.raw/*19.9*/("""<div class="card mb-3 border-info">
            """),_display_(/*20.14*/cardheaderinfo(getString(messages.lang().locale, "GeneralMessages.addToken"), null)),format.raw/*20.99*/("""

            """),format.raw/*22.13*/("""<div class="card-body">
                """),_display_(/*23.18*/messages("yubikeys.requireForLogin.lead")),format.raw/*23.59*/("""
            """),format.raw/*24.13*/("""</div>
            <div class="card-footer">
                <a role="button" class="btn btn-primary" href=""""),_display_(/*26.65*/controllers/*26.76*/.routes.Logins.addWebAuthnPage()),format.raw/*26.108*/("""">"""),_display_(/*26.111*/play.api.i18n.Messages/*26.119*/("yubikeys.addWebAuthn")),format.raw/*26.142*/("""</a>
                <a role="button" class="btn btn-primary" href=""""),_display_(/*27.65*/controllers/*27.76*/.routes.Logins.addOathPage()),format.raw/*27.104*/("""">"""),_display_(/*27.107*/play.api.i18n.Messages/*27.115*/("yubikeys.addOath")),format.raw/*27.133*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*30.6*/("""
""")))}),format.raw/*31.2*/("""
"""))
      }
    }
  }

  // Uncurried entry point for the three-argument template interface; it only forwards to apply, so
  // both paths render the same output.
  def render(keyUser:de.businesslogics.banking.database.vo.User,request:play.mvc.Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(keyUser)(request,messages)

  // Curried function value that keeps apply's argument grouping, for callers that need the
  // template as a function.
  def f:((de.businesslogics.banking.database.vo.User) => (play.mvc.Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (keyUser) => (request,messages) => apply(keyUser)(request,messages)

  // Returns this object itself.
  def ref: this.type = this

}
