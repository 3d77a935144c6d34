/*
 * Renders the column-mapping step of a CSV group import as a Twirl HTML template. It places
 * breadcrumbs and the shared CSV import form inside the main layout for the account overview menu.
 * The localized strings are resolved through BankingApiMessages with the locale taken from the
 * implicit Messages. The render and f members only pass their arguments on to apply.
 */
package views.html.cm

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import play.data.DynamicForm.Dynamic
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.breadcrumbs
import views.html.csvimportform
import views.html.helper.FieldConstructor
import views.html.main

/**
 * The seven Template7 type parameters are the five page inputs plus Request and Messages, matching
 * the parameters of render.
 */
object importgroupscolumns extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Form[Dynamic],Integer,String,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(form: Form[Dynamic], tenantId: Integer, fileId: String, fields: java.util.List[controllers.util.CsvImport.Field], importData: Array[Array[String]])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Makes getFormFieldConstructor(false) the implicit FieldConstructor for the calls in this
    // body.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

    // The page title and heading are looked up per locale; the final breadcrumb, the CSV title,
    // gets null instead of a link, while the earlier two link to the overview and the group import
    // form.
    _display_(Seq[Any](format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.csv.title"), BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.csv.checkColumnMapping"), Menu.CmAccountoverview, "statements") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index()), "cm.importGroups" -> Seq('link -> routes.CmAccountOverview.importGroupsForm()), BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.csv.title") -> null)),format.raw("""

    """),_display_(csvimportform(routes.CmAccountOverview.importGroupsStore(tenantId, fileId), routes.CmAccountOverview.importGroupsForm(), routes.CmAccountOverview.csvImportController() ,form, fields, importData, fileId, false)),format.raw("""
""")))}),format.raw("""
""")))
  }

  /**
   * Takes the implicit request and messages as plain parameters and hands them to apply
   * explicitly.
   */
  def render(form:Form[Dynamic],tenantId:Integer,fileId:String,fields:java.util.List[controllers.util.CsvImport.Field],importData:Array[Array[String]],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,tenantId,fileId,fields,importData)(request,messages)

  /**
   * Curried function form of apply: the page inputs come first, then the request and messages.
   */
  def f:((Form[Dynamic],Integer,String,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,tenantId,fileId,fields,importData) => (request,messages) => apply(form,tenantId,fileId,fields,importData)(request,messages)

  /**
   * Returns this same template object.
   */
  def ref: this.type = this

}
