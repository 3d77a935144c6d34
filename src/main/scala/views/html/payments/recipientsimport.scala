/*
 * Renders the upload page that starts a recipient or mandate import, inside the main layout. apply
 * shows breadcrumbs leading back to the list, flash messages and the form's global errors. Below
 * them is a multipart form with a mandatory tenant selection bound to tenantId and a file input
 * named import_recipient_file. Submitting posts both to importFileStore with the given
 * paymentType, and the abort link returns to the list. The mandates flag selects menu entry,
 * message key and route variant throughout.
 */
package views.html.payments

import controllers.routes
import models.TenantSelectForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{breadcrumbs, flash, globalErrors, helper, main, submitbutton}
import views.html.forms.tenantSelect
import views.html.helper.FieldConstructor

/**
 * The first step of the recipient (or mandate) import: the CSV file and the tenant the recipients
 * go to. The file goes to importFileStore without a file id, which keeps its rows and leads on to
 * the column assignment (recipientsimportcolumns).
 */
object recipientsimport extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template6[Form[TenantSelectForm],String,java.lang.Boolean,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * form supplies the tenantId value and the global errors, so a form rejected by an earlier post
   * can be shown again with its errors. paymentType is never displayed; it only travels on in the
   * post route. mandates must be non-null since it is unboxed in conditions.
   */
  def apply(form: Form[TenantSelectForm], paymentType: String, mandates: java.lang.Boolean, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // One key serves as page title, last breadcrumb and file field label, so the three always
        // match.
        def fileKey = if (mandates) "mandates.import.file" else "recipients.import.file"

        // The multipart enctype is needed for the browser to send the file content at all. The
        // accept list only narrows the browser's file dialog to .csv and .txt; it checks nothing
        // once the request arrives.
        Seq[Any](format.raw("""
"""),_display_(main(messages.at(fileKey), null, if (mandates) Menu.SepaMandates else Menu.Recipients) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs((if (mandates) "mandates" else "recipients") -> Seq('link -> routes.Recipients.index(mandates)), fileKey -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(helper.form(routes.Recipients.importFileStore(paymentType, null, "", mandates), 'enctype -> "multipart/form-data", 'id -> "recipients_import_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""
        <div class="card">
            <div class="card-body">
                """),_display_(tenantSelect(form("tenantId"), mandatoryField = true)()),format.raw("""
                <div class="row mb-3">
                    <label class="col-sm-3 col-form-label text-end fw-bold" for="import_recipient_file">"""),_display_(messages.at(fileKey)),format.raw("""</label>
                    <div class="col-sm-8 col-md-7 col-lg-6"><input type="file" class="form-control" id="import_recipient_file" name="import_recipient_file" accept=".csv,.txt"></div>
                </div>
            </div>
            <div class="card-footer">
                """),_display_(submitbutton("recipients_import_submit", messages.at("general.submit"))),format.raw("""
                <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Recipients.index(mandates)),format.raw("""">"""),_display_(messages.at("general.abort")),format.raw("""</a>
            </div>
        </div>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * apply with request and messages as ordinary parameters, for callers that do not supply
   * implicits.
   */
  def render(form:Form[TenantSelectForm],paymentType:String,mandates:java.lang.Boolean,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentType,mandates,flashMap)(request,messages)

  /**
   * apply as a curried function: the page arguments, then request and messages.
   */
  def f:((Form[TenantSelectForm],String,java.lang.Boolean,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentType,mandates,flashMap) => (request,messages) => apply(form,paymentType,mandates,flashMap)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
