/*
 * Renders an existing account inside the main layout, made up of accountform.js with parameters
 * from AccountForm.loadJsParameters, breadcrumbs, an action bar and a card whose body is the
 * accountform template. editContext steers the way back: ACCOUNT_LIST leads breadcrumb, menu entry
 * and back button to Accounts.index, and every other value leads to CmAccountOverview.index.
 * inEditMode removes the edit button and switches the footer from a plain back link to a submit
 * button plus an abort link to Accounts.view. The card sits in a form to Accounts.update in both
 * modes, but only edit mode gives it a submit button. Admins and tenant admins also get a delete
 * form posting to Accounts.deleteSingleAccountQuestion.
 */
package views.html.settings

import controllers.Accounts._
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import models.AccountForm
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.twirl.api._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.forms.free
import views.html.{breadcrumbs, cardheaderinfo, helper, javascript, main, navbar, navbarbutton, submitbutton}

/**
 * The page of an existing account, read-only or in edit mode. In edit mode the form posts to
 * Accounts.update; in view mode an edit button switches to Accounts.edit.
 */
object editaccount extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[Form[AccountForm],AccountType,EditContext,Integer,Boolean,Boolean,String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the account form
   * @param accountType the type the account is edited as
   * @param editContext the page the account was opened from; the breadcrumbs, the menu entry and
   *                    the abort link lead back to it
   * @param id the account id
   * @param showUserPermissionsTab the operator may change the bank users' permissions
   * @param inEditMode the fields can be changed
   * @param tab the tab shown first
   */
  def apply(form: Form[AccountForm], accountType: AccountType, editContext: EditContext, id: Integer, showUserPermissionsTab: Boolean, inEditMode: Boolean, tab: String)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helpers below are defs, not vals, so each is evaluated again wherever it is used.
    // getEditTitle is likewise called separately for the layout, the breadcrumb and the card
    // header.
    _display_ {
      {

/**
 * Implicit so that helpers in this scope taking an implicit FieldConstructor use this one. It is
 * built with false, as on the database settings page, while the password modal and the fetch
 * schedule page pass true.
 */
implicit def implicitField: helper.FieldConstructor = getFormFieldConstructor(false)

/**
 * Looks the user up by the username stored in the request attributes under Security.USERNAME. Each
 * of its two uses, the script parameters and the admin check, repeats the lookup.
 */
def user: User = User.getUser(request.attrs.get(Security.USERNAME))

/**
 * Only EditContext.ACCOUNT_LIST counts as coming from the account list; every other context is
 * treated as coming from the account overview.
 */
def fromAccountList: Boolean = editContext == EditContext.ACCOUNT_LIST

/**
 * Used by the breadcrumb and the view-mode back button. The edit-mode abort link goes to
 * Accounts.view instead, so the user stays on this account.
 */
def backLink: play.mvc.Call = if (fromAccountList) routes.Accounts.index() else routes.CmAccountOverview.index()

def backLabel: String = {
  // The label is read from BankingApiMessages in the locale of the request's messages and always
  // matches the target chosen by backLink.
  if (fromAccountList) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accounts")
  else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountOverview")
}

// In edit mode the edit button is left out, and the abort link returns to the read-only page.
Seq[Any](format.raw("""
"""),_display_(main(getEditTitle(messages, accountType, id), getEditLead(messages, accountType, id), if (fromAccountList) Menu.Accounts else Menu.CmAccountoverview, "settings/accounts/general") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("settings/accountform.js", "accountform_js")("params" -> AccountForm.loadJsParameters(user, id, editContext, accountType, showUserPermissionsTab))),format.raw("""

    """),_display_(breadcrumbs(backLabel -> List('link -> backLink), getEditTitle(messages, accountType, id) -> null)),format.raw("""

    """),_display_(navbar('id -> "account_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if (!inEditMode) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Accounts.edit(id, editContext.name, tab))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(if (user.isAdminOrTenantAdmin) {_display_(Seq[Any](format.raw("""
            """),_display_(helper.form(routes.Accounts.deleteSingleAccountQuestion(id), 'id -> "delete_account_form", 'class -> "d-inline") {_display_(Seq[Any](format.raw("""
                """),_display_(helper.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
                <button type="submit" class="btn btn-danger" id="delete_button">
                    <span class="fa fa-remove bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete")),format.raw("""
                </button>
            """)))}),format.raw("""
        """)))} else null),format.raw("""
    """)))}()),format.raw("""

    """),_display_(helper.form(action = routes.Accounts.update(id, accountType.name, editContext.name), 'id -> "edit_account_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            <div class="card">
                """),_display_(cardheaderinfo(getEditTitle(messages, accountType, id), getEditLead(messages, accountType, id))),format.raw("""
                <div class="card-body">
                """),_display_(accountform(form, accountType, editContext, showUserPermissionsTab, id, inEditMode, tab)),format.raw("""
                </div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(if (inEditMode) {_display_(Seq[Any](format.raw("""
                    """),_display_(submitbutton("edit_account_submit", play.api.i18n.Messages("general.submit")(messages))),format.raw("""
                    <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Accounts.view(id, editContext.name, tab)),format.raw("""">"""),_display_(play.api.i18n.Messages("general.abort")(messages)),format.raw("""</a>
                    """)))} else {_display_(Seq[Any](format.raw("""
                    <a class="btn btn-secondary" role="button" href=""""),_display_(backLink),format.raw("""">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
                    """)))}),format.raw("""
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes the implicit parameters as ordinary ones, as Template9 requires, and delegates to apply.
  def render(form:Form[AccountForm],accountType:AccountType,editContext:EditContext,id:Integer,showUserPermissionsTab:Boolean,inEditMode:Boolean,tab:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,accountType,editContext,id,showUserPermissionsTab,inEditMode,tab)(request,messages)

  // Curried form of apply, taking the seven page arguments first and then request and messages.
  def f:((Form[AccountForm],AccountType,EditContext,Integer,Boolean,Boolean,String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,accountType,editContext,id,showUserPermissionsTab,inEditMode,tab) => (request,messages) => apply(form,accountType,editContext,id,showUserPermissionsTab,inEditMode,tab)(request,messages)

  // Returns this template object, typed as its own singleton type.
  def ref: this.type = this

}
