/*
 * Renders the license registration page inside the main layout: global errors of form, then a form
 * to Logins.licenseCheck with a CSRF token, a license key field and a submit button. apply builds
 * the page; render and f forward to it.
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

object license extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[DynamicForm,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Registration of the web license, asked for while no user exists yet (and for a logged-in user
   * without license): the license key, posted to Logins.licenseCheck, which goes on to the creation
   * of the first user.
   */
  def apply/*1.2*/(form: DynamicForm)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Picked up implicitly by helper.form and by the text field below.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }}
// form("license") picks the entry whose value and errors the field shows. The key field allows at
// most 11 characters, takes focus and has autocomplete off. The form id login_license_form is the
// same as on the invalid license page.
Seq[Any](format.raw/*1.68*/("""
"""),_display_(/*5.2*/main(messages.at("login.license.title"), messages.at("login.license.lead"), showMobileTANstatus = false)/*5.103*/ {_display_(Seq[Any](format.raw/*5.105*/("""
    """),_display_(/*6.6*/globalErrors(form.globalErrors())),format.raw/*6.39*/("""
    """),_display_(/*7.6*/helper.form(routes.Logins.licenseCheck(), 'id -> "login_license_form")/*7.72*/ {_display_(Seq[Any](format.raw/*7.74*/("""
        """),_display_(/*8.10*/helper.CSRF.formField(request.asScala())),format.raw/*8.50*/("""
        """),_display_(/*9.10*/text(form("license"), '_label -> messages.at("login.license"), 'maxlength -> 11, 'autofocus -> true, 'autocomplete -> "off")),format.raw/*9.131*/("""
        """),_display_(/*10.10*/free()/*10.16*/ {_display_(Seq[Any](format.raw/*10.18*/("""
            """),_display_(/*11.14*/submitbutton("login_license_submit", messages.at("login.license.register"), 'icon -> "fa-key")),format.raw/*11.108*/("""
        """)))}),format.raw/*12.10*/("""
    """)))}),format.raw/*13.6*/("""
""")))}),format.raw/*14.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly.
  def render(form:DynamicForm,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried form: the form first, then request and messages.
  def f:((DynamicForm) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
