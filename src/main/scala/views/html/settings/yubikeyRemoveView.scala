/*
 * Renders the page that asks whether to remove one key of a user, inside the keys menu. The
 * breadcrumbs lead back to that user's keys. The form carries a CSRF token and posts the key id
 * and the user id to removeToken, and the abort link simply goes back to the keys list.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.database.vo.{User, Yubikey}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html._

/**
 * The question whether to remove a key of the user: the form posts to removeToken, the abort
 * link leads back to the user's keys.
 */
object yubikeyRemoveView extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Yubikey,User,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(key: Yubikey, keyUser: User)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The same text is used as the page title and as the last breadcrumb, which has no link.
        def title: String = messages.at("yubikeys.remove")

        // The question is filled with the key's display string and the user's name. Aborting is a
        // plain link, so nothing is posted.
        Seq[Any](format.raw("""
"""),_display_(main(title, null, Menu.Yubikeys, "settings/yubikeys") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("yubikeys" -> Seq('link -> routes.Yubikeys.index(keyUser.getId)), title -> null)),format.raw("""
    """),_display_(helper.form(routes.Yubikeys.removeToken(key.getId, keyUser.getId), 'id -> "remove_token_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <p id="remove_token_question">"""),_display_(messages.at("yubikeys.remove.question", key.getDisplayString, keyUser.getName)),format.raw("""</p>
        """),_display_(submitbutton("remove_token_submit", messages.at("yubikeys.remove"), '_class -> "btn btn-danger")),format.raw("""
        <a class="btn btn-secondary" role="button" href=""""),_display_(routes.Yubikeys.index(keyUser.getId)),format.raw("""">"""),_display_(messages.at("general.abort")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * This passes the request and messages on to apply as its implicits.
   */
  def render(key:Yubikey,keyUser:User,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(key,keyUser)(request,messages)

  /**
   * The same rendering as apply, curried into the two fields and the two implicit values.
   */
  def f:((Yubikey,User) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (key,keyUser) => (request,messages) => apply(key,keyUser)(request,messages)

  /**
   * ref returns this object itself.
   */
  def ref: this.type = this

}
