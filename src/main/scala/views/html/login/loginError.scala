package views.html.login

import controllers.branding.Branding
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.main

object loginError extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A failed login through single sign-on. errorMessage is a message key or a text of its own (the
   * identity provider's error), shown HTML-escaped; the link leads where the branding sends the
   * user to try again (the start page unless it names another).
   */
  def apply/*1.2*/(errorMessage: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
Seq[Any](format.raw/*1.70*/("""
"""),_display_(/*3.2*/main(messages.at("login.error.title"), null, showMobileTANstatus = false)/*3.73*/ {_display_(Seq[Any](format.raw/*3.75*/("""
    """),_display_(/*4.6*/if(!Branding.getBranding.hideMastheadOnLoginAndLogoff())/*4.62*/ {_display_(Seq[Any](format.raw/*4.64*/("""
        """),_display_(/*5.10*/Branding/*5.18*/.getBranding.getMasthead(messages).orElse(null)),format.raw/*5.65*/("""
    """)))} else {null}),format.raw/*6.6*/("""
    <div class="alert alert-danger" role="alert">"""),_display_(/*7.51*/if(errorMessage == null || errorMessage.trim.isEmpty)/*7.104*/ {_display_(/*7.107*/messages/*7.115*/.at("login.error"))} else {_display_(/*7.143*/messages/*7.151*/.at(errorMessage))}),format.raw/*7.169*/("""</div>
    <a class="btn btn-primary" role="button" href=""""),_display_(/*8.53*/Branding/*8.61*/.getBranding.linkOnLoginErrorPage()),format.raw/*8.96*/("""">"""),_display_(/*8.99*/Branding/*8.107*/.getBranding.linkLabelOnLoginErrorPage(messages)),format.raw/*8.155*/("""</a>
""")))}),format.raw/*9.2*/("""
"""))
      }
    }
  }

  def render(errorMessage:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(errorMessage)(request,messages)

  def f:((String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (errorMessage) => (request,messages) => apply(errorMessage)(request,messages)

  def ref: this.type = this

}
