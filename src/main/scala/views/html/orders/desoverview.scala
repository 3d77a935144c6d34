/*
 * Renders the HTML overview page for a user's open orders as a paged, sortable table, with an
 * action toolbar, a filter modal, an import-to-folder modal and, under quick sign, password modals
 * for signing and cancelling. The apply method first declares local defs that read the current
 * user's preferences and branding flags. It then emits one Seq of fragments inside the main
 * layout, so the page appears in the order the fragments are listed. Every helper is a def, so
 * each reference repeats its lookup rather than caching a value. render and f only forward to
 * apply, supplying the request and messages explicitly.
 */
package views.html.orders

import controllers.Sent.getFilterDescription
import controllers.branding.Branding

import java.util
import controllers.routes
import controllers.util.SortingHandler
import models.payments.{PaymentContextType, PaymentUtils}
import models.{PasswordForm, PaymentImportForm, SendFilterForm, WebAuthnData}
import models.PasswordForm.PasswordOperation
import play.api.i18n.Messages
import views.Utils
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore, PaymentTypeUtil, PreferenceUtil, Util}
import de.businesslogics.banking.ds.api.DsUtil.getUniqueExecutionDate
import de.businesslogics.banking.database.vo.{DsOpenOrder, PaymentFolder, Preference, User}
import de.businesslogics.banking.preferences.PreferenceConstants
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template14}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{activefilter, amount, bankicon, dateTimeSeconds, globalErrors, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, passwordmodal, sortingtablerow, submitbutton}
import views.html.forms.{checkbox, hidden, select}
import views.html.helper.{CSRF, FieldConstructor, form}
import de.businesslogics.banking.database.vo.SendFilter
import de.businesslogics.banking.database.vo.SendFilter.SendFilterType

/**
 * Twirl template object typed as Template14: twelve view arguments plus the request and Java
 * messages, with HTML as the result type; render must keep exactly this flat argument order.
 */
object desoverview extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template14[util.List[DsOpenOrder], util.List[DsOpenOrder], Form[PasswordForm], Form[PasswordForm], SortingHandler, Form[SendFilterForm], SendFilter, Boolean, Boolean, WebAuthnData, String, Form[PaymentImportForm], Http.Request, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Main entry point; request and messages are implicit so nested helpers can pick them up.
   * messages is the Java Messages type, and the PlayMagicForJava import supplies the conversions
   * that let Scala-style Messages("key") calls below use it. selectedOrders and lastFetched may be
   * null; the body checks both before use.
   */
  def apply(desOrders: util.List[DsOpenOrder], selectedOrders: util.List[DsOpenOrder],
            signPasswordForm: Form[PasswordForm], cancelPasswordForm: Form[PasswordForm],
            sorting: SortingHandler, filterForm: Form[SendFilterForm], filter: SendFilter,
            showSignModal:Boolean, showCancelModal:Boolean, webAuthnData: WebAuthnData, lastFetched : String,
            folderForm: Form[PaymentImportForm])
           (implicit request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    // The block's value is its last expression, the fragment Seq; the defs above it are only
    // scaffolding and render nothing themselves.
    _display_ {
      // Resolves the user from the request's Security.USERNAME attribute; as a def it is looked up
      // again each time a preference helper below calls it.
      def user: User = User.getUser(request.attrs.get(Security.USERNAME))

      // Only one of three conditions for the preferences toolbar button; branding's
      // showSettingsMenuPref and a non-minimal UI are also required.
      def allowSettings: Boolean = PreferenceUtil.doAllowSettings(user)

      // When true, the sign and cancel toolbar buttons get a 'modal target and the two password
      // modals are rendered; when false their 'modal is null and no password modals exist. The
      // value is also passed to the page script parameters.
      def useQuickSign: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_QUICK_SIGN)

      // Reads ALLOW_PAYMENT_RECORDING under the BANKING application id; its only use is as the
      // first half of showImportAsOpenPaymentButton.
      def allowRecodingPayments: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING)

      // Unlike the other preference helpers, this one reads the PAYMENTS application id and a
      // payments-core constant; it decides whether the saveOriginator checkbox appears in the
      // import modal.
      def allowOriginatorRecording: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(de.businesslogics.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)

      // Negates disableRecipientRecording, so the saveRecipient checkbox shows unless that call
      // returns true.
      def allowRecipientRecording: Boolean = !de.businesslogics.banking.payments.api.PreferenceUtil.disableRecipientRecording(user)

      // Passed to the script only as fetchAutomatically && lastFetched == null, so with the
      // preference on and lastFetched already set, the script receives false.
      def fetchAutomatically: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_OVERVIEW_ON_STARTUP)

      // Selects the import modal layout: with folders, a folder select plus its errors; without,
      // global errors shown up front and a hidden folderId with a fixed value.
      def foldersExist: Boolean = PaymentFolder.hasFolders(user)

      // Implicit field constructor in scope for the whole block, obtained from
      // Utils.getFormFieldConstructor(true); as a def it is requested again at each implicit use.
      implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(true)

      // Needs both the recording preference and a branding that does not set
      // hideEdsOverviewImportAsOpenPaymentButton; feeds showMoreActions, the dropdown item's
      // 'hidden flag and the standalone import button.
      def showImportAsOpenPaymentButton: Boolean = allowRecodingPayments && !Utils.getBranding().hideEdsOverviewImportAsOpenPaymentButton

      // When true, the page title uses the simpleUI key and the filter, preferences, save, print
      // and import controls are all left out of the toolbar.
      def minimalUIBranding: Boolean = Branding.getBranding.useMinimalTenantUI(user)

      // the "more" dropdown is only worth showing if at least two of its actions are available
      def showMoreActions: Boolean =
        (!Utils.getBranding().hideSaveInDes && !Utils.getBranding().hidePrintInDes) ||
          (!Utils.getBranding().hideSaveInDes && showImportAsOpenPaymentButton) ||
          (!Utils.getBranding().hidePrintInDes && showImportAsOpenPaymentButton)

      // Returns raw markup, not escaped text: a pen icon whose tooltip comes from vopStatusTooltip
      // for signable orders, otherwise an empty string. The table wraps it in Html(...), so the
      // tooltip text is inserted unescaped.
      def statusSymbol(order: DsOpenOrder): String = {
        if (order.isSignable) s"""<span class="fa fa-pen bl-button-icon" data-toggle="tooltip" data-bs-original-title="${vopStatusTooltip(order)}"></span>"""
        else ""
      }

      // Picks one result by fixed priority RVNM, RVNA, RVMC, RCVC; the first code with a positive
      // count wins. For example, RVNA = 1 and RCVC = 3 gives the RVNA description after the
      // localized long prefix. With all four counts at zero it returns an empty string.
      def vopStatusTooltip(order: DsOpenOrder): String = {
        if (order.getNumberOfVopRVNMResults > 0) s"${BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopResult.long")}: ${Util.getShortVopResultDescription("RVNM", messages.lang.locale)}"
        else if (order.getNumberOfVopRVNAResults > 0) s"${BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopResult.long")}: ${Util.getShortVopResultDescription("RVNA", messages.lang.locale)}"
        else if (order.getNumberOfVopRVMCResults > 0) s"${BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopResult.long")}: ${Util.getShortVopResultDescription("RVMC", messages.lang.locale)}"
        else if (order.getNumberOfVopRCVCResults > 0) s"${BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopResult.long")}: ${Util.getShortVopResultDescription("RCVC", messages.lang.locale)}"
        else ""
      }

      // Cell colour class for the status column, applied to every row whether signable or not.
      // RVNM or RVNA gives danger and RVMC gives warning. RCVC gives success only when no PDNG
      // results remain: RCVC = 2 with PDNG = 1 yields "".
      def statusSymbolColor(order: DsOpenOrder): String = {
        if (order.getNumberOfVopRVNMResults > 0 || order.getNumberOfVopRVNAResults > 0) "table-danger"
        else if (order.getNumberOfVopRVMCResults > 0) "table-warning"
        else if (order.getNumberOfVopRCVCResults > 0 && order.getNumberOfVopPDNGResults == 0) "table-success"
        else ""
      }

      // The leading raw newlines are the template's whitespace output and render before the
      // layout. The main call then gets the title key (simpleUI variant when minimalUIBranding),
      // the lead text, the menu entry and a page identifier string.
      Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"), format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"),
        format.raw("\n\n"), format.raw("\n\n"),
        _display_(main(if (minimalUIBranding) Messages("desoverview.simpleUI") else Messages("desoverview"), Messages("desoverview.lead"), Menu.DesOverview, "orders/eds-overview") {
          // The page script gets its parameters from the controller helper: the orders, the
          // quick-sign flag and the auto-fetch flag. The filter modal rendered next is the target
          // of the toolbar filter button's 'modal -> "filter_modal".
          _display_(Seq[Any](format.raw("\n\n    "),
            _display_(javascript("orders/desoverview.js", "desoverview_js")(
              "params" -> controllers.DesOverview.loadOverviewJsParameters(messages, desOrders, useQuickSign, fetchAutomatically && lastFetched == null)
            )),
            format.raw("\n\n    "),
            _display_(sendfiltermodal(routes.DesOverview.filter(true), "filter_modal", BankingApiMessages.getString(messages.lang.locale, "Filter.veu.title"), user, filterForm, SendFilterType.DS_OVERVIEW, false)),
            format.raw("\n\n    "),
            _display_(form(routes.Payments.importPayment(), 'id -> "folder_select_form") {
              // Import form posting to Payments.importPayment with a CSRF field. The modal takes a
              // body block and, in the second argument list, a footer block holding the submit and
              // abort buttons.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(CSRF.formField),
                format.raw("\n        "),
                _display_(modal("desoverview.importopenpayment", 'id -> "import_open_payment_modal", 'titleId -> "import_open_payment_modal_title") {
                  // Global errors are rendered before the text when no folders exist, and inside
                  // the folder branch otherwise, so they appear once in either layout.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(if (!foldersExist) globalErrors(folderForm.globalErrors) else null),
                    format.raw("\n            "),
                    _display_(if (foldersExist) {
                      // Folder branch: instruction text, errors, then a select over
                      // PaymentUtils.getFolders for the user, labelled with the localized folder
                      // caption.
                      _display_(Seq[Any](format.raw("\n                "),
                        format.raw("<p id=\"import_open_payment_modal_text\">"),
                        _display_(Messages("desoverview.importopenpayment.selectfolder")),
                        format.raw("</p>\n                "),
                        _display_(globalErrors(folderForm.globalErrors)),
                        format.raw("\n                "),
                        _display_(select(folderForm("folderId"), PaymentUtils.getFolders(user, messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"))),
                        format.raw("\n            ")))
                    } else {
                      // Without folders the user has no choice to make; the hidden field submits a
                      // fixed folderId value instead.
                      _display_(Seq[Any](format.raw("\n                "),
                        _display_(hidden(folderForm("folderId"), 'value -> "-2")),
                        format.raw("\n            ")))
                    }),
                    format.raw("\n            "),
                    format.raw("<p id=\"import_open_payment_modal_text_single\">"),
                    _display_(Messages("desoverview.importopenpayment.saveOrigingatorOrRecipient.single")),
                    format.raw("</p>\n            <p id=\"import_open_payment_modal_text_multi\" hidden>"),
                    _display_(Messages("desoverview.importopenpayment.saveOrigingatorOrRecipient.multi")),
                    format.raw("</p>\n            "),
                    _display_(if (allowOriginatorRecording) {
                      // The originator checkbox is passed a message key as '_text, whereas the
                      // recipient checkbox below gets already-localized text.
                      _display_(Seq[Any](format.raw("\n                "),
                        _display_(checkbox(folderForm("saveOriginator"), '_text -> "payment.rememberoriginator", '_label -> "")),
                        format.raw("\n            ")))
                    } else {
                      // A null branch passed to _display_ renders as empty output, here and in the
                      // other else branches.
                      null
                    }),
                    format.raw("\n            "),
                    _display_(if (allowRecipientRecording) {
                      // After this checkbox come fixed hidden fields for bankId, pmtTypeName and
                      // the OPEN_PAYMENT context name, which go with every import submission.
                      _display_(Seq[Any](format.raw("\n                "),
                        _display_(checkbox(folderForm("saveRecipient"), '_label -> "", '_text -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.saveRecipient"))),
                        format.raw("\n            ")))
                    } else {
                      null
                    }),
                    format.raw("\n            "),
                    _display_(hidden(folderForm("bankId"), 'value -> "-1")),
                    format.raw("\n            "),
                    _display_(hidden(folderForm("paymentContextTypeName"), 'value -> PaymentContextType.OPEN_PAYMENT.name)),
                    format.raw("\n            "),
                    _display_(hidden(folderForm("pmtTypeName"), 'value -> "-1")),
                    format.raw("\n        ")))
                } {
                  // Footer: a submit button with a separate working label and icon, plus a plain
                  // button that dismisses the modal without submitting.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(submitbutton("import_open_payment_submit", Messages("general.import"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-edit")),
                    format.raw("\n            "),
                    format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                    _display_(Messages("general.abort")),
                    format.raw("</button>\n        ")))
                }),
                format.raw("\n    ")))
            }),
            format.raw("\n\n    "),
            _display_(form(routes.DesOverview.prepareDesOperation("sign"), 'id -> "sign_buttons_bar_sign_form")(CSRF.formField)),
            format.raw("\n    "),
            _display_(form(routes.DesOverview.prepareDesOperation("cancel"), 'id -> "sign_buttons_bar_cancel_form")(CSRF.formField)),
            format.raw("\n\n    "),
            _display_(navbar('id -> "desoverview_actions_menu", 'class -> "bl-action-menu") {
              // The two forms above carry only a CSRF field and post to prepareDesOperation with
              // "sign" or "cancel". Sign and cancel start with disabled classes, and their 'modal
              // target is set only when quick sign is on.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(navbarbutton("desoverview.refresh", "fa fa-refresh", 'id -> "buttons_bar_refresh")),
                format.raw("\n\n        "),
                _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"), "fa fa-check", 'id -> "sign_buttons_bar_sign", 'class -> "btn-success disabled disabled-menu-item", 'modal -> (if (useQuickSign) "desoverview_signmodal" else null))),
                format.raw("\n\n        "),
                _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel"), "fa fa-remove", 'id -> "sign_buttons_bar_cancel", 'class -> "btn-danger disabled disabled-menu-item", 'modal -> (if (useQuickSign) "desoverview_cancelmodal" else null))),
                format.raw("\n\n        "),
                _display_(if (!minimalUIBranding) {
                  // The filter button opens the modal rendered earlier under the id
                  // "filter_modal"; the button is absent in the minimal UI.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.veu.title"), "fa fa-filter", 'modal -> "filter_modal")),
                    format.raw("\n        ")))
                } else {
                  null
                }),
                format.raw("\n\n        "),
                _display_(if (Branding.getBranding.showSettingsMenuPref && allowSettings && !minimalUIBranding) {
                  // The preferences button links to the preferences tab and requires the branding
                  // flag, allowSettings and a non-minimal UI.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(navbarbutton("preferences", "fa fa-wrench", 'link -> routes.Preferences.showPreferencesEdsTab())),
                    format.raw("\n        ")))
                } else {
                  null
                }),
                format.raw("\n\n        "),
                _display_(if (!minimalUIBranding) {
                  // Outside the minimal UI, save, print and import appear either grouped in a
                  // dropdown (showMoreActions) or as individual buttons.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(if (showMoreActions) {
                      // Each dropdown item carries its own 'hidden flag, so an unavailable action
                      // is still emitted but hidden. Save and print expose routes built with a
                      // fixed "999" argument as a data linktemplate, with an empty 'link.
                      _display_(Seq[Any](format.raw("\n                "),
                        _display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems ->
                          Array(Seq('_label -> Messages("desoverview.importopenpayment"), 'icon -> "fa fa-edit", 'id -> "import_open_payment_button", 'linkId -> "import_open_payment_link", 'modal -> "import_open_payment_modal", 'class -> "disabled disabled-menu-item", 'hidden -> !showImportAsOpenPaymentButton),
                            Seq('_label -> Messages("general.save"), 'icon -> "fa fa-download", 'id -> "desoverview_save_button", 'linkId -> "desoverview_save_link", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesOverview.save("999")), 'hidden -> Utils.getBranding().hideSaveInDes),
                            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "desoverview_print_button", 'linkId -> "desoverview_print_link", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesOverview.print("999")), 'hidden -> Utils.getBranding().hidePrintInDes)
                          ))),
                        format.raw("\n            ")))
                    } else {
                      // Reached only when showMoreActions is false, and then at most one of save,
                      // print and import is available. For example, save hidden, print shown and
                      // import off renders only the print button.
                      _display_(Seq[Any](format.raw("\n                "),
                        format.raw("\n                "),
                        _display_(if (!Utils.getBranding().hideSaveInDes) {
                          // Uses the same element id as the dropdown's save item; only one of the
                          // two branches renders, so the id stays unique on the page.
                          _display_(Seq[Any](format.raw("\n                    "),
                            _display_(navbarbutton("general.save", "fa fa-download", 'id -> "desoverview_save_button", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesOverview.save("999")))),
                            format.raw("\n                ")))
                        } else {
                          null
                        }),
                        format.raw("\n\n                "),
                        _display_(if (!Utils.getBranding().hidePrintInDes) {
                          _display_(Seq[Any](format.raw("\n                    "),
                            _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print", 'id -> "desoverview_print_button", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesOverview.print("999")))),
                            format.raw("\n                ")))
                        } else {
                          null
                        }),
                        format.raw("\n\n                "),
                        _display_(if (showImportAsOpenPaymentButton) {
                          // Standalone import button opening the same import modal; like sign and
                          // cancel, it starts with disabled classes.
                          _display_(Seq[Any](format.raw("\n                    "),
                            _display_(navbarbutton("desoverview.importopenpayment", "fa fa-edit", 'id -> "import_open_payment_button", 'modal -> "import_open_payment_modal", 'class -> "btn-secondary disabled disabled-menu-item")),
                            format.raw("\n                ")))
                        } else {
                          null
                        }),
                        format.raw("\n            ")))
                    }),
                    format.raw("\n        ")))
                } else {
                  null
                }),
                format.raw("\n    ")))
            } {
              // Second navbar block: shows the last fetch time when lastFetched is set, and the
              // not-yet-fetched message when it is null.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(if (lastFetched != null) {
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(Messages("desoverview.fetchedlast", lastFetched)),
                    format.raw("\n        ")))
                } else {
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(Messages("desoverview.fetchednotyet")),
                    format.raw("\n        ")))
                }),
                format.raw("\n    ")))
            }),
            format.raw("\n\n    "),
            _display_(if (useQuickSign) {
              // Sign and cancel modals post to signDesOrders and cancelDesOrders, share
              // webAuthnData, and each receives its own form and show flag from the caller.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(passwordmodal(signPasswordForm, Some(routes.DesOverview.signDesOrders()), "desoverview_signmodal", PasswordOperation.SIGN, webAuthnData, showSignModal)),
                format.raw("\n        "),
                _display_(passwordmodal(cancelPasswordForm, Some(routes.DesOverview.cancelDesOrders()), "desoverview_cancelmodal", PasswordOperation.CANCEL, webAuthnData, showCancelModal)),
                format.raw("\n    ")))
            } else {
              null
            }),
            format.raw("\n\n    "),
            format.raw("<div class=\"alert alert-danger\" id=\"desoverview_error\"></div>\n\n    "),
            _display_(if (filter.isDsOverviewActive) {
              // The active filter banner appears only when the filter reports the overview as
              // active. Its description is built for SendFilterType.DS_OVERVIEW, and it links to
              // filter(false), whereas the modal posts to filter(true).
              _display_(Seq[Any](format.raw("\n        "),
                _display_(activefilter(getFilterDescription(filter, messages, SendFilterType.DS_OVERVIEW), routes.DesOverview.filter(false))),
                format.raw("\n    ")))
            } else {
              null
            }),
            format.raw("\n    "),
            format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"selection_info\"></div>\n\n    "),
            _display_(pagingsortingtable(
              routes.DesOverview.indexWithPage(sorting.getPageNumber, sorting.getPageSize),
              desOrders.size)(
              "des_table",
              routes.DesOverview.indexSort(sorting.getSortingColumn, sorting.isSortingAscending),
              sorting)(
                0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.status")),
                1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentTypeOrder")),
                2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submissionTime"), '_sortAscending -> false),
                3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.customerID"), 'class -> "d-none d-sm-table-cell"),
                4 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submitter"), 'class -> "d-none d-sm-table-cell"),
                11 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.additionalInformationSingular"), 'class -> "d-none d-sm-table-cell"),
                5 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatures"), 'class -> "d-none d-sm-table-cell"),
                6 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"), 'class -> "text-right"),
                7 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileSize"), 'class -> "d-none d-md-table-cell"),
                8 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originator"), 'class -> "d-none d-md-table-cell"),
                9 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate"), 'class -> "d-none d-md-table-cell", '_noSort -> true),
                10 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankName"), 'class -> "d-none d-md-table-cell")
              ) {
              // Row cells must use the same keys in the same order as the header definitions,
              // including key 11 placed between 4 and 5; header 9 is marked unsortable and header
              // 2 sorts descending by default.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(if (desOrders != null) {
                  // A null order list renders no rows; mapping over the Java list relies on the
                  // collection conversions imported above.
                  _display_(Seq[Any](format.raw("\n            "),
                    _display_(desOrders.map { order =>
                      // Signable rows get an id suffixed with "_s" (id 42 becomes "42_s"). A row
                      // is checked only when selectedOrders is non-null and contains the order.
                      // The submitter falls back to the user id when the name is null. A credit
                      // file type turns the amount class into "text-right negativeAmount".
                      _display_(Seq[Any](format.raw("\n                "),
                        _display_(sortingtablerow("des_table", if (order.isSignable) s"${order.getId}_s" else s"${order.getId}", routes.DesOverview.orderDetails(order.getId), checkboxChecked = selectedOrders != null && selectedOrders.contains(order), sorting = sorting)(
                          0 -> Seq('_label -> Html(statusSymbol(order)), 'class -> s"text-center ${statusSymbolColor(order)}"),
                          1 -> Seq('_label -> bankicon(order.getBankUser.getBank, true, HtmlFormat.escape(new PaymentTypeUtil(messages.lang.locale).getNameForDSOverview(order, Branding.getBranding.useNewATXWording))), 'noBreak -> true),
                          2 -> Seq('_label -> dateTimeSeconds(order.getSubmissionDate)),
                          3 -> Seq('_label -> order.getCustomerId, 'class -> "d-none d-sm-table-cell"),
                          4 -> Seq('_label -> {if(order.getUserName != null) order.getUserName else order.getUserId}, 'class -> "d-none d-sm-table-cell"),
                          11 -> Seq('_label -> order.getAdditionalOrderInfo, 'class -> "d-none d-sm-table-cell"),
                          5 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.numsignature", order.getNumSigDone, order.getNumSigRequired), 'class -> "d-none d-sm-table-cell"),
                          6 -> Seq('_label -> amount(order.getAmount, order.getAmountCurrency), 'class -> defining(if (PaymentUtils.isCredit(order.getFileType, null)) " negativeAmount" else "") { negativeClass => s"text-right$negativeClass" }),
                          7 -> Seq('_label -> {if(order.getDatasize != null) Messages("desoverview.filesize.byte", order.getDatasize)}, 'class -> "d-none d-md-table-cell"),
                          8 -> Seq('_label -> order.getOriginator, 'class -> "d-none d-md-table-cell"),
                          9 -> Seq('_label -> getUniqueExecutionDate(order), 'class -> "d-none d-md-table-cell"),
                          10 -> Seq('_label -> order.getBankUser.getBank.getDisplayName, 'class -> "d-none d-md-table-cell")
                        )),
                        format.raw("\n            ")))
                    }),
                    format.raw("\n        ")))
                } else {
                  null
                }),
                format.raw("\n    ")))
            }),
            format.raw("\n")))
        }),
        format.raw("\n"))
    }
  }

  /**
   * Flat-argument form required by Template14; it forwards to apply, passing request and messages
   * explicitly instead of implicitly.
   */
  def render(desOrders: util.List[DsOpenOrder], selectedOrders: util.List[DsOpenOrder],
             signPasswordForm: Form[PasswordForm], cancelPasswordForm: Form[PasswordForm],
             sorting: SortingHandler, filterForm: Form[SendFilterForm], filter: SendFilter,
             showSignModal: Boolean, showCancelModal: Boolean, webAuthnData: WebAuthnData, lastFetched: String,
             folderForm: Form[PaymentImportForm], request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable =
    apply(desOrders, selectedOrders, signPasswordForm, cancelPasswordForm, sorting, filterForm, filter,
      showSignModal, showCancelModal, webAuthnData, lastFetched, folderForm)(request, messages)

  /**
   * Curried function value with the same two argument groups as apply, for callers that want the
   * template as a function.
   */
  def f: (util.List[DsOpenOrder], util.List[DsOpenOrder], Form[PasswordForm], Form[PasswordForm], SortingHandler, Form[SendFilterForm], SendFilter, Boolean, Boolean, WebAuthnData, String, Form[PaymentImportForm]) => (Http.Request, play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable =
    (desOrders, selectedOrders, signPasswordForm, cancelPasswordForm, sorting, filterForm, filter, showSignModal, showCancelModal, webAuthnData, lastFetched, folderForm) =>
      (request, messages) =>
        apply(desOrders, selectedOrders, signPasswordForm, cancelPasswordForm, sorting, filterForm, filter,
          showSignModal, showCancelModal, webAuthnData, lastFetched, folderForm)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
