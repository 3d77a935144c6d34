/*
 * Renders a confirmation modal inside a form whose action is routes.Recipients.updateVopNames for
 * the given recipient, so the recipient is identified by the URL rather than by a field. The modal
 * body shows a localized description and the original and proposed names side by side in read-only
 * fields, and its footer offers a submit button and a cancel button. Most texts come from
 * BankingApiMessages for the locale of the given messages, while the cancel label uses Messages.
 */
package views.html

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format}

object updateVopRecipientModal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Integer,String,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

      /**
       * Only recipientId affects what is submitted; originalName and proposedName are shown for
       * comparison and are HTML-escaped by _display_, so quotes in a name cannot break out of the
       * value attribute.
       */
      def apply(recipientId: Integer, originalName: String, proposedName: String)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
        _display_ {
// The two read-only inputs carry no name attribute, so browsers leave them out of the submitted
// form, and each label's for attribute matches its input's id. The cancel button is type button
// with data-bs-dismiss, so it closes the Bootstrap modal without submitting.
Seq[Any](format.raw("""
"""),_display_(helper.form(action = routes.Recipients.updateVopNames(recipientId)) {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal(title = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopResult.apply"), 'id -> "updateVopRecipientModal_modal") {_display_(Seq[Any](format.raw("""

        """),format.raw("""<p>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopResult.apply.description")),format.raw("""</p>

        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>
                        <label for="determineIban_modal_accountnumber">
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopName.original")),format.raw("""
                        """),format.raw("""</label>
                    </td>
                    <td>
                        <input type="text" id="determineIban_modal_accountnumber" class="form-control" readonly value=""""),_display_(originalName),format.raw("""">
                    </td>
                </tr>
                <tr>
                    <td>
                        <label for="determineIban_modal_bankCode">
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopName")),format.raw("""
                        """),format.raw("""</label>
                    </td>
                    <td>
                        <input type="text" id="determineIban_modal_bankCode" class="form-control" readonly value=""""),_display_(proposedName),format.raw("""">
                    </td>
                </tr>
            </tbody>
        </table>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("determineIban_modal_apply", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopResult.apply"), 'icon -> "fa-address-book")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }

    // Positional variant of apply that takes all five arguments in one list; f offers the same
    // call curried like apply.
    def render(recipientId:Integer,originalName:String,proposedName:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(recipientId,originalName,proposedName)(request,messages)

    def f:((Integer,String,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (recipientId,originalName,proposedName) => (request,messages) => apply(recipientId,originalName,proposedName)(request,messages)

    def ref: this.type = this

}
