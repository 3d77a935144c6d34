package views.html.payments

import controllers.{Originators, routes}
import de.businesslogics.banking.database.vo.PaymentOriginator
import models.payments.PaymentUtils
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.html.{breadcrumbs, flash, main}

/**
 * The list of the stored originators: a table with each originator's name, type and tenant,
 * linked to its page, and links to new originators of each type.
 */
object originators extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template4[java.util.List[PaymentOriginator],java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(originatorList: java.util.List[PaymentOriginator], flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("originators"), null, Menu.Originators, Originators.editHelpUrl(null)) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("originators" -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    <p id="originators_new">
    """),_display_(for ((k, v) <- PaymentUtils.getOriginatorTypes(messages)) yield {_display_(Seq[Any](format.raw("""
        <a class="btn btn-primary" role="button" href=""""),_display_(routes.Originators.create(k)),format.raw("""">"""),_display_(messages.at("originators.newwithtype", v)),format.raw("""</a>
    """)))}),format.raw("""
    </p>
    <table class="table table-striped" id="originators_table">
        <thead>
            <tr><th>"""),_display_(messages.at("general.name")),format.raw("""</th><th>"""),_display_(messages.at("general.type")),format.raw("""</th><th>"""),_display_(messages.at("general.tenant")),format.raw("""</th></tr>
        </thead>
        <tbody>
        """),_display_(for (originator <- originatorList.asScala) yield {_display_(Seq[Any](format.raw("""
            <tr>
                <td><a href=""""),_display_(routes.Originators.edit(originator.getId)),format.raw("""">"""),_display_(originator.getName),format.raw("""</a></td>
                <td>"""),_display_(PaymentUtils.getOriginatorType(messages, originator.getPaymentType)),format.raw("""</td>
                <td>"""),_display_(if (originator.getTenant != null) originator.getTenant.getName else ""),format.raw("""</td>
            </tr>
        """)))}),format.raw("""
        </tbody>
    </table>
""")))}),format.raw("""
"""))
    }
  }

  def render(originatorList:java.util.List[PaymentOriginator],flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(originatorList,flashMap)(request,messages)

  def f:((java.util.List[PaymentOriginator],java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (originatorList,flashMap) => (request,messages) => apply(originatorList,flashMap)(request,messages)

  def ref: this.type = this

}
