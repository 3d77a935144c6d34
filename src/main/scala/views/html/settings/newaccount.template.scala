/*
 * Renders the page for creating an account of the chosen type. The main layout gets a title and
 * lead text chosen by that type. Inside it come breadcrumbs, then a form that posts to saveNew for
 * the type. The form holds a CSRF token field and the shared account form fields in a card,
 * followed by submit and abort controls. render and f reach the same apply with the request and
 * messages passed directly.
 */
package views.html.settings

import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api._
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import models.AccountForm
import controllers.Accounts._
import controllers.routes
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.forms.free
import views.html.main
import views.html.breadcrumbs
import views.html.cardheaderinfo
import views.html.helper
import views.html.submitbutton

/**
 * The five type parameters match render's arguments in order: form, account type, user flag,
 * request and messages.
 */
object newaccount extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[AccountForm],AccountType,Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * accountType picks the title, the lead and the saveNew target; showUsers is only passed on to
   * accountform.
   */
  def apply(form: Form[AccountForm], accountType:AccountType, showUsers: Boolean)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


/**
 * Brings a field constructor into implicit scope so form helpers used in this body can pick it up.
 */
implicit def implicitField = getFormFieldConstructor(false);

// Output follows the Seq order. The second breadcrumb's dropdown lists every AccountType value,
// each linking to its own create page. The abort link goes back to the account list without
// posting the form.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(getNewTitle(messages, accountType), getNewLead(messages, accountType), Menu.Accounts, "settings/accounts/general") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(("GeneralMessages.accounts", List('link -> routes.Accounts.index)),
    (
        getNewTitle(messages, accountType),
        List(
            'dropdownItems -> AccountType.values.map(t => List(
                'link -> routes.Accounts.create(t.name),
                '_label -> getNewTitle(messages,t)
            ))
        )
    )
)),format.raw("""

    """),_display_(helper.form(action = routes.Accounts.saveNew(accountType.name)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(getNewTitle(messages, accountType), getNewLead(messages, accountType))),format.raw("""
                """),format.raw("""<div class="card-body">
                """),_display_(accountform(form, accountType, EditContext.ACCOUNT_LIST, showUsers, 0, true, "tabgeneral")),format.raw("""

                """),format.raw("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("new_account_submit", play.api.i18n.Messages("general.submit"))),format.raw("""
                    """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Accounts.index()),format.raw("""">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same result as apply, with the two implicit arguments given explicitly.
  def render(form:Form[AccountForm],accountType:AccountType,showUsers:Boolean,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,accountType,showUsers)(request,messages)

  // Curried form of apply: the first call takes the form arguments, the second takes the request
  // and messages.
  def f:((Form[AccountForm],AccountType,Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,accountType,showUsers) => (request,messages) => apply(form,accountType,showUsers)(request,messages)

  def ref: this.type = this

}
