/*
 * Renders a Bootstrap dropdown-toggle button followed by a menu list built from an array of
 * symbol-keyed items. Each item is a sequence of (Symbol, value) pairs. A 'divider entry turns the
 * item into a separator. Otherwise the entries 'id, 'linkId, 'title, 'data, 'icon, 'image and
 * '_label drive the attributes and content of a menu link. The two local helpers build attribute
 * fragments, and the template body stitches them into the markup.
 */
package views.html.forms

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._

import views._
import views.html.helper._

object textFieldDropdownButton extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[String,Array[Seq[(Symbol, Any)]],FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The field constructor is implicit in the signature but never read in the body; only the
   * messages provider is used, for label lookup.
   */
  def apply(id: String, dropdownItems:Array[Seq[(Symbol, Any)]])(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Renders tag="value" when the item carries the given symbol, otherwise nothing
        def getHtmlArg(a: Seq[(Symbol, Any)], s: Symbol, tag: String) = {
            // The tag name is escaped with HtmlFormat and the value with Utils.escapeNullsafe.
            // When a key appears more than once, only its first pair is used.
            if (a.exists(_._1 == s)) {
                Html(s"""${HtmlFormat.escape(tag)}="${Utils.escapeNullsafe(a.find(_._1 == s).get._2)}"""")
            } else {
                Html("")
            }
        }

        // Turns the item's 'data entries into data-* attributes
        def buildItemData(a: Seq[(Symbol, Any)]) = {
            Html(
                if (a.exists(_._1 == 'data)) {
                    (for ((k, v) <- a.find(_._1 == 'data).get._2.asInstanceOf[Seq[(Symbol, Any)]])
                        yield "data-" + HtmlFormat.escape(k.name) + "=" + "\"" + Utils.escapeNullsafe(v) + "\"").mkString(" ")
                } else {
                    ""
                })

        }

// The id attribute on the list is written only when id is non-null. A null dropdownItems yields an
// empty list, while the toggle button is still rendered.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""<button type="button" class="btn btn-secondary dropdown-toggle" data-bs-toggle="dropdown"></button>
<ul class="dropdown-menu dropdown-menu-end bl-combo-dropdown" """),_display_(if(id != null) {_display_(Seq[Any](format.raw("""
    """),format.raw("""id=""""),_display_(id),format.raw(""""""")))}),format.raw(""">
"""),_display_(if(dropdownItems != null) {_display_(Seq[Any](format.raw("""
    """),_display_(for(item <- dropdownItems) yield {_display_(Seq[Any](format.raw("""
        """),_display_(if(item.exists(_._1 == 'divider)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<li><hr class="dropdown-divider"></li>
        """)))}else{_display_(Seq[Any](format.raw("""
            """),format.raw("""<li """),_display_(getHtmlArg(item, 'id, "id")),format.raw(""">
                <a class="dropdown-item" """),_display_(getHtmlArg(item, 'linkId, "id")),format.raw(""" """),format.raw("""role="button"
                    """),_display_(getHtmlArg(item, 'title, "title")),format.raw(""" """),_display_(buildItemData(item)),format.raw(""">
                    """),_display_(if(item.exists(_._1 == 'icon)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<span class=""""),_display_(item.find(_._1 == 'icon).get._2),format.raw(""" """),format.raw("""bl-action-menu-icon"></span>
                    """)))}),format.raw("""
                    """),_display_(if(item.exists(_._1 == 'image)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<img src=""""),_display_(item.find(_._1 == 'image).get._2),format.raw("""" class="bl-action-menu-icon"
                        alt="Icon">
                        """)))}),format.raw("""
                    """),_display_(item.find(_._1 == '_label).getOrElse('x -> "")._2 match {case str: String =>Messages(str)(messagesProvider)
                        // A String label is looked up as a message key. Any other value, such as
                        // Html, is displayed unchanged. A missing '_label falls back to an empty
                        // String and so takes the String branch.
                        case _ =>item.find(_._1 == '_label).getOrElse('x -> "")._2
                    }),format.raw("""
                """),format.raw("""</a>
            </li>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""),format.raw("""</ul>
"""))
      }
    }
  }

  // Positional form required by Template4; it passes both implicit arguments explicitly to apply.
  def render(id:String,dropdownItems:Array[Seq[(Symbol, Any)]],fieldConstructor:FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(id,dropdownItems)(fieldConstructor,messagesProvider)

  // Curried function form of apply, taking the two arguments first and the two context values
  // second.
  def f:((String,Array[Seq[(Symbol, Any)]]) => (FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (id,dropdownItems) => (fieldConstructor,messagesProvider) => apply(id,dropdownItems)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
