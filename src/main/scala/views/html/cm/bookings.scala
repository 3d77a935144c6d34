/*
 * Renders the bookings page inside the shared main layout, titled after the selected account or
 * folder, with a breadcrumb bar whose dropdowns switch the account or folder, the year and the
 * statement, followed by the booking list drawn by bookingview. Each dropdown entry links back to
 * routes.Bookings.bookings, keeping some of the current selection and clearing the rest. The year
 * and statement crumbs are passed as null when they don't apply. render and f both forward to
 * apply, so apply holds all of the page logic.
 */
package views.html.cm

import controllers.{Banks, CheckedState, routes}
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo._
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import models.cm.{BookingExportForm, CmUtils}
import play.core.j.PlayMagicForJava.`list asScalaBuffer`
import play.data.Form
import play.i18n.Messages
import play.mvc.{Http, Security}
import views.cm.BookingView
import views.{Menu, html => v}

/**
 * The 19 page parameters plus the implicit request and messages make up the 21 type arguments
 * before the result type.
 */
object bookings extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, _root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat)
  with _root_.play.twirl.api.Template21[Account, java.util.List[Account], Integer, java.util.List[Integer], CmStatement, java.util.List[CmStatement], CmPage, java.util.List[CmPage], Integer, java.util.List[CmBooking], SortingHandler, Form[BookingFilterForm], CmBookingFilter, Form[CmDateRangeForm], Form[CmFolderIdForm], Form[DeleteForm], Form[BookingExportForm], String, CheckedState, Http.Request, Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The title and the first crumb follow the same rule: with no account and no folder it is the
   * localized "all accounts" text; with no account but a folderId it is that folder's name; with
   * an account the title is the localized "bookings" text, " - " and the account's display name,
   * while the crumb shows only the display name.
   */
  def apply(account: Account, accounts: java.util.List[Account], year: Integer, years: java.util.List[Integer],
            statement: CmStatement, statements: java.util.List[CmStatement], cmpage: CmPage, cmpages: java.util.List[CmPage],
            folderId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm],
            filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm],
            deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState)
           (implicit request: Http.Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable = {

    // the logged-in user, looked up from the request's username attribute
    def user = User.getUser(request.attrs.get(Security.USERNAME))

    // A null statements list counts as 0, so bookingview, which receives this as its last
    // argument, always gets a number.
    def statementsSize = if (statements == null) 0 else statements.size

    // main receives the title, the lead text, Menu.Bookings for the active menu entry and a help
    // path string; the breadcrumbs and then the booking view form its body.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n"), format.raw("\n\n"),
      _display_(v.main(
        if (account == null) (if (folderId == null) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts") else CmUtils.getCmFolderName(folderId, user)) else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookings") + " - " + Account.getDefaultDisplayName(account),
        play.api.i18n.Messages("bookings.lead"),
        Menu.Bookings,
        "statements/transactions"
      )(_display_(Seq[Any](format.raw("\n\n    "),

        _display_(v.breadcrumbs(
          "GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index()),
          (if (account == null) (if (folderId == null) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts") else CmUtils.getCmFolderName(folderId, user)) else Account.getDefaultDisplayName(account)) -> Seq(
            'dropdownItems -> (Array(
              Seq(
                '_label -> "bookings.showAll",
                'link -> routes.Bookings.bookings(-1, null, null, null, null)
              ),
              Seq('divider -> true)
            ) ++
              CmFolder.findAll(user).map { f =>
                // Folder entries pass -1 for the account and the folder's id, so the page switches
                // to that folder. Without an else, the class is "active" only for the current
                // folder and () for the others. The divider after the folders is set to
                // CmFolder.hasFolders(user).
                Seq(
                  '_label -> f.getName,
                  'link -> routes.Bookings.bookings(-1, null, null, null, f.getId),
                  'class -> (if (f.getId.equals(folderId)) "active")
                )
              } ++
              Array(
                Seq('divider -> CmFolder.hasFolders(user))
              ) ++
              accounts.map { a =>
                // Account entries show the bank's icon as a base64 image and link with
                // CmUtils.accountId(a), with no year, statement, page or folder. The entry equal
                // to the current account is marked "active".
                Seq(
                  '_label -> Account.getDefaultDisplayName(a),
                  'image -> Banks.getB64BankIcon(Banks.getIcon(a.getBank.getIcon)),
                  'link -> routes.Bookings.bookings(CmUtils.accountId(a), null, null, null, null),
                  'class -> (if (a.equals(account)) "active")
                )
              })
          ),
          if (years != null && years.size > 1) (if (year == null) "bookings.showAllYear" else String.valueOf(year)) -> Seq(
            'dropdownItems -> (Array(
              Seq(
                '_label -> "bookings.showAllYear",
                'link -> routes.Bookings.bookings(CmUtils.accountId(account), null, null, null, null)
              )
            ) ++
              years.map { y =>
                // The year crumb appears only when years has more than one entry. Its label is the
                // "bookings.showAllYear" key when no year is chosen. Scala's == on the boxed
                // Integers compares their values, so, for example, year 2 marks the entry for 2 as
                // active. Each link keeps the account and sets only the year.
                Seq(
                  '_label -> String.valueOf(y),
                  'link -> routes.Bookings.bookings(CmUtils.accountId(account), y, null, null, null),
                  'class -> (if (year == y) "active")
                )
              })
          ) else null,
          if (account != null && statements != null) (if (statement == null) "bookings.showAll" else CmUtils.getStatementText(statement, messages.lang.toLocale)) -> Seq(
            'dropdownItems -> (Array(
              Seq(
                '_label -> "bookings.showAll",
                'link -> routes.Bookings.bookings(CmUtils.accountId(account), null, null, null, null)
              )
            ) ++
              statements.map { s =>
                // The statement crumb needs both an account and a statements list. Each link keeps
                // the account and the year and adds CmUtils.stmtId(s), so picking a statement
                // stays within the chosen year. Labels are localized with the request language's
                // locale.
                Seq(
                  '_label -> CmUtils.getStatementText(s, messages.lang.toLocale),
                  'class -> (if (s.equals(statement)) "active"),
                  'link -> routes.Bookings.bookings(CmUtils.accountId(account), year, CmUtils.stmtId(s), null, null)
                )
              })
          ) else null
        )),
        format.raw("\n\n    "),

        _display_(bookingview(BookingView.Bookings, account, year, statement, cmpage, folderId, null, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState, statementsSize)),
        format.raw("\n"))))),
      format.raw("\n")))
  }

  /**
   * Entry point with the request and messages passed explicitly instead of implicitly; it builds
   * nothing itself.
   */
  def render(account: Account, accounts: java.util.List[Account], year: Integer, years: java.util.List[Integer],
             statement: CmStatement, statements: java.util.List[CmStatement], cmpage: CmPage, cmpages: java.util.List[CmPage],
             folderId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm],
             filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm],
             deleteForm: Form[DeleteForm], exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState,
             request: Http.Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable =
    apply(account, accounts, year, years, statement, statements, cmpage, cmpages, folderId, bookings, sorting, bookingFilterForm, filter, dateRangeForm, moveToFolderForm, deleteForm, exportForm, selectedIds, checkedState)(request, messages)

  /**
   * The same call in curried form: first the 19 page arguments, then the request and messages,
   * ending in apply.
   */
  def f:((Account,java.util.List[Account],Integer,java.util.List[Integer],CmStatement,java.util.List[CmStatement],CmPage,java.util.List[CmPage],Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (account,accounts,year,years,statement,statements,cmpage,cmpages,folderId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState) => (request,messages) => apply(account,accounts,year,years,statement,statements,cmpage,cmpages,folderId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState)(request,messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
