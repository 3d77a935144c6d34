/*
 * Renders the master data import page: a form with a tenant select, a sync number field and an
 * import password field inside the common page frame, with the messages of flashMap shown above
 * it. apply builds the select options from the user's tenants and lays the fields out with the
 * implicit form field constructor. render and f hand their arguments straight on to apply.
 */
package views.html.login

import controllers.routes
import de.businesslogics.banking.database.vo.User
import models.PasswordForm.PasswordFieldType
import models.UserSelectImportForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Utils.getFormFieldConstructor
import views.html.{flash, globalErrors, helper, main, submitbutton}
import views.html.forms.{password, select, text}
import views.html.helper.FieldConstructor

/**
 * The import of a user's master data: the tenant (or all of the user's tenants), the sync number
 * and the import password, posted to UserSetup.selectImportForm.
 */
object selectImport extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[Form[UserSelectImportForm],User,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(form: Form[UserSelectImportForm], user: User, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The form helpers select, text and password below pick up this field constructor implicitly.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // The select options as (value, label) pairs: value "0" with the label of general.all comes
    // first, then one pair per tenant with its id as the value. For tenants 3 "North" and 7
    // "South" the options are ("0", all), ("3", North), ("7", South).
    def tenants = ("0" -> messages.at("general.all")) +: user.getTenants.asScala.map(t => t.getId.toString -> t.getName).toSeq
    _display_ {
      // main gets a null lead text, so the header shows only the title; no menu entry is marked
      // and no help button appears, because those arguments keep their null defaults. The form
      // carries the CSRF token field and lists the form's global errors before the fields.
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("userSetup.import.header"), null) {_display_(Seq[Any](format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(helper.form(routes.UserSetup.selectImportForm(), Symbol("id") -> "import_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(select(form("tenantId"), tenants, Symbol("_label") -> messages.at("general.tenant"))),format.raw("""
        """),_display_(text(form("syncNumber"), Symbol("_label") -> messages.at("userSetup.import.syncNumber"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(password(form("importPassword"), PasswordFieldType.CURRENT_PASSWORD, Symbol("_label") -> messages.at("userSetup.import.password"))),format.raw("""
        """),_display_(submitbutton("import_submit", messages.at("userSetup.import.start"))),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * The same as apply with the request and messages passed as plain arguments.
   */
  def render(form:Form[UserSelectImportForm],user:User,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,user,flashMap)(request,messages)

  /**
   * Curried function value over apply: page arguments first, then request and messages.
   */
  def f:((Form[UserSelectImportForm],User,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,user,flashMap) => (request,messages) => apply(form,user,flashMap)(request,messages)

  def ref: this.type = this

}
