/*
 * Renders the settings page for creating or editing a login message. It builds a form posted to
 * the LoginMessages update route, with start and end date pickers, a mandatory message text area,
 * and one extra text area for each language from getLanguages. The card header depends on whether
 * id is null. apply does the rendering, and render and f expose the same call in other shapes.
 */
package views.html.settings

import controllers.Logins.getLanguages
import controllers.routes

import java.util.Locale
import models.preferences.LoginMessageForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.html._
import views.html.forms._

object loginMessage extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Integer,Form[LoginMessageForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A null id selects the create header. The form still posts to update(id) with that same id, so
   * a null id is passed to the route.
   */
  def apply/*1.2*/(
    id: Integer,
    form: Form[LoginMessageForm]
  )(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        import views.html.helper.CSRF

/**
 * The implicit field constructor from views.Utils.getFormFieldConstructor(false) is picked up by
 * the datepicker and area helpers below. header is evaluated where cardheaderinfo uses it.
 */
implicit def /*20.2*/implicitFieldConstructor/*20.26*/ = {{ views.Utils.getFormFieldConstructor(false) }};def /*16.2*/header/*16.8*/ = {{
  // For example, a null id yields the text for "loginMessages.createHeader", and an id of 5 yields
  // "loginMessages.editHeader".
  if (id == null) messages.at("loginMessages.createHeader") else messages.at("loginMessages.editHeader")
}};
Seq[Any](format.raw/*1.31*/("""
"""),format.raw/*13.2*/("""

"""),format.raw/*18.2*/("""

"""),_display_(/*22.2*/main(play.api.i18n.Messages("loginMessages.title.edit")(messages), play.api.i18n.Messages("loginMessages.lead.edit")(messages), views.Menu.LoginMessages)/*22.173*/ {_display_(Seq[Any](format.raw/*22.175*/("""

    """),_display_(helper.form(routes.LoginMessages.update(id))/*24.39*/ {_display_(Seq[Any](format.raw/*24.41*/("""
        """),_display_(CSRF.formField(/*25.26*/request.asScala)),format.raw/*25.33*/("""
        """),_display_(free()/*26.14*/ {_display_(Seq[Any](format.raw/*26.16*/("""
            """),format.raw/*27.13*/("""<div class="card">
                """),_display_(cardheaderinfo(header, null)),format.raw/*28.59*/("""
                """),format.raw/*29.17*/("""<div class="card-body">
                    """),_display_(views.html.forms.mandatoryDescription()),format.raw/*30.54*/("""

                    """),_display_(datepicker(form("startDate", messages.lang), null, null, true, '_label -> messages.at("loginMessages.startDateLabel"))),format.raw/*32.171*/("""
                    """),_display_(datepicker(form("endDate", messages.lang), null, null, true, '_label -> messages.at("loginMessages.endDateLabel"))),format.raw/*33.169*/("""

                    """),_display_(area(form("message"), '_label -> messages.at("loginMessages.message"), '_class -> "mandatory", 'rows -> "12")),format.raw/*35.175*/("""
                    """),_display_(for(l <- getLanguages) yield /*36.57*/ {_display_(Seq[Any](format.raw/*36.59*/("""
                        """),_display_(area(form(s"messages[${l._1}]"), '_label -> messages.at("loginMessages.localMessage", Locale.of(l._1).getDisplayLanguage(messages.lang.toLocale)))),format.raw/*37.268*/("""
                    """)))}),format.raw/*38.22*/("""
                """),format.raw/*39.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("edit_account_submit", play.api.i18n.Messages("general.submit")(messages))),format.raw/*42.122*/("""
                    """),format.raw/*43.21*/("""<a href=""""),_display_(routes.LoginMessages.index),format.raw/*43.71*/("""" class="btn btn-secondary" role="button">"""),_display_(play.api.i18n.Messages("general.abort")(messages)),format.raw/*43.120*/("""</a>
                </div>
        """)))}),format.raw/*45.10*/("""
    """)))}),format.raw/*46.6*/("""
""")))}))
      }
    }
  }

  // Takes all four arguments in one list, as the Template4 signature needs, and forwards them to
  // the curried apply.
  def render(id:Integer,form:Form[LoginMessageForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(id,form)(request,messages)

  // Returns apply as a curried function value, so callers can supply the id and form first and the
  // request and messages later.
  def f:((Integer,Form[LoginMessageForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (id,form) => (request,messages) => apply(id,form)(request,messages)

  def ref: this.type = this

}
