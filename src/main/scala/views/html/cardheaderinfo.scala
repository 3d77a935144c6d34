/*
 * Renders a card header with a title. When info text is given, the title becomes a link that
 * toggles a collapsible panel showing that text below the header. The link's colour class is
 * derived from the header's CSS classes by the nested linkColor helper. A null infoText yields a
 * plain title and no panel.
 */
package views.html

object cardheaderinfo extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[String,String,String,play.twirl.api.HtmlFormat.Appendable] {

  def apply(title: String, infoText: String, headerClass : String = "card-header bg-info text-white"):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


        // Checks substrings in a fixed order, so "danger" wins over "success". For example, the
        // default "card-header bg-info text-white" contains neither and gives "blue".
        def linkColor(headerClass : String) : String = {
          if (headerClass.contains("danger")) {
            "white"
          } else {
            if (headerClass.contains("success")) {
              return "green"
            } else {
              return "blue"
            }
          }
        }

// The toggle link and the panel are tied together by the fixed id "card-collapse". Both appear
// only when infoText is non-null.
Seq[Any](format.raw("""
"""),format.raw("""


"""),format.raw("""<div class=""""),_display_(headerClass),format.raw("""">
    <h4 class="card-title">
        """),_display_(if(infoText != null){_display_(Seq[Any](format.raw("""
            """),format.raw("""<a class="bl-card-header-link-"""),_display_(linkColor(headerClass)),format.raw("""" data-bs-toggle="collapse" href="#card-collapse" role="button" aria-expanded="false" aria-controls="card-collapse">
                """),_display_(title),format.raw(""" """),format.raw("""<small>&nbsp;<span class="fa fa-circle-info" aria-hidden="true"></span></small>
            </a>
        """)))}else{_display_(Seq[Any](format.raw("""
            """),_display_(title),format.raw("""
        """)))}),format.raw("""
    """),format.raw("""</h4>
</div>

"""),_display_(if(infoText != null) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div id="card-collapse" class="collapse">
        <div class="card card-body">"""),_display_(infoText),format.raw("""</div>
    </div>
""")))} else {null} ),format.raw("""




"""))
      }
    }
  }

  // Plain forwarder to apply, so the same defaults and null rules apply.
  def render(title:String,infoText:String,headerClass:String): play.twirl.api.HtmlFormat.Appendable = apply(title,infoText,headerClass)

  def f:((String,String,String) => play.twirl.api.HtmlFormat.Appendable) = (title,infoText,headerClass) => apply(title,infoText,headerClass)

  def ref: this.type = this

}
