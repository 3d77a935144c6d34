/*
 * Renders a Bootstrap modal holding a form that creates a value group or edits an existing one,
 * switching route, ids and title on isNew. apply first sets up local helpers: the logged-in user,
 * the folders and accounts to list, the ids already selected in the bound form, and small string
 * builders for attributes. The markup then emits the form with its CSRF token, an edit-only group
 * picker, a tenant select, a name field, two accordions of folder and account checkboxes, and
 * hidden accounts and folders fields. render and f only forward to apply, so every caller ends up
 * in the same body.
 */
package views.html

import controllers.BalanceLists
import controllers.util.GeneralUtils
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo._
import views.Utils
import models.{NewValueGroupForm, DeleteBalancelistGroupForm}
import models.payments.PaymentUtils
import play.data.Form
import play.mvc.Http.Request
import helper._
import play.i18n
import java.lang.Boolean
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import _root_.play.twirl.api.TwirlFeatureImports._
import views.html.forms.{free, hidden, text, tenantSelect}

/**
 * Template6 fixes six inputs: the four explicit arguments of apply plus the implicit request and
 * messages, which render and f take as ordinary parameters.
 */
object groupmodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[CmValueGroup,Boolean,Boolean,Form[NewValueGroupForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*@(group: CmValueGroup, valueBalances: Boolean, isNew: Boolean, editGroupForm: Form[NewValueGroupForm])(implicit request: Request, messages: Messages)*/
  def apply/*1.2*/(group: CmValueGroup, valueBalances: Boolean, isNew: Boolean, editGroupForm: Form[NewValueGroupForm])(implicit request: Request, messages: i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the Seq below into one HtmlFormat value; strings passed through it are
    // HTML-escaped, while format.raw pieces go out unchanged.
    _display_ {

/**
 * Being implicit, this constructor is picked up by every helper below that renders a form field
 * (input, text, hidden and the rest) without being passed by hand.
 */
implicit def /*19.2*/implicitFieldConstructor = {{ Utils.getFormFieldConstructor(true) }};
/**
 * A def, not a val, so User.getUser runs again on each use: once per folder list, account list and
 * group option lookup that mentions user.
 */
def /*548.2*/user/*548.6*/ = {{ User.getUser(request.attrs().get(play.mvc.Security.USERNAME)) }};
def /*552.2*/tenant/*552.8*/: Tenant = {{
	// The null check lets the template render without a group; callers then get null rather than
	// an exception.
	if (group != null)
		return group.getTenant()
	else
		return null
}};
/**
 * Also a def, so getFolders is called twice per render: once for the isEmpty test that hides the
 * whole folder accordion and once for the loop.
 */
def /*558.2*/foldersForTenant/*558.18*/ = {{ BalanceLists.getFolders(user, null) }};
/**
 * The account accordion has no emptiness check, so with an empty list it still renders, just with
 * no checkboxes.
 */
def /*560.2*/accountsForTenant/*560.19*/ = {{ BalanceLists.getAccounts(user, null) }};
/**
 * Fixed to true, so the folder accordion always opens: the button gets no "collapsed" class,
 * aria-expanded is "true" and the panel gets "show".
 */
def /*562.2*/selectedFoldersAccordionExpanded/*562.34*/ = {{ true }};
/**
 * Same as the folder flag, for the accounts accordion.
 */
def /*564.2*/selectedAccountsAccordionExpanded/*564.35*/ = {{ true }};
/**
 * Produces a bare attribute for a div or option, e.g. tenant id "42" gives tenant=42, while an
 * empty id gives "" so no attribute appears.
 */
def /*566.2*/tenantTag/*566.10*/(tenant: String) = {{ if (!tenant.isEmpty) "tenant=" + tenant else "" }};
/**
 * Re-evaluated for every account row, because each row calls contains on it to decide whether its
 * checkbox is checked.
 */
def /*568.2*/selectedAccounts/*568.18*/ = {{
	// Reads the raw value the form holds for "accounts", so after a failed submit the boxes
	// reflect what was posted, not what is stored for the group.
	GeneralUtils.getSelectionIds(Utils.fieldValue(editGroupForm, "accounts"))
}};
/**
 * Same as selectedAccounts, for the "folders" field, and evaluated once per folder row.
 */
def /*572.2*/selectedFolders/*572.17*/ = {{
	GeneralUtils.getSelectionIds(Utils.fieldValue(editGroupForm, "folders"))
}};
/**
 * Feeds the originalvalue attribute of the hidden accounts field, next to the field's current
 * value.
 */
def /*577.2*/groupAccounts/*577.15*/ = {{
	// A new group has nothing stored, and a null group is treated the same, so both give "".
	if(isNew) "" else if(group != null) NewValueGroupForm.getAccountIds(group) else ""
}};
/**
 * Counterpart of groupAccounts for folders, used in the hidden folders field.
 */
def /*581.2*/groupFolders/*581.14*/ = {{
	if(isNew) "" else if(group != null) NewValueGroupForm.getFolderIds(group) else ""
}};
/**
 * Both routes take valueBalances, so the flag travels with the submit whichever action is chosen.
 */
def formRoute = {{
	if(isNew) routes.BalanceLists.newGroup(valueBalances) else routes.BalanceLists.editGroup(valueBalances)
}};
/**
 * formId, modalId and submitButtonId all switch on isNew. Renaming one changes the DOM id the
 * form, modal or submit button is found by.
 */
def formId = {{ if(isNew) "newgroupform" else "editgroupform" }};
/**
 * The create title is looked up through BankingApiMessages in the locale of the implicit messages.
 */
def modalTitle = {{
	if(isNew) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewGroup") else "balancelists.groups.edit.title"
}};
/**
 * Passed to submitbutton in the modal's second block.
 */
def submitButtonId = {{ if(isNew) "balancelists_new_group_submit" else "balancelists_edit_group_submit" }};
def modalId = {{ if(isNew) "newgroup-modal" else "editgroup-modal" }};
def hiddenArg = {{ if(!isNew) 'hidden -> true else '_a -> false }};
/**
 * Gives Bootstrap's "is-invalid" class only when the named field has errors, e.g. an error on
 * groupId turns the select's class into "form-control form-select is-invalid".
 */
def invalidClass(fieldHtmlId: String) = {{ if(editGroupForm(fieldHtmlId).hasErrors) "is-invalid" else "" }};
/**
 * For each group option, the field value (or "" when absent) is compared with the option key; with
 * value "7" only the option keyed "7" is marked selected.
 */
def selectedAttr(flag: Boolean) = {{ if(flag) "selected" else "" }};
// The leading format.raw pieces emit only whitespace. The markup proper starts at the form call:
// the CSRF field must sit inside the form to be posted with it. The modal receives two blocks, the
// body and then the submit and abort buttons. The group select appears only when editing, and the
// tenant select is disabled unless the group is new. The checkboxes carry ids but no name
// attribute, so the browser posts nothing for them directly; the hidden accounts and folders
// fields after the accordions are the form's fields for the selection.
Seq[Any](format.raw/*1.156*/("""
"""),format.raw/*4.1*/("""

"""),format.raw/*17.4*/("""

"""),format.raw/*409.2*/("""

"""),format.raw/*517.2*/("""

"""),format.raw/*524.2*/("""

"""),format.raw/*531.2*/("""

"""),format.raw/*546.2*/("""

"""),format.raw/*550.2*/("""

"""),format.raw/*554.2*/("""

"""),format.raw/*575.2*/("""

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

"""),_display_(/*584.2*/form(formRoute, 'id -> formId)/*584.33*/ {_display_(Seq[Any](format.raw/*584.35*/("""
    """),_display_(/*585.6*/CSRF/*585.10*/.formField(request.asScala)),format.raw/*585.25*/("""
    """),_display_(/*586.6*/modal(modalTitle, 'id -> modalId, Symbol("data-has-error") -> editGroupForm.hasErrors)/*586.82*/ {_display_(Seq[Any](format.raw/*586.84*/("""
        """),_display_(/*587.10*/globalErrors(editGroupForm.globalErrors)),format.raw/*587.50*/("""
        """),_display_(if(!isNew)/*588.14*/ {_display_(Seq[Any](format.raw/*588.16*/("""
            """),_display_(/*589.14*/input(editGroupForm("groupId"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.group")) {(id, name, value, args) =>_display_(Seq[Any](format.raw/*589.162*/("""
                """),format.raw/*590.17*/("""<div class="input-group """),_display_(/*590.42*/invalidClass("conversion")),format.raw/*590.83*/("""">
                    <select class="form-control form-select """),_display_(/*591.62*/invalidClass("groupId")),format.raw/*591.100*/("""" id=""""),_display_(/*591.107*/id),format.raw/*591.109*/("""" name=""""),_display_(/*591.119*/name),format.raw/*591.123*/("""">
                    """),_display_(/*592.22*/for((k, v, t) <- DeleteBalancelistGroupForm.getGroupOptionsWithTenant(user)) yield /*592.97*/ {_display_(Seq[Any](format.raw/*592.99*/("""
                        """),format.raw/*593.25*/("""<option value=""""),_display_(/*593.41*/k),format.raw/*593.42*/("""" """),_display_(/*593.45*/tenantTag(t)),format.raw/*593.57*/(""" """),_display_(/*593.59*/selectedAttr(value.getOrElse("") == k)),format.raw/*593.97*/(""">"""),_display_(/*593.99*/Messages(v)),format.raw/*593.110*/("""</option>
                    """)))}),format.raw/*594.22*/("""
                    """),format.raw/*595.21*/("""</select>
                </div>
            """)))}),format.raw/*597.14*/("""


        """)))}),format.raw/*600.10*/("""
        """),_display_(/*601.10*/BankingApiMessages/*601.28*/.getString(messages.lang().locale, "GeneralMessages.groupValueBalance.description")),format.raw/*601.108*/("""

        """),_display_(/*603.10*/tenantSelect(editGroupForm("tenantId"))('disabled -> !isNew)),format.raw/*603.70*/("""

        """),_display_(/*605.10*/text(editGroupForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw/*605.130*/("""

        """),_display_(/*607.10*/free()/*607.28*/ {_display_(Seq[Any](format.raw/*607.30*/("""
            """),format.raw/*608.13*/("""<label for="selection" class="form-label fw-bold">"""),_display_(/*608.65*/BankingApiMessages/*608.83*/.getString(messages.lang().locale, "GeneralMessages.selection")),format.raw/*608.143*/("""</label>
            <div class="accordion mb-3" id="account-well">
                """),_display_(/*610.18*/if(!foldersForTenant.isEmpty)/*610.47*/ {_display_(Seq[Any](format.raw/*610.49*/("""
                    """),format.raw/*611.21*/("""<div class="accordion" id="folders-accordion">
                        <div class="accordion-item">
                            <h2 class="accordion-header" id="folders-header">
                                <button id="folders-collapse-button" type="button"
                                class="accordion-button """),_display_(if(!selectedFoldersAccordionExpanded) "collapsed"),format.raw/*614.107*/(""""
                                data-bs-toggle="collapse" data-bs-target="#folders-collapse"
                                aria-expanded=""""),_display_(if(selectedFoldersAccordionExpanded) "true" else "false"),format.raw/*616.63*/("""">
                                """),_display_(/*617.34*/BankingApiMessages/*617.52*/.getString(messages.lang().locale, "GeneralMessages.accountGroup")),format.raw/*617.115*/("""
                                """),format.raw/*618.33*/("""</button>
                            </h2>
                            <div id="folders-collapse" class="accordion-collapse collapse """),_display_(if(selectedFoldersAccordionExpanded) "show"),format.raw/*620.96*/(""""
                            aria-labelledby="folders-header" data-bs-parent="#folders-accordion">
                                <div class="accordion-body">
                                """),_display_(/*623.34*/for(f <- foldersForTenant) yield /*623.60*/ {_display_(Seq[Any](format.raw/*623.62*/("""
                                    """),format.raw/*624.37*/("""<div class="checkbox" """),_display_(/*624.60*/tenantTag(f.getTenant.getId.toString)),format.raw/*624.97*/(""">
                                    """),_display_(/*625.38*/defining(if(selectedFolders.contains(f.getId)) "checked" else "") { checked =>_display_(Seq[Any](format.raw/*625.118*/("""
                                        """),format.raw/*626.41*/("""<input type="checkbox" id="folder_"""),_display_(/*626.78*/f/*626.79*/.getId),format.raw/*626.84*/("""" """),_display_(/*626.87*/checked),format.raw/*626.94*/("""> &nbsp; """),_display_(/*626.103*/f/*626.104*/.getName()),format.raw/*626.114*/("""
                                    """)))}),format.raw/*627.38*/("""
                                    """),format.raw/*628.37*/("""</div>
                                """)))}),format.raw/*629.34*/("""
                                """),format.raw/*630.33*/("""</div>
                            </div>
                        </div>
                    </div>
                """)))}),format.raw/*634.18*/("""
                """),format.raw/*635.17*/("""<div class="accordion mb-3" id="accounts-accordion">
                    <div class="accordion-item">
                        <h2 class="accordion-header" id="accounts-header">
                            <button id="accounts-collapse-button" type="button"
                            class="accordion-button """),_display_(if(!selectedAccountsAccordionExpanded) "collapsed"),format.raw/*639.104*/(""""
                            data-bs-toggle="collapse" data-bs-target="#accounts-collapse"
                            aria-expanded=""""),_display_(if(selectedAccountsAccordionExpanded) "true" else "false"),format.raw/*641.60*/("""">
                            """),_display_(/*642.30*/BankingApiMessages/*642.48*/.getString(messages.lang().locale, "GeneralMessages.account")),format.raw/*642.106*/("""
                            """),format.raw/*643.29*/("""</button>
                        </h2>
                        <div id="accounts-collapse" class="accordion-collapse collapse """),_display_(if(selectedAccountsAccordionExpanded) "show"),format.raw/*645.89*/(""""
                        aria-labelledby="accounts-header" data-bs-parent="#accounts-accordion">
                            <div class="accordion-body">
                            """),_display_(/*648.30*/for(account <- accountsForTenant) yield /*648.63*/{_display_(Seq[Any](format.raw/*648.64*/("""
                                """),format.raw/*649.33*/("""<div class="checkbox" title=""""),_display_(/*649.63*/PaymentUtils/*649.75*/.getAccountDisplayNameForTooltip(account, messages)),format.raw/*649.126*/("""" """),_display_(/*649.130*/tenantTag(account.getBank.getTenant.getId.toString)),format.raw/*649.181*/(""">
                                """),_display_(/*650.34*/defining(if(selectedAccounts.contains(account.getId)) "checked" else "") { checked =>_display_(Seq[Any](format.raw/*650.116*/("""
                                    """),format.raw/*651.37*/("""<input type="checkbox" id="acc_"""),_display_(/*651.71*/account/*651.78*/.getId),format.raw/*651.83*/("""" """),_display_(/*651.86*/checked),format.raw/*651.93*/(""">
                                    """),_display_(/*652.38*/bankiconandaccount(account, true)),format.raw/*652.71*/("""
                                """)))}),format.raw/*653.34*/("""
                                """),format.raw/*654.33*/("""</div>
                            """)))}),format.raw/*655.30*/("""
                            """),format.raw/*656.29*/("""</div>
                        </div>
                    </div>
                </div>

            </div>
        """)))}),format.raw/*659.10*/("""
        """),_display_(/*660.10*/hidden(editGroupForm("accounts"), 'id -> "accounts", 'originalvalue -> groupAccounts)),format.raw/*660.94*/("""
        """),_display_(/*661.10*/hidden(editGroupForm("folders"), 'id -> "folders", 'originalvalue -> groupFolders)),format.raw/*661.91*/("""
    """)))}/*674.2*/ {_display_(Seq[Any](format.raw/*674.4*/("""
        """),_display_(/*675.10*/submitbutton(submitButtonId, Messages("general.submit"))),format.raw/*675.67*/("""
        """),format.raw/*676.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(/*677.10*/Messages("general.abort")),format.raw/*677.35*/("""
        """),format.raw/*678.9*/("""</button>
    """)))}),format.raw/*679.6*/("""
""")))}),format.raw/*680.2*/("""

"""))}
    }
    
    // Same as apply, with the implicit request and messages passed explicitly, matching the plain
    // parameter list that Template6 expects.
    def render(group:CmValueGroup,valueBalances:Boolean,isNew:Boolean,editGroupForm:Form[NewValueGroupForm],request:Request,messages:i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(group,valueBalances,isNew,editGroupForm)(request,messages)
    
    // Gives apply as a curried function value, explicit arguments first and then request and
    // messages, for callers that pass the template around.
    def f:((CmValueGroup,Boolean,Boolean,Form[NewValueGroupForm]) => (Request,i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (group,valueBalances,isNew,editGroupForm) => (request,messages) => apply(group,valueBalances,isNew,editGroupForm)(request,messages)
    
    // Returns this object itself, typed as its singleton type.
    def ref: this.type = this

}
