/*
 * Renders the keys page of one user, with a paged and sortable table of the keys and buttons for
 * adding three kinds of key. Whether the signed-in user is viewing his own keys, and whether a
 * tenant id was passed, together decide the title and the breadcrumb trail. Each row links to the
 * removal page of its key, and the header and row cells are paired by their numeric column keys.
 */
package views.html.settings

import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{User, Yubikey}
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
 * The second-factor keys of a user: the columns of Table.YUBIKEYS (type, public id, description,
 * added on) with sorting and paging, a link to remove each key, and links to add a key. Reached
 * from a tenant's page (tenantId set), the breadcrumbs lead back to the tenant; for another user,
 * to his page.
 */
object yubikeys extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[java.util.List[Yubikey],SortingHandler,User,java.lang.Integer,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param list the keys of the current page
   * @param sorting the sorting of the table
   * @param keyUser the user whose keys are listed
   * @param tenantId the tenant whose page led here, or null
   */
  def apply(list: java.util.List[Yubikey], sorting: SortingHandler, keyUser: User, tenantId: java.lang.Integer)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The user who is signed in, read from the request's username attribute, is used only to
        // compare against keyUser.
        def operator: User = User.getUser(request.attrs.get(Security.USERNAME))

        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // When true, the title and breadcrumbs leave out the user administration and the user's
        // own page.
        def ownKeys: Boolean = operator.getId == keyUser.getId

        def link(call: play.api.mvc.Call, text: String, id: String): Html =
          // Both the URL and the text are escaped, but the id is inserted as given.
          Html("<a href=\"" + HtmlFormat.escape(call.url).body + "\" id=\"" + id + "\">" + HtmlFormat.escape(text).body + "</a>")

        // For someone else's keys, the title names that user.
        def title: String = if (ownKeys) messages.at("yubikeys.header") else messages.at("yubikeys.header.user", keyUser.getName)

        // The tenant case is checked first, so it applies even when ownKeys is true. Otherwise,
        // one's own keys get only the title, and another user's keys get user administration, then
        // the user's general tab, then the title.
        def crumbs = if (tenantId != null) Seq("tenants.title" -> Seq('link -> routes.Tenants.editTenant(tenantId)), title -> null)
          else if (ownKeys) Seq(title -> null)
          else Seq(msg("GeneralMessages.userAdministration") -> Seq('link -> routes.Users.index()),
            keyUser.getName -> Seq('link -> routes.Users.edit(keyUser.getId, UserForm.Tab.GENERAL.label)), title -> null)

        // Any security type other than OATH or WEBAUTHN, null included, is shown as "YubiKey".
        def keyType(key: Yubikey): String = key.getSecurityType match {
          case Yubikey.SecurityType.OATH => "OATH"
          case Yubikey.SecurityType.WEBAUTHN => "WebAuthn"
          case _ => "YubiKey"
        }

        // A null public id or description becomes an empty string, so the cell stays blank.
        def orEmpty(s: String): String = if (s == null) "" else s

        // The add buttons are shown in every case, and the second navbar block is empty. Rows get
        // no row link because null is passed; removing a key goes through the link in column 4,
        // which cannot be sorted. The added-on date comes from getUsedSince and is blank when it
        // is null.
        Seq[Any](format.raw("""
"""),_display_(main(title, null, Menu.Yubikeys, "settings/yubikeys") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs(crumbs: _*)),format.raw("""

    """),_display_(navbar('id -> "yubikeys_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(msg("GeneralMessages.addToken"), "fa fa-plus", 'id -> "add_token_button", 'link -> routes.Yubikeys.addTokenPage(keyUser.getId))),format.raw("""
        """),_display_(navbarbutton(messages.at("yubikeys.addOath"), "fa fa-plus", 'id -> "add_oath_button", 'link -> routes.Yubikeys.addOathPage(keyUser.getId))),format.raw("""
        """),_display_(navbarbutton(messages.at("yubikeys.addWebAuthn"), "fa fa-plus", 'id -> "add_webauthn_button", 'link -> routes.Yubikeys.addWebAuthnPage(keyUser.getId))),format.raw("""
    """)))}()),format.raw("""

    """),_display_(pagingsortingtable(routes.Yubikeys.pageSize(sorting.getPageNumber, sorting.getPageSize, keyUser.getId), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> Messages("general.pagingSuffix", sorting.getTotalCount))("yubikeys_table", routes.Yubikeys.sort(sorting.getSortingColumn, sorting.isSortingAscending, keyUser.getId), sorting, false)(
        0 -> Seq('_label -> msg("GeneralMessages.type")),
        1 -> Seq('_label -> "yubikeys.publicId"),
        3 -> Seq('_label -> msg("GeneralMessages.description")),
        2 -> Seq('_label -> msg("GeneralMessages.addedOn"), '_sortAscending -> false),
        4 -> Seq('_label -> "", '_noSort -> true)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (key <- list.asScala) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("yubikeys_table", key.getId, null, false, sorting = sorting)(
                0 -> Seq('_label -> keyType(key)),
                1 -> Seq('_label -> orEmpty(key.getPublicId)),
                3 -> Seq('_label -> orEmpty(key.getDescription)),
                2 -> Seq('_label -> (if (key.getUsedSince != null) dateTime(key.getUsedSince) else "")),
                4 -> Seq('_label -> link(routes.Yubikeys.removeTokenPage(key.getId, keyUser.getId), messages.at("yubikeys.remove"), "yubikeys_remove_" + key.getId))
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * This passes the request and messages on to apply as its implicits.
   */
  def render(list:java.util.List[Yubikey],sorting:SortingHandler,keyUser:User,tenantId:java.lang.Integer,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,keyUser,tenantId)(request,messages)

  /**
   * The same rendering as apply, curried into the four fields and the two implicit values.
   */
  def f:((java.util.List[Yubikey],SortingHandler,User,java.lang.Integer) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,keyUser,tenantId) => (request,messages) => apply(list,sorting,keyUser,tenantId)(request,messages)

  /**
   * ref returns this object itself.
   */
  def ref: this.type = this

}
