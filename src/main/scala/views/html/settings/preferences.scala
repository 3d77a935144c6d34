/*
 * Renders the personal preferences page as HTML inside the shared `main` layout. `apply` emits, in
 * order: page scripts that receive permission flags, a separate password-change form, alert boxes,
 * and then the preferences form. That form holds an optional settings-page selector, a row of tab
 * headers and a matching tab pane for each category. Each pane calls `preference` once for every
 * entry in its `Preferences` list, tagging it with an `ApplicationId`, and wraps secondary groups
 * in collapsed accordions only when those groups are non-empty. The `tab` argument decides which
 * header and pane get the active classes, and `render` and `f` both forward to `apply`.
 */
package views.html.settings

import controllers.Preferences
import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.{getString => bankingMsg}
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.database.vo.ClusterNode
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import de.businesslogics.banking.database.vo.User
import models.WebAuthnData
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.data.DynamicForm
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils
import views.html.{globalErrors, helper, javascript, main, submitbutton}
import views.html.forms.{free, select}

/**
 * One singleton serves every request; it holds no mutable fields, so all per-request data arrives
 * through the arguments. `Template8` counts eight parameters: the six explicit ones plus the
 * request and messages that `apply` takes implicitly.
 */
object preferences extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[DynamicForm.Dynamic], Form[models.ChangePasswordForm], User, java.lang.Boolean, Preferences.Tab, WebAuthnData, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * Implicit field constructor picked up by the form widgets rendered here, such as `select`.
   * Because it is a `def`, `Utils.getFormFieldConstructor(false)` is called again each time a
   * widget needs it.
   */
  private implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)
  /**
   * Passed to `main` as `leadExpanded`. It is true unless the current branding sets
   * `hidePreferencesLeadDescription`, and it is re-read from `Branding.getBranding` on every
   * render.
   */
  private def leadExpanded = !Branding.getBranding.hidePreferencesLeadDescription

  // Sonstiges
  private def awzelPreferences = Preferences.getAwzelPreferences(Preferences.Type.PERSONAL_SETTING)
  /**
   * True whenever `ClusterNode.getThisNode` returns a non-null node. As a `def` it is evaluated
   * afresh on each reference.
   */
  private def inClusterMode = ClusterNode.getThisNode != null

  // Reiter
  private def tabGeneralActive(tab: Preferences.Tab) = tab == Preferences.Tab.GENERAL
  /**
   * Each of these predicates compares the requested tab with one constant. For `tab = TRANSFER`,
   * only this one is true, so only the transfer header and pane are marked active. If `tab` is
   * null, all five are false and no pane starts visible.
   */
  private def tabTransferActive(tab: Preferences.Tab) = tab == Preferences.Tab.TRANSFER
  /**
   * Drives both the "bankdetails.des" header and the pane with id "tabdes"; the id and the
   * predicate name differ, but they belong together.
   */
  private def tabEdsActive(tab: Preferences.Tab) = tab == Preferences.Tab.EDS
  /**
   * Matches `Preferences.Tab.PAYMENTS` and controls the "tabpayments" header and pane.
   */
  private def tabPaymentActive(tab: Preferences.Tab) = tab == Preferences.Tab.PAYMENTS
  /**
   * Matches `Preferences.Tab.CM` and controls the "tabcm" header and pane.
   */
  private def tabCmActive(tab: Preferences.Tab) = tab == Preferences.Tab.CM

  /**
   * Builds one Bootstrap tab button. `id` must equal the id of the pane it opens: the button gets
   * id "<id>-tab" and targets "#<id>", and the pane in `apply` refers back through aria-labelledby
   * "<id>-tab". `clazz` is appended to "nav-link", so passing "active" highlights the header,
   * while the default "" leaves it plain. For example, `tabHeader("preferences.tabcm", "tabcm",
   * "active")` yields button id "tabcm-tab" targeting "#tabcm".
   */
  private def tabHeader(labelKey: String, id: String, clazz: String = "")(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n    "),
      format.raw("<li class=\"nav-item\" role=\"presentation\">\n        <button class=\"nav-link "), _display_(clazz),
      format.raw("\" id=\""), _display_(id),
      format.raw("-tab\" data-bs-toggle=\"tab\" data-bs-target=\"#"), _display_(id),
      format.raw("\" type=\"button\"\n        role=\"tab\" aria-controls=\""), _display_(id),
      format.raw("\" aria-selected=\"true\">\n            "),
      _display_(if (labelKey.startsWith("GeneralMessages.")) {
        // Labels whose key starts with "GeneralMessages." come from the banking message bundle,
        // looked up with the locale of the current messages. The general tab header uses this
        // branch.
        _display_(Seq[Any](format.raw("\n                "),
          _display_(bankingMsg(messages.lang.locale, labelKey)),
          format.raw("\n            ")))
      } else {
        // Any other key is resolved through Play's `Messages` lookup with the messages in implicit
        // scope.
        _display_(Seq[Any](format.raw("\n                "),
          _display_(Messages(labelKey)),
          format.raw("\n            ")))
      }), format.raw("\n        "),
      format.raw("</button>\n    </li>\n")))
  }

  /**
   * Emits a single-item Bootstrap accordion that starts expanded: the button lacks "collapsed",
   * aria-expanded is "true", and the body carries "collapse show". All element ids derive from
   * `id` as "<id>-accordion", "<id>-header" and "<id>-collapse". Because `data-bs-parent` points
   * to its own wrapper, each accordion toggles independently of the others. Distinct `id` values
   * are therefore required on one page.
   */
  private def openAccordeon(id: String, labelKey: String, content: Any)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n    "),
      format.raw("<div class=\"accordion mb-3\" id=\""), _display_(id),
      format.raw("-accordion\">\n        <div class=\"accordion-item\">\n            <h2 class=\"accordion-header\" id=\""),
      _display_(id),
      format.raw("-header\">\n                <button class=\"accordion-button\" type=\"button\" data-bs-toggle=\"collapse\"\n                data-bs-target=\"#"),
      _display_(id), format.raw("-collapse\" aria-expanded=\"true\" aria-controls=\""), _display_(labelKey),
      format.raw("\">\n                "),
      _display_(Messages(labelKey)),
      format.raw("\n                "),
      format.raw("</button>\n            </h2>\n            <div id=\""), _display_(id),
      format.raw("-collapse\" class=\"accordion-collapse collapse show\" aria-labelledby=\""),
      _display_(id), format.raw("-header\"\n            data-bs-parent=\"#"), _display_(id),
      format.raw("-accordion\">\n                <div class=\"accordion-body\">\n                "),
      _display_(content), format.raw("\n                "),
      format.raw("</div>\n            </div>\n        </div>\n    </div>\n")))
  }

  /**
   * Same markup as `openAccordeon`, but it starts closed: the button has "collapsed",
   * aria-expanded is "false", and the body lacks "show". The "preferences.printsettings" label
   * appears three times on the page, so the callers keep the ids unique: "banking-printsettings",
   * "payments-print" and "cm-print" produce, for example, "payments-print-collapse".
   */
  private def collapsedAccordeon(id: String, labelKey: String, content: Any)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n    "),
      format.raw("<div class=\"accordion mb-3\" id=\""), _display_(id),
      format.raw("-accordion\">\n        <div class=\"accordion-item\">\n            <h2 class=\"accordion-header\" id=\""),
      _display_(id),
      format.raw("-header\">\n                <button class=\"accordion-button collapsed\" type=\"button\" data-bs-toggle=\"collapse\"\n                data-bs-target=\"#"),
      _display_(id), format.raw("-collapse\" aria-expanded=\"false\" aria-controls=\""),
      _display_(labelKey), format.raw("\">\n                "),
      _display_(Messages(labelKey)),
      format.raw("\n                "),
      format.raw("</button>\n            </h2>\n            <div id=\""), _display_(id),
      format.raw("-collapse\" class=\"accordion-collapse collapse\" aria-labelledby=\""), _display_(id),
      format.raw("-header\"\n            data-bs-parent=\"#"), _display_(id),
      format.raw("-accordion\">\n                <div class=\"accordion-body\">\n                "),
      _display_(content), format.raw("\n                "),
      format.raw("</div>\n            </div>\n        </div>\n    </div>\n")))
  }

  /**
   * Builds the whole page. `user` decides which permission-dependent parts appear,
   * `defaultsLoaded` toggles an info alert, `tab` picks the visible pane, and `webAuthnData` may
   * be null, in which case its script is omitted. The dynamic `form` supplies values and errors
   * for every `preference` widget, across all panes.
   */
  def apply(form: Form[DynamicForm.Dynamic], passwordForm: Form[models.ChangePasswordForm], user: User,
            defaultsLoaded: java.lang.Boolean, tab: Preferences.Tab, webAuthnData: WebAuthnData)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The leading raw pieces add only newlines and spaces to the output. The real content starts
    // with `main`, which receives the title, lead text, the `Menu.Preferences` entry, an
    // introduction path and `leadExpanded`; everything in its block becomes the page body.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      format.raw("\n\n    "), format.raw("\n    "), format.raw("\n    "), format.raw("\n    "), format.raw("\n    "),
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      _display_(main(Messages("preferences"), Messages("preferences.lead"), Menu.Preferences, "settings/preferences/introduction", leadExpanded = leadExpanded) {
        // Each `javascript` call gets a script path, an id and key/value parameters.
        // "show-passwordmodal" carries the string "true" exactly when `passwordForm` has errors.
        // The six "allow-*" entries pass `PreferenceUtil` permission results as "true" or "false"
        // strings.
        _display_(Seq[Any](format.raw("\n    "),
          _display_(javascript("settings/preferences.js", "preferences_js")("show-passwordmodal" -> passwordForm.hasErrors.toString)),
          format.raw("\n    "),
          _display_(javascript("settings/preferencepermission.js", "preferencepermission_js")(
            "allow-sent-files" -> PreferenceUtil.doAllowViewSentFiles(user).toString,
            "allow-folder-files" -> PreferenceUtil.doAllowFolderFiles(user).toString,
            "allow-veu" -> PreferenceUtil.doAllowVEU(user).toString,
            "allow-payment-recording" -> PreferenceUtil.doAllowPaymentRecording(user).toString,
            "allow-cm" -> PreferenceUtil.doAllowViewAccountStatements(user).toString,
            "allow-awv" -> PreferenceUtil.doAllowAWVRecording(user).toString)),
          format.raw("\n\n    "),
          _display_(if (webAuthnData != null) {
            // Only added when WebAuthn data is present. The `else null` branch renders as nothing,
            // because `_display_` turns null into empty output.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(javascript("passwordmodal.js", "pwdChange_passwordmodal_js")("params" -> WebAuthnData.loadJsParameters(webAuthnData))),
              format.raw("\n    ")))
          } else null),
          format.raw("\n\n    "),
          _display_(helper.form(routes.Preferences.changePassword(), 'id -> "pwdChange_form") {
            // The password change uses its own form posting to `changePassword`, with its own CSRF
            // field. Submitting it therefore never sends the preference fields, and the preference
            // form's submit never sends the password fields.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(helper.CSRF.formField),
              format.raw("\n        "),
              _display_(changePasswordModal(passwordForm, webAuthnData)),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),
          _display_(if (form.hasErrors) {
            // A general error banner shown whenever the dynamic form carries errors.
            // Field-specific messages come from the widgets and from `globalErrors` below.
            _display_(Seq[Any](format.raw("\n        "),
              format.raw("<div class=\"alert alert-danger\">"), _display_(Messages("general.formerror")), format.raw("</div>\n    ")))
          } else null),
          format.raw("\n    "),
          _display_(if (defaultsLoaded) {
            // `defaultsLoaded` is a `java.lang.Boolean` unboxed by this `if`, so it must not be
            // null.
            _display_(Seq[Any](format.raw("\n        "),
              format.raw("<div class=\"alert alert-info\">"), _display_(Messages("preferences.defaultsloaded")), format.raw("</div>\n    ")))
          } else null),
          format.raw("\n\n    "),
          _display_(helper.form(routes.Preferences.updatePreferences()) {
            // The main form posts every tab pane to `updatePreferences`. Hidden panes stay inside
            // the form element, so their fields are submitted too, not just the visible tab's. The
            // CSRF field and global errors come first.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(helper.CSRF.formField),
              format.raw("\n        "),
              _display_(globalErrors(form.globalErrors)),
              format.raw("\n\n        "),
              _display_(defining(Preferences.getSelectablePreferencePages(user, messages)) { pageOptions =>
                // `defining` fetches the selectable pages once, and the result is used both for
                // the size check and as the select options.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(if (pageOptions.size > 1) {
                    // The selector appears only with at least two pages; with zero or one it is
                    // omitted entirely. The two data attributes carry URL templates built from
                    // `showAdminPreferences(null)` and `showPreferences()` for client-side use,
                    // and the value is bound to the form field "settingsPage".
                    _display_(Seq[Any](format.raw(" "), format.raw("\n                "),
                      _display_(select(
                        field = form("settingsPage"),
                        options = pageOptions,
                        '_label -> messages.at("adminsettings.for"),
                        Symbol("data-url-template-settings") -> routes.Preferences.showAdminPreferences(null),
                        Symbol("data-url-template-preferences") -> routes.Preferences.showPreferences()
                      )),
                      format.raw("\n            ")))
                  } else null),
                  format.raw("\n        ")))
              }),
              format.raw("\n\n\n        "),
              format.raw("<ul class=\"nav nav-tabs\" role=\"tablist\">\n            "),
              _display_(tabHeader("GeneralMessages.general", "tabgeneral", if (tabGeneralActive(tab)) "active" else "")),
              format.raw("\n            "),
              _display_(tabHeader("preferences.tabtransfer", "tabtransfer", if (tabTransferActive(tab)) "active" else "")),
              format.raw("\n            "),
              _display_(tabHeader("bankdetails.des", "tabdes", if (tabEdsActive(tab)) "active" else "")),
              format.raw("\n            "),
              _display_(tabHeader("preferences.tabpayments", "tabpayments", if (tabPaymentActive(tab)) "active" else "")),
              format.raw("\n            "),
              _display_(tabHeader("preferences.tabcm", "tabcm", if (tabCmActive(tab)) "active" else "")),
              format.raw("\n            "),
              _display_(if (awzelPreferences != null && Preferences.getNumberOfPreferencesShownForUser(user, awzelPreferences) > 0) {
                // The AWV header needs `awzelPreferences` to be non-null and to contain at least
                // one entry shown to this user. Being a `def`, `getAwzelPreferences` runs once for
                // the null check, once for the count and once more for the pane loop. No class
                // argument is passed, so this header never starts active.
                _display_(Seq[Any](format.raw("\n                "),
                  _display_(tabHeader("awv", "tabawzel")),
                  format.raw("\n            ")))
              } else null),
              format.raw("\n        "),
              format.raw("</ul>\n\n        <div class=\"tab-content\">\n            <div id=\"tabgeneral\" "),
              _display_(if (tabGeneralActive(tab)) {
                // Only the pane matching `tab` gets "show active". Exactly one pane starts visible
                // when `tab` is one of the five tab constants.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade show active\"")))
              } else {
                // Inactive panes keep "tab-pane fade" so Bootstrap can fade them in when their
                // header is clicked.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade\"")))
              }), format.raw(" "),
              format.raw("role=\"tabpanel\" aria-labelledby=\"tabgeneral-tab\">\n                "),
              _display_(free() {
                // `type="button"` stops this button from submitting the surrounding preferences
                // form. It opens the element with id "changepassword-modal" through Bootstrap's
                // modal toggle.
                _display_(Seq[Any](format.raw("\n                    "),
                  format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-toggle=\"modal\"\n                    data-bs-target=\"#changepassword-modal\">\n                        <span class=\"fa fa-key bl-button-icon\"></span>\n                        "),
                  _display_(bankingMsg(messages.lang.locale, "GeneralMessages.changePassword")),
                  format.raw("\n                    "),
                  format.raw("</button>\n                ")))
              }),
              format.raw("\n                "),
              _display_(for (pref <- Preferences.getUpdatePreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // Update-related personal settings, each rendered with `ApplicationId.UPDATE`.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.UPDATE, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(for (pref <- Preferences.getBankingPreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // Banking settings follow the update settings in the same general pane, tagged
                // `ApplicationId.BANKING`.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.BANKING, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getBankingPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { printPrefs =>
                // The print list is fetched once and bound, so the emptiness check and the loop
                // see the same entries.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!printPrefs.isEmpty) {
                    // With no print entries, no accordion is emitted at all. Otherwise the inner
                    // `defining` first renders the loop into `content`, then hands it to
                    // `collapsedAccordeon`. Because `content` is already HTML, `_display_` inserts
                    // it as is rather than escaping it.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- printPrefs) yield {
                            // Print settings share `ApplicationId.BANKING` with the plain banking
                            // settings above.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.BANKING, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Wrapped under the accordion id "banking-printsettings".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("banking-printsettings", "preferences.printsettings", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n            "),
              format.raw("</div>\n\n            <div id=\"tabtransfer\" "),
              _display_(if (tabTransferActive(tab)) {
                // Transfer pane; the active classes follow `tabTransferActive`.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade show active\"")))
              } else {
                // Default classes when another tab is requested.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade\"")))
              }), format.raw(" "),
              format.raw("role=\"tabpanel\" aria-labelledby=\"tabtransfer-tab\">\n                "),
              _display_(for (pref <- Preferences.getTransferPreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // Every transfer preference is rendered with `ApplicationId.TRANSFER`.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.TRANSFER, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getTransferSendReportPreferences(Preferences.Type.PERSONAL_SETTING)) { transferSendReportPrefs =>
                // Send-report settings are fetched once and bound for the emptiness check and the
                // loop.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!transferSendReportPrefs.isEmpty) {
                    // Only a non-empty list produces the accordion, which keeps an empty group
                    // from showing a header.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- transferSendReportPrefs) yield {
                            // Send-report entries also use `ApplicationId.TRANSFER`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.TRANSFER, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Wrapped under the accordion id "transfer-sendreport".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("transfer-sendreport", "preferences.sendreport", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n            "),
              format.raw("</div>\n\n            <div id=\"tabdes\" "),
              _display_(if (tabEdsActive(tab)) {
                // Pane id "tabdes" must stay equal to the id passed to its `tabHeader` call, or
                // the header would open nothing.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade show active\"")))
              } else {
                // Default classes when another tab is requested.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade\"")))
              }), format.raw(" "),
              format.raw("role=\"tabpanel\" aria-labelledby=\"tabdes-tab\">\n            "),
              _display_(for (pref <- Preferences.getDesPreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // These entries are rendered with `ApplicationId.BANKING`, the same id the general
                // pane uses for banking settings.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.BANKING, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n            "),
              format.raw("</div>\n\n            <div id=\"tabpayments\" "),
              _display_(if (tabPaymentActive(tab)) {
                // Payments pane; the active classes follow `tabPaymentActive`.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade show active\"")))
              } else {
                // Default classes when another tab is requested.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade\"")))
              }), format.raw(" "),
              format.raw("role=\"tabpanel\" aria-labelledby=\"tabpayments-tab\">\n                "),
              _display_(for (pref <- Preferences.getPaymentPreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // Plain payment settings use `ApplicationId.PAYMENTS`.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.PAYMENTS, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getSepaPaymentPreferences(Preferences.Type.PERSONAL_SETTING, user)) { sepaSettings =>
                // Unlike the other getters here, the SEPA list also takes `user`, so its contents
                // can differ per user.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!sepaSettings.isEmpty) {
                    // An empty SEPA list skips the accordion entirely.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- sepaSettings) yield {
                            // SEPA entries are the only ones rendered with `ApplicationId.SEPA`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.SEPA, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Wrapped under the accordion id "payments-sepa".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("payments-sepa", "bankdetails.sepaPayments", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getPaymentDisplayPreferences(Preferences.Type.PERSONAL_SETTING)) { displaySettings =>
                // Payment display settings are bound once for the check and the loop.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!displaySettings.isEmpty) {
                    // Only a non-empty list produces the accordion.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- displaySettings) yield {
                            // Display entries keep `ApplicationId.PAYMENTS`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.PAYMENTS, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Accordion id "payments-display"; the "cm-display" id keeps it apart from
                        // the CM pane's display group, which shares the same label key.
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("payments-display", "preferences.displaysettings", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getPaymentPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { printSettings =>
                // Payment print settings are bound once for the check and the loop.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!printSettings.isEmpty) {
                    // Only a non-empty list produces the accordion.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- printSettings) yield {
                            // Print entries keep `ApplicationId.PAYMENTS`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.PAYMENTS, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Accordion id "payments-print".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("payments-print", "preferences.printsettings", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n                "),
              _display_(if (PreferenceUtil.doAllowLockingPayments(user)) {
                // The unlock link appears only when `PreferenceUtil.doAllowLockingPayments(user)`
                // is true.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(free() {
                    // A plain link to `unlockAllPayments`, so following it navigates away without
                    // submitting the form. Unsaved changes in the preference fields are not sent.
                    _display_(Seq[Any](format.raw("\n                        "), format.raw("<a href=\""),
                      _display_(routes.Preferences.unlockAllPayments()),
                      format.raw("\" class=\"btn btn-secondary\">\n                            <span class=\"fa fa-unlock bl-button-icon\"></span>\n                            "),
                      _display_(bankingMsg(messages.lang.locale, "GeneralMessages.unlockPayments")),
                      format.raw("\n                        "),
                      format.raw("</a>\n                    ")))
                  }),
                  format.raw("\n                ")))
              } else null),
              format.raw("\n            "),
              format.raw("</div>\n\n            <div id=\"tabcm\" "),
              _display_(if (tabCmActive(tab)) {
                // CM pane; the active classes follow `tabCmActive`.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade show active\"")))
              } else {
                // Default classes when another tab is requested.
                _display_(Seq[Any](format.raw("class=\"tab-pane fade\"")))
              }), format.raw(" "),
              format.raw("role=\"tabpanel\" aria-labelledby=\"tabcm-tab\">\n                "),
              _display_(for (pref <- Preferences.getCmPreferences(Preferences.Type.PERSONAL_SETTING)) yield {
                // CM settings are rendered with `ApplicationId.CM`.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(preference(form, pref, ApplicationId.CM, user)),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getCmDisplayPreferences(Preferences.Type.PERSONAL_SETTING)) { cmDisplayPrefs =>
                // The display group needs entries and the account-statement permission. That is
                // the same `doAllowViewAccountStatements` result sent to the script as "allow-cm",
                // so a user without it sees no display group here.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!cmDisplayPrefs.isEmpty && PreferenceUtil.doAllowViewAccountStatements(user)) {
                    // Rendered into `content` first, then wrapped.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- cmDisplayPrefs) yield {
                            // Display entries keep `ApplicationId.CM`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.CM, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Accordion id "cm-display".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("cm-display", "preferences.displaysettings", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n\n                "),
              _display_(defining(Preferences.getCmPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { cmPrintPrefs =>
                // CM print settings are bound once. Unlike the display group, they are shown
                // whenever the list is non-empty, with no permission check.
                _display_(Seq[Any](format.raw("\n                    "),
                  _display_(if (!cmPrintPrefs.isEmpty) {
                    // Only a non-empty list produces the accordion.
                    _display_(Seq[Any](format.raw("\n                        "),
                      _display_(defining(
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(for (pref <- cmPrintPrefs) yield {
                            // Print entries keep `ApplicationId.CM`.
                            _display_(Seq[Any](format.raw("\n                                "),
                              _display_(preference(form, pref, ApplicationId.CM, user)),
                              format.raw("\n                            ")))
                          }),
                          format.raw("\n                        ")))
                      ) { content =>
                        // Accordion id "cm-print".
                        _display_(Seq[Any](format.raw("\n                            "),
                          _display_(collapsedAccordeon("cm-print", "preferences.printsettings", content)),
                          format.raw("\n                        ")))
                      }),
                      format.raw("\n                    ")))
                  } else null),
                  format.raw("\n                ")))
              }),
              format.raw("\n            "),
              format.raw("</div>\n\n            <div id=\"tabawzel\" class=\"tab-pane fade\" role=\"tabpanel\" aria-labelledby=\"tabawzel-tab\">\n            "),
              _display_(for (pref <- awzelPreferences) yield {
                // The "tabawzel" pane is emitted even when its header was left out, and its class
                // is fixed to "tab-pane fade", so the `tab` argument never makes it the starting
                // pane. Entries use `ApplicationId.AWZEL`.
                _display_(Seq[Any](format.raw("\n                "),
                  _display_(preference(form, pref, ApplicationId.AWZEL, user)),
                  format.raw("\n            ")))
              }),
              format.raw("\n            "), format.raw("</div>\n        </div>\n\n        "),
              _display_(free() {
                // The submit button sits inside the preferences form, so it posts all panes at
                // once. The load-defaults link is a separate GET to `loadDefaultPreferences` and
                // sends no form data.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(submitbutton("preferences_submit", Messages("general.submit"))),
                  format.raw("\n            "), format.raw("<a href=\""),
                  _display_(routes.Preferences.loadDefaultPreferences()),
                  format.raw("\" class=\"btn btn-secondary\">\n            "),
                  _display_(Messages("preferences.loadDefaults")),
                  format.raw("\n            "), format.raw("</a>\n        ")))
              }),
              format.raw("\n    ")))
          }),
          format.raw("\n")))
      }),
      format.raw("\n")))
  }

  /**
   * Fulfils `Template8`'s eight-argument signature by taking the request and messages as ordinary
   * parameters.
   */
  def render(form: Form[DynamicForm.Dynamic], passwordForm: Form[models.ChangePasswordForm], user: User,
             defaultsLoaded: java.lang.Boolean, tab: Preferences.Tab, webAuthnData: WebAuthnData,
             request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable =
    // Passes the last two arguments to `apply`'s implicit parameter list explicitly, so no
    // implicit lookup is involved.
    apply(form, passwordForm, user, defaultsLoaded, tab, webAuthnData)(request, messages)

  /**
   * The template as a curried function value: the six page arguments first, then the request and
   * messages, for callers that need a function rather than this object.
   */
  def f: (Form[DynamicForm.Dynamic], Form[models.ChangePasswordForm], User, java.lang.Boolean, Preferences.Tab, WebAuthnData) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, passwordForm, user, defaultsLoaded, tab, webAuthnData) => (request, messages) =>
      // Calls `apply` only once both argument lists have been supplied, so building the outer
      // function renders nothing.
      apply(form, passwordForm, user, defaultsLoaded, tab, webAuthnData)(request, messages)

  /**
   * Returns this object with its singleton type, so callers keep access to `apply`, `render` and
   * `f`.
   */
  def ref: this.type = this
}
