/*
 * Renders a tenant-switching dropdown button, or nothing when fewer than two tenant URLs are
 * given. apply turns each tenant name/URL pair into a dropdown entry, marks the one matching the
 * active tenant's name, and hands the list to navbarbutton; render and f forward to apply.
 */
package views.html

import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import de.businesslogics.banking.database.vo.Tenant

object tenantSelectButton extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template4[Tenant, play.mvc.Call, Seq[(String, play.mvc.Call)], play.api.i18n.Messages, HtmlFormat.Appendable] {

  def apply(activeTenant: Tenant, emptyTenantUrl: play.mvc.Call, tenantUrls: Seq[(String, play.mvc.Call)])(implicit messages: play.api.i18n.Messages): HtmlFormat.Appendable = {
    _display_ {

      {
        // one dropdown entry per tenant, the active tenant marked
        def tenantItems = for ((name, url) <- tenantUrls) yield Seq(
          '_label -> name,
          'link -> url,
          'class -> { if (activeTenant != null && name.equals(activeTenant.getName)) "active" else null })

        // with a tenant selected, an entry to switch back to all tenants comes first
        def allItems = {
          // A null activeTenant means no tenant is selected, so no entry is marked and no
          // switch-back entry is added. With tenants A and B and A active, the list holds three
          // entries: all tenants, A marked active, then B.
          if (activeTenant != null)
            Seq(Seq('_label -> "general.allTenants", 'link -> emptyTenantUrl)) ++ tenantItems
          else
            tenantItems
        }

        Seq[Any](format.raw("""
"""), format.raw("""

"""), format.raw("""

"""), _display_(if (tenantUrls.size > 1) {
          // With zero or one tenant URL this branch is skipped, so the dropdown appears only when
          // there is a choice.
          _display_(Seq[Any](format.raw("""
    """), _display_(navbarbutton(
            if (activeTenant != null)
              activeTenant.getName
            else
              "general.allTenants",
            "fa fa-building",
            'dropdownItems -> allItems.toArray,
            'dropdownRight -> true,
            'id -> "tenant-select-button")),
            format.raw("""
""")))
        }))
      }
    }
  }

  /**
   * Same as apply, but takes Messages as an explicit argument.
   */
  def render(activeTenant: Tenant, emptyTenantUrl: play.mvc.Call, tenantUrls: Seq[(String, play.mvc.Call)], messages: play.api.i18n.Messages): HtmlFormat.Appendable = apply(activeTenant, emptyTenantUrl, tenantUrls)(messages)

  /**
   * Curried form of apply: the three view arguments first, then Messages.
   */
  def f: ((Tenant, play.mvc.Call, Seq[(String, play.mvc.Call)]) => (play.api.i18n.Messages) => HtmlFormat.Appendable) = (activeTenant, emptyTenantUrl, tenantUrls) => (messages: play.api.i18n.Messages) => apply(activeTenant, emptyTenantUrl, tenantUrls)(messages)

  def ref: this.type = this

}
