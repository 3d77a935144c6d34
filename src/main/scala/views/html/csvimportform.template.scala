/*
 * Renders the CSV import page, which has three parts: a script tag, the mapping form and a preview
 * card. The script tag, csvimportform.js, receives named arguments: the column count and labels,
 * up to 200 rows of cell data, localized yes, no and deleted texts, a websocket URL and the file
 * id. The form starts with the CSRF field, global errors, a headline checkbox and an optional
 * number-format select. It then gives each field either a separator rule or an input group that
 * pairs a fixed-value control with a column select. The preview table's body is left empty in the
 * HTML, and render and f reach the same apply with flat or curried parameters.
 */
package views.html

import controllers.util.CsvImport._
import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.api.mvc.Call
import play.i18n.{ Messages => JMessages }
import play.data.{ DynamicForm, Form }
import play.mvc.Http
import play.twirl.api.{ BaseScalaTemplate, Format, HtmlFormat, Template11 }
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.helper.FieldConstructor
import views.html.forms.{ buildArgs, checkbox, free, hidden, select }
import views.Utils.webSocketUrl

/**
 * Implements Template11 over the eight page arguments plus the three implicits, so the framework
 * can call the page through render or f as well as through apply.
 */
object csvimportform extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat)
    with Template11[Call, Call, Call, Form[DynamicForm.Dynamic], java.util.List[Field], Array[Array[String]], String, java.lang.Boolean, Http.Request, JMessages, FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {
    /**
     * showLanguage decides whether the number-format select is shown. importData holds rows of
     * cells, and its row count sets both the script's line count and the "more lines" note. The
     * implicit request feeds the CSRF field and the websocket URL. The messages' locale picks the
     * BankingApiMessages texts.
     */
    def apply(action: Call,
              backNavigation: Call,
              controllerSocket: Call,
              form: Form[DynamicForm.Dynamic],
              fields: java.util.List[Field],
              importData: Array[Array[String]],
              fileId: String,
              showLanguage: java.lang.Boolean)
             (implicit request: Http.Request, messages: JMessages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {
        // Because this is a def, getColumns runs again at each use: for the size, for columnsArg
        // and once for every non-separator field's select. Each result is a pair of option key and
        // label.
        def columns = getColumns(importData, messages)
        // Turns each column pair into a script argument named after its key, so a pair ("3",
        // "Amount") becomes "column_3" -> "Amount".
        def columnsArg = columns.map { column =>
            ("column_" + column._1) -> column._2
        }
        
        // only the first 200 lines are handed to the preview script
        def importDataArg = importData.zipWithIndex.flatMap { case (line, i) =>
            // The row filter sits inside each row, so rows from index 200 on are still visited but
            // yield no pairs. The cell at row 1, column 2 holding "12.50" becomes "importdata_1_2"
            // -> "12.50", while row 250 adds nothing.
            line.zipWithIndex.filter { _ => i < 200 }.map { case (cell, j) =>
                "importdata_" + i + "_" + j -> cell
            }
        }

        // Returns a Symbol pair in both branches, so the result can always be passed as one extra
        // argument to helper.input. Mandatory fields get the "mandatory" class, and all others get
        // '_a paired with null.
        def mandatoryClass(field: Field) = {
            if (field.isMandatory) {
                ('_class -> "mandatory")
            } else {
                ('_a -> null)
            }
        }

        // Looks up errors under the field's own id. Its fixed-value control is named with a "_fix"
        // suffix, yet it takes its styling from the base field's errors, not from its own key.
        def invalidClass(fieldHtmlId: String) = if (form(fieldHtmlId).hasErrors) "is-invalid" else ""

        // The parts render in the order script, form, preview card. The "lines" argument is
        // min(rows, 200), matching the cut in importDataArg, so 350 rows send "lines" = 200 and
        // the preview later reports 150 more.
        _display_(Seq[Any](
            format.raw("\n    "),
            format.raw("\n\n    "),
            format.raw("\n\n    "),
            format.raw("\n\n    "),
            format.raw("\n\n    "),
            format.raw("\n\n    "),
            _display_(javascript("csvimportform.js", "csvimportform_js")(Seq(
                "columns" -> columns.size.toString,
                "lines" -> Math.min(importData.length, 200).toString,
                "message-yes" -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yes"),
                "message-no" -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.no"),
                "message-deleted" -> Messages("csv.deleted"),
                "websocket-url" -> webSocketUrl(controllerSocket, request),
                "file-id" -> fileId) ++ columnsArg ++ importDataArg: _*)),
            format.raw("\n\n    "),
            _display_(helper.form(action) {
                // The CSRF field comes first inside the form. Global form errors are shown at the
                // top, while errors keyed "csv" (held by the dynamic form as "data[csv]") are shown below the buttons.
                _display_(Seq[Any](
                    format.raw("\n        "),
                    _display_(helper.CSRF.formField),
                    format.raw("\n        "),
                    _display_(globalErrors(form.globalErrors())),
                    format.raw("\n\n        "),
                    format.raw("<div class=\"alert alert-warning\" id=\"csv_import_warning\"></div>\n\n        "),
                    _display_(checkbox(form("hasHeadline"),
                             '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csvHasHeader"))),
                    format.raw("\n\n        "),
                    _display_(if (showLanguage) {
                        // Renders only when showLanguage is true, with getLanguages supplying the
                        // options. The else branch yields null, which _display_ renders as
                        // nothing.
                        _display_(Seq[Any](
                            format.raw("\n            "),
                            _display_(select(form("numberFormat"),
                                   getLanguages(messages),
                                   '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.numberFormat"))),
                            format.raw("\n        ")))
                    } else null),
                    format.raw("\n\n        "),
                    _display_(for (field <- fields) yield {
                        // Walks the Java field list in its own order. The preview header walks the
                        // same list in the same order, so the form rows and the table columns line
                        // up, except that separators get no header cell.
                        _display_(Seq[Any](
                            format.raw("\n            "),
                            _display_(if (field.getType == FieldType.SEPARATOR) {
                                // A separator field renders only a horizontal rule and adds no
                                // input, so nothing is submitted for it.
                                _display_(Seq[Any](
                                    format.raw("\n                "),
                                    format.raw("<hr>\n            ")))
                            } else {
                                // helper.input wraps the body in the implicit field constructor
                                // and supplies the id, name, current value and extra args for the
                                // field's own key. The column select below uses all four.
                                _display_(Seq[Any](
                                    format.raw("\n                "),
                                    _display_(helper.input(form(field.getFieldId),
                                          '_label -> BankingApiMessages.getString(messages.lang.locale, field.getTextKey),
                                          mandatoryClass(field)) { (id, name, value, args) =>
                                        // Each group has the id "<fieldId>_group". The three type
                                        // checks below are separate ifs, but a field has one type,
                                        // so at most one fixed-value control appears. Any type
                                        // other than TEXT, COMBO or BOOLEAN gets none. The column
                                        // select after them is always rendered.
                                        _display_(Seq[Any](
                                            format.raw("\n                    "),
                                            format.raw("<div class=\"input-group "),
                                            _display_(invalidClass(field.getFieldId)),
                                            format.raw("\" id=\""),
                                            _display_(field.getFieldId),
                                            format.raw("_group\">\n                        "),
                                            _display_(if (field.getType == FieldType.TEXT) {
                                                // The fixed text box is named "<fieldId>_fix", so
                                                // its value is submitted under a key separate from
                                                // the column choice.
                                                _display_(Seq[Any](
                                                    format.raw("\n                            "),
                                                    format.raw("<input type=\"text\" class=\"form-control  "),
                                                    _display_(invalidClass(field.getFieldId)),
                                                    format.raw("\"\n                            id=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\" name=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\"\n                                "),
                                                    _display_(if (form(field.getFieldId + "_fix").value.isDefined) {
                                                        // The value attribute is written only when the form
                                                        // holds a "_fix" value, so a first render shows an
                                                        // empty box rather than an empty attribute.
                                                        _display_(Seq[Any](
                                                            format.raw("\n                                    "),
                                                            format.raw("value=\""),
                                                            _display_(form(field.getFieldId + "_fix").value.get),
                                                            format.raw("\"")))
                                                    } else null),
                                                    format.raw(">\n                        ")))
                                            } else null),
                                            format.raw("\n                        "),
                                            _display_(if (field.getType == FieldType.COMBO) {
                                                // A COMBO field lists its own getOptions pairs,
                                                // where the key becomes the option value and the
                                                // second part is the visible text.
                                                _display_(Seq[Any](
                                                    format.raw("\n                            "),
                                                    format.raw("<select id=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\" name=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\" class=\"form-control "),
                                                    _display_(invalidClass(field.getFieldId)),
                                                    format.raw("\">\n                            "),
                                                    _display_(for ((k, v) <- field.getOptions) yield {
                                                        // An option is marked "selected" only when the
                                                        // stored "_fix" value equals its key. Otherwise the
                                                        // bound value is Unit, which renders as nothing
                                                        // inside the tag.
                                                        _display_(Seq[Any](
                                                            format.raw("\n                                "),
                                                            _display_(defining(if (form(field.getFieldId + "_fix").value.isDefined
                                                                                   && form(field.getFieldId + "_fix").value.get.equals(k)) "selected"
                                                                               else ()) { s =>
                                                                // Writes one option, and s is either "selected" or
                                                                // empty.
                                                                _display_(Seq[Any](
                                                                    format.raw("\n                                    "),
                                                                    format.raw("<option value=\""),
                                                                    _display_(k),
                                                                    format.raw("\" "),
                                                                    _display_(s),
                                                                    format.raw(">"),
                                                                    _display_(v),
                                                                    format.raw("</option>\n                                ")))
                                                            }),
                                                            format.raw("\n                            ")))
                                                    }),
                                                    format.raw("\n                            "),
                                                    format.raw("</select>\n                        ")))
                                            } else null),
                                            format.raw("\n                        "),
                                            _display_(if (field.getType == FieldType.BOOLEAN) {
                                                // A BOOLEAN field always offers exactly two options,
                                                // with the values "true" and "false" shown as the
                                                // localized yes and no. Preselection needs an exact
                                                // match, so a stored "TRUE" or "1" leaves neither
                                                // option selected.
                                                _display_(Seq[Any](
                                                    format.raw("\n                            "),
                                                    format.raw("<select id=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\" name=\""),
                                                    _display_(field.getFieldId),
                                                    format.raw("_fix\" class=\"form-control "),
                                                    _display_(invalidClass(field.getFieldId)),
                                                    format.raw("\">\n                                "),
                                                    _display_(defining(if (form(field.getFieldId + "_fix").value.isDefined
                                                                           && form(field.getFieldId + "_fix").value.get
                                                                           .equals("true")) "selected"
                                                                       else ()) { s =>
                                                        // The "true" option is selected only when the stored
                                                        // "_fix" value is exactly "true".
                                                        _display_(Seq[Any](
                                                            format.raw("\n                                    "),
                                                            format.raw("<option value=\"true\" "),
                                                            _display_(s),
                                                            format.raw(">"),
                                                            _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yes")),
                                                            format.raw("</option>\n                                ")))
                                                    }),
                                                    format.raw("\n                                "),
                                                    _display_(defining(if (form(field.getFieldId + "_fix").value.isDefined
                                                                           && form(field.getFieldId + "_fix").value.get
                                                                           .equals("false")) "selected"
                                                                       else ()) { s =>
                                                        // The "false" option follows the same rule with
                                                        // "false", so an empty or missing value selects
                                                        // nothing.
                                                        _display_(Seq[Any](
                                                            format.raw("\n                                    "),
                                                            format.raw("<option value=\"false\" "),
                                                            _display_(s),
                                                            format.raw(">"),
                                                            _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.no")),
                                                            format.raw("</option>\n                                ")))
                                                    }),
                                                    format.raw("\n                            "),
                                                    format.raw("</select>\n                        ")))
                                            } else null),
                                            format.raw("\n                        "),
                                            format.raw("<select id=\""),
                                            _display_(id),
                                            format.raw("\" name=\""),
                                            _display_(name),
                                            format.raw("\" class=\"form-select form-control "),
                                            _display_(invalidClass(field.getFieldId)),
                                            format.raw("\" "),
                                            _display_(buildArgs(form(field.getFieldId), args)),
                                            format.raw(">\n                        "),
                                            _display_(for ((k, v) <- columns) yield {
                                                // Unlike the fixed controls, this select is bound to
                                                // the field's own key through the helper's id, name
                                                // and value. An option is selected when the current
                                                // value equals its column key, and buildArgs passes
                                                // on the helper args, including the mandatory class
                                                // pair.
                                                _display_(Seq[Any](
                                                    format.raw("\n                            "),
                                                    _display_(defining(if (value.isDefined && value.get.equals(k)) "selected" else ()) { s =>
                                                        // s is "selected" for the matching column key and
                                                        // Unit, which renders as nothing, for every other
                                                        // option.
                                                        _display_(Seq[Any](
                                                            format.raw("\n                                "),
                                                            _display_(defining(if (v.isEmpty) Messages("csv.useFixedValue") else v) { label =>
                                                                // A column whose label is empty is shown with the
                                                                // csv.useFixedValue text, so that entry reads as the
                                                                // choice to use the fixed control instead of a CSV
                                                                // column.
                                                                _display_(Seq[Any](
                                                                    format.raw("\n                                   "),
                                                                    format.raw("<option value=\""),
                                                                    _display_(k),
                                                                    format.raw("\" "),
                                                                    _display_(s),
                                                                    format.raw(">"),
                                                                    _display_(label),
                                                                    format.raw("</option>\n                                ")))
                                                            }),
                                                            format.raw("\n                            ")))
                                                    }),
                                                    format.raw("\n                        ")))
                                            }),
                                            format.raw("\n                        "),
                                            format.raw("</select>\n                    </div>\n                ")))
                                    }),
                                    format.raw("\n            ")))
                            }),
                            format.raw("\n        ")))
                    }),
                    format.raw("\n\n        "),
                    _display_(hidden(form("importData"))),
                    format.raw("\n\n        "),
                    _display_(free() {
                        // The submit button has the id csv_import_submit and carries a working
                        // label for while the import runs. The abort link simply navigates to
                        // backNavigation and submits nothing.
                        _display_(Seq[Any](
                            format.raw("\n            "),
                            _display_(submitbutton("csv_import_submit",
                                         Messages("general.import"),
                                         'labelWorking -> Messages("general.importing"), 'icon -> "fa-file-import")),
                            format.raw("\n            "),
                            format.raw("<a id=\"abort\" href=\""),
                            _display_(backNavigation),
                            format.raw("\" class=\"btn btn-secondary\" role=\"button\">"),
                            _display_(Messages("general.abort")),
                            format.raw("</a>\n        ")))
                    }),
                    format.raw("\n\n        "),
                    _display_(globalErrors(form.errors("data[csv]"))),
                    format.raw("\n    ")))
            }),
            format.raw("\n\n    "),
            format.raw("<div class=\"card\">\n        <div class=\"card-header\">\n            <h4 class=\"card-title\">"),
            _display_(Messages("csv.preview")),
            format.raw("</h4>\n        </div>\n        <div class=\"card-body bl-content-scrollable\">\n            <table class=\"table table-striped\" id=\"csv_import_preview\">\n                <thead>\n                    <tr>\n                    "),
            _display_(for (field <- fields) yield {
                // Adds one header cell per non-separator field, with its localized text key. For
                // fields [Date, separator, Amount], the header reads Date, Amount.
                _display_(Seq[Any](
                    format.raw("\n                        "),
                    _display_(if (field.getType != FieldType.SEPARATOR) {
                        _display_(Seq[Any](
                            format.raw("\n                            "),
                            format.raw("<th>"),
                            _display_(BankingApiMessages.getString(messages.lang.locale, field.getTextKey)),
                            format.raw("</th>\n                        ")))
                    } else null),
                    format.raw("\n                    ")))
            }),
            format.raw("\n                    "),
            format.raw("</tr>\n                </thead>\n                <tbody id=\"csv_import_preview_body\"></tbody>\n            </table>\n            "),
            _display_(if (importData.length > 200) {
                // Appears only past 200 rows and reports the rows left out of the preview: 350
                // rows give 150.
                _display_(Seq[Any](
                    format.raw("\n                "),
                    _display_(Messages("csv.morelines", importData.length - 200)),
                    format.raw("\n            ")))
            } else null),
            format.raw("\n        "),
            format.raw("</div>\n    </div>\n\n")))
    }
    
    /**
     * Takes all eleven values as plain parameters, as Template11 requires, and forwards them to
     * apply with the last three moved into the implicit list.
     */
    def render(action: Call, backNavigation: Call, controllerSocket: Call, form: Form[DynamicForm.Dynamic], fields: java.util.List[Field], importData: Array[Array[String]], fileId: String, showLanguage: java.lang.Boolean, request: Http.Request, messages: JMessages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(action,backNavigation,controllerSocket, form,fields,importData,fileId,showLanguage)(request,messages,fieldConstructor)
    /**
     * Offers the same rendering as a curried function: first the eight page arguments, then
     * request, messages and field constructor.
     */
    def f: (Call, Call, Call, Form[DynamicForm.Dynamic], java.util.List[Field], Array[Array[String]], String, java.lang.Boolean) => (Http.Request, JMessages, FieldConstructor) => play.twirl.api.HtmlFormat.Appendable = (action: Call, backNavigation: Call, controllerSocket: Call, form: Form[DynamicForm.Dynamic], fields: java.util.List[Field], importData: Array[Array[String]], fileId: String, showLanguage: java.lang.Boolean) => (request: Http.Request, messages: JMessages, fieldConstructor: FieldConstructor) => apply(action,backNavigation,controllerSocket, form,fields,importData,fileId,showLanguage)(request,messages,fieldConstructor)
    /**
     * Gives the template object itself, typed as its own singleton type.
     */
    def ref: this.type = this
}
