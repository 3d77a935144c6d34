/*
 * Renders the second login step inside the main layout: an optional masthead, then a form to
 * Logins.loginWithYubikey with a CSRF token, a hidden field repeating userName, a one-time
 * password field when otpForm is not null, a WebAuthn block when webAuthnData is not null, and
 * submit and cancel buttons. Both parts may appear together, and then the one-time password field
 * is not marked required. When webAuthnData is given, the password modal script is also loaded
 * with parameters from WebAuthnData.loadJsParameters. render and f forward to apply.
 */
package views.html.login

import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.PasswordForm.PasswordFieldType
import models.WebAuthnData
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.DynamicForm
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{javascript, main, submitbutton}
import views.html.forms.{free, password}
import views.html.helper

/**
 * Template5's type arguments follow render's parameters in order, with the HTML result last.
 */
object checkYubikey extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[String,DynamicForm,WebAuthnData,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The second step of the login: the one-time password of a Yubikey or authenticator app (when
   * otpForm is given) and/or a WebAuthn assertion (when webAuthnData is given; the password modal
   * script fills the hidden fields), posted to Logins.loginWithYubikey for userName. The password
   * of the first step waits in the session. Element ids start with login_2fa as the password modal
   * names them.
   */
  def apply/*1.2*/(userName: String, otpForm: DynamicForm, webAuthnData: WebAuthnData)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * id is the prefix of the element ids on this page, joined with an underscore or a hyphen, for
 * example login_2fa_form, login_2fa_otp, login_2fa_credentialId, login_2fa-submit and
 * login_2fa-cancel. Changing it renames all of them at once. implicitField is picked up by the
 * form and password helpers below.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }};def /*4.2*/id/*4.4*/: String = {{ "login_2fa" }}
// The masthead appears only when the branding does not hide it. getMasthead gives an optional
// value, and orElse(null) renders nothing when that value is empty, as the else-null branches do.
// The one-time password field takes focus and is required exactly when webAuthnData is null. Its
// label comes from BankingApiMessages with the locale of messages.lang. Cancel is a plain link to
// Logins.index and posts nothing.
Seq[Any](format.raw/*1.117*/("""
"""),_display_(/*6.2*/main(messages.at("login.2fa.title"), messages.at("login.2fa.lead"), showMobileTANstatus = false)/*6.96*/ {_display_(Seq[Any](format.raw/*6.98*/("""
    """),_display_(/*7.6*/if(!Branding.getBranding.hideMastheadOnLoginAndLogoff())/*7.62*/ {_display_(Seq[Any](format.raw/*7.64*/("""
        """),_display_(/*8.10*/Branding/*8.18*/.getBranding.getMasthead(messages).orElse(null)),format.raw/*8.65*/("""
    """)))} else {null}),format.raw/*9.6*/("""
    """),_display_(/*10.6*/if(webAuthnData != null)/*10.30*/ {_display_(Seq[Any](format.raw/*10.32*/("""
        """),_display_(/*11.10*/javascript.render("passwordmodal.js", id + "_passwordmodal_js", null, Array("params" -> WebAuthnData.loadJsParameters(webAuthnData), "show" -> "false"), request)),format.raw/*11.144*/("""
    """)))} else {null}),format.raw/*12.6*/("""
    """),_display_(/*13.6*/helper.form(routes.Logins.loginWithYubikey(userName), 'id -> (id + "_form"))/*13.80*/ {_display_(Seq[Any](format.raw/*13.82*/("""
        """),_display_(/*14.10*/helper.CSRF.formField(request.asScala())),format.raw/*14.50*/("""
        <input type="hidden" value=""""),_display_(/*15.38*/userName),format.raw/*15.46*/("""" name="hiddenUsernameForFirefoxPasswordManager" id=""""),_display_(/*15.104*/id),format.raw/*15.106*/("""_hiddenUsernameForFirefoxPasswordManager">
        """),_display_(/*16.10*/if(otpForm != null)/*16.29*/ {_display_(Seq[Any](format.raw/*16.31*/("""
            """),_display_(/*17.14*/password(otpForm("otp"), PasswordFieldType.OTP, 'id -> (id + "_otp"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneTimePassword"), 'autofocus -> true, 'required -> (webAuthnData == null))),format.raw/*17.236*/("""
        """)))} else {null}),format.raw/*18.10*/("""
        """),_display_(/*19.10*/if(webAuthnData != null)/*19.34*/ {_display_(Seq[Any](format.raw/*19.36*/("""
            <p>"""),_display_(/*20.17*/messages/*20.25*/.at("login.2fa.webauthn")),format.raw/*20.50*/("""</p>
            <div id=""""),_display_(/*21.23*/id),format.raw/*21.25*/("""errorMsg" class="alert alert-danger" role="alert">"""),_display_(/*21.80*/messages/*21.88*/.at("yubikeys.addWebauthnError")),format.raw/*21.120*/("""</div>
            <input type="hidden" name="credentialId" id=""""),_display_(/*22.59*/id),format.raw/*22.61*/("""_credentialId"/>
            <input type="hidden" name="authenticatorData" id=""""),_display_(/*23.64*/id),format.raw/*23.66*/("""_authenticatorData"/>
            <input type="hidden" name="clientDataJSON" id=""""),_display_(/*24.61*/id),format.raw/*24.63*/("""_clientDataJSON"/>
            <input type="hidden" name="signature" id=""""),_display_(/*25.56*/id),format.raw/*25.58*/("""_signature"/>
        """)))} else {null}),format.raw/*26.10*/("""
        """),_display_(/*27.10*/free()/*27.16*/ {_display_(Seq[Any](format.raw/*27.18*/("""
            """),_display_(/*28.14*/submitbutton(id + "-submit", messages.at("login.login"), 'icon -> "fa-right-to-bracket", 'labelWorking -> messages.at("login.working"))),format.raw/*28.150*/("""
            <a class="btn btn-secondary" role="button" id=""""),_display_(/*29.61*/id),format.raw/*29.63*/("""-cancel" href=""""),_display_(/*29.82*/routes/*29.88*/.Logins.index()),format.raw/*29.103*/("""">"""),_display_(/*29.106*/messages/*29.114*/.at("general.abort")),format.raw/*29.134*/("""</a>
        """)))}),format.raw/*30.10*/("""
    """)))}),format.raw/*31.6*/("""
""")))}),format.raw/*32.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly instead of implicitly.
  def render(userName:String,otpForm:DynamicForm,webAuthnData:WebAuthnData,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(userName,otpForm,webAuthnData)(request,messages)

  // Curried form: the three page arguments first, then request and messages.
  def f:((String,DynamicForm,WebAuthnData) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (userName,otpForm,webAuthnData) => (request,messages) => apply(userName,otpForm,webAuthnData)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
