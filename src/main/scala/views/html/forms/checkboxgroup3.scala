/*
 * Renders a form field as inline checkboxes from (value, label, hidden) triples, wrapped by Play's
 * input helper. The helper supplies id, name, current value and params to the block. Options
 * flagged true are still emitted but carry the HTML hidden attribute on their wrapper div. A box
 * is pre-checked when its key and the field's numeric value share set bits, read as a bitmask.
 * render and f forward to apply for Twirl's generic callers.
 */
package views.html.forms

import play.twirl.api._
import play.api.data.Field
import play.api.i18n.Messages
import views.html.helper.FieldConstructor
import views.html.helper.input

object checkboxgroup3 extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[Field, Seq[(String, String, Boolean)], Array[(Symbol, Any)], FieldConstructor, Messages, play.twirl.api.HtmlFormat.Appendable] {

  // choices should be an association list, with a value, a label, and a boolean as to whether to hide it.
  def apply(field: Field, options: Seq[(String, String, Boolean)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: Messages): play.twirl.api.HtmlFormat.Appendable = {

    // checked when the key's bits are set in the field's numeric value
    def checkedValue(key: String, value: Option[String]): String = {
      value match {
        // Integer.valueOf throws on non-numeric text in either string. For example, value "6" with
        // key "2" gives 6 & 2 = 2, which is checked, and key "1" gives 0, which is not.
        case Some(n) if (Integer.valueOf(n) & Integer.valueOf(key)) > 0 => "checked"
        // When there is no value or no overlapping bits, an empty string adds nothing to the input
        // tag.
        case _ => ""
      }
    }

    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"),
      _display_(input(field, args: _*) { (id, name, value, params) =>
        _display_(Seq[Any](format.raw("\n    "), format.raw("<div>\n        "),
          _display_(for ((k, v, h) <- options) yield {
            // Hiding only affects display: a hidden option's input stays in the form, and its
            // checked state still comes from the bitmask. For h false, null is passed to _display_
            // in place of the attribute.
            _display_(Seq[Any](format.raw("\n            "),
              format.raw("<div class=\"form-check form-check-inline\" "),
              _display_(if (h) { _display_(Seq[Any](format.raw("hidden"))) } else null),
              format.raw(">\n                <input class=\"form-check-input\" type=\"checkbox\" name=\""),
              _display_(name), format.raw("\" id=\""), _display_(id), format.raw("_"), _display_(k),
              format.raw("\" value=\""), _display_(k), format.raw("\" "), _display_(checkedValue(k, value)),
              format.raw("\n                "),
              _display_(buildArgs(field, params)),
              format.raw(">\n                <label class=\"form-check-label\" for=\""),
              _display_(id), format.raw("_"), _display_(k), format.raw("\">"), _display_(v),
              format.raw("</label>\n            </div>\n        ")))
          }),
          format.raw("\n    "), format.raw("</div>\n")))
      }),
      format.raw("\n")))
  }

  def render(field: Field, options: Seq[(String, String, Boolean)], args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: Messages): play.twirl.api.HtmlFormat.Appendable =
    // Converts the Array to varargs and passes the implicits by hand, so this renders exactly what
    // apply does.
    apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messages)

  /**
   * Curried form of apply: the field, options and args come first, and the constructor and
   * messages come second.
   */
  def f: (Field, Seq[(String, String, Boolean)], Array[(Symbol, Any)]) => (FieldConstructor, Messages) => play.twirl.api.HtmlFormat.Appendable =
    (field, options, args) => (fieldConstructor, messages) => apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messages)

  /**
   * Gives back this singleton typed as itself.
   */
  def ref: this.type = this

}
