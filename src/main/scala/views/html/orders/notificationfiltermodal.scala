/*
 * Renders a modal dialog holding a notification filter form with a bank select, an order-type text
 * comparison, a creation-date comparison, and submit, abort and reset buttons. apply builds the
 * HTML, while render and f forward to it with the same arguments. The bank options come from
 * getBanks, using the username read from the request attributes. Most labels are looked up in
 * BankingApiMessages by the request locale; the submit and abort captions use Play's messages
 * instead.
 */
package views.html.orders

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User

import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.mvc.Security
import controllers.util.GeneralUtils._

import play.i18n.Messages
import views.html._
import views.html.forms.{comparedates, comparetexts, select}

/**
 * The seven type parameters match apply's arguments in order: action, id, title, user, form,
 * request, messages.
 */
object notificationfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[play.api.mvc.Call,String,String,User,play.data.Form[models.NotificationFilterForm],play.mvc.Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * views.html.orders.notificationfiltermodal
   */
  def apply(action: play.api.mvc.Call, id: String, title: String, user: User, form: play.data.Form[models.NotificationFilterForm])(implicit request: play.mvc.Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * The form helpers below pick up this implicit field constructor from scope, so it must stay
 * declared before the markup that uses them.
 */
implicit def implicitFieldConstructor = views.Utils.getFormFieldConstructor(true)

// the logged-in user's name, as stored by the authenticator
def username = request.attrs().get(Security.USERNAME)

/**
 * banks is a def, so getBanks runs again on every call; the markup calls it once, for the bank
 * select.
 */
def banks() = {
   getBanks(username, true)
}

// The script include gets the modal id and form.hasErrors as the string true or false. The CSRF
// field sits inside helper.form so the token is posted with the filter. modal takes two blocks:
// the body fields first, then the footer buttons.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(javascript("orders/notificationfiltermodal.js", "notificationfiltermodal_js")("id" -> id, "has-errors" -> form.hasErrors.toString)),format.raw("""

    """),_display_(helper.form(action) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(modal(title, 'id -> id) {_display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(form.globalErrors)),format.raw("""
            """),_display_(BankingApiMessages.getString(messages.lang().locale, "Filter.notification.description")),format.raw("""
            """),_display_(select(form("bank"), options = banks(), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"))),format.raw("""

            """),_display_(comparetexts(form, "orderType", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.orderType"), 'maxlength -> 255)),format.raw("""
            """),_display_(comparedates(form, "date", null, null, true, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creationDate"))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("notification_filter_submit_button", play.api.i18n.Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
            <button id="notification_filter_reset_button" type="button" class="btn btn-secondary">
            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw("""
            """),format.raw("""</button>

        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
      }
    }
  }

  // Takes the implicit request and messages as ordinary parameters and passes them on explicitly.
  def render(action:play.api.mvc.Call,id:String,title:String,user:User,form:play.data.Form[models.NotificationFilterForm],request:play.mvc.Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form)(request,messages)

  // Curried form of apply, with the template arguments first and the request and messages second.
  def f:((play.api.mvc.Call,String,String,User,play.data.Form[models.NotificationFilterForm]) => (play.mvc.Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form) => (request,messages) => apply(action,id,title,user,form)(request,messages)

  // Returns this singleton.
  def ref: this.type = this

}
