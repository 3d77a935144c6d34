/*
 * Renders the notice shown above a filtered list, as a Play Twirl template object. apply builds
 * the HTML from the filter description and the Call that removes the filter, with label texts from
 * the implicit Messages and the CSRF field from the implicit request. render and f reach the same
 * apply with the parameters flat or curried, and ref returns the object itself.
 */
package views.html

import play.api.mvc.Call
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import views.html.helper.CSRF

/**
 * Values passed through _display_ are HTML-escaped by HtmlFormat, so the description cannot add
 * markup, while the format.raw fragments are written out unchanged.
 */
object activefilter extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[String,Call,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The notice above a filtered list: the description of the active filter and a button that
   * switches the filter off through removeFilter. A GET call becomes a link; any other method a
   * small form with the CSRF token, since the filter actions change the stored filter.
   */
  def apply/*1.2*/(description: String, removeFilter: Call)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The parts are joined in order into one result, and a branch that yields null, as for a null
    // or empty description, adds nothing.
    _display_ {
      {
// Only a method equal to the exact string GET takes the link branch, so any other value, a
// lowercase get included, renders the form instead.
Seq[Any](format.raw/*1.88*/("""
"""),format.raw/*2.1*/("""<div class="alert alert-info d-flex align-items-center justify-content-between bl-active-filter" role="status">
    <div>
        <span class="fa fa-filter" aria-hidden="true"></span>
        <strong>"""),_display_(/*5.18*/messages/*5.26*/.at("general.filter.active")),format.raw/*5.54*/("""</strong>
        """),_display_(/*6.10*/if(description != null && description.nonEmpty)/*6.57*/ {_display_(Seq[Any](format.raw/*6.59*/("""<span class="bl-active-filter-description">"""),_display_(/*6.105*/description),format.raw/*6.116*/("""</span>""")))} else {null}),format.raw/*6.129*/("""
    </div>
    """),_display_(/*8.6*/if(removeFilter.method == "GET")/*8.38*/ {_display_(Seq[Any](format.raw/*8.40*/("""
        <a class="btn btn-secondary btn-sm" role="button" href=""""),_display_(/*9.67*/removeFilter/*9.79*/.url),format.raw/*9.83*/("""">
            <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span> """),_display_(/*10.83*/messages/*10.91*/.at("general.filter.remove")),format.raw/*10.119*/("""
        </a>
    """)))} else {_display_(Seq[Any](format.raw/*12.18*/("""
        <form method=""""),_display_(/*13.24*/removeFilter/*13.36*/.method),format.raw/*13.43*/("""" action=""""),_display_(/*13.57*/removeFilter/*13.69*/.url),format.raw/*13.73*/("""" class="m-0">
            """),_display_(/*14.14*/CSRF/*14.18*/.formField),format.raw/*14.28*/("""
            <button type="submit" class="btn btn-secondary btn-sm">
                <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span> """),_display_(/*16.87*/messages/*16.95*/.at("general.filter.remove")),format.raw/*16.123*/("""
            </button>
        </form>
    """)))}),format.raw/*19.6*/("""
</div>
"""))
      }
    }
  }

  // Takes all four parameters in one list, as Template4 declares, and only forwards them to apply.
  def render(description:String,removeFilter:Call,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(description,removeFilter)(request,messages)

  // Gives the same result in curried form, with description and Call first and request and
  // messages second.
  def f:((String,Call) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (description,removeFilter) => (request,messages) => apply(description,removeFilter)(request,messages)

  // Returns this object, so the template can be handed on as a value.
  def ref: this.type = this

}
