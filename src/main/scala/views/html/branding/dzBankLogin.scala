/*
 * Renders the branded login heading and form. The bound form's global errors come first, then user
 * name and password inputs that post to routes.Logins.login along with a CSRF token. The request
 * is used only for that token, and messages supplies every label and the error text.
 */
package views.html.branding

import controllers.routes
import models.LoginForm
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.globalErrors
import views.html.helper.CSRF

/**
 * The branded login page body: the form's global errors, then a form posting user name and
 * password to the normal login action. The user name is refilled from the form, the password
 * never is.
 */
object dzBankLogin extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[LoginForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The error span appears only when the username field has an error; its message key is
   * translated, and the else branch's null displays as nothing.
   */
  def apply(loginForm: Form[LoginForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The password input's autocomplete value current-password lets the browser offer a stored
// password. The username input gets autofocus.
Seq[Any](format.raw("""<h1>"""),_display_(messages.at("branding.dzBankLogin.title")),format.raw("""</h1>
"""),_display_(globalErrors(loginForm.globalErrors())),format.raw("""
<form action=""""),_display_(routes.Logins.login().url),format.raw("""" method="POST">
    """),_display_(CSRF.formField(request.asScala())),format.raw("""
    <label for="username">"""),_display_(messages.at("branding.dzBankLogin.username")),format.raw("""</label>
    <input type="text" id="username" name="username" value=""""),_display_(loginForm.field("username").value().orElse("")),format.raw("""" autofocus>
    """),_display_(if (loginForm.error("username").isPresent) {_display_(Seq[Any](format.raw("""<span class="text-danger">"""),_display_(messages.at(loginForm.error("username").get().message)),format.raw("""</span>""")))} else {null} ),format.raw("""
    <label for="password">"""),_display_(messages.at("branding.dzBankLogin.password")),format.raw("""</label>
    <input type="password" id="password" name="password" autocomplete="current-password">
    <button type="submit">"""),_display_(messages.at("branding.dzBankLogin.submit")),format.raw("""</button>
</form>
"""))
      }
    }
  }

  // Template3 form: all arguments in one list, passed on to apply.
  def render(loginForm:Form[LoginForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(loginForm)(request,messages)

  // The same call as a curried function: the form first, then request and messages.
  def f:((Form[LoginForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (loginForm) => (request,messages) => apply(loginForm)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
