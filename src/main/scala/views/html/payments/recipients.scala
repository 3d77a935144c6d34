/*
 * Renders the list page for stored payment recipients, or for SEPA mandates when the mandates flag
 * is true, inside the shared main layout. apply builds the page as one sequence of raw markup and
 * escaped values: breadcrumbs and flash messages, a create button per entry of newTypes, the
 * import link, the verification-of-payee form when vopNames is true, and one form around the
 * table. That form posts the checked row ids to the delete route. The duplicate button sends the
 * same post, with the chosen tenant, to the duplicate route through its formaction attribute.
 * render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.database.vo.{PaymentRecipient, PaymentType}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.html.{breadcrumbs, flash, helper, main}
import views.html.forms.tenantSelect
import views.html.helper.FieldConstructor

/**
 * The list of the stored recipients (or mandates): a table with a selection box, the display
 * name, name, account and tenant of each, linked to its page; the selected ones are deleted or
 * copied to the chosen tenant. Links lead to new recipients of the payment types and to the
 * import; with names from the verification of payee that differ, a button leads to taking them
 * over.
 */
object recipients extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template7[java.util.List[PaymentRecipient],java.util.List[PaymentType],java.lang.Boolean,java.lang.Boolean,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * mandates and vopNames are unboxed in plain if conditions, so both must be non-null. The
   * mandates flag is passed into every route built here, so each link and post stays on the same
   * list kind it came from.
   */
  def apply(recipientList: java.util.List[PaymentRecipient], newTypes: java.util.List[PaymentType], mandates: java.lang.Boolean, vopNames: java.lang.Boolean,
          flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ folds the whole sequence into one Appendable. Strings passed through it are
    // HTML-escaped while format.raw text is written unchanged, so recipient names, display names
    // and accounts reach the page escaped.
    _display_ {
      {
        // Picked up implicitly by the field helpers used below, here the tenantSelect of the
        // duplicate action.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // Serves as the page title handed to main; the breadcrumb gets the bare key string
        // instead.
        def title = if (mandates) messages.at("mandates") else messages.at("recipients")
        // An unbound Play form with a single text field tenantId. It exists only so tenantSelect
        // has a Field to render, and that field starts with no value and no errors. Being a def,
        // it is rebuilt on each use.
        def tenantForm = play.api.data.Form(play.api.data.Forms.single("tenantId" -> play.api.data.Forms.text))

        // Every checkbox is named text with the recipient id as value, so checking rows 3 and 7
        // posts text=3 and text=7 together, and both submit buttons send that same list. A
        // recipient without a tenant gets an empty tenant cell instead of failing on null.
        Seq[Any](format.raw("""
"""),_display_(main(title, null, if (mandates) Menu.SepaMandates else Menu.Recipients) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs((if (mandates) "mandates" else "recipients") -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    <p id="recipients_new">
    """),_display_(for (paymentType <- newTypes.asScala) yield {_display_(Seq[Any](format.raw("""
        <a class="btn btn-primary" role="button" href=""""),_display_(routes.Recipients.create(paymentType.name(), mandates)),format.raw("""">"""),_display_(messages.at("general.new")),format.raw(""" """),_display_(paymentType.name()),format.raw("""</a>
    """)))}),format.raw("""
        <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Recipients.importFile(mandates)),format.raw("""">"""),_display_(messages.at(if (mandates) "mandates.import.file" else "recipients.import.file")),format.raw("""</a>
    </p>
    """),_display_(if (vopNames) {_display_(Seq[Any](format.raw("""
    """),_display_(helper.form(routes.Recipients.updateVopNames(), 'id -> "recipients_vopnames_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <input type="hidden" name="load" value="true">
        <button type="submit" class="btn btn-secondary" id="recipients_vopnames_button">"""),_display_(messages.at("recipients.vopNameUpdate")),format.raw("""</button>
    """)))}),format.raw("""
    """)))} else {null}),format.raw("""
    """),_display_(helper.form(routes.Recipients.delete(mandates), 'id -> "recipients_list_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <table class="table table-striped" id="recipients_table">
            <thead>
                <tr><th></th><th>"""),_display_(messages.at("general.displayName")),format.raw("""</th><th>"""),_display_(messages.at("general.name")),format.raw("""</th><th>"""),_display_(messages.at("general.account")),format.raw("""</th><th>"""),_display_(messages.at("general.tenant")),format.raw("""</th></tr>
            </thead>
            <tbody>
            """),_display_(for (r <- recipientList.asScala) yield {_display_(Seq[Any](format.raw("""
                <tr>
                    <td><input type="checkbox" class="form-check-input" name="text" value=""""),_display_(r.getId.toString),format.raw(""""></td>
                    <td><a href=""""),_display_(routes.Recipients.edit(r.getId, mandates)),format.raw("""">"""),_display_(r.getDisplayName),format.raw("""</a></td>
                    <td>"""),_display_(r.getName),format.raw("""</td>
                    <td>"""),_display_(r.getAccountNumber),format.raw("""</td>
                    <td>"""),_display_(if (r.getTenant != null) r.getTenant.getName else ""),format.raw("""</td>
                </tr>
            """)))}),format.raw("""
            </tbody>
        </table>
        <button type="submit" class="btn btn-danger" id="recipients_delete_button">"""),_display_(messages.at("general.delete")),format.raw("""</button>
        """),_display_(tenantSelect(tenantForm("tenantId"))('id -> "recipients_duplicate_tenant_select")),format.raw("""
        <button type="submit" class="btn btn-secondary" id="recipients_duplicate_button" formaction=""""),_display_(routes.Recipients.duplicate(mandates)),format.raw("""">"""),_display_(messages.at("general.duplicate")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Same as apply, with request and messages as ordinary parameters for callers that do not supply
   * implicits.
   */
  def render(recipientList:java.util.List[PaymentRecipient],newTypes:java.util.List[PaymentType],mandates:java.lang.Boolean,vopNames:java.lang.Boolean,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(recipientList,newTypes,mandates,vopNames,flashMap)(request,messages)

  /**
   * apply as a curried function value: the five page arguments first, then request and messages.
   */
  def f:((java.util.List[PaymentRecipient],java.util.List[PaymentType],java.lang.Boolean,java.lang.Boolean,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (recipientList,newTypes,mandates,vopNames,flashMap) => (request,messages) => apply(recipientList,newTypes,mandates,vopNames,flashMap)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
