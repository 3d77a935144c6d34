/*
 * Renders the page for editing one fetch schedule as HTML inside the shared main layout. The page
 * has breadcrumbs, an action bar with edit, delete and fetch buttons, and separate CSRF-protected
 * forms for fetching, deleting and updating the schedule identified by id. The inEditMode flag
 * drives what the page shows: it hides the edit button, and it disables the fetch button and gives
 * it a tooltip. The schedule fields themselves come from fetchscheduleform, wrapped in the update
 * form.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import java.lang.Boolean
import models.SchedulerForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.{Request => PlayRequest}
import views.html._
import views.Utils
import views.Menu

/**
 * The five type parameters are the three page arguments, the request and the messages, then the
 * HTML result type; the Template5 signature is what lets render and f below take all five at once.
 */
object editfetchschedule extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[SchedulerForm],Integer,Boolean,PlayRequest,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The same id builds every route on the page (editMode, fetchSchedule, deleteSchedule, update).
   * The messages' locale is passed to BankingApiMessages for the shared edit and delete labels.
   */
  def apply(form: Form[SchedulerForm], id: Integer, inEditMode: Boolean)(implicit request: PlayRequest, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // the fetch button is shown disabled while the schedule is being edited
        def buttonStyle: String = {
          // For example, in edit mode the class string is "btn btn-secondary disabled"; otherwise
          // the trailing "disabled" class is left off.
          if (inEditMode) {
            "btn btn-secondary disabled"
          } else {
            "btn btn-secondary"
          }
        }

        def tooltip: String = {
          // Outside edit mode the tooltip is an empty string, so the fetch button gets no
          // explanatory text.
          if (inEditMode) {
            Messages("bank.error.noActionWhileEditing")
          } else {
            ""
          }
        }

        // Declared implicit so that helper calls in this body needing a FieldConstructor pick up
        // the one Utils builds.
        implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

        // The delete button's 'modal value must match the id given to the modal inside the delete
        // form, or the modal's submit button would not be linked to that button. The else branch
        // of the edit-button condition yields null, which renders no output.
        Seq[Any](format.raw("""
    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """),_display_(main(Messages("fetchschedule.edit"), Messages("fetchschedule.edit.lead"), Menu.FetchSchedule, "settings/fetch-schedule")/*10.36*/ {_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs(("fetchschedule.title" -> List('link -> routes.FetchSchedule.index)), ("fetchschedule.edit" -> null))),format.raw("""

        """),_display_(navbar('id -> "schedule_action_menu", 'class -> "bl-action-menu")/*14.14*/ {_display_(Seq[Any](format.raw("""
            """),_display_(if (!inEditMode)/*15.34*/ {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.FetchSchedule.editMode(id))),format.raw("""
            """)))} else {null}),format.raw("""

            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete-schedule-modal", 'class ->"btn-danger btn-secondary")),format.raw("""

            """),_display_(navbarbutton(Messages("fetchschedule.fetch"), "fa fa-play", 'id -> "fetch_button", 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("""

        """)))}()),format.raw("""

        """),_display_(helper.form(routes.FetchSchedule.fetchSchedule(id), 'id -> "fetch-schedule-form")/*22.76*/ {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
        """)))}),format.raw("""

        """),_display_(helper.form(routes.FetchSchedule.deleteSchedule(id), 'id -> "delete-schedule-form")/*25.78*/ {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(modal("fetchschedule.delete.title", 'id -> "delete-schedule-modal")/*26.71*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="delete_question">
                """),_display_(Messages("fetchschedule.delete.label", 1)),format.raw("""
                """),format.raw("""</p>
            """)))}/*28.14*/ {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("delete_schedule_submit", BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""

        """),_display_(btfmodal(BankingApiMessages.getString(messages.lang.locale,"Btf.enter"), "fetchordertype_btf_modal", false, false)),format.raw("""

        """),_display_(helper.form(routes.FetchSchedule.update(id))/*35.42*/ {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(fetchscheduleform(form, id, inEditMode)),format.raw("""
        """)))}),format.raw("""
    """)))}))
      }
    }
  }

  /**
   * Takes the request and messages as plain arguments and passes them on to apply.
   */
  def render(form:Form[SchedulerForm],id:Integer,inEditMode:Boolean,request:PlayRequest,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,id,inEditMode)(request,messages)

  /**
   * Gives the page arguments first and the request and messages second, then calls apply.
   */
  def f:((Form[SchedulerForm],Integer,Boolean) => (PlayRequest,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,id,inEditMode) => (request,messages) => apply(form,id,inEditMode)(request,messages)

  /**
   * Returns this same singleton object.
   */
  def ref: this.type = this

}
