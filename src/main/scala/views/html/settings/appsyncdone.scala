package views.html.settings

import controllers.routes
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{breadcrumbs, main}

/**
 * After the bank accesses were handed on to the app: the QR code the app reads the synchronisation's id from, and
 * the id as text.
 */
object appsyncdone extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[String,String,Integer,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(syncId: String, qrCode: String, banks: Integer)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("syncwithapp"), null, Menu.SyncWithApp, "settings/synchronize-app") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("syncwithapp" -> Seq('link -> routes.AppSync.start()), "syncwithapp.done" -> null)),format.raw("""
    <div class="card mb-3 border-success">
        <div class="card-body">
            <p class="card-text">"""),_display_(messages.at("syncwithapp.scan", banks)),format.raw("""</p>
            <img id="appsync_qrcode" src=""""),_display_(routes.Authenticator.qrCode(qrCode)),format.raw("""" alt=""""),_display_(messages.at("syncwithapp.qrcodefailed")),format.raw("""">
            <p class="card-text" id="appsync_id">"""),_display_(syncId),format.raw("""</p>
        </div>
    </div>
""")))}),format.raw("""
"""))
    }
  }

  def render(syncId:String,qrCode:String,banks:Integer,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(syncId,qrCode,banks)(request,messages)

  def f:((String,String,Integer) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (syncId,qrCode,banks) => (request,messages) => apply(syncId,qrCode,banks)(request,messages)

  def ref: this.type = this

}
