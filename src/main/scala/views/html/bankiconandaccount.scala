/*
 * Renders an account as its bank icon, with the account's default display name passed in as the
 * icon's content. The name is HTML-escaped before bankicon receives it. An optional anchor to the
 * account's bookings page can wrap the whole output. For a null account nothing but surrounding
 * whitespace is produced.
 */
package views.html

import controllers.routes;

      import de.businesslogics.banking.database.vo.Account
      import play.twirl.api.BaseScalaTemplate
      import play.twirl.api.Format
      import play.twirl.api.HtmlFormat
      import play.twirl.api.Template3
      import play.twirl.api.TwirlFeatureImports._

object bankiconandaccount extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with Template3[Account,Boolean,Boolean,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * withLink opens the anchor before the icon and closes it after, so the icon and name both sit
   * inside one link.
   */
  def apply(account: Account, withTooltip: Boolean = false, withLink: Boolean = false):play.twirl.api.HtmlFormat.Appendable = {

  /**
   * Called twice below, once for the null check and once for escaping.
   */
  def accountName(account : Account): String = {return Account.getDefaultDisplayName(account)};

    _display_(Seq[Any](format.raw("""
"""),format.raw("""
"""),format.raw("""

"""),_display_(
      if(account != null) {_display_(Seq[Any](format.raw("""
    """),_display_(defining(if (accountName(account) != null) HtmlFormat.escape(accountName(account)) else null) { content =>
          // If the name is null, content is null too; bankicon then shows only the icon, or
          // nothing if the bank has none.
          _display_(Seq[Any](format.raw("""
            """),_display_(if (withLink) _display_(Seq[Any](format.raw(""" """),format.raw("""<a href=""""),_display_(routes.Bookings.bookings(account.getId, null, null, null, null)),format.raw("""">"""))) else null),format.raw("""
            """),_display_(bankicon(account.getBank, withTooltip=withTooltip, content=content)),format.raw("""
            """),_display_(if (withLink) _display_(Seq[Any](format.raw(""" """),format.raw("""</a> """))) else null),format.raw("""
    """)))
        }),format.raw("""
"""))) } else null)))
  }

  /**
   * Template3 entry point without defaults.
   */
  def render(account: Account, withTooltip: Boolean, withLink: Boolean): play.twirl.api.HtmlFormat.Appendable = apply(account, withTooltip, withLink)

  /**
   * Exposes apply as a function value.
   */
  def f: (Account, Boolean, Boolean) => play.twirl.api.HtmlFormat.Appendable = (account, withTooltip, withLink) => apply(account, withTooltip, withLink)

  def ref = this
  
}
