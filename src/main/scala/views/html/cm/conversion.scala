/*
 * Renders one conversion's page from a ConversionForm-backed Play form, as a read-only table or as
 * an edit form depending on inEditMode. Small local helpers read the form's string values and turn
 * the stored field list into one column name per entry. Both branches read through these helpers,
 * so the table and the form show the same values. render and f pass their arguments to apply
 * unchanged.
 */
package views.html.cm

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Conversion, Tenant}
import models.ConversionForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, helper, main, submitbutton, tenantSelect}
import views.html.forms.{checkbox, select, text}
import views.html.helper.FieldConstructor

/**
 * The page of a conversion (id null for a new one): ConversionForm's fields read only with a link
 * to edit them, or in edit mode posted to Conversions.postForm. The tenant is chosen for a new
 * conversion only (ConversionForm.isFieldEnabled); the field list, the columns of the files in
 * order, is one choice of Conversion.Field per column, with a few more left empty for adding.
 */
object conversion extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[Integer,Form[ConversionForm],Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * id is null for a conversion not yet saved. The title, ConversionForm.isFieldEnabled and the
   * abort link all depend on it. The request supplies the CSRF token, and messages gives the
   * language for both message sources used below.
   */
  def apply(id: Integer, form: Form[ConversionForm], inEditMode: Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The field constructor that the views.html.forms helpers below take implicitly.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Texts shared with the banking API come from BankingApiMessages in the request's language.
    // Keys for this page go through messages.at instead.
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Gives the field's raw string, or "" when the form holds no value, so the splits and checks
    // below never see null. A new conversion without a tenant gives "" for tenantId.
    def value(name: String) = form(name).value.orElse("")
    // "F1,EMPTY0,F2," as ConversionForm holds it: the numbered empty columns are all EMPTY
    def columns = value("fields").split(",").toSeq.filter(_.nonEmpty).map(c => if (c.startsWith("EMPTY")) Conversion.Field.EMPTY.name else c)
    // The message key is built from the field name, so every EMPTY column gets the label stored
    // under conversions.field.EMPTY.
    def fieldLabel(name: String) = messages.at("conversions.field." + name)
    // Only active fields become options, each with its enum name as value and its label as text.
    def fieldOptions = Conversion.Field.values.toSeq.filter(_.isActive).map(f => f.name -> fieldLabel(f.name))
    // Adds blank selects after the stored columns: the number of Conversion.Field values minus the
    // number of columns, but at least one. With 9 values and 4 columns this gives 4 filled and 5
    // blank selects; with 11 columns it gives 11 filled and 1 blank.
    def choices = columns ++ Seq.fill(math.max(1, Conversion.Field.values.length - columns.size))("")
    // Gives "" when there is no stored id or when no tenant is found for it.
    def tenantName = if (value("tenantId").isEmpty) "" else Option(Tenant.findById(Integer.valueOf(value("tenantId")))).map(_.getName).getOrElse("")
    // A new conversion gets the generic heading; an existing one is titled by the name held in the
    // form.
    def title = if (id == null) messages.at("conversions.new") else value("name")
    def typeOptions = Conversion.Type.values.toSeq.map(t => t.name -> t.name)
    // Both cells pass through _display_, so they are HTML-escaped. shown is turned into a string
    // first, so any value can be given.
    def row(label: String, shown: Any) = Seq[Any](format.raw("""<tr><th>"""), _display_(label), format.raw("""</th><td>"""), _display_(shown.toString), format.raw("""</td></tr>
            """))
    // Read mode shows includeHeader as yes only for the exact string "true" and lists the column
    // labels joined by commas. Edit mode shows a tenant select where ConversionForm allows it, and
    // otherwise the escaped tenant name. Every column select is named "fields", so the post
    // carries the choices in page order, and a blank select sends "". Abort leads to the list for
    // a new conversion and to the read page otherwise.
    _display_ {
      Seq[Any](format.raw("""
"""),_display_(main(title, null, Menu.Conversions, "statements/conversions") {_display_(Seq[Any](format.raw("""
    <p><a href=""""),_display_(routes.Conversions.index()),format.raw("""" class="btn btn-secondary" role="button" id="back-button">"""),_display_(api("GeneralMessages.back")),format.raw("""</a></p>
    """),_display_(if (!inEditMode) {_display_(Seq[Any](format.raw("""
    <table class="table" id="conversion_table">
        <tbody>
            """),_display_(row(api("GeneralMessages.tenant"), tenantName)),
            _display_(row(api("GeneralMessages.name"), value("name"))),
            _display_(row(api("GeneralMessages.type"), value("type"))),
            _display_(row(messages.at("conversions.includeHeader"), api(if (value("includeHeader") == "true") "GeneralMessages.yes" else "GeneralMessages.no"))),
            _display_(row(messages.at("conversions.fieldSeparator"), value("fieldSeparator"))),
            _display_(row(messages.at("conversions.textSeparator"), value("textSeparator"))),
            _display_(row(messages.at("conversions.dateFormat"), value("dateFormat"))),
            _display_(row(messages.at("conversions.fields"), columns.map(fieldLabel).mkString(", "))),format.raw("""
        </tbody>
    </table>
    <a href=""""),_display_(routes.Conversions.editEditMode(id)),format.raw("""" class="btn btn-primary" role="button" id="edit_button">"""),_display_(api("GeneralMessages.edit")),format.raw("""</a>
    """)))} else {_display_(Seq[Any](format.raw("""
    """),_display_(helper.form(routes.Conversions.postForm(id), Symbol("id") -> "conversionform") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(if (ConversionForm.isFieldEnabled("tenantId", id)) tenantSelect(form("tenantId"))() else format.raw("<p id=\"conversion_tenant\">" + HtmlFormat.escape(api("GeneralMessages.tenant") + ": " + tenantName).body + "</p>")),format.raw("""
        """),_display_(text(form("name"), Symbol("_label") -> api("GeneralMessages.name"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(select(form("type"), typeOptions, Symbol("_label") -> api("GeneralMessages.type"))),format.raw("""
        """),_display_(checkbox(form("includeHeader"), Symbol("_label") -> messages.at("conversions.includeHeader"))),format.raw("""
        """),_display_(text(form("fieldSeparator"), Symbol("_label") -> messages.at("conversions.fieldSeparator"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(text(form("textSeparator"), Symbol("_label") -> messages.at("conversions.textSeparator"))),format.raw("""
        """),_display_(text(form("dateFormat"), Symbol("_label") -> messages.at("conversions.dateFormat"))),format.raw("""
        <fieldset id="conversion_fields"><legend>"""),_display_(messages.at("conversions.fields")),format.raw("""</legend>
        """),_display_(for ((chosen, i) <- choices.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            <select name="fields" id="fields_"""),_display_(i.toString),format.raw("""" class="form-select mb-1">
                <option value=""></option>"""),_display_(for ((key, label) <- fieldOptions) yield {_display_(Seq[Any](format.raw("""
                <option value=""""),_display_(key),format.raw("\""),_display_(if (key == chosen) " selected" else ""),format.raw(""">"""),_display_(label),format.raw("""</option>""")))}),format.raw("""
            </select>""")))}),format.raw("""
        </fieldset>
        """),_display_(submitbutton("conversion_submit", messages.at("general.save"))),format.raw("""
        <a href=""""),_display_(if (id == null) routes.Conversions.index() else routes.Conversions.edit(id)),format.raw("""" class="btn btn-secondary" role="button" id="abort_button">"""),_display_(messages.at("general.abort")),format.raw("""</a>
    """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Flat form of apply that takes the implicits as plain arguments, as Template5 requires.
   */
  def render(id:Integer,form:Form[ConversionForm],inEditMode:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(id,form,inEditMode)(request,messages)

  /**
   * Curried form: page arguments first, then request and messages.
   */
  def f:((Integer,Form[ConversionForm],Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (id,form,inEditMode) => (request,messages) => apply(id,form,inEditMode)(request,messages)

  def ref: this.type = this

}
