/*
 * Renders the overview of payment templates. One page combines the filter, generate/duplicate,
 * delete and folder dialogs, an action bar, an active-filter notice and a paged, sortable table of
 * the given templates. Header and row cells are keyed by the same numeric column ids. The
 * SortingHandler drives sorting and paging, and decides whether creditor reference column 10 is
 * shown, which in turn changes what column 9 holds. The current folder feeds the folder dialogs,
 * the folder selection and the paging route. render and f forward to apply.
 */
package views.html.payments

import _root_.controllers.PaymentTemplates
import _root_.controllers.Payments
import controllers.util.GeneralUtils
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.PaymentFilter
import de.businesslogics.banking.database.vo.PaymentFolder
import de.businesslogics.banking.database.vo.PaymentTemplate
import de.businesslogics.banking.database.vo.User
import models.DeleteFolderForm
import models.GenerateOpenPaymentFromTemplateForm
import models.MovePaymentToFolderForm
import models.PaymentFilterForm
import models.PaymentFolderForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import play.api.i18n.Messages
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
 * Thirteen template parameters: the eleven explicit ones plus the implicit request and messages.
 */
object paymenttemplates extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template13[java.util.List[PaymentTemplate],SortingHandler,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[GenerateOpenPaymentFromTemplateForm],String,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Overview of the payment templates, with the dialogs to generate open payments from the
   * selected templates, to delete them, to filter the list and to manage folders.
   *
   * @param filter the active template filter, or null
   * @param selection ids of the templates to check again (after an action on the selection), or null
   */
  def apply(list: java.util.List[PaymentTemplate], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, generateForm: Form[GenerateOpenPaymentFromTemplateForm], selection: String, moveToFolderForm: Form[MovePaymentToFolderForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[PaymentFolderForm], deleteFolderForm: Form[DeleteFolderForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Implicit for the form helpers of the dialogs. It is true here, whereas the import page
    // passes false.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

    // Because this is a def, every use loads the user again. hideFolderColumn uses it and is
    // itself a def, referenced once in the header and once per row. For 20 templates, that column
    // alone calls User.getUser and PaymentFolder.hasFolders 21 times.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))

    // Resolves GeneralMessages keys for the request locale; other keys go through Messages. For
    // example, the delete entry reads its text through label, while the generate entry uses
    // Messages with the count 2.
    def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

    // Paging keeps the folder: -1 for all folders, -2 for the payments without folder.
    def folderId: Int = if (folder == null) -1 else if (folder.getId == null) -2 else folder.getId

    // The folder column is left out when there are no folders or when one folder is shown.
    def hideFolderColumn: Boolean = !PaymentFolder.hasFolders(user) || folder != null

    // With the reference column shown, the purpose column holds only the purpose; otherwise it
    // shows the reference where there is one.
    def purposeColumnHeader: String =
      // Column 10 holds the creditor reference. When it is shown, the header is the plain purpose
      // label; otherwise it is sepapayment.purposepaymentreference. This matches what
      // purposeColumnContent puts in the cells.
      if (sorting.isColumnDisplayed(10)) label("GeneralMessages.purpose") else Messages("sepapayment.purposepaymentreference")

    // Worked cases with purpose Rent and reference ABC: with column 10 shown, this cell shows Rent
    // and column 10 shows ABC; with column 10 hidden, this cell shows ABC. If the reference is
    // null or empty, it falls back to Rent. The reference therefore stays visible when its own
    // column is hidden.
    def purposeColumnContent(template: PaymentTemplate): String =
      if (sorting.isColumnDisplayed(10)) template.getGenericPurpose
      else if (template.getGenericPurposeReference != null && template.getGenericPurposeReference.nonEmpty) template.getGenericPurposeReference
      else template.getGenericPurpose

    // The page parts render inside main with Menu.PaymentTemplates in this order: the script with
    // parameters from PaymentTemplates.loadJsParameters, the filter dialog for the template
    // context, the generate and duplicate dialogs, the delete form, the folder dialogs, the action
    // bar with the folder selection, the filter notice, the selection info box and the table. In
    // the action bar, generate, duplicate and delete start with the classes disabled and
    // disabled-menu-item. The import entry opens the import page with the PAYMENT_TEMPLATE context
    // unless the branding hides it.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
    _display_(main(Messages("paymenttemplates"), Messages("paymenttemplates.lead"), Menu.PaymentTemplates, "payments/payment-templates")(_display_(Seq[Any](format.raw("\n\n    "),

    _display_(javascript("payments/paymenttemplates.js", "paymenttemplates_js")("params" -> PaymentTemplates.loadJsParameters(list, messages))),
    format.raw("\n\n    "),

    _display_(paymentfiltermodal(paymentFilterForm, controllers.routes.PaymentTemplates.filterForm(true), "template")),
    format.raw("\n\n    "),

    // generate and duplicate the selected templates
    _display_(paymenttemplatesmodals(generateForm, null)),
    format.raw("\n\n    "),

    _display_(form(controllers.routes.PaymentTemplates.delete(), 'id -> "delete_prepare_question_form") {
      // Posts to PaymentTemplates.delete with a CSRF field. The title and the question are
      // rendered for a count of 1. The delete entry of the more menu opens this dialog by its id,
      // delete_prepare_question_modal, and the question paragraph carries its own id.
      _display_(Seq[Any](format.raw("\n        "), _display_(CSRF.formField), format.raw("\n        "),
        _display_(modal(Messages("paymenttemplates.delete.title", 1), 'id -> "delete_prepare_question_modal")(_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"delete_prepare_question_text\">"), _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmDeleteTemplates", 1)), format.raw("</p>\n        "))))(_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("delete_templates_submit", label("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
        format.raw("\n    ")))
    }),
    format.raw("\n\n    "),

    _display_(foldermodals(PaymentContextType.PAYMENT_TEMPLATE, folder, null, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)),
    format.raw("\n\n    "),

    _display_(navbar('id -> "paymenttemplates_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n        "),
        _display_(navbarbutton("paymenttemplates.new", "fa fa-plus", 'dropdownItems -> (
            for ((paymentType, typeLabel) <- PaymentUtils.getPaymentTypesForNewPayment(messages, user.getName).asScala) yield
              Seq('_label -> typeLabel, 'icon -> PaymentUtils.getPmtTypeIcon(paymentType), 'link -> controllers.routes.PaymentTemplates.newTemplate(paymentType.name()))
          ).toArray)),
        format.raw("\n\n        "),
        _display_(navbarbutton(Messages("paymenttemplates.generate", 2), "fa fa-edit", 'id -> "actions_menu_generate", 'modal -> "payment_template_generate_modal", 'class -> "btn-success disabled disabled-menu-item")),
        format.raw("\n\n        "),
        _display_(navbarbutton(label("Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),
        format.raw("\n\n        "),
        _display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
            Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> controllers.routes.Payments.importForm(PaymentContextType.PAYMENT_TEMPLATE.name()), 'hidden -> Utils.getBranding.hidePaymentImport),
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "actions_menu_duplicate", 'linkId -> "actions_menu_duplicate_link", 'class -> "disabled disabled-menu-item"),
            Seq('_label -> label("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "actions_menu_delete", 'linkId -> "actions_menu_delete_link", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger disabled disabled-menu-item")
        ))),
        format.raw("\n    "))))(_display_(Seq[Any](format.raw("\n        "),
        _display_(folderselection(folder, PaymentContextType.PAYMENT_TEMPLATE, sorting)),
        format.raw("\n    "))))),
    format.raw("\n\n    "),

    _display_(if (filter != null && filter.getTemplateExpression != null) {
      // Shown only when a filter is given and has a template expression; otherwise there is no
      // notice. Its edit link is filterForm() without an argument, while the filter dialog above
      // is built with filterForm(true).
      _display_(Seq[Any](format.raw("\n        "),
        _display_(activefilter(Payments.getFilterDescription(filter, user, PaymentContextType.PAYMENT_TEMPLATE, messages), controllers.routes.PaymentTemplates.filterForm())),
        format.raw("\n    ")))
    } else null),
    format.raw("\n\n    "),

    format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"selection_info\"></div>\n\n    "),

    _display_(pagingsortingtable(
        controllers.routes.PaymentTemplates.indexPage(sorting.getPageNumber, sorting.getPageSize, folderId),
        list.size(),
        '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable", controllers.routes.PaymentTemplates.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> Seq('_label -> label("GeneralMessages.name")),
            1 -> Seq('_label -> label("GeneralMessages.account")),
            5 -> Seq('_label -> label("GeneralMessages.iban"), 'class -> "d-none d-xl-table-cell"),
            2 -> Seq('_label -> label("GeneralMessages.paymentType"), 'class -> "d-none d-sm-table-cell"),
            7 -> Seq('_label -> label("GeneralMessages.originator"), 'class -> "d-none d-md-table-cell"),
            3 -> Seq('_label -> label("GeneralMessages.recipient")),
            8 -> Seq('_label -> label("GeneralMessages.recipientAccount"), 'class -> "d-none d-md-table-cell"),
            4 -> Seq('_label -> label("GeneralMessages.amount"), 'class -> "text-right"),
            9 -> Seq('_label -> purposeColumnHeader, 'class -> "d-none d-md-table-cell"),
            10 -> Seq('_label -> label("GeneralMessages.creditorReference"), 'class -> "d-none d-md-table-cell"),
            6 -> Seq('_label -> label("GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
        )(_display_(Seq[Any](format.raw("\n        "),
            _display_(list.asScala.map { template =>
                // Produces one row per template, in list order. The row id is the template id as a
                // string, the row links to the template's details, and its checkbox is checked
                // when GeneralUtils.isIdInSelection finds the id in selection. Cells use the same
                // column ids, classes and hidden flag as the header, so the columns line up. A
                // template without an account gets empty strings in columns 1 and 5, and one
                // without a folder gets an empty folder cell. The paging gets list.size() for this
                // page and sorting.getTotalCount for its closing label.
                _display_(Seq[Any](format.raw("\n            "),
                _display_(sortingtablerow("paymentsTable", String.valueOf(template.getId), controllers.routes.PaymentTemplates.details(template.getId), checkboxChecked = GeneralUtils.isIdInSelection(template.getId, selection), sorting = sorting)(
                    0 -> Seq('_label -> template.getName),
                    1 -> Seq('_label -> (if (template.getAccount != null) bankiconandaccount(template.getAccount, true) else ""), 'noBreak -> true),
                    5 -> Seq('_label -> (if (template.getAccount != null) template.getAccount.getIban else ""), 'class -> "d-none d-xl-table-cell"),
                    2 -> Seq('_label -> PaymentUtils.getPaymentTypeDescription(template.getPmtType, null, messages), 'class -> "d-none d-sm-table-cell"),
                    7 -> Seq('_label -> template.getOriginator, 'class -> "d-none d-md-table-cell"),
                    3 -> Seq('_label -> template.getRecipient),
                    8 -> Seq('_label -> template.getRecipientAccount, 'class -> "d-none d-md-table-cell"),
                    4 -> Seq('_label -> amount(template.getAmount, template.getAmountCurrency), 'class -> "text-right"),
                    9 -> Seq('_label -> purposeColumnContent(template), 'class -> "d-none d-md-table-cell"),
                    10 -> Seq('_label -> template.getGenericPurposeReference, 'class -> "d-none d-md-table-cell"),
                    6 -> Seq('_label -> (if (template.getFolder != null) template.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
                )),
                format.raw("\n        ")))
            }),
            format.raw("\n    "))))),
    format.raw("\n"))))),
    format.raw("\n")))
  }

  /**
   * Takes all parameters, including request and messages, in a single list and forwards them to
   * apply.
   */
  def render(list:java.util.List[PaymentTemplate],sorting:SortingHandler,folder:PaymentFolder,paymentFilterForm:Form[PaymentFilterForm],filter:PaymentFilter,generateForm:Form[GenerateOpenPaymentFromTemplateForm],selection:String,moveToFolderForm:Form[MovePaymentToFolderForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],deleteFolderForm:Form[DeleteFolderForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,folder,paymentFilterForm,filter,generateForm,selection,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * Curried function form of apply: the eleven page arguments first, then request and messages.
   */
  def f:((java.util.List[PaymentTemplate],SortingHandler,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[GenerateOpenPaymentFromTemplateForm],String,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[DeleteFolderForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,folder,paymentFilterForm,filter,generateForm,selection,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm) => (request,messages) => apply(list,sorting,folder,paymentFilterForm,filter,generateForm,selection,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
