/*
 * Renders the admin page for migrating the application database, wrapped in the shared main layout
 * under the settings menu. When a status message is given, it shows a card whose colour, header
 * and footer depend on whether the migration has finished. Otherwise it shows an intro card with
 * the database settings form that posts to the execute route. Whenever the migration is not
 * finished, it also loads a script given the current progress, the status URL and the form URL.
 * render and f only forward to apply.
 */
package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.data._
import play.twirl.api.TwirlFeatureImports._
import views.html._
import views.html.forms.free

/**
 * Template5 fixes five parameters: the three page values of apply plus the request and messages,
 * which apply takes implicitly.
 */
object databasemigration extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.data.Form[models.Database],String,java.lang.Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import controllers.routes
  /**
   * This implicit FieldConstructor is in scope for every helper-built form field in this template,
   * passing false to views.Utils.getFormFieldConstructor.
   */
  private implicit def implicitField: helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)

  /**
   * finished is a boxed Boolean that is unboxed in each condition, so it must not be null. A null
   * statusMessage selects the form view, not a status card.
   */
  def apply/*1.2*/(form: Form[models.Database], statusMessage: String, finished: java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        import controllers.DatabaseMigration

        // With finished=false and statusMessage="Copying", the script is included and a card is
        // shown with a warning border and the running header. Under the message it has empty
        // placeholders with the ids db_migration_task_name and db_migration_progress. With
        // finished=true, the card uses the success border and the finished header. Its footer
        // links back to admin preferences, and the back label comes from BankingApiMessages for
        // the request's locale. With statusMessage=null and finished=false, the script is still
        // loaded next to the settings form.
        Seq[Any](format.raw/*1.37*/("""
"""),format.raw/*3.1*/("""

"""),_display_(main(title = Messages("databasemigration.title"), submenu = null, activeMenu = views.Menu.Settings, activeSubmenu = "settings/preferences/database-migration")/*4.211*/ {_display_(Seq[Any](format.raw/*4.213*/("""

    """),_display_(/*6.6*/if(!finished)/*6.19*/ {_display_(Seq[Any](format.raw/*6.21*/("""
        """),_display_(/*7.10*/javascript("settings/databasemigration.js", "databasemigration_js")(Seq("currentprogress" -> DatabaseMigration.currentProgress().toString(), "statusurl" -> routes.DatabaseMigration.status().toString(), "finishedurl" -> routes.DatabaseMigration.form().toString): _*)),format.raw/*7.241*/("""
    """)))}),format.raw/*8.6*/("""

    """),_display_(breadcrumbs("adminsettings" -> List('link -> routes.Preferences.showAdminPreferences()), "databasemigration.title" -> null)),format.raw/*10.141*/("""

    """),_display_(if(statusMessage != null)/*12.23*/ {_display_(Seq[Any](format.raw/*12.25*/("""
        """),_display_(free()/*13.14*/ {_display_(Seq[Any](format.raw/*13.16*/("""
            """),_display_(defining(if(finished) "success" else "warning") { level =>_display_(Seq[Any](format.raw/*14.106*/("""
                """),format.raw/*15.17*/("""<div class="card mb-3 border-"""),_display_(/*15.47*/level),format.raw/*15.52*/("""">
                    """),_display_(if(finished)/*16.31*/ {_display_(Seq[Any](format.raw/*16.33*/("""
                        """),_display_(cardheaderinfo(Messages("databasemigration.finished"), null, "card-header bg-success")),format.raw/*17.128*/("""
                    """)))}/*18.23*/else/*18.28*/ {_display_(Seq[Any](format.raw/*18.30*/("""
                        """),_display_(cardheaderinfo(Messages("databasemigration.running"), null, "card-header bg-warning")),format.raw/*19.124*/("""
                    """)))}),format.raw/*20.22*/("""
                    """),format.raw/*21.21*/("""<div class="card-body">
                        <p class="card-text">"""),_display_(/*22.47*/statusMessage),format.raw/*22.60*/("""</p>
                        """),_display_(if(!finished)/*23.34*/ {_display_(Seq[Any](format.raw/*23.36*/("""
                            """),format.raw/*24.29*/("""<p class="card-text" id="db_migration_task_name"></p>
                            <div class="progress">
                                <div class="progress-bar" id="db_migration_progress"></div>
                            </div>
                        """)))}),format.raw/*28.26*/("""
                    """),format.raw/*29.21*/("""</div>

                    """),_display_(if(finished)/*31.34*/ {_display_(Seq[Any](format.raw/*31.36*/("""
                        """),format.raw/*32.25*/("""<div class="card-footer">
                            <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                            <a href=""""),_display_(/*34.39*/routes/*34.45*/.Preferences.showAdminPreferences()),format.raw/*34.78*/("""" class="btn btn-secondary" role="button">
                            """),_display_(/*35.30*/BankingApiMessages/*35.48*/.getString(messages.lang.locale, "GeneralMessages.back")),format.raw/*35.104*/("""
                            """),format.raw/*36.29*/("""</a>
                        </div>
                    """)))}),format.raw/*38.22*/("""
                """),format.raw/*39.17*/("""</div>
            """)))}),format.raw/*40.14*/("""
        """)))}),format.raw/*41.10*/("""
    """)))}else/*42.11*/{_display_(Seq[Any](format.raw/*42.12*/("""
        """),_display_(free()/*43.14*/ {_display_(Seq[Any](format.raw/*43.16*/("""
            """),format.raw/*44.13*/("""<div class="card mb-3 border-info">
                """),_display_(cardheaderinfo(Messages("databasemigration.title"), null)),format.raw/*45.81*/("""
                """),format.raw/*46.17*/("""<div class="card-body">
                    <p class="card-text">"""),_display_(Messages("databasemigration.description.text")),format.raw/*47.74*/("""</p>
                </div>
                """),_display_(databasesettings(form, routes.DatabaseMigration.execute(), Messages("databasemigration.run"), isNew = true)),format.raw/*49.83*/("""
            """),format.raw/*50.13*/("""</div>
        """)))}),format.raw/*51.10*/("""
    """)))}),format.raw/*52.6*/("""
""")))}),format.raw/*53.2*/("""
"""))
      }
    }
  }

  /**
   * Takes all five arguments in a flat list and passes request and messages explicitly to apply's
   * implicit list, so callers need no implicits in scope.
   */
  def render(form:Form[models.Database],statusMessage:String,finished:java.lang.Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,statusMessage,finished)(request,messages)

  /**
   * Curried form of apply: the first call takes the page values, and the returned function takes
   * request and messages.
   */
  def f:((Form[models.Database],String,java.lang.Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,statusMessage,finished) => (request,messages) => apply(form,statusMessage,finished)(request,messages)

  /**
   * Returns this same singleton template object.
   */
  def ref: this.type = this

}
