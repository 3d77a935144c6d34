/*
 * Renders an HTML form inside a modal dialog for filtering a log list by type, acting user, date
 * range and account. The caller supplies the bound form and the submit target, plus the request,
 * messages and field constructor as implicits; render and f offer the same call in other shapes.
 * The logged-in username from the request decides which types, users and accounts the selects
 * offer. The form emits a CSRF field before the modal body, and the modal footer holds submit,
 * abort and reset buttons.
 */
package views.html.settings

import models.LogFilterForm
import play.data.Form
import controllers.Logs
import play.mvc.Security
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.{helper, javascript, modal, submitbutton}
import views.html.forms.{comparedates, select}

/**
 * Template5 fixes the five parameters that render takes, and HtmlFormat escapes the dynamic values
 * it appends.
 */
object logfiltermodal extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[LogFilterForm], play.api.mvc.Call, play.mvc.Http.Request, play.i18n.Messages, views.html.helper.FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {

  /**
 * this generates a modal
 *
 * @param form the filled log filter form
 * @param action the save action
 * @param request the current request
 * @param messages the messages for the current language
 * @param fieldConstructor the field constructor
 *
 */
  def apply/*13.2*/(form: Form[LogFilterForm], action: play.api.mvc.Call)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of fragments below into one Appendable, so fragment order is
    // output order.
    _display_ {
      {
// name of the logged-in user, taken from the request attributes
def username = request.attrs.get(Security.USERNAME)

// The script gets form.hasErrors as the string "true" or "false", so a bound form with errors
// renders with has-errors set to "true". username is a def, so the request attribute is read again
// by each of the three option lookups. Two labels come from Messages, and the actor, timestamp,
// account and reset texts come from a separate lookup keyed by the request locale.
Seq[Any](format.raw/*13.154*/("""
"""),format.raw/*15.1*/("""

"""),_display_(javascript("settings/logfiltermodal.js",  "logfiltermodal_js")("has-errors" -> form.hasErrors.toString)),format.raw/*17.69*/("""

"""),_display_(helper.form(action)/*19.5*/ {_display_(Seq[Any](format.raw/*19.7*/("""
    """),_display_(helper.CSRF.formField),format.raw/*20.6*/("""
    """),_display_(modal("logs.filter", 'id -> "log_filter_modal")/*21.71*/ {_display_(Seq[Any](format.raw/*21.73*/("""
        """),format.raw/*22.9*/("""<p>
        """),_display_(Messages("logs.filter.description")),format.raw/*23.33*/("""
        """),format.raw/*24.9*/("""</p>

        """),_display_(select(
            field = form("type"),
            options = Logs.getTypesForFilter(username),
            '_label -> Messages("logs.filter.type")
        )),format.raw/*29.10*/("""

        """),_display_(select(
            field = form("filterUser"),
            options = Logs.getUsersForFilter(username),
            '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.logs.actor")
        )),format.raw/*34.10*/("""

        """),_display_(comparedates(form, "date", null, null, true,
            '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.logs.timestamp")
        )),format.raw/*37.10*/("""

        """),_display_(select(
            field = form("account"),
            options = models.payments.PaymentUtils.getAccountsSeq(username, null, null, true, true),
            '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account")
        )),format.raw/*42.10*/("""
    """)))}/*43.7*/{_display_(Seq[Any](format.raw/*43.8*/("""
        """),_display_(submitbutton("log_filter_submit", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*44.95*/("""
        """),format.raw/*45.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*45.84*/("""</button>
        <button type="button" class="btn btn-secondary" id="log_filter_reset_button">
        """),_display_(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw/*47.10*/("""
        """),format.raw/*48.9*/("""</button>
    """)))}),format.raw/*49.6*/("""
""")))}),format.raw/*50.2*/("""
"""))
      }
    }
  }

  // render takes all five arguments flat and passes the last three explicitly to apply's implicit
  // list.
  def render(form:Form[LogFilterForm],action:play.api.mvc.Call,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,action)(request,messages,fieldConstructor)

  // f is the curried form: first the form and target, then request, messages and field
  // constructor.
  def f:((Form[LogFilterForm],play.api.mvc.Call) => (play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,action) => (request,messages,fieldConstructor) => apply(form,action)(request,messages,fieldConstructor)

  // ref returns this singleton itself.
  def ref: this.type = this
}
