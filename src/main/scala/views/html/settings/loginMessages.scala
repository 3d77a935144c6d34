/*
 * Renders the login-message admin page: a shared main layout holding a toolbar that links to
 * message creation, then a Bootstrap accordion with one item per message. Each item's header shows
 * the message id and, depending on which of its start and end dates are set, one date line. Its
 * body holds edit and delete buttons and the message text in the request's language. apply does
 * all rendering, and render and f only forward to it, so output depends solely on the arguments
 * passed.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.database.vo.LoginMessage
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import views.Menu
import views.html._

/**
 * The Template3 type fixes the argument order as list, request, messages. HtmlFormat escapes plain
 * strings shown through _display_ but inserts Html values unchanged.
 */
object loginMessages extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[java.util.List[LoginMessage],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

/**
 * Every element id embeds m.getId. The header button targets "#panelsStayOpen-<id>", which must
 * match the body div's id for the collapse toggle to work. The three date conditions exclude each
 * other. With only a start date, the startDate text is shown with that day at midnight in the JVM
 * default zone. With both dates, bothDates gets start then end. With neither date, no date line
 * appears. An empty list yields an empty accordion div. The message text is wrapped in Html, so
 * any markup it contains reaches the page unescaped.
 */
def apply/*1.2*/(list: java.util.List[LoginMessage])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the literal and dynamic fragments into one Appendable in source order. The `else
    // {null}` branches display as nothing.
    _display_ {
      {Seq[Any](format.raw/*1.97*/("""

"""),_display_(/*3.2*/main(Messages("loginMessages.title"), Messages("loginMessages.lead"), Menu.LoginMessages)/*3.122*/ {_display_(Seq[Any](format.raw/*3.124*/("""

    """),_display_(/*5.6*/navbar('id -> "newLoginMessage", 'class -> "bl-action-menu")/*5.70*/ {_display_(Seq[Any](format.raw/*5.72*/("""
        """),_display_(/*6.10*/navbarbutton(Messages("loginMessages.create"), "fa fa-message", 'link -> routes.LoginMessages.create)),format.raw/*6.112*/("""
    """)))}()),format.raw/*7.6*/("""

    """),format.raw/*9.5*/("""<div class="accordion">
        """),_display_(/*10.10*/for( m <- list) yield /*10.25*/{_display_(Seq[Any](format.raw/*10.26*/("""
            """),format.raw/*11.13*/("""<div class="accordion-item" id="accordionLM"""),_display_(/*11.58*/m/*11.59*/.getId),format.raw/*11.65*/("""">
                <h2 class="accordion-header">
                    <button class="accordion-button" type="button" data-bs-toggle="collapse" data-bs-target="#panelsStayOpen-"""),_display_(/*13.130*/m/*13.131*/.getId),format.raw/*13.137*/("""" aria-expanded="true" aria-controls="panelsStayOpen-collapseOne">
                    """),_display_(/*14.22*/Messages("loginMessages.describe", m.getId)),format.raw/*14.65*/("""
                        """),_display_(/*15.26*/if(m.getStartDate != null && m.getEndDate == null)/*15.76*/{_display_(Seq[Any](format.raw/*15.77*/("""
                            """),_display_(/*16.30*/Messages("loginMessages.startDate", java.util.Date.from(
                                m.getStartDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant)
                            )),format.raw/*18.30*/("""
                        """)))} else {null} ),format.raw/*19.26*/("""
                        """),_display_(/*20.26*/if(m.getEndDate != null && m.getStartDate == null)/*20.76*/{_display_(Seq[Any](format.raw/*20.77*/("""
                            """),_display_(/*21.30*/Messages("loginMessages.endDate", java.util.Date.from(
                                m.getEndDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant)
                            )),format.raw/*23.30*/("""
                        """)))} else {null} ),format.raw/*24.26*/("""
                        """),_display_(/*25.26*/if(m.getStartDate != null && m.getEndDate != null)/*25.76*/{_display_(Seq[Any](format.raw/*25.77*/("""
                            """),_display_(/*26.30*/Messages("loginMessages.bothDates",
                                java.util.Date.from(m.getStartDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant),
                                java.util.Date.from(m.getEndDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant)
                            )),format.raw/*29.30*/("""
                        """)))} else {null} ),format.raw/*30.26*/("""
                    """),format.raw/*31.21*/("""</button>
                </h2>
                <div id="panelsStayOpen-"""),_display_(/*33.42*/m/*33.43*/.getId),format.raw/*33.49*/("""" class="accordion-collapse collapse show">
                    """),_display_(/*34.22*/navbar('id -> ("edit" + m.getId), 'class -> "bl-action-menu")/*34.84*/ {_display_(Seq[Any](format.raw/*34.86*/("""
                        """),_display_(/*35.26*/navbarbutton(Messages("loginMessages.edit"), "fa fa-message", 'link -> routes.LoginMessages.edit(m.getId))),format.raw/*35.137*/("""
                        """),_display_(/*36.26*/navbarbutton(Messages("loginMessages.delete"), "fa fa-remove", 'link -> routes.LoginMessages.delete(m.getId), 'class -> "btn-danger")),format.raw/*36.145*/("""
                    """)))}()),format.raw/*37.22*/("""
                    """),format.raw/*38.21*/("""<div class="accordion-body">
                        <div class="alert alert-info" role="alert" id="LM"""),_display_(/*39.76*/m/*39.77*/.getId),format.raw/*39.83*/("""">
                        """),_display_(/*40.26*/Html(m.getLocalizedMessage(messages.lang().toLocale()))),format.raw/*40.81*/("""
                        """),format.raw/*41.25*/("""</div>
                    </div>
                </div>
            </div>
        """)))}),format.raw/*45.10*/("""
    """),format.raw/*46.5*/("""</div>
""")))}),format.raw/*47.2*/("""
"""))}
  }
  }

  // Takes all three values in one parameter list, in the Template3 order, and passes the last two
  // as apply's implicit arguments.
  def render(list:java.util.List[LoginMessage],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list)(request,messages)

  // Curried form that lets callers supply the list first and the request and messages later.
  def f:((java.util.List[LoginMessage]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list) => (request,messages) => apply(list)(request,messages)

  // Returns this same object, typed as its singleton type.
  def ref: this.type = this

}
