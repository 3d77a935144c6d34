package views.html.forms

import de.businesslogics.banking.api.Filter
import de.businesslogics.banking.database.vo.FilterComparator
import java.util.Date
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._
import views.html.helper.FieldConstructor
import views.html.javascript

object comparedates extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template9[play.data.Form[_], String, Date, Date, Boolean, Array[(Symbol, Any)], FieldConstructor, play.i18n.Messages, play.mvc.Http.Request, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A date condition of a list filter: the comparator select "<fieldName>Comparator" and the date
   * pickers "<fieldName>From" and "<fieldName>To" of the filter form. The comparator is sent as the
   * ordinal of FilterComparator.Date (empty: no date condition); only BETWEEN reads the second date,
   * the other comparators compare with the first. startDate and endDate limit the pickers (null: no
   * limit). admin is true for the dates of administrative records (creation, fetch and log times),
   * which fall on any day, so the pickers offer weekend days too.
   */
  def apply(form: play.data.Form[_], fieldName: String, startDate: Date, endDate: Date, admin: Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: play.i18n.Messages, request: play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = {
    // The field constructor wraps the from date, so the label and its errors belong to it.
    _display_(Seq[Any](
      _display_(javascript.render("datepicker.js", null, null, Array.empty[(String, String)], request)),
      format.raw("\n"),
      _display_(views.html.helper.input(form(fieldName + "From"), args: _*) { (id, name, value, params) =>
        _display_(Seq[Any](format.raw("\n    "), format.raw("<div class=\"input-group\">\n        "),
          _display_(defining(form(fieldName + "Comparator"): play.api.data.Field) { comparatorField =>
            _display_(Seq[Any](format.raw("<select id=\""), _display_(comparatorField.id), format.raw("\" name=\""), _display_(comparatorField.name), format.raw("\" class=\"form-control form-select w-25\">\n            "),
              format.raw("<option value=\"\"></option>\n            "),
              _display_(for (c <- FilterComparator.Date.values) yield {
                _display_(defining(if (c.ordinal.toString.equals(comparatorField.value.getOrElse("-1"))) "selected" else "") { selected =>
                  _display_(Seq[Any](format.raw("<option value=\""), _display_(c.ordinal), format.raw("\" "), _display_(selected), format.raw(">"), _display_(Filter.getDateComparatorText(c, messages.lang.locale)), format.raw("</option>\n            ")))
                })
              }),
              format.raw("</select>\n        ")))
          }),
          _display_(datepickerfield(form(fieldName + "From"), startDate, endDate, admin, params.toSeq: _*)),
          format.raw("\n        <span class=\"input-group-text\">&ndash;</span>\n        "),
          _display_(datepickerfield(form(fieldName + "To"), startDate, endDate, admin)),
          format.raw("\n    </div>\n")))
      })))
  }

  /**
   * Takes the arguments as an array and spreads them into apply's varargs.
   */
  def render(form: play.data.Form[_], fieldName: String, startDate: Date, endDate: Date, admin: Boolean, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: play.i18n.Messages, request: play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(form, fieldName, startDate, endDate, admin, args.toIndexedSeq: _*)(fieldConstructor, messages, request)

  def f: ((play.data.Form[_], String, Date, Date, Boolean, Array[(Symbol, Any)]) => (FieldConstructor, play.i18n.Messages, play.mvc.Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (form, fieldName, startDate, endDate, admin, args) => (fieldConstructor, messages, request) => apply(form, fieldName, startDate, endDate, admin, args.toIndexedSeq: _*)(fieldConstructor, messages, request)

  def ref: this.type = this

}
