/*
 * Renders the page for registering a WebAuthn security token in one of three contexts: first-time
 * setup during login, a user's own token list, or a tenant token for keyUser. The flags isSetup
 * and tenantId choose the title, the submit and cancel routes and the message through the local
 * definitions inside apply, which then feed a page wrapped in main. The form posts a CSRF token
 * and three hidden fields, credentialId, attestationObject and clientDataJSON, which are empty as
 * rendered. scriptParams goes to the page script, and render and f forward to apply.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import play.api.i18n.{Messages => PlayMessages}
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import views.Menu
import views.html.helper.{CSRF, FieldConstructor, form}
import views.html.{breadcrumbs, cardheaderinfo, javascript, main}
import views.Utils.getFormFieldConstructor

/**
 * Singleton template with six arguments: four explicit ones, plus request and messages passed
 * implicitly to apply.
 */
object yubikeyAddWebAuthnView extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[String, User, java.lang.Boolean, Integer, Request, play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * isSetup must be non-null because each if unboxes it, while a null tenantId selects the
   * user-token context. For example, isSetup true with tenantId 7 uses Logins routes for both
   * submit and cancel. The title and message still use the tenant texts with keyUser's name, since
   * those depend only on tenantId.
   */
  def apply/*1.2*/(scriptParams: String, keyUser: User, isSetup: java.lang.Boolean, tenantId: Integer)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {implicit def /*3.2*/implicitField/*3.15*/: FieldConstructor = {{getFormFieldConstructor(false)}};def /*6.2*/title/*6.7*/={{if (tenantId == null)  BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") else PlayMessages("tenants.addToken", keyUser.getName)}};def /*7.2*/routeAdd/*7.10*/ = {{
        // isSetup is tested before tenantId, so setup always posts to Logins.addWebAuthn whatever
        // the tenant.
        if (isSetup)
          routes.Logins.addWebAuthn()
        else if (tenantId == null)
          routes.Yubikeys.addWebAuthn(keyUser.getId)
        else
          routes.Tenants.addWebAuthn(keyUser.getId, tenantId)
      }};def /*13.2*/routeCancel/*13.13*/ = {{
        // Same precedence as routeAdd, so cancelling during setup logs the user off instead of
        // returning to a token list.
        if (isSetup)
          routes.Logins.logoff()
        else if (tenantId == null)
          routes.Yubikeys.index(keyUser.getId)
        else
          routes.Tenants.editTenant(tenantId)
      }};def /*14.2*/message/*14.9*/ = {{
        // Unlike the routes, the message ignores isSetup and switches only on whether a tenant is
        // given.
        if (tenantId == null)
          PlayMessages("yubikeys.addWebauthnMessage")
        else
          PlayMessages("tenants.addWebauthnMessage", keyUser.getName)
      }};
// Breadcrumbs appear only when there is no tenant. The add button has type button, so by HTML
// rules clicking it does not submit the form by itself. The error alert is present in the markup
// from the start.
Seq[Any](format.raw/*1.112*/("""
"""),format.raw/*3.60*/("""

"""),format.raw/*4.35*/("""

"""),format.raw/*6.15*/("""

"""),format.raw/*7.55*/("""

"""),format.raw/*13.70*/("""

"""),_display_(/*15.2*/main(title, null, Menu.Yubikeys, "settings/web-authentication")/*15.64*/ {_display_(Seq[Any](format.raw/*15.66*/("""

    """),_display_(/*17.6*/javascript("settings/yubikeyAddWebAuthnView.js", "yubikeyAddWebAuthnView_js")(("params",scriptParams))),format.raw/*17.103*/("""

    """),_display_(if(tenantId==null)/*19.22*/ {_display_(Seq[Any](format.raw/*19.24*/("""
        """),_display_(breadcrumbs("yubikeys" -> List(Symbol("link") -> routes.Yubikeys.index(keyUser.getId)), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") -> null)),format.raw/*22.13*/("""
    """)))}),format.raw/*23.6*/("""

    """),_display_(views.html.forms.free()/*25.18*/ {_display_(Seq[Any](format.raw/*25.20*/("""
        """),_display_(form(routeAdd, Symbol("id") -> "sendData")/*26.31*/ {_display_(Seq[Any](format.raw/*26.33*/("""
            """),_display_(CSRF.formField),format.raw/*27.30*/("""
            """),format.raw/*28.13*/("""<input type="hidden" name="credentialId" id="credentialId"/>
            <input type="hidden" name="attestationObject" id="attestationObject"/>
            <input type="hidden" name="clientDataJSON" id="clientDataJSON"/>

            <div class="card mb-3 border-info">
                """),_display_(cardheaderinfo(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), null)),format.raw/*33.20*/("""
                """),format.raw/*34.17*/("""<div class="card-body">
                    <div class="mb-3">"""),_display_(message),format.raw/*35.40*/("""</div>
                    <div id="errorMsg" class="alert alert-danger" role="alert">
                    """),_display_(PlayMessages("yubikeys.addWebauthnError")),format.raw/*37.22*/("""
                    """),format.raw/*38.21*/("""</div>
                </div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <button type="button" class="btn btn-primary" id="add-token_button">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken")),format.raw/*41.113*/("""</button>
                    <a role="button" class="btn btn-secondary" id="add-token-cancel" href=""""),_display_(routeCancel),format.raw/*42.91*/("""">
                    """),_display_(PlayMessages("general.abort")),format.raw/*43.22*/("""
                    """),format.raw/*44.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*47.10*/("""
    """)))}),format.raw/*48.6*/("""
""")))}),format.raw/*50.2*/("""
"""))
      }
    }
  }

  // Positional entry point taking request and messages explicitly, with the same result as apply.
  def render(scriptParams:String,keyUser:User,isSetup:java.lang.Boolean,tenantId:Integer,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(scriptParams,keyUser,isSetup,tenantId)(request,messages)

  // The same rendering as a curried function value, with apply's two argument groups kept
  // separate.
  def f:((String,User,java.lang.Boolean,Integer) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (scriptParams,keyUser,isSetup,tenantId) => (request,messages) => apply(scriptParams,keyUser,isSetup,tenantId)(request,messages)

  // Returns the object itself, typed as its singleton type.
  def ref: this.type = this

}
