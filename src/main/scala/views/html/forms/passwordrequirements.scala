/*
 * Renders the password requirement descriptions for the current locale as an HTML heading followed
 * by a bulleted list, all inside the free() block. The descriptions come from PasswordRequirement,
 * looked up with the locale of the implicit messages' language. When the description is empty, the
 * branch yields null, so only whitespace is emitted inside free().
 */
package views.html.forms

import de.businesslogics.banking.api.PasswordRequirement
import play.i18n.Messages
import play.core.j.PlayMagicForJava._
import views.html.helper

object passwordrequirements extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[helper.FieldConstructor,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply()(implicit fieldConstructor: helper.FieldConstructor, messages: Messages):play.twirl.api.HtmlFormat
.Appendable = {
    _display_ {
      {

        // Declared as a def, so the lookup runs again at each use: once for the emptiness check
        // and once for mapping the entries into list items.
        def /*4.2*/passwordDescription/*4.20*/ = {{PasswordRequirement.getRequirement.getDescription(messages.lang.locale)}};

        Seq[Any](format.raw/*2.1*/("""
"""),format.raw/*4.55*/("""

"""),_display_(/*6.2*/free() {_display_(Seq[Any](format.raw/*6.15*/("""
    """),_display_(/*7.6*/if(!passwordDescription.isEmpty)/*7.38*/{_display_(Seq[Any](format.raw/*7.39*/("""
        """),format.raw/*8.9*/("""<h5>"""),_display_(/*8.14*/messages/*8.22*/("preferences.passwordrequirements")),format.raw/*8.57*/("""</h5>
        <ul>
        """),_display_(/*10.10*/passwordDescription/*10.29*/.map/*10.33*/ { s =>_display_(Seq[Any](format.raw/*10.40*/("""
            """),format.raw/*11.13*/("""<li>"""),_display_(/*11.18*/s),format.raw/*11.19*/("""</li>
        """)))}),format.raw/*12.10*/("""
        """),format.raw/*13.9*/("""</ul>
    """)))} else {null} ),format.raw/*14.6*/("""
""")))}))
      }
    }
  }

  /**
   * render and f adapt the curried apply to the Template2 shape, passing both implicits
   * explicitly.
   */
  def render(fieldConstructor:helper.FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply()(fieldConstructor,messages)

  def f:(() => (helper.FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = () => (fieldConstructor,messages) => apply()(fieldConstructor,messages)

  def ref: this.type = this

}
