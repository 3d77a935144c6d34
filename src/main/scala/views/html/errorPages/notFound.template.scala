/*
 * Builds the not-found error page as HTML by placing the localized "notFound" message, filled in
 * with the method string, inside the shared main layout, titled with the localized
 * "notFound.title" text. render and f only forward to apply, so changes to the page belong in
 * apply.
 */
package views.html.errorPages

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.api.i18n._
import play.mvc.Http
import views.html.main

object notFound extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(method: String)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The message text goes through _display_ and is HTML-escaped, unlike the format.raw literals
// around it.
Seq[Any](format.raw("""
"""),_display_(main(Messages("notFound.title")(messages), null) {_display_(Seq[Any](format.raw("""

    """),_display_(Messages("notFound", method)(messages)),format.raw("""

""")))}),format.raw("""
"""))
      }
    }
  }

  def render(method:String,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(method)(request,messages)

  def f:((String) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (method) => (request,messages) => apply(method)(request,messages)

  def ref: this.type = this

}
