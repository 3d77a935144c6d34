/*
 * Renders the HTML page of a user's open payments: an action menu, an active-filter notice, a
 * paged and sortable table with one row per payment, and dialogs and forms for deleting,
 * bulk-modifying, locking, unlocking, signing, printing, exporting, or saving payments as
 * templates or periodic payments. All output is built by apply. It first defines small helpers:
 * the current user, permission flags, the folder id used in paging links, and column labels that
 * depend on which columns the SortingHandler displays. It then assembles the page inside the
 * shared main layout. Several forms hold only a CSRF token and have no submit control in this
 * markup, so their element ids are the only handle other page code has on them and should stay
 * stable. render and f only forward to apply with the same arguments, and ref returns the object
 * itself.
 */
package views.html.payments

import java.util

import controllers.branding.Branding
import controllers.routes
import controllers.util.GeneralUtils
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PaymentTypeUtil
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.database.vo._
import models.DeleteFolderForm
import models.ModifyOpenPaymentsForm
import models.MovePaymentToFolderForm
import models.PaymentFilterForm
import models.PaymentFolderForm
import models.PeriodicParametersForm
import models.SimpleTextForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils
import views.html._
import views.html.forms.buildArgs
import views.html.forms.checkbox
import views.html.forms.datepicker
import views.html.forms.select
import views.html.forms.text
import views.html.helper.CSRF
import views.html.helper.form
import views.html.helper.input

/**
 * Singleton holding the page. Template16 fixes sixteen parameters: the fourteen page arguments
 * followed by the request and the Java Messages. That is why render lists request and messages
 * alongside the others while apply takes them implicitly. HtmlFormat is the output format, so
 * strings passed to _display_ are HTML-escaped. Text given to format.raw and values wrapped in
 * Html are emitted as markup unchanged.
 */
object openpayments extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, 
  Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template16[util.List[OpenPayment], SortingHandler, PaymentFolder, String, Form[PaymentFilterForm], PaymentFilter, String, Form[MovePaymentToFolderForm], Form[ModifyOpenPaymentsForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[PaymentFolderForm], Form[PaymentFolderForm], Form[DeleteFolderForm], play.mvc.Http.Request, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Display all open payments of the user
   *
   * @param list the list of open payments to display
   * @param filter the filter currently applied to the list
   */
  def apply(list : util.List[OpenPayment], sorting : SortingHandler, folder: PaymentFolder, lockedPayments: String,
                paymentFilterForm : Form[PaymentFilterForm], filter : PaymentFilter, selection : String,
                folderSelectionForm: Form[MovePaymentToFolderForm],
                modifyPaymentsForm: Form[ModifyOpenPaymentsForm],
                paymentTemplateNameForm: Form[SimpleTextForm],
                periodicParametersForm: Form[PeriodicParametersForm],
                newFolderNameForm: Form[PaymentFolderForm],
                changeFolderNameForm: Form[PaymentFolderForm],
                deleteFolderForm: Form[DeleteFolderForm])
               (implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ turns everything inside into one HtmlFormat.Appendable. The local helpers are
    // declared as defs, not vals, so each reference evaluates its body again. _user, for example,
    // is referenced by the permission flags, the account and payment-type lookups, the isLocalUser
    // check and the filter description, and each of those references calls User.getUser anew.
    _display_ {
      // Current user, looked up by the name stored under Security.USERNAME in the request
      // attributes. No page argument names a user, so every preference, folder and permission
      // check on this page is made for the user named in the request.
      def /*4.2*/_user/*4.7*/={{
        // The same attribute is read again directly for the bulk-modify originator list, which
        // takes the bare name instead of this User object.
        User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
      }};def /*6.2*/_allowSettings/*6.16*/={{
        // Permission flag from the user's preferences. The preferences button in the action menu
        // appears only when both this flag and the branding's showSettingsMenuPref are true.
        PreferenceUtil.doAllowSettings(_user)
      }};def /*8.2*/_hideFolderColumn/*8.19*/ = {{
        // True hides the folder column (key 6) in both the header and every row. It holds when the
        // user has no folders at all, or when a specific folder is passed in. Example: a user with
        // folders viewing the list with folder null gets false, so the column appears; the same
        // user opening one folder gets true, and so does a user without folders in any view.
        !PaymentFolder.hasFolders(_user) || (folder != null)
      }};def /*10.2*/_allowLockingPayments/*10.23*/={{
        // Locking permission. When false, the lock and unlock token forms are not rendered and the
        // lock and unlock menu items get 'hidden -> true. The locked-payments notice and its own
        // unlock form do not depend on this flag; they appear whenever lockedPayments is
        // non-empty.
        PreferenceUtil.doAllowLockingPayments(_user)
      }};def /*12.2*/_folderId/*12.11*/: Int = {{
        // Folder id passed to indexWithPage so paging links keep the current folder view. It is -1
        // when no folder is given, -2 when a folder object exists but carries no id, and otherwise
        // the folder's own id. Example: a folder with id 17 yields 17, a null folder yields -1,
        // and a folder whose getId is null yields -2.
        if(folder == null) -1 else {
          // The null check comes before any use of getId as a number. The result type is Int, so a
          // null id would otherwise be unboxed and throw a NullPointerException.
          if(folder.getId==null) -2 else folder.getId
        }
      }};def /*17.2*/_activeClass/*17.14*/ (active : java.lang.Boolean) = {{
        // Gives the literal attribute text class=active for true and an empty string for false.
        // Its result is spliced into a tag as a whole attribute, not used as a class name.
        if(active) "class=active" else ""
      }};def /*21.2*/_lockedByRealname/*21.19*/ = {{
        // Header label for column 13, which shows the locking user's real name. When column 11
        // (the locking user's getName) is also displayed, the lookup uses the key ending in
        // .realName so the two headers differ. When column 11 is hidden, column 13 takes the plain
        // lockedBy key, the same one column 11 uses. Example: with both shown, the headers come
        // from GeneralMessages.lockedBy and GeneralMessages.lockedBy.realName; with only 13 shown,
        // only GeneralMessages.lockedBy appears.
        if(sorting.isColumnDisplayed(11)) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lockedBy.realName")
        else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lockedBy");
      }};def /*23.2*/_creatorRealname/*23.18*/ = {{
        // Same rule for the creator columns. Column 12 (creator real name) uses
        // payment.creator.realName only while column 8, headed payment.creator, is displayed, and
        // falls back to payment.creator otherwise. A single visible creator column therefore
        // carries the plain creator label. Unlike the locking labels, these go through Play's
        // Messages rather than BankingApiMessages.
        if(sorting.isColumnDisplayed(8)) Messages("payment.creator.realName")
        else Messages("payment.creator")
      }};def /*25.2*/_purposeColumnHeader/*25.22*/ = {{
        // Header for column 4. While column 14 shows the purpose reference on its own, column 4 is
        // headed simply as purpose. When column 14 is hidden, column 4 is headed with the combined
        // purpose/payment-reference key, matching _purposeColumnContent, which then shows the
        // reference in place of the purpose where one exists.
        if(sorting.isColumnDisplayed(14)) {
          BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")
        }
        else {
          // Looked up through Play's Messages, while the branch above uses BankingApiMessages with
          // an explicit locale. Each key must exist in whatever its own lookup reads.
          Messages("sepapayment.purposepaymentreference")
        }
      }};def /*31.2*/_purposeColumnContent/*31.23*/ (payment: OpenPayment) = {{
        // Cell text for column 4 of one row, chosen by the same column-14 test as the header so
        // header and content agree. With column 14 shown, column 4 gives the purpose and the
        // reference appears in column 14. With column 14 hidden, a null or empty reference gives
        // getPurpose. A present reference gives only the reference, and the purpose is then not
        // rendered in that row.
        if(sorting.isColumnDisplayed(14)) {
          payment.getPurpose
        }
        else {
          // The null test must stay first: nonEmpty on a null String would throw, and the &&
          // short-circuit is what lets a null reference fall through to the purpose.
          if(payment.getPurposeReference != null && payment.getPurposeReference.nonEmpty) payment.getPurposeReference
          else payment.getPurpose
        }
      }}
      // Implicit FieldConstructor from Utils, in scope for the whole page body. Form helpers below
      // that take an implicit field constructor, such as Play's input helper, pick this one up, so
      // those fields share the same wrapper markup. A second implicit of the same type in scope
      // would make those calls ambiguous.
      implicit def /*37.2*/implicitField/*37.15*/ = {{ Utils.getFormFieldConstructor(true) }};

      // Page body, in order: the main layout, the page script with parameters from
      // loadJsParameters, the filter dialog, and a sign-preparation dialog shown only when the
      // flash holds sign_prepare (its text is that flash value). Then come the action dialogs,
      // token-only forms, a locked-payments notice, the action menu, the active-filter notice and
      // the table. The notice counts digit runs in lockedPayments: "12,15;7" splits on non-digits
      // into 12, 15 and 7, giving 3; a leading separator as in ",5" yields an empty first piece,
      // dropped by nonEmpty, giving 1. Header and row columns share the numeric keys that
      // isColumnDisplayed checks.
      Seq[Any](format.raw/*1.125*/("""
"""),format.raw/*4.9*/("""

"""),format.raw/*6.9*/("""

"""),format.raw/*8.9*/("""

"""),format.raw/*10.9*/("""

"""),format.raw/*12.9*/("""

"""),format.raw/*17.9*/("""

"""),format.raw/*21.9*/("""

"""),format.raw/*23.9*/("""

"""),format.raw/*25.9*/("""

"""),format.raw/*31.9*/("""

"""),format.raw/*37.9*/("""

"""),_display_(/*39.2*/main(BankingApiMessages.getString(messages.lang().locale, Utils.getBranding().getOpenPaymentsLabel()), Messages("openpayments.lead"), Menu.OpenPayments, "payments/open-payments")/*39.140*/ {_display_(Seq[Any](format.raw/*39.142*/("""

    """),_display_(/*41.6*/javascript("payments/openpayments.js", "openpayments_js")("params" -> controllers.OpenPayments.loadJsParameters(list, request, messages))),format.raw/*41.197*/("""

    """),_display_(/*43.6*/paymentfiltermodal(paymentFilterForm, routes.OpenPayments.filterForm(true), "open")),format.raw/*43.88*/("""
    """),format.raw/*44.5*/("""
    """),_display_(/*45.6*/if(request.flash.get("sign_prepare").isPresent)/*45.53*/ {_display_(Seq[Any](format.raw/*45.55*/("""
        """),_display_(/*46.10*/form(controllers.routes.OpenPayments.fixPaymentsAndPrepareSign(), 'id -> "openpayments_fixandpreparesign_form")/*46.117*/ {_display_(Seq[Any](format.raw/*46.119*/("""
            """),_display_(/*47.14*/CSRF/*47.18*/.formField(request.asScala)),format.raw/*47.36*/("""
            """),_display_(/*48.14*/modal("openpayments.fixbeforesign", 'id -> "sign_prepare_question_modal")/*48.96*/  {_display_(Seq[Any](format.raw/*48.99*/("""
                """),format.raw/*49.17*/("""<p>"""),_display_(/*49.21*/request/*49.28*/.flash.get("sign_prepare").get),format.raw/*49.58*/("""</p>
            """)))}/*50.15*/{_display_(Seq[Any](format.raw/*50.16*/("""
                """),_display_(/*51.18*/submitbutton("prepare_sign_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.modify"))),format.raw/*51.134*/("""
                """),format.raw/*52.17*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                """),_display_(/*53.18*/Messages("general.abort")),format.raw/*53.43*/("""
                """),format.raw/*54.17*/("""</button>
            """)))}),format.raw/*55.14*/("""
        """)))}),format.raw/*56.10*/("""
    """)))} else {null} ),format.raw/*57.13*/("""
    """),format.raw/*58.5*/("""
    """),_display_(/*59.6*/form(routes.OpenPayments.deletePayments(), 'id -> "delete_prepare_question_form")/*59.85*/ {_display_(Seq[Any](format.raw/*59.87*/("""
        """),_display_(/*60.10*/CSRF/*60.14*/.formField(request.asScala)),format.raw/*60.32*/("""
        """),_display_(/*61.10*/modal("payment.reallydelete.title", 'id -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw/*61.86*/("""
            """),format.raw/*62.13*/("""<p id="delete_prepare_question_text">"""),_display_(/*62.51*/BankingApiMessages/*62.69*/.getString(messages.lang().locale, "GeneralMessages.confirmDeletePayments", 1)),format.raw/*62.149*/("""</p>
        """)))}/*63.11*/ {_display_(Seq[Any](format.raw/*63.13*/("""
            """),_display_(/*64.14*/submitbutton("delete_payment_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*64.140*/("""
            """),format.raw/*65.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(/*66.14*/Messages("general.abort")),format.raw/*66.39*/("""
            """),format.raw/*67.13*/("""</button>
        """)))}),format.raw/*68.10*/("""
    """)))}),format.raw/*69.6*/("""
    """),format.raw/*70.5*/("""
    """),_display_(/*71.6*/form(routes.OpenPayments.modifyPayments(), 'id -> "modify_payments_form")/*71.77*/ {_display_(Seq[Any](format.raw/*71.79*/("""
        """),_display_(/*72.10*/CSRF/*72.14*/.formField(request.asScala)),format.raw/*72.32*/("""
        """),_display_(/*73.10*/modal(Messages("openpayments.modifypayments", 0), 'id -> "modify_payments_modal") {_display_(Seq[Any](format.raw/*73.88*/("""
            """),format.raw/*74.13*/("""<p>"""),_display_(/*74.17*/BankingApiMessages/*74.35*/.getString(messages.lang().locale, "GeneralMessages.modifyPayment.message")),format.raw/*74.111*/("""</p>
            """),_display_(/*75.14*/globalErrors(modifyPaymentsForm.globalErrors)),format.raw/*75.59*/("""

            """),_display_(/*77.14*/checkbox(modifyPaymentsForm("modifyOriginatorAccount"), '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.replaceOriginatorAccount"), '_label -> "")),format.raw/*77.249*/("""

            """),_display_(/*79.14*/select(modifyPaymentsForm("originatorAccount"), options=PaymentUtils.getAccountsSeq(_user, null, null, false, false), '_label -> "")),format.raw/*79.132*/("""

            """),_display_(/*81.14*/checkbox(modifyPaymentsForm("modifyOriginator"), '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.replaceOriginator"), '_label -> "")),format.raw/*81.143*/("""

            """),_display_(/*83.14*/select(modifyPaymentsForm("originator"), ModifyOpenPaymentsForm.getOriginators(request.attrs.get(play.mvc.Security.USERNAME)), '_label -> "")),format.raw/*83.145*/("""

            """),_display_(/*85.14*/checkbox(modifyPaymentsForm("modifyPurpose"), '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.substituteInPurpose"), '_label -> "")),format.raw/*85.142*/("""

            """),_display_(/*87.14*/input(modifyPaymentsForm("replacePurpose"), '_label -> "") { (id, name, value, args) =>_display_(Seq[Any](format.raw/*91.26*/("""
                """),format.raw/*92.17*/("""<div class="input-group" id="purpose">
                    <input type="text" id="replacePurpose" name=""""),_display_(/*93.67*/name),format.raw/*93.71*/("""" """),_display_(/*93.74*/if(value.isDefined)/*93.85*/{_display_(Seq[Any](format.raw/*94.40*/("""
                        """),format.raw/*95.25*/("""value=""""),_display_(/*95.33*/value.get),format.raw/*95.34*/("""" """)))} else {null} ),format.raw/*96.41*/(""" """),format.raw/*96.42*/("""placeholder=""""),_display_(/*96.55*/BankingApiMessages/*96.73*/.getString(messages.lang().locale, "GeneralMessages.replaceFully")),format.raw/*96.141*/(""""
                    """),_display_(/*97.22*/buildArgs(modifyPaymentsForm("replacePurpose"), args)),format.raw/*97.38*/(""">
                    <div class="input-group-text">"""),_display_(/*98.52*/BankingApiMessages/*98.70*/.getString(messages.lang().locale, "GeneralMessages.by")),format.raw/*98.129*/("""</div>
                    """),_display_(/*99.22*/defining(Utils.fieldValue(modifyPaymentsForm, "byPurpose")){ byPurpose =>_display_(Seq[Any](format.raw/*99.95*/("""
                        """),format.raw/*100.25*/("""<input type="text" id="byPurpose" name="byPurpose" """),_display_(if(byPurpose != null)/*100.79*/{_display_(Seq[Any](format.raw/*100.80*/("""
                            """),format.raw/*101.29*/("""value=""""),_display_(/*101.37*/byPurpose),format.raw/*101.47*/("\"")))} else {null} ),format.raw(" "),_display_(/*101.50*/buildArgs(modifyPaymentsForm("byPurpose"), args)),format.raw/*101.66*/(""">
                    """)))}),format.raw/*102.22*/("""
                """),format.raw/*103.17*/("""</div>
            """)))}),format.raw/*104.14*/("""

            """),_display_(/*106.14*/checkbox(modifyPaymentsForm("modifyExecutionDate"), '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.changeExecutionDate"), '_label -> "")),format.raw/*106.138*/("""

            """),_display_(/*108.14*/datepicker(modifyPaymentsForm("executionDate", messages.lang()), new java.util.Date(), null, true, '_label -> "")),format.raw/*108.93*/("""

            """),_display_(/*110.14*/checkbox(modifyPaymentsForm("modifyAmount"), '_label -> "", '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.changeAmount"))),format.raw/*110.171*/("""

            """),_display_(/*112.14*/input(modifyPaymentsForm("amount"), '_label -> "") { (id, name, value, args) =>_display_(Seq[Any](format.raw/*113.26*/("""
                """),format.raw/*114.17*/("""<div class="input-group" id="amount">
                    <select id="amountOperation" name="amountOperation" class="form-select form-control">
                        """),_display_(/*116.26*/defining(if(modifyPaymentsForm("amountOperation").value.isDefined && modifyPaymentsForm("amountOperation").value.get.equals("REPLACE")) "selected" else ()){ selected =>_display_(Seq[Any](format.raw/*116.153*/("""
                            """),format.raw/*117.29*/("""<option value="REPLACE" """),_display_(/*117.54*/selected),format.raw/*117.62*/(""">"""),_display_(/*117.64*/BankingApiMessages/*117.82*/.getString(messages.lang().locale, "GeneralMessages.changeAmount.replace")),format.raw/*117.159*/("""</option>
                        """)))}),format.raw/*118.26*/("""
                        """),_display_(/*119.26*/defining(if(modifyPaymentsForm("amountOperation").value.isDefined && modifyPaymentsForm("amountOperation").value.get.equals("ADD")) "selected" else ()){ selected =>_display_(Seq[Any](format.raw/*119.148*/("""
                            """),format.raw/*120.29*/("""<option value="ADD" """),_display_(/*120.50*/selected),format.raw/*120.58*/(""">"""),_display_(/*120.60*/BankingApiMessages/*120.78*/.getString(messages.lang().locale, "GeneralMessages.changeAmount.add")),format.raw/*120.151*/("""</option>
                        """)))}),format.raw/*121.26*/("""
                        """),_display_(/*122.26*/defining(if(modifyPaymentsForm("amountOperation").value.isDefined && modifyPaymentsForm("amountOperation").value.get.equals("SUBTRACT")) "selected" else ()){ selected =>_display_(Seq[Any](format.raw/*122.158*/("""
                            """),format.raw/*123.29*/("""<option value="SUBTRACT" """),_display_(/*123.55*/selected),format.raw/*123.63*/(""">"""),_display_(/*123.65*/BankingApiMessages/*123.83*/.getString(messages.lang().locale, "GeneralMessages.changeAmount.subtract")),format.raw/*123.161*/("""</option>
                        """)))}),format.raw/*124.26*/("""
                    """),format.raw/*125.21*/("""</select>
                    <input type="text" id="amountValue" name=""""),_display_(/*126.63*/name),format.raw/*126.67*/("""" """),_display_(/*126.70*/if(value.isDefined)/*126.81*/{_display_(Seq[Any](format.raw/*127.48*/("""
                        """),format.raw/*128.25*/("""value=""""),_display_(/*128.33*/value.get),format.raw/*128.34*/("""" """)))} else {null} ),format.raw/*130.21*/(""" """),_display_(/*130.23*/buildArgs(modifyPaymentsForm("amount"), args)),format.raw/*130.39*/(""">
                </div>
            """)))}),format.raw/*132.14*/("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("modify_payments_submit", Messages("general.submit"))),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(Messages("general.abort")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw/*134.10*/("""
    """)))}),format.raw/*135.6*/("""
    """),format.raw/*136.5*/("""
    """),_display_(/*137.6*/form(routes.Payments.saveAsPaymentTemplate(-1, PaymentContextType.OPEN_PAYMENT.name()), 'id -> "payment_template_name_form")/*137.126*/ {_display_(Seq[Any](format.raw/*137.128*/("""
        """),_display_(/*138.10*/CSRF/*138.14*/.formField(request.asScala)),format.raw/*138.32*/("""
        """),_display_(/*139.10*/modal("payment.saveaspaymenttemplate", 'id -> "payment_template_name_modal") {_display_(Seq[Any](format.raw/*139.96*/("""
            """),format.raw/*140.13*/("""<p>"""),_display_(/*140.17*/BankingApiMessages/*140.35*/.getString(messages.lang().locale, "GeneralMessages.saveAsPaymentTemplate.message")),format.raw/*140.121*/("""</p>
            """),_display_(/*141.14*/globalErrors(paymentTemplateNameForm.globalErrors)),format.raw/*141.64*/("""
            """),_display_(/*142.14*/text(paymentTemplateNameForm("text"), 'required -> true, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw/*142.147*/("""
        """)))}/*143.11*/ {_display_(Seq[Any](format.raw/*143.13*/("""
            """),_display_(/*144.14*/submitbutton("save_as_template_submit", Messages("general.save"), 'icon -> "fa-file")),format.raw/*144.97*/("""
            """),format.raw/*145.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(/*146.14*/Messages("general.abort")),format.raw/*146.39*/("""
            """),format.raw/*147.13*/("""</button>
        """)))}),format.raw/*148.10*/("""
    """)))}),format.raw/*149.6*/("""
    """),format.raw/*150.5*/("""
    """),_display_(/*151.6*/form(routes.Payments.saveAsPeriodicPayment(-1, PaymentContextType.OPEN_TO_PERIODIC_PAYMENT.name()), 'id -> "periodic_parameters_form")/*151.145*/ {_display_(Seq[Any](format.raw/*151.147*/("""
        """),_display_(/*152.10*/CSRF/*152.14*/.formField(request.asScala)),format.raw/*152.32*/("""
        """),_display_(/*153.10*/modal("payment.saveasperiodicpayment", 'id -> "periodic_parameters_modal") {_display_(Seq[Any](format.raw/*153.96*/("""
            """),_display_(/*154.14*/globalErrors(periodicParametersForm.globalErrors)),format.raw/*154.64*/("""
            """),_display_(/*155.14*/periodicparameters(periodicParametersForm, true, true, false)),format.raw/*155.120*/("""
        """)))}/*156.11*/ {_display_(Seq[Any](format.raw/*156.13*/("""
            """),_display_(/*157.14*/submitbutton("save_as_periodic_submit", Messages("general.save"), 'icon -> "fa-repeat")),format.raw/*157.99*/("""
            """),format.raw/*158.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*158.86*/Messages("general.abort")),format.raw/*158.111*/("""</button>
        """)))}),format.raw/*159.10*/("""
    """)))}),format.raw/*160.6*/("""
    """),_display_(/*162.6*/foldermodals(PaymentContextType.OPEN_PAYMENT, folder, null, folderSelectionForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)),format.raw/*162.137*/("""

    """),_display_(/*164.6*/form(controllers.routes.OpenPayments.prepareSign(), 'id -> "openpayments_sign_form")(CSRF.formField(request.asScala))),format.raw/*166.6*/("""
    """),_display_(/*167.6*/form(controllers.routes.OpenPayments.savePayments(), 'id -> "openpayments_save_form")(CSRF.formField(request.asScala))),format.raw/*169.6*/("""
    """),_display_(/*170.6*/form(controllers.routes.OpenPayments.duplicate(), 'id -> "openpayments_duplicate_form")(CSRF.formField(request.asScala))),format.raw/*172.6*/("""

    """),_display_(/*174.6*/if(_allowLockingPayments)/*174.31*/ {_display_(Seq[Any](format.raw/*174.33*/("""
        """),_display_(/*175.10*/form(controllers.routes.OpenPayments.unlockPayments(), 'id -> "openpayments_unlock_form")(CSRF.formField(request.asScala))),format.raw/*177.10*/("""
        """),_display_(/*178.10*/form(controllers.routes.OpenPayments.lockPayments(), 'id -> "openpayments_lock_form")(CSRF.formField(request.asScala))),format.raw/*180.10*/("""
    """)))} else {null} ),format.raw/*181.13*/("""

    """),_display_(/*183.6*/form(controllers.routes.Payments.print(PaymentContextType.OPEN_PAYMENT.name()), 'id -> "openpayments_print_form")(CSRF.formField(request.asScala))),format.raw/*185.6*/("""
    """),_display_(/*186.6*/form(controllers.routes.OpenPayments.printOverview(), 'id -> "openpayments_printoverview_form")(CSRF.formField(request.asScala))),format.raw/*188.6*/("""
    """),_display_(/*189.6*/form(controllers.routes.OpenPayments.exportOverview(), 'id -> "openpayments_exportoverview_form")(CSRF.formField(request.asScala))),format.raw/*191.6*/("""

    """),_display_(/*193.6*/if(lockedPayments != null && lockedPayments.nonEmpty)/*193.59*/ {_display_(Seq[Any](format.raw/*193.61*/("""
        """),format.raw/*194.9*/("""<div class="alert alert-danger" role="alert" id="payments_locked">
            <span id="payments_locked_message">"""),_display_(/*195.49*/Messages("payment.lockedByYourself", lockedPayments.split("\\D+").count(_.nonEmpty))),format.raw/*195.107*/("""</span>
            <div>
                <button type="button" class="btn bl-btn-flash" id="open_unlock_payments_modal"
                data-bs-target="#unlock_locked_payments_modal" data-bs-toggle="modal">
                    <span class="bl-button-icon fa fa-unlock"></span>&nbsp;"""),_display_(/*198.76*/BankingApiMessages/*198.94*/.getString(messages.lang().locale, "GeneralMessages.unlockPayments")),format.raw/*198.164*/("""
                """),format.raw/*199.17*/("""</button>
            </div>
        </div>
            """),_display_(/*202.14*/form(controllers.routes.OpenPayments.unlockPayments(), 'id -> "unlock_locked_payments_form")/*202.105*/ {_display_(Seq[Any](format.raw/*202.107*/("""
                """),_display_(/*203.18*/CSRF/*203.22*/.formField(request.asScala)),format.raw/*203.40*/("""
                """),format.raw/*204.17*/("""<input type="hidden" name="text" id="paymentsToUnlock" value=""""),_display_(/*204.80*/lockedPayments),format.raw/*204.94*/(""""/>
                """),_display_(/*205.18*/modal("openpayments.reallyUnlock.title", 'id -> "unlock_locked_payments_modal") {_display_(Seq[Any](format.raw/*205.97*/("""
                    """),format.raw/*206.21*/("""<p>"""),_display_(/*206.25*/Html(Messages("openpayments.reallyUnlock.description"))),format.raw/*206.81*/("""</p>
                """)))}/*207.19*/ {_display_(Seq[Any](format.raw/*207.21*/("""
                    """),_display_(/*208.22*/submitbutton("paymentsUnlockSubmit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.unlockPayments"), '_class -> "btn btn-danger", 'icon -> "fa-unlock")),format.raw/*208.177*/("""
                    """),format.raw/*209.21*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                    """),_display_(/*210.22*/Messages("general.abort")),format.raw/*210.47*/("""
                    """),format.raw/*211.21*/("""</button>
                """)))}),format.raw/*212.18*/("""
            """)))}),format.raw/*213.14*/("""
    """)))} else {null} ),format.raw/*214.6*/("""

    """),_display_(/*216.6*/navbar('id -> "openpayments_actions_menu", Symbol("class") -> "bl-action-menu") {_display_(Seq[Any](format.raw/*216.74*/("""
        """),_display_(/*217.10*/navbarbutton("openpayments.new", "fa fa-plus", 'dropdownItems -> (
            for((paymentType, label) <- PaymentUtils.getPaymentTypesForNewPayment(messages, _user.getName)) yield
                Seq('_label -> label, 'icon -> PaymentUtils.getPmtTypeIcon(paymentType), 'link -> controllers.routes.OpenPayments.newPayment(paymentType.name()))
        ).toArray)),format.raw/*220.10*/("""

        """),_display_(/*222.10*/if(!_user.isLocalUser)/*222.33*/ {_display_(Seq[Any](format.raw/*222.35*/("""
            """),_display_(/*223.14*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sign"), "fa fa-check", 'id -> "openpayments_navbar_sign", Symbol("class") -> "btn-success disabled disabled-menu-item")),format.raw/*223.209*/("""
        """)))} else {null} ),format.raw/*224.10*/("""

        """),_display_(/*226.10*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),format.raw/*226.93*/("""
        """),_display_(/*227.10*/if(Branding.getBranding.showSettingsMenuPref && _allowSettings)/*227.72*/ {_display_(Seq[Any](format.raw/*227.74*/("""
            """),_display_(/*228.14*/navbarbutton("preferences", "fa fa-wrench", 'link -> controllers.routes.Preferences.showPreferencesPaymentTab)),format.raw/*228.121*/("""
        """)))} else {null} ),format.raw/*229.10*/("""
        """),_display_(/*230.10*/navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
            Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> routes.Payments.importForm(PaymentContextType.OPEN_PAYMENT.name()), 'hidden -> Utils.getBranding.hidePaymentImport),
            Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "actions_menu_save", 'linkId -> "actions_menu_save_link", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "actions_menu_delete", 'linkId -> "actions_menu_delete_link", 'modal -> "delete_prepare_question_modal", Symbol("class") -> "btn-danger disabled disabled-menu-item"),
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "actions_menu_duplicate", 'linkId -> "actions_menu_duplicate_link", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lock"), 'icon -> "fa fa-lock", 'id -> "actions_menu_lock", 'linkId -> "actions_menu_lock_link", Symbol("class") -> "disabled disabled-menu-item", 'hidden -> !_allowLockingPayments),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.unlock"), 'icon -> "fa fa-unlock", 'id -> "actions_menu_unlock", 'linkId -> "actions_menu_unlock_link", Symbol("class") -> "disabled disabled-menu-item", 'hidden -> !_allowLockingPayments),
            Seq('divider -> true),
            Seq('_label -> Messages("openpayments.modifypayments", 0), 'icon -> "fa fa-paste", 'id -> "actions_menu_modifypayments", 'linkId -> "actions_menu_modifypayments_link", 'modal -> "modify_payments_modal", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'id -> "actions_menu_saveas_periodic", 'linkId -> "actions_menu_saveas_periodic_link", 'modal -> "periodic_parameters_modal", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'id -> "actions_menu_saveas_template", 'linkId -> "actions_menu_saveas_template_link", 'modal -> "payment_template_name_modal", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('divider -> true),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "actions_menu_print", 'linkId -> "actions_menu_print_link", Symbol("class") -> "disabled disabled-menu-item"),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'linkId -> "actions_menu_printoverview_link"),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'linkId -> "actions_menu_exportoverview_link"),
            Seq('divider -> true, 'hidden -> !Branding.getBranding.showHTDReport),
            Seq('_label -> "openpayments.printHTDReport", 'icon -> "fa fa-print", 'linkId -> "actions_menu_showHTDReport_link", 'hidden -> !Branding.getBranding.showHTDReport, 'link -> routes.OpenPayments.printHTDReport)
        ))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(folderselection(folder, PaymentContextType.OPEN_PAYMENT, sorting)),format.raw("""
    """)))}),format.raw/*237.6*/("""

    """),_display_(/*239.6*/if(filter != null && filter.getOpenExpression != null)/*239.60*/ {_display_(Seq[Any](format.raw/*239.62*/("""
        """),_display_(/*240.10*/activefilter(controllers.Payments.getFilterDescription(filter, _user, PaymentContextType.OPEN_PAYMENT, messages), routes.OpenPayments.filterForm())),format.raw/*240.130*/("""
    """)))} else {null} ),format.raw/*241.6*/("""

    """),format.raw/*243.5*/("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(/*245.6*/pagingsortingtable(
        routes.OpenPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, _folderId),
        list.size,
        '_labelprefix -> "general.pagingPrefix",
        '_labelsuffix -> Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable",
        routes.OpenPayments.indexSort(sorting.getSortingColumn, sorting.isSortingAscending),
        sorting)(
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account")),
        7 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban")),
        3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentType"), Symbol("class") -> "d-none d-sm-table-cell"),
        11 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lockedBy"), Symbol("class") -> "d-none d-sm-table-cell"),
        13 -> Seq('_label -> _lockedByRealname, Symbol("class") -> "d-none d-sm-table-cell"),
        9 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.originator")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.recipient")),
        10 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.recipientAccount")),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"), Symbol("class") -> "text-right"),
        4 -> Seq('_label -> _purposeColumnHeader, Symbol("class") -> "d-none d-md-table-cell"),
        14 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creditorReference"), Symbol("class") -> "d-none d-md-table-cell"),
        8 -> Seq('_label -> Messages("payment.creator"), Symbol("class") -> "d-none d-sm-table-cell"),
        12 -> Seq('_label -> _creatorRealname, Symbol("class") -> "d-none d-sm-table-cell"),
        5 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executionDate"), Symbol("class") -> "d-none d-sm-table-cell", '_sortAscending -> false),
        6 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.folder"), Symbol("class") -> "d-none d-sm-table-cell", '_hidden -> _hideFolderColumn)) {

        // Here are the processed rows
        _display_(Seq[Any](format.raw/*279.10*/("""
        """),_display_(/*280.10*/for(payment <- list) yield /*280.30*/ {_display_(Seq[Any](format.raw/*280.32*/("""
            """),_display_(/*282.14*/sortingtablerow(
                "paymentsTable",
                String.valueOf(payment.getId),
                routes.OpenPayments.payment(payment.getId),
                checkboxChecked = GeneralUtils.isIdInSelection(payment.getId, selection),
                sorting = sorting)(
                0 -> Seq('_label -> bankiconandaccount(payment.getAccount, true), 'noBreak -> true),
                7 -> Seq('_label -> payment.getAccount.getIban),
                3 -> Seq('_label -> (new PaymentTypeUtil(messages.lang.locale)).getNameForOpenPaymentOverview(payment, Branding.getBranding.useNewATXWording), Symbol("class") -> "d-none d-sm-table-cell"),
                11 -> Seq('_label -> (if(payment.getLockingUser != null) {payment.getLockingUser.getName()} else {""}), Symbol("class") -> "d-none d-sm-table-cell"),
                13 -> Seq('_label -> (if(payment.getLockingUser != null) {payment.getLockingUser.getRealName(Branding.getBranding.familyNameFirst)} else {""}), Symbol("class") -> "d-none d-sm-table-cell"),
                9 -> Seq('_label -> payment.getOriginator),
                1 -> Seq('_label -> payment.getRecipient),
                10 -> Seq('_label -> payment.getRecipientAccount),
                2 -> Seq('_label -> amount(payment.getAmount, payment.getAmountCurrency), Symbol("class") -> defining(if(payment.isCredit) " negativeAmount" else "") { negativeAmount => "text-right" + negativeAmount }),
                4 -> Seq('_label -> _purposeColumnContent(payment), Symbol("class") -> "d-none d-md-table-cell"),
                14 -> Seq('_label -> payment.getPurposeReference, Symbol("class") -> "d-none d-md-table-cell"),
                8 -> Seq('_label -> Utils.getPaymentCreatorName(payment.getCreator, messages), Symbol("class") -> "d-none d-sm-table-cell"),
                12 -> Seq('_label -> Utils.getPaymentCreatorRealName(payment.getCreator, Branding.getBranding.familyNameFirst, messages), Symbol("class") -> "d-none d-sm-table-cell"),
                5 -> Seq('_label -> date(payment.getExecutionDate), Symbol("class") -> "d-none d-sm-table-cell"),
                6 -> Seq('_label -> (if(payment.getFolder != null) {payment.getFolder.getName()} else {""}), Symbol("class") -> "d-none d-sm-table-cell", '_hidden -> _hideFolderColumn)
            )),format.raw("""
        """)))}),format.raw/*301.10*/("""
    """)))}/*302.7*/(request, messages)),format.raw/*302.25*/("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Template16's abstract entry point. It takes the same sixteen values as apply, with request and
   * messages as ordinary parameters, and passes them through unchanged in the same order. This
   * lets a caller supply request and messages explicitly. Its parameter list must stay in step
   * with apply and with the object's Template16 type arguments whenever a page argument is added,
   * removed or reordered.
   */
  def render(list:util.List[OpenPayment],sorting:SortingHandler,folder:PaymentFolder,lockedPayments:String,paymentFilterForm:Form[PaymentFilterForm],filter:PaymentFilter,selection:String,folderSelectionForm:Form[MovePaymentToFolderForm],modifyPaymentsForm:Form[ModifyOpenPaymentsForm],paymentTemplateNameForm:Form[SimpleTextForm],periodicParametersForm:Form[PeriodicParametersForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],deleteFolderForm:Form[DeleteFolderForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,folder,lockedPayments,paymentFilterForm,filter,selection,folderSelectionForm,modifyPaymentsForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * Curried form of apply. The first call takes the fourteen page arguments and returns a function
   * awaiting request and messages, so page data can be bound before the request context is at
   * hand. Nothing is rendered until the second call, which forwards everything to apply.
   */
  def f:((util.List[OpenPayment],SortingHandler,PaymentFolder,String,Form[PaymentFilterForm],PaymentFilter,String,Form[MovePaymentToFolderForm],Form[ModifyOpenPaymentsForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,folder,lockedPayments,paymentFilterForm,filter,selection,folderSelectionForm,modifyPaymentsForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm) => (request,messages) => apply(list,sorting,folder,lockedPayments,paymentFilterForm,filter,selection,folderSelectionForm,modifyPaymentsForm,paymentTemplateNameForm,periodicParametersForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * Returns this object typed as its own singleton type, so the page can be passed around as a
   * value without losing access to apply, render and f.
   */
  def ref: this.type = this

}
