/*
 * Renders a bank's icon as an inline image whose source comes from Banks.getB64BankIcon, followed
 * by caller-supplied HTML content. The icon is looked up only when a bank is given, and when no
 * icon comes back only the content is rendered. An optional tooltip shows the bank's display name.
 * render and f forward to apply so the template also fits the Template3 interface.
 */
package views.html

import controllers.Banks
import de.businesslogics.banking.database.vo.BankSettings
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.Template3
import play.twirl.api.TwirlFeatureImports._

object bankicon extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with Template3[BankSettings,Boolean,Html,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Defaults let callers pass only a bank, for example bankicon(bank), which gives an image with
   * no tooltip and no content.
   */
  def apply(bank: BankSettings, withTooltip: Boolean = false, content: Html = null): play.twirl.api.HtmlFormat.Appendable = {
    // defining binds the looked-up icon once, so Banks.getBankIcon runs a single time for both the
    // null check and the image source.
    _display_(Seq[Any](format.raw("""
    """),_display_(defining(if (bank != null) Banks.getBankIcon(bank) else null) { icon =>
          // Without an icon only the given content is rendered
          _display_(Seq[Any](format.raw("""
        """),_display_(if (icon != null) _display_(Seq[Any](format.raw("""
            """),format.raw("""<img src=""""),_display_(Banks.getB64BankIcon(icon)),format.raw("""" class="bl-bank-icon" """),_display_(if (withTooltip) _display_(Seq[Any](format.raw("""
                """),format.raw("""data-toggle="tooltip" title=""""),_display_(bank.getDisplayName),format.raw(""""
            """))) else null),format.raw(""" """),format.raw("""alt="Bank Icon">
            """),_display_(if (content != null) _display_(_display_(content)) else null),format.raw("""
        """))) else _display_(Seq[Any](format.raw("""
            """),_display_(content),format.raw("""
        """)))),format.raw("""
    """)))
        }),format.raw("""
""")))
  }

  /**
   * Template3 entry point with no defaults, so every argument must be given explicitly.
   */
  def render(bank: BankSettings, withTooltip: Boolean, content: Html): play.twirl.api.HtmlFormat.Appendable = apply(bank, withTooltip, content)

  /**
   * Exposes apply as a three-argument function value.
   */
  def f: (BankSettings, Boolean, Html) => play.twirl.api.HtmlFormat.Appendable = (bank, withTooltip, content) => apply(bank, withTooltip, content)

  /**
   * Returns the template object itself.
   */
  def ref = this

}
