/*
 * Renders the periodic payments overview page as a Play Twirl HTML template. The page is made of
 * hidden POST forms that each carry a CSRF token, confirmation modals, an action navbar with
 * folder selection, an active-filter banner and a paged, sortable table with one row per payment.
 * The action URLs come from periodicPaymentsCall, which puts the router prefix in front of fixed
 * paths. The SortingHandler drives several things: the page number and size, the sort column and
 * direction, and which columns are displayed. The selection string pre-checks row checkboxes, and
 * the folder decides both the paging target and whether the folder column is hidden. render and f
 * only forward to apply.
 */
package views.html.payments

import _root_.controllers.Payments
import _root_.controllers.PeriodicPayments
import controllers.util.GeneralUtils
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.PaymentFilter
import de.businesslogics.banking.database.vo.PaymentFolder
import de.businesslogics.banking.database.vo.PeriodicPayment
import de.businesslogics.banking.database.vo.User
import models.DeleteFolderForm
import models.MovePaymentToFolderForm
import models.PaymentFilterForm
import models.PaymentFolderForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils
import views.html.activefilter
import views.html.amount
import views.html.bankiconandaccount
import views.html.date
import views.html.foldermodals
import views.html.folderselection
import views.html.javascript
import views.html.main
import views.html.modal
import views.html.navbar
import views.html.navbarbutton
import views.html.pagingsortingtable
import views.html.sortingtablerow
import views.html.submitbutton
import views.html.helper.CSRF
import views.html.helper.FieldConstructor
import views.html.helper.form

/**
 * Twelve template parameters: the ten explicit ones plus the implicit request and messages.
 */
object periodicpayments extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template12[java.util.List[PeriodicPayment],SortingHandler,String,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A call to one of the PeriodicPayments actions that the Scala reverse router does not offer
   * (the list actions on the selection, filter and sorting), with the paths conf/routes gives them.
   */
  private def periodicPaymentsCall(method: String, path: String): Call = {
    // The prefix is read at each call, so every URL follows the prefix the router was configured
    // with rather than assuming the application sits at the root.
    val prefix = _root_.router.RoutesPrefix.prefix
    // The slash check makes the join produce exactly one slash. With prefix "/" and path
    // "periodicpayments/save" the result is "/periodicpayments/save". With prefix "/bank" the same
    // path gives "/bank/periodicpayments/save".
    Call(method, prefix + (if (prefix.endsWith("/")) "" else "/") + path)
  }

  /**
   * This is the target of generate_now_form, which the submit button inside generate_now_modal
   * posts.
   */
  private def generateNowCall: Call = periodicPaymentsCall("POST", "periodicpayments/generate")

  /**
   * This is the target of periodicpayments_save_form. The form holds only the CSRF token, so the
   * page must add anything else it posts.
   */
  private def savePaymentsCall: Call = periodicPaymentsCall("POST", "periodicpayments/save")

  /**
   * This is the target of delete_prepare_question_form, which the danger button of the delete
   * confirmation modal submits.
   */
  private def deleteCall: Call = periodicPaymentsCall("POST", "periodicpayments/delete")

  /**
   * This is the target of periodicpayments_duplicate_form, which, like the save form, holds only
   * the CSRF token.
   */
  private def duplicateCall: Call = periodicPaymentsCall("POST", "periodicpayments/duplicate")

  /**
   * This is the target of periodicpayments_printoverview_form. It is distinct from the per-payment
   * print form, which uses the reverse route Payments.print.
   */
  private def printOverviewCall: Call = periodicPaymentsCall("POST", "periodicpayments/printoverview")

  /**
   * This is the target of periodicpayments_exportoverview_form, which is another token-only form.
   */
  private def exportOverviewCall: Call = periodicPaymentsCall("POST", "periodicpayments/exportoverview")

  /**
   * The flag is appended to the query string as written. The filter modal uses
   * filterFormCall(true), which gives "periodicpayments/filterForm?filterActive=true". The
   * active-filter banner uses filterFormCall(false), which ends in "filterActive=false".
   */
  private def filterFormCall(filterActive: Boolean): Call =
    periodicPaymentsCall("POST", "periodicpayments/filterForm?filterActive=" + filterActive)

  /**
   * This is a GET, so the sort state lives in the URL. For example, column 3 ascending gives
   * "periodicpayments/indexSort?sort=3&ascending=true". The table receives the call built from the
   * handler's current column and direction.
   */
  private def indexSortCall(sort: Int, ascending: Boolean): Call =
    periodicPaymentsCall("GET", "periodicpayments/indexSort?sort=" + sort + "&ascending=" + ascending)

  /**
   * Overview of the periodic payments, with the actions on the selected ones: generate the open
   * payments now, save, duplicate, delete, print, and the filter and folder dialogs.
   *
   * @param selection ids of the payments to check again (after an action on the selection), or null
   * @param filter the active periodic payments filter, or null
   */
  def apply(list: java.util.List[PeriodicPayment], sorting: SortingHandler, selection: String, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, moveToFolderForm: Form[MovePaymentToFolderForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[PaymentFolderForm], deleteFolderForm: Form[DeleteFolderForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // This is the implicit field constructor for the form helpers used on this page. The field
    // constructor in the postbar template is supplied by its caller instead.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

    // This is a def, so each use repeats the lookup of the user named by the request attribute
    // Security.USERNAME. It is called by hideFolderColumn, the new-payment menu and the filter
    // description.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))

    // Texts under GeneralMessages keys come from BankingApiMessages in the request's locale, while
    // the other keys go through Play's Messages.
    def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

    // Paging keeps the folder: -1 for all folders, -2 for the payments without folder.
    def folderId: Int = if (folder == null) -1 else if (folder.getId == null) -2 else folder.getId

    // The column is hidden in two cases: when the user has no folders at all, or when any folder
    // is selected. The selected folder may also be the pseudo folder with a null id. The header
    // cell and every row cell receive the same flag, so the columns stay aligned.
    def hideFolderColumn: Boolean = !PaymentFolder.hasFolders(user) || folder != null

    def intervalText(interval: PeriodicPayment.ExecutionInterval): String =
      // A missing interval shows an empty cell. Otherwise the key is built from the interval's
      // code, so code C reads the text "GeneralMessages.executionInterval.C".
      if (interval == null) "" else label("GeneralMessages.executionInterval." + interval.getCode)

    // With the reference column (13) shown, the purpose column holds only the purpose; otherwise it
    // shows the reference where there is one.
    def purposeColumnHeader: String =
      // The two headers come from different sources: the purpose-only header from
      // BankingApiMessages, and the combined purpose/reference header from Play messages.
      if (sorting.isColumnDisplayed(13)) label("GeneralMessages.purpose") else Messages("sepapayment.purposepaymentreference")

    def purposeColumnContent(payment: PeriodicPayment): String =
      // When column 13 is hidden, an empty reference is treated like a missing one. A payment with
      // reference "" therefore still shows its generic purpose rather than a blank cell.
      if (sorting.isColumnDisplayed(13)) payment.getGenericPurpose
      else if (payment.getPurposeReference != null && payment.getPurposeReference.nonEmpty) payment.getPurposeReference
      else payment.getGenericPurpose

    // The page content is handed to main together with the title, the lead text and the
    // PeriodicPayments menu entry. The raw newline strings only shape the HTML whitespace. The
    // page script receives the parameters PeriodicPayments.loadJsParameters builds from the listed
    // payments.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
    _display_(main(label("GeneralMessages.periodicPayments"), Messages("periodicpayments.lead"), Menu.PeriodicPayments, "payments/periodic-payments")(_display_(Seq[Any](format.raw("\n\n    "),

    _display_(javascript("payments/periodicpayments.js", "periodicpayments_js")("params" -> PeriodicPayments.loadJsParameters(list, messages))),
    format.raw("\n\n    "),

    _display_(paymentfiltermodal(paymentFilterForm, filterFormCall(true), "periodic")),
    format.raw("\n\n    "),

    _display_(form(generateNowCall, 'id -> "generate_now_form") {
      // The generate-now form nests a modal inside itself, so the modal's submit button posts this
      // form together with its CSRF token. The modal title and the submit button use the message
      // with argument 1; the navbar button that opens the modal uses argument 2 and starts with
      // the disabled classes.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal(Messages("periodicpayments.generatenow", 1), 'id -> "generate_now_modal")(_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"generate_now_text\">"), _display_(Messages("periodicpayments.generatenow.question")), format.raw("</p>\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("generate_now_submit", Messages("periodicpayments.generatenow", 1), 'icon -> "fa-clock")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    _display_(form(deleteCall, 'id -> "delete_prepare_question_form") {
      // The confirmation text comes from BankingApiMessages with argument 1, and the submit button
      // is styled as a danger button. The navbar's delete entry opens this modal by its id,
      // delete_prepare_question_modal.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal("payment.reallydelete.title", 'id -> "delete_prepare_question_modal")(_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"delete_prepare_question_text\">"), _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmDeletePayments", 1)), format.raw("</p>\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("delete_payment_submit", label("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    _display_(foldermodals(PaymentContextType.PERIODIC_PAYMENT, folder, null, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)),
    format.raw("\n\n    "),

    _display_(form(savePaymentsCall, 'id -> "periodicpayments_save_form")(CSRF.formField)),
    format.raw("\n    "),
    _display_(form(duplicateCall, 'id -> "periodicpayments_duplicate_form")(CSRF.formField)),
    format.raw("\n    "),
    _display_(form(controllers.routes.Payments.print(PaymentContextType.PERIODIC_PAYMENT.name()), 'id -> "periodicpayments_print_form")(CSRF.formField)),
    format.raw("\n    "),
    _display_(form(printOverviewCall, 'id -> "periodicpayments_printoverview_form")(CSRF.formField)),
    format.raw("\n    "),
    _display_(form(exportOverviewCall, 'id -> "periodicpayments_exportoverview_form")(CSRF.formField)),
    format.raw("\n\n    "),

    _display_(navbar('id -> "periodicpayments_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n        "),
        _display_(navbarbutton("periodicpayments.new", "fa fa-plus", 'dropdownItems -> (
            for ((paymentType, typeLabel) <- PaymentUtils.getPaymentTypesForNewPayment(messages, user.getName).asScala) yield
              Seq('_label -> typeLabel, 'icon -> PaymentUtils.getPmtTypeIcon(paymentType), 'link -> controllers.routes.PeriodicPayments.newPayment(paymentType.name()))
          ).toArray)),
        format.raw("\n\n        "),
        _display_(navbarbutton(Messages("periodicpayments.generatenow", 2), "fa fa-clock", 'id -> "actions_menu_generate_now", 'modal -> "generate_now_modal", 'class -> "btn-success disabled disabled-menu-item")),
        format.raw("\n\n        "),
        _display_(navbarbutton(label("Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),
        format.raw("\n\n        "),
        _display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
            Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> controllers.routes.Payments.importForm(PaymentContextType.PERIODIC_PAYMENT.name()), 'hidden -> Utils.getBranding.hidePaymentImport),
            Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "actions_menu_save", 'linkId -> "actions_menu_save_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "actions_menu_duplicate", 'linkId -> "actions_menu_duplicate_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> label("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "actions_menu_delete", 'linkId -> "actions_menu_delete_link", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger disabled disabled-menu-item"),
            Seq('divider -> true),
            Seq('_label -> label("GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "actions_menu_print", 'linkId -> "actions_menu_print_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> label("GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'linkId -> "actions_menu_printoverview_link"),
            Seq('_label -> label("GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'linkId -> "actions_menu_exportoverview_link")
        ))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(folderselection(folder, PaymentContextType.PERIODIC_PAYMENT, sorting)),
        format.raw("\n    "))))),
    format.raw("\n\n    "),

    _display_(if (filter != null && filter.getPeriodicExpression != null) {
      // The banner appears only when a filter is given and that filter has a periodic expression.
      // The else branch yields null, which Twirl's display step turns into empty output. The
      // banner's call carries filterActive=false.
      _display_(Seq[Any](format.raw("\n        "),
        _display_(activefilter(Payments.getFilterDescription(filter, user, PaymentContextType.PERIODIC_PAYMENT, messages), filterFormCall(false))),
        format.raw("\n    ")))
    } else null),
    format.raw("\n\n    "),

    format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"selection_info\"></div>\n\n    "),

    _display_(pagingsortingtable(
        controllers.routes.PeriodicPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, folderId),
        list.size(),
        '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable", indexSortCall(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> Seq('_label -> label("GeneralMessages.account")),
            7 -> Seq('_label -> label("GeneralMessages.iban"), 'class -> "d-none d-xl-table-cell"),
            1 -> Seq('_label -> label("GeneralMessages.paymentType"), 'class -> "d-none d-sm-table-cell"),
            11 -> Seq('_label -> label("GeneralMessages.originator"), 'class -> "d-none d-md-table-cell"),
            2 -> Seq('_label -> label("GeneralMessages.recipient")),
            12 -> Seq('_label -> label("GeneralMessages.recipientAccount"), 'class -> "d-none d-md-table-cell"),
            3 -> Seq('_label -> label("GeneralMessages.amount"), 'class -> "text-right"),
            4 -> Seq('_label -> purposeColumnHeader, 'class -> "d-none d-md-table-cell"),
            13 -> Seq('_label -> label("GeneralMessages.creditorReference"), 'class -> "d-none d-md-table-cell"),
            10 -> Seq('_label -> label("GeneralMessages.executionInterval"), 'class -> "d-none d-lg-table-cell"),
            6 -> Seq('_label -> label("GeneralMessages.nextExecution"), 'class -> "d-none d-sm-table-cell"),
            5 -> Seq('_label -> label("GeneralMessages.lastExecution"), 'class -> "d-none d-lg-table-cell"),
            9 -> Seq('_label -> Messages("payment.creator"), 'class -> "d-none d-lg-table-cell"),
            8 -> Seq('_label -> label("GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
        )(_display_(Seq[Any](format.raw("\n        "),
            _display_(list.asScala.map { payment =>
                // Each row is keyed by the payment id as a string and links to
                // PeriodicPayments.payment. Its checkbox is pre-checked when
                // GeneralUtils.isIdInSelection finds the id in the selection string. The cells use
                // the same column numbers, responsive classes and hidden flag as the header passed
                // to pagingsortingtable, which pages through indexWithPage with folderId. A
                // payment without an account gets empty account and IBAN cells. Credits add the
                // negativeAmount class to the right-aligned amount.
                _display_(Seq[Any](format.raw("\n            "),
                _display_(sortingtablerow("paymentsTable", String.valueOf(payment.getId), controllers.routes.PeriodicPayments.payment(payment.getId), checkboxChecked = GeneralUtils.isIdInSelection(payment.getId, selection), sorting = sorting)(
                    0 -> Seq('_label -> (if (payment.getAccount != null) bankiconandaccount(payment.getAccount, true) else ""), 'noBreak -> true),
                    7 -> Seq('_label -> (if (payment.getAccount != null) payment.getAccount.getIban else ""), 'class -> "d-none d-xl-table-cell"),
                    1 -> Seq('_label -> PaymentUtils.getPaymentTypeDescription(payment.getPmtType, null, messages), 'class -> "d-none d-sm-table-cell"),
                    11 -> Seq('_label -> payment.getOriginator, 'class -> "d-none d-md-table-cell"),
                    2 -> Seq('_label -> payment.getRecipient),
                    12 -> Seq('_label -> payment.getRecipientAccount, 'class -> "d-none d-md-table-cell"),
                    3 -> Seq('_label -> amount(payment.getAmount, payment.getAmountCurrency), 'class -> ("text-right" + (if (payment.isCredit) " negativeAmount" else ""))),
                    4 -> Seq('_label -> purposeColumnContent(payment), 'class -> "d-none d-md-table-cell"),
                    13 -> Seq('_label -> payment.getPurposeReference, 'class -> "d-none d-md-table-cell"),
                    10 -> Seq('_label -> intervalText(payment.getExecutionInterval), 'class -> "d-none d-lg-table-cell"),
                    6 -> Seq('_label -> date(payment.getNextExecutionDate), 'class -> "d-none d-sm-table-cell"),
                    5 -> Seq('_label -> date(payment.getLastExecutionDate), 'class -> "d-none d-lg-table-cell"),
                    9 -> Seq('_label -> Utils.getPaymentCreatorName(payment.getCreatedUser, messages), 'class -> "d-none d-lg-table-cell"),
                    8 -> Seq('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
                )),
                format.raw("\n        ")))
            }),
            format.raw("\n    "))))),
    format.raw("\n"))))),
    format.raw("\n")))
  }

  /**
   * This is the Template12 entry point: it takes the request and messages as ordinary parameters
   * and passes them to apply as its implicit list.
   */
  def render(list:java.util.List[PeriodicPayment],sorting:SortingHandler,selection:String,folder:PaymentFolder,paymentFilterForm:Form[PaymentFilterForm],filter:PaymentFilter,moveToFolderForm:Form[MovePaymentToFolderForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],deleteFolderForm:Form[DeleteFolderForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * This is the same template as a curried function: the ten page values first, then the request
   * and messages, ending in a call to apply.
   */
  def f:((java.util.List[PeriodicPayment],SortingHandler,String,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm) => (request,messages) => apply(list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * This returns the template object itself.
   */
  def ref: this.type = this

}
