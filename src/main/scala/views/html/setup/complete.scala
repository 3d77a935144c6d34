/*
 * Renders the closing setup page inside the main layout, with the mobile TAN status turned off: a
 * success-styled card with a title, a text and a button that links to routes.Logins.index(). The
 * object is a Twirl template. apply builds the HTML from the implicit request and messages, while
 * render and f only forward to apply so Play's generic Template2 interface can call it.
 */
package views.html.setup

import controllers.routes
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.main

/**
 * Template2 fixes the two parameters, Request and Messages, that render and f must accept.
 */
object complete extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The end of the setup: the program is ready, the button leads to the login page (which asks for
   * the license and the first user while there is none).
   */
  def apply/*1.2*/(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
Seq[Any](format.raw/*1.49*/("""
"""),_display_(/*3.2*/main(messages.at("setup.title"), messages.at("setup.complete.lead"), showMobileTANstatus = false)/*3.94*/ {_display_(Seq[Any](format.raw/*3.96*/("""
    <div class="card mb-3 border-success">
        <div class="card-header bg-success text-white">
            <h4 class="card-title">"""),_display_(/*6.37*/messages/*6.45*/.at("setup.complete.title")),format.raw/*6.72*/("""</h4>
        </div>
        <div class="card-body">
            <p class="card-text">"""),_display_(/*9.35*/messages/*9.43*/.at("setup.complete.text")),format.raw/*9.69*/("""</p>
        </div>
        <div class="card-footer">
            <a class="btn btn-primary" role="button" id="setup_complete_login" href=""""),_display_(/*12.86*/routes/*12.92*/.Logins.index()),format.raw/*12.107*/("""">
                <span class="fa fa-right-to-bracket bl-button-icon" aria-hidden="true"></span> """),_display_(/*13.97*/messages/*13.105*/.at("setup.complete.login")),format.raw/*13.132*/("""
            </a>
        </div>
    </div>
""")))}),format.raw/*17.2*/("""
"""))
      }
    }
  }

  // Takes both implicits as plain arguments.
  def render(request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(request,messages)

  def f:((Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (request,messages) => apply(request,messages)

  def ref: this.type = this

}
