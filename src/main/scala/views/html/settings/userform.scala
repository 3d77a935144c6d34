/*
 * Renders the fields for creating, importing or editing a login user as four Bootstrap tab panes
 * (general, permissions, banks, accounts) inside a form that the caller supplies. Every input goes
 * through the local helpers, which ask enabled whether the field may change. Locked text fields
 * become readonly, and locked checkboxes and selects become disabled; a disabled select also gets
 * a hidden copy so its value is still posted. The banks and accounts panes both loop over banks,
 * which is taken from the given tenants or else from the edited user's tenants. The pane opened
 * first comes from the tab argument and falls back to the general tab.
 */
package views.html.settings

import controllers.branding.Branding
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Account, BankSettings, Tenant, User}
import de.businesslogics.banking.preferences.PreferenceConstants
import models.PasswordForm.PasswordFieldType
import models.UserForm
import models.UserForm.Tab
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{Html, HtmlFormat}
import views.html.helper.FieldConstructor
import views.html.forms.{checkbox, hidden, password, passwordrequirements, select, text}

/**
 * The fields of a login user on four tabs (general, permissions, banks, accounts), shared by the
 * pages that create, import and edit users. The caller provides the form around it.
 */
object userform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[Form[UserForm],User,java.util.List[Tenant],Boolean,Boolean,String,Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the user form
   * @param editedUser the user shown, or null for a new user
   * @param tenants the tenants a new user is assigned to; null takes the edited user's tenants
   * @param toBeImported the keys of the new user are imported from an existing installation
   * @param inEditMode an existing user's fields can be changed
   * @param tab the id of the tab shown first, one of the UserForm.Tab labels
   */
  def apply(form: Form[UserForm], editedUser: User, tenants: java.util.List[Tenant], toBeImported: Boolean, inEditMode: Boolean, tab: String)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The user who is signed in is read from the request's username attribute. Because this is
        // a def, the lookup runs again on every call to enabled.
        def operator: User = User.getUser(request.attrs.get(Security.USERNAME))

        // Keys under GeneralMessages go through BankingApiMessages for the locale of messages,
        // while Messages(...) calls use the implicit Play messages.
        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // A user without an id counts as new just like a null one, so an unsaved User object that
        // is passed in still gets editable fields.
        def isNew: Boolean = editedUser == null || editedUser.getId == null

        // For an existing user outside edit mode, this returns false for every field before
        // UserForm.isFieldEnabled is consulted. For example, an existing user with inEditMode
        // false gets a readonly "name" field.
        def enabled(name: String): Boolean = (isNew || inEditMode) && UserForm.isFieldEnabled(name, operator, editedUser, tenants, inEditMode)

        def textField(name: String, label: String, args: (Symbol, Any)*): Html = {
          // The readonly flag comes first, then the label, then the caller's args such as '_class
          // -> "mandatory". Readonly, unlike disabled, still posts the value.
          text(form(name), ((if (enabled(name)) Nil else Seq('readonly -> true)) ++ Seq('_label -> label) ++ args): _*)
        }

        // A disabled box is not posted; the checkbox template then posts a hidden copy.
        def checkboxField(name: String, label: String): Html = {
          // The label goes into '_text and '_label is empty, so the text is shown through '_text
          // instead of as the field label.
          checkbox(form(name), ((if (enabled(name)) Nil else Seq('disabled -> true)) ++ Seq('_label -> "", '_text -> label)): _*)
        }

        def selectField(name: String, options: Seq[(String, String)], label: String): Html = {
          // An enabled select is rendered plainly. A disabled one is followed by a hidden input
          // with the same field name, so the current value is still posted; its id gets "_hidden"
          // appended so the two elements do not share an id (for example "roleId" becomes
          // "roleId_hidden").
          if (enabled(name)) select(form(name), options, '_label -> label)
          else _display_(Seq[Any](select(form(name), options, 'disabled -> true, '_label -> label), hidden(form(name), 'id -> (form(name).name + "_hidden"))))
        }

        def banks: Seq[BankSettings] = {
          // A non-null tenants list wins even when an edited user exists. With no tenants and no
          // user the list is empty, so the banks pane shows "users.nobanks" and the accounts pane
          // stays empty. Being a def, this query runs again at each of its three uses below.
          val forTenants = if (tenants != null) tenants else if (editedUser != null) editedUser.getTenants else new java.util.ArrayList[Tenant]()
          BankSettings.findBanksForTenants(forTenants).toSeq
        }

        def salaryOptions: Seq[(String, String)] = {
          // Each option array is turned into a pair of its second and its first element, in the
          // order that select takes its options.
          PreferenceConstants.SALARY_PERMISSIONS.getSelectableOptions(messages.lang.locale).toSeq.map(o => o(1) -> o(0))
        }

        // "default" follows the account's default permission; it exists only for HTD accounts of
        // users that are not local, see UserForm.validate.
        def permissionOptions(account: Account): Seq[(String, String)] = {
          // A saved user's own flag decides. For a new user the posted localUser value decides,
          // and an absent value counts as "false", which makes the "default" choice appear.
          val local = if (editedUser != null) editedUser.isLocalUser else form("localUser").value.orElse("false") == "true"
          val choices = Seq("true" -> Messages("accounts.permission.allowed"), "false" -> Messages("accounts.permission.denied"))
          // The "default" entry is put in front, so it becomes the first option in the list.
          if (account.isHTDAccount && !local) ("default" -> Messages("accounts.permission.default")) +: choices else choices
        }

        // A null or unknown tab id, such as "xyz", falls back to the general tab, so exactly one
        // pane is always active.
        def activeTab: String = if (Tab.values.exists(_.label == tab)) tab else Tab.GENERAL.label

        def tabHeader(t: Tab, label: String): Html = {
          // Only the label text is escaped; t.label is inserted raw. data-bs-target "#"+label and
          // aria-controls point at the pane div whose id is the same label, and aria-selected
          // prints true or false.
          Html("<li class=\"nav-item\" role=\"presentation\"><button class=\"nav-link" + (if (activeTab == t.label) " active" else "") +
            "\" id=\"" + t.label + "-tab\" data-bs-toggle=\"tab\" data-bs-target=\"#" + t.label + "\" type=\"button\" role=\"tab\" aria-controls=\"" + t.label +
            "\" aria-selected=\"" + (activeTab == t.label) + "\">" + HtmlFormat.escape(label) + "</button></li>")
        }

        // This compares with activeTab just as tabHeader does, so the active header and the
        // visible pane always match.
        def paneClass(t: Tab): String = if (activeTab == t.label) "tab-pane fade show active" else "tab-pane fade"

        // The permission flags stored as banking preferences of the user.
        def permissionFields: Seq[(String, String)] = Seq(
          "banking_allowViewAccountStatements" -> Messages("users.allowViewAccountStatements"),
          "banking_allowDeleteStatements" -> Messages("users.allowDeleteStatements"),
          "banking_allowFetchFiles" -> Messages("users.allowFetchFiles"),
          "banking_allowSendFiles" -> Messages("users.allowSendFiles"),
          "banking_allowFolderFiles" -> Messages("users.allowFolderFiles"),
          "banking_allowVEU" -> Messages("users.allowVEU"),
          "banking_allowNotifications" -> Messages("users.allowNotifications"),
          "banking_allowPaymentRecording" -> Messages("users.allowPaymentRecording"),
          "banking_confirmRecipientPermission" -> Messages("users.confirmRecipientPermission"),
          "banking_allowLockingPayments" -> Messages("users.allowLockingPayments"),
          "banking_allowAWVRecording" -> Messages("users.allowAWVRecording"),
          "banking_allowBanksAndAccounts" -> Messages("users.allowBanksAndAccounts"),
          "banking_allowEditBankSettings" -> Messages("users.allowEditBankSettings"),
          "banking_allowSettings" -> Messages("users.allowSettings"),
          "banking_allowSynchronisation" -> Messages("users.allowSynchronisation"),
          "banking_allowUserCreation" -> Messages("users.allowUserCreation"),
          "banking_allowTenantCreation" -> Messages("users.allowTenantCreation"))

        // Layout: the import notice appears only when toBeImported is set. The role select appears
        // only when branding uses bank admin roles, and the password and confirmation inputs only
        // when "password" is enabled. The toBeImported checkbox appears only for existing users.
        // Bank and account inputs are named with ids in brackets, such as banks[id],
        // subscriberIDs[id] (at most 35 characters), accounts[id] and accountLimits[id], and the
        // posted values are matched back by those names.
        Seq[Any](format.raw("""
"""),_display_(views.html.globalErrors(form.globalErrors)),format.raw("""
"""),_display_(if (toBeImported) {_display_(Seq[Any](format.raw("""<div class="alert alert-info" role="alert">"""),_display_(Messages("users.import.info")),format.raw("""</div>""")))} else null),format.raw("""
<ul class="nav nav-tabs" role="tablist">
    """),_display_(tabHeader(Tab.GENERAL, msg("GeneralMessages.general"))),format.raw("""
    """),_display_(tabHeader(Tab.PERMISSIONS, Messages("users.tabpermissions"))),format.raw("""
    """),_display_(tabHeader(Tab.BANKS, Messages("users.tabbanks"))),format.raw("""
    """),_display_(tabHeader(Tab.ACCOUNTS, Messages("users.tabaccounts"))),format.raw("""
</ul>

<div class="tab-content">
    <div id=""""),_display_(Tab.GENERAL.label),format.raw("""" class=""""),_display_(paneClass(Tab.GENERAL)),format.raw("""" role="tabpanel" aria-labelledby=""""),_display_(Tab.GENERAL.label),format.raw("""-tab">
        """),_display_(textField("name", msg("GeneralMessages.userName"), '_class -> "mandatory", 'autocomplete -> "off")),format.raw("""
        """),_display_(textField("firstName", Messages("users.firstName"))),format.raw("""
        """),_display_(textField("lastName", Messages("users.lastName"))),format.raw("""
        """),_display_(if (Branding.getBranding.useBankAdminRoles) selectField("roleId", UserForm.getSelectableRoles(messages, true), Messages("users.role")) else null),format.raw("""
        """),_display_(if (enabled("password")) {_display_(Seq[Any](format.raw("""
        """),_display_(password(form("password"), PasswordFieldType.NEW_PASSWORD, '_label -> msg("GeneralMessages.password"), '_class -> "mandatory")),format.raw("""
        """),_display_(password(form("confirmPassword"), PasswordFieldType.NEW_PASSWORD, '_label -> Messages("users.confirmPassword"), '_class -> "mandatory")),format.raw("""
        """),_display_(passwordrequirements()),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(textField("licenseCode", Messages("users.license.code"))),format.raw("""
    </div>

    <div id=""""),_display_(Tab.PERMISSIONS.label),format.raw("""" class=""""),_display_(paneClass(Tab.PERMISSIONS)),format.raw("""" role="tabpanel" aria-labelledby=""""),_display_(Tab.PERMISSIONS.label),format.raw("""-tab">
        """),_display_(checkboxField("isAdmin", msg("GeneralMessages.administrator"))),format.raw("""
        """),_display_(if (Branding.getBranding.doTenantsWithBank) checkboxField("isTenantAdmin", Messages("users.isTenantAdmin")) else null),format.raw("""
        """),_display_(checkboxField("localUser", Messages("users.localUser"))),format.raw("""
        """),_display_(if (!isNew) checkboxField("toBeImported", Messages("users.toBeImported")) else null),format.raw("""
        """),_display_(for ((name, label) <- permissionFields) yield {_display_(checkboxField(name, label))}),format.raw("""
        """),_display_(selectField("banking_salaryPermissions", salaryOptions, Messages("users.salaryPermissions"))),format.raw("""
    </div>

    <div id=""""),_display_(Tab.BANKS.label),format.raw("""" class=""""),_display_(paneClass(Tab.BANKS)),format.raw("""" role="tabpanel" aria-labelledby=""""),_display_(Tab.BANKS.label),format.raw("""-tab">
        """),_display_(if (banks.isEmpty) {_display_(Seq[Any](format.raw("""<p>"""),_display_(Messages("users.nobanks")),format.raw("""</p>""")))} else null),format.raw("""
        """),_display_(for (bank <- banks) yield {_display_(Seq[Any](format.raw("""
        <fieldset class="mb-3">
            <legend class="col-form-label fw-bold">"""),_display_(bank.getDisplayName),format.raw("""</legend>
            """),_display_(checkboxField("banks[" + bank.getBankId + "]", Messages("users.bankAccess"))),format.raw("""
            """),_display_(textField("subscriberIDs[" + bank.getBankId + "]", msg("GeneralMessages.userID"), 'maxlength -> 35)),format.raw("""
        </fieldset>
        """)))}),format.raw("""
    </div>

    <div id=""""),_display_(Tab.ACCOUNTS.label),format.raw("""" class=""""),_display_(paneClass(Tab.ACCOUNTS)),format.raw("""" role="tabpanel" aria-labelledby=""""),_display_(Tab.ACCOUNTS.label),format.raw("""-tab">
        """),_display_(for (bank <- banks) yield {_display_(Seq[Any](format.raw("""
        <fieldset class="mb-3">
            <legend class="col-form-label fw-bold">"""),_display_(bank.getDisplayName),format.raw("""</legend>
            """),_display_(for (account <- Account.findAccountsForBank(bank).toSeq) yield {_display_(Seq[Any](format.raw("""
            """),_display_(selectField("accounts[" + account.getId + "]", permissionOptions(account), Account.getDefaultDisplayName(account))),format.raw("""
            """),_display_(textField("accountLimits[" + account.getId + "]", Messages("users.accountLimit"), 'class -> "text-right")),format.raw("""
            """)))}),format.raw("""
        </fieldset>
        """)))}),format.raw("""
    </div>
</div>
"""))
      }
    }
  }

  // Template9 counts the six fields, the request, the messages and the field constructor.
  def render(form:Form[UserForm],editedUser:User,tenants:java.util.List[Tenant],toBeImported:Boolean,inEditMode:Boolean,tab:String,request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editedUser,tenants,toBeImported,inEditMode,tab)(request,messages,fieldConstructor)

  /**
   * This is the same rendering as apply, with the six fields and the three implicit values taken
   * in two separate argument lists.
   */
  def f:((Form[UserForm],User,java.util.List[Tenant],Boolean,Boolean,String) => (Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editedUser,tenants,toBeImported,inEditMode,tab) => (request,messages,fieldConstructor) => apply(form,editedUser,tenants,toBeImported,inEditMode,tab)(request,messages,fieldConstructor)

  /**
   * ref returns this object itself.
   */
  def ref: this.type = this

}
