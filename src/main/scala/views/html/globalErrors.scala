/*
 * Renders validation errors as a danger alert, and emits no alert when the list is null or empty.
 * A single error is shown either as raw HTML or as a localized message. Two or more errors become
 * a list, with each entry resolved through the implicit Messages.
 */
package views.html

import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.validation

object globalErrors extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[java.util.List[validation.ValidationError],play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(errors: java.util.List[validation.ValidationError])(implicit messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The null check comes before isEmpty, so a missing list short-circuits instead of being
        // dereferenced.
        Seq[Any](format.raw/*2.1*/("""
"""),_display_(if (errors != null && !errors.isEmpty) {
          _display_(Seq[Any](format.raw/*3.1*/("""
    """),format.raw/*4.5*/("""<div class="alert alert-danger" role="alert">
    """),_display_(if (errors.size == 1) {
      // With exactly one error only errors.head is read. Its text picks the branch: a message
      // containing EBICS_ skips the Messages lookup and ignores the arguments.
      _display_(Seq[Any](format.raw/*5.34*/("""
        """),_display_(if(errors.head.message.contains("EBICS_")) {
        // EBICS messages are rendered as raw HTML
        _display_(Seq[Any](format.raw/*6.10*/(""" """),format.raw/*6.11*/("""
            """),_display_(play.twirl.api.Html(errors.head.message)),format.raw/*7.14*/("""
        """)))
      } else {
        // Here the message is treated as a key and resolved together with the error's arguments.
        _display_(Seq[Any](format.raw/*8.10*/("""
            """),_display_(Messages(errors.head.message, errors.head.arguments)),format.raw/*9.97*/("""
        """)))
      }),format.raw/*10.6*/("""
    """)))
    } else {
      // Two or more errors: each becomes an li in list order, resolved by key and arguments.
      _display_(Seq[Any](format.raw/*11.8*/("""
        """),format.raw/*12.9*/("""<ul>
        """),_display_(errors.map{validationError =>_display_(Seq[Any](format.raw/*13.72*/("""
            """),format.raw/*14.13*/("""<li>"""),_display_(Messages(validationError.message(), validationError.arguments())),format.raw/*14.94*/("""</li>
        """)))}),format.raw/*15.10*/("""
        """),format.raw/*16.9*/("""</ul>
    """)))}),format.raw/*17.6*/("""
    """),format.raw/*18.5*/("""</div>
""")))
        } else {
          // Yields null instead of markup, so no empty alert div is produced.
          null
        }),format.raw/*19.2*/("""
"""))
      }
    }
  }

  /**
   * Positional form required by Template2; it forwards to apply with messages passed explicitly.
   */
  def render(errors:java.util.List[validation.ValidationError],messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(errors)(messages)

  /**
   * Curried function value matching the two parameter lists of apply.
   */
  def f:((java.util.List[validation.ValidationError]) => (play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (errors) => (messages) => apply(errors)(messages)

  def ref: this.type = this

}
