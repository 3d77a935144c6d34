/*
 * Renders a map of flash messages as Bootstrap-style alert boxes in a Play page. The apply method
 * does all the work, and render and f are other ways of calling it. It checks a fixed list of keys
 * in this order: success, HTMLsuccess, info, HTMLinfo, warning, HTMLwarning, error, HTMLerror.
 * Each key that is present gets its own box. The sendItems entry is handed to printSendReport,
 * along with the request and Messages, and its output is placed inside the success box or in a
 * separate box after the others.
 */
package views.html

import play.api.i18n.Messages
import play.twirl.api.Html

/**
 * The three template arguments are the flash map, the request and the Messages, in that order.
 * Output goes through HtmlFormat, which escapes text unless it is wrapped in Html.
 */
object flash extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[java.util.Map[String, String],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*
    * Displays the entries of the flash map as alerts.
    * Plain entries are translated, one list item per line;
    * the "HTML" entries are shown unescaped.
    */
  def apply/*10.2*/(flashmap: java.util.Map[String,String])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Nothing is output when the map is null or has no entries. A key counts only if get returns a
    // non-null value, so a key mapped to null is skipped. A plain value that contains a newline is
    // split on "\n", and each piece is looked up in Messages as its own list item. For example,
    // "a.ok\nb.ok" gives a two-item list, and "a.ok\n" gives a one-item list because split drops
    // trailing empty pieces. A value with no newline is looked up once, with no list. sendItems is
    // printed only once. When success is present it goes inside the success box, after the
    // messages. When success is absent, the block near the end shows it in its own info box, after
    // all the error boxes. If a new key needs the same treatment, its condition belongs inside the
    // outer null and size guard, or a null map would fail on get.
    _display_ {
      {Seq[Any](format.raw/*12.1*/("""
"""),_display_(/*13.2*/if(flashmap != null && flashmap.size() > 0)/*13.45*/ {_display_(Seq[Any](format.raw/*13.47*/("""
    """),_display_(/*14.6*/if(flashmap.get("success") != null)/*14.41*/ {_display_(Seq[Any](format.raw/*14.43*/("""
        """),format.raw/*15.9*/("""<div class="alert alert-success">
            """),_display_(/*16.14*/if(flashmap.get("success").contains("\n"))/*16.57*/ {_display_(Seq[Any](format.raw/*16.59*/("""
                """),format.raw/*17.17*/("""<ul>
                """),_display_(/*18.18*/for(s <- flashmap.get("success").split("\n")) yield /*18.64*/ {_display_(Seq[Any](format.raw/*18.66*/("""
                    """),format.raw/*19.21*/("""<li>"""),_display_(/*19.26*/Messages(s)),format.raw/*19.37*/("""</li>
                """)))}),format.raw/*20.18*/("""
                """),format.raw/*21.17*/("""</ul>
            """)))} /*22.15*/ else {_display_(Seq[Any](format.raw/*22.20*/("""
                """),_display_(/*23.18*/Messages(flashmap.get("success"))),format.raw/*23.51*/("""
            """)))}),format.raw/*24.14*/("""
            """),_display_(/*25.14*/if(flashmap.get("sendItems") != null)/*25.51*/ {_display_(Seq[Any](format.raw/*25.53*/("""
                """),_display_(/*26.18*/printSendReport(flashmap.get("sendItems"))(request, messages)),format.raw/*26.81*/("""
            """)))} else {null} /*27.15*/),format.raw/*27.16*/("""
        """),format.raw/*28.9*/("""</div>
    """)))} else {null} /*29.7*/),format.raw/*29.8*/("""
    """),_display_(/*30.6*/if(flashmap.get("HTMLsuccess") != null)/*30.45*/ {_display_(Seq[Any](format.raw/*30.47*/("""
        """),format.raw/*31.9*/("""<div class="alert alert-success">
        """),_display_(/*32.10*/Html(flashmap.get("HTMLsuccess"))),format.raw/*32.43*/("""
        """),format.raw/*33.9*/("""</div>
    """)))} else {null} /*34.7*/),format.raw/*34.8*/("""
    """),_display_(/*35.6*/if(flashmap.get("info") != null)/*35.38*/ {_display_(Seq[Any](format.raw/*35.40*/("""
        """),format.raw/*36.9*/("""<div class="alert alert-info">
        """),_display_(/*37.10*/if(flashmap.get("info").contains("\n"))/*37.49*/ {_display_(Seq[Any](format.raw/*37.51*/("""
            """),format.raw/*38.13*/("""<ul>
            """),_display_(/*39.14*/for(s <- flashmap.get("info").split("\n")) yield /*39.56*/ {_display_(Seq[Any](format.raw/*39.58*/("""
                """),format.raw/*40.17*/("""<li>"""),_display_(/*40.22*/Messages(s)),format.raw/*40.33*/("""</li>
            """)))}),format.raw/*41.14*/("""
            """),format.raw/*42.13*/("""</ul>
        """)))} /*43.11*/ else {_display_(Seq[Any](format.raw/*43.16*/("""
            """),_display_(/*44.14*/Messages(flashmap.get("info"))),format.raw/*44.44*/("""
        """)))}),format.raw/*45.10*/("""
        """),format.raw/*46.9*/("""</div>
    """)))} else {null} /*47.7*/),format.raw/*47.8*/("""
    """),_display_(/*48.6*/if(flashmap.get("HTMLinfo") != null)/*48.42*/ {_display_(Seq[Any](format.raw/*48.44*/("""
        """),format.raw/*49.9*/("""<div class="alert alert-info">
        """),_display_(/*50.10*/Html(flashmap.get("HTMLinfo"))),format.raw/*50.40*/("""
        """),format.raw/*51.9*/("""</div>
    """)))} else {null} /*52.7*/),format.raw/*52.8*/("""
    """),_display_(/*53.6*/if(flashmap.get("warning") != null)/*53.41*/ {_display_(Seq[Any](format.raw/*53.43*/("""
        """),format.raw/*54.9*/("""<div class="alert alert-warning">
        """),_display_(/*55.10*/if(flashmap.get("warning").contains("\n"))/*55.52*/ {_display_(Seq[Any](format.raw/*55.54*/("""
            """),format.raw/*56.13*/("""<ul>
            """),_display_(/*57.14*/for(s <- flashmap.get("warning").split("\n")) yield /*57.59*/ {_display_(Seq[Any](format.raw/*57.61*/("""
                """),format.raw/*58.17*/("""<li>"""),_display_(/*58.22*/Messages(s)),format.raw/*58.33*/("""</li>
            """)))}),format.raw/*59.14*/("""
            """),format.raw/*60.13*/("""</ul>
        """)))} /*61.11*/ else {_display_(Seq[Any](format.raw/*61.16*/("""
            """),_display_(/*62.14*/Messages(flashmap.get("warning"))),format.raw/*62.47*/("""
        """)))}),format.raw/*63.10*/("""
        """),format.raw/*64.9*/("""</div>
    """)))} else {null} /*65.7*/),format.raw/*65.8*/("""
    """),_display_(/*66.6*/if(flashmap.get("HTMLwarning") != null)/*66.45*/ {_display_(Seq[Any](format.raw/*66.47*/("""
        """),format.raw/*67.9*/("""<div class="alert alert-warning">
        """),_display_(/*68.10*/Html(flashmap.get("HTMLwarning"))),format.raw/*68.43*/("""
        """),format.raw/*69.9*/("""</div>
    """)))} else {null} /*70.7*/),format.raw/*70.8*/("""
    """),_display_(/*71.6*/if(flashmap.get("error") != null)/*71.39*/ {_display_(Seq[Any](format.raw/*71.41*/("""
        """),format.raw/*72.9*/("""<div class="alert alert-danger">
            """),_display_(/*73.14*/if(flashmap.get("error").contains("\n"))/*73.55*/ {_display_(Seq[Any](format.raw/*73.57*/("""
                """),format.raw/*74.17*/("""<ul>
                """),_display_(/*75.18*/for(s <- flashmap.get("error").split("\n")) yield /*75.61*/ {_display_(Seq[Any](format.raw/*75.63*/("""
                    """),format.raw/*76.21*/("""<li>"""),_display_(/*76.26*/Messages(s)),format.raw/*76.37*/("""</li>
                """)))}),format.raw/*77.18*/("""
                """),format.raw/*78.17*/("""</ul>
            """)))} /*79.15*/ else {_display_(Seq[Any](format.raw/*79.20*/("""
                """),_display_(/*80.18*/Messages(flashmap.get("error"))),format.raw/*80.49*/("""
            """)))}),format.raw/*81.14*/("""
        """),format.raw/*82.9*/("""</div>
    """)))} else {null} /*83.7*/),format.raw/*83.8*/("""
    """),_display_(/*84.6*/if(flashmap.get("HTMLerror") != null)/*84.43*/ {_display_(Seq[Any](format.raw/*84.45*/("""
        """),format.raw/*85.9*/("""<div class="alert alert-danger">
        """),_display_(/*86.10*/Html(flashmap.get("HTMLerror"))),format.raw/*86.41*/("""
        """),format.raw/*87.9*/("""</div>
    """)))} else {null} /*88.7*/),format.raw/*88.8*/("""


    """),_display_(/*91.6*/if(flashmap.get("sendItems") != null && flashmap.get("success") == null )/*91.79*/{_display_(Seq[Any](format.raw/*91.80*/("""
        """),format.raw/*92.9*/("""<div class="alert alert-info">
        """),_display_(/*93.10*/printSendReport(flashmap.get("sendItems"))),format.raw/*93.52*/("""
        """),format.raw/*94.9*/("""</div>
    """)))} else {null}),format.raw/*95.6*/("""
""")))} else {null} /*96.3*/),format.raw/*96.4*/("""
"""))}
    }
  }

  /**
   * Takes all three arguments in a single parameter list and passes them to the curried apply, so
   * the result is exactly the same as calling apply(flashmap)(request, messages).
   */
  def render(flashmap:java.util.Map[String, String],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(flashmap)(request,messages)

  /**
   * Returns apply as a curried function value: first the map, then the request and Messages
   * together. Callers can fix the map now and supply the request context later.
   */
  def f:((java.util.Map[String, String]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (flashmap) => (request,messages) => apply(flashmap)(request,messages)

  /**
   * Returns this same object, typed as its singleton type, so callers can hold the template as a
   * value.
   */
  def ref: this.type = this

}
