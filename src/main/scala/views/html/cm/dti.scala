/*
 * Renders the batched-transactions page for one account or, when the account is null, for all
 * accounts. It builds the page title from the selected account and a breadcrumb trail with an
 * account dropdown. When both an account and its statements are given, the trail also gets a
 * statement dropdown. The booking table, filters and forms are handed to bookingview together with
 * a null-safe statement count. Only apply does the work: render and f forward the same inputs to
 * it, and ref returns the object itself.
 */
package views.html.cm

import play.core.j.PlayMagicForJava._

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo._
import de.businesslogics.banking.mt940.api.EclipseFreeHelper
import models._
import models.cm.BookingExportForm
import models.cm.CmUtils.{accountId, stmtId}
import controllers.{Banks, CheckedState}
import controllers.util.SortingHandler
import play.api.i18n.Messages
import play.data.Form
import views.Menu.Dti
import views.cm.BookingView
import views.html.{breadcrumbs, main}

/**
 * The type parameters list the fifteen page inputs, then request and messages, then the result
 * type; this is the same order render takes its seventeen arguments in.
 */
object dti extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template17[de.businesslogics.banking.database.vo.Account,java.util.List[de.businesslogics.banking.database.vo.Account],de.businesslogics.banking.database.vo.CmStatement,java.util.List[de.businesslogics.banking.database.vo.CmStatement],java.lang.Integer,java.util.List[de.businesslogics.banking.database.vo.CmBooking],controllers.util.SortingHandler,play.data.Form[models.BookingFilterForm],de.businesslogics.banking.database.vo.CmBookingFilter,play.data.Form[models.CmDateRangeForm],play.data.Form[models.CmFolderIdForm],play.data.Form[models.DeleteForm],play.data.Form[models.cm.BookingExportForm],String,controllers.CheckedState,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * @param account The current account (null if 'all accounts' selected)
 * @param accounts List of all available accounts
 * @param statement The current statement
 * @param statements List of all statements of the current account
 * @param bookings List of bookings to display
 * @param filter Content to filter for
 * @param moveToFolderForm Bound form to apply folder selections to
 * @param bookingFilterForm Binding to perform filter operations
 */
  def apply(account: Account, accounts: java.util.List[Account], statement: CmStatement, statements: java.util.List[CmStatement], bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the raw markup and nested fragments below into one HTML result, so title, breadcrumbs
    // and booking view come out in that order.
    _display_ {
      {

        // Gives bookingview a count even when no statement list exists; a null list gives 0 and a
        // list of three statements gives 3.
        def statementsSize: Int = {
          // A null list is expected here, for example for the all-accounts view; the statement
          // breadcrumb below is skipped in that case too.
          if (statements == null)
            0
          else
            // Calls size on the java.util.List, so the count is that of the list as passed, with
            // no filtering.
            statements.size
        }

        // With a null account the title is just the "dti.title" message; otherwise " - " and the
        // account's default display name are appended. The second breadcrumb opens a dropdown
        // whose first item, "bookings.showAll", links with account id -1 and a null statement. One
        // item per account follows, and the item equal to the current account gets the class
        // "active". The third breadcrumb is built only when both account and statements are
        // non-null, and is null otherwise. Its first item links to the current account with a null
        // statement, to show all of its bookings. The statement id is left null here and
        // bookingview receives statementsSize as its last argument.
        Seq[Any](format.raw("""

"""),format.raw("""

"""),_display_(main(if(account==null) Messages("dti.title") else Messages("dti.title")+" - "+Account.getDefaultDisplayName(account),Messages("dti.lead"),Dti, "statements/batched-transactions") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(
        "GeneralMessages.accountOverview" -> List(Symbol("link") -> routes.CmAccountOverview.index()),
        {if(account==null) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts") else Account.getDefaultDisplayName(account)} -> List(
          Symbol("dropdownItems") -> ( Array(
            Seq(Symbol("_label") -> "bookings.showAll", Symbol("link") -> routes.DtiView.dti(-1, null))
          ) ++ accounts.map( a => Seq(
            Symbol("_label") -> Account.getDefaultDisplayName(a),
            Symbol("image") -> Banks.getB64BankIcon(Banks.getIcon(a.getBank.getIcon)),
            Symbol("link") -> routes.DtiView.dti(accountId(a), null),
            Symbol("class") -> {if(a.equals(account)) "active" }
          )))
        ),
        {if(account!=null && statements!=null) ({if(statement==null) "bookings.showAll" else EclipseFreeHelper.getDisplayText(statement, messages.lang.toLocale)} -> List(
          Symbol("dropdownItems") -> ( Array(
            Seq(Symbol("_label") -> "bookings.showAll", Symbol("link") -> routes.DtiView.dti(accountId(account), null))
          ) ++ statements.map( s => Seq(
            Symbol("_label") -> EclipseFreeHelper.getDisplayText(s, messages.lang.toLocale),
            Symbol("link") -> routes.DtiView.dti(accountId(account), stmtId(s)),
            Symbol("class") -> {if(s.equals(statement)) "active" }
          )))
        )) else null}
      )),format.raw("""

    """),_display_(bookingview(BookingView.Dti, account, null, statement, null, null, bookingId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState, statementsSize)),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Same output as apply, but request and messages are taken as ordinary trailing arguments rather
   * than implicits.
   */
  def render(account:Account,accounts:java.util.List[Account],statement:CmStatement,statements:java.util.List[CmStatement],bookingId:java.lang.Integer,bookings:java.util.List[CmBooking],sorting:SortingHandler,bookingFilterForm:Form[BookingFilterForm],filter:CmBookingFilter,dateRangeForm:Form[CmDateRangeForm],moveToFolderForm:Form[CmFolderIdForm],deleteForm:Form[DeleteForm],exportForm:Form[BookingExportForm],selectedIds:String,checkedState:CheckedState,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(account,accounts,statement,statements,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState)(request,messages)

  /**
   * Curried form of apply: it first takes the fifteen page inputs, then request and messages, and
   * only then renders.
   */
  def f:((Account,java.util.List[Account],CmStatement,java.util.List[CmStatement],java.lang.Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (account,accounts,statement,statements,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState) => (request,messages) => apply(account,accounts,statement,statements,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState)(request,messages)

  /**
   * Returns this object typed as its own singleton type.
   */
  def ref: this.type = this

}
