/*
 * Renders the setup form for the database connection, bound to models.Database and posted with a
 * CSRF token to routes.Setup.databaseCreate. It has three fields, url, username and password, and
 * a submit button. The field helpers take their layout from the implicit FieldConstructor defined
 * in apply, and the global errors of the form are listed above it.
 */
package views.html.setup

import controllers.routes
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

object database extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[models.Database],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Setup step of the database connection: JDBC URL, user and password, posted to
   * Setup.databaseCreate. In the URL, ${workspace_loc} stands for the workspace folder.
   */
  def apply/*1.2*/(form: Form[models.Database])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * The text, password and free helpers pick up this FieldConstructor implicitly.
 */
implicit def /*3.2*/implicitField/*3.15*/: helper.FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }}
// autocomplete off asks the browser not to fill the username in, and the url field is widened with
// size 80. The next label is translated here because submitbutton prints its label as given. In
// submitbutton, 'icon "fa-database" becomes the class "fa fa-database", and 'labelWorking becomes
// an HTML-escaped data-label-working attribute holding the text shown while the request runs.
Seq[Any](format.raw/*1.78*/("""
"""),_display_(/*5.2*/main(messages.at("setup.title"), messages.at("setup.database.lead"), showMobileTANstatus = false)/*5.94*/ {_display_(Seq[Any](format.raw/*5.96*/("""
    """),_display_(/*6.6*/globalErrors(form.globalErrors())),format.raw/*6.39*/("""
    """),_display_(/*7.6*/helper.form(routes.Setup.databaseCreate(), 'id -> "setup_database_form")/*7.76*/ {_display_(Seq[Any](format.raw/*7.78*/("""
        """),_display_(/*8.10*/helper.CSRF.formField(request.asScala())),format.raw/*8.50*/("""
        """),_display_(/*9.10*/text(form("url"), '_label -> messages.at("setup.database.url"), 'description -> messages.at("setup.database.url.description"), 'size -> 80)),format.raw/*9.145*/("""
        """),_display_(/*10.10*/text(form("username"), '_label -> messages.at("setup.database.username"), 'autocomplete -> "off")),format.raw/*10.107*/("""
        """),_display_(/*11.10*/password(form("password"), PasswordFieldType.EXTERNAL, '_label -> messages.at("setup.database.password"))),format.raw/*11.113*/("""
        """),_display_(/*12.10*/free()/*12.16*/ {_display_(Seq[Any](format.raw/*12.18*/("""
            """),_display_(/*13.14*/submitbutton("setup_database_submit", messages.at("general.next"), 'icon -> "fa-database", 'labelWorking -> messages.at("setup.database.working"))),format.raw/*13.158*/("""
        """)))}),format.raw/*14.10*/("""
    """)))}),format.raw/*15.6*/("""
""")))}),format.raw/*16.2*/("""
"""))
      }
    }
  }

  // Takes the implicits as plain arguments after the form.
  def render(form:Form[models.Database],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  def f:((Form[models.Database]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
