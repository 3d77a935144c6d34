/*
 * Renders a Bootstrap-style breadcrumb navigation bar as HTML from a list of labelled entries,
 * each carrying optional symbol-keyed parameters. The apply method walks the entries in order and
 * picks one of three shapes per entry: a linked item, a dropdown item, or the active current-page
 * item. Labels starting with "GeneralMessages." are translated through BankingApiMessages for the
 * request locale, and all other labels go through Play's Messages. The render and f members adapt
 * an Array of entries and an explicit Messages to the same apply call.
 */
package views.html

import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._

import play.api.i18n.Messages

/**
 * Implements Template2 so callers can pass the entry array and Messages as two plain arguments;
 * output is escaped HTML through HtmlFormat.
 */
object breadcrumbs extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Array[(String, Seq[(Symbol, Any)])],Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Entries are (label, params) pairs; params is looked up by symbol keys such as 'link, 'id and
   * 'dropdownItems, and the first matching pair wins when a key repeats.
   */
  def apply/*1.2*/(args: (String, Seq[(Symbol, Any)])*)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // the id attribute of an entry, taken from its 'id parameter; null when there is none
        def idTag(args: Seq[(Symbol, Any)]) = {
          // A missing 'id falls back to ('id -> null), so the lookup always yields a value to test
          // against null.
          defining(args.find(_._1 == 'id).getOrElse('id -> null)._2) { id =>
            // The value is not quoted: params Seq('id -> "home") yields id=home, so an id
            // containing spaces would split into several attributes.
            if (id != null) s"id=$id" else null
          }
        }


// Per entry: null or empty params gives the active aria-current item; otherwise a 'link key adds a
// linked item and a 'dropdownItems key adds a dropdown item, and an entry with both emits two list
// items. The 'dropdownItems value is cast to Array[Seq[(Symbol, Any)]], so any other type throws
// ClassCastException at render time. In each dropdown entry, a 'divider equal to Boolean true
// gives a divider line, and otherwise it renders an anchor built from 'class and 'link (both
// default to empty), an optional 'image and 'icon, and '_label translated via Messages, with a
// missing label becoming Messages("").
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""<nav aria-label="breadcrumb">
        <ol class="breadcrumb">
        """),_display_(/*3.7*/for((label, params) <- args) yield /*3.36*/ {_display_(Seq[Any](format.raw/*3.38*/("""
            """),_display_(/*4.14*/if(params != null && !params.isEmpty)/*4.51*/{_display_(Seq[Any](format.raw/*4.52*/("""
                """),_display_(/*5.18*/if(params.exists(_._1 == 'link))/*5.50*/ {_display_(Seq[Any](format.raw/*5.52*/("""
                    """),_display_(/*6.22*/defining(params.find(_._1 == 'link).get._2) { link =>_display_(Seq[Any](format.raw/*6.74*/("""
                        """),format.raw/*7.25*/("""<li class="breadcrumb-item">
                        """),_display_(/*8.26*/if(label.startsWith("GeneralMessages."))/*8.66*/{_display_(Seq[Any](format.raw/*8.67*/("""
                            """),format.raw/*9.29*/("""<a href=""""),_display_(/*9.39*/link),format.raw/*9.43*/("""" """),_display_(/*9.46*/idTag(params)),format.raw/*9.59*/(""" """),format.raw/*9.60*/("""role="button">"""),_display_(/*9.74*/{de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, label)}),format.raw/*9.163*/("""</a>
                        """)))}/*10.27*/else/*10.31*/{_display_(Seq[Any](format.raw/*10.32*/("""
                            """),format.raw/*11.29*/("""<a href=""""),_display_(/*11.39*/link),format.raw/*11.43*/("""" """),_display_(/*11.46*/idTag(params)),format.raw/*11.59*/(""" """),format.raw/*11.60*/("""role="button">"""),_display_(/*11.74*/{Messages(label)}),format.raw/*11.90*/("""</a>
                        """)))}),format.raw/*12.26*/("""
                        """),format.raw/*13.25*/("""</li>
                    """)))}),format.raw/*14.22*/("""
                """)))}),format.raw/*16.22*/("""
                """),_display_(/*17.18*/if(params.exists(_._1 == 'dropdownItems))/*17.60*/ {_display_(Seq[Any](format.raw/*17.62*/("""
                    """),format.raw/*18.21*/("""<li class="breadcrumb-item dropdown">
                        <a class="dropdown-toggle" data-bs-toggle="dropdown" role="button" aria-haspopup="true"
                        aria-expanded="false" """),_display_(/*20.48*/idTag(params)),format.raw/*20.61*/(""">
                        """),_display_(/*21.26*/if(label.startsWith("GeneralMessages."))/*21.66*/{_display_(Seq[Any](format.raw/*21.67*/("""
                            """),_display_(/*22.30*/{de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, label)}),format.raw/*22.119*/("""
                        """)))}/*23.27*/else/*23.31*/{_display_(Seq[Any](format.raw/*23.32*/("""
                            """),_display_(/*24.30*/{Messages(label)}),format.raw/*24.46*/("""
                        """)))}),format.raw/*25.26*/("""
                        """),format.raw/*26.25*/("""</a>
                        <ul class="dropdown-menu bl-combo-dropdown">
                        """),_display_(/*28.26*/params.find(_._1 == 'dropdownItems).getOrElse('dropdownItems -> Array())._2.asInstanceOf[Array[Seq[(Symbol, Any)]]].map { s =>_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li>
                            """),_display_(if(s.find(_._1 == 'divider).getOrElse('divider -> false)._2 == true) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<hr class="dropdown-divider">
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<a class="dropdown-item """),_display_(s.find(_._1 == 'class).getOrElse('class -> "")._2),format.raw(""""
                                href=""""),_display_(s.find(_._1 == 'link).getOrElse('link -> "")._2),format.raw("""">
                                    """),_display_(if(s.exists(_._1 == 'image)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<img src=""""),_display_(s.find(_._1 == 'image).get._2),format.raw("""" class="bl-action-menu-icon"
                                        alt="Icon">
                                    """)))}),format.raw("""
                                    """),_display_(if(s.exists(_._1 == 'icon)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<span class=""""),_display_(s.find(_._1 == 'icon).get._2),format.raw(""" """),format.raw("""bl-action-menu-icon"></span>
                                    """)))}),format.raw("""
                                    """),_display_(Messages(s.find(_._1 == '_label).getOrElse('_label -> "")._2.toString)),format.raw("""
                                """),format.raw("""</a>
                            """)))}),format.raw("""
                            """),format.raw("""</li>
                        """)))}),format.raw/*56.26*/("""
                        """),format.raw/*57.25*/("""</ul>
                    </li>
                """)))}),format.raw/*59.18*/("""
            """)))}/*60.15*/else/*60.19*/{_display_(Seq[Any](format.raw/*60.20*/("""
                """),_display_(/*61.18*/if(label.startsWith("GeneralMessages."))/*61.58*/{_display_(Seq[Any](format.raw/*61.59*/("""
                    """),format.raw/*62.21*/("""<li class="breadcrumb-item active" aria-current="page">"""),_display_(/*62.77*/{de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, label)}),format.raw/*62.166*/("""</li>
                """)))}/*63.19*/else/*63.23*/{_display_(Seq[Any](format.raw/*63.24*/("""
                    """),format.raw/*64.21*/("""<li class="breadcrumb-item active" aria-current="page">"""),_display_(/*64.77*/{Messages(label)}),format.raw/*64.93*/("""</li>
                """)))}),format.raw/*65.18*/("""
            """)))}),format.raw/*66.14*/("""
        """)))}),format.raw/*67.10*/("""
        """),format.raw/*68.9*/("""</ol>
    </nav>"""))}
    }
  }

  // Converts the array to an IndexedSeq and spreads it as varargs, so render(Array(("a", Nil)), m)
  // is the same as apply(("a", Nil))(m).
  def render(args:Array[(String, Seq[(Symbol, Any)])],messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(args.toIndexedSeq:_*)(messages)

  // Curried form of render: arguments first, then Messages, each step calling the same apply.
  def f:((Array[(String, Seq[(Symbol, Any)])]) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (args) => (messages) => apply(args.toIndexedSeq:_*)(messages)

  // Returns this object itself, typed as its own singleton type.
  def ref: this.type = this

}
