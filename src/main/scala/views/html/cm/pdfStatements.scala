/*
 * Builds the HTML page that lists a user's PDF statements. It contains an action navbar, an
 * optional delete-confirmation modal, a filter modal, a banner for an active filter and a paged,
 * sortable table with one row per statement. The username attribute on the request is used to load
 * the User. That User decides whether delete controls appear (a boolean banking preference),
 * whether the export-directory button shows (admin only) and which banks and accounts the filter
 * offers. The render and f members forward to apply.
 */
package views.html.cm

import controllers.Setup
import controllers.util.{GeneralUtils, SortingHandler}
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.{CmPdfStatement, PdfStatementsFilter, Preference, User}
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.format.PdfDocumentType
import models.PdfStatementFilterForm
import models.payments.PaymentUtils.getAccountsSeq
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.{`list asScalaBuffer`, javaRequestHeader2ScalaRequestHeader}
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template6}
import views.Menu
import views.html._
import views.html.forms.{comparedates, select}
import views.html.helper.{CSRF, form}

/**
 * The six Template6 parameters are, in order: the statements to list, the paging and sorting
 * state, the bound filter form, the current filter, the request and the Java Messages.
 */
object pdfStatements extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template6[java.util.List[CmPdfStatement],SortingHandler,Form[PdfStatementFilterForm],PdfStatementsFilter,Http.Request,play.i18n.Messages,HtmlFormat.Appendable] {

  /**
   * Request and messages are implicit here so that the nested helpers can use them. Labels come
   * from two sources: BankingApiMessages.getString keyed by messages.lang.locale, and
   * Messages(...) keys. The page text therefore draws on both catalogues.
   */
  def apply(list : java.util.List[CmPdfStatement], sort : SortingHandler, filterForm : Form[PdfStatementFilterForm], filter : PdfStatementsFilter)(implicit request : Http.Request, messages: play.i18n.Messages):HtmlFormat.Appendable = {
    // Everything inside is one Seq of raw markup fragments and nested displays, emitted in order.
    // The two local helpers are defined first so that the conditional parts below can call them.
    _display_ {

       // Nothing is cached, so every call repeats the lookup. This page calls it five times: twice
       // through allowDeleteStatements, once for isAdmin, once for the bank options and once for
       // the account options.
       def user(): User = {
           User.getUser(request.attrs.get(Security.USERNAME))
       }

       // Creates a new preference store on each call and reads the flag again. It is called twice,
       // once for the navbar button and once for the modal that button opens. Both reads come from
       // the same user and key, so the button and its modal share one condition.
       def allowDeleteStatements():Boolean = {
           new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user()).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)
       }

      // Layout order is: main page frame with header, lead, menu entry and help path; script
      // include; navbar; hidden zip form; delete modal; filter script and form; active-filter
      // banner; table. An if without a match yields null, which _display_ renders as nothing. A
      // hidden part therefore leaves only its surrounding whitespace fragments.
      Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"),
      _display_(main(
        Messages("pdfstatements.header"),
        Messages("pdfstatements.lead"),
        Menu.PDFStatements,
        "statements/pdf-statements")(_display_(Seq[Any](format.raw("\n\n    "),
      _display_(javascript("cm/pdfStatements.js")()),
      format.raw("\n\n    "),
      _display_(navbar(
        'id -> "pdfstatements_action_menu", Symbol("class") -> "bl-action-menu"
      )(_display_(Seq[Any](format.raw("\n        "),
        _display_(if (allowDeleteStatements()) {
          // The button opens the modal whose id is delete-modal. That modal is emitted further
          // down under the same allowDeleteStatements() test, so the button never points at a
          // missing modal.
          _display_(Seq[Any](format.raw("\n            "),
          _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"),
            "fa fa-remove",
            'modal -> "delete-modal", Symbol("class") -> "btn-danger", 'id -> "delete-button")),
          format.raw("\n        ")))
        } else null),
        format.raw("\n        "),
        _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.documents.title"),
          "fa fa-filter",
          'id -> "filter_button", 'modal -> "filter_modal")),
        format.raw("\n        "),
        _display_(if (user().isAdmin && (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty)) {
          // An admin sees this link to exportDirForm only while no automatic export path is
          // configured. A null path and an empty string both count as unset, and a non-empty path
          // hides the button even for admins.
          _display_(Seq[Any](format.raw("\n            "),
          _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportDirectory"),
            "fa fa-folder-open",
            'link -> controllers.routes.PDFStatements.exportDirForm(), 'id -> "expdir-button")),
          format.raw("\n        ")))
        } else null),
        format.raw("\n        "),
        _display_(navbarbutton("fetched.zipfile",
          "fa fa-file-zipper",
          'id -> "zipfile_button")),
        format.raw("\n    "))))()),
      format.raw("\n\n    "),
      _display_(form(controllers.routes.PDFStatements.getZipFile(), 'id -> "zipfile_form")(CSRF.formField)),
      format.raw("\n\n    "),
      _display_(if (allowDeleteStatements()) {
        // The question paragraph carries three data attributes named none, singular and plural.
        // They hold pdfstatements.delete.label formatted with 0, 1 and 999, so a script can switch
        // between the texts. The visible text starts as the 0 form. The confirmation form posts to
        // PDFStatements.delete with a CSRF field, and the plain button only dismisses the modal.
        _display_(Seq[Any](format.raw("\n        "),
        _display_(modal("pdfstatements.delete.title", 'id -> "delete-modal")(_display_(Seq[Any](format.raw("\n            "),
          format.raw("<p id=\"delete-question\" data-messagenone=\""),
          _display_(Messages("pdfstatements.delete.label", 0)),
          format.raw("\"\n            data-messagesingular=\""),
          _display_(Messages("pdfstatements.delete.label", 1)),
          format.raw("\"\n            data-messageplural=\""),
          _display_(Messages("pdfstatements.delete.label", 999)),
          format.raw("\">\n            "),
          _display_(Messages("pdfstatements.delete.label", 0)),
          format.raw("\n            "), format.raw("</p>\n        "))))(_display_(Seq[Any](format.raw("\n            "),
          _display_(form(controllers.routes.PDFStatements.delete(), 'id -> "delete-form")(_display_(Seq[Any](format.raw("\n                "),
            _display_(CSRF.formField),
            format.raw("\n                "),
            _display_(submitbutton("delete_pdfstatements_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
            format.raw("\n                "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
            _display_(Messages("general.abort")),
            format.raw("</button>\n            "))))),
          format.raw("\n        "))))),
        format.raw("\n    ")))
      } else null),
      format.raw("\n\n    "),
      _display_(javascript("cm/pdfStatementsfilter.js", "filtermodal_js")("id" -> "filter_modal", "has-errors" -> filterForm.hasErrors.toString)),
      format.raw("\n\n    "),
      _display_(form(controllers.routes.PDFStatements.filter(true))(_display_(Seq[Any](format.raw("\n        "),
        _display_(CSRF.formField),
        format.raw("\n        "),
        _display_(modal(BankingApiMessages.getString(messages.lang.locale, "Filter.documents.title"), 'id -> "filter_modal")(_display_(Seq[Any](format.raw("\n            "),
          _display_(globalErrors(filterForm.globalErrors())),
          format.raw("\n\n            "),
          _display_(select(filterForm("bank"), GeneralUtils.getBanks(user().getName, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"))),
          format.raw("\n            "),
          _display_(select(filterForm("account"), getAccountsSeq(user().getName, null, null, true, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account"))),
          format.raw("\n            "),
          _display_(comparedates(filterForm, "date", null, null, true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statementDate"))),
          format.raw("\n            "),
          _display_(select(filterForm("type"), controllers.PDFStatements.getTypes(messages.lang.toLocale), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.type"))),
          format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
          _display_(submitbutton("apply_filter", Messages("general.submit"))),
          format.raw("\n            "),
          format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
          _display_(Messages("general.abort")),
          format.raw("</button>\n            <button id=\"pdfStatments_filter_reset_button\" type=\"button\" class=\"btn btn-secondary\">\n            "),
          _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),
          format.raw("\n            "), format.raw("</button>\n\n        "))))),
        format.raw("\n    "))))),
      format.raw("\n\n    "),
      _display_(if (filter.isStatementActive()) {
        // The banner appears only when filter.isStatementActive() is true. Its text comes from
        // getFilterDescription, and its link targets filter(false), while the filter modal's form
        // posts to filter(true). The table below has columns 0 to 4; statement date and statement
        // number start with descending sort. Each row links to file(e.getId), and a null account
        // shows the bank icon instead of bank and account.
        _display_(Seq[Any](format.raw("\n        "),
        _display_(activefilter(controllers.PDFStatements.getFilterDescription(filter, messages), controllers.routes.PDFStatements.filter(false))),
        format.raw("\n    ")))
      } else null),
      format.raw("\n\n    "),
      _display_(pagingsortingtable(
        controllers.routes.PDFStatements.index_pageSize(sort.getPageNumber,sort.getPageSize),
        list.size)(
        "pdfstatementsTable",
        controllers.routes.PDFStatements.index_sort(sort.getSortingColumn,sort.isSortingAscending),
        sort)(
        0 -> Seq('_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
        1 -> Seq('_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.type")),
        2 -> Seq('_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statementDate"),'_sortAscending -> false),
        3 -> Seq('_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statementNumber"),'_sortAscending -> false),
        4 -> Seq('_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileName")))(_display_(Seq[Any](format.raw("\n        "),
        _display_(list.map( e =>
          _display_(Seq[Any](format.raw("\n            "),
          _display_(sortingtablerow("pdfstatementsTable", e.getId, controllers.routes.PDFStatements.file(e.getId), sorting = sort)(
            0 -> Seq('_label -> {if (e.getAccount == null) bankicon(e.getBank, true) else bankiconandaccount(e.getAccount, true)}),
            1 -> Seq('_label -> PdfDocumentType.getDescription(e.getType.name, messages.lang.toLocale)),
            2 -> Seq('_label -> date(e.getStatementDate)),
            3 -> Seq('_label -> e.getStatementNumber),
            4 -> Seq('_label -> e.getZipFileName)
          )),
          format.raw("\n        ")))
        )),
        format.raw("\n    "))))),
      format.raw("\n"))))),
      format.raw("\n"))
    }
  }

  /**
   * This is the Template6 entry point. It takes request and messages as ordinary arguments and
   * passes them on to apply explicitly.
   */
  def render(list: java.util.List[CmPdfStatement], sort: SortingHandler, filterForm: Form[PdfStatementFilterForm], filter: PdfStatementsFilter, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sort, filterForm, filter)(request, messages)

  /**
   * Curried form of apply: the four content arguments come first, then request and messages. The
   * result is the same page that render produces.
   */
  def f: (java.util.List[CmPdfStatement], SortingHandler, Form[PdfStatementFilterForm], PdfStatementsFilter) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sort, filterForm, filter) => (request, messages) => apply(list, sort, filterForm, filter)(request, messages)

  /**
   * Returns this singleton, typed as its own singleton type.
   */
  def ref: this.type = this

}
