/*
 * Renders the page for managing the users of one tenant. It has a script include seeded with user
 * data, one detail modal per tenant user linked by back and next buttons, a form with a modal for
 * dropping users, and a form with a modal for adding one. The caller passes the tenant, its users,
 * the id for openuserid and the add form; the request, messages and field constructor come in
 * implicitly. The request identifies the operator, whose admin and tenant-admin rights decide
 * which rows each user modal shows. The add form supplies both the global errors shown in every
 * user modal and the fields of the add modal, while render and f only forward to apply.
 */
package views.html.settings

import views.Utils.addZWNJ
import controllers.Users.isNumberOfUsersExceeded
import models.UserForm.Tab
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo
import models.{TenantsUsersAddForm, TenantUser}
import play.data

import play.i18n
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.helper
import views.html.helper.checkbox
import views.html.forms.select
import views.html.submitbutton

/**
 * Implements Template7 with argument types matching apply's two parameter lists, so the page can
 * be called through that generic interface as well as directly.
 */
object tenantsuserdetailsmodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[vo.Tenant,java.util.List[TenantUser],Integer,data.Form[TenantsUsersAddForm],play.mvc.Http.Request,i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param addForm
   *     the form to add a user
   */
  def apply/*3.2*/(tenant: vo.Tenant, tenantUsers: java.util.List[TenantUser], userId: Integer, addForm: data.Form[TenantsUsersAddForm])(implicit request: play.mvc.Http.Request, messages: i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // The helpers defined inside this block close over apply's arguments and are rebuilt on each
    // call; the fragments after them are appended into one HTML value. An admin operator sees
    // every other tenant of a user. An operator who is tenant admin and manages more than one
    // tenant sees only the other tenants it manages; when both conditions hold, both rows appear.
    // The drop and add forms each carry a CSRF field and pass submit and abort buttons as the
    // modal's second argument, where the user modals pass null.
    _display_ {
      {

/**
 * Looks up the signed-in user from the username stored under Security.USERNAME in the request
 * attributes. Being a def, it repeats the lookup on every reference, and each user modal
 * references it several times: through isCurrentUser and in both other-tenant conditions.
 */
def operator: vo.User = {
  vo.User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
}

/**
 * Compares with equals, so two distinct Integer objects that both hold 42 match by value. A match
 * hides the permission toggle row, so the operator is never offered a toggle on their own entry.
 */
def isCurrentUser(uid: Integer): Boolean = {
  operator.getId.equals(uid)
}

/**
 * Builds the (value, label) pairs for the user select in the add modal from the users that
 * controllers.Tenants.getAddableUsers returns for this tenant. The key is the id as a string, e.g.
 * id 7 gives "7", which becomes the submitted userId; the label is the name passed through
 * addZWNJ. An empty result leaves the select without options.
 */
def /*17.2*/addableUsers/*17.14*/: Seq[(String, String)] = {
  controllers.Tenants.getAddableUsers(tenant).map(u => u.getId.toString -> addZWNJ(u.getName))
}

/**
 * Delegates to isNumberOfUsersExceeded for this tenant. When it is true, the add modal shows a
 * warning built from the limitExceeded and canAddOnlyLocal messages, but the select, checkbox and
 * submit button are rendered either way.
 */
def /*33.2*/onlyLocalUserCanBeAdded/*33.25*/: Boolean = {
  isNumberOfUsersExceeded(tenant)
}


// Emits, in order, the script include, one modal per tenant user, the drop form and the add form.
// The script gets openuserid, admins as the comma-joined ids of all administrators, and one
// username_<id> entry per tenant user. Modal i has id tenant_users_modal_i; with two or more
// users, its back and next buttons target i-1 and i+1 and get the disabled class at the first and
// last index. Managing status reads yes with administrator for admins; for anyone else it reads
// yes or no depending on whether they manage this tenant.
Seq[Any](format.raw/*1.165*/("""

"""),format.raw/*6.1*/("""

"""),format.raw/*15.1*/("""

"""),format.raw/*31.1*/("""

"""),format.raw/*35.1*/("""

"""),_display_(/*37.2*/views/*37.7*/.html.javascript(
  "settings/tenantusers.js",
  "tenantusers_js"
)(
  List(
    "openuserid" -> userId.toString
  )
  ++ List("admins" -> vo.User.getAllAdmins.map(u => u.getId).mkString(","))
  ++ tenantUsers.map(u => "username_" + u.user.getId -> u.user.getName): _*
)),format.raw/*46.2*/("""

"""),_display_(/*48.2*/for((u, i) <- tenantUsers.zipWithIndex) yield /*48.42*/ {_display_(Seq[Any](format.raw/*48.44*/("""
    """),_display_(/*49.6*/views/*49.11*/.html.modal(Messages("tenants.users", tenant.getName), 'id -> ("tenant_users_modal_" + i))/*49.66*/ {_display_(Seq[Any](format.raw/*49.68*/("""
        """),_display_(/*50.10*/views/*50.15*/.html.globalErrors(addForm.globalErrors())),format.raw/*50.57*/("""

        """),_display_(/*52.10*/if(tenantUsers.size > 1)/*52.34*/ {_display_(Seq[Any](format.raw/*52.36*/("""
            """),format.raw/*53.13*/("""<div class="text-right">
                <div class="btn-group">
                    <button type="button" class="btn btn-outline-secondary """),_display_(/*55.76*/if(i == 0)/*55.86*/ {_display_(Seq[Any](format.raw/*55.88*/("""disabled""")))}),format.raw/*55.106*/(""""
                    data-bs-toggle="modal" data-bs-target="#tenant_users_modal_"""),_display_(/*56.85*/(i - 1)),format.raw/*56.92*/("""">
                        <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(/*57.72*/BankingApiMessages/*57.90*/.getString(messages.lang.locale, "GeneralMessages.back")),format.raw/*57.146*/("""
                    """),format.raw/*58.21*/("""</button>
                    <button type="button" class="btn btn-outline-secondary """),_display_(/*59.76*/if(i == tenantUsers.size() - 1)/*59.107*/ {_display_(Seq[Any](format.raw/*59.109*/("""disabled""")))}),format.raw/*59.127*/(""""
                    data-bs-toggle="modal" data-bs-target="#tenant_users_modal_"""),_display_(/*60.81*/(i + 1)),format.raw/*60.88*/("""">
                        """),_display_(/*61.26*/BankingApiMessages/*61.44*/.getString(messages.lang.locale, "GeneralMessages.next")),format.raw/*61.100*/(""" """),format.raw/*61.101*/("""&nbsp;
                        <span class="fa fa-chevron-right"></span>
                    </button>
                </div>
            </div>
        """)))}),format.raw/*66.10*/("""

        """),format.raw/*68.9*/("""<table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*71.26*/BankingApiMessages/*71.44*/.getString(messages.lang.locale, "GeneralMessages.user")),format.raw/*71.100*/("""</td>
                    <td>"""),_display_(/*72.26*/u/*72.27*/.user.getName),format.raw/*72.40*/("""</td>
                </tr>
                <tr>
                    <td></td>
                    <td>
                        <a href=""""),_display_(/*77.35*/controllers/*77.46*/.routes.Users.edit(u.user.getId, Tab.GENERAL.label)),format.raw/*77.100*/("""" id="edit_user_button" class="btn btn-secondary">
                            <span class="fa fa-user-pen bl-button-icon"></span>"""),_display_(/*78.80*/BankingApiMessages/*78.98*/.getString(messages.lang.locale, "GeneralMessages.edit")),format.raw/*78.154*/("""
                        """),format.raw/*79.25*/("""</a>
                    </td>
                </tr>
                <tr>
                    <td>"""),_display_(/*83.26*/Messages("tenants.users.managingUser")),format.raw/*83.64*/("""</td>
                    <td>"""),_display_(/*84.26*/if(u.user.isAdmin)/*84.44*/ {_display_(Seq[Any](format.raw/*84.46*/("""
                        """),_display_(/*85.26*/BankingApiMessages/*85.44*/.getString(messages.lang.locale, "GeneralMessages.yes")),format.raw/*85.99*/("""
                        """),format.raw/*86.25*/("""("""),_display_(/*86.27*/BankingApiMessages/*86.45*/.getString(messages.lang.locale, "GeneralMessages.administrator")),format.raw/*86.110*/(""")
                    """)))}else/*87.25*/{_display_(Seq[Any](format.raw/*87.26*/("""
                        """),_display_(/*88.26*/if(u.user.getManagedTenants.contains(tenant))/*88.71*/ {_display_(Seq[Any](format.raw/*88.73*/("""
                            """),_display_(/*89.30*/BankingApiMessages/*89.48*/.getString(messages.lang.locale, "GeneralMessages.yes")),format.raw/*89.103*/("""
                        """)))}/*90.27*/else/*90.31*/{_display_(Seq[Any](format.raw/*90.32*/("""
                            """),_display_(/*91.30*/BankingApiMessages/*91.48*/.getString(messages.lang.locale, "GeneralMessages.no")),format.raw/*91.103*/("""
                        """)))}),format.raw/*92.26*/("""
                    """)))}),format.raw/*93.22*/("""</td>
                </tr>
                """),_display_(/*95.18*/if(!u.user.isAdmin && !isCurrentUser(u.user.getId))/*95.69*/ {_display_(Seq[Any](format.raw/*95.71*/("""
                    """),format.raw/*96.21*/("""<tr>
                        <td></td>
                        <td>
                            <a href=""""),_display_(/*99.39*/controllers/*99.50*/.routes.Tenants.toggleTenantUserPermissionModal(u.user.getId, tenant.getId)),format.raw/*99.126*/("""" id="tenant_users_togglepermission_button" class="btn btn-secondary">
                            """),_display_(/*100.30*/if(u.user.getManagedTenants.contains(tenant))/*100.75*/ {_display_(Seq[Any](format.raw/*100.77*/("""
                                """),format.raw/*101.33*/("""<span class="fa fa-minus bl-button-icon"></span>
                                """),_display_(/*102.34*/Messages("tenants.users.droppermissionButton")),format.raw/*102.80*/("""
                            """)))}/*103.31*/else/*103.35*/{_display_(Seq[Any](format.raw/*103.36*/("""
                                """),format.raw/*104.33*/("""<span class="fa fa-check bl-button-icon"></span>
                                """),_display_(/*105.34*/Messages("tenants.users.addpermissionButton")),format.raw/*105.80*/("""
                            """)))}),format.raw/*106.30*/("""
                            """),format.raw/*107.29*/("""</a>
                        </td>
                    </tr>
                """)))}),format.raw/*110.18*/("""
                """),_display_(/*111.18*/if(u.user.getTenants.size() > 1 && operator.isAdmin)/*111.71*/ {_display_(Seq[Any](format.raw/*111.73*/("""
                    """),format.raw/*112.21*/("""<tr>
                        <td>"""),_display_(/*113.30*/Messages("tenants.users.othertenants")),format.raw/*113.68*/("""</td>
                        <td>
                        """),_display_(/*115.26*/u/*115.27*/.user.getTenants.map/*115.48*/ { t =>_display_(Seq[Any](format.raw/*115.55*/("""
                            """),_display_(/*116.30*/if(!t.equals(tenant))/*116.45*/ {_display_(Seq[Any](format.raw/*116.47*/("""
                                """),format.raw/*117.33*/("""<p>"""),_display_(/*117.37*/t/*117.38*/.getName),format.raw/*117.46*/("""</p>
                            """)))}),format.raw/*118.30*/("""
                        """)))}),format.raw/*119.26*/("""
                        """),format.raw/*120.25*/("""</td>
                    </tr>
                """)))}),format.raw/*122.18*/("""
                """),_display_(/*123.18*/if(u.user.getTenants.size() > 1 && operator.isTenantAdmin && operator.getManagedTenants.size() > 1)/*123.117*/ {_display_(Seq[Any](format.raw/*123.119*/("""
                    """),format.raw/*124.21*/("""<tr>
                        <td>"""),_display_(/*125.30*/Messages("tenants.users.othertenants")),format.raw/*125.68*/("""</td>
                        <td>
                        """),_display_(/*127.26*/u/*127.27*/.user.getTenants.map/*127.48*/ { t =>_display_(Seq[Any](format.raw/*127.55*/("""
                            """),_display_(/*128.30*/if(!t.equals(tenant) && operator.getManagedTenants.contains(t))/*128.87*/ {_display_(Seq[Any](format.raw/*128.89*/("""
                                """),format.raw/*129.33*/("""<p>"""),_display_(/*129.37*/t/*129.38*/.getName),format.raw/*129.46*/("""</p>
                            """)))}),format.raw/*130.30*/("""
                        """)))}),format.raw/*131.26*/("""
                        """),format.raw/*132.25*/("""</td>
                    </tr>
                """)))}),format.raw/*134.18*/("""
                """),format.raw/*135.17*/("""
                """),_display_(/*137.18*/if(!u.banks.isEmpty)/*137.38*/ {_display_(Seq[Any](format.raw/*137.40*/("""
                    """),format.raw/*138.21*/("""<tr>
                        <td>"""),_display_(/*139.30*/BankingApiMessages/*139.48*/.getString(messages.lang.locale, "GeneralMessages.bankConnections")),format.raw/*139.116*/("""</td>
                        <td>
                        """),_display_(/*141.26*/u/*141.27*/.banks.map/*141.37*/ { b =>_display_(Seq[Any](format.raw/*141.44*/("""
                            """),format.raw/*142.29*/("""<p>"""),_display_(/*142.33*/views/*142.38*/.html.bankiconandname(b)),format.raw/*142.62*/("""</p>
                        """)))}),format.raw/*143.26*/("""
                        """),format.raw/*144.25*/("""</td>
                    </tr>
                """)))}),format.raw/*146.18*/("""
            """),format.raw/*147.13*/("""</tbody>
        </table>
    """)))}(null)),format.raw/*149.6*/("""
""")))}),format.raw/*150.2*/("""

"""),_display_(helper.form(action = controllers.routes.Tenants.dropUser(tenant.getId), 'id -> "tenant_users_delete_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(views.html.modal("tenants.users.delete", 'id -> "tenant_users_delete_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="tenant_users_delete_info" data-template=""""),_display_(Messages("tenants.users.delete.info")),format.raw("""" data-template-multi=""""),_display_(Messages("tenants.users.delete.info.multi")),format.raw(""""></p>
        <p id="tenant_users_delete_info_hint" data-template=""""),_display_(Messages("tenants.users.delete.info.hint")),format.raw("""" data-template-multi=""""),_display_(Messages("tenants.users.delete.info.hint.multi")),format.raw(""""></p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("drop_users_submit", Messages("tenants.users.delete"), '_class -> "btn btn-danger", 'icon -> "fa-user-minus")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(/*152.2*/helper/*152.8*/.form(action = controllers.routes.Tenants.addUser(tenant.getId), 'id -> "tenant_users_add_form")/*152.103*/ {_display_(Seq[Any](format.raw/*152.105*/("""
    """),_display_(/*153.6*/helper/*153.12*/.CSRF.formField),format.raw/*153.27*/("""
    """),_display_(/*154.6*/views/*154.11*/.html.modal("users.new", 'id -> "tenant_users_add_modal")/*154.68*/ {_display_(Seq[Any](format.raw/*154.70*/("""
        """),_display_(/*155.10*/if(onlyLocalUserCanBeAdded)/*155.37*/ {_display_(Seq[Any](format.raw/*155.39*/("""
            """),format.raw/*156.13*/("""<div class="alert alert-warning">
                """),_display_(/*157.18*/Messages("tenants.users.add.limitExceeded")),format.raw/*157.61*/("""
                """),_display_(/*158.18*/Messages("tenants.users.add.canAddOnlyLocal")),format.raw/*158.63*/("""
            """),format.raw/*159.13*/("""</div>
        """)))}),format.raw/*160.10*/("""
        """),format.raw/*161.9*/("""<p>"""),_display_(/*161.13*/Messages("tenants.users.add.info")),format.raw/*161.47*/("""</p>
        """),_display_(/*163.10*/select(
                field = addForm("userId"),
                options = addableUsers,
                '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")
            )),format.raw/*167.14*/("""
        """),_display_(/*169.10*/checkbox(
                field = addForm("isManagingUser"),
                '_text -> "tenants.users.managingUser",
                '_label -> ""
            )),format.raw/*173.14*/("""
    """)))}/*174.6*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*176.6*/submitbutton("add_users_submit", Messages("users.new"), 'icon -> "fa-user-plus")),format.raw/*176.85*/("""
        """),format.raw/*177.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*177.82*/Messages("general.abort")),format.raw/*177.106*/("""</button>
    """)))}),format.raw/*178.6*/("""
""")))}),format.raw/*179.2*/("""
"""))
      }
    }
  }

  // Takes both of apply's parameter lists flat, in the order Template7 declares them, and forwards
  // them unchanged.
  def render(tenant:vo.Tenant,tenantUsers:java.util.List[TenantUser],userId:Integer,addForm:data.Form[TenantsUsersAddForm],request:play.mvc.Http.Request,messages:i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(tenant,tenantUsers,userId,addForm)(request,messages,fieldConstructor)

  // Curried form of apply: the outer function takes the four explicit arguments and returns a
  // function of request, messages and field constructor. This lets a caller fix the page data
  // before the implicit context is available.
  def f:((vo.Tenant,java.util.List[TenantUser],Integer,data.Form[TenantsUsersAddForm]) => (play.mvc.Http.Request,i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (tenant,tenantUsers,userId,addForm) => (request,messages,fieldConstructor) => apply(tenant,tenantUsers,userId,addForm)(request,messages,fieldConstructor)

  // Returns this object typed as its own singleton type.
  def ref: this.type = this

}
