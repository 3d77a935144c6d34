/*
 * Renders a warning card that tells how many database update statements are still pending, with a
 * button link to routes.Setup.databaseUpdateCheck. The count comes from the shared
 * Setup.DB_UPDATE_RUNNER. The link is a plain GET, so unlike the setup forms this page needs no
 * CSRF field.
 */
package views.html.setup

import controllers.Setup
import controllers.routes
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.main

object dbUpdate extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Tells that the schema of the database is older than the program and how many update
   * statements are still to run. The button asks Setup.databaseUpdateCheck again, which leads on to
   * the setup as soon as nothing is left to do.
   */
  def apply/*1.2*/(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Reads Setup.DB_UPDATE_RUNNER anew on each call and gives 0 when it is null; otherwise it gives
 * the size of its getUpdatesToDo list.
 */
def /*3.2*/updatesToDo/*3.13*/: Int = {{ if (Setup.DB_UPDATE_RUNNER == null) 0 else Setup.DB_UPDATE_RUNNER.getUpdatesToDo.size }}
// Integer.valueOf boxes the count, since the Java Messages.at takes its arguments as Object
// varargs.
Seq[Any](format.raw/*1.49*/("""
"""),_display_(/*5.2*/main(messages.at("setup.title"), messages.at("setup.dbupdate.lead"), showMobileTANstatus = false)/*5.94*/ {_display_(Seq[Any](format.raw/*5.96*/("""
    <div class="card mb-3 border-warning">
        <div class="card-header bg-warning">
            <h4 class="card-title">"""),_display_(/*8.37*/messages/*8.45*/.at("setup.dbupdate.title")),format.raw/*8.72*/("""</h4>
        </div>
        <div class="card-body">
            <p class="card-text">"""),_display_(/*11.35*/messages/*11.43*/.at("setup.dbupdate.text", Integer.valueOf(updatesToDo))),format.raw/*11.98*/("""</p>
        </div>
        <div class="card-footer">
            <a class="btn btn-primary" role="button" id="setup_dbupdate_check" href=""""),_display_(/*14.86*/routes/*14.92*/.Setup.databaseUpdateCheck()),format.raw/*14.120*/("""">
                <span class="fa fa-rotate bl-button-icon" aria-hidden="true"></span> """),_display_(/*15.87*/messages/*15.95*/.at("setup.dbupdate.check")),format.raw/*15.122*/("""
            </a>
        </div>
    </div>
""")))}),format.raw/*19.2*/("""
"""))
      }
    }
  }

  // Takes both implicits as plain arguments.
  def render(request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(request,messages)

  def f:((Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (request,messages) => apply(request,messages)

  def ref: this.type = this

}
