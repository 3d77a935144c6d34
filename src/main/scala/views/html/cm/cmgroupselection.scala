/*
 * Renders the group-selection button for the account overview, whose label names the currently
 * chosen folder. Its prefix menu offers create, import, move, rename and ungroup actions for
 * groups. Its main dropdown lists all accounts, accounts without a folder, and each of the user's
 * folders. Local helper defs inside apply find the logged-in user from the request and load that
 * user's folders. Each use of these helpers repeats the lookup, since they are defs and not vals.
 * render and f expose the same output as apply, taking their arguments in other shapes.
 */
package views.html.cm

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{CmFolder, User}
import play.core.j.PlayMagicForJava._
import play.i18n.Messages

import play.mvc.Http.Request
import views.html.navbarbutton

/**
 * Takes the folder, the request and the messages as its three inputs, and yields HTML.
 */
object cmgroupselection extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[CmFolder,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A null folder is shown as "all accounts", and CmFolder.NULL_FOLDER is shown as "no folder".
   */
  def apply(folder: CmFolder)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Looks up the user by the name stored under Security.USERNAME in the request attributes.
        def user: User = {
          User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
        }

        // Every call runs CmFolder.findAll again, and apply calls it several times per render.
        def cmFolders: java.util.List[CmFolder] = {
          return CmFolder.findAll(user)
        }

        // True only when the user sees more than one tenant, so that folder names can be told
        // apart by tenant.
        def userHasMultipleTenants = {
          user.getVisibleTenants().size() > 1
        }

        // Picks the label by case: null gives the localized all-accounts text, NULL_FOLDER gives
        // the no-folder message, and any other folder gives its name. With two visible tenants, a
        // folder "Payroll" of tenant "North" becomes "Payroll (North)".
        def folderName(folder: CmFolder): String = {
          if (folder == null) {
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.allAccounts")
          }
          else {
            if (folder.equals(CmFolder.NULL_FOLDER)) {
              play.api.i18n.Messages("cm.acc.folders.noFolder")(messages)
            }
            else {
              val suffix = if (userHasMultipleTenants) " (" + folder.getTenant().getName() + ")" else ""
              folder.getName() + suffix
            }
          }
        }

        // Stays empty while folders exist, and otherwise explains that there are no groups. It is
        // shared by the move, rename and ungroup items.
        def noFolderTooltip = if (!cmFolders.isEmpty()) {
          ""
        }
        else {
          play.api.i18n.Messages("balancelists.groups.nogroups")(messages)
        }

        // The raw fragments emit whitespace around the navbarbutton output. In the main dropdown,
        // ids -1 and -2 select all accounts and no folder. The divider is hidden when the user has
        // no folders. The entry equal to the current folder gets the "active" class. Rename and
        // ungroup are disabled, and the prefix is styled "btn-secondary" rather than "btn-dark",
        // when no folders exist.
        Seq[Any](format.raw("""    """),
          format.raw("""
    """),
          format.raw("""

    """),
          format.raw("""

    """),
          format.raw("""

    """),
          format.raw("""

    """),
          format.raw("""


    """),
          format.raw("""

    """),
          format.raw("""


    """),
          format.raw("""

    """),
          format.raw("""

    """),
        _display_(
          navbarbutton(
            folderName(folder),
            "",
            'prefix -> "cm.acc.folders",
            'prefixdropdownItems -> Seq(
              Seq(
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewGroup"),
                'modal -> "newfolder-modal",
                'icon -> "fa fa-plus",
                'id -> "actions_menu_createfolder",
                'linkId -> "actions_menu_createfolder_link"
              ),
              Seq(
                '_label -> "cm.importGroups",
                'icon -> "fa fa-file-import",
                'link -> controllers.routes.CmAccountOverview.importGroupsForm(),
                'id -> "actions_menu_importfolders",
                'linkId -> "actions_menu_importfolders_link"
              ),
              Seq(
                '_label -> "cm.movetofolder",
                'icon -> "fa fa-folder-open",
                'id -> "actions_menu_movetofolder",
                'linkId -> "actions_menu_movetofolder_link",
                'modal -> "movetofolder_modal",
                'class -> "disabled disabled-menu-item",
                'tooltip -> noFolderTooltip
              ),
              Seq(
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renameGroup"),
                'modal -> "renamefolder-modal",
                'icon -> "fa fa-pen",
                'id -> "actions_menu_renamefolder",
                'linkId -> "actions_menu_renamefolder_link",
                'tooltip -> noFolderTooltip,
                'class -> (if (!cmFolders.isEmpty()) "dropdown-item" else "dropdown-item disabled disabled-menu-item")
              ),
              Seq(
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ungroup"),
                'modal -> "deletefolder-modal",
                'icon -> "fa fa-remove",
                'id -> "actions_menu_deletefolder",
                'linkId -> "actions_menu_deletefolder_link",
                'class -> (if (!cmFolders.isEmpty()) "btn-danger menu-item" else "dropdown-item disabled disabled-menu-item"),
                'tooltip -> noFolderTooltip
              )
            ).toArray,
            'id -> "cmfolder_select_button",
            'prefixId -> "cmfolder_menu_button",
            'dropdownItems -> ((Seq(
              Seq(
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.allAccounts"),
                'link -> controllers.routes.CmAccountOverview.index_folder(-1)
              ),
              Seq(
                '_label -> "cm.acc.folders.noFolder",
                'link -> controllers.routes.CmAccountOverview.index_folder(-2)
              ),
              Seq('divider -> true, 'hidden -> cmFolders.isEmpty)
            ) ++ cmFolders.map(f => Seq(
              '_label -> folderName(f),
              'class -> (if (f.equals(folder)) "active"),
              'link -> controllers.routes.CmAccountOverview.index_folder(f.getId)
            ))).toArray),
            'dropdownRight -> true,
            if (!cmFolders.isEmpty()) 'prefixClass -> "btn-dark" else 'prefixClass -> "btn-secondary"
        )
        ),
          format.raw("""



"""))
      }
    }
  }

  /**
   * Takes all three values in one parameter list and passes them to apply.
   */
  def render(folder:CmFolder,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(folder)(request,messages)

  /**
   * Gives apply in curried form, with the folder first and then the request and messages.
   */
  def f:((CmFolder) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (folder) => (request,messages) => apply(folder)(request,messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
