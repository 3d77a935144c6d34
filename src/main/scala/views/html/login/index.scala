/*
 * Renders the login page inside the main layout. When the branding has its own login body, the
 * branding builds that body from loginForm, request and messages, and it replaces the default
 * content. Otherwise the page shows the masthead unless it is hidden, global errors, a form to
 * Logins.login with a CSRF token, user name and password fields, a submit button and, if the
 * branding asks for it, a created-by note. render and f forward to apply.
 */
package views.html.login

import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.LoginForm
import models.PasswordForm.PasswordFieldType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{globalErrors, main, submitbutton}
import views.html.forms.{free, password, text}
import views.html.helper

/**
 * Template3's type arguments follow render's parameters in order, with the HTML result last.
 */
object index extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[LoginForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The login page: user name and password, posted to Logins.login. A branding with its own login
   * page body (hasLoginBranding) supplies the whole body instead. The user name is refilled from
   * the form, the password field is not.
   */
  def apply/*1.2*/(loginForm: Form[LoginForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * branding is a def, so Branding.getBranding is called anew at each use below. implicitField is
 * the field constructor that the text, password and form helpers pick up implicitly.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }};def /*4.2*/branding/*4.10*/ = {{ Branding.getBranding }}
// In the default body the user name label comes from the branding, and the field is capped at 255
// characters, takes focus and has autocomplete=username. The password label comes from
// BankingApiMessages with the locale of messages.lang. When getMasthead's optional value is empty,
// it becomes null, which renders nothing.
Seq[Any](format.raw/*1.77*/("""
"""),_display_(/*6.2*/main(messages.at("login.title"), null, showMobileTANstatus = false)/*6.68*/ {_display_(Seq[Any](format.raw/*6.70*/("""
"""),_display_(/*7.2*/if(branding.hasLoginBranding())/*7.33*/ {_display_(Seq[Any](format.raw/*7.35*/("""
    """),_display_(/*8.6*/branding/*8.14*/.getLoginBranding(loginForm, request, messages)),format.raw/*8.61*/("""
""")))} else {_display_(Seq[Any](format.raw/*9.10*/("""
    """),_display_(/*10.6*/if(!branding.hideMastheadOnLoginAndLogoff())/*10.50*/ {_display_(Seq[Any](format.raw/*10.52*/("""
        """),_display_(/*11.10*/branding/*11.18*/.getMasthead(messages).orElse(null)),format.raw/*11.53*/("""
    """)))} else {null}),format.raw/*12.6*/("""
    """),_display_(/*13.6*/globalErrors(loginForm.globalErrors())),format.raw/*13.44*/("""
    """),_display_(/*14.6*/helper.form(routes.Logins.login(), 'id -> "login_form")/*14.59*/ {_display_(Seq[Any](format.raw/*14.61*/("""
        """),_display_(/*15.10*/helper.CSRF.formField(request.asScala())),format.raw/*15.50*/("""
        """),_display_(/*16.10*/text(loginForm("username"), '_label -> branding.getUsernameLabel(messages), 'autofocus -> true, 'autocomplete -> "username", 'maxlength -> 255)),format.raw/*16.152*/("""
        """),_display_(/*17.10*/password(loginForm("password"), PasswordFieldType.CURRENT_PASSWORD, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),format.raw/*17.172*/("""
        """),_display_(/*18.10*/free()/*18.16*/ {_display_(Seq[Any](format.raw/*18.18*/("""
            """),_display_(/*19.14*/submitbutton("login_submit", messages.at("login.login"), 'icon -> "fa-right-to-bracket", 'labelWorking -> messages.at("login.working"))),format.raw/*19.150*/("""
        """)))}),format.raw/*20.10*/("""
    """)))}),format.raw/*21.6*/("""
    """),_display_(/*22.6*/if(branding.showCreatedByBLText())/*22.40*/ {_display_(Seq[Any](format.raw/*22.42*/("""
        <p class="text-muted small text-center">"""),_display_(/*23.50*/messages/*23.58*/.at("login.createdBy")),format.raw/*23.80*/("""</p>
    """)))} else {null}),format.raw/*24.6*/("""
""")))}),format.raw/*25.2*/("""
""")))}),format.raw/*26.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly instead of implicitly.
  def render(loginForm:Form[LoginForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(loginForm)(request,messages)

  // Curried form: loginForm first, then request and messages.
  def f:((Form[LoginForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (loginForm) => (request,messages) => apply(loginForm)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
