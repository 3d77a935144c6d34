/*
 * Renders the first-user setup page inside the common frame: a form that carries the accepted
 * license in a hidden field and asks for user name, new password twice and the local user flag.
 * The user name field takes its label and an optional suffix hint from the branding, and the frame
 * is shown with the authenticator app status switched off.
 */
package views.html.login

import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.LoginSetup
import models.PasswordForm.PasswordFieldType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{globalErrors, main, submitbutton}
import views.html.forms.{checkbox, free, hidden, password, passwordrequirements, text}
import views.html.helper

object setup extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[LoginSetup],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Creates the first user (an administrator) after the license was accepted: user name, password
   * twice and whether the user works without a bank (local user), posted with the license to
   * Logins.createUser. A user name suffix of the branding is appended to the name entered.
   */
  def apply/*1.2*/(form: Form[LoginSetup])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * usernameArgs builds the attributes of the user name field: the branding's label, autofocus, the
 * username autocomplete hint and a limit of 255 characters, plus a description naming the suffix
 * when the branding has one.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }};def /*4.2*/usernameArgs/*4.14*/: Seq[(Symbol, Any)] = {{
    val suffix = Branding.getBranding.getUsernameSuffix
    // Without a suffix the Nil branch adds nothing, so the field gets exactly the four base
    // attributes.
    Seq[(Symbol, Any)]('_label -> Branding.getBranding.getUsernameLabel(messages), 'autofocus -> true, 'autocomplete -> "username", 'maxlength -> 255) ++
      (if (suffix.isPresent) Seq('description -> messages.at("login.setup.usernameSuffix", suffix.get)) else Nil)
}}
// Both password fields use the NEW_PASSWORD field type; the first one's label comes from the
// banking message bundle for the request's locale, the second from the play messages. The password
// requirements are listed right after them, before the local user checkbox and the submit button.
Seq[Any](format.raw/*1.73*/("""
"""),_display_(/*9.2*/main(messages.at("login.setup.title"), messages.at("login.setup.lead"), showMobileTANstatus = false)/*9.101*/ {_display_(Seq[Any](format.raw/*9.103*/("""
    """),_display_(/*10.6*/globalErrors(form.globalErrors())),format.raw/*10.39*/("""
    """),_display_(/*11.6*/helper.form(routes.Logins.createUser(), 'id -> "login_setup_form")/*11.70*/ {_display_(Seq[Any](format.raw/*11.72*/("""
        """),_display_(/*12.10*/helper.CSRF.formField(request.asScala())),format.raw/*12.50*/("""
        """),_display_(/*13.10*/hidden(form("license"))),format.raw/*13.33*/("""
        """),_display_(/*14.10*/text(form("username"), usernameArgs: _*)),format.raw/*14.50*/("""
        """),_display_(/*15.10*/password(form("password"), PasswordFieldType.NEW_PASSWORD, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),format.raw/*15.163*/("""
        """),_display_(/*16.10*/password(form("password2"), PasswordFieldType.NEW_PASSWORD, '_label -> messages.at("login.setup.password2"))),format.raw/*16.118*/("""
        """),_display_(/*17.10*/passwordrequirements()),format.raw/*17.32*/("""
        """),_display_(/*18.10*/checkbox(form("localUser"), '_label -> "", '_text -> "login.setup.localUser")),format.raw/*18.87*/("""
        """),_display_(/*19.10*/free()/*19.16*/ {_display_(Seq[Any](format.raw/*19.18*/("""
            """),_display_(/*20.14*/submitbutton("create_first_user_submit", messages.at("general.submit"), 'icon -> "fa-user-plus")),format.raw/*20.111*/("""
        """)))}),format.raw/*21.10*/("""
    """)))}),format.raw/*22.6*/("""
""")))}),format.raw/*23.2*/("""
"""))
      }
    }
  }

  // The same as apply with the form, request and messages in one argument list.
  def render(form:Form[LoginSetup],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried function value over apply: the form first, then request and messages.
  def f:((Form[LoginSetup]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
