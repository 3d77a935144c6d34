/*
 * Renders the page that shows one stored payment originator and lets the user edit it. The
 * per-payment-type form body comes from the payment type. Edit controls appear only when the
 * editMode flag and a per-user payments preference for recording originators both allow them.
 * apply first defines small local helpers (field constructor, preference lookup, user,
 * duplicate-button style and tooltip). It then builds the page inside the main layout:
 * breadcrumbs, error and flash messages, an action menu with modals and script, and a form that
 * posts to the update route. render and f hand the same arguments to apply, uncurried or curried.
 */
package views.html.payments

import controllers.Originators
import controllers.routes
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.{PaymentType, Preference, User}
import de.businesslogics.banking.payments.core.PreferenceConstants
import models.{DtazvOriginatorForm, MT101OriginatorForm, OriginatorForm, SepaOriginatorForm, TenantSelectForm}
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import views.{Menu, Utils}
import views.html.{breadcrumbs, cardheaderinfo, flash, globalErrors, javascript, main, navbar, navbarbutton, submitbutton}
import views.html.forms.{free, mandatoryDescription}
import views.html.helper
import views.html.helper.FieldConstructor

/**
 * The eight type parameters are the six page arguments followed by the request and messages that
 * apply takes implicitly.
 */
object editoriginator extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[_ <: OriginatorForm],Integer,PaymentType,Form[TenantSelectForm],java.lang.Boolean,java.util.Map[String, String],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * databaseId identifies the originator in every route built here (editMode, update, edit) and is
   * also passed to the modals; editMode switches between read-only display and an editable form.
   */
  def apply(form: Form[_ <: OriginatorForm], databaseId: Integer, paymentType: PaymentType,
          tenantSelectForm: Form[TenantSelectForm], editMode: java.lang.Boolean, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Implicit field constructor that form helpers in the nested originator templates pick up;
        // it comes from Utils.getFormFieldConstructor with the argument false.
        implicit def implicitField: FieldConstructor = {{ Utils.getFormFieldConstructor(false) }}

        // Because this is a def, each reference below builds a new store for the request's user
        // and reads the preference again.
        def allowOriginatorRecording = {{
          // The user is looked up by the request attribute stored under Security.USERNAME, in the
          // payments application's preference scope.
          new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, User.getUser(request.attrs().get(Security.USERNAME)))
            .getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)
        }}

        // Localized name of the payment type, used in the page title, breadcrumb and card header.
        def originatorType = {{ PaymentUtils.getOriginatorType(messages, paymentType) }}

        // Used only to pass the user's tenant count to the page script.
        def user = {{ User.getUser(request.attrs().get(Security.USERNAME)) }}

        // While editing, the duplicate button gets the extra "disabled" class, so duplicating
        // cannot start in the middle of an edit.
        def buttonStyle = {{
          if (editMode) {
            "btn btn-secondary disabled"
          }
          else {
            "btn btn-secondary"
          }
        }}

        // Paired with buttonStyle: the tooltip explains the disabled duplicate button during
        // editing and stays empty otherwise.
        def tooltip = {{
          if (editMode) {
            Messages("bank.error.noActionWhileEditing")
          } else {
            ""
          }
        }}

        // The generic error alert appears only when the form has errors and flashMap carries no
        // error flash, so only one error banner shows. The action menu, modals and script appear
        // only when recording is allowed. Inside it, the edit button appears only outside edit
        // mode, while delete and duplicate always show. Footer outcomes: editing with recording
        // allowed gives submit, reject (back to the read-only edit route) and abort. Editing
        // without it gives reject and back. Outside edit mode, only back shows.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("balancelists.groups.edit", originatorType), Messages("originators.edit.lead." + (paymentType), Messages("originators.lead.add." + (paymentType))), Menu.Originators, Originators.editHelpUrl(paymentType)) {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(
        "originators" -> List('link -> routes.Originators.index()),
        Messages("balancelists.groups.edit", originatorType) -> null
    )),format.raw("""

    """),_display_(if(form.hasErrors && !Utils.hasErrorFlash(flashMap)) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null} ),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""

    """),_display_(if(allowOriginatorRecording) {_display_(Seq[Any](format.raw("""
        """),_display_(originatormodals(tenantSelectForm, databaseId)),format.raw("""

        """),_display_(javascript("payments/editoriginator.js", "editoriginator_js")("numberoftenants" -> Integer.toString(user.getTenants().size()))),format.raw("""

        """),_display_(navbar('id -> "originators_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(if(!editMode) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Originators.editMode(databaseId))),format.raw("""
            """)))} else {null} ),format.raw("""

            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger btn-secondary")),format.raw("""

            """),_display_(navbarbutton("general.duplicate", "fa fa-clone", 'id -> "actions_menu_duplicate", 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("""
        """)))}()),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(helper.form(routes.Originators.update(databaseId)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(Messages("balancelists.groups.edit", originatorType), Messages("originators.edit.lead." + (paymentType), Messages("originators.lead.add." + (paymentType))))),format.raw("""
                """),format.raw("""<div class="card-body">
                    """),_display_(if(editMode) {_display_(Seq[Any](format.raw("""
                        """),_display_(mandatoryDescription()),format.raw("""
                    """)))} else {null} ),format.raw("""
                    """),_display_(paymentType match {
                        // The shared form is cast to the form type of the matching sub-template.
                        // The boolean makes fields editable only when recording is allowed and
                        // edit mode is on.
                        case PaymentType.DTAZV => dtazvoriginator(form.asInstanceOf[Form[DtazvOriginatorForm]], allowOriginatorRecording && editMode)
                        case PaymentType.SEPA => sepaoriginator(form.asInstanceOf[Form[SepaOriginatorForm]], allowOriginatorRecording && editMode)
                        case PaymentType.MT101 => mt101originator(form.asInstanceOf[Form[MT101OriginatorForm]], allowOriginatorRecording && editMode)
                        // Any other payment type renders an empty body, leaving only the card
                        // header and footer.
                        case _ => Html("")
                    }),format.raw("""
                """),format.raw("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(if(allowOriginatorRecording && editMode) {_display_(Seq[Any](format.raw("""
                        """),_display_(submitbutton("edit_originator_submit", Messages("general.submit"))),format.raw("""
                    """)))} else {null} ),format.raw("""
                    """),_display_(if(editMode) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Originators.edit(databaseId)),format.raw("""">
                        """),_display_(Messages("bank.edit.reject")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {null} ),format.raw("""
                    """),_display_(if(allowOriginatorRecording && editMode) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Originators.index()),format.raw("""">
                        """),_display_(Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Originators.index()),format.raw("""">
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("""
                        """),format.raw("""</a>
                    """)))}),format.raw("""
                """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Uncurried entry point required by Template8; it passes request and messages as explicit
   * arguments to apply.
   */
  def render(form:Form[_ <: OriginatorForm],databaseId:Integer,paymentType:PaymentType,tenantSelectForm:Form[TenantSelectForm],editMode:java.lang.Boolean,flashMap:java.util.Map[String, String],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,databaseId,paymentType,tenantSelectForm,editMode,flashMap)(request,messages)

  /**
   * Curried form of apply: the six page arguments first, then request and messages.
   */
  def f:((Form[_ <: OriginatorForm],Integer,PaymentType,Form[TenantSelectForm],java.lang.Boolean,java.util.Map[String, String]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,databaseId,paymentType,tenantSelectForm,editMode,flashMap) => (request,messages) => apply(form,databaseId,paymentType,tenantSelectForm,editMode,flashMap)(request,messages)

  /**
   * Returns this singleton template object itself.
   */
  def ref: this.type = this

}
