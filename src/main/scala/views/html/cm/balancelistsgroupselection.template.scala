/*
 * Renders the group-selection dropdown in the navbar, either for the start-page account table or
 * for the balance lists. apply passes navbarbutton a label taken from the selected group, or the
 * localized all-accounts text when the group is null. The dropdown items are an all-accounts entry
 * with id -1, a divider, and one link per group of the user. Outside the start page it also adds a
 * prefix menu of create, edit and ungroup modals, styled by whether groups exist. Each helper
 * looks up the user from the request again, and groups are queried afresh per call.
 */
package views.html.cm

import play.mvc.{Http, Security}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{CmValueGroup, User}
import models.cm.CmUtils
import views.html.navbarbutton
import java.lang.Boolean

object balancelistsgroupselection extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[CmValueGroup,Boolean,Boolean,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * Reads the username that Security stored in the request attributes; every helper below calls
     * this instead of sharing one result.
     */
    private def user(implicit request: Http.Request) = User.getUser(request.attrs.get(Security.USERNAME))

import controllers.routes

    // Returns a symbol/value pair handed straight to navbarbutton as an option: dark when the user
    // has at least one group, secondary otherwise.
    private def prefixButtonClass(implicit request: Http.Request) = {if (CmValueGroup.hasGroups(user)) 'prefixClass -> "btn-dark" else 'prefixClass -> "btn-secondary" }

    private def balancelistsGroups(implicit request: Http.Request) = {
      CmValueGroup.findAll(user)
    }

    // An empty string means no tooltip; the no-groups message appears only when the user has no
    // groups, the same case in which groupMenuItems disables its entries.
    private def noGroupTooltip(implicit messages: play.i18n.Messages, request: Http.Request) = if (!balancelistsGroups.isEmpty()) "" else Messages("balancelists.groups.nogroups")

    // A null group stands for the all-accounts selection, so it gets the localized all-accounts
    // text instead of a group name.
    private def groupName(cmGroup: CmValueGroup)(implicit messages: play.i18n.Messages, request: Http.Request) = if (cmGroup == null) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts") else CmUtils.getGroupName(cmGroup.getId(), user)

    // Id -1 means all accounts in both routes; the flag chooses the start-page account table route
    // over the balance lists route. The divider is hidden when the user has no groups, since no
    // group entries would follow it.
    private def firstMenuItems(showOnlyGroupMenuStartPage: Boolean, valueBalances:Boolean)(implicit messages: play.i18n.Messages, request: Http.Request)= Seq(
      Seq('_label -> (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts")), 'link -> (if (showOnlyGroupMenuStartPage)
        routes.Application.handleAccountTable_group(-1, valueBalances)
      else
        routes.BalanceLists.balancelists_group(-1, valueBalances))),
      Seq('divider -> true, 'hidden -> !CmValueGroup.hasGroups(user))
      )

    // one entry per group of the user, the currently selected one marked as active
    private def selectGroupItems(group: CmValueGroup, showOnlyGroupMenuStartPage: Boolean, valueBalances:Boolean)(implicit request: Http.Request) = for (g <- CmValueGroup.findAll(user)) yield
      // The link chooses the route the same way as firstMenuItems and carries the group id and
      // valueBalances.
      Seq('_label -> CmUtils.getGroupName(g.getId(), user), 'class -> (if (g.equals(group)) "active" else ()), 'link -> (if (showOnlyGroupMenuStartPage)
          routes.Application.handleAccountTable_group(g.getId(), valueBalances)
        else
        routes.BalanceLists.balancelists_group(g.getId(), valueBalances)))

    // Create is always enabled; edit and ungroup get the disabled classes and the no-groups
    // tooltip when the user has no groups. Each entry opens the modal named by 'modal.
    private def groupMenuItems(implicit messages: play.i18n.Messages, request: Http.Request) = Seq(
      Seq('_label -> (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewGroup")), 'modal -> "newgroup-modal", 'icon -> "fa fa-plus"),
      Seq('_label -> "balancelists.groups.edit.title", 'modal -> "editgroup-modal", 'icon -> "fa fa-pen", 'class -> {if (balancelistsGroups.isEmpty) "dropdown-item  disabled disabled-menu-item" else "dropdown-item"}, 'tooltip -> noGroupTooltip),
      Seq('_label -> (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ungroup")), 'modal -> "deletegroup-modal", 'icon -> "fa fa-remove", 'tooltip -> noGroupTooltip, 'class -> {if (balancelistsGroups.isEmpty) "dropdown-item disabled disabled-menu-item" else "btn-danger menu-item"})
      )

    // Both branches pass firstMenuItems followed by selectGroupItems as an array; only the
    // non-start-page branch adds the prefix menu and prefixButtonClass.
    def apply/*1.2*/(group: CmValueGroup, valueBalances: Boolean, showOnlyGroupMenuStartPage: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
        _display_ {
            {
Seq[Any](format.raw("    "), format.raw("\n\n"), format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n\n"), format.raw("\n\n\n"), format.raw("\n"),
_display_(if (showOnlyGroupMenuStartPage) _display_(Seq[Any](format.raw("\n    "), _display_(/*5.5*/navbarbutton(/*5.17*/groupName(group), null, 'prefix -> "balancelists.groups.label", 'prefixId -> "group_menu_button", 'id -> "group_select_button", 'dropdownItems -> {(firstMenuItems(showOnlyGroupMenuStartPage, valueBalances)
            ++selectGroupItems(group, showOnlyGroupMenuStartPage, valueBalances)).toArray},'dropdownRight -> true)), format.raw("\n"))) else _display_(Seq[Any](format.raw("\n    "), _display_(/*9.5*/navbarbutton(/*9.17*/groupName(group), null, 'prefix -> "balancelists.groups.label", 'prefixdropdownItems -> {groupMenuItems.toArray}, 'id -> "group_select_button", 'prefixId -> "group_menu_button", prefixButtonClass,'dropdownItems -> {(firstMenuItems(showOnlyGroupMenuStartPage, valueBalances)
            ++selectGroupItems(group, showOnlyGroupMenuStartPage, valueBalances)).toArray},'dropdownRight -> true)), format.raw("\n")))), format.raw("\n\n\n\n"))}
        }
    }

    // Same as apply, with the request and messages passed explicitly, matching the Template5
    // interface.
    def render(group: CmValueGroup, valueBalances: Boolean, showOnlyGroupMenuStartPage: Boolean, request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(group, valueBalances, showOnlyGroupMenuStartPage)(request, messages)

    // Curried form of apply: template arguments first, then request and messages.
    def f:((CmValueGroup,Boolean,Boolean) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (group,valueBalances,showOnlyGroupMenuStartPage) => (request,messages) => apply(group,valueBalances,showOnlyGroupMenuStartPage)(request,messages)

    def ref: this.type = this

}
