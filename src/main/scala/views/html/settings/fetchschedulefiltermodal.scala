/*
 * Builds the HTML for a filter dialog: a form posting to the given call, holding a CSRF token and
 * a modal with bank, type and interval selects, a text comparison for "fetcher", a date comparison
 * for "date", and a footer with submit, abort and reset buttons. The apply method does all the
 * rendering, while render and f only pass their arguments through to it.
 */
package views.html.settings

import _root_.controllers.FetchSchedule
import _root_.controllers.util.GeneralUtils
import _root_.models.FetchScheduleFilterForm
import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import views.html.{globalErrors, helper, javascript, modal, submitbutton}
import views.html.forms.{comparedates, comparetexts, select}
import views.html.helper.{CSRF, FieldConstructor}

/**
 * Implements Template8, so the eight type parameters before the result type match the five
 * explicit and three implicit parameters of apply, in that order.
 */
object fetchschedulefiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Call,String,String,de.businesslogics.banking.database.vo.User,Form[FetchScheduleFilterForm],play.mvc.Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The implicit request has two uses: it supplies the CSRF token, and it supplies the USERNAME
   * attribute that chooses which banks the bank select lists.
   */
  def apply/*1.2*/(action: Call, id: String, title: String, user: de.businesslogics.banking.database.vo.User, form: Form[FetchScheduleFilterForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // The markup pieces and rendered helper fragments are gathered into one HTML result.
    _display_ {
      {


// The script include comes first and gets the modal id and "true" or "false" from form.hasErrors.
// The modal sits inside helper.form, so the footer's submit button submits this form. The abort
// button closes the modal through data-bs-dismiss and submits nothing. The reset button has no
// handler in this markup and is reached only through its id.
Seq[Any](format.raw/*1.252*/("""
"""),format.raw/*5.1*/("""

"""),_display_(/*7.2*/javascript("settings/fetchschedulefiltermodal.js", "fetchschedulefiltermodal_js")("id" -> id, "has-errors" -> String.valueOf(form.hasErrors))),format.raw/*7.148*/("""

"""),_display_(/*9.2*/helper/*9.8*/.form(action)/*9.21*/ {_display_(Seq[Any](format.raw/*9.23*/("""
    """),_display_(/*10.6*/CSRF/*10.10*/.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw/*10.29*/("""
    """),_display_(/*11.6*/modal(title, 'id -> id)/*11.29*/ {_display_(Seq[Any](format.raw/*11.31*/("""
        """),_display_(/*12.10*/globalErrors(form.globalErrors)),format.raw/*12.41*/("""
        """),_display_(/*13.10*/Messages("fetchschedule.filter.info2")),format.raw/*13.48*/("""
        """),_display_(/*14.10*/select(form("bank"), GeneralUtils.getBanks(request.attrs.get(play.mvc.Security.USERNAME), true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"))),format.raw/*14.219*/("""
        """),_display_(/*15.10*/select(form("type"),FetchSchedule.getSchedulers(messages, true), '_label -> Messages("fetchschedule.fetchType"))),format.raw/*15.125*/("""
        """),_display_(/*16.10*/select(form("interval"),FetchSchedule.getIntervals(messages, true), '_label -> Messages("fetchschedule.fetchInterval"))),format.raw/*16.130*/("""
        """),_display_(/*17.10*/comparetexts(form, "fetcher", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.user"))),format.raw/*17.125*/("""
        """),_display_(/*18.10*/comparedates(form, "date", null, null, true, '_label -> Messages("fetchschedule.lastFetch"))),format.raw/*18.101*/("""
    """)))}/*19.7*/ {_display_(Seq[Any](format.raw/*19.9*/("""
        """),_display_(/*20.10*/submitbutton("apply_filter", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*20.88*/("""
        """),format.raw/*21.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*21.83*/Messages("general.abort")),format.raw/*21.108*/("""</button>
        <button id="fetchschedule_filter_reset_button" type="button" class="btn btn-secondary">
        """),_display_(/*23.10*/BankingApiMessages/*23.28*/.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*23.85*/("""
        """),format.raw/*24.9*/("""</button>

    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all eight arguments explicitly and passes them to apply's two parameter lists.
  def render(action:Call,id:String,title:String,user:de.businesslogics.banking.database.vo.User,form:Form[FetchScheduleFilterForm],request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form)(request,messages,fieldConstructor)

  // Offers apply as a curried function value: the five form arguments first, then the request,
  // messages and field constructor.
  def f:((Call,String,String,de.businesslogics.banking.database.vo.User,Form[FetchScheduleFilterForm]) => (play.mvc.Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form) => (request,messages,fieldConstructor) => apply(action,id,title,user,form)(request,messages,fieldConstructor)

  // Returns this singleton object itself.
  def ref: this.type = this

}
