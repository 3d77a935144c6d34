/*
 * Formats a date as localized medium-style date text using the locale of the implicit Messages. A
 * null date renders nothing.
 */
package views.html

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.{BaseScalaTemplate, Format}
import play.i18n.Messages

object date extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[java.util.Date,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A new DateFormat is created on each call from messages.lang.locale, so the output follows the
   * request's language.
   */
  def apply(date: java.util.Date)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// A null date renders only the surrounding line breaks.
Seq[Any](format.raw("""
"""),_display_(if (date != null) {_display_(Seq[Any](format.raw("""
"""),_display_(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, messages.lang.locale).format(date)),format.raw("""
""")))} else {null} ))
      }
    }
  }

  // Same as apply, with messages passed explicitly.
  def render(date:java.util.Date,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(date)(messages)

  def f:((java.util.Date) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (date) => (messages) => apply(date)(messages)

  def ref: this.type = this

}
