/*
 * Renders a bank's icon labelled with its display name, optionally followed by the localized state
 * of a given user's relation to that bank, and then an extra suffix. The nested helper looks up
 * the bank user and builds the state text. The display name plus state is HTML-escaped once and
 * passed as the label to the bankicon template, whose output is kept as raw HTML. The render and f
 * members only forward to apply.
 */
package views.html

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{BankSettings, BankUser, User}
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._

object bankiconandname extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[BankSettings,User,String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Passing null for userForStatus (the default) leaves out the state. The suffix is escaped and
   * placed after the icon markup, not inside the label.
   */
  def apply(bank: BankSettings, userForStatus: User = null, suffix: String = "")(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Localized state of the user's bank relation, e.g. " (active)", or empty
        def bankUserStatus(userForStatus : User, bank : BankSettings, messages : Messages) = {
          if (userForStatus != null) {
            // A null result from findBankUser means the user has no relation to this bank, so no
            // state text is added.
            defining(BankUser.findBankUser(bank, userForStatus)) { bankUser =>
              if (bankUser != null) {
                " (" + BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.bank.state."+bankUser.getState.name())+")"
              } else {
                ""
              }
            }
          } else {
            ""
          }
        }

// Example: the display name "Demo Bank" with an active relation gives the label "Demo Bank
// (active)". If the display name is null, bankicon receives null as its label and the state is
// never looked up.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(defining(if (bank.getDisplayName != null) play.twirl.api.HtmlFormat.escape(bank.getDisplayName+bankUserStatus(userForStatus, bank, messages).toString) else null) { content =>_display_(Seq[Any](format.raw("""
    """),_display_(play.twirl.api.Html(bankicon(bank, false, content).toString+play.twirl.api.HtmlFormat.escape(suffix))),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same as apply, but takes the request and messages as explicit arguments.
  def render(bank:BankSettings,userForStatus:User,suffix:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(bank,userForStatus,suffix)(request,messages)

  def f:((BankSettings,User,String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (bank,userForStatus,suffix) => (request,messages) => apply(bank,userForStatus,suffix)(request,messages)

  def ref: this.type = this

}
