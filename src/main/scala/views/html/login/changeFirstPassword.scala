/*
 * Renders the page for changing one's own password inside the shared main layout: global form
 * errors, then a form with a CSRF token, three password fields, the password requirements and a
 * submit button. apply builds everything. An implicit field constructor defined at its top is
 * picked up by each field helper, and field labels come from the banking message bundle rather
 * than from messages.at. render and f only forward their arguments to apply.
 */
package views.html.login

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.ChangePasswordForm
import models.PasswordForm.PasswordFieldType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{globalErrors, main, submitbutton}
import views.html.forms.{free, password, passwordrequirements}
import views.html.helper

/**
 * The four type arguments of Template4 are render's parameters in order, followed by the HTML
 * result type.
 */
object changeFirstPassword extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[ChangePasswordForm],java.lang.Boolean,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Asks the user who has to change the password for one of their own: the current one, the new
   * one twice, posted to UserSetup.changePassword; firstChange true for a new user's (or a reset
   * password's) first change, false for a change the password rules require.
   */
  def apply/*1.2*/(form: Form[ChangePasswordForm], firstChange: java.lang.Boolean)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * implicitField is implicit so the password and form helpers below receive it without naming it.
 * bankingMessage looks a key up in BankingApiMessages with the locale of messages.lang.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }};def /*4.2*/bankingMessage/*4.16*/(key: String): String = {{ BankingApiMessages.getString(messages.lang.locale, key) }}
// firstChange goes into the route of the form's action, so the posted request carries it back. The
// keys password, newPassword and confirmNewPassword select the form entries whose values and
// errors the fields show. The current password uses CURRENT_PASSWORD; both new ones use
// NEW_PASSWORD.
Seq[Any](format.raw/*1.118*/("""
"""),_display_(/*6.2*/main(bankingMessage("GeneralMessages.changePassword"), messages.at("login.changeFirstPassword.lead"), showMobileTANstatus = false)/*6.130*/ {_display_(Seq[Any](format.raw/*6.132*/("""
    """),_display_(/*10.6*/globalErrors(form.globalErrors())),format.raw/*10.39*/("""
    """),_display_(/*11.6*/helper.form(routes.UserSetup.changePassword(firstChange), 'id -> "pwdChange_form")/*11.77*/ {_display_(Seq[Any](format.raw/*11.79*/("""
        """),_display_(/*12.10*/helper.CSRF.formField(request.asScala())),format.raw/*12.50*/("""
        """),_display_(/*13.10*/password(form("password"), PasswordFieldType.CURRENT_PASSWORD, '_label -> bankingMessage("GeneralMessages.oldPassword"))),format.raw/*13.129*/("""
        """),_display_(/*14.10*/password(form("newPassword"), PasswordFieldType.NEW_PASSWORD, '_label -> bankingMessage("GeneralMessages.newPassword"))),format.raw/*14.128*/("""
        """),_display_(/*15.10*/password(form("confirmNewPassword"), PasswordFieldType.NEW_PASSWORD, '_label -> bankingMessage("GeneralMessages.confirmNewPassword"))),format.raw/*15.141*/("""
        """),_display_(/*16.10*/passwordrequirements()),format.raw/*16.32*/("""
        """),_display_(/*17.10*/free()/*17.16*/ {_display_(Seq[Any](format.raw/*17.18*/("""
            """),_display_(/*18.14*/submitbutton("pwdChange_submit", messages.at("general.submit"), 'icon -> "fa-key")),format.raw/*18.96*/("""
        """)))}),format.raw/*19.10*/("""
    """)))}),format.raw/*20.6*/("""
""")))}),format.raw/*21.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with request and messages passed explicitly instead of implicitly.
  def render(form:Form[ChangePasswordForm],firstChange:java.lang.Boolean,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,firstChange)(request,messages)

  // Curried form: form and firstChange first, then request and messages.
  def f:((Form[ChangePasswordForm],java.lang.Boolean) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,firstChange) => (request,messages) => apply(form,firstChange)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
