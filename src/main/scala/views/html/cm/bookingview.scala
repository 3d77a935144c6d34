/*
 * Renders the booking list of either the bookings page or the DTI page, chosen by view, as one
 * HTML fragment. apply first defines local helpers that work out ids, routes, labels and the parts
 * of the page from its arguments. It then joins these parts in a fixed order: action menu, modal
 * dialogs, empty-account notice, active filter, statement card and table. Every helper is a def,
 * so it is evaluated again at each use, always against the same arguments. The menu buttons open
 * the dialogs through matching modal ids such as "print_modal", so an id renamed on one side must
 * be renamed on the other.
 */
package views.html.cm

import controllers.{CheckedState, Conversions, routes}
import controllers.util.SortingHandler
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo._
import de.businesslogics.banking.preferences.PreferenceConstants
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import models.cm.{BookingExportForm, CmUtils}
import play.core.j.PlayFormsMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.mvc.{Http, Security}
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import scala.jdk.CollectionConverters._
import views.Utils
import views.cm.BookingView
import views.html.{amount, bankiconandaccount, date, globalErrors, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton}
import views.html.forms.{datepickerfield, select}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The booking list shared by the bookings page and the DTI page (see BookingView): the actions
 * with their dialogs, the active filter, the details of a chosen statement and the sortable, paged
 * table of bookings. Twenty type arguments: the eighteen view arguments, then request and
 * messages.
 */
object bookingview extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template20[BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Int,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param view              which page the list belongs to; the routes of the actions follow it
   * @param account           the account shown, or null for all accounts
   * @param year              the year shown (bookings page), or null
   * @param statement         the statement (or DTI file) shown, or null
   * @param cmpage            the page of the statement shown (bookings page), or null
   * @param folderId          the account folder shown (bookings page), or null
   * @param bookingId         the collective booking whose single bookings are shown (DTI page), or null
   * @param bookings          the bookings of the current table page
   * @param sorting           sorting and paging of the table
   * @param bookingFilterForm the booking filter dialog
   * @param filter            the stored booking filter if it is active, else null
   * @param dateRangeForm     the print dialog (period)
   * @param moveToFolderForm  moves the account shown to a folder
   * @param deleteForm        deletes the statements of the account shown
   * @param exportForm        the export dialog
   * @param selectedIds       the bookings selected before (bookings page), comma-separated, or null
   * @param checkedState      which of the bookings shown are new for the user
   * @param statementsSize    the number of statements (or DTI files) of the account shown
   */
  def apply(view: BookingView, account: Account, year: Integer, statement: CmStatement, cmpage: CmPage, folderId: Integer,
            bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler, bookingFilterForm: Form[BookingFilterForm],
            filter: CmBookingFilter, dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm], deleteForm: Form[DeleteForm],
            exportForm: Form[BookingExportForm], selectedIds: String, checkedState: CheckedState, statementsSize: Int)
           (implicit request: Http.Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable = {

    // The select and datepickerfield calls below pick up this field constructor implicitly, so
    // each form field of every dialog gets the same markup.
    implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(true)

    // Looks up the user by the name the security layer stored on the request under
    // Security.USERNAME. It is used for the delete preference, the conversion choices and the
    // folder choices. As a def, each use looks the user up again.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))

    // Text from BankingApiMessages in the locale of the Play messages. Keys rendered through
    // messages.at come from the Play message files instead, so a key must be read through the
    // source that holds it.
    def api(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

    // The DTI page is recognised only by BookingView.Dti; every other view takes the bookings-page
    // branches of the helpers below.
    def isDti: Boolean = view == BookingView.Dti

    // The actions of the controllers treat -1 as "all accounts".
    def accountIdOrAll: Integer = if (account == null) -1 else account.getId

    // The statement id handed to the paging, sorting, filter, export and print routes is taken
    // from CmUtils rather than read directly from statement.
    def stmtId: Integer = CmUtils.stmtId(statement)

    // A missing page gives a null id, which the bookings routes receive as "no page".
    def pageId: Integer = if (cmpage == null) null else cmpage.getId

    // Whether statements may be deleted comes from a stored banking preference of the current
    // user. It controls the delete menu items and both delete dialogs. Each call builds a new
    // preference store.
    def allowDelete: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)

    // Ids handed in by the address are bookings only on the bookings page; on the DTI page they
    // name DTI files.
    def selected(booking: CmBooking): Boolean =
      // For example, with selectedIds "12, 15" the split and trim give "12" and "15", so a booking
      // with id 15 is preselected. A booking with a null id, or any booking on the DTI page, is
      // never selected.
      !isDti && selectedIds != null && booking.getId != null && selectedIds.split(",").map(_.trim).contains(booking.getId.toString)

    // The booking's own currency comes first, then the currency of its account, else null.
    def currencyOf(booking: CmBooking): String =
      // Only the currency code is taken from the booking's currency object; the account's currency
      // is already a string.
      if (booking.getCurrency != null) booking.getCurrency.getCurrencyCode
      else if (booking.getAccount != null) booking.getAccount.getCurrency
      else null

    // Serves both as the table id and as the prefix of the action menu id, and it is passed to
    // every row, so rows and table always agree.
    def tableId: String = if (isDti) "dtiTable" else "bookingsTable"

    // Both route variants carry the current page number and page size. DTI routes identify the
    // list by account, statement and collective booking. Bookings routes identify it by account,
    // year, statement, page and folder.
    def pagingUrl: Call =
      if (isDti) routes.DtiView.dti_pageSize(accountIdOrAll, stmtId, bookingId, sorting.getPageNumber, sorting.getPageSize)
      else routes.Bookings.bookings_pageSize(accountIdOrAll, year, stmtId, pageId, folderId, sorting.getPageNumber, sorting.getPageSize)

    // Carries the current sort column and direction along with the same identifying ids as the
    // paging route.
    def sortingUrl: Call =
      if (isDti) routes.DtiView.dti_sort(accountIdOrAll, stmtId, bookingId, sorting.getSortingColumn, sorting.isSortingAscending)
      else routes.Bookings.bookings_sort(accountIdOrAll, year, stmtId, pageId, folderId, sorting.getSortingColumn, sorting.isSortingAscending)

    // active is true for the filter dialog and false for the reset button. The bookings variant
    // also passes selectedIds, so the selection is carried through filtering; the DTI variant has
    // no selection to carry.
    def filterUrl(active: Boolean): Call =
      if (isDti) routes.DtiView.dti_filterForm(accountIdOrAll, stmtId, bookingId, active)
      else routes.Bookings.bookings_filterForm(accountIdOrAll, year, stmtId, pageId, folderId, active, selectedIds)

    // The DTI export is still served by the Bookings controller, with the collective booking id in
    // place of year, page and folder.
    def exportUrl: Call =
      if (isDti) routes.Bookings.exportDtiBookings(accountIdOrAll, stmtId, bookingId)
      else routes.Bookings.exportBookings(accountIdOrAll, year, stmtId, pageId, folderId)

    // the active filter in words, e.g. the booking date range
    def filterDescription: String = {
      // Only called from activeFilter, which has already checked that filter is not null.
      val comparator = filter.getBookingDateComparator
      // Without a comparator or a start date the description stays empty. Otherwise the message
      // sent.filter.date gets the comparator's ordinal, so it can word the range by comparator,
      // followed by the from and to dates.
      if (comparator == null || filter.getBookingDateFrom == null) ""
      else api("GeneralMessages.bookingDate") + ": " + messages.at("sent.filter.date", Integer.valueOf(comparator.ordinal), filter.getBookingDateFrom, filter.getBookingDateTo)
    }

    // a hidden form value written out as it is (escaped)
    def hiddenInput(name: String, value: Any): Html =
      // Only the value passes through escapeNullsafe; the name is written unchanged, so names must
      // stay fixed literals as they are in every call here.
      Html("<input type=\"hidden\" name=\"" + name + "\" value=\"" + Utils.escapeNullsafe(value) + "\">")

    // the two choices of the print dialog; "timerange" unless the form says otherwise
    def printRadio: Html = {
      // The dialog's bound value decides the checked radio. With no value, "timerange" is checked
      // so that the period fields apply; with "all", the first radio is checked.
      val chosen = dateRangeForm("printradio").value.orElse("timerange")
      // Each choice becomes a Bootstrap form-check with the id printradio_ followed by its value,
      // so each label's for attribute points at its own radio. Only the label text is escaped,
      // because the values are the two literals above.
      Html(Seq("all" -> messages.at("cm.print.all"), "timerange" -> api("GeneralMessages.period")).map { case (value, label) =>
        "<div class=\"form-check\"><input class=\"form-check-input\" type=\"radio\" name=\"printradio\" id=\"printradio_" + value +
          "\" value=\"" + value + "\"" + (if (value == chosen) " checked" else "") + "><label class=\"form-check-label\" for=\"printradio_" +
          value + "\">" + Utils.escapeNullsafe(label) + "</label></div>"
      }.mkString("\n"))
    }

    // The option values are comparator ordinals as strings, the same numbers filterDescription
    // sends to its message. The empty first value means no date condition, which leaves the
    // description empty.
    def dateComparatorOptions: Seq[(String, String)] = Seq(
      "" -> Utils.addZWNJ("-"),
      FilterComparator.Date.BETWEEN.ordinal.toString -> api("GeneralMessages.between"),
      FilterComparator.Date.GREATER.ordinal.toString -> api("GeneralMessages.after"),
      FilterComparator.Date.LESS.ordinal.toString -> api("GeneralMessages.before"))

    // the actions of the account, the statement and the page shown, for a dropdown of the menu
    def accountActions: Array[Seq[(Symbol, Any)]] = {
      // The items are collected in order, so the dropdown shows them in the order they are added
      // below.
      val items = Seq.newBuilder[Seq[(Symbol, Any)]]
      // Printing a statement is offered only on the bookings page.
      if (!isDti && statement != null) {
        // When a page of the statement is shown, that page is printed; otherwise the whole
        // statement.
        items += Seq('_label -> api("GeneralMessages.printStatement"), 'icon -> "fa fa-print",
          'link -> (if (cmpage != null) routes.Bookings.printPage(account.getId, year, statement.getId, cmpage.getId) else routes.Bookings.printStatement(account.getId, year, statement.getId)))
      }
      // Exporting a statement is offered on both pages; the item opens exportStatementDialog
      // through its modal id.
      if (statement != null) {
        // The modal id must match the one used by exportStatementDialog, which is rendered only
        // when statement is not null, the same condition as this item.
        items += Seq('_label -> api("GeneralMessages.exportStatement"), 'icon -> "fa fa-file-export", 'modal -> "export_statement_modal")
      }
      // Uses the same three conditions as deleteStatementDialog apart from its extra account
      // check.
      if (!isDti && statement != null && allowDelete) {
        // The label names a page or a statement, matching the route and question that
        // deleteStatementDialog picks for the same case.
        items += Seq('_label -> (if (cmpage != null) "bookings.deletePage" else "bookings.deleteStatement"), 'icon -> "fa fa-remove", 'modal -> "delete_statement_modal")
      }
      // The account items need a single account; with account null (all accounts) only the
      // statement items above can appear.
      if (account != null) {
        // The divider separates the statement items above from the account items below.
        items += Seq('divider -> true)
        // Leads to the value-balance page of the same account.
        items += Seq('_label -> api("GeneralMessages.valueBalances"), 'icon -> "fa fa-chart-line", 'link -> routes.Balances.balances(account.getId))
        // The item always leads to the other page: DTI files from the bookings page, bookings from
        // the DTI page. Its routes are called with every filter id null, so they open the
        // unfiltered list.
        items += Seq('_label -> (if (isDti) "bookings.title" else "dti.title"), 'icon -> "fa fa-list",
          'link -> (if (isDti) routes.Bookings.bookings(account.getId, null, null, null, null, null) else routes.DtiView.dti(account.getId, null, null)))
        // Opens moveToFolderDialog, which is rendered under the same account check.
        items += Seq('_label -> "cm.movetofolder", 'icon -> "fa fa-folder-open", 'modal -> "movetofolder_modal")
        // A plain link to the reconnect action of this account; it opens no dialog.
        items += Seq('_label -> "bookings.reconnectDti", 'icon -> "fa fa-link", 'link -> routes.Bookings.reconnectDti(account.getId))
        // A plain link that starts the recalculation for this account, like the value-balance
        // recalculation on the balances page.
        items += Seq('_label -> "bookings.recalculateCurrentBalances", 'icon -> "fa fa-calculator", 'link -> routes.Bookings.recalculateCurrentBalances(account.getId))
        // Checked separately because the other account items do not depend on the preference.
        if (allowDelete) {
          // Matches deleteAccountStatementsDialog, which uses the same two conditions.
          items += Seq('_label -> "cm.deletedAccounts.title", 'icon -> "fa fa-remove", 'modal -> "delete_account_statements_modal")
        }
      }
      // actionMenu checks nonEmpty and then builds the list again for the dropdown, so both uses
      // see the same items for one render.
      items.result().toArray
    }

    // The print, export and filter buttons are always shown. Mark as read appears only when some
    // shown item is new. The account dropdown appears only if accountActions has items; its
    // caption is the account name, or the statement label for all accounts. A null here renders
    // nothing.
    def actionMenu: Html = _display_(navbar('id -> (tableId + "_action_menu"), 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n    "),
      _display_(navbarbutton(api("GeneralMessages.print"), "fa fa-print", 'id -> "print_button", 'modal -> "print_modal")),
      format.raw("\n    "),
      _display_(navbarbutton(api("GeneralMessages.export"), "fa fa-file-export", 'id -> "export_button", 'modal -> "export_modal")),
      format.raw("\n    "),
      _display_(navbarbutton(api("Filter.bookings.title"), "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal")),
      format.raw("\n    "),
      _display_(if (checkedState.isAnyChecked) navbarbutton("cm.markasread", "fa fa-check", 'id -> "markasread_button", 'modal -> "markasread_modal") else null),
      format.raw("\n    "),
      _display_(if (accountActions.nonEmpty) navbarbutton(if (account != null) Account.getDefaultDisplayName(account) else api("GeneralMessages.accountStatement"), "fa fa-ellipsis", 'id -> "account_actions", 'dropdownItems -> accountActions) else null),
      format.raw("\n")))) ())

    // The print form always posts to the Bookings print action. It passes isDti and every id of
    // either page, so one route serves both views. The hidden accountIds field repeats the account
    // id, with -1 for all accounts.
    def printDialog: Html = _display_(form(routes.Bookings.printAllBookings(isDti, accountIdOrAll, year, stmtId, pageId, folderId, bookingId), 'id -> "print_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal(api("GeneralMessages.print"), 'id -> "print_modal")(_display_(Seq[Any](format.raw("\n        "),
        _display_(globalErrors(dateRangeForm.globalErrors)),
        format.raw("\n        "),
        _display_(printRadio),
        format.raw("\n        "),
        _display_(datepickerfield(dateRangeForm("fromDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.from"))),
        format.raw("\n        "),
        _display_(datepickerfield(dateRangeForm("toDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.to"))),
        format.raw("\n        "),
        _display_(hiddenInput("accountIds", String.valueOf(accountIdOrAll))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("print_modal_yes", api("GeneralMessages.print"), 'icon -> "fa-print")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // Posts to exportUrl with the chosen conversion. exportIds carries the preselected bookings on
    // the bookings page and is left empty otherwise. The dti flag and, when present, the
    // collective booking id go along as hidden fields.
    def exportDialog: Html = _display_(form(exportUrl, 'id -> "export_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal(api("GeneralMessages.export"), 'id -> "export_modal")(_display_(Seq[Any](format.raw("\n        "),
        _display_(globalErrors(exportForm.globalErrors)),
        format.raw("\n        "),
        _display_(select(exportForm("exportConverter"), Conversions.conversionOptions(messages, user, false, true), '_label -> api("GeneralMessages.conversion"))),
        format.raw("\n        "),
        _display_(hiddenInput("exportIds", if (isDti || selectedIds == null) "" else selectedIds)),
        format.raw("\n        "),
        _display_(hiddenInput("dti", isDti.toString)),
        format.raw("\n        "),
        _display_(if (bookingId != null) hiddenInput("bookingId", bookingId) else null),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("export_modal_yes", api("GeneralMessages.export"), 'icon -> "fa-download")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // Posts to the filter route with active true. data-has-error on the modal is set from the
    // form's errors, so a rejected filter comes back with its errors shown in this dialog.
    def filterDialog: Html = _display_(form(filterUrl(true), 'id -> "filter_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal(api("Filter.bookings.title"), 'id -> "filter_modal", Symbol("data-has-error") -> bookingFilterForm.hasErrors)(_display_(Seq[Any](format.raw("\n        "),
        _display_(globalErrors(bookingFilterForm.globalErrors)),
        format.raw("\n        "),
        _display_(select(bookingFilterForm("bookingDateComparator"), dateComparatorOptions, '_label -> api("GeneralMessages.bookingDate"))),
        format.raw("\n        "),
        _display_(datepickerfield(bookingFilterForm("bookingDateFrom", messages.lang), null, null, true, '_label -> api("GeneralMessages.from"))),
        format.raw("\n        "),
        _display_(datepickerfield(bookingFilterForm("bookingDateTo", messages.lang), null, null, true, '_label -> api("GeneralMessages.to"))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("apply_filter", messages.at("general.submit"))),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // The filter is switched off by posting the filter action with active = false.
    def activeFilter: Html = if (filter == null) null else _display_(Seq[Any](
      format.raw("<div class=\"alert alert-info d-flex align-items-center\" id=\"active_filter\">\n    <span class=\"fa fa-filter bl-button-icon\"></span>&nbsp;"),
      _display_(filterDescription),
      format.raw("\n    "),
      _display_(form(filterUrl(false), 'id -> "filter_reset_form", 'class -> "ms-auto")(_display_(Seq[Any](
        _display_(CSRF.formField),
        _display_(submitbutton("reset_filter", api("GeneralMessages.reset"), '_class -> "btn btn-sm btn-secondary")))))),
      format.raw("\n</div>\n")))

    // Shown only when some shown item is new. When account ids are present, only accountIds is
    // filled and the booking and page ids are sent empty. Otherwise bookingIds and pageIds are
    // sent, with pageIds empty when null.
    def markAsReadDialog: Html = if (!checkedState.isAnyChecked) null else _display_(form(routes.CmAccountOverview.markStatementsAsRead(), 'id -> "markasread_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal("cm.markasread", 'id -> "markasread_modal")(_display_(Seq[Any](format.raw("\n        <p>"),
        _display_(messages.at("cm.markasread.question")),
        format.raw("</p>\n        "),
        _display_(hiddenInput("bookingIds", if (checkedState.getAccountIds != null) "" else checkedState.getBookingIds)),
        _display_(hiddenInput("pageIds", if (checkedState.getAccountIds != null || checkedState.getPageIds == null) "" else checkedState.getPageIds)),
        _display_(hiddenInput("accountIds", if (checkedState.getAccountIds == null) "" else checkedState.getAccountIds)),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("markasread_modal_yes", messages.at("cm.markasread"), 'icon -> "fa-check")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // The statement (or DTI file, or its page) shown is exported through the account overview's
    // statement export, as original file, PDF or conversion.
    def exportStatementDialog: Html = if (statement == null) null else _display_(form(routes.CmAccountOverview.exportStatements(), 'id -> "export_statement_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal(api("GeneralMessages.exportStatement"), 'id -> "export_statement_modal")(_display_(Seq[Any](format.raw("\n        <p>"),
        _display_(CmUtils.getStatementText(statement, messages.lang.locale)),
        format.raw("</p>\n        "),
        _display_(select(exportForm("exportConverter"), Conversions.conversionOptions(messages, user, true, true), '_label -> api("GeneralMessages.conversion"), 'id -> "export_statement_converter")),
        format.raw("\n        "),
        _display_(hiddenInput("exportIds", statement.getId)),
        _display_(hiddenInput("accountId", if (account == null) "" else account.getId)),
        _display_(hiddenInput("cmPageId", if (cmpage == null) "" else cmpage.getId)),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("export_statement_modal_yes", api("GeneralMessages.export"), 'icon -> "fa-download")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // Rendered only for a single account on the bookings page with a statement shown and deletion
    // allowed. The route, the title and the question all switch between page and statement on the
    // same cmpage check.
    def deleteStatementDialog: Html = if (isDti || statement == null || account == null || !allowDelete) null else _display_(form(
      if (cmpage != null) routes.Bookings.deletePage(account.getId, year, statement.getId, cmpage.getId) else routes.Bookings.deleteStatement(account.getId, year, statement.getId),
      'id -> "delete_statement_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal(if (cmpage != null) "bookings.deletePage" else "bookings.deleteStatement", 'id -> "delete_statement_modal")(_display_(Seq[Any](format.raw("\n        <p>"),
        _display_(messages.at(if (cmpage != null) "bookings.deletePage.question" else "bookings.deleteStatement.question", CmUtils.getStatementText(statement, messages.lang.locale))),
        format.raw("</p>\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("delete_statement_modal_yes", api("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // Moves only the account shown: accountIds holds its one id, and the folder choices come from
    // the current user with an extra choice for no folder.
    def moveToFolderDialog: Html = if (account == null) null else _display_(form(routes.CmAccountOverview.moveToFolderPost(), 'id -> "movetofolder_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal("cm.movetofolder", 'id -> "movetofolder_modal", Symbol("data-has-error") -> moveToFolderForm.hasErrors)(_display_(Seq[Any](format.raw("\n        "),
        _display_(globalErrors(moveToFolderForm.globalErrors)),
        format.raw("\n        "),
        _display_(select(moveToFolderForm("folderId"), CmFolderIdForm.getFolderOptions(user, messages.at("cm.movetofolder.nullFolder")), 'id -> "movetofolder_folderId", '_label -> api("GeneralMessages.accountGroup"))),
        format.raw("\n        "),
        _display_(hiddenInput("accountIds", String.valueOf(account.getId))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("cm_move_to_folder_submit", messages.at("cm.movetofolderButton"), 'icon -> "fa-folder-open")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // selectionIds keeps a value already bound to deleteForm, such as after a failed post;
    // otherwise it falls back to the id of the account shown.
    def deleteAccountStatementsDialog: Html = if (account == null || !allowDelete) null else _display_(form(routes.CmAccountOverview.delete(), 'id -> "delete_account_statements_form")(_display_(Seq[Any](format.raw("\n    "),
      _display_(CSRF.formField),
      format.raw("\n    "),
      _display_(modal("cm.deletedAccounts.title", 'id -> "delete_account_statements_modal")(_display_(Seq[Any](format.raw("\n        <p>"),
        _display_(messages.at("cm.delete.question", Account.getDefaultDisplayName(account))),
        format.raw("</p>\n        "),
        _display_(hiddenInput("selectionIds", deleteForm("selectionIds").value.orElse(String.valueOf(account.getId)))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(submitbutton("delete_account_statements_modal_yes", api("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
        format.raw("\n        "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
        _display_(messages.at("general.abort")),
        format.raw("</button>\n    "))))),
      format.raw("\n")))))

    // opening and closing balance and the sums of the statement shown
    def statementDetails: Html = if (statement == null) null else {
      // The currency for the amounts comes from the statement's account; without an account it is
      // null.
      val currency = if (statement.getAccount != null) statement.getAccount.getCurrency else null
      // A plain label and value row, used where the value is text or a formatted date.
      def row(label: String, value: Any): Html = _display_(Seq[Any](format.raw("<tr><td>"), _display_(label), format.raw("</td><td>"), _display_(value), format.raw("</td></tr>\n")))
      // A null amount gives null, so its row is left out rather than shown empty. Non-null amounts
      // get the sign colour class from Utils.amountColor.
      def amountRow(label: String, value: java.math.BigDecimal): Html = if (value == null) null else _display_(Seq[Any](format.raw("<tr><td>"), _display_(label),
        format.raw("</td><td class=\"" + Utils.amountColor(value) + "\">"), _display_(amount(value, currency)), format.raw("</td></tr>\n")))
      // The card header shows the statement text, the page number when known, and a "new" badge
      // when the statement is checked. Only the file name and closing date rows depend on null
      // checks. The opening balance appears only for isStatement. Debits are always shown
      // negative: 120.50 and -120.50 both become -120.50.
      _display_(Seq[Any](
        format.raw("<div class=\"card mb-3\" id=\"statement_details\">\n    <div class=\"card-header\">"),
        _display_(CmUtils.getStatementText(statement, messages.lang.locale)),
        _display_(if (cmpage != null && cmpage.getPageNumber != null) " - " + api("GeneralMessages.page") + " " + cmpage.getPageNumber else ""),
        _display_(if (checkedState.isStatementChecked) Html("&nbsp;<span class=\"badge bg-primary\">" + Utils.escapeNullsafe(messages.at("cm.new")) + "</span>") else null),
        format.raw("</div>\n    <table class=\"table table-sm mb-0 bl-stmt-details-table\">\n"),
        _display_(if (statement.getOriginalFilename != null) row(api("GeneralMessages.fileName"), statement.getOriginalFilename) else null),
        _display_(if (statement.getClosingDate != null) row(api("GeneralMessages.date"), date(statement.getClosingDate)) else null),
        _display_(if (statement.isStatement) amountRow(api("GeneralMessages.openingBalance"), statement.getOpeningBalance) else null),
        _display_(amountRow(api("GeneralMessages.stmt.sumCredits"), statement.getSumCredit)),
        _display_(amountRow(api("GeneralMessages.stmt.sumDebits"), if (statement.getSumDebit == null) null else statement.getSumDebit.abs.negate)),
        _display_(amountRow(api("GeneralMessages.balance"), statement.getClosingBalance)),
        format.raw("    </table>\n</div>\n")))
    }

    // Each cell is keyed by the same column number as its header in bookingsTable, so the two
    // lists must be changed together. Unread bookings get bold text through the row class, and the
    // checkbox follows selected.
    def bookingRow(b: CmBooking): Html = _display_(sortingtablerow(tableId, b.getId, null, checkboxChecked = selected(b),
      rowParams = Seq('class -> (if (checkedState.isChecked(b)) "fw-bold bl-unread" else "")), sorting = sorting)(
      8 -> Seq('_label -> (if (b.getAccount == null) "" else bankiconandaccount(b.getAccount, true))),
      6 -> Seq('_label -> date(b.getBookingDate), 'noBreak -> true),
      1 -> Seq('_label -> date(b.getValueDate), 'noBreak -> true),
      7 -> Seq('_label -> (if (b.getAccount == null) "" else b.getAccount.getAccountHolder)),
      2 -> Seq('_label -> b.getCounterParty),
      0 -> Seq('_label -> Seq(b.getCounterPartyAccountNumber, b.getCounterPartyBankCode).filter(s => s != null && !s.isEmpty).mkString(" / ")),
      3 -> Seq('_label -> bookingDtiLink(b, true, false)),
      4 -> Seq('_label -> amount(b.getAmount, currencyOf(b)), 'class -> Utils.amountColor(b.getAmount), 'noBreak -> true),
      9 -> Seq('_label -> b.getAdditionalInformation),
      5 -> Seq('_label -> amount(b.getBalance, currencyOf(b)), 'class -> Utils.amountColor(b.getBalance), 'noBreak -> true)))

    // The header numbers are the column keys that the sorting route and SortingHandler work with.
    // The two date columns sort descending first. Paging is told only the number of bookings on
    // the current page.
    def bookingsTable: Html = _display_(pagingsortingtable(pagingUrl, bookings.size)(tableId, sortingUrl, sorting)(
      8 -> Seq('_label -> api("GeneralMessages.account")),
      6 -> Seq('_label -> api("GeneralMessages.booking"), '_sortAscending -> false),
      1 -> Seq('_label -> api("GeneralMessages.value"), '_sortAscending -> false),
      7 -> Seq('_label -> api("GeneralMessages.accountOwner")),
      2 -> Seq('_label -> api("GeneralMessages.counterParty")),
      0 -> Seq('_label -> api("GeneralMessages.accountNumberIban")),
      3 -> Seq('_label -> api("GeneralMessages.purpose")),
      4 -> Seq('_label -> api("GeneralMessages.amount")),
      9 -> Seq('_label -> api("GeneralMessages.furtherInformation")),
      5 -> Seq('_label -> api("GeneralMessages.currentBalance")))(_display_(Seq[Any](format.raw("\n"),
      _display_(bookings.asScala.toSeq.map(b => _display_(Seq[Any](bookingRow(b), format.raw("\n")))))))))

    // The dialogs are written out up front and stay hidden until a menu button opens them. Helpers
    // that return null add nothing. The "no statements" notice appears only for a single account
    // whose statementsSize is 0.
    _display_(Seq[Any](format.raw("\n"),
      _display_(actionMenu),
      format.raw("\n"),
      _display_(printDialog),
      _display_(exportDialog),
      _display_(filterDialog),
      _display_(markAsReadDialog),
      _display_(exportStatementDialog),
      _display_(deleteStatementDialog),
      _display_(moveToFolderDialog),
      _display_(deleteAccountStatementsDialog),
      format.raw("\n"),
      _display_(if (account != null && statementsSize == 0)
        _display_(Seq[Any](format.raw("<div class=\"alert alert-info\">"), _display_(messages.at(if (isDti) "dti.nofiles" else "bookings.nostatements")), format.raw("</div>\n")))
      else null),
      _display_(activeFilter),
      _display_(statementDetails),
      _display_(bookingsTable),
      format.raw("\n")))
  }

  /**
   * Takes all twenty arguments in one list, as Template20 requires, and forwards them to apply's
   * two lists.
   */
  def render(view:BookingView,account:Account,year:Integer,statement:CmStatement,cmpage:CmPage,folderId:Integer,bookingId:Integer,bookings:java.util.List[CmBooking],sorting:SortingHandler,bookingFilterForm:Form[BookingFilterForm],filter:CmBookingFilter,dateRangeForm:Form[CmDateRangeForm],moveToFolderForm:Form[CmFolderIdForm],deleteForm:Form[DeleteForm],exportForm:Form[BookingExportForm],selectedIds:String,checkedState:CheckedState,statementsSize:Int,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable =
    // The last two arguments become the implicit request and messages of apply.
    apply(view,account,year,statement,cmpage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,statementsSize)(request,messages)

  /**
   * Curried: the eighteen view arguments first, then request and messages.
   */
  def f:((BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Int) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) =
    (view,account,year,statement,cmpage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,statementsSize) => (request,messages) => apply(view,account,year,statement,cmpage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,statementsSize)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
