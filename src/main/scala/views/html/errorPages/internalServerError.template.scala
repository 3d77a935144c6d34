/*
 * Builds the internal-server-error page as HTML inside the shared main layout, showing the
 * localized "internalServerError" message with the error id. When the branding enables the
 * send-logs menu, the page also gets a button linking to the SendLogs index route. The comment
 * helper prefills that link from the same error id. render and f forward to apply.
 */
package views.html.errorPages

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import controllers.branding.Branding
import play.api.i18n._
import play.mvc.Http
import views.html.main

object internalServerError extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(errorId: String)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

  // Prefilled comment for the send-logs form; empty when there is no error id
  def comment(errorId: String) = errorId match {
  // For example, errorId "42" yields "Internal Error Id: 42".
  case x: String if x.nonEmpty => s"Internal Error Id: $errorId"
  // A null id also lands here, because the String type pattern never matches null.
  case _ => ""
  }

// The branding flag is read on each render. When it is false, the else branch yields null, which
// adds no markup.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(Messages("internalServerError.title")(messages), null) {_display_(Seq[Any](format.raw("""

    """),format.raw("""<p>"""),_display_(Messages("internalServerError", errorId)(messages)),format.raw("""</p>

    """),_display_(if(Branding.getBranding().showSendLogsMenu()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>
            <a href=""""),_display_(controllers.routes.SendLogs.index(comment(errorId))),format.raw("""" class="btn btn-primary" role="button">
            """),_display_(Messages("sendtraces")(messages)),format.raw("""
            """),format.raw("""</a>
        </p>
    """)))} else null),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  def render(errorId:String,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(errorId)(request,messages)

  def f:((String) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (errorId) => (request,messages) => apply(errorId)(request,messages)

  def ref: this.type = this

}
