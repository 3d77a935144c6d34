/*
 * Renders a modal dialog with a filter form for automatic export files, posting to the given Call
 * and protected by a CSRF field. Inside the modal come the form's global errors, a select of
 * automatic exports, a file name comparison field and a creation date comparison field, followed
 * by submit, abort and reset buttons. A script is attached with the modal id and the form's error
 * state. render and f give the same output as apply through other call shapes.
 */
package views.html.cm

import controllers.AutomaticExports
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import models.cm.AutomaticExportFileFilterForm
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format}
import views.html.forms.{comparedates, comparetexts, select}
import views.html.helper.FieldConstructor
import views.html.{globalErrors, helper, javascript, modal, submitbutton}

/**
 * The eight type arguments before the output type are apply's five explicit parameters followed by
 * its three implicit ones, in the same order.
 */
object autexportfilesfiltermodal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Call,String,String,User,Form[AutomaticExportFileFilterForm],Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**@param action The call of the form. id The ID of the Modal
   * @param form The corresponding form
   */
  def apply/*1.2*/(action: Call, id: String, title: String, user: User, form: Form[AutomaticExportFileFilterForm])(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the literal markup and each rendered piece, in sequence, into one HTML value. The
    // script receives has-errors as "true" or "false" from form.hasErrors.
    _display_ {
      // Reads the value stored under Security.USERNAME in the request attributes. It is passed
      // with true to AutomaticExports.getAutomaticExports to build the select's options.
      def username(request: Http.Request) = request.attrs.get(Security.USERNAME);

      {_display_(Seq[Any](format.raw/*8.2*/("""
"""),format.raw/*10.1*/("""

"""),_display_(javascript("cm/autExportFilesfiltermodal.js", "autExportFilesfiltermodal_js")("id" -> id, "has-errors" -> form.hasErrors.toString)),format.raw/*11.135*/("""

"""),_display_(helper.form(action)/*13.10*/ {_display_(Seq[Any](format.raw/*13.12*/("""
    """),_display_(helper/*14.6*/.CSRF.formField/*14.22*/(javaRequestHeader2ScalaRequestHeader(request))),format.raw/*14.53*/("""
    """),_display_(modal(title, 'id -> id)/*15.42*/ {_display_(Seq[Any](format.raw/*15.44*/("""
        """),_display_(globalErrors(form.globalErrors)),format.raw/*16.54*/("""

        """),_display_(select(field = form("automaticExport"),
            options = AutomaticExports.getAutomaticExports(username(request), true),
            Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.automaticExport"))),format.raw/*19.18*/("""

        """),_display_(comparetexts(form, "fileName", 'maxlength -> 255,
            Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileName"))),format.raw/*21.14*/("""

        """),_display_(comparedates(form, "date", null, null, admin = true,
            Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creationTime"))),format.raw/*23.14*/("""
    """)))}/*24.6*/ {_display_(Seq[Any](format.raw/*24.8*/("""
        """),_display_(submitbutton("apply_filter", Messages("general.submit"), Symbol("icon") -> "fa-filter")),format.raw/*25.78*/("""
        """),format.raw/*26.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*26.84*/("""</button>
        <button id="filter_reset_button" type="button" class="btn btn-secondary">
        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*28.9*/("""
        """),format.raw/*29.9*/("""</button>

    """)))}),format.raw/*31.6*/("""
""")))}),format.raw/*32.2*/("""
""")))}
    }
  }

  /**
   * Takes all eight values as plain parameters and hands the last three to apply as its implicit
   * list, so the output matches apply.
   */
  def render(action:Call,id:String,title:String,user:User,form:Form[AutomaticExportFileFilterForm],request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form)(request,messages,fieldConstructor)

  /**
   * Returns a curried function: the five form arguments first, then request, messages and field
   * constructor, which ends in a call to apply.
   */
  def f:((Call,String,String,User,Form[AutomaticExportFileFilterForm]) => (Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form) => (request,messages,fieldConstructor) => apply(action,id,title,user,form)(request,messages,fieldConstructor)

  /**
   * Returns this same singleton, typed as its own singleton type.
   */
  def ref: this.type = this

}
