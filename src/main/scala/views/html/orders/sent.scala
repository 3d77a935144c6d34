/*
 * Renders the HTML page that lists sent orders: a paged, sortable table of Send records, plus an
 * action menu, a filter modal, and hidden forms for printing, exporting, cancelling and calling
 * back. apply does all the work. render and f only hand their arguments on to it. Small local
 * definitions inside apply work out the current user, that user's banking and transfer preference
 * stores, and the flags that decide which buttons, columns and modals appear. Each table row gets
 * an id with a suffix that marks whether the order can be cancelled or recalled.
 */
package views.html.orders

import _root_.controllers.util.SortingHandler
import _root_.models.WebAuthnData
import _root_.models.payments.PaymentContextType
import _root_.play.twirl.api.BaseScalaTemplate
import _root_.play.twirl.api.Format
import _root_.play.twirl.api.HtmlFormat
import _root_.play.twirl.api.TwirlFeatureImports._
import controllers.Sent.{getFilterDescription, loadJsParameters}
import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.api.PaymentTypeUtil
import de.businesslogics.banking.database.vo.SendFilter.SendFilterType
import de.businesslogics.banking.database.vo._
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.banking.sepa.api.SepaCallbackApi.{hasUserAnyCallbackPermissions, isCallbackAllowed}
import de.businesslogics.banking.transfer.api.SendUtil.isCancellableState
import de.businesslogics.banking.transfer.gui.{PreferenceConstants => TransferPreferenceConstants}
import java.lang.Boolean
import models.PasswordForm
import models.PasswordForm.PasswordOperation
import models.SendFilterForm
import models.payments.PaymentUtils.{getSendStateDescription, isCredit, isErrorState}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import views.Menu
import views.Utils
import views.html.{activefilter, amount, bankicon, dateTimeSeconds, javascript, main, navbar, navbarbutton, pagingsortingtable, passwordmodal, sortingtablerow, tenantSelectButton}
import views.html.helper.CSRF
import views.html.helper.form

/**
 * The Template10 interface fixes the ten inputs: the eight page arguments, then the request and
 * the messages, which apply takes implicitly.
 */
object sent extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[java.util.List[Send],SortingHandler,Form[SendFilterForm],SendFilter,Form[PasswordForm],Boolean,WebAuthnData,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import User.getUser
  import Branding.getBranding
  import de.businesslogics.banking.api.DatabasePreferenceStore
  import de.businesslogics.banking.database.vo.Preference.ApplicationId.BANKING
  import de.businesslogics.banking.database.vo.Preference.ApplicationId.TRANSFER

  /**
   * Builds the whole page in one pass. The current user comes from the request's USERNAME
   * attribute. The list drives both the row count given to the paging table and the disabled state
   * of the print-overview and export menu items.
   */
  def apply/*9.2*/(list : java.util.List[Send], sorting : SortingHandler, filterForm : Form[SendFilterForm], filter : SendFilter, cancelPasswordForm : Form[PasswordForm], showCancelModal: Boolean, webAuthnData : WebAuthnData, selectedTenant : Tenant)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of raw text and nested fragments below into one HTML value.
    _display_ {

      // Because this is a def and not a val, getUser runs again on every reference in the template
      // body.
      def /*15.2*/user/*15.6*/ = {{ getUser(request.attrs.get(play.mvc.Security.USERNAME)) }};

      // Decides, together with the branding's settings-menu flag, whether the preferences button
      // is shown.
      def /*16.2*/allowSettings/*16.15*/ = {{ de.businesslogics.banking.api.PreferenceUtil.doAllowSettings(user) }};

      // Every reference creates a new DatabasePreferenceStore for the BANKING application, so each
      // flag below that reads it builds its own store.
      def /*18.2*/bankingPreferenceStore/*18.23*/ = {{ new DatabasePreferenceStore(BANKING, user) }};
      // Same pattern as the banking store above, but keyed to the TRANSFER application.
      def /*19.2*/transferPreferenceStore/*19.25*/ = {{ new DatabasePreferenceStore(TRANSFER, user) }};
      // When true, the cancel menu button opens the sent_cancelmodal and the password modal is
      // rendered. The flag is also passed on in the script parameters.
      def /*20.2*/useQuickSign/*20.14*/ = {{ bankingPreferenceStore.getBoolean(PreferenceConstants.DS_QUICK_SIGN) }};
      // When false, the cancel entry in the action menu is rendered hidden.
      def /*21.2*/userCanCancel/*21.15*/ = {{ bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU) }};

      // The null check comes first, so an explicitly chosen tenant hides the column without asking
      // for the tenant list. Example: selectedTenant null with 3 manageable tenants shows the
      // column; with 1 tenant it stays hidden.
      def /*23.2*/hideTenantColumn/*23.17*/ = {{ selectedTenant != null || user.getManageableTenants.size() <= 1 }};

      // Passes the transfer preference that allows callbacks in all states, together with the
      // order, to isCallbackAllowed.
      def /*25.2*/isRecallable/*25.14*/(order: Send) = {{ isCallbackAllowed(transferPreferenceStore.getBoolean(TransferPreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES), order) }};

      // Builds the table row id from the order id plus a state suffix. Example: id 42 in a
      // cancellable state gives "42_c"; if not cancellable but recallable, "42_r"; otherwise just
      // "42".
      def /*27.2*/rowId/*27.7*/(order: Send) = {{
        // Cancellability is checked first, so an order that is both cancellable and recallable
        // gets the "_c" suffix.
        if (isCancellableState(order.getState)) order.getId + "_c"
        else if (isRecallable(order)) order.getId + "_r"
        else order.getId.toString
      }};

      // Hides the callback item in the "more" dropdown when false.
      def /*32.2*/userCanCallback/*32.17*/ = {{
        // The && chain stops early, so for a local user no preference store is built and no
        // permission check runs.
        !user.isLocalUser &&
          bankingPreferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES) &&
          hasUserAnyCallbackPermissions(user)
      }};

// Lays out the page inside main: the script with its parameters, then the modals and the CSRF-only
// forms whose ids the menu items refer to. Refresh and send-file buttons appear only for non-local
// users. The tenant selector goes in main's second block. The active-filter banner shows when
// filter.isSendActive. Header and row cells share the keys 0 to 6, so listing 6 before 5 keeps the
// submitter and tenant cells matched. Rows get a red text class for error states and a
// negativeAmount class for credits.
Seq[Any](format.raw/*9.157*/("""
"""),format.raw/*15.6*/("""

"""),format.raw/*16.6*/("""

"""),format.raw/*18.6*/("""

"""),format.raw/*19.2*/("""

"""),format.raw/*20.2*/("""

"""),format.raw/*21.2*/("""

"""),format.raw/*23.2*/("""

"""),format.raw/*25.2*/("""

"""),format.raw/*27.2*/("""

"""),format.raw/*32.2*/("""

"""),_display_(/*34.2*/main(Messages("sent.title"), Messages("sent.lead"), Menu.Sent, "orders/sent-files")/*34.93*/ {_display_(Seq[Any](format.raw/*34.95*/("""

    """),_display_(/*36.6*/javascript("orders/sent.js", "sent_js")(
        "params" -> loadJsParameters(messages, list, useQuickSign, user)
    )),format.raw/*37.6*/("""

    """),_display_(/*39.6*/protocolmodal("sentTable_select", false)),format.raw/*39.55*/("""

    """),_display_(/*41.6*/sendfiltermodal(routes.Sent.filter(true),
        "filter_modal",
        getString(messages.lang().locale, "Filter.sent.title"),
        user,
        filterForm,
        SendFilterType.SENT_FILES,
        true
    )),format.raw/*48.6*/("""

    """),format.raw/*50.5*/("""<div id="sent_modals"></div>

    """),_display_(/*52.6*/form(routes.Sent.printOverview(), 'id -> "print_overview_form")(CSRF.formField(request.asScala))),format.raw/*54.6*/("""
    """),_display_(/*55.6*/form(routes.Sent.exportOverview(), 'id -> "export_sent_overview_form")(CSRF.formField(request.asScala))),format.raw/*57.6*/("""
    """),_display_(/*58.6*/form(routes.Sent.printOrders(), 'id -> "print_send_reports_form")(CSRF.formField(request.asScala))),format.raw/*60.6*/("""
    """),_display_(/*61.6*/form(routes.DesOverview.prepareCancelSent(), 'id -> "actions_menu_cancel_form")(CSRF.formField(request.asScala))),format.raw/*63.6*/("""
    """),_display_(/*64.6*/form(routes.Sent.prepareCallbackOrders(PaymentContextType.SENT_PAYMENT.name()), 'id -> "sent_callback_form")/*64.112*/ {_display_(Seq[Any](format.raw/*64.114*/("""
        """),_display_(/*65.10*/CSRF/*65.14*/.formField(request.asScala)),format.raw/*65.32*/("""
    """)))}),format.raw/*66.6*/("""

    """),_display_(/*68.6*/navbar('id -> "sent_action_menu", 'class -> "bl-action-menu")/*68.67*/ {_display_(Seq[Any](format.raw/*68.69*/("""
        """),_display_(/*69.10*/if(!user.isLocalUser())/*69.33*/ {_display_(Seq[Any](format.raw/*69.35*/("""
            """),_display_(/*70.14*/navbarbutton("sent.refresh", "fa fa-refresh", 'id -> "navbar-refresh-button")),format.raw/*70.92*/("""
        """)))} else {null} ),format.raw/*71.10*/("""

        """),_display_(/*73.10*/if(!user.isLocalUser())/*73.33*/ {_display_(Seq[Any](format.raw/*73.35*/("""
            """),_display_(/*74.14*/navbarbutton(getString(messages.lang().locale, "GeneralMessages.sendFile"), "fa fa-upload", 'link -> routes.Sent.sendFileForm())),format.raw/*74.116*/("""
        """)))} else {null} ),format.raw/*75.10*/("""
        """),_display_(/*76.10*/navbarbutton(getString(messages.lang().locale, "GeneralMessages.cancel"), "fa fa-remove",
            'id -> "actions_menu_cancel",
            'linkId -> "actions_menu_cancel_link",
            'class -> "btn-danger disabled disabled-menu-item",
            'hidden -> !userCanCancel,
            'modal -> (if(useQuickSign) "sent_cancelmodal" else null)
        )),format.raw/*82.10*/("""
        """),_display_(/*83.10*/navbarbutton(getString(messages.lang().locale, "Filter.sent.title"), "fa fa-filter",
            'modal -> "filter_modal"
        )),format.raw/*85.10*/("""
        """),_display_(/*86.10*/if(getBranding.showSettingsMenuPref && allowSettings)/*86.63*/ {_display_(Seq[Any](format.raw/*86.65*/("""
            """),_display_(/*87.14*/navbarbutton("preferences", "fa fa-wrench", 'link -> routes.Preferences.showPreferencesTransferTab)),format.raw/*87.113*/("""
        """)))} else {null} ),format.raw/*88.10*/("""
        """),_display_(/*89.10*/navbarbutton("general.more", "fa fa-ellipsis",
            'dropdownItems -> Array(List(
                '_label -> getString(messages.lang().locale, "GeneralMessages.callbackOrders", 2),
                'icon -> "fa fa-cancel",
                'id -> "actions_menu_callback",
                'linkId -> "actions_menu_callback_link",
                'hidden -> !userCanCallback,
                'class -> "btn-danger disabled disabled-menu-item"
            ), Seq(
                '_label -> Messages("general.save"),
                'icon -> "fa fa-download",
                'id -> "actions_menu_save",
                'linkId -> "actions_menu_save_link",
                'class -> "disabled disabled-menu-item",
                'link -> "",
                'data -> List("linktemplate" -> routes.Sent.save("999")),
                'hidden -> Utils.getBranding.hideSaveInSentFiles
            ), Seq(
                '_label -> getString(messages.lang().locale, "GeneralMessages.printSentReport"),
                'icon -> "fa fa-print",
                'id -> "print_send_reports_button",
                'linkId -> "print_send_reports_link",
                'class -> "disabled disabled-menu-item"
            ), Seq(
                '_label -> getString(messages.lang().locale, "GeneralMessages.printOverview"),
                'icon -> "fa fa-list",
                'linkId -> "print_overview_link",
                'class -> (if(list.size==0) "disabled disabled-menu-item" else "")
            ), Seq(
                '_label -> getString(messages.lang().locale, "GeneralMessages.exportOverview"),
                'icon -> "fa fa-arrow-right-from-file",
                'class -> (if(list.size==0) "disabled disabled-menu-item" else ""),
                'id -> "export_overview_button",
                'linkId -> "export_overview_link"
            ))
        )),format.raw/*126.10*/("""

    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(/*127.10*/defining(user.getVisibleTenantsSorted.map(t => t.getName -> routes.Sent.index_tenant(t.getId))) { tenants =>_display_(Seq[Any](format.raw/*127.124*/("""
            """),_display_(/*128.14*/tenantSelectButton(selectedTenant, routes.Sent.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw/*129.6*/("""

    """),_display_(/*131.6*/if(filter.isSendActive)/*131.29*/ {_display_(Seq[Any](format.raw/*131.31*/("""
        """),_display_(/*132.10*/activefilter(getFilterDescription(filter, messages, SendFilterType.SENT_FILES), routes.Sent.filter(false))),format.raw/*132.107*/("""
    """)))} else {null} ),format.raw/*133.6*/("""

    """),_display_(/*135.6*/if(useQuickSign)/*135.22*/ {_display_(Seq[Any](format.raw/*135.24*/("""
        """),_display_(/*136.10*/passwordmodal(cancelPasswordForm, Some(routes.DesOverview.cancelSentOrders(-1)),
            "sent_cancelmodal", PasswordOperation.CANCEL, webAuthnData, showCancelModal)),format.raw/*137.89*/("""
    """)))} else {null} ),format.raw/*138.6*/("""

    """),format.raw/*140.5*/("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(/*142.6*/pagingsortingtable(routes.Sent.indexPageSize(sorting.getPageNumber, sorting.getPageSize()), list.size)(
        "sentTable",
        routes.Sent.indexSort(sorting.getSortingColumn, sorting.isSortingAscending),
        sorting
    )(
            0 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.paymentTypeOrder")),
            1 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.sendingTime"), '_sortingAscending -> false),
            2 -> List('_label -> getString(messages.lang().locale, Utils.getBranding.getSignedPaymentStateLabel),
                'class -> "d-none d-sm-table-cell"),
            3 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.amount"),
                'class -> "text-right d-none d-md-table-cell"),
            4 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.size"),
                'class -> "d-none d-md-table-cell"),
            6 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.submitter")),
            5 -> List('_label -> getString(messages.lang().locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.zipWithIndex.map { case (s, i) =>_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow(
                    tableId = "sentTable",
                    rowId = rowId(s),
                    target = routes.Sent.orderDetails(s.getId),
                    hasCheckbox = true,
                    checkboxChecked = false,
                    stickyLeft = false,
                    rowParams = Seq('rownumber -> i.toString, 'role -> "button"),
                    sorting = sorting
                )(
                        0 -> List(
                            '_label -> bankicon(s.getBank, true,
                                HtmlFormat.escape(new PaymentTypeUtil(messages.lang().locale).getNameForSendOverview(s, Branding.getBranding.useNewATXWording))),
                            'noBreak -> true,
                        ),
                        1 -> List('_label -> dateTimeSeconds(s.getSent)),
                        2 -> List('_label -> getSendStateDescription(s, messages),
                            'class -> {defining(
                                if(isErrorState(s.getState)) " text-danger" else ""
                            ){ dangerClass =>"d-none d-sm-table-cell" + dangerClass}}
                        ),
                        3 -> List('_label -> amount(s.getAmount, s.getCurrency),
                            'class -> {defining(
                                if(isCredit(s.getOrderType, s.getFileType)) " negativeAmount" else ""
                            ){ negativeClass => "d-none d-md-table-cell text-right" + negativeClass}}
                        ),
                        4 -> List('_label -> Utils.getFormattedDataSize(messages, s.getSize),
                            'class -> "d-none d-md-table-cell"),
                        6 -> List('_label -> s.getSender),
                        5 -> List('_label -> s.getBank.getTenant.getName, '_hidden -> hideTenantColumn)
                )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw/*199.6*/("""
""")))}),format.raw/*202.2*/("""
"""))
    }
  }

  // Takes all ten arguments as one flat list, as the Template10 interface requires, and splits
  // them into apply's explicit and implicit parameter lists.
  def render(list:java.util.List[Send],sorting:SortingHandler,filterForm:Form[SendFilterForm],filter:SendFilter,cancelPasswordForm:Form[PasswordForm],showCancelModal:Boolean,webAuthnData:WebAuthnData,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant)(request,messages)

  // Offers apply as a curried function: the eight page arguments first, then the request and
  // messages. It gives the same result as calling apply directly.
  def f:((java.util.List[Send],SortingHandler,Form[SendFilterForm],SendFilter,Form[PasswordForm],Boolean,WebAuthnData,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant)(request,messages)

  // Returns the template object itself, typed as its own singleton.
  def ref: this.type = this

}
