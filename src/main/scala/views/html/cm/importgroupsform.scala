/*
 * Renders the upload form for the groups CSV and posts it as multipart data, with a CSRF token, to
 * CmAccountOverview.importGroups. The separator choices come from CsvColumnSeparator, named in the
 * request's language, and the encodings from getEncodings. The form's global errors are shown
 * above the inputs. Abort leads back to the account overview without posting.
 */
package views.html.cm

import controllers.routes
import de.businesslogics.banking.api.{BankingApiMessages, CsvColumnSeparator}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.DynamicForm.Dynamic
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.Menu
import views.Utils.{getEncodings, getFormFieldConstructor}
import views.html.{breadcrumbs, globalErrors, main, submitbutton, tenantSelect}
import views.html.forms.{checkbox, file, select}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * Three template parameters: the upload form, then request and messages, in the order render and
 * f take them.
 */
object importgroupsform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[Dynamic],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The first step of importing account folders: the CSV file with group names and IBANs, its
   * separator, encoding and headline, and the tenant whose accounts are sorted into the groups.
   * The next step (importgroupscolumns) assigns the columns.
   */
  def apply(groupsForm: Form[Dynamic])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The field constructor that the file, select and checkbox helpers take implicitly to wrap
    // each input.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

    // the separators a CSV file may use, named for the request's locale
    def separators: Seq[(String, String)] = CsvColumnSeparator.values.toSeq.map(s => s.name -> s.getDescription(messages.lang.locale))

    // The breadcrumbs link to the account overview and end with this page, which has no link. The
    // multipart enctype is what lets the file input send its contents. The tenant select is passed
    // mandatoryField and the file input is marked required. The headline box sends "true" only
    // when ticked; an unticked box sends no value at all. Labels come partly from
    // BankingApiMessages in the request's locale and partly from Play's messages.
    _display_(Seq[Any](format.raw("""
"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csv.title"), play.api.i18n.Messages("cm.importGroups.lead"), Menu.CmAccountoverview, "statements") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index()), "cm.importGroups" -> null)),format.raw("""

    """),_display_(form(routes.CmAccountOverview.importGroups(), 'id -> "import_groups_form", 'enctype -> "multipart/form-data") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(groupsForm.globalErrors)),format.raw("""
        """),_display_(tenantSelect(groupsForm("tenantId"), mandatoryField = true)()),format.raw("""
        """),_display_(file(groupsForm("groups_file"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.file"), 'required -> "required")),format.raw("""
        """),_display_(select(groupsForm("separator"), separators, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.separator"))),format.raw("""
        """),_display_(select(groupsForm("encoding"), getEncodings(false), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csvEncoding"))),format.raw("""
        """),_display_(checkbox(groupsForm("hasHeadline"), 'value -> "true", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csv.hasHeadline"))),format.raw("""
        """),format.raw("""<div class="mt-3">
            """),_display_(submitbutton("import_groups_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next"), 'icon -> "fa-file-import")),format.raw("""
            """),format.raw("""<a href=""""),_display_(routes.CmAccountOverview.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</a>
        </div>
    """)))}),format.raw("""
""")))}),format.raw("""
""")))
  }

  /**
   * Flat form of apply that takes request and messages as plain arguments, as Template3 requires.
   */
  def render(groupsForm:Form[Dynamic],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(groupsForm)(request,messages)

  /**
   * Curried: the form first, then request and messages.
   */
  def f:((Form[Dynamic]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (groupsForm) => (request,messages) => apply(groupsForm)(request,messages)

  /**
   * Gives back this template object itself.
   */
  def ref: this.type = this

}
