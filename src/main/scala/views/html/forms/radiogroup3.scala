package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.twirl.api._
import views.html.helper.FieldConstructor
import views.html.helper.input

object radiogroup3 extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[Field, Seq[(String, String, Boolean)], Array[(Symbol, Any)], FieldConstructor, MessagesProvider, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * One radio button per option, all sharing the field's name. The options are (value, label,
   * hidden) as select3 and checkboxgroup3 take them: the label is shown as given, and a hidden
   * option stays in the page but is not displayed. The option equal to the field's value is
   * checked. Each radio gets the id <id>_<value>, which its label refers to.
   */
  def apply(field: Field, options: Seq[(String, String, Boolean)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): play.twirl.api.HtmlFormat.Appendable = {

    def checkedValue(key: String, value: Option[String]): String = {
      if (key != null && value.isDefined && value.get == key) "checked" else ""
    }

    _display_(Seq[Any](format.raw("\n"),
      _display_(input(field, args: _*) { (id, name, value, params) =>
        _display_(Seq[Any](format.raw("\n    "), format.raw("<div id=\""), _display_(id), format.raw("_options\">\n        "),
          _display_(if (options != null) {
            _display_(for ((k, v, h) <- options) yield {
              _display_(Seq[Any](format.raw("\n            "),
                format.raw("<div class=\"form-check form-check-inline\" "),
                _display_(if (h) { _display_(Seq[Any](format.raw("hidden"))) } else null),
                format.raw(">\n                <input class=\"form-check-input\" type=\"radio\" name=\""),
                _display_(name), format.raw("\" id=\""), _display_(id), format.raw("_"), _display_(k),
                format.raw("\" value=\""), _display_(k), format.raw("\" "), _display_(checkedValue(k, value)),
                format.raw("\n                "),
                _display_(buildArgs(field, params)),
                format.raw(">\n                <label class=\"form-check-label\" for=\""),
                _display_(id), format.raw("_"), _display_(k), format.raw("\">"), _display_(v),
                format.raw("</label>\n            </div>\n        ")))
            })
          } else null),
          format.raw("\n    "), format.raw("</div>\n")))
      }),
      format.raw("\n")))
  }

  /**
   * This is the Template5 entry point; the args array is turned into varargs for apply.
   */
  def render(field: Field, options: Seq[(String, String, Boolean)], args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): play.twirl.api.HtmlFormat.Appendable =
    apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)

  def f: (Field, Seq[(String, String, Boolean)], Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => play.twirl.api.HtmlFormat.Appendable =
    (field, options, args) => (fieldConstructor, messagesProvider) => apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)

  def ref: this.type = this

}
