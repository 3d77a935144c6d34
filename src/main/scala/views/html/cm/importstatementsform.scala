/*
 * Renders the statement upload form and posts the chosen files and the markAsNew box as multipart
 * data, with a CSRF token, to CmAccountOverview.importStatements. The form's global errors appear
 * above the inputs, so errors attached to the form itself are shown when the page is rendered
 * again. Abort leads back to the account overview without posting.
 */
package views.html.cm

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.ImportStatementsForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, globalErrors, main, submitbutton}
import views.html.forms.{checkbox, file}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * Three template parameters: the import form, then request and messages, in the order render and
 * f take them.
 */
object importstatementsform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[ImportStatementsForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The upload page for account statement files. The form posts the files as multipart data, so
   * every file chosen in the file input reaches the import; markAsNew asks that the imported
   * statements be highlighted as new.
   */
  def apply(importForm: Form[ImportStatementsForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The field constructor that the file and checkbox helpers take implicitly to wrap each input.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

    // The file input carries both multiple and required, so the browser accepts several files and
    // will not submit without at least one. The multipart enctype is what sends their contents.
    // Page texts use Play's Scala messages, reached from the Java messages through
    // PlayMagicForJava's implicit conversion.
    _display_(Seq[Any](format.raw("""
"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.importStatements"), play.api.i18n.Messages("cm.import.lead"), Menu.CmAccountoverview, "statements/import-statements") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index()), "GeneralMessages.importStatements" -> null)),format.raw("""

    """),_display_(form(routes.CmAccountOverview.importStatements(), 'id -> "import_statements_form", 'enctype -> "multipart/form-data") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(importForm.globalErrors)),format.raw("""
        """),_display_(file(importForm("files"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.files"), 'multiple -> "multiple", 'required -> "required")),format.raw("""
        """),_display_(checkbox(importForm("markAsNew"), '_label -> play.api.i18n.Messages("cm.import.markAsNew"))),format.raw("""
        """),format.raw("""<div class="mt-3">
            """),_display_(submitbutton("import_statements_submit", play.api.i18n.Messages("general.import"), 'icon -> "fa-file-import")),format.raw("""
            """),format.raw("""<a href=""""),_display_(routes.CmAccountOverview.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</a>
        </div>
    """)))}),format.raw("""
""")))}),format.raw("""
""")))
  }

  /**
   * Flat form of apply that takes request and messages as plain arguments, as Template3 requires.
   */
  def render(importForm:Form[ImportStatementsForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(importForm)(request,messages)

  /**
   * Curried: the form first, then request and messages.
   */
  def f:((Form[ImportStatementsForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (importForm) => (request,messages) => apply(importForm)(request,messages)

  def ref: this.type = this

}
