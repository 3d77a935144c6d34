/*
 * Renders the form for fetching a file by hand. It posts to Fetched.fetchFile with a CSRF token,
 * and the form's global errors are listed above the fields. The bank choices come from
 * GeneralUtils.getReadyBanks for the logged-in user name, and the fetch modes from
 * Fetched.getFetchModes. The two date fields are bound with the messages' language. The abort link
 * leads back to Fetched.index.
 */
package views.html.orders

import controllers.{Fetched, routes}
import controllers.util.GeneralUtils
import de.businesslogics.banking.api.BankingApiMessages.getString
import models.FetchFileForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, helper, main, submitbutton}
import views.html.forms.{datepicker, select, text}
import views.html.helper.FieldConstructor

/**
 * The manual fetch: the fields of FetchFileForm (the bank among the user's ready bank accesses,
 * the order or file type, new files or a date range with its dates), posted to Fetched.fetchFile.
 */
object fetchfile extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template3[Form[FetchFileForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The form is rendered as it is passed in, so any values and errors it holds appear in the
   * fields.
   */
  def apply(form: Form[FetchFileForm])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Every field helper below (select, text, datepicker) takes this constructor implicitly.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def locale = messages.lang.locale
    // Read from the request's USERNAME attribute and passed, together with two false flags, to
    // getReadyBanks to fill the bank list.
    def username: String = request.attrs.get(play.mvc.Security.USERNAME)
    _display_ {
      Seq[Any](format.raw("""
"""),_display_(main(getString(locale, "GeneralMessages.fetchFile"), null, Menu.Fetched, "orders/fetch-file") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.form(routes.Fetched.fetchFile(), Symbol("id") -> "fetchfile_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(select(form("bankId"), GeneralUtils.getReadyBanks(username, false, false), Symbol("_label") -> getString(locale, "GeneralMessages.bank"))),format.raw("""
        """),_display_(text(form("orderOrFileType"), Symbol("_label") -> getString(locale, "GeneralMessages.orderType"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(select(form("fromToFetch"), Fetched.getFetchModes(messages), Symbol("_label") -> getString(locale, "GeneralMessages.fetchStrategy"))),format.raw("""
        """),_display_(datepicker(form("fromDate", messages.lang), null, null, true, Symbol("_label") -> getString(locale, "GeneralMessages.from"))),format.raw("""
        """),_display_(datepicker(form("toDate", messages.lang), null, null, true, Symbol("_label") -> getString(locale, "GeneralMessages.to"))),format.raw("""
        """),_display_(submitbutton("fetchfile_submit", getString(locale, "GeneralMessages.fetchFile"))),format.raw("""
        <a href=""""),_display_(routes.Fetched.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(messages.at("general.abort")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Does the same as apply, with the request and the messages as ordinary trailing arguments, as
   * Template3 declares.
   */
  def render(form:Form[FetchFileForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  /**
   * Returns apply as a curried function value: first the form, then the request and the messages.
   */
  def f:((Form[FetchFileForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  /**
   * Returns this object itself.
   */
  def ref: this.type = this

}
