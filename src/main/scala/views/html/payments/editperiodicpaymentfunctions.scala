/*
 * Renders the action area for one periodic payment as HTML: a script include, hidden
 * CSRF-protected forms posting to the payment's controller routes, a delete confirmation modal,
 * and a navbar of action buttons. The payment id and the edit-mode flag, with the implicit request
 * and messages, supply every route URL and localized label. The edit-mode flag decides which forms
 * and buttons appear at all, and through the local style helpers which visible buttons are
 * disabled and get a tooltip. render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.User
import java.lang.Boolean
import models.payments.PaymentContextType
import play.core.j.PlayMagicForJava._
import play.mvc.Http.{Request => JavaRequest}
import play.i18n.{Messages => JavaMessages}
import views.html.helper.{CSRF, form}
import views.html.javascript
import views.html.modal
import views.html.navbarbutton
import views.html.navbar
import play.api.i18n.Messages

/**
 * Template object with three explicit and two implicit parameters; markup is built as HTML-format
 * appendables, so literal fragments go through format.raw and are not escaped.
 */
object editperiodicpaymentfunctions extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Integer, User, Boolean, JavaRequest, JavaMessages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Every route is built from paymentId, and every label is resolved in the locale of the implicit
   * messages, either through getString or through Messages.
   */
  def apply(paymentId: Integer, user:User, inEditMode:Boolean)(implicit request: JavaRequest, messages: JavaMessages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Class for the generate-now button: with inEditMode true it yields "btn btn-secondary
        // disabled", otherwise the same classes without disabled.
        def buttonStyle():String = {
          (inEditMode: scala.Boolean) match {
            case true => "btn btn-secondary disabled"
            case false => "btn btn-secondary"
          }
        }

        // Explains why an action is blocked while editing; outside edit mode it returns an empty
        // string, so the buttons carry no hint text.
        def tooltip():String = {
          (inEditMode: scala.Boolean) match {
            case true => Messages("bank.error.noActionWhileEditing")
            case false => ""
          }
        }

        // Dropdown item class, disabled when editing or when condition is true; the menu entries
        // below pass no argument, so with inEditMode false they get plain "dropdown-item".
        def buttonStyleAction(condition: Boolean = false):String = {
          (inEditMode || condition) match {
            case true => "dropdown-item disabled disabled-menu-item"
            case false => "dropdown-item"
          }
        }

        def buttonStyleSign():String = {
          (inEditMode: scala.Boolean) match {
            case true => "btn-success btn-secondary disabled"
            case false => "btn-success menu-item"
          }
        }

// Output order is the script, then the four hidden action forms only outside edit mode, then the
// delete form and modal that are always rendered, then the navbar. The delete button opens the
// modal through its id "delete_prepare_question_modal", so the two ids must stay equal. The edit
// button is rendered only outside edit mode.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("payments/editperiodicpayment.js", "editperiodicpayment_js")()),format.raw("""

"""),_display_(if(!inEditMode) {_display_(Seq[Any](format.raw("""
    """),_display_(form(routes.PeriodicPayments.generatePaymentNow(paymentId), Symbol("id") -> "generate_form")(CSRF.formField)),format.raw("""
    """),_display_(form(routes.PeriodicPayments.savePayment(paymentId), Symbol("id") -> "save_form")(CSRF.formField)),format.raw("""
    """),_display_(form(routes.PeriodicPayments.duplicatePayment(paymentId), Symbol("id") -> "duplicate_form")(CSRF.formField)),format.raw("""
    """),_display_(form(routes.Payments.printPayment(paymentId, PaymentContextType.PERIODIC_PAYMENT.name()), Symbol("id") -> "print_form")(CSRF.formField)),format.raw("""
""")))}),format.raw("""

"""),_display_(form(routes.PeriodicPayments.deletePayment(paymentId), Symbol("id") -> "delete_prepare_question_form") {_display_(Seq[Any](format.raw("""
    """),_display_(CSRF.formField),format.raw("""
    """),_display_(modal("payment.reallydelete.title", Symbol("id") -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="delete_prepare_question_text">"""),_display_(getString(messages.lang().locale, "GeneralMessages.confirmDeletePayments", 1)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(views.html.submitbutton("delete_periodic_payment_submit", getString(messages.lang().locale, "GeneralMessages.delete"), Symbol("_class") -> "btn btn-danger", Symbol("icon") -> "fa-remove")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(navbar(Symbol("id") -> "periodpayments_actions_menu", Symbol("class") -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
    """),_display_(if(!inEditMode) {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(getString(messages.lang().locale, "GeneralMessages.edit"), "fa fa-paste", Symbol("id") -> "edit_button", Symbol("class") -> "btn btn-primary", Symbol("link") -> routes.PeriodicPayments.paymentEdit(paymentId))),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbarbutton(getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", Symbol("id") -> "delete_button", Symbol("modal") -> "delete_prepare_question_modal", Symbol("class") -> "btn-danger btn-secondary")),format.raw("""

    """),_display_(navbarbutton(Messages("periodicpayments.generatenow", 1), "fa fa-clock", Symbol("id") -> "generate_now_button", Symbol("class") -> buttonStyle(), Symbol("tooltip") -> tooltip())),format.raw("""

    """),_display_(navbarbutton("general.more", "fa fa-ellipsis", Symbol("dropdownItems") ->

          Array(
              Seq(Symbol("_label") -> "general.save", Symbol("icon") -> "fa fa-download", Symbol("id") -> "save_button", Symbol("class") -> buttonStyleAction(), Symbol("tooltip") -> tooltip()),
              Seq(Symbol("_label") -> "general.duplicate", Symbol("icon") -> "fa fa-clone", Symbol("id") -> "duplicate_button", Symbol("class") -> buttonStyleAction(), Symbol("tooltip") -> tooltip()),
              Seq(Symbol("_label") -> getString(messages.lang().locale, "GeneralMessages.print"), Symbol("icon") -> "fa fa-print", Symbol("id") -> "print_button", Symbol("class") -> buttonStyleAction(), Symbol("tooltip") -> tooltip())
          )

      )),format.raw("""
""")))}()),format.raw("""

"""))
      }
    }
  }

  // Positional entry point that passes the request and messages explicitly and returns exactly
  // what apply renders.
  def render(paymentId:Integer,user:User,inEditMode:Boolean,request:JavaRequest,messages:JavaMessages): play.twirl.api.HtmlFormat.Appendable = apply(paymentId,user,inEditMode)(request,messages)

  // Curried form of apply: the three page arguments first, then request and messages.
  def f:((Integer,User,Boolean) => (JavaRequest,JavaMessages) => play.twirl.api.HtmlFormat.Appendable) = (paymentId,user,inEditMode) => (request,messages) => apply(paymentId,user,inEditMode)(request,messages)

  // Returns this object typed as its own singleton type.
  def ref: this.type = this

}
