/*
 * Renders the page for creating, viewing or editing one automatic export, in three modes set by id
 * and inEditMode: new when id is null, read-only view when id is set and inEditMode is false, and
 * edit when both are set. apply first defines local helpers that derive titles, disabled flags,
 * CSS classes and the current account and folder selections from the form. It then emits the main
 * layout with breadcrumbs, an action menu and separate small forms for an existing export,
 * followed by the main form that posts to postForm(id). The account and folder checkboxes have no
 * name attribute, so the browser does not submit them; the server receives only what the hidden
 * accounts and folders fields hold. render and f just forward to apply.
 */
package views.html.cm

import java.lang.Boolean
import java.util.List

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.CmFolder
import de.businesslogics.banking.database.vo.User
import controllers.AutomaticExports
import controllers.Conversions
import controllers.Setup
import controllers.routes
import controllers.util.GeneralUtils
import models.AutExportForm
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.`list asScalaBuffer`
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.Template5
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils
import views.Utils.fieldValue
import views.html.bankiconandaccount
import views.html.breadcrumbs
import views.html.globalErrors
import views.html.javascript
import views.html.main
import views.html.modal
import views.html.navbar
import views.html.navbarbutton
import views.html.submitbutton
import views.html.forms.checkbox
import views.html.forms.free
import views.html.forms.hidden
import views.html.forms.mandatoryDescription
import views.html.forms.select
import views.html.forms.tenantSelect
import views.html.forms.text
import views.html.helper
import views.html.helper.CSRF
import views.html.helper.input

/**
 * Twirl template object for the automatic export form; Template5 fixes the five inputs (export id,
 * bound form, edit flag, request, messages), and apply is the real entry point while render, f and
 * ref adapt it to other calling styles.
 */
object autexportform extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[Integer,Form[AutExportForm],Boolean,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param id ID of the automatic export. If null, the export is new
   * @param form Form object containing the data
   * @param inEditMode Determines if the page is displayed in edit mode or not. If the value is false, the input elements are disabled.
   */
  def apply(id: Integer, form: Form[AutExportForm], inEditMode: Boolean)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Everything inside is one expression whose pieces _display_ turns into escaped or raw HTML.
    // The helpers below are defs, not vals, so each reference runs its body again: user, folders
    // and the parsed selections are recomputed wherever they appear, including once per loop
    // iteration inside the folder and account lists.
    _display_ {

      // Implicit field constructor picked up by the form helpers text, checkbox, select, input and
      // tenantSelect below, so they all share one label and wrapper layout; the false argument is
      // passed through to Utils.getFormFieldConstructor unchanged.
      implicit def implicitFieldConstructor = {
        Utils.getFormFieldConstructor(false)
      }

      // Current user, looked up from the name stored under Security.USERNAME in the request
      // attributes; it scopes the folder list, the conversion options, the account list and the
      // script parameters.
      def user = User.getUser(request.attrs.get(Security.USERNAME))

      // Account ids that are currently selected, parsed by GeneralUtils.getSelectionIds from the
      // string value of the form field "accounts", the same field the hidden input near the end of
      // the form writes back. The checks below use contains(account.getId()), which relies on
      // equals, so an account is marked only when a parsed element equals the value getId returns.
      def selectedAccounts: List[_] = GeneralUtils.getSelectionIds(fieldValue(form, "accounts"))

      // Folder ids that are currently selected, parsed the same way from the form field "folders";
      // the result is compared with f.getId() to decide both whether a folder appears in view mode
      // and whether its checkbox starts checked.
      def selectedFolders: List[_] = GeneralUtils.getSelectionIds(fieldValue(form, "folders"))

      // Returns the HTML attribute that preselects a conversion option. For example, if the field
      // value is "csv" and the option key is "csv", it returns "selected"; for any other key it
      // returns an empty string.
      def selectedAttr(flag: Boolean) = if (flag) "selected" else ""

      // Builds the extra helper argument that controls whether a field can be changed. The field
      // is editable only when inEditMode is true and AutExportForm.isFieldEnabled(fieldName, id)
      // agrees, and then the argument is '_a -> false; in every other case it is 'disabled ->
      // true. Because && short-circuits, isFieldEnabled is never called in view mode. Only
      // tenantId passes its own name; the other fields pass "".
      def disabledArg(fieldName: String) = if (inEditMode && AutExportForm.isFieldEnabled(fieldName, id)) '_a -> false else 'disabled -> true

      // Disabled attribute for the hand-written HTML controls (conversion select and the folder
      // and account checkboxes). It depends only on inEditMode, so unlike disabledArg it ignores
      // isFieldEnabled.
      def disabledTag = if (!inEditMode) "disabled" else ""

      // Emits an unquoted tenant=<value> attribute on conversion options and on folder and account
      // labels, so each entry carries its tenant id, for example tenant=7 for tenant "7". An empty
      // tenant string produces no attribute at all.
      def tenantTag(tenant: String) = if (tenant.nonEmpty) "tenant=" + tenant else ""

      // CSS class argument that marks name, directory and file pattern as mandatory. The result is
      // "mandatory" for a new export and in edit mode, and an empty class only when an existing
      // export is shown read-only. This matches the condition under which mandatoryDescription is
      // shown.
      def mandatoryField = if (!isNew && !inEditMode) '_class -> "" else '_class -> "mandatory"

      // A null id means the export does not exist yet. This switches the title and lead text and
      // hides the whole action menu with its forms. It also makes every folder and account visible
      // and selectable, and postForm receives the null id.
      def isNew = id == null

      // In edit mode the activate and deactivate buttons get the Bootstrap disabled class, so
      // status cannot be toggled while unsaved edits may be pending; outside edit mode they are
      // plain secondary buttons.
      def buttonStyle = if(inEditMode) "btn btn-secondary disabled" else "btn btn-secondary"

      // Tooltip text for the activate and deactivate buttons, paired with buttonStyle: in edit
      // mode it holds the localized "bank.error.noActionWhileEditing" message, otherwise it is
      // empty.
      def tooltip = if(inEditMode) play.api.i18n.Messages("bank.error.noActionWhileEditing") else ""

      // All folders visible to the current user. An empty result hides the folder accordion
      // entirely, whatever the mode; otherwise it is iterated once to render a checkbox per
      // folder.
      def folders: List[CmFolder] = CmFolder.findAll(user)

      // Fixed to true, so the folder panel always starts open: the button gets no collapsed class,
      // aria-expanded is "true" and the collapse div gets show. Setting this to false flips all
      // three together.
      def selectedFoldersAccordionExpanded = true

      // Same switch for the account panel; it drives the collapsed class, aria-expanded and show
      // in the same way as the folder flag.
      def selectedAccountsAccordionExpanded = true

      // Returns Bootstrap's is-invalid class when the named form field has validation errors. It
      // is applied to the wrapper and the select of the hand-built conversion control, which does
      // not get error styling from the field constructor.
      def invalidClass(fieldHtmlId: String) = if(form(fieldHtmlId).hasErrors) "is-invalid" else ""

// Page body passed to main with title, lead, the AutExports menu entry and a path argument. For
// existing exports, the edit button appears only in view mode. Activate or deactivate is chosen by
// whether the field "active" is exactly "true", so "false" or empty shows activate. The activate,
// deactivate, delete and files-by-id forms, each with its own CSRF token, sit outside the main
// form; the files form posts the export id as "text". The directory field appears only when
// Setup.AUTOMATIC_EXPORT_PATH is null or empty, and the pattern presets appear only in edit mode.
// The accounts panel shows when new, editing or any account is selected.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(main(if(isNew) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAutomaticExport") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAutExport"), if(isNew) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAutomaticExportLead") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAutomaticExportLead"), Menu.AutExports, "statements/automatic-export") {_display_(Seq[Any](format.raw("""

        """),_display_(javascript("cm/autexportform.js", "autexportform_js")("params" -> AutomaticExports.loadJsParameters(user, messages))),format.raw("""

        """),_display_(breadcrumbs(
            (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.automaticExports") -> Seq('link -> routes.AutomaticExports.index)),
            ((if(isNew) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAutomaticExport") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAutExport")) -> null)
    )),format.raw("""

        """),_display_(if(!isNew) {_display_(Seq[Any](format.raw("""
            """),_display_(navbar('id -> "autoexport_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
                """),_display_(if(!inEditMode) {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.AutomaticExports.editMode(id))),format.raw("""
                """)))} else {null}),format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete-modal", 'class -> "btn-danger btn-secondary")),format.raw("""

                """),_display_(if("true".equals(fieldValue(form, "active"))) {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deactivate"), "fa fa-minus", 'id -> "deactivate_button", 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("""
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.activate"), "fa fa-check", 'id -> "activate_button", 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("""
                """)))}),format.raw("""

                """),_display_(navbarbutton("autexports.files", "fa fa-file", 'id -> "filesbyid_button")),format.raw("""
            """)))}()),format.raw("""

            """),_display_(helper.form(routes.AutomaticExports.activateAutomaticExport(true, id), 'id -> "activate_form")(CSRF.formField(javaRequestHeader2ScalaRequestHeader(request)))),format.raw("""
            """),_display_(helper.form(routes.AutomaticExports.activateAutomaticExport(false, id), 'id -> "deactivate_form")(CSRF.formField(javaRequestHeader2ScalaRequestHeader(request)))),format.raw("""

            """),_display_(helper.form(routes.AutomaticExports.deleteAutomaticExport(id), 'id -> "delete_form") {_display_(Seq[Any](format.raw("""
                """),_display_(CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
                """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteAutomaticExportsTitle", 1), 'id -> "delete-modal")(Html(play.api.i18n.Messages("autexports.delete.label"))) {_display_(Seq[Any](format.raw("""
                    """),_display_(submitbutton("delete_autexport_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
                """)))}),format.raw("""
            """)))}),format.raw("""

            """),_display_(helper.form(routes.AutomaticExports.filesByID, 'id -> "filesbyid_form") {_display_(Seq[Any](format.raw("""
                """),_display_(CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
                """),format.raw("""<input type="hidden" name="text" value=""""),_display_(id),format.raw(""""/>
            """)))}),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(helper.form(routes.AutomaticExports.postForm(id), 'id -> "autexportform") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
            """),_display_(globalErrors(form.globalErrors)),format.raw("""
            """),_display_(if(isNew || inEditMode) {_display_(Seq[Any](format.raw("""
                """),_display_(mandatoryDescription()),format.raw("""
            """)))} else {null}),format.raw("""
            """),_display_(tenantSelect(form("tenantId"), managedTenants = true)(disabledArg("tenantId"))),format.raw("""

            """),_display_(text(
                form("name"),
                'maxlength -> 80,
                '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"),
                mandatoryField,
                disabledArg(""))),format.raw("""
            """),_display_(checkbox(form("active"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.activated"), disabledArg(""))),format.raw("""
            """),_display_(select(form("type"), AutomaticExports.getExportTypes(messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileType"), disabledArg(""))),format.raw("""
            """),_display_(input(form("conversion"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.conversion"), disabledArg("")) { (id, name, value, htmlArgs) =>
                // Custom rendering for the conversion field. Inside this closure, id is the HTML
                // id supplied by input and shadows the export id. Options come as (key, message
                // key, tenant) triples from Conversions.conversionOptionsWithTenant. An option is
                // selected when value.getOrElse("") equals its key, so with no value only an
                // option whose key is "" would be selected. The "display" link edit-conv is always
                // shown, while the link to a new conversion appears only in edit mode.
                _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group """),_display_(invalidClass("conversion")),format.raw("""">
                    <select class="form-control form-select """),_display_(invalidClass("conversion")),format.raw("""" """),_display_(disabledTag),format.raw(""" """),format.raw("""id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""">
                        """),_display_(for ((k, v, t) <- Conversions.conversionOptionsWithTenant(messages, user, true, true)) yield {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(tenantTag(t)),format.raw(""" """),_display_(selectedAttr(value.getOrElse("").equals(k))),format.raw(""">"""),_display_(play.api.i18n.Messages(v)),format.raw("""</option>
                        """)))}),format.raw("""
                    """),format.raw("""</select>
                    <a id="edit-conv" class="btn btn-secondary">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.display")),format.raw("""</a>
                    """),_display_(if(inEditMode) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(routes.Conversions.newConversion),format.raw("""" class="btn btn-secondary">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.new")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {null}),format.raw("""
                """),format.raw("""</div>
            """)))
            }),format.raw("""

            """),_display_(if(Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty) {_display_(Seq[Any](format.raw("""
                """),_display_(text(
                form("directory"),
                'maxlength -> 255,
                '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.baseDirectory"),
                mandatoryField,
                'required -> "true",
                disabledArg(""))),format.raw("""
            """)))} else {null}),format.raw("""

            """),_display_(text(
                form("pattern"),
                'maxlength -> 255,
                '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileName"),
                mandatoryField,
                disabledArg(""),
                if(inEditMode) 'dropdownItems -> Array[Seq[(Symbol, Any)]](
                  Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneFilePerDay"), 'linkId -> "pattern_link_daily", 'data -> Seq('pattern -> "$(EXPORTNAME)-$(DATE yyyyMMdd)")),
                  Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneFilePerBank"), 'linkId -> "pattern_link_bank", 'data -> Seq('pattern -> "$(EXPORTNAME)-$(BANK)")),
                  Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneFilePerBankAndDate"), 'linkId -> "pattern_link_dailybank", 'data -> Seq('pattern -> "$(EXPORTNAME)-$(BANK)-$(DATE yyyyMMdd)")),
                  Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneFilePerAccountAndDate"), 'linkId -> "pattern_link_dailyaccount", 'data -> Seq('pattern -> "$(EXPORTNAME)-$(ACCOUNT)-$(DATE yyyyMMdd)"))) else 'dropdownItems -> null,
                'description -> Html("""<p id=pattern-example></p><p>""" + play.api.i18n.Messages("autexports.form.explanation") + """</p>""")
            )),format.raw("""

            """),_display_(checkbox(form("selectAccounts"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.applyExportSelAccounts"), disabledArg(""))),format.raw("""

            """),_display_(free() {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="accordion mb-3" id="account-well">
                    """),_display_(if(!folders.isEmpty && (isNew || inEditMode || (!isNew && (!inEditMode) && (!selectedFolders.isEmpty)))) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<div class="accordion" id="folders-accordion">
                            <div class="accordion-item">
                                <h2 class="accordion-header" id="folders-header">
                                    <button id="folders-collapse-button" type="button"
                                    class="accordion-button """),_display_(if(!selectedFoldersAccordionExpanded) {_display_(Seq[Any](format.raw("""collapsed""")))} else {null}),format.raw(""""
                                    data-bs-toggle="collapse" data-bs-target="#folders-collapse"
                                    aria-expanded=""""),_display_(if(selectedFoldersAccordionExpanded) {_display_(Seq[Any](format.raw("""true""")))} else {_display_(Seq[Any](format.raw("""false""")))}),format.raw("""">
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountGroup")),format.raw("""
                                    """),format.raw("""</button>
                                </h2>
                                <div id="folders-collapse" class="accordion-collapse collapse """),_display_(if(selectedFoldersAccordionExpanded) {_display_(Seq[Any](format.raw("""show""")))} else {null}),format.raw(""""
                                aria-labelledby="folders-header" data-bs-parent="#folders-accordion">
                                    <div class="accordion-body">
                                        """),_display_(if(isNew || inEditMode) {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<div class="input-group">
                                                <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_folders_button">
                                                """),_display_(play.api.i18n.Messages("general.all")),format.raw("""
                                                """),format.raw("""</button>

                                                <button type="button" class="btn btn-secondary" id="select_no_folders_button">
                                                """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.none")),format.raw("""
                                                """),format.raw("""</button>
                                            </div>
                                        """)))} else {null}),format.raw("""
                                        """),_display_(for(f <- folders) yield {_display_(Seq[Any](format.raw("""
                                            """),_display_(if((selectedFolders.contains(f.getId()) && !inEditMode) || isNew || inEditMode) {_display_(Seq[Any](format.raw("""
                                                """),format.raw("""<div class="checkbox">
                                                    <label """),_display_(tenantTag(f.getTenant.getId.toString())),format.raw(""">
                                                    """),_display_(defining(if (selectedFolders.contains(f.getId())) "checked" else "") { checked =>_display_(Seq[Any](format.raw("""
                                                        """),format.raw("""<input type="checkbox" """),_display_(disabledTag),format.raw(""" """),format.raw("""id="folder_"""),_display_(f.getId),format.raw("""" """),_display_(checked),format.raw("""> &nbsp; """),_display_(f.getName),format.raw("""
                                                    """)))}),format.raw("""
                                                    """),format.raw("""</label>
                                                </div>
                                            """)))} else {null}),format.raw("""
                                        """)))}),format.raw("""
                                    """),format.raw("""</div>
                                </div>
                            </div>
                        </div>
                    """)))} else {null}),format.raw("""
                    """),_display_(if(isNew || inEditMode || (!selectedAccounts.isEmpty || inEditMode)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<div class="accordion mb-3" id="accounts-accordion">
                            <div class="accordion-item">
                                <h2 class="accordion-header" id="accounts-header">
                                    <button id="accounts-collapse-button" type="button"
                                    class="accordion-button """),_display_(if(!selectedAccountsAccordionExpanded) {_display_(Seq[Any](format.raw("""collapsed""")))} else {null}),format.raw(""""
                                    data-bs-toggle="collapse" data-bs-target="#accounts-collapse"
                                    aria-expanded=""""),_display_(if(selectedAccountsAccordionExpanded) {_display_(Seq[Any](format.raw("""true""")))} else {_display_(Seq[Any](format.raw("""false""")))}),format.raw("""">
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),format.raw("""
                                    """),format.raw("""</button>
                                </h2>
                                <div id="accounts-collapse" class="accordion-collapse collapse """),_display_(if(selectedAccountsAccordionExpanded) {_display_(Seq[Any](format.raw("""show""")))} else {null}),format.raw(""""
                                aria-labelledby="accounts-header" data-bs-parent="#accounts-accordion">
                                    <div class="accordion-body">
                                        """),_display_(if(isNew || inEditMode) {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<div class="input-group">
                                                <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_button">
                                                """),_display_(play.api.i18n.Messages("general.all")),format.raw("""
                                                """),format.raw("""</button>

                                                <button type="button" class="btn btn-secondary" id="select_none_button">
                                                """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.none")),format.raw("""
                                                """),format.raw("""</button>
                                            </div>
                                        """)))} else {null}),format.raw("""
                                        """),_display_(for(account <- AutomaticExports.getAccounts(user)) yield {_display_(Seq[Any](format.raw("""
                                            """),_display_(if((selectedAccounts.contains(account.getId()) && !inEditMode) || isNew || inEditMode) {_display_(Seq[Any](format.raw("""
                                                """),format.raw("""<div class="checkbox" title=""""),_display_(PaymentUtils.getAccountDisplayNameForTooltip(account, messages)),format.raw("""">
                                                    <label """),_display_(tenantTag(account.getBank.getTenant.getId.toString)),format.raw(""">
                                                    """),_display_(defining(if (selectedAccounts.contains(account.getId)) "checked" else "") { checked =>_display_(Seq[Any](format.raw("""
                                                        """),format.raw("""<input type="checkbox" """),_display_(disabledTag),format.raw(""" """),format.raw("""id="acc_"""),_display_(account.getId),format.raw("""" """),_display_(checked),format.raw(""">
                                                            """),_display_(bankiconandaccount(account, true)),format.raw("""
                                                    """)))}),format.raw("""
                                                    """),format.raw("""</label>
                                                </div>
                                            """)))} else {null}),format.raw("""
                                        """)))}),format.raw("""
                                    """),format.raw("""</div>
                                </div>
                            </div>
                        </div>
                    """)))} else {null}),format.raw("""
                """),format.raw("""</div>
            """)))}),format.raw("""

            """),_display_(hidden(form("accounts"), 'id -> "accounts")),format.raw("""
            """),_display_(hidden(form("folders"), 'id -> "folders")),format.raw("""

            """),_display_(free() {_display_(Seq[Any](format.raw("""
                """),_display_(if(!inEditMode && !isNew) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a href=""""),_display_(routes.AutomaticExports.index),format.raw("""" class="btn btn-secondary" role="button" id="back-button">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                    """),format.raw("""</a>
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(submitbutton("submit-button", play.api.i18n.Messages("general.submit"))),format.raw("""
                    """),_display_(if(inEditMode && !isNew) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.AutomaticExports.edit(id)),format.raw("""" id="no_edit_button">
                        """),_display_(play.api.i18n.Messages("bank.edit.reject")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {null}),format.raw("""
                    """),format.raw("""<a href=""""),_display_(routes.AutomaticExports.index),format.raw("""" class="btn btn-secondary" role="button" id="back-button">
                    """),_display_(play.api.i18n.Messages("general.abort")),format.raw("""
                    """),format.raw("""</a>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
    }
  }

  // Non-curried entry point required by Template5; it takes request and messages as ordinary
  // parameters and passes them explicitly to apply's implicit parameter list.
  def render(id:Integer,form:Form[AutExportForm],inEditMode:Boolean,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(id,form,inEditMode)(request,messages)

  // Curried function value with the same result as apply: callers first give id, form and edit
  // flag, then request and messages.
  def f:((Integer,Form[AutExportForm],Boolean) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (id,form,inEditMode) => (request,messages) => apply(id,form,inEditMode)(request,messages)

  // Returns this template object itself, typed as its singleton type.
  def ref: this.type = this

}
