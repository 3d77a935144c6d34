/*
 * Renders the action area for one payment template: a script include, the generate modals, a
 * delete-confirmation modal and a navbar of action buttons. The inEditMode flag drives the page.
 * While editing, the edit button and the generate modals are left out, and the generate and
 * duplicate buttons are shown disabled with an explanatory tooltip. The delete modal sits inside a
 * CSRF-protected form that posts to the template's delete route.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{PaymentFolder, User}
import models.GenerateOpenPaymentFromTemplateForm
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http
import views.html.{helper, javascript, modal, navbar, navbarbutton, submitbutton}
import views.html.helper.form
import views.Utils

/**
 * Template6 fixes the six parameters: four page values, then the request and messages, which apply
 * takes implicitly.
 */
object editpaymenttemplatesfunctions extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[Integer,User,play.data.Form[GenerateOpenPaymentFromTemplateForm],java.lang.Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import Utils.{getFormFieldConstructor}
  import PaymentFolder.hasFolders

  /**
   * paymentId is used to build both the delete route and the edit link. A null inEditMode would
   * fail when it is unboxed in the conditions below.
   */
  def apply(paymentId : Integer, user : User, generateForm: play.data.Form[GenerateOpenPaymentFromTemplateForm], inEditMode : java.lang.Boolean)(implicit request : Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

def implicitField = {{getFormFieldConstructor(true) }};

def foldersExist(user : User) = {{ hasFolders(user) }};

/**
 * Only inEditMode decides the style, because the buttons below call this without an argument. For
 * example, inEditMode false gives "btn btn-secondary", and inEditMode true gives "btn
 * btn-secondary disabled".
 */
def buttonStyle(condition: java.lang.Boolean = false) = {{
    if(inEditMode || condition) "btn btn-secondary disabled" else "btn btn-secondary"
}};

// actions are blocked while the template is being edited
def tooltip() = {{
    // Outside edit mode the tooltip is an empty string.
    if(inEditMode) play.api.i18n.Messages("bank.error.noActionWhileEditing") else ""
}};

// The delete navbar button opens the modal by the id "delete_prepare_question_modal" given to the
// modal here, so the two ids must be changed together. The count 1 passed to the title and
// confirmation texts selects the single-template wording.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("payments/editpaymenttemplates.js", "editpaymenttemplates_js")()),format.raw("""

"""),_display_(if (!inEditMode) {_display_(Seq[Any](format.raw("""
    """),_display_(paymenttemplatesmodals(generateForm, paymentId)),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(form(action=routes.PaymentTemplates.deletePayment(paymentId), 'id -> "delete_prepare_question_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal(play.api.i18n.Messages("paymenttemplates.delete.title",1), 'id -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="delete_prepare_question_text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmDeleteTemplates", 1)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("delete_prepare_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), 'icon -> "fa-remove", '_class -> "btn btn-danger")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(play.api.i18n.Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(navbar('id -> "paymentstemplate_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("""
    """),_display_(if (!inEditMode) {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.PaymentTemplates.detailsEdit(paymentId))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger btn-secondary")),format.raw("""

    """),_display_(navbarbutton(play.api.i18n.Messages("paymenttemplates.generate", 2), "fa fa-edit", 'id -> "generate_now_button", 'modal -> "payment_template_generate_modal", 'class -> buttonStyle(), 'tooltip -> tooltip())),format.raw("""

    """),_display_(navbarbutton("general.duplicate", "fa fa-clone", 'id -> "duplicate_button", 'class -> buttonStyle(), 'tooltip -> tooltip())),format.raw("""
"""))))()),format.raw("""

"""))
      }
    }

  // Entry point for callers that pass the request and messages explicitly; it forwards them to
  // apply as the implicit arguments.
  def render(paymentId:Integer,user:User,generateForm:play.data.Form[GenerateOpenPaymentFromTemplateForm],inEditMode:java.lang.Boolean,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(paymentId,user,generateForm,inEditMode)(request,messages)

  // Curried function form of apply: the page values come first, then the request and messages.
  def f:((Integer,User,play.data.Form[GenerateOpenPaymentFromTemplateForm],java.lang.Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (paymentId,user,generateForm,inEditMode) => (request,messages) => apply(paymentId,user,generateForm,inEditMode)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
