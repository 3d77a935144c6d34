/*
 * Renders the mobile app sync page inside the main layout. A card names the mobile app through
 * AppSync.getMobileAppName. It then shows one block per entry of codes, with the bank's icon and
 * name above an image loaded from the Authenticator.qrCode route for that entry's string. A footer
 * button leads back to AppSync.start. apply builds the markup, and render and f hand the same
 * result to callers that pass request and messages explicitly or as a curried function.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.database.vo.BankSettings
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{bankiconandname, main}

import scala.jdk.CollectionConverters._

/**
 * The synchronisation with the mobile app after its start: for each chosen bank the QR code
 * (an encrypted value for Authenticator.qrCode) that the app scans.
 */
object appsynccodes extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template3[java.util.Map[BankSettings, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Blocks follow the iteration order of the given java.util.Map as converted by asScala. An empty
   * map leaves only the description and the back button.
   */
  def apply(codes: java.util.Map[BankSettings, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      // The image's alt text shows the qrcodefailed message when the browser cannot load the code.
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("syncwithapp"), null, Menu.SyncWithApp, "settings/synchronize-app") {_display_(Seq[Any](format.raw("""
    <div class="card mb-3">
        <div class="card-body">
            <p class="card-text">"""),_display_(messages.at("syncwithapp.description", controllers.AppSync.getMobileAppName(messages))),format.raw("""</p>
            """),_display_(codes.asScala.toSeq.map { case (bank, code) => _display_(Seq[Any](format.raw("""
            <div class="mb-3">
                <p>"""),_display_(bankiconandname(bank)),format.raw("""</p>
                <img class="bl-appsync-qr" src=""""),_display_(routes.Authenticator.qrCode(code)),format.raw("""" alt=""""),_display_(messages.at("syncwithapp.qrcodefailed")),format.raw("""">
            </div>""")))}),format.raw("""
        </div>
        <div class="card-footer">
            <a class="btn btn-secondary" role="button" href=""""),_display_(routes.AppSync.start()),format.raw("""">"""),_display_(messages.at("general.back")),format.raw("""</a>
        </div>
    </div>
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Template3 entry point, where request and messages become the implicits of apply.
   */
  def render(codes:java.util.Map[BankSettings, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(codes)(request,messages)

  def f:((java.util.Map[BankSettings, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (codes) => (request,messages) => apply(codes)(request,messages)

  def ref: this.type = this

}
