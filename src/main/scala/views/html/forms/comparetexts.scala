/*
 * Renders a text filter field as one input group, with a comparator dropdown before a text input,
 * all wrapped by Play's helper.input so the implicit field constructor decorates the markup. The
 * dropdown lists every FilterComparator.Text value, using its ordinal as the option value and
 * Filter.getTextComparatorText for the label in the current locale. Its selection comes from a
 * companion form field named fieldName plus "Comparator". render and f expose the same output
 * through other call shapes, both delegating to apply.
 */
package views.html.forms

import de.businesslogics.banking.api.Filter
import de.businesslogics.banking.database.vo.FilterComparator
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._

object comparetexts extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[play.data.Form[_], String, Array[(Symbol, Any)], views.html.helper.FieldConstructor, play.api.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  def apply(form: play.data.Form[_], fieldName: String, args: (Symbol, Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, messages: play.api.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_(Seq[Any](_display_(views.html.helper.input(form(fieldName), args: _*) { (id, name, value, params) =>
      _display_(Seq[Any](format.raw("\n    "), format.raw("<div class=\"input-group\">\n        "),
        // comparator dropdown, preselecting the option stored in the "<fieldName>Comparator" field
        _display_(defining(form(fieldName + "Comparator")) { comparatorField =>
          _display_(Seq[Any](format.raw("\n            "), format.raw("<select id=\""), _display_(comparatorField.id), format.raw("\" name=\""), _display_(comparatorField.name), format.raw("\" class=\"form-control form-select w-25\">\n            "),
            _display_(for (c <- FilterComparator.Text.values) yield {
              _display_(Seq[Any](format.raw("\n                "),
                _display_(defining(if (c.ordinal.toString.equals(comparatorField.value.getOrElse("-1"))) "selected" else "") { selected =>
                  _display_(Seq[Any](format.raw("\n                    "), format.raw("<option value=\""), _display_(c.ordinal), format.raw("\" "), _display_(selected), format.raw(">"), _display_(Filter.getTextComparatorText(c, messages.lang.locale)), format.raw("</option>\n                ")))
                }), format.raw("\n            ")))
            }), format.raw("\n            "), format.raw("</select>\n        ")))
        }), format.raw("\n    "),
        format.raw("<input type=\"text\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name), format.raw("\" maxlength=\"255\" "),
        _display_(if (value.isDefined) {
          _display_(Seq[Any](format.raw("\n        "), format.raw("value=\""), _display_(value.get), format.raw("\"\n        ")))
        } else null), format.raw(" "), _display_(buildArgs(form(fieldName), params + ('class -> "w-75"))), format.raw(">\n    </div>\n")))
    }(fieldConstructor, messages))))
  }

  /**
   * Converts the array to a sequence so it can be passed to apply's varargs.
   */
  def render(form: play.data.Form[_], fieldName: String, args: Array[(Symbol,Any)], fieldConstructor: views.html.helper.FieldConstructor, messages: play.api.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form, fieldName, args.toIndexedSeq:_*)(fieldConstructor, messages)

  def f:((play.data.Form[_],String,Array[(Symbol,Any)]) => (views.html.helper.FieldConstructor,play.api.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,fieldName,args) => (fieldConstructor,messages) => apply(form,fieldName,args.toIndexedSeq:_*)(fieldConstructor, messages)

  def ref: this.type = this

}
