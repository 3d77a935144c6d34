/*
 * Renders the page that lists the login users, with a paged and sortable table, a tenant chooser,
 * and buttons for creating or importing a user. Small local helpers build the contents of the
 * cells: escaped links, a check mark, the joined bank names, the keys link and the password error
 * count. Header and row columns use the same numeric keys, so each cell lines up with its header
 * even though the keys are not listed in numeric order. Every row and every name cell links to the
 * user's general tab.
 */
package views.html.settings

import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{BankSettings, Tenant, User, Yubikey}
import models.UserForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._

/**
 * The users list: the columns of Table.USERS (name, real name, administrator, bank access, keys,
 * last login, password errors) with sorting and paging, the tenant choice, each name linked to
 * the user's page and the keys column to the user's keys, and links to a new or imported user.
 */
object users extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[java.util.List[User],SortingHandler,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param list the users of the current page
   * @param sorting the sorting of the table
   * @param tenant the chosen tenant, or null for all tenants
   */
  def apply(list: java.util.List[User], sorting: SortingHandler, tenant: Tenant)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Only the tenants that this user can manage are offered in the tenant chooser.
        def operator: User = User.getUser(request.attrs.get(Security.USERNAME))

        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // A false flag gives empty Html, so the cell is blank instead of showing a cross.
        def check(flag: Boolean): Html = if (flag) Html("<span class=\"fa fa-check\" aria-hidden=\"true\"></span>") else Html("")

        def link(call: play.api.mvc.Call, text: String, id: String): Html =
          // Both the URL and the text are escaped, but the id is inserted as given.
          Html("<a href=\"" + HtmlFormat.escape(call.url).body + "\" id=\"" + id + "\">" + HtmlFormat.escape(text).body + "</a>")

        // The display names of the user's banks are joined with ", ". A user without banks gets an
        // empty string.
        def banks(u: User): String = BankSettings.findBanksForUser(u).asScala.map(_.getDisplayName).mkString(", ")

        // The link always leads to the user's keys page; only its text changes with
        // Yubikey.hasAnyKeys. The id "users_keys_" plus the user id makes each link unique per
        // row.
        def keys(u: User): Html = link(routes.Yubikeys.index(u.getId),
          if (Yubikey.hasAnyKeys(u)) messages.at("users.keys.show") else messages.at("users.keys.none"), "users_keys_" + u.getId)

        // The counter is followed by a locked note when isLocked is set. For example, a counter of
        // 3 on a locked user gives "3 (" + locked text + ")".
        def errors(u: User): String = u.getErrorCounter.toString + (if (u.isLocked) " (" + messages.at("users.locked") + ")" else "")

        // Tenants are sorted by lower-cased name, and a null name sorts as "", which puts it
        // first. The bank and keys columns have '_noSort; last login and password errors carry
        // '_sortAscending false. An empty last login shows "".
        Seq[Any](format.raw("""
"""),_display_(main(msg("GeneralMessages.userAdministration"), null, Menu.Users, "settings/users") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs(msg("GeneralMessages.userAdministration") -> null)),format.raw("""

    """),_display_(navbar('id -> "users_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(messages.at("users.new"), "fa fa-plus", 'id -> "new_user_button", 'link -> routes.Users.newUser(false))),format.raw("""
        """),_display_(navbarbutton(messages.at("users.import"), "fa fa-file-import", 'id -> "import_user_button", 'link -> routes.Users.newUser(true))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(tenantSelectButton(tenant, routes.Users.switchTenant(0), operator.getManageableTenants.asScala.toSeq
          .sortBy(t => Option(t.getName).getOrElse("").toLowerCase).map(t => t.getName -> (routes.Users.switchTenant(t.getId): play.mvc.Call)))),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Users.indexPage(sorting.getPageNumber, sorting.getPageSize), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> Messages("general.pagingSuffix", sorting.getTotalCount))("users_table", routes.Users.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, false)(
        0 -> Seq('_label -> msg("GeneralMessages.name")),
        6 -> Seq('_label -> msg(Branding.getBranding.getRealUserNameLabelKey)),
        1 -> Seq('_label -> msg("GeneralMessages.administrator")),
        2 -> Seq('_label -> msg("GeneralMessages.bankAccess"), '_noSort -> true),
        5 -> Seq('_label -> "yubikeys", '_noSort -> true),
        3 -> Seq('_label -> "users.lastlogin", '_sortAscending -> false),
        4 -> Seq('_label -> "users.passworderrors.title", '_sortAscending -> false)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (u <- list.asScala) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("users_table", u.getId, routes.Users.edit(u.getId, UserForm.Tab.GENERAL.label), false, sorting = sorting)(
                0 -> Seq('_label -> link(routes.Users.edit(u.getId, UserForm.Tab.GENERAL.label), u.getName, "users_edit_" + u.getId)),
                6 -> Seq('_label -> u.getRealName(false)),
                1 -> Seq('_label -> check(u.isAdmin)),
                2 -> Seq('_label -> banks(u)),
                5 -> Seq('_label -> keys(u)),
                3 -> Seq('_label -> (if (u.getLastLogin != null) dateTime(u.getLastLogin) else "")),
                4 -> Seq('_label -> errors(u))
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * This takes the request and messages as plain arguments and passes them on to apply.
   */
  def render(list:java.util.List[User],sorting:SortingHandler,tenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,tenant)(request,messages)

  /**
   * The same rendering as apply, curried into the three fields and the two implicit values.
   */
  def f:((java.util.List[User],SortingHandler,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,tenant) => (request,messages) => apply(list,sorting,tenant)(request,messages)

  /**
   * ref returns this object itself.
   */
  def ref: this.type = this

}
