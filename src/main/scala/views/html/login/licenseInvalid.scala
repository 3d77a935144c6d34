/*
 * Renders the page for replacing an invalid license inside the main layout: a warning naming
 * userName and the global errors. Below them comes a form to Logins.invalidLicenseUpdate with a
 * CSRF token, a license key field, a submit button and a cancel link that logs off. render and f
 * forward to apply.
 */
package views.html.login

import controllers.routes
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.DynamicForm
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{globalErrors, main, submitbutton}
import views.html.forms.{free, text}
import views.html.helper

/**
 * Template4's type arguments follow render's parameters in order, with the HTML result last.
 */
object licenseInvalid extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[DynamicForm,String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Shown when the web license of userName is no longer valid: a new license key, posted to
   * Logins.invalidLicenseUpdate, which gives it to all users. The form comes filled with the key of
   * the logged-in user, if there is one.
   */
  def apply/*1.2*/(form: DynamicForm, userName: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Picked up implicitly by helper.form and by the text field below.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }}
// A null userName is shown as an empty string in the warning text but is passed unchanged to the
// route of the form's action. The key field, capped at 11 characters, and the form id
// login_license_form match the license registration page.
Seq[Any](format.raw/*1.85*/("""
"""),_display_(/*5.2*/main(messages.at("login.license.invalid.title"), messages.at("login.license.invalid.lead"), showMobileTANstatus = false)/*5.119*/ {_display_(Seq[Any](format.raw/*5.121*/("""
    <div class="alert alert-warning" role="alert">"""),_display_(/*6.52*/messages/*6.60*/.at("login.license.invalid", if (userName == null) "" else userName)),format.raw/*6.127*/("""</div>
    """),_display_(/*7.6*/globalErrors(form.globalErrors())),format.raw/*7.39*/("""
    """),_display_(/*8.6*/helper.form(routes.Logins.invalidLicenseUpdate(userName), 'id -> "login_license_form")/*8.88*/ {_display_(Seq[Any](format.raw/*8.90*/("""
        """),_display_(/*9.10*/helper.CSRF.formField(request.asScala())),format.raw/*9.50*/("""
        """),_display_(/*10.10*/text(form("license"), '_label -> messages.at("login.license"), 'maxlength -> 11, 'autofocus -> true, 'autocomplete -> "off")),format.raw/*10.131*/("""
        """),_display_(/*11.10*/free()/*11.16*/ {_display_(Seq[Any](format.raw/*11.18*/("""
            """),_display_(/*12.14*/submitbutton("login_license_submit", messages.at("login.license.update"), 'icon -> "fa-key")),format.raw/*12.106*/("""
            <a class="btn btn-secondary" role="button" href=""""),_display_(/*13.63*/routes/*13.69*/.Logins.logoff()),format.raw/*13.85*/("""">"""),_display_(/*13.88*/messages/*13.96*/.at("general.abort")),format.raw/*13.116*/("""</a>
        """)))}),format.raw/*14.10*/("""
    """)))}),format.raw/*15.6*/("""
""")))}),format.raw/*16.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly instead of implicitly.
  def render(form:DynamicForm,userName:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,userName)(request,messages)

  // Curried form: form and userName first, then request and messages.
  def f:((DynamicForm,String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,userName) => (request,messages) => apply(form,userName)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
