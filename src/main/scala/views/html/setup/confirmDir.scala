/*
 * Renders the page that asks before a missing workspace folder is created, as one CSRF-protected
 * form that posts to routes.Setup.confirmDir. The folder from the bound form goes back as a hidden
 * workspaceDir field and is also quoted in the question text. Both buttons submit the same form.
 * In HTML only the clicked submit button adds its name and value, so the post carries confirm=true
 * only when the create button is used; the back button has no name and posts no confirm value.
 */
package views.html.setup

import controllers.routes
import models.SetupForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.{globalErrors, main, submitbutton}
import views.html.forms.{free, hidden}
import views.html.helper

object confirmDir extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[SetupForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Asks whether the workspace folder that does not exist yet shall be created. Both buttons post
   * the folder to Setup.confirmDir: the one named confirm creates it, the other leads back to the
   * workspace form.
   */
  def apply/*1.2*/(form: Form[SetupForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Form helpers such as hidden take this FieldConstructor implicitly; as a def it is built anew
 * each time it is looked up.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }}
// Global form errors are shown above the form. request.asScala() is needed because the CSRF helper
// takes the Scala request, while this template gets the Java one. value() returns an Optional, so
// a missing folder value shows as empty text in the message.
Seq[Any](format.raw/*1.72*/("""
"""),_display_(/*5.2*/main(messages.at("setup.title"), messages.at("setup.workspace.confirm.lead"), showMobileTANstatus = false)/*5.103*/ {_display_(Seq[Any](format.raw/*5.105*/("""
    """),_display_(/*6.6*/globalErrors(form.globalErrors())),format.raw/*6.39*/("""
    """),_display_(/*7.6*/helper.form(routes.Setup.confirmDir(), 'id -> "setup_confirmdir_form")/*7.74*/ {_display_(Seq[Any](format.raw/*7.76*/("""
        """),_display_(/*8.10*/helper.CSRF.formField(request.asScala())),format.raw/*8.50*/("""
        """),_display_(/*9.10*/hidden(form("workspaceDir"))),format.raw/*9.38*/("""
        """),_display_(/*10.10*/free()/*10.16*/ {_display_(Seq[Any](format.raw/*10.18*/("""
            <p>"""),_display_(/*11.17*/messages/*11.25*/.at("setup.workspace.confirm", form("workspaceDir").value().orElse(""))),format.raw/*11.95*/("""</p>
        """)))}),format.raw/*12.10*/("""
        """),_display_(/*13.10*/free()/*13.16*/ {_display_(Seq[Any](format.raw/*13.18*/("""
            <button type="submit" class="btn btn-primary" id="setup_confirmdir_submit" name="confirm" value="true">
                <span class="fa fa-folder-plus bl-button-icon" aria-hidden="true"></span> """),_display_(/*15.92*/messages/*15.100*/.at("setup.workspace.create")),format.raw/*15.129*/("""
            </button>
            <button type="submit" class="btn btn-secondary" id="setup_confirmdir_back">"""),_display_(/*17.89*/messages/*17.97*/.at("general.back")),format.raw/*17.116*/("""</button>
        """)))}),format.raw/*18.10*/("""
    """)))}),format.raw/*19.6*/("""
""")))}),format.raw/*20.2*/("""
"""))
      }
    }
  }

  // Takes the implicits as plain arguments after the form.
  def render(form:Form[SetupForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  def f:((Form[SetupForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
