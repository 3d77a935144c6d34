/*
 * Renders the HTML page that lists a user's signed payments. A controller calls apply, or render,
 * with the current page of payments, a sorting handler, the folder and filter in effect, the
 * selection string and the forms behind each dialog. Local helpers derive the user, per-user
 * permissions, column labels and per-row values from these inputs. The output starts with hidden
 * CSRF-protected forms and modals, then an action menu with a folder selector, an active-filter
 * banner when one applies, and finally a paged, sortable table. Menu items, forms, modals and the
 * table are linked by element ids, and the included script gets its parameters from
 * SignedPayments.loadJsParameters.
 */
package views.html.payments

import _root_.controllers.Payments
import _root_.controllers.SignedPayments
import _root_.controllers.branding.Branding
import controllers.util.GeneralUtils
import controllers.util.SortingHandler
import models.DeleteFolderForm
import models.MovePaymentToFolderForm
import models.PaymentFilterForm
import models.PaymentFolderForm
import models.PeriodicParametersForm
import models.SimpleSelectionForm
import models.SimpleTextForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import models.payments.PaymentUtils.getFolders
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils
import views.html.activefilter
import views.html.amount
import views.html.bankicon
import views.html.bankiconandaccount
import views.html.date
import views.html.foldermodals
import views.html.folderselection
import views.html.globalErrors
import views.html.javascript
import views.html.main
import views.html.modal
import views.html.navbar
import views.html.navbarbutton
import views.html.pagingsortingtable
import views.html.sortingtablerow
import views.html.submitbutton
import views.html.forms.select
import views.html.forms.text
import views.html.helper.CSRF
import views.html.helper.FieldConstructor
import views.html.helper.form
import views.html.orders.protocolmodal
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.api.PaymentTypeUtil
import de.businesslogics.banking.api.Util
import de.businesslogics.banking.database.vo.PaymentFilter
import de.businesslogics.banking.database.vo.PaymentFolder
import de.businesslogics.banking.database.vo.Preference
import de.businesslogics.banking.database.vo.SignedPayment
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.banking.sepa.api.SepaCallbackApi
import de.businesslogics.banking.transfer.api.SendUtil
import de.businesslogics.banking.transfer.gui.{PreferenceConstants => TransferPreferenceConstants}

/**
 * Twirl template object with sixteen parameters: fourteen page inputs plus the request and
 * messages. apply builds the page, while render and f expose the same call in the shapes that
 * Template16 and callers expecting a function need.
 */
object signedpayments extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template16[java.util.List[SignedPayment],SortingHandler,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,String,Form[SimpleSelectionForm],Form[MovePaymentToFolderForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm],java.lang.Boolean,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Overview of signed payments
   */
  def apply(list: java.util.List[SignedPayment], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, selection: String, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[PaymentFolderForm], deleteFolderForm: Form[DeleteFolderForm], displaySalaries: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Field constructor picked up implicitly by the form helpers below, such as select and text,
    // so that their fields get the layout from Utils.getFormFieldConstructor(true).
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)
    // A def, not a val, so every use calls User.getUser again with the name stored under
    // Security.USERNAME in the request attributes. Permission checks, folder lookups and
    // preference stores all start from this lookup.
    def user = User.getUser(request.attrs.get(Security.USERNAME))
    // Folder key for the paging route: -1 when no folder is given, -2 for a folder whose id is
    // null, otherwise its id. For example, a folder with id 7 gives 7 and no folder gives -1.
    def folderId: Int = if (folder == null) -1 else if (folder.getId == null)-2 else folder.getId

    // Whether the payment's order may be recalled, according to the transfer preferences
    def isRecallable(payment: SignedPayment) : Boolean = {
      // True when SepaCallbackApi allows a callback for this payment's send, given the transfer
      // preference ALLOW_CALLBACK_FOR_ALL_STATES. Local defs may refer to later ones, so using
      // transferPreferenceStore before its declaration compiles.
      SepaCallbackApi.isCallbackAllowed(transferPreferenceStore.getBoolean(TransferPreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES), payment.getSend)
    }

    // Row id that tells the row's state through a suffix: "_c" when the send state is cancellable,
    // "_r" when recallable, otherwise the bare id. Cancellable is tested first, so payment 42 that
    // is both cancellable and recallable gets "42_c".
    def rowId(payment: SignedPayment): String = {
      if(SendUtil.isCancellableState(payment.getSend.getState)) {
        payment.getId + "_c"
      } else if (isRecallable(payment)) {
        payment.getId + "_r"
      } else {
        payment.getId.toString
      }
    }

    // Returns the attribute text "class=active" for true and an empty string for false. Unboxing
    // the Java Boolean means a null argument throws instead of yielding either value.
    def activeClass(active: java.lang.Boolean): String = {
      if(active) {
        "class=active"
      } else {
        ""
      }
    }

    // Hides the folder column when the user has no folders, or when a single folder is being
    // viewed and every row would show the same name. The column-9 header and every column-9 cell
    // use this flag.
    def hideFolderColumn = !PaymentFolder.hasFolders(user) || folder != null

    // Each def builds a new DatabasePreferenceStore for the user, one for the banking application
    // and one for transfer, every time it is referenced.
    def bankingPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
    def transferPreferenceStore  = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)

    // Cancel is offered only to non-local users whose banking preferences enable both ALLOW_VEU
    // and ALLOW_SEND_FILES. The "more" menu hides its cancel entry when this is false.
    def userCanCancel : Boolean = {
      !user.isLocalUser && bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU) &&
      bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES)
    }
    // Callback is offered only to non-local users with ALLOW_SEND_FILES enabled who also hold some
    // callback permission from SepaCallbackApi. It controls whether the callback menu entry is
    // hidden.
    def userCanCallback : Boolean = {
      !user.isLocalUser && bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES) &&
      SepaCallbackApi.hasUserAnyCallbackPermissions(user)
    }

    // Header for column 15. When column 13 is also shown, column 15 gets the real-name label so
    // the two creator columns can be told apart. Otherwise it takes the plain creator label.
    def creatorRealname = {
      if (sorting.isColumnDisplayed(13)) Messages("payment.creator.realName") else Messages("payment.creator")
    }

    // Header for column 16, chosen the same way as creatorRealname: the real-name submitter label
    // when column 11 is displayed, otherwise the plain submitter label.
    def submitterRealname = {
      if (sorting.isColumnDisplayed(11)) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submitter.realName") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submitter")
    }

    // Header for column 6: just "purpose" when column 17 shows purpose references separately,
    // otherwise a combined purpose/payment-reference label.
    def purposeColumnHeader = {
      if (sorting.isColumnDisplayed(17)) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")
      else Messages("sepapayment.purposepaymentreference")
    }

    // Cell text for column 6, matching purposeColumnHeader. With column 17 hidden, a payment with
    // reference "ABC" shows "ABC". A null or empty reference falls back to the purpose.
    def purposeColumnContent(payment: SignedPayment) = {
      // if purpose references are displayed as columns, we will only display the purpose here.
      if (sorting.isColumnDisplayed(17)) payment.getPurpose
      // otherwise we will display the purpose reference if present
      else if (payment.getPurposeReference != null && payment.getPurposeReference.nonEmpty) payment.getPurposeReference
      else payment.getPurpose
    }

    // The leading raw newlines are whitespace left from the template header. Everything else is
    // wrapped in main, which gets the localized title, a lead text, the SignedPayments menu entry
    // and a page path.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
    _display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signedPayments"), Messages("signedpayments.lead"), Menu.SignedPayments, "payments/signed-payments")(_display_(Seq[Any](format.raw("\n\n    "),

    // Javascript stuff
    _display_(javascript("payments/signedpayments.js", "signedpayments_js")("params" -> SignedPayments.loadJsParameters(list, messages, displaySalaries, getFolders(user, messages, false, false).size, user))),
    format.raw("\n\n    "),

    _display_(paymentfiltermodal(paymentFilterForm, controllers.routes.SignedPayments.filterForm(true), "signed")),
    format.raw("\n\n    "),

    // signed payments cancel form
    _display_(form(controllers.routes.DesOverview.prepareCancelSignedPayments(), 'id -> "signedpayments_cancel_form") {
      // The cancel form holds only the CSRF token. It posts to
      // DesOverview.prepareCancelSignedPayments and is found by the id signedpayments_cancel_form.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    // signed payments backsend form
    _display_(form(controllers.routes.Sent.prepareCallbackOrders(PaymentContextType.SIGNED_PAYMENT.name()), 'id -> "signedpayments_callback_form") {
      // Callback form with only a CSRF token. The SIGNED_PAYMENT context name is passed in the
      // route so Sent.prepareCallbackOrders knows where the orders come from.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    // signed payments saveas open
    _display_(form(controllers.routes.Payments.saveAsOpenPayments(PaymentContextType.SIGNED_PAYMENT.name()), 'id -> "signedpayments_saveasopen_form") {
      // Save-as-open form that wraps its modal, so the folder chosen in the select is posted with
      // the CSRF token. The folder list comes from getFolders(user, messages, true, true), a
      // different call from the getFolders(user, messages, false, false) whose size goes to the
      // script.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.selectFolder"), 'id -> "saveasopenpayment-modal")(_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"saveasopenpayment-modal-info\">"), _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chooseFolderForPayments", 1)), format.raw("</p>\n            "),
            _display_(select(folderSelectionForm("id"), getFolders(user, messages, true, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"))),
            format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("save_as_open_payment_modal", Messages("payment.saveasopenpayment", 1), 'icon -> "fa-edit")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n    "),

    // signed payments save as template dialog
    format.raw("\n    "),
    _display_(form(controllers.routes.Payments.saveAsPaymentTemplate(-1, PaymentContextType.SIGNED_PAYMENT.name()), 'id -> "payment_template_name_form") {
      // Save-as-template form. The modal shows global errors from paymentTemplateNameForm, so a
      // rejected name can be shown again with its message, and it requires a non-empty text field
      // for the name.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal("payment.saveaspaymenttemplate", 'id -> "payment_template_name_modal")(_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p>"), _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.saveAsPaymentTemplate.message")), format.raw("</p>\n\n            "),
            _display_(globalErrors(paymentTemplateNameForm.globalErrors)), format.raw("\n\n            "),
            _display_(text(paymentTemplateNameForm("text"), 'required -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"))),
            format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("save_as_payment_template_modal", Messages("general.save"), 'icon -> "fa-file")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n    "),

    // signed payments save as periodic payment
    format.raw("\n    "),
    _display_(form(controllers.routes.Payments.saveAsPeriodicPayment(-1, PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT.name()), 'id -> "periodic_parameters_form") {
      // Save-as-periodic form. Unlike the other forms it passes the SIGNED_TO_PERIODIC_PAYMENT
      // context. The periodic parameter fields and global errors come from periodicParametersForm.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal("payment.saveasperiodicpayment", 'id -> "periodic_parameters_modal")(_display_(Seq[Any](format.raw("\n            "),
            _display_(globalErrors(periodicParametersForm.globalErrors)), format.raw("\n            "),
            _display_(periodicparameters(periodicParametersForm, true, true, false)),
            format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("save_as_periodic_submit", Messages("general.save"), 'icon -> "fa-repeat")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    _display_(foldermodals(PaymentContextType.SIGNED_PAYMENT, folder, null, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)),
    format.raw("\n\n    "),

    _display_(protocolmodal("paymentsTable_select", true)),
    format.raw("\n    "),

    // signed payments print form
    _display_(form(controllers.routes.Payments.print(PaymentContextType.SIGNED_PAYMENT.name()), 'id -> "signedpayments_print_form")(CSRF.formField)),
    format.raw("\n    "),

    // printing overview of signed payments form
    _display_(form(controllers.routes.SignedPayments.printOverview(), 'id -> "signedpayments_printoverview_form")(CSRF.formField)),
    format.raw("\n    "),

    // export overview of signed payments form
    _display_(form(controllers.routes.SignedPayments.exportOverview(), 'id -> "signedpayments_exportoverview_form")(CSRF.formField)),
    format.raw("\n    "),

    // create AWV of signed payments form
    _display_(form(controllers.routes.Awv.createFromSignedPayments(), 'id -> "signedpayments_createawv_form")(CSRF.formField)),
    format.raw("\n\n    "),

    _display_(navbar('id -> "signedpayments_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n        "),
        _display_(if(!user.isLocalUser) {
            // The refresh button appears only for non-local users. The else branch yields null,
            // which Twirl's _display_ renders as nothing.
            _display_(Seq[Any](format.raw("\n            "), _display_(navbarbutton("sent.refresh", "fa fa-refresh", 'id -> "navbar-refresh-button")), format.raw("\n        ")))
        } else null),
        format.raw("\n\n        "),

        _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),
        format.raw("\n\n        "),

        _display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel"), 'icon -> "fa fa-remove", 'id -> "actions_menu_cancel", 'linkId -> "actions_menu_cancel_link", 'hidden -> !userCanCancel, 'class -> "btn-danger disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.callbackOrders", 2), 'icon -> "fa fa-cancel", 'id -> "actions_menu_callback", 'linkId -> "actions_menu_callback_link", 'hidden -> !userCanCallback, 'class -> "btn-danger disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayProtocol"), 'icon -> "fa fa-file-text", 'id -> "actions_menu_show_protocol", 'linkId -> "actions_menu_show_protocol_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createAWVFromPayment", 1), 'icon -> "fa fa-map-signs", 'id -> "actions_menu_create_awv", 'linkId -> "menu_create_awv_report_link", 'class -> "disabled disabled-menu-item"),
            Seq('divider -> true),
            Seq('_label -> Messages("payment.saveasopenpayment", 1), 'icon -> "fa fa-edit", 'id -> "actions_menu_saveas_open", 'linkId -> "actions_menu_saveas_open_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'id -> "actions_menu_saveas_periodic", 'linkId -> "actions_menu_saveas_periodic_link", 'modal -> "periodic_parameters_modal", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'id -> "actions_menu_saveas_template", 'linkId -> "actions_menu_saveas_template_link", 'modal -> "payment_template_name_modal", 'class -> "disabled disabled-menu-item"),
            Seq('divider -> true),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "actions_menu_print", 'linkId -> "actions_menu_print_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'id -> "actions_menu_printoverview", 'linkId -> "actions_menu_printoverview_link"),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'id -> "actions_menu_exportoverview", 'linkId -> "actions_menu_exportoverview_link")
        ))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(folderselection(folder, PaymentContextType.SIGNED_PAYMENT, sorting)),
        format.raw("\n    "))))),
    format.raw("\n\n    "),

    _display_(if(filter != null && filter.getSignedExpression(Util.displaySalaries(user)) != null) {
        // The banner is shown only when a filter is present and gives a non-null signed expression
        // for the user's salary-display setting. It describes the filter and links to filterForm()
        // without the true flag that the filter modal uses.
        _display_(Seq[Any](format.raw("\n        "),
        _display_(activefilter(Payments.getFilterDescription(filter, user, PaymentContextType.SIGNED_PAYMENT, messages), controllers.routes.SignedPayments.filterForm())),
        format.raw("\n    ")))
    } else null),
    format.raw("\n\n    "),

    format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"selection_info\"></div>\n\n    "),

    _display_(pagingsortingtable(
        controllers.routes.SignedPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, folderId),
        list.size(),
        '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable", controllers.routes.SignedPayments.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
            8 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),
            1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, Utils.getBranding.getSignedPaymentStateLabel)),
            2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentTypeOrder")),
            3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.referenceNumber"), 'tooltip -> "EndToEndId", 'class -> "d-none d-xl-table-cell"),
            12 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.collectorReference"), 'tooltip -> "PmtInfId", 'class -> "d-none d-xl-table-cell"),
            13 -> Seq('_label -> messages.at("payment.creator")),
            15 -> Seq('_label -> creatorRealname),
            10 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originator")),
            4 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient"), 'class -> "d-none d-md-table-cell"),
            14 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipientAccount"), 'class -> "d-none d-md-table-cell"),
            5 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"), 'class -> "text-right d-none d-sm-table-cell"),
            6 -> Seq('_label -> purposeColumnHeader, 'class -> "d-none d-xl-table-cell"),
            17 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditorReference"), 'class -> "d-none d-md-table-cell"),
            7 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate"), 'class -> "d-none d-lg-table-cell", '_sortAscending -> false),
            11 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submitter"), 'class -> "d-none d-lg-table-cell"),
            16 -> Seq('_label -> submitterRealname, 'class -> "d-none d-lg-table-cell"),
            9 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
        )(_display_(Seq[Any](format.raw("\n        "),
            _display_(list.map { payment =>
                // Each payment becomes one row. Its cell keys match the header keys above, so a
                // cell lands under the header with the same number. The checkbox starts checked
                // when GeneralUtils.isIdInSelection finds the id in the selection string. In the
                // amount cell, credit payments get " negativeAmount" added to their CSS class.
                _display_(Seq[Any](format.raw("\n            "),
                _display_(sortingtablerow("paymentsTable", rowId(payment), controllers.routes.SignedPayments.payment(payment.getId), checkboxChecked = GeneralUtils.isIdInSelection(payment.getId, selection), sorting = sorting)(
                    0 -> Seq('_label -> {
                        // Payments with an account show the bank icon with that account. Otherwise
                        // the send's bank icon is shown with the originator account read from the
                        // payment type and data, HTML-escaped before it is passed on.
                        if (payment.getAccount != null) bankiconandaccount(payment.getAccount, true)
                        else bankicon(payment.getSend.getBank, true, HtmlFormat.escape(PaymentUtils.getOriginatorAccountFromPaymentData(payment.getPmtType, payment.getPaymentData)))
                    },
                        'noBreak -> true),
                    8 -> Seq('_label -> (if (payment.getAccount != null) payment.getAccount.getIban else "")),
                    1 -> Seq('_label -> PaymentUtils.getSignedPaymentStateDescription(payment, messages), 'class -> (if(PaymentUtils.isErrorState(payment.getSend.getState)) "text-danger" else ())),
                    2 -> Seq('_label -> new PaymentTypeUtil(messages.lang.locale).getNameForSignedPaymentOverview(payment, Branding.getBranding.useNewATXWording())),
                    3 -> Seq('_label -> payment.getReference, 'class -> "d-none d-xl-table-cell"),
                    12 -> Seq('_label -> payment.getPmtInfId, 'class -> "d-none d-xl-table-cell"),
                    13 -> Seq('_label -> Utils.getPaymentCreatorName(payment.getCreatedUser, messages)),
                    15 -> Seq('_label -> Utils.getPaymentCreatorRealName(payment.getCreatedUser, Branding.getBranding.familyNameFirst, messages)),
                    10 -> Seq('_label -> payment.getOriginator),
                    4 -> Seq('_label -> payment.getRecipient, 'class -> "d-none d-md-table-cell"),
                    14 -> Seq('_label -> payment.getRecipientAccount),
                    5 -> Seq('_label -> defining(if(displaySalaries) payment.getAmount else payment.getSalaryAmount) { paymentAmount => amount(paymentAmount, payment.getAmountCurrency)},
                        'class -> defining(if(payment.isCredit) " negativeAmount" else "") { negativeAmount => "d-none d-sm-table-cell text-right" + negativeAmount}),
                    6 -> Seq('_label -> purposeColumnContent(payment), 'class -> "d-none d-xl-table-cell"),
                    17 -> Seq('_label -> payment.getPurposeReference, 'class -> "d-none d-md-table-cell"),
                    7 -> Seq('_label -> date(payment.getExecutionDate), 'class -> "d-none d-lg-table-cell"),
                    11 -> Seq('_label -> payment.getSend.getSender),
                    16 -> Seq('_label -> (if (payment.getSend.getSendingUser != null) {
                    // The sending user's real name, ordered by the branding's family-name-first
                    // setting. It is an empty string when the send has no sending user.
                    payment.getSend.getSendingUser.getRealName(Branding.getBranding.familyNameFirst)
                } else "")),
                    9 -> Seq('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
                )),
                format.raw("\n        ")))
            }),
            format.raw("\n    "))))),
    format.raw("\n"))))),
    format.raw("\n")))
  }

  /**
   * Template16 entry point taking every argument explicitly, including request and messages. It
   * only forwards to apply.
   */
  def render(list:java.util.List[SignedPayment],sorting:SortingHandler,folder:PaymentFolder,paymentFilterForm:Form[PaymentFilterForm],filter:PaymentFilter,selection:String,folderSelectionForm:Form[SimpleSelectionForm],moveToFolderForm:Form[MovePaymentToFolderForm],paymentTemplateNameForm:Form[SimpleTextForm],periodicParametersForm:Form[PeriodicParametersForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],deleteFolderForm:Form[DeleteFolderForm],displaySalaries:java.lang.Boolean,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,folder,paymentFilterForm,filter,selection,folderSelectionForm,moveToFolderForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm,displaySalaries)(request,messages)

  /**
   * The template as a curried function: the fourteen page inputs first, then request and messages,
   * ending in the same apply call.
   */
  def f:((java.util.List[SignedPayment],SortingHandler,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,String,Form[SimpleSelectionForm],Form[MovePaymentToFolderForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm],java.lang.Boolean) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,folder,paymentFilterForm,filter,selection,folderSelectionForm,moveToFolderForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm,displaySalaries) => (request,messages) => apply(list,sorting,folder,paymentFilterForm,filter,selection,folderSelectionForm,moveToFolderForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm,displaySalaries)(request,messages)

  /**
   * Returns this template object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
