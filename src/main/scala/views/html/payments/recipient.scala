/*
 * Renders the page of a single recipient or mandate inside main, with a breadcrumb back to the
 * list. The form posts either to saveNew or to update, depending on whether a databaseId is given.
 * A form error banner appears only when the form has errors and the flash map does not already
 * hold an error. The fields are rendered in one of two ways: SEPA forms go through separecipient,
 * and any other form gets a hidden id, a tenant select and a text field for each public,
 * non-static field found by reflection on the form's value. render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.database.vo.PaymentType
import models.{RecipientForm, SepaRecipientForm, TenantSelectForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{breadcrumbs, flash, globalErrors, helper, main, submitbutton, updateVopRecipientModal}
import views.html.forms.{free, hidden, mandatoryDescription, tenantSelect, text}
import views.html.helper.FieldConstructor

/**
 * The page of a new or a stored recipient (or mandate) around the recipient's fields: with a
 * databaseId the stored recipient, whose changes go to update, with its delete and duplicate
 * dialogs and, when the verification of payee returned another name, the dialog to take it over;
 * without one a new recipient of the payment type, which goes to saveNew. SEPA recipients and
 * mandates show their fields through separecipient; the recipients of other payment types, whose
 * fields have no template, show a text field for each field of their form.
 */
object recipient extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template9[Form[_ <: RecipientForm],PaymentType,Integer,java.lang.Boolean,String,Form[TenantSelectForm],java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * mandates chooses between the mandate and recipient wording, menu entry and list route.
   * databaseId chooses between a new and a stored recipient.
   */
  def apply(form: Form[_ <: RecipientForm], paymentType: PaymentType, databaseId: Integer, mandates: java.lang.Boolean, vopName: String,
          tenantSelectForm: Form[TenantSelectForm], flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // This is the implicit field constructor the form helpers below use, created with the
        // argument false, whereas the periodic payments page uses true.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        def title = if (mandates) messages.at("mandates") else messages.at("recipients")
        // A null id posts to saveNew with the payment type's name, while any other id posts to
        // update for that id. Both routes keep the mandates flag.
        def action = if (databaseId == null) routes.Recipients.saveNew(paymentType.name(), mandates) else routes.Recipients.update(databaseId, mandates)
        // An absent name becomes "". This value is the last breadcrumb and the value compared with
        // vopName.
        def name = form("name").value().orElse("")
        // The form's own fields (all but id and tenant) as text fields, in the order the class declares them.
        def plainFields = Seq[Any](hidden(form("id")), tenantSelect(form("tenantId"))(),
          for (field <- form.value().get.getClass.getFields.toSeq
               if !java.lang.reflect.Modifier.isStatic(field.getModifiers) && field.getName != "id" && field.getName != "tenantId")
            yield text(form(field.getName), '_label -> field.getName))

        // The verification-of-payee button and its modal need a non-empty vopName that differs
        // from the current name. With name "X" and vopName "Y" both appear; with equal names, or a
        // null vopName, neither does. The delete, duplicate and verification buttons open their
        // modals by id. Only a value of type SepaRecipientForm goes through separecipient.
        Seq[Any](format.raw("""
"""),_display_(main(title, null, if (mandates) Menu.SepaMandates else Menu.Recipients) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs((if (mandates) "mandates" else "recipients") -> Seq('link -> routes.Recipients.index(mandates)), name -> null)),format.raw("""
    """),_display_(if (form.hasErrors && !Utils.hasErrorFlash(flashMap)) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-danger">"""),_display_(messages.at("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(if (databaseId != null) {_display_(Seq[Any](format.raw("""
    """),_display_(recipientmodals(tenantSelectForm, databaseId, false)),format.raw("""
    <p id="recipient_actions">
        <button type="button" class="btn btn-danger" id="delete_button" data-bs-toggle="modal" data-bs-target="#delete_prepare_question_modal">"""),_display_(messages.at("general.delete")),format.raw("""</button>
        <button type="button" class="btn btn-secondary" id="duplicate_button" data-bs-toggle="modal" data-bs-target="#recipients_duplicate_modal">"""),_display_(messages.at("general.duplicate")),format.raw("""</button>
        """),_display_(if (vopName != null && !vopName.isEmpty && !vopName.equals(name)) {_display_(Seq[Any](format.raw("""
        <button type="button" class="btn btn-secondary" id="vop_button" data-bs-toggle="modal" data-bs-target="#updateVopRecipientModal_modal">"""),_display_(vopName),format.raw("""</button>
        """)))} else {null}),format.raw("""
    </p>
    """),_display_(if (vopName != null && !vopName.isEmpty && !vopName.equals(name)) updateVopRecipientModal(databaseId, name, vopName) else null),format.raw("""
    """)))} else {null}),format.raw("""
    """),_display_(helper.form(action) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            <div class="card">
                <div class="card-body">
                    """),_display_(mandatoryDescription()),format.raw("""
                    """),_display_(if (form.value().orElse(null).isInstanceOf[SepaRecipientForm]) separecipient(form.asInstanceOf[Form[SepaRecipientForm]], paymentType, mandates, true, null) else plainFields),format.raw("""
                </div>
                <div class="card-footer">
                    """),_display_(submitbutton("recipient_submit", messages.at("general.submit"))),format.raw("""
                    <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Recipients.index(mandates)),format.raw("""">"""),_display_(messages.at("general.abort")),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * This is the Template9 entry point, which passes the request and messages to apply as its
   * implicit list.
   */
  def render(form:Form[_ <: RecipientForm],paymentType:PaymentType,databaseId:Integer,mandates:java.lang.Boolean,vopName:String,tenantSelectForm:Form[TenantSelectForm],flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentType,databaseId,mandates,vopName,tenantSelectForm,flashMap)(request,messages)

  /**
   * This is the curried form: first the seven page values, then the request and messages.
   */
  def f:((Form[_ <: RecipientForm],PaymentType,Integer,java.lang.Boolean,String,Form[TenantSelectForm],java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentType,databaseId,mandates,vopName,tenantSelectForm,flashMap) => (request,messages) => apply(form,paymentType,databaseId,mandates,vopName,tenantSelectForm,flashMap)(request,messages)

  /**
   * This returns the template object itself.
   */
  def ref: this.type = this

}
