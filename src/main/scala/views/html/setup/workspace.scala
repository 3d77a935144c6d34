/*
 * Renders the first setup form: one text field for workspaceDir, posted with a CSRF token to
 * routes.Setup.workspace, and a next button. It binds the same SetupForm as confirmDir, which
 * sends the field back under the same name in a hidden input, so both pages post the folder as
 * workspaceDir.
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
import views.html.forms.{free, text}
import views.html.helper

object workspace extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[SetupForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * First step of the setup: the folder the program keeps its data in (config, database, logs).
   * Posts workspaceDir to Setup.workspace, which creates the folder or asks first (confirmDir).
   */
  def apply/*1.2*/(form: Form[SetupForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * The text and free helpers take this FieldConstructor implicitly; the other setup forms pass the
 * same false argument.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }}
// The label is translated here because submitbutton prints it as given, and its 'icon
// "fa-arrow-right" becomes the class "fa fa-arrow-right". Global errors of the form show above it,
// and the field is 60 characters wide.
Seq[Any](format.raw/*1.72*/("""
"""),_display_(/*5.2*/main(messages.at("setup.title"), messages.at("setup.workspace.lead"), showMobileTANstatus = false)/*5.95*/ {_display_(Seq[Any](format.raw/*5.97*/("""
    """),_display_(/*6.6*/globalErrors(form.globalErrors())),format.raw/*6.39*/("""
    """),_display_(/*7.6*/helper.form(routes.Setup.workspace(), 'id -> "setup_workspace_form")/*7.72*/ {_display_(Seq[Any](format.raw/*7.74*/("""
        """),_display_(/*8.10*/helper.CSRF.formField(request.asScala())),format.raw/*8.50*/("""
        """),_display_(/*9.10*/text(form("workspaceDir"), '_label -> messages.at("setup.workspace.dir"), 'description -> messages.at("setup.workspace.dir.description"), 'size -> 60)),format.raw/*9.155*/("""
        """),_display_(/*10.10*/free()/*10.16*/ {_display_(Seq[Any](format.raw/*10.18*/("""
            """),_display_(/*11.14*/submitbutton("setup_workspace_submit", messages.at("general.next"), 'icon -> "fa-arrow-right")),format.raw/*11.108*/("""
        """)))}),format.raw/*12.10*/("""
    """)))}),format.raw/*13.6*/("""
""")))}),format.raw/*14.2*/("""
"""))
      }
    }
  }

  // Takes the implicits as plain arguments after the form.
  def render(form:Form[SetupForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  def f:((Form[SetupForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
