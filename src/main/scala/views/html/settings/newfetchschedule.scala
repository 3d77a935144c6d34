/*
 * Renders the page for creating a new fetch schedule: the main layout with localized title and
 * lead text, breadcrumbs back to the schedule index, a modal whose prompt is localized for the
 * request's locale, and a CSRF-protected form that posts to newScheduler and embeds the shared
 * schedule form fields. apply does the rendering, and render and f only forward to it.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.SchedulerForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.html.{breadcrumbs, btfmodal, helper, main}

object newfetchschedule extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[SchedulerForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

def apply/*6.2*/(form: Form[models.SchedulerForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Declared implicit so that helper calls in this scope needing a field constructor use this one.
 */
implicit def implicitField = views.Utils.getFormFieldConstructor(false)

// The pieces are concatenated in order; the last breadcrumb gets null instead of a link list.
Seq[Any](format.raw/*6.86*/("""

"""),format.raw/*8.1*/("""

"""),_display_(/*10.2*/main(play.api.i18n.Messages("fetchschedule.new"), play.api.i18n.Messages("fetchschedule.new.lead"), Menu.FetchSchedule, "settings/fetch-schedule")/*10.157*/ {_display_(Seq[Any](format.raw/*10.159*/("""
    """),_display_(/*11.6*/breadcrumbs("fetchschedule.title" -> List('link -> routes.FetchSchedule.index()), "fetchschedule.new" -> null)),format.raw/*11.146*/("""

    """),_display_(/*13.6*/btfmodal(BankingApiMessages.getString(messages.lang().locale, "Btf.enter"), "fetchordertype_btf_modal", false, false)),format.raw/*13.113*/("""

    """),_display_(/*15.6*/helper/*15.12*/.form(routes.FetchSchedule.newScheduler())/*15.55*/ {_display_(Seq[Any](format.raw/*15.57*/("""
        """),_display_(/*16.10*/helper/*16.16*/.CSRF.formField),format.raw/*16.31*/("""
        """),_display_(/*17.10*/fetchscheduleform(form, null, true)),format.raw/*17.45*/("""
    """)))}),format.raw/*18.6*/("""
""")))}))
      }
    }
  }

  // Takes every argument in one list, as the Template3 interface requires.
  def render(form:Form[models.SchedulerForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried form of apply, taking the form first and then the request and messages.
  def f:((Form[models.SchedulerForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
