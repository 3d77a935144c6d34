/*
 * Wraps one message, looked up in the given Messages, in fixed masthead markup; render and f are
 * the same call in other forms.
 */
package views.html.branding

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.i18n.Messages

/**
 * The masthead: a header holding the text of message branding.blbankingweb.greybox, HTML-escaped.
 */
object blbankingwebgreybox extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template1[Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

// Only the message text passes through _display_, so it is escaped while the tags go out as
// written.
Seq[Any](format.raw("""<header class="bl-masthead">
    <h1>"""),_display_(messages.at("branding.blbankingweb.greybox")),format.raw("""</h1>
</header>
"""))
    }
  }

  // Template1 form of apply.
  def render(messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(messages)

  def f:((Messages) => play.twirl.api.HtmlFormat.Appendable) = (messages) => apply(messages)

  def ref: this.type = this

}
