/*
 * Renders the bank list inside the main layout, with breadcrumbs and flash messages above the
 * table. For each bank, the current user's bank user is looked up once and fills the user id and
 * state cells. That lookup, together with Banks.canUserModifyBank, decides which action links the
 * row gets. apply does the work, and render and f offer the same call in the one-list and curried
 * forms.
 */
package views.html.banks

import controllers.{Banks, routes}
import de.businesslogics.banking.database.vo.{BankSettings, BankUser, User}
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.html.{bankiconandname, breadcrumbs, flash, main}

/**
 * The list of the banks: a table with each bank's name (linked to its details), customer id,
 * EBICS version, the user's EBICS user id and state there and the tenant, with links to lock the
 * user's bank access, to initialise it again and to delete the bank, and a link to a new bank.
 */
object banks extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[java.util.List[BankSettings],User,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * An empty bankList still renders the header row, with an empty tbody. Each row's id is "bank_"
   * plus the bank id, so a row can be found per bank.
   */
  def apply(bankList: java.util.List[BankSettings], user: User, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the parts: format.raw pieces go out as written, while plain values such as
    // strings are HTML-escaped.
    _display_ {
      // The whole page body is passed as the content block to main, together with the title
      // message, Menu.Banks and the help path string.
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("banks"), null, Menu.Banks, "settings/banks/overview") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("banks" -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    <p id="banks_new"><a class="btn btn-primary" role="button" href=""""),_display_(routes.Banks.newBank()),format.raw("""">"""),_display_(messages.at("bank.create.header")),format.raw("""</a></p>
    <table class="table table-striped" id="banks_table">
        <thead>
            <tr><th>"""),_display_(messages.at("general.name")),format.raw("""</th><th>"""),_display_(messages.at("bank.customerId")),format.raw("""</th><th>"""),_display_(messages.at("bank.protocolVersion")),format.raw("""</th><th>"""),_display_(messages.at("bank.yourUserId")),format.raw("""</th><th>"""),_display_(messages.at("bank.yourState")),format.raw("""</th><th>"""),_display_(messages.at("general.tenant")),format.raw("""</th><th></th></tr>
        </thead>
        <tbody>
        """),_display_(for (bank <- bankList.asScala) yield {
          // A null result is handled in every use below: the user id and state cells stay empty
          // and the re-INI and lock links are left out.
          val bankUser = BankUser.findBankUser(bank, user)
          // The version cell shows the label that protocolVersionsMap(false) holds for the stored
          // version, or the stored value itself when the map has no entry for it. For example, a
          // version missing from the map appears unchanged. The delete link needs only
          // canUserModifyBank, so it also appears where the user has no bank user. Re-INI and lock
          // need both a bank user and that right.
          _display_(Seq[Any](format.raw("""
            <tr id="bank_"""),_display_(bank.getBankId.toString),format.raw("""">
                <td><a href=""""),_display_(routes.BankDetails.index(bank.getBankId)),format.raw("""">"""),_display_(bankiconandname(bank)),format.raw("""</a></td>
                <td>"""),_display_(bank.getCustomerId),format.raw("""</td>
                <td>"""),_display_(Banks.protocolVersionsMap(false).getOrDefault(bank.getProtocolVersion, bank.getProtocolVersion)),format.raw("""</td>
                <td>"""),_display_(if (bankUser != null) bankUser.getDefaultUser else ""),format.raw("""</td>
                <td class="bank-state">"""),_display_(if (bankUser != null) bankUser.getState.name else ""),format.raw("""</td>
                <td>"""),_display_(if (bank.getTenant != null) bank.getTenant.getName else ""),format.raw("""</td>
                <td>"""),_display_(if (bankUser != null && Banks.canUserModifyBank(user, bank)) {_display_(Seq[Any](format.raw("""
                    <a href=""""),_display_(routes.Banks.reIniGet(bank.getBankId)),format.raw("""">"""),_display_(messages.at("ini.initialize")),format.raw("""</a>
                    <a href=""""),_display_(routes.Banks.lockBankGet(bank.getBankId)),format.raw("""">"""),_display_(messages.at("bank.lock")),format.raw("""</a>""")))} else ""),format.raw("""
                    """),_display_(if (Banks.canUserModifyBank(user, bank)) {_display_(Seq[Any](format.raw("""<a href=""""),_display_(routes.Banks.deleteQuestion(bank.getBankId.toString)),format.raw("""">"""),_display_(messages.at("general.delete")),format.raw("""</a>""")))} else ""),format.raw("""
                </td>
            </tr>
        """)))}),format.raw("""
        </tbody>
    </table>
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Template5 form: all five arguments in one list, passed on to apply.
   */
  def render(bankList:java.util.List[BankSettings],user:User,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bankList,user,flashMap)(request,messages)

  /**
   * The same call as a curried function: the explicit arguments first, then request and messages.
   */
  def f:((java.util.List[BankSettings],User,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bankList,user,flashMap) => (request,messages) => apply(bankList,user,flashMap)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
