/*
 * Renders a booking-type filter control as one Bootstrap input group: a select of comparators
 * beside a short text box, plus a script include given both element ids. apply hands the markup to
 * Play's input helper as its body, so the implicit field constructor wraps it. The select takes
 * its options from Utils.getbookingTypeComparators for the request's locale, and the text box is
 * bound to the form field named fieldName plus "Text". f and render take the extra arguments as an
 * array and pass them to apply as varargs.
 */
package views.html.cm

import models.BookingFilterForm
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template6}
import play.twirl.api.TwirlFeatureImports._
import views.html.forms.buildArgs
import views.html.helper.{FieldConstructor, input}
import views.html.javascript
import play.core.j.PlayFormsMagicForJava._
import views.Utils

  // Implements Template6 so the template can be called generically with the form, field name,
  // argument array, request, messages and field constructor.
  object bookingTypeCombo extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
    with Template6[play.data.Form[BookingFilterForm], String, Array[(Symbol, Any)], Request, Messages, FieldConstructor, HtmlFormat.Appendable] {

    // Provides both a full combo plus an input text field for the bookings.
    // See views.Utils.getbookingTypeComparators

    def apply(form: play.data.Form[BookingFilterForm], fieldName: String, comparatorArgs: (Symbol,Any)*)
             (implicit request: Request, messages: Messages, fieldConstructor: views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {
      _display_ {

        def selected(flag: java.lang.Boolean) : String = {
          if (flag) "selected" else ""
        }
        // Yields Bootstrap's is-invalid class when the named form field has errors, else an empty
        // string, so the class attribute is unchanged.
        def invalidClass(fieldHtmlId: String) : String = {
          if (form(fieldHtmlId).hasErrors) "is-invalid" else ""
        }

        // The script is told the select id is fieldName and the text box id is fieldName plus
        // "Text", e.g. "type" and "typeText", so those names must match the fields rendered below.
        Seq[Any](format.raw("\n    "),
          format.raw("\n\n    "),
          format.raw("\n\n    "),
          _display_(javascript("cm/bookingTypeCombo.js",
            "bookingTypeCombo_js")(
            "select-field-id" -> fieldName,
            "textfield-id" -> (fieldName+"Text")
          )),
          format.raw("\n\n    "),
          _display_(input(form(fieldName), comparatorArgs: _*) {
            (id, name, value, params) =>
              // The helper supplies the select's id, name, current value and leftover params;
              // params gain a class entry before buildArgs turns them into attributes.
              _display_(Seq[Any](format.raw("\n        "),
                format.raw("<div class=\"input-group "),
                _display_(invalidClass(fieldName)),
                format.raw("\">\n            <select id=\""),
                _display_(id),
                format.raw("\" name=\""),
                _display_(name),
                format.raw("\" "),
                _display_(buildArgs(form(fieldName), params + ('class -> ("form-select w-50 " + invalidClass(fieldName))))(messages.asScala)),
                format.raw(">\n            "),
                _display_(for ((k, v) <- Utils.getbookingTypeComparators(messages.lang.toLocale)) yield {
                  // One option per comparator pair; it is selected only when the field's value
                  // equals its key, and a missing value is compared as an empty string.
                  _display_(Seq[Any](format.raw("\n                "),
                    format.raw("<option value=\""),
                    _display_(k),
                    format.raw("\" "),
                    _display_(selected(value.getOrElse("").equals(k))),
                    format.raw(">"),
                    _display_(v),
                    format.raw("</option>\n            ")))
                }),
                format.raw("\n            "),
                format.raw("</select>\n            "),
                _display_(defining(form(fieldName + "Text")) { textField =>
                  // The text box allows at most three characters and shows the invalid style from
                  // the select field's errors, not its own.
                  _display_(Seq[Any](format.raw("\n                "),
                    format.raw("<input type=\"text\" id=\""),
                    _display_(textField.id),
                    format.raw("\" name=\""),
                    _display_(textField.name),
                    format.raw("\" value=\""),
                    _display_(textField.value),
                    format.raw("\"\n                class=\"form-control w-50 "),
                    _display_(invalidClass(fieldName)),
                    format.raw("\" maxlength=\"3\">\n            ")))
                }),
                format.raw("\n        "),
                format.raw("</div>\n    ")))
          }),
          format.raw("\n"))
      }
    }

    def f:((play.data.Form[BookingFilterForm], String, Array[(Symbol,Any)]) => (Request, Messages, views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) =
      (form, field, comparatorArgs) =>
        (request, messages, fieldConstructor) =>
          // Converts the argument array to a sequence so it can be spread into apply's varargs.
          apply(form, field, comparatorArgs.toIndexedSeq: _*)(request, messages, fieldConstructor)

    def render(form:play.data.Form[BookingFilterForm], fieldName:String, comparatorArgs:Array[(Symbol,Any)], request:Request, messages:Messages, fieldConstructor:views.html.helper.FieldConstructor) =
      apply(form, fieldName, comparatorArgs.toIndexedSeq: _*)(request, messages, fieldConstructor)

    /**
     * Returns the template object itself.
     */
    def ref: this.type = this
  }
