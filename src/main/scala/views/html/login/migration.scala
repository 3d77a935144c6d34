/*
 * Renders the WebAuthn re-registration page inside the main layout. It loads the page script with
 * scriptParams and adds a form to Logins.webAuthnMigrationPost with a CSRF token and three hidden
 * credential fields. The form also holds a card with an explanation, an error alert, an add button
 * and a cancel link. apply builds the page; render and f forward to it.
 */
package views.html.login

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{cardheaderinfo, javascript, main}
import views.html.helper

/**
 * Template4's type arguments follow render's parameters in order, with the HTML result last.
 */
object migration extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[String,String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Registers the WebAuthn key of a user again after the server's WebAuthn domain changed: the
   * page script (the one the "add WebAuthn key" page uses, with scriptParams) creates the
   * credential and posts it to Logins.webAuthnMigrationPost for the user with userRandomId, which
   * then finishes the login. Cancel logs off.
   */
  def apply/*1.2*/(userRandomId: String, scriptParams: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * addToken is looked up in BankingApiMessages with the locale of messages.lang each time it is
 * used: once as the card header and once as the button label.
 */
def /*3.2*/addToken/*3.10*/: String = {{ BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") }}
// The add button has type button, so clicking it does not submit the form by itself. The form
// (sendData), the hidden fields (credentialId, attestationObject, clientDataJSON) and the alert
// (errorMsg) have fixed ids with no prefix, unlike the second login step. The script is rendered
// before the form in the page.
Seq[Any](format.raw/*1.93*/("""
"""),_display_(/*5.2*/main(messages.at("login.migration.title"), messages.at("login.migration.lead"), showMobileTANstatus = false)/*5.107*/ {_display_(Seq[Any](format.raw/*5.109*/("""
    """),_display_(/*6.6*/javascript.render("settings/yubikeyAddWebAuthnView.js", "yubikeyAddWebAuthnView_js", null, Array("params" -> scriptParams), request)),format.raw/*6.106*/("""
    """),_display_(/*7.6*/helper.form(routes.Logins.webAuthnMigrationPost(userRandomId), 'id -> "sendData")/*7.85*/ {_display_(Seq[Any](format.raw/*7.87*/("""
        """),_display_(/*8.10*/helper.CSRF.formField(request.asScala())),format.raw/*8.50*/("""
        <input type="hidden" name="credentialId" id="credentialId"/>
        <input type="hidden" name="attestationObject" id="attestationObject"/>
        <input type="hidden" name="clientDataJSON" id="clientDataJSON"/>

        <div class="card mb-3 border-info">
            """),_display_(/*14.14*/cardheaderinfo(addToken, null)),format.raw/*14.44*/("""
            <div class="card-body">
                <div class="mb-3">"""),_display_(/*16.36*/messages/*16.44*/.at("login.migration.text")),format.raw/*16.71*/("""</div>
                <div id="errorMsg" class="alert alert-danger" role="alert">"""),_display_(/*17.77*/messages/*17.85*/.at("yubikeys.addWebauthnError")),format.raw/*17.117*/("""</div>
            </div>
            <div class="card-footer">
                <button type="button" class="btn btn-primary" id="add-token_button">"""),_display_(/*20.86*/addToken),format.raw/*20.94*/("""</button>
                <a role="button" class="btn btn-secondary" id="add-token-cancel" href=""""),_display_(/*21.89*/routes/*21.95*/.Logins.logoff()),format.raw/*21.111*/("""">"""),_display_(/*21.114*/messages/*21.122*/.at("general.abort")),format.raw/*21.142*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*24.6*/("""
""")))}),format.raw/*25.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly instead of implicitly.
  def render(userRandomId:String,scriptParams:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(userRandomId,scriptParams)(request,messages)

  // Curried form: userRandomId and scriptParams first, then request and messages.
  def f:((String,String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (userRandomId,scriptParams) => (request,messages) => apply(userRandomId,scriptParams)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
