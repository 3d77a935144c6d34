/*
 * Renders the administration settings page, for the installation or for one tenant, as a single
 * Twirl template object. Its apply defines local helpers on each call and then builds the page
 * from them. Each tab is assembled from lists that Preferences returns for the chosen preference
 * type. prefs turns a list into fields through the preference template, and prefsAccordion groups
 * a list under a header. The cleanup blocks add rows through cleanuppreferences and links to the
 * cleanup actions. Tab headers and panes are built by separate helpers and are paired only by
 * matching id strings. render and f forward to apply.
 */
package views.html.settings

import controllers.Preferences
import controllers.Preferences.Type
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.{getString => bankingMsg}
import de.businesslogics.banking.api.DatabasePreferenceConstant
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import de.businesslogics.banking.database.vo.{Tenant, User}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils
import views.html.{breadcrumbs, globalErrors, helper, main, submitbutton}
import views.html.forms.{free, select, text}

/**
 * The settings page for the entire installation (tenantId null, admins only) or for one tenant
 * (tenant admins of that tenant). It lists the preferences of Preferences.Type ADMIN_SETTING or
 * TENANT_SETTING on the same tabs as the personal preferences page and posts them to
 * Preferences.updateAdminPreferences. The installation page also shows the cleanup settings and,
 * outside the form, the database, license and file system information.
 */
object adminsettings extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[DynamicForm.Dynamic], User, Integer, java.lang.Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * Form helpers in this template pick up this field constructor implicitly.
   */
  private implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

  /**
   * The tab header buttons; the id must equal the id of the pane div (see tabPane).
   */
  private def tabHeader(label: String, id: String, active: Boolean): HtmlFormat.Appendable = {
    // The active flag sets both the "active" class and aria-selected. apply passes true only for
    // "tabgeneral", which matches the tabPane call for that id, so the first header and the first
    // pane start in step.
    _display_(Seq[Any](format.raw("""
        <li class="nav-item" role="presentation">
            <button class="nav-link"""), _display_(if (active) " active" else ""), format.raw("""" id=""""), _display_(id),
      format.raw("""-tab" data-bs-toggle="tab" data-bs-target="#"""), _display_(id), format.raw("""" type="button" role="tab" aria-controls=""""), _display_(id),
      format.raw("""" aria-selected=""""), _display_(active.toString), format.raw("""">"""), _display_(label), format.raw("""</button>
        </li>""")))
  }

  /**
   * The pane id is what the header's data-bs-target "#id" points at, and aria-labelledby points
   * back at "<id>-tab", the button id that tabHeader produces.
   */
  private def tabPane(id: String, active: Boolean, content: Html): HtmlFormat.Appendable = {
    // "show" is added together with "active" because the pane carries Bootstrap's fade class and
    // needs "show" to become visible.
    _display_(Seq[Any](format.raw("""
        <div id=""""), _display_(id), format.raw("""" class="tab-pane fade"""), _display_(if (active) " show active" else ""),
      format.raw("""" role="tabpanel" aria-labelledby=""""), _display_(id), format.raw("""-tab">"""), _display_(content), format.raw("""
        </div>""")))
  }

  /**
   * A closed accordion around content. Ids derive from id: "<id>-accordion", "<id>-header" and
   * "<id>-collapse", so id must be unique on the page.
   */
  private def accordion(id: String, label: String, content: Html): HtmlFormat.Appendable = {
    // The accordion starts closed: the button has the collapsed class and aria-expanded false, and
    // the panel lacks "show". Each wrapper holds only one item, so data-bs-parent never closes
    // other accordions on the page.
    _display_(Seq[Any](format.raw("""
    <div class="accordion mb-3" id=""""), _display_(id), format.raw("""-accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id=""""), _display_(id), format.raw("""-header">
                <button class="accordion-button collapsed" type="button" data-bs-toggle="collapse" data-bs-target="#"""), _display_(id),
      format.raw("""-collapse" aria-expanded="false" aria-controls=""""), _display_(id), format.raw("""-collapse">"""), _display_(label), format.raw("""</button>
            </h2>
            <div id=""""), _display_(id), format.raw("""-collapse" class="accordion-collapse collapse" aria-labelledby=""""), _display_(id),
      format.raw("""-header" data-bs-parent="#"""), _display_(id), format.raw("""-accordion">
                <div class="accordion-body">"""), _display_(content), format.raw("""</div>
            </div>
        </div>
    </div>""")))
  }

  /**
   * Renders the settings page.
   *
   * @param form the preferences, keyed by Preferences.getFormId, plus "settingsPage" and, for the
   *             installation, the database and license values loaded by the controller
   * @param user the operator
   * @param tenantId the tenant whose settings are shown, or null for the installation
   * @param defaultsLoaded the default values were just loaded into the form
   */
  def apply(form: Form[DynamicForm.Dynamic], user: User, tenantId: Integer, defaultsLoaded: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The helpers below are defs, not vals. The tenant, awzelPreferences and the preference lists
    // are therefore fetched again on every call. For example, title calls tenant twice, once for
    // the null check and once for the name.
    _display_ {
      {
        // Only a null tenantId selects the installation; any other value, including 0, is treated
        // as a tenant id.
        def isInstallation: Boolean = tenantId == null

        // This value decides which preference constants every Preferences getter below returns, so
        // it sets the whole content of the page.
        def prefType: Type = if (isInstallation) Type.ADMIN_SETTING else Type.TENANT_SETTING

        // The tenant may be null, for the installation or when no tenant is found; title falls
        // back to the raw id in that case.
        def tenant: Tenant = if (isInstallation) null else Tenant.findById(tenantId)

        // Example: for tenant id 7 with no matching tenant, the title is
        // Messages("adminsettings.for") + " " + Messages("tenantsettings.forTenant", "7"). The
        // same string is used as the page title and as the breadcrumb.
        def title: String = {
          if (isInstallation) Messages("adminsettings")
          else Messages("adminsettings.for") + " " + Messages("tenantsettings.forTenant", if (tenant != null) tenant.getName else String.valueOf(tenantId))
        }

        // Passed to main together with the title.
        def lead: String = if (isInstallation) Messages("adminsettings.lead") else Messages("tenantsettings.lead")

        // The cleanup settings are stored for the whole installation and carried out by it, so
        // only admins see them there.
        def showCleanup: Boolean = isInstallation && user.isAdmin

        // The preference fields of a list, each hidden where the operator may not see it.
        def prefs(list: java.util.List[DatabasePreferenceConstant], applicationId: ApplicationId): Html = {
          // Each field gets its own leading raw newline. An empty list yields an empty sequence,
          // so no fields are rendered.
          _display_(Seq[Any](
            for (pref <- list) yield {
              // Whether anything is shown for this preference and this user is decided inside the
              // preference template, not here.
              _display_(Seq[Any](format.raw("""
                    """), _display_(preference(form, pref, applicationId, user))))
            }))
        }

        // An accordion of preferences that is left out when the list is empty.
        def prefsAccordion(id: String, label: String, list: java.util.List[DatabasePreferenceConstant], applicationId: ApplicationId): Html = {
          // Only the list's emptiness is checked. A non-empty list whose entries preference
          // renders as nothing still produces an accordion header with an empty body.
          if (list.isEmpty) Html("") else accordion(id, label, prefs(list, applicationId))
        }

        // A cleanup row: checkbox, age and unit, see cleanuppreferences.
        def cleanup(list: java.util.List[DatabasePreferenceConstant], applicationId: ApplicationId): Html = {
          // cleanup is only called from inside the showCleanup branches of the tabs, so the flag
          // passed here is true at each of those calls.
          cleanuppreferences(form, list, applicationId, showCleanup)
        }

        // Runs the cleanup now, with the settings saved so far.
        def cleanupButton(action: play.mvc.Call, id: String): Html = {
          // An anchor, not a submit button: following it leaves the page, and edits in the form
          // that were not yet submitted are not sent.
          _display_(Seq[Any](format.raw("""
                    <a href=""""), _display_(action), format.raw("""" class="btn btn-secondary" id=""""), _display_(id), format.raw("""" role="button">
                        <span class="fa fa-broom bl-button-icon"></span>"""), _display_(Messages("preferences.cleanup.now")), format.raw("""
                    </a>""")))
        }

        // May be null, so showAwzel checks for that. The pane calls it again rather than reusing
        // an earlier result.
        def awzelPreferences = Preferences.getAwzelPreferences(prefType)

        // The same condition gates both the AWZEL header and its pane, so neither can appear
        // without the other.
        def showAwzel: Boolean = awzelPreferences != null && Preferences.getNumberOfPreferencesShownForUser(user, awzelPreferences) > 0

        // The update and banking preferences are always rendered. The print and password groups
        // are omitted when their lists are empty.
        def generalTab: Html = {
          // The order of this sequence is the order of the blocks on the tab.
          _display_(Seq[Any](
            prefs(Preferences.getUpdatePreferences(prefType), ApplicationId.UPDATE),
            prefs(Preferences.getBankingPreferences(prefType), ApplicationId.BANKING),
            prefsAccordion("banking-printsettings", Messages("preferences.printsettings"), Preferences.getBankingPrintPreferences(prefType), ApplicationId.BANKING),
            prefsAccordion("banking-passwordrequirements", Messages("preferences.passwordrequirements"), Preferences.getPasswordRequirementsPreferences(prefType), ApplicationId.BANKING)))
        }

        // The cleanup accordion holds the plain cleanup preferences, then four cleanup rows, then
        // the run button. The whole accordion becomes null when showCleanup is false, and a null
        // entry renders nothing.
        def transferTab: Html = {
          _display_(Seq[Any](
            prefs(Preferences.getTransferPreferences(prefType), ApplicationId.TRANSFER),
            prefsAccordion("transfer-sendreport", Messages("preferences.sendreport"), Preferences.getTransferSendReportPreferences(prefType), ApplicationId.TRANSFER),
            if (showCleanup) accordion("transfer-cleanup", Messages("preferences.cleanup"), _display_(Seq[Any](
              prefs(Preferences.getTransferCleanupPreferences(prefType), ApplicationId.TRANSFER),
              cleanup(Preferences.getTransferCleanupSentPreferences(prefType), ApplicationId.TRANSFER),
              cleanup(Preferences.getTransferCleanupFetchedPreferences(prefType), ApplicationId.TRANSFER),
              cleanup(Preferences.getTransferCleanupNotificationsPreferences(prefType), ApplicationId.TRANSFER),
              cleanup(Preferences.getTransferCleanupProtocolPreferences(prefType), ApplicationId.TRANSFER),
              free() { cleanupButton(routes.Preferences.cleanupTransfers(), "cleanup_transfers_button") }))) else null))
        }

        // DES preferences, including the DES cleanup lists, are stored under
        // ApplicationId.BANKING; there is no DES-specific application id here.
        def desTab: Html = {
          _display_(Seq[Any](
            prefs(Preferences.getDesPreferences(prefType), ApplicationId.BANKING),
            if (showCleanup) accordion("des-cleanup", Messages("preferences.cleanup"), _display_(Seq[Any](
              prefs(Preferences.getDesCleanupPreferences(prefType), ApplicationId.BANKING),
              cleanup(Preferences.getDesCleanupSignedPreferences(prefType), ApplicationId.BANKING),
              cleanup(Preferences.getDesCleanupRejectedPreferences(prefType), ApplicationId.BANKING),
              free() { cleanupButton(routes.Preferences.cleanupDes(), "cleanup_des_button") }))) else null))
        }

        // The SEPA list is the only getter that also takes the user, so it can differ from one
        // operator to the next. Its fields use ApplicationId.SEPA, while the rest of the tab uses
        // PAYMENTS.
        def paymentsTab: Html = {
          _display_(Seq[Any](
            prefs(Preferences.getPaymentPreferences(prefType), ApplicationId.PAYMENTS),
            prefsAccordion("payments-sepa", Messages("bankdetails.sepaPayments"), Preferences.getSepaPaymentPreferences(prefType, user), ApplicationId.SEPA),
            prefsAccordion("payments-display", Messages("preferences.displaysettings"), Preferences.getPaymentDisplayPreferences(prefType), ApplicationId.PAYMENTS),
            prefsAccordion("payments-print", Messages("preferences.printsettings"), Preferences.getPaymentPrintPreferences(prefType), ApplicationId.PAYMENTS)))
        }

        // Besides the usual cleanup rows and button, the CM cleanup accordion has a second link,
        // to cleanupObsoleteMt940.
        def cmTab: Html = {
          _display_(Seq[Any](
            prefs(Preferences.getCmPreferences(prefType), ApplicationId.CM),
            prefsAccordion("cm-display", Messages("preferences.displaysettings"), Preferences.getCmDisplayPreferences(prefType), ApplicationId.CM),
            prefsAccordion("cm-print", Messages("preferences.printsettings"), Preferences.getCmPrintPreferences(prefType), ApplicationId.CM),
            if (showCleanup) accordion("cm-cleanup", Messages("preferences.cleanup"), _display_(Seq[Any](
              prefs(Preferences.getCmCleanupPreferences(prefType), ApplicationId.CM),
              cleanup(Preferences.getCmCleanupStatementsPreferences(prefType), ApplicationId.CM),
              cleanup(Preferences.getCmCleanupAdvicesPreferences(prefType), ApplicationId.CM),
              cleanup(Preferences.getCmCleanupDtiPreferences(prefType), ApplicationId.CM),
              cleanup(Preferences.getCmCleanupExportedFilesPreferences(prefType), ApplicationId.CM),
              free() {
                // Both CM links sit inside one free() block, next to each other.
                _display_(Seq[Any](
                  cleanupButton(routes.Preferences.cleanupCm(), "cleanup_cm_button"),
                  format.raw("""
                    <a href=""""), _display_(routes.Preferences.cleanupObsoleteMt940()), format.raw("""" class="btn btn-secondary" id="cleanup_mt940_button" role="button">"""),
                  _display_(Messages("preferences.cleanupObsoleteMt940")), format.raw("""</a>""")))
              }))) else null))
        }

        // The read-only values the controller loads for admins: database connection, database
        // layout version and license.
        def systemInfo: Html = {
          // The db_ and license_ keys are read from the form, which only the controller fills. The
          // select is disabled and the text fields are read-only. Because this card is rendered
          // after helper.form, none of these values are posted with the settings.
          _display_(Seq[Any](format.raw("""
    <div class="card mb-3" id="system_info">
        <div class="card-header">"""), _display_(Messages("adminsettings.system")), format.raw("""</div>
        <div class="card-body">
            <h5>"""), _display_(Messages("adminsettings.database")), format.raw("""</h5>
            """), _display_(select(form("db_type"), Preferences.getDatabaseTypes(messages), 'disabled -> true, '_label -> Messages("databasesettings.type"))), format.raw("""
            """), _display_(text(form("db_url"), 'readonly -> true, '_label -> Messages("databasesettings.url"))), format.raw("""
            """), _display_(text(form("db_user"), 'readonly -> true, '_label -> Messages("databasesettings.username"))), format.raw("""
            """), _display_(text(form("db_version"), 'readonly -> true, '_label -> Messages("databasesettings.version"))), format.raw("""
            """), _display_(free() {
              // Plain GET links to the migration, query and reorganize pages.
              _display_(Seq[Any](format.raw("""
                <a href=""""), _display_(routes.DatabaseMigration.form()), format.raw("""" class="btn btn-secondary" role="button">"""), _display_(Messages("databasemigration.title")), format.raw("""</a>
                <a href=""""), _display_(routes.DatabaseMigration.query()), format.raw("""" class="btn btn-secondary" role="button">"""), _display_(Messages("databasequery.title")), format.raw("""</a>
                <a href=""""), _display_(routes.DatabaseMigration.reorganize()), format.raw("""" class="btn btn-secondary" role="button">"""), _display_(Messages("databasereorganize.title")), format.raw("""</a>""")))
            }), format.raw("""
            <h5>"""), _display_(Messages("adminsettings.license")), format.raw("""</h5>
            """), _display_(text(form("license_code"), 'readonly -> true, '_label -> Messages("users.license.code"))), format.raw("""
            """), _display_(text(form("license_recipient"), 'readonly -> true, '_label -> Messages("users.license.recipient"))), format.raw("""
            """), _display_(text(form("license_users_limit"), 'readonly -> true, '_label -> Messages("users.license.userslimit"))), format.raw("""
            """), _display_(free() {
              // The license update is likewise reached by a link, not by submitting the form.
              _display_(Seq[Any](format.raw("""
                <a href=""""), _display_(routes.Preferences.updateLicense()), format.raw("""" class="btn btn-secondary" id="update_license_button" role="button">
                    <span class="fa fa-rotate bl-button-icon"></span>"""), _display_(Messages("users.license.update")), format.raw("""
                </a>""")))
            }), format.raw("""
            """), _display_(filesystem(user)), format.raw("""
        </div>
    </div>""")))
        }

        // The template output: everything is wrapped in main with the title, the lead and
        // Menu.Settings.
        Seq[Any](format.raw("""
"""), _display_(main(title, lead, Menu.Settings, "settings/preferences/administration") {
          // The breadcrumb gets the title with a null link. Then come the alerts, the form, and
          // for admins of the installation the system information.
          _display_(Seq[Any](format.raw("""
    """), _display_(breadcrumbs(title -> null)), format.raw("""
    """), _display_(if (form.hasErrors) {
            // The generic alert covers field errors too; the global errors are listed again inside
            // the form by globalErrors.
            _display_(Seq[Any](format.raw("""<div class="alert alert-danger">"""), _display_(Messages("general.formerror")), format.raw("""</div>""")))
          } else null), format.raw("""
    """), _display_(if (defaultsLoaded) {
            // defaultsLoaded must not be null, because the condition unboxes the
            // java.lang.Boolean.
            _display_(Seq[Any](format.raw("""<div class="alert alert-info">"""), _display_(Messages("preferences.defaultsloaded")), format.raw("""</div>""")))
          } else null), format.raw("""

    """), _display_(helper.form(routes.Preferences.updateAdminPreferences(tenantId), 'id -> "adminsettings_form") {
            // The CSRF field comes first. tenantId goes into the route, and is null for the
            // installation, so the post returns to the same scope.
            _display_(Seq[Any](format.raw("""
        """), _display_(helper.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))), format.raw("""
        """), _display_(globalErrors(form.globalErrors)), format.raw("""
        """), _display_(defining(Preferences.getSelectablePreferencePages(user, messages)) { pageOptions =>
              // defining computes the page options once for both the size check and the select.
              // The selector appears only when more than one page is offered.
              _display_(if (pageOptions.size > 1) {
                // The select gets two data attributes holding the URLs of the installation
                // settings page and of the personal preferences page. Nothing in this template
                // reads them.
                _display_(select(
                  field = form("settingsPage"),
                  options = pageOptions,
                  '_label -> messages.at("adminsettings.for"),
                  Symbol("data-url-template-settings") -> routes.Preferences.showAdminPreferences(null),
                  Symbol("data-url-template-preferences") -> routes.Preferences.showPreferences()
                ))
              } else null)
            }), format.raw("""

        <ul class="nav nav-tabs" role="tablist">"""),
              _display_(tabHeader(bankingMsg(messages.lang.locale, "GeneralMessages.general"), "tabgeneral", true)),
              _display_(tabHeader(Messages("preferences.tabtransfer"), "tabtransfer", false)),
              _display_(tabHeader(Messages("bankdetails.des"), "tabdes", false)),
              _display_(tabHeader(Messages("preferences.tabpayments"), "tabpayments", false)),
              _display_(tabHeader(Messages("preferences.tabcm"), "tabcm", false)),
              _display_(if (showAwzel) tabHeader(Messages("awv"), "tabawzel", false) else null), format.raw("""
        </ul>

        <div class="tab-content">"""),
              _display_(tabPane("tabgeneral", true, generalTab)),
              _display_(tabPane("tabtransfer", false, transferTab)),
              _display_(tabPane("tabdes", false, desTab)),
              _display_(tabPane("tabpayments", false, paymentsTab)),
              _display_(tabPane("tabcm", false, cmTab)),
              _display_(if (showAwzel) tabPane("tabawzel", false, prefs(awzelPreferences, ApplicationId.AWZEL)) else null), format.raw("""
        </div>

        """), _display_(free() {
                // The submit button posts the form. Load defaults is a plain link for the same
                // tenantId, so unsaved edits are not sent with it.
                _display_(Seq[Any](format.raw("""
            """), _display_(submitbutton("adminsettings_submit", Messages("general.submit"))), format.raw("""
            <a href=""""), _display_(routes.Preferences.loadDefaultAdminPreferences(tenantId)), format.raw("""" class="btn btn-secondary" role="button">"""),
                  _display_(Messages("preferences.loadDefaults")), format.raw("""</a>
        """)))
              }), format.raw("""
    """)))
          }), format.raw("""

    """), _display_(if (isInstallation && user.isAdmin) systemInfo else null), format.raw("""
""")))
        }), format.raw("""
"""))
      }
    }
  }

  /**
   * Template6 entry point with the request and messages passed explicitly.
   */
  def render(form: Form[DynamicForm.Dynamic], user: User, tenantId: Integer, defaultsLoaded: java.lang.Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable =
    // Moves the explicit request and messages into apply's implicit parameter list.
    apply(form, user, tenantId, defaultsLoaded)(request, messages)

  /**
   * The curried form of apply: the seven-free first list takes form, user, tenantId and
   * defaultsLoaded, and the second takes the request and messages.
   */
  def f: (Form[DynamicForm.Dynamic], User, Integer, java.lang.Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, user, tenantId, defaultsLoaded) => (request, messages) => apply(form, user, tenantId, defaultsLoaded)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
