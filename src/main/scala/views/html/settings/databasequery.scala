/*
 * Renders the admin settings page for running a database query and showing its output. The page
 * sits in the main layout under the Settings menu, with breadcrumbs back to the admin preferences.
 * A card holds a form that posts to the executeQuery route. The form carries a CSRF token, global
 * form errors, an optional result section, a textarea bound to the form's text field, a submit
 * button and an abort link. The render and f members both pass their arguments on to apply.
 */
package views.html.settings

import play.i18n.{Messages => JavaMessages}
import play.data.{Form => JavaForm}
import play.mvc.Http.{Request => JavaRequest}
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.api.i18n.{Messages => ScalaMessages}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import views.html.helper.FieldConstructor

import models._
import controllers.routes
import views.Menu

/**
 * The four template parameters are the bound form, the result text, the request and the messages;
 * the HtmlFormat base makes displayed strings be HTML-escaped.
 */
object databasequery extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template4[JavaForm[SimpleTextForm], String, JavaRequest, JavaMessages, HtmlFormat.Appendable] {

  /**
   * Builds the page from one nested sequence. A null result means no query output, so the result
   * section is left out; any other value is shown line by line above the command textarea.
   */
  def apply(form: JavaForm[SimpleTextForm], result: String)(implicit request: JavaRequest, messages: JavaMessages): play.twirl.api.HtmlFormat.Appendable = {
    // field constructor shared by the free blocks and the textarea
    implicit def implicitField: FieldConstructor = views.Utils.getFormFieldConstructor(false)

    // The title and lead messages fill both the layout and the card header; request and messages
    // are passed to the layout by hand at the end of the call.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"),
      _display_(views.html.main(
        ScalaMessages("databasequery.title")(messages),
        ScalaMessages("databasequery.lead")(messages),
        Menu.Settings,
        "settings/preferences/database")(_display_(Seq[Any](format.raw("\n    \n    "),

        _display_(views.html.breadcrumbs("adminsettings" -> List('link -> routes.Preferences.showAdminPreferences()), "databasequery.title" -> null)(ScalaMessages.implicitMessagesProviderToMessages(messages))),
        format.raw("\n\n    "),

        _display_(views.html.forms.free()(_display_(Seq[Any](format.raw("\n        "),
          format.raw("<div class=\"card\">\n            "),
          _display_(views.html.cardheaderinfo(ScalaMessages("databasequery.title")(messages), ScalaMessages("databasequery.lead")(messages))),
          format.raw("\n\n            "),
          _display_(views.html.helper.form(routes.DatabaseMigration.executeQuery()) {
            // The CSRF field takes the Java request converted to a Scala request header, so the
            // POST to executeQuery carries a token.
            _display_(Seq[Any](format.raw("\n                "),
              format.raw("<div class=\"card-body\">\n                    "),
              _display_(views.html.helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),
              format.raw("\n                    "),
              _display_(views.html.globalErrors(form.globalErrors())(messages)),
              format.raw("\n                    "),
              _display_(if (result != null) {
                // The result is split on newlines and each line gets its own paragraph, so "a\nb"
                // shows two paragraphs; an empty string still shows the section with one empty
                // paragraph.
                _display_(Seq[Any](format.raw("\n                        "),
                  _display_(views.html.forms.free('_label -> "databasequery.result")(_display_(Seq[Any](format.raw("\n                            "),
                    _display_(result.split("\n").map { line =>
                      // Each line is shown through the template's escaping, so query output cannot
                      // inject markup.
                      _display_(Seq[Any](format.raw("\n                                "),
                        format.raw("<p class=\"bl-form-text\">"),
                        _display_(line),
                        format.raw("</p>\n                            ")))
                    }),
                    format.raw("\n                        "))))(implicitField, ScalaMessages.implicitMessagesProviderToMessages(messages))),
                  format.raw("\n                    ")))
              } else {
                // A null given to the display step adds nothing to the page.
                null
              }),
              format.raw("\n                    "),
              _display_(views.html.helper.textarea(javaFieldtoScalaField(form("text")), '_label -> "databasequery.command", if (javaFieldtoScalaField(form("text")).hasErrors) {'class -> "form-control is-invalid"} else {'class -> "form-control"})(implicitField, messages)),
              format.raw("\n                "),
              format.raw("</div>\n                <div class=\"card-footer\">\n                    <label for=\"\" class=\"col-sm-3 col-form-label text-end fw-bold\"></label>\n                    "),
              _display_(views.html.submitbutton("execute_query_submit", ScalaMessages("databasequery.execute")(messages), 'icon -> "fa-terminal")(request, messages)),
              format.raw("\n                    "),
              format.raw("<a href=\""),
              _display_(routes.Preferences.showAdminPreferences()),
              format.raw("\" class=\"btn btn-secondary\" role=\"button\">"),
              _display_(ScalaMessages("general.abort")(messages)),
              format.raw("</a>\n                </div>\n            ")))
          }),
          format.raw("\n\n        "),
          format.raw("</div>\n    "))))(implicitField, ScalaMessages.implicitMessagesProviderToMessages(messages))),
        format.raw("\n"))))(request, messages)),
      format.raw("\n")))
  }

  /**
   * Takes every argument in one plain list, for callers that do not supply implicits.
   */
  def render(form: JavaForm[SimpleTextForm], result: String, request: JavaRequest, messages: JavaMessages) = {
    apply(form, result)(request, messages)
  }

  /**
   * Curried form of apply: the form and result first, then the request and messages.
   */
  def f = (form: JavaForm[SimpleTextForm], result: String) => (request: JavaRequest, messages: JavaMessages) => apply(form, result)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref = this
}
