/*
 * Renders a button that opens the Bootstrap modal whose element id is passed in. The button shows
 * a home icon, which gets an asterisk overlay when the second argument is true. apply builds the
 * markup, render and f forward to it, and ref returns the object itself.
 */
package views.html.payments

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

object addressmodalbutton extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[String,Boolean,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(modalHtmlId: String, markAsMandatory: Boolean):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The target is "#" plus modalHtmlId, so callers pass a bare id. The button's own id appends
// "_open_button", so "addr" gives "#addr" and "addr_open_button".
Seq[Any](format.raw/*1.63*/("""
"""),format.raw/*3.1*/("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal" data-bs-target="#"""),_display_(/*3.90*/modalHtmlId),format.raw/*3.101*/("""" id=""""),_display_(/*3.108*/{modalHtmlId+"_open_button"}),format.raw/*3.136*/("""">
"""),_display_(/*4.2*/if(markAsMandatory) {_display_(Seq[Any](format.raw/*4.21*/("""
    """),format.raw/*5.5*/("""<span>
        <i class="fa fa-asterisk bl-stack-icon-top-left"></i>
        <i class="fa fa-home bl-stack-icon-center"></i>
    </span>
""")))}else{_display_(Seq[Any](format.raw/*9.7*/("""
    """),format.raw/*10.5*/("""<span class="fa fa-home"></span>
""")))}),format.raw/*11.2*/("""
"""),format.raw/*12.1*/("""</button>

"""))
      }
    }
  }

  def render(modalHtmlId:String,markAsMandatory:Boolean): play.twirl.api.HtmlFormat.Appendable = apply(modalHtmlId,markAsMandatory)

  // Offers the same rendering as a two-argument function value for callers that need one.
  def f:((String,Boolean) => play.twirl.api.HtmlFormat.Appendable) = (modalHtmlId,markAsMandatory) => apply(modalHtmlId,markAsMandatory)

  def ref: this.type = this

}
