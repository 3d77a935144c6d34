/*
 * Renders a search frame: an outer div wrapping an empty search-box div whose id attribute is the
 * given string, HTML-escaped when written. render and f both delegate to apply.
 */
package views.html

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format

object searchBox extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template1[String,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(id: String):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

Seq[Any](format.raw/*1.17*/("""
"""),format.raw/*2.1*/("""<div class="bl-search-frame">
    <div class="bl-search-box" id=""""),_display_(/*3.37*/id),format.raw/*3.39*/(""""></div>
</div>
"""))
    }
  }

  def render(id:String): play.twirl.api.HtmlFormat.Appendable = apply(id)

  def f:((String) => play.twirl.api.HtmlFormat.Appendable) = (id) => apply(id)

  def ref: this.type = this

}
