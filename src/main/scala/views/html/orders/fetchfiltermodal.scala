/*
 * Renders a filter dialog for fetched orders as HTML: a script include tagged with the dialog id
 * and the form's error state, then a form with a CSRF token that posts to the given action and
 * wraps a modal. The modal body holds the bank select, comparison fields for order type, fetcher
 * and fetch date, and the footer holds submit, abort and reset buttons. apply builds the markup;
 * render and f forward to it, and ref returns the object itself.
 */
package views.html.orders

import controllers.util.GeneralUtils
import models.FetchFilterForm
import views.html.{helper, javascript, modal, submitbutton}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._

/**
 * The eight type arguments of Template8 match the five template parameters and the three
 * implicits, in the order render lists them.
 */
object fetchfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[play.api.mvc.Call,String,String,de.businesslogics.banking.database.vo.User,play.data.Form[models.FetchFilterForm],play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The same id goes to both the script include and the modal, so the two refer to one element.
   * Labels from getString follow the locale of the implicit messages.
   */
  def apply(action: play.api.mvc.Call, id: String, title: String, user: de.businesslogics.banking.database.vo.User, form: play.data.Form[FetchFilterForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        import de.businesslogics.banking.api.BankingApiMessages.getString

        import play.core.j.PlayFormsMagicForJava._;

        // name of the logged-in user, as stored in the request attributes
        def username: String = request.attrs.get(play.mvc.Security.USERNAME)

        // Output follows this sequence's order, so the script is written before the form.
        // "has-errors" gets form.hasErrors as the text "true" or "false". modal takes two blocks:
        // the fields, then the buttons. The reset button only gets the id
        // fetch_filter_reset_button here and no handler in this markup.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(javascript("orders/fetchfiltermodal.js", "fetchfiltermodal_js")("id" -> id, "has-errors" -> form.hasErrors.toString)),format.raw("""

"""),_display_(helper.form(action) {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
    """),_display_(modal(title, 'id -> id) {_display_(Seq[Any](format.raw("""
        """),_display_(views.html.globalErrors(form.globalErrors())),format.raw("""
        """),_display_(getString(messages.lang.locale, "Filter.fetch.description")),format.raw("""
        """),_display_(views.html.forms.select(form("bank"), options = GeneralUtils.getBanks(username, true), '_label -> getString(messages.lang.locale, "GeneralMessages.bank"))),format.raw("""

        """),_display_(views.html.forms.comparetexts(form, "orderType", '_label-> getString(messages.lang.locale, "GeneralMessages.orderType"), 'maxlength -> 255)),format.raw("""
        """),_display_(views.html.forms.comparetexts(form, "fetcher", '_label-> getString(messages.lang.locale, "GeneralMessages.user"))),format.raw("""
        """),_display_(views.html.forms.comparedates(form, "date", null, null, true, '_label -> getString(messages.lang.locale, "GeneralMessages.fetchDate"))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("apply_filter", Messages("general.submit"),'icon->"fa-filter")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """),format.raw("""<button id="fetch_filter_reset_button" type="button" class="btn btn-secondary">
        """),_display_(getString(messages.lang.locale, "GeneralMessages.reset")),format.raw("""
        """),format.raw("""</button>

    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Takes all eight values in one flat list, as the Template8 interface expects, and passes the
   * last three to apply as its implicit list.
   */
  def render(action:play.api.mvc.Call,id:String,title:String,user:de.businesslogics.banking.database.vo.User,form:play.data.Form[FetchFilterForm],request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form)(request,messages,fieldConstructor)

  /**
   * The same call as apply, as a curried function value.
   */
  def f:((play.api.mvc.Call,String,String,de.businesslogics.banking.database.vo.User,play.data.Form[FetchFilterForm]) => (play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form) => (request,messages,fieldConstructor) => apply(action,id,title,user,form)(request,messages,fieldConstructor)

  /**
   * Returns this same singleton.
   */
  def ref: this.type = this

}
