/*
 * Renders one HTML input group for a tax-office payment dateline: selects for date type, two
 * months and a quarter, a year number input and a date picker, all named under the form key
 * datelines[index]. When an AustrianFeeMessage is given, its date info preselects these controls
 * and each of its fee items is rendered as a fee line below. With no message, the year and date
 * fall back to the current time. The editable flag switches the controls between disabled/readonly
 * and editable, and decides whether the remove, blank fee line and add-fee-line controls appear.
 * The local helper defs in apply compute every attribute, and render and f forward to apply.
 */
package views.html.payments

import de.businesslogics.format.sepa.at.{AustrianFeeMessage, AustrianFeeMessageHandler}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.TwirlFeatureImports._
import views.Utils

import java.util.Calendar
import models.TaxOfficePaymentForm
import views.html.forms.datepickerfield
import views.html.helper
import views.html.javascript

/**
 * Template8 fixes the eight inputs (index, form, fee message, editable flag, extra args, field
 * constructor, request, messages) and the HTML result type.
 */
object taxofficedateline extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)], views.html.helper.FieldConstructor, play.mvc.Http.Request, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The implicit field constructor, request and messages are passed on to helper.input,
   * datepickerfield, javascript and taxofficefeeline.
   */
  def apply(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, request: play.mvc.Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

    // Form key for this dateline, for example index "2" gives "datelines[2]"; the sub-controls
    // append ".datetype", ".month1", ".year" and so on.
    def datelineid(index: String) = "datelines["+index+"]"

    // Year from the fee message's date info, or the current calendar year when there is no
    // message.
    def year(feeMessage: Option[AustrianFeeMessage]) = dateInfo(feeMessage).map(_.getYear).getOrElse(currentYear)

    def currentYear = Calendar.getInstance().get(Calendar.YEAR)

    // Six digits: two-digit year, month, day of today, used only when the message carries no date
    // info.
    def todayString = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date)

    def date(feeMessage: Option[AustrianFeeMessage]) = dateInfo(feeMessage).map(_.getDate()).getOrElse(Calendar.getInstance())

    // None when feeMessage is None; a message whose getDateInfo is null is parsed as if dated
    // today. A new FeeMessageDate is built on every call, and the template calls this once per
    // select.
    def dateInfo(feeMessage: Option[AustrianFeeMessage]) = feeMessage.map(x => new AustrianFeeMessageHandler.FeeMessageDate(if (x.getDateInfo != null ) x.getDateInfo else todayString))

    // Only the exact index "XXXX" disables the line; any other index, including empty, leaves it
    // enabled.
    def disabled(index: String) = "XXXX" == index

    // Errors are read from the dateline's parent key, so one error marks every sub-control of the
    // line.
    def hasError(form: Form[TaxOfficePaymentForm], index: String):Boolean = form.apply(datelineid(index)).errors.nonEmpty

    // Keeps the caller's '_class and appends the dateline class. For example, '_class -> "wide"
    // with an error gives "wide bl-taxoffice-dateline text-danger"; without a '_class the result
    // starts with a space.
    def classValue(form: Form[TaxOfficePaymentForm], index: String, args: (Symbol, Any)*) =
      if (hasError(form,index))
        args.toMap.getOrElse('_class,"").toString + " bl-taxoffice-dateline" + " text-danger"
      else
        args.toMap.getOrElse('_class,"").toString + " bl-taxoffice-dateline"

    // Reads the enclosing template index, not a parameter, so the default id is
    // "bl-taxoffice-dateline_" plus that index.
    def idValue(args: (Symbol, Any)*) = args.toMap.getOrElse('_id, "bl-taxoffice-dateline_" + index)

    // The computed '_class, 'id and an empty '_label are appended after the caller's own args
    // rather than replacing them.
    def globalArgs() = args.toSeq ++ Seq('_class -> classValue(form, index, args:_*), 'id -> idValue(args:_*), '_label -> "")

    // Yields "disabled" when the line is disabled or not editable, so a read-only line also
    // disables its selects and year input.
    def disabledTag = if (!disabled(index) && editable) "" else "disabled"

    // Readonly text is written only on the year input; the date picker gets readonlyArg instead.
    def readonlyTag = if (!editable) "readonly=true" else ""

    def readonlyArg = 'readonly -> !editable

    // an enabled field gets the neutral '_a attribute instead of 'disabled
    def disabledArg = if (disabled(index)) 'disabled -> true else '_a -> false

    // Null-safe: a null key never matches, so no option is marked selected.
    def selectedTag(key: String, expected: String) = if (key != null && key.equals(expected)) "selected" else ""

    // Checks the given form key, always the dateline key here, so all controls share one invalid
    // state.
    def invalidClass(fieldHtmlId: String) = if (form(fieldHtmlId).hasErrors) "is-invalid" else ""

    //scalastyle:off line.size.limit
    Seq[Any](format.raw("\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "),
      _display_(javascript("datepicker.js")()), format.raw("\n    "),
      _display_(helper.input(form(datelineid(index)), globalArgs():_*) { (id, name, value, params) =>
        // Builds the input group: four selects, a year input limited to ten years before and two
        // after the current year, and a date picker whose value is the message date, or now,
        // formatted with the locale's pattern from Utils.
        _display_(Seq[Any](format.raw("\n        "),
          format.raw("<div class=\"input-group "), _display_(invalidClass(datelineid(index))),
          format.raw("\">\n            <select class=\"form-control form-select bl-taxoffice-datetypeselect "),
          _display_(invalidClass(datelineid(index))), format.raw("\" id=\""),
          _display_(id), format.raw("_datetype\"\n            name=\""),
          _display_(name + ".datetype"),
          format.raw("\" data-target=\"feetype_"), _display_(index),
          format.raw("\" "), _display_(disabledTag),
          format.raw(">\n            "),
          _display_(defining(dateInfo(feeMessage).map(_.getDateType.name()).getOrElse("")) { selected =>
            // Preselects by the date type's enum name; with no fee message the value is "", so
            // only an option with an empty key would match.
            _display_(Seq[Any](format.raw("\n                "),
              _display_(for ((k, v) <- TaxOfficePaymentForm.dateTypeOptions(messages)) yield {
                // Date type labels go through Messages for translation, unlike the month and
                // quarter labels, which are printed as given.
                _display_(Seq[Any](format.raw("\n                    "), format.raw("<option value=\""), _display_(k),
                  format.raw("\" "), _display_(selectedTag(k, selected)), format.raw(">"),
                  _display_(Messages(v)), format.raw("</option>\n                ")))
              }), format.raw("\n            ")))
          }), format.raw("\n            "),
          format.raw("</select>\n            <select class=\"form-control form-select "),
          _display_(invalidClass(datelineid(index))), format.raw("\" id=\""),
          _display_(id), format.raw("_month1\" name=\""),
          _display_(name + ".month1"),
          format.raw("\" "), _display_(disabledTag),
          format.raw(">\n            "),
          _display_(defining(dateInfo(feeMessage).map(_.getMonth1).getOrElse("")) { selected =>
            // Month1 preselects from getMonth1 and compares it to the monthOptions keys.
            _display_(Seq[Any](format.raw("\n                "),
              _display_(for ((k, v) <- TaxOfficePaymentForm.monthOptions(messages)) yield {
                _display_(Seq[Any](format.raw("\n                    "), format.raw("<option value=\""), _display_(k),
                  format.raw("\" "), _display_(selectedTag(k, selected)), format.raw(">"),
                  _display_(v), format.raw("</option>\n                ")))
              }), format.raw("\n            ")))
          }), format.raw("\n            "),
          format.raw("</select>\n            <select class=\"form-control form-select "),
          _display_(invalidClass(datelineid(index))), format.raw("\" id=\""),
          _display_(id), format.raw("_month2\" name=\""),
          _display_(name + ".month2"),
          format.raw("\" "), _display_(disabledTag),
          format.raw(">\n            "),
          _display_(defining(dateInfo(feeMessage).map(_.getMonth2).getOrElse("")) { selected =>
            // Month2 uses the same monthOptions list but preselects from getMonth2.
            _display_(Seq[Any](format.raw("\n                "),
              _display_(for ((k, v) <- TaxOfficePaymentForm.monthOptions(messages)) yield {
                _display_(Seq[Any](format.raw("\n                    "), format.raw("<option value=\""), _display_(k),
                  format.raw("\" "), _display_(selectedTag(k, selected)), format.raw(">"),
                  _display_(v), format.raw("</option>\n                ")))
              }), format.raw("\n            ")))
          }), format.raw("\n            "),
          format.raw("</select>\n            <select class=\"form-control form-select "),
          _display_(invalidClass(datelineid(index))), format.raw("\" id=\""),
          _display_(id), format.raw("_quarter\" name=\""),
          _display_(name + ".quarter"),
          format.raw("\" "), _display_(disabledTag),
          format.raw(">\n            "),
          _display_(defining(dateInfo(feeMessage).map(_.getQuarterString).getOrElse("")) { selected =>
            // Quarter preselects from getQuarterString against the quarterOptions keys.
            _display_(Seq[Any](format.raw("\n                "),
              _display_(for ((k, v) <- TaxOfficePaymentForm.quarterOptions(messages)) yield {
                _display_(Seq[Any](format.raw("\n                    "), format.raw("<option value=\""), _display_(k),
                  format.raw("\" "), _display_(selectedTag(k, selected)), format.raw(">"),
                  _display_(v), format.raw("</option>\n                ")))
              }), format.raw("\n            ")))
          }), format.raw("\n            "),
          format.raw("</select>\n            <input type=\"number\" id=\""), _display_(id),
          format.raw("_year\" name=\""),
          _display_(name + ".year"),
          format.raw("\" class=\"form-control "),
          _display_(invalidClass(datelineid(index))), format.raw("\" min=\""),
          _display_(currentYear - 10),
          format.raw("\"\n            max=\""),
          _display_(currentYear + 2), format.raw("\" value=\""),
          _display_(year(feeMessage)),
          format.raw("\" "), _display_(readonlyTag), format.raw(" "),
          _display_(disabledTag), format.raw(">\n            "),
          _display_(datepickerfield(form(datelineid(index) + ".date"), null, null, true,
            'value -> Utils.getJavaDatePickerFormat(messages.lang.locale).format(date(feeMessage).getTime),
            readonlyArg, disabledArg)),
          format.raw("\n            "),
          _display_(if (editable) {
            // The remove button appears only on editable lines.
            _display_(Seq[Any](format.raw("\n                "),
              format.raw("<button type=\"button\" class=\"btn btn-danger bl-taxoffice-remove-dateline\">\n                    <span class=\"fa fa-minus\" aria-hidden=\"true\"></span>\n                </button>\n            ")))
          } else null), format.raw("\n        "),
          format.raw("</div>\n    "),
          _display_(if (feeMessage.nonEmpty) {
            // Each fee item becomes a fee line indexed by its zero-based position, with the
            // dateline index passed alongside.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(for ((feeItem, i) <- feeMessage.get.getFeeItems.zipWithIndex) yield {
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(taxofficefeeline(i.toString, index, form, Some(feeItem), editable)), format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          } else {
            // No fee message: only whitespace is emitted.
            _display_(Seq[Any](format.raw("\n    ")))
          }), format.raw("\n\n    "),
          _display_(if (editable) {
            // Editable lines also get a fee line with index "YYYY" and no item, plus an add
            // button. Its data-feeline-index equals the current item count, for example 3 when
            // items 0 to 2 exist, or 0 with no message.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(taxofficefeeline("YYYY", index, form, None, editable)),
              format.raw("\n        "),
              format.raw("<button type=\"button\" class=\"btn btn-secondary bl-taxoffice-feeinputline bl-taxoffice-add-feeline\"\n        data-target=\"bl-taxoffice-feeline_"),
              _display_(index), format.raw("_YYYY\" data-feeline-index=\""),
              _display_(feeMessage.map(_.getFeeItems.size).getOrElse(0)),
              format.raw("\">\n            <span class=\"fa fa-plus bl-button-icon\" aria-hidden=\"true\"></span>\n            "),
              _display_(Messages("taxofficepayment.newfeeline")),
              format.raw("\n        "), format.raw("</button>\n    ")))
          } else {
            // Read-only lines get neither the blank fee line nor the add button.
            _display_(Seq[Any](format.raw("\n    ")))
          }), format.raw("\n    ")))
      }), format.raw("\n"))
    }
  }

  /**
   * Array-based entry point: converts args to a varargs sequence and passes the implicits
   * explicitly.
   */
  def render(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: Array[(Symbol, Any)], fieldConstructor: views.html.helper.FieldConstructor, request: play.mvc.Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(index, form, feeMessage, editable, args.toIndexedSeq:_*)(fieldConstructor, request, messages)

  /**
   * Curried function form of apply, with the explicit arguments first and the implicits second,
   * converting the args array the same way.
   */
  def f: ((String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)]) => (views.html.helper.FieldConstructor,play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (index, form, feeMessage, editable, args) => (fieldConstructor, request, messages) => apply(index, form, feeMessage, editable, args.toIndexedSeq:_*)(fieldConstructor, request, messages)

  /**
   * Returns this singleton template object.
   */
  def ref: this.type = this

}
