/*
 * Renders the folder selection control of a payment list page as a navbar dropdown button labelled
 * with the current folder's name. Its entries switch the list to all payments, to payments without
 * a folder, or to one of the user's folders. A separate prefix menu opens modals to create, move
 * to, rename or delete folders. Each entry's route depends on the payment context and keeps the
 * current page number and page size from the sorting handler. The user is looked up from the
 * request's username attribute and decides which folders are listed and which folder actions look
 * enabled.
 */
package views.html

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._
import models.payments.PaymentContextType
import models.payments.PaymentContextType.PERIODIC_PAYMENT
import models.payments.PaymentContextType.SIGNED_PAYMENT
import models.payments.PaymentContextType.PAYMENT_TEMPLATE
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.PaymentFolder.NULL_FOLDER
import java.lang.String

object folderselection extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[de.businesslogics.banking.database.vo.PaymentFolder,PaymentContextType,controllers.util.SortingHandler,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A null folder stands for the all-payments view, and a folder whose id is null stands for the
   * view of payments without a folder; every helper below relies on these two cases.
   */
  def apply(folder: de.businesslogics.banking.database.vo.PaymentFolder,paymentContext: models.payments.PaymentContextType,sorting: controllers.util.SortingHandler)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      // Because user is a def, the lookup expression runs again each time a helper below
      // references it, for example on every hasFolders call.
      def user = {{ de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME).asInstanceOf[String]) }};
    
      // Yields an empty tooltip when the user has folders and the no-folder message otherwise; the
      // move, rename and delete items all share it.
      def noFolderTooltip = {{
        if(de.businesslogics.banking.database.vo.PaymentFolder.hasFolders(user)) {
            ""
        } else {
            play.api.i18n.Messages("payment.movetofolder.nofolder")
        }
    }};
    
      // Example: when the user sees two tenants, a folder named Rent of tenant Main is labelled
      // "Rent (Main)", while with one visible tenant it is just "Rent".
      def folderName(paymentFolder: de.businesslogics.banking.database.vo.PaymentFolder) = {{
        if(paymentFolder==null) {
            play.api.i18n.Messages("openpayments.folders.all")
        } else if(paymentFolder.getId()==null) {
            play.api.i18n.Messages("openpayments.folders.without")
        } else {
            defining(if(user.getVisibleTenants().size()>1) " ("+paymentFolder.getTenant().getName()+")" else "") { suffix =>
                paymentFolder.getName()+suffix
            }
        }
    }};
    
      // folder id -1 lists the payments of all folders
      def selectAllPaymentsRoute = {{
        // Every context not listed falls through to the open payments list, so a new context gets
        // that route unless a case is added here and in the two matchers below.
        paymentContext match {
            case PERIODIC_PAYMENT => controllers.routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
            case SIGNED_PAYMENT => controllers.routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
            case PAYMENT_TEMPLATE => controllers.routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
            case _ => controllers.routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
        }
    }};
    
      // folder id -2 lists the payments without a folder
      def selectNoFolderRoute = {{
        paymentContext match {
            case PERIODIC_PAYMENT => controllers.routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
            case SIGNED_PAYMENT => controllers.routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
            case PAYMENT_TEMPLATE => controllers.routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
            case _ => controllers.routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
        }
    }};
    
      // The folder's own id is passed unchanged, so real folder ids must not collide with the -1
      // and -2 selectors.
      def selectFolderRoute(id: Integer) = {{
        paymentContext match {
            case PERIODIC_PAYMENT => controllers.routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
            case SIGNED_PAYMENT => controllers.routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
            case PAYMENT_TEMPLATE => controllers.routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), id)
            case _ => controllers.routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
        }
    }};
      // These entries pass message keys as labels; the divider is hidden when the user has no
      // folders, so no separator is left dangling before an empty folder list.
      def firstMenuItems = {{ Seq(
        Seq('_label->"openpayments.folders.all", 'link->selectAllPaymentsRoute, 'active->(folder==null)),
        Seq('_label->"openpayments.folders.without", 'link->selectNoFolderRoute, 'active->NULL_FOLDER.equals(folder)),
        Seq('divider -> true, 'hidden -> !de.businesslogics.banking.database.vo.PaymentFolder.hasFolders(user))
    )}};
    
      def selectFolderItems = {{
        de.businesslogics.banking.database.vo.PaymentFolder.findAll(user).map { f =>
            // Marked active only when the current folder is a real folder with the same id, so in
            // the all-payments and no-folder views no folder entry is active.
            Seq('_label->folderName(f), 'link->selectFolderRoute(f.getId), 'active->((folder!=null)&&(folder.getId!=null)&&(folder.getId.equals(f.getId))))
        }
    }};
    
      // Some labels are resolved here for the request locale, others are passed as message keys;
      // the move item is always rendered with the disabled class, while rename and delete only
      // look disabled when the user has no folders.
      def lastMenuItems = {{ Seq(
        Seq('_label -> getString(messages.lang().locale, "GeneralMessages.createNewFolder"), 'icon -> "fa fa-plus", 'modal -> "new_folder_modal", 'id -> "actions_menu_createfolder"),
        Seq('_label -> "payment.movetofolder", 'icon -> "fa fa-folder-open", 'modal -> "change_folder_modal", 'id -> "actions_menu_movetofolder", 'linkId -> "actions_menu_movetofolder_link", 'class -> "dropdown-item disabled disabled-menu-item", 'tooltip -> noFolderTooltip),
        Seq('_label -> getString(messages.lang().locale, "GeneralMessages.renameFolder"), 'icon -> "fa fa-pen", 'modal -> "change_folder_name_modal", 'id -> "actions_menu_renamefolder", 'class -> (if (de.businesslogics.banking.database.vo.PaymentFolder.hasFolders(user)) "dropdown-item" else "dropdown-item disabled disabled-menu-item"), 'tooltip -> noFolderTooltip),
        Seq('_label -> getString(messages.lang().locale, "GeneralMessages.deleteFolder"), 'icon -> "fa fa-remove", 'modal -> "delete_folder_modal", 'id -> "actions_menu_deletefolder", 'class -> (if (de.businesslogics.banking.database.vo.PaymentFolder.hasFolders(user)) "btn-danger menu-item" else "dropdown-item disabled disabled-menu-item"), 'tooltip -> noFolderTooltip)
) }};

      // Returns a key and value pair that is passed as the last option to navbarbutton, darkening
      // the button when folders exist.
      def buttonClass = {{
        if(de.businesslogics.banking.database.vo.PaymentFolder.hasFolders(user)) {
                'prefixClass -> "btn-dark"
            } else {
                'prefixClass -> "btn-secondary"
            }
    }};

// The fixed entries come first, followed by one entry per folder in the order findAll returns;
// both menus are handed over as arrays.
Seq[Any](format.raw("    "),format.raw("\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),_display_(navbarbutton(folderName(folder).toString(),"",'prefix->"openpayments.folders", 'prefixdropdownItems->lastMenuItems.toArray, 'id->"folder_select_button", 'prefixId -> "folder_menu_button", 'dropdownItems -> (firstMenuItems++selectFolderItems).toArray, 'dropdownRight -> true, buttonClass)),format.raw("\n\n\n\n"))
    }
  }

  // Forwards to apply, passing request and messages explicitly instead of implicitly.
  def render(folder:de.businesslogics.banking.database.vo.PaymentFolder,paymentContext:PaymentContextType,sorting:controllers.util.SortingHandler,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(folder,paymentContext,sorting)(request,messages)

  // Exposes apply as a curried function taking the three view arguments first and the request and
  // messages second.
  def f:((de.businesslogics.banking.database.vo.PaymentFolder,PaymentContextType,controllers.util.SortingHandler) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (folder,paymentContext,sorting) => (request,messages) => apply(folder,paymentContext,sorting)(request,messages)

  def ref: this.type = this

}
