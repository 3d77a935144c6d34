/*
 * Builds the edit page of a single tenant as HTML from the forms, sorting state and user list the
 * caller passes in. apply first defines local helpers that read the logged-in user, the branding
 * and the database on demand. It then hands the page body to main: breadcrumbs, the dialogs, an
 * action bar whose buttons open those dialogs by id, an error banner, the bank-mode edit card and
 * finally the users table. The branding flag doTenantsWithBank decides which dialogs, buttons and
 * fields appear, and it also changes what the bank-access column shows and whether that column
 * sorts. The only value kept within one rendering is the tenant, loaded once; render and f just
 * forward to apply.
 */
package views.html.settings

import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.{Preference, Tenant, User, Yubikey}
import de.businesslogics.banking.preferences.PreferenceConstants
import models.{TenantForm, TenantUser, TenantsUsersAddForm}
import models.PasswordForm.PasswordFieldType
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import views.{Menu, Utils}
import views.html._
import views.html.forms.{checkbox, free, number, password, select, text}
import views.html.helper.{CSRF, FieldConstructor}

/**
 * The page of one tenant: its data, its users with paging and sorting, and the dialogs to change
 * the tenant, to add, remove and create users. Where tenants have their own bank (branding), the
 * tenant's bank connection and the users of its fetch schedules are edited on the page itself;
 * otherwise the tenant's name and user limit are changed in a dialog. Both post to Tenants.save.
 */
object tenantform extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template11[Form[TenantForm],SortingHandler,java.util.List[TenantUser],Seq[(String, String)],Boolean,Boolean,Integer,Integer,Form[TenantsUsersAddForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the tenant form
   * @param sorting the sorting of the users table
   * @param users the users of the current page
   * @param selectableUsers the bank users that can run the tenant's fetch schedules
   * @param showUserModal the new-user dialog opens with the page (after errors in it)
   * @param showModifyTenantModal the dialog to change the tenant opens with the page
   * @param tenantId the tenant
   * @param userId the user whose details dialog opens with the page, -1 for none
   * @param addForm the form of the dialog that adds existing users
   */
  def apply/*1.2*/(form: Form[TenantForm], sorting: SortingHandler, users: java.util.List[TenantUser], selectableUsers: Seq[(String, String)],
                    showUserModal: Boolean, showModifyTenantModal: Boolean, tenantId: Integer, userId: Integer,
                    addForm: Form[TenantsUsersAddForm])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Everything inside is turned into one HtmlFormat.Appendable; parts that evaluate to null,
    // such as the else branches below, add nothing to the output.
    _display_ {
      {
        // Field constructor for fields laid out on the page itself; helpers such as text, number
        // and select find it implicitly, so bankFields uses this layout.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // The dialog layout; it is not implicit, so it only applies where it is passed on
        // explicitly, as to tenantsuserdetailsmodal, or rebound as an implicit, as in
        // newUserFields.
        def modalField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // A def, so every use fetches the user again by the username stored under
        // Security.USERNAME in the request attributes; canDeleteTenant and the upper bound in
        // bankFields depend on it.
        def user: User = User.getUser(request.attrs.get(Security.USERNAME))

        // Texts under GeneralMessages.* come from BankingApiMessages in the request language's
        // locale, while the other keys go through Play's Messages.
        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Lazy, so the database is asked at most once per rendering; the result is null when no
        // tenant has the id, and the tenant-dependent parts below check for that.
        lazy val tenant: Tenant = Tenant.findById(tenantId)

        // A found tenant shows its name; without one the page title and breadcrumb show the bare
        // id, e.g. "42" for tenantId 42.
        def tenantName: String = if (tenant != null) tenant.getName else String.valueOf(tenantId)

        // Read from the branding on each call; true gives the in-page bank card and the new-user
        // dialog, false the dialog to change the tenant and its edit button.
        def withBank: Boolean = Branding.getBranding.doTenantsWithBank

        // Both an admin and a true ALLOW_TENANT_CREATION preference for that user are needed; the
        // && stops before the preference store is opened for non-admins.
        def canDeleteTenant: Boolean = user.isAdmin && new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION)

        // The name opens the user's details dialog, which tenantsuserdetailsmodal renders per
        // list position.
        def nameLink(u: TenantUser, i: Int): Html = {
          // The user name is escaped by hand because Html takes the string as it is; the index
          // keeps href and target in step, e.g. the fourth row (i = 3) opens
          // #tenant_users_modal_3.
          Html("<a href=\"#tenant_users_modal_" + i + "\" data-bs-toggle=\"modal\" data-bs-target=\"#tenant_users_modal_" + i + "\">" +
            HtmlFormat.escape(u.user.getName).body + "</a>")
        }

        // An empty Html rather than null, so a false flag leaves the cell blank.
        def check(flag: Boolean): Html = if (flag) Html("<span class=\"fa fa-check\" aria-hidden=\"true\"></span>") else Html("")

        // Lists the user's tenants except the one shown, compared by id, joined with ", " in the
        // order getTenants returns them; for a user in tenants A (1), B (2) and C (3) the page of
        // tenant 2 shows "A, C", and a user of this tenant only gets an empty cell.
        def otherTenants(u: TenantUser): String = u.user.getTenants.toSeq.filter(t => t.getId != tenantId).map(_.getName).mkString(", ")

        // A single blank entry first allows choosing no user; entries with an empty key are
        // dropped so there is only one. For ("", "-"), ("7", "u7") the result is ("", ""), ("7",
        // "u7").
        def userOptions: Seq[(String, String)] = ("" -> "") +: selectableUsers.filter(_._1.nonEmpty)

        // Fields of a tenant with its own bank; the bank values belong to the tenant's bank
        // settings ("bank.*").
        def bankFields: Html = {
          // The user limit only appears when the branding shows it, else the null branch renders
          // nothing; its upper bound is TenantForm.maxUserCount for the current user, and the
          // placeholder reads as unlimited while the field is empty. Both fetch-user selects share
          // userOptions.
          _display_(Seq[Any](format.raw("""
                    """),_display_(text(form("name"), 'maxlength -> 255, '_label -> msg("GeneralMessages.name"), '_class -> "mandatory")),format.raw("""
                    """),_display_(if (Branding.getBranding.showTenantMaxUserCount) number(form("maxUserCount"), 'min -> 0, 'max -> TenantForm.maxUserCount(user), '_label -> Messages("tenants.maxUserCount"), 'placeholder -> msg("GeneralMessages.unlimited")) else null),format.raw("""
                    """),_display_(text(form("bank.displayName"), '_label -> msg("GeneralMessages.bankName"), '_class -> "mandatory")),format.raw("""
                    """),_display_(text(form("bank.url"), '_label -> msg("GeneralMessages.url"), '_class -> "mandatory")),format.raw("""
                    """),_display_(text(form("bank.hostId"), '_label -> msg("GeneralMessages.hostID"), '_class -> "mandatory")),format.raw("""
                    """),_display_(text(form("bank.customerId"), 'maxlength -> 35, '_label -> msg("GeneralMessages.customerID"), '_class -> "mandatory")),format.raw("""
                    """),_display_(text(form("bank.protocolVersion"), '_label -> msg("GeneralMessages.protocolVersion"))),format.raw("""
                    """),_display_(text(form("bank.expectedDigestE002"), '_label -> Messages("bankdetails.hash.encryption"))),format.raw("""
                    """),_display_(text(form("bank.expectedDigestX002"), '_label -> Messages("bankdetails.hash.authentication"))),format.raw("""
                    """),_display_(select(form("statementBankUserId"), userOptions, '_label -> Messages("tenants.statementFetchUser"))),format.raw("""
                    """),_display_(select(form("adviceBankUserId"), userOptions, '_label -> Messages("tenants.adviceFetchUser"))),format.raw("""
""")))
        }

        // The fields of the first user of a tenant with its own bank, in a dialog, so they get the
        // dialog's field constructor.
        def newUserFields: Html = {
          // Shadows the page-level implicit, so every field helper in this block is laid out for
          // the dialog.
          implicit def implicitField: FieldConstructor = modalField
          // The form's global errors go into this dialog; the card below leaves them out when
          // showUserModal is set, so they are shown only once.
          _display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(form.globalErrors)),format.raw("""
            """),_display_(text(form("newUserName"), '_label -> msg("GeneralMessages.userName"), '_class -> "mandatory")),format.raw("""
            """),_display_(password(form("newUserPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> "newUserPassword", '_label -> msg("GeneralMessages.password"), '_class -> "mandatory")),format.raw("""
            """),_display_(password(form("newUserConfirmPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> "newUserConfirmPassword", '_label -> Messages("users.confirmPassword"), '_class -> "mandatory")),format.raw("""
            """),_display_(text(form("newUserUserId"), 'maxlength -> 35, '_label -> msg("GeneralMessages.userID"))),format.raw("""
            """),_display_(checkbox(form("newUserIsManagingUser"), '_label -> "", '_text -> "tenants.users.managingUser")),format.raw("""
            """),_display_(checkbox(form("newUserIsLocalUser"), '_label -> "", '_text -> "users.localUser")),format.raw("""
""")))
        }

        // The page body. Dialogs come first; the action bar buttons open them by the ids they
        // name, so those ids must match what tenantdetailsmodal, tenantsuserdetailsmodal and modal
        // render. In bank mode both the new-user form and the tenant card post the same form to
        // Tenants.save(tenantId). The red banner stays off while the new-user dialog shows the
        // errors. In the table the numbers are sort column keys, not positions: key 3 first sorts
        // descending, key 1 is unsortable in bank mode, and each row's cells use the same keys as
        // the headers.
        Seq[Any](format.raw("""
"""),_display_(main(tenantName, Messages("tenants.edit.lead"), Menu.Tenants, "settings/tenant-users") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("tenants.title" -> List('link -> routes.Tenants.index()), tenantName -> null)),format.raw("""

    """),_display_(if (!withBank) tenantdetailsmodal(form, tenantId, showModifyTenantModal) else null),format.raw("""

    """),_display_(if (tenant != null) tenantsuserdetailsmodal(tenant, users, userId, addForm)(request, messages, modalField) else null),format.raw("""

    """),_display_(if (withBank) {_display_(helper.form(routes.Tenants.save(tenantId), 'id -> "tenant_new_user_form", 'autocomplete -> "off") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        """),_display_(modal("users.new", 'id -> "tenant_new_user_modal", Symbol("data-show") -> showUserModal, Symbol("data-has-error") -> showUserModal) {_display_(Seq[Any](format.raw("""
            """),_display_(newUserFields),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("tenant_new_user_submit", Messages("users.new"), 'icon -> "fa-user-plus")),format.raw("""
            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))})} else null),format.raw("""

    """),_display_(navbar('id -> "tenant_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if (!withBank) navbarbutton(msg("GeneralMessages.edit"), "fa fa-paste", 'id -> "modify_tenant_button", 'modal -> "modify_tenant_modal") else null),format.raw("""
        """),_display_(navbarbutton(Messages("tenants.users.add"), "fa fa-user-plus", 'id -> "add_users_button", 'modal -> "tenant_users_add_modal")),format.raw("""
        """),_display_(if (withBank) navbarbutton(Messages("users.new"), "fa fa-user", 'id -> "new_user_button", 'modal -> "tenant_new_user_modal") else null),format.raw("""
        """),_display_(navbarbutton(Messages("tenants.users.delete"), "fa fa-user-minus", 'id -> "drop_users_button", 'modal -> "tenant_users_delete_modal", 'class -> "btn-danger bl-selection-action")),format.raw("""
        """),_display_(if (canDeleteTenant) navbarbutton(Messages("tenants.delete.title"), "fa fa-remove", 'id -> "delete_tenant_button", 'class -> "btn-danger", 'link -> routes.Tenants.prepareDeleteTenantDetails(tenantId)) else null),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("tenants.switchToUserAdministration"), "fa fa-users", 'id -> "user_administration_button", 'link -> routes.Tenants.switchToUserAdministration(tenantId))),format.raw("""
        """),_display_(navbarbutton(Messages("tenantsettings"), "fa fa-gear", 'id -> "tenant_settings_button", 'link -> routes.Preferences.showAdminPreferences(tenantId))),format.raw("""
    """)))}),format.raw("""

    """),_display_(if (form.hasErrors && !showUserModal) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else null),format.raw("""

    """),_display_(if (withBank) {_display_(helper.form(routes.Tenants.save(tenantId), 'id -> "tenant_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            <div class="card mb-3">
                """),_display_(cardheaderinfo(Messages("tenants.edit"), Messages("tenants.edit.lead"))),format.raw("""
                <div class="card-body">
                    """),_display_(if (!showUserModal) globalErrors(form.globalErrors) else null),format.raw("""
                    """),_display_(forms.mandatoryDescription()),format.raw("""
                    """),_display_(bankFields),format.raw("""
                </div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("tenant_submit", Messages("general.submit"))),format.raw("""
                    <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Tenants.index()),format.raw("""">"""),_display_(Messages("general.abort")),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
    """)))})} else null),format.raw("""

    <div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.Tenants.editTenantWithPage(tenantId, sorting.getPageNumber, sorting.getPageSize), users.size, Symbol("header") -> Html("<h5 class=\"card-title\">" + HtmlFormat.escape(Messages("tenants.users", tenantName)).body + "</h5>"), Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> Messages("general.pagingSuffix", sorting.getTotalCount))("tenant_users_table", routes.Tenants.editTenantSort(tenantId, sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
        0 -> Seq('_label -> msg("GeneralMessages.name")),
        8 -> Seq('_label -> Branding.getBranding.getRealUserNameLabelKey, 'class -> "d-none d-md-table-cell", '_noSort -> true),
        1 -> Seq('_label -> msg("GeneralMessages.bankAccess"), '_noSort -> withBank),
        5 -> Seq('_label -> "yubikeys", '_noSort -> true),
        6 -> Seq('_label -> msg("GeneralMessages.userID"), '_noSort -> true),
        3 -> Seq('_label -> "users.lastlogin", '_sortAscending -> false, 'class -> "d-none d-sm-table-cell"),
        4 -> Seq('_label -> "users.passworderrors.title", 'class -> "d-none d-sm-table-cell"),
        7 -> Seq('_label -> "tenants.users.managingUser", '_noSort -> true),
        2 -> Seq('_label -> "tenants.users.othertenants", '_noSort -> true)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for ((u, i) <- users.toSeq.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("tenant_users_table", u.user.getId, null, true, sorting = sorting)(
                0 -> Seq('_label -> nameLink(u, i)),
                8 -> Seq('_label -> u.user.getRealName(false), 'class -> "d-none d-md-table-cell"),
                1 -> Seq('_label -> (if (withBank) (if (u.bankUser != null) check(true) else "") else u.banks.toSeq.map(_.getDisplayName).mkString(", "))),
                5 -> Seq('_label -> check(Yubikey.hasKeyOfType(u.user, Yubikey.SecurityType.WEBAUTHN))),
                6 -> Seq('_label -> (if (u.bankUser != null && u.bankUser.getDefaultUser != null) u.bankUser.getDefaultUser else "")),
                3 -> Seq('_label -> (if (u.user.getLastLogin != null) dateTime(u.user.getLastLogin) else ""), 'class -> "d-none d-sm-table-cell"),
                4 -> Seq('_label -> u.user.getErrorCounter.toString, 'class -> "d-none d-sm-table-cell"),
                7 -> Seq('_label -> check(u.isManagingUser)),
                2 -> Seq('_label -> otherTenants(u))
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Takes request and messages as plain arguments so Java callers can render the page.
   */
  def render(form:Form[TenantForm],sorting:SortingHandler,users:java.util.List[TenantUser],selectableUsers:Seq[(String, String)],showUserModal:Boolean,showModifyTenantModal:Boolean,tenantId:Integer,userId:Integer,addForm:Form[TenantsUsersAddForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,sorting,users,selectableUsers,showUserModal,showModifyTenantModal,tenantId,userId,addForm)(request,messages)

  /**
   * The nine page arguments, then the request and messages, as a curried function that calls
   * apply.
   */
  def f:((Form[TenantForm],SortingHandler,java.util.List[TenantUser],Seq[(String, String)],Boolean,Boolean,Integer,Integer,Form[TenantsUsersAddForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,sorting,users,selectableUsers,showUserModal,showModifyTenantModal,tenantId,userId,addForm) => (request,messages) => apply(form,sorting,users,selectableUsers,showUserModal,showModifyTenantModal,tenantId,userId,addForm)(request,messages)

  /**
   * The template object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
