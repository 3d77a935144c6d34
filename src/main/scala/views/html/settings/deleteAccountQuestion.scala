/*
 * Renders the HTML page that asks the user to confirm deleting one or more accounts. apply takes
 * the accounts, a map of info lines per account, a flag for the details view, a count of HTD
 * accounts and flash messages, plus the request and messages as implicits. Inside the main layout
 * it shows the flash, then breadcrumbs, then a form. The form carries a CSRF token, a hidden
 * comma-joined id list and a card with one list item per account, followed by submit and abort
 * buttons. The helpers ids, account and info read apply's parameters, and render and f only
 * forward to apply.
 */
package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages.{getString, getStringWithBoldPos1}
import controllers.Accounts.EditContext
import controllers.routes
import de.businesslogics.banking.database.vo.Account
import play.core.j.PlayMagicForJava.{javaRequestHeader2ScalaRequestHeader, `list asScalaBuffer`}
import play.mvc.Http
import play.twirl.api.{Html, HtmlFormat}
import views.Utils
import views.html.{breadcrumbs, cardheaderinfo, flash, main, submitbutton}
import views.html.forms.free
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The template takes seven parameters using Java collection types, and its output format is
 * HtmlFormat. Plain values passed to _display_ are therefore HTML-escaped, while anything wrapped
 * in Html(...) is inserted as raw markup.
 */
object deleteAccountQuestion extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[java.util.List[Account],java.util.Map[Account, java.util.List[String]],java.lang.Boolean,Integer,java.util.Map[String, String],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*
  * Delete account confirmation dialog and banking summary.
  *
  * The dialog can be shown from the account list or from the account details (inDetails),
  * which changes the breadcrumbs and the target of the abort link.
  * It shows a confirmation dialog including account details.
  *
  * In addition, when numberOfHtdAccounts is positive, it shows a warning about the associated HTD accounts.
  *
  * The form posts to controllers.Accounts.delete().
  */
def apply/*6.2*/(accounts: java.util.List[Account], bankinfo: java.util.Map[Account, java.util.List[String]], inDetails: java.lang.Boolean, numberOfHtdAccounts: Integer, flashMap: java.util.Map[String,String])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of raw text segments and rendered fragments into one
    // Appendable, in the order they are listed.
    _display_ {
        {

// field constructor used by the free() form helper
implicit def implicitField: FieldConstructor = {{ Utils.getFormFieldConstructor(false) }}

/**
 * Relies on the imported implicit `list asScalaBuffer` conversion to map over the Java list. The
 * result keeps the list's order, and the form joins it with commas into the hidden field named
 * "text". For example, accounts with ids 4 and 9 give the value "4,9", and an empty list gives an
 * empty value.
 */
def /*21.2*/ids/*21.5*/(): scala.collection.mutable.Buffer[Integer] = {{
    accounts.map(acc => acc.getId())
}}

/**
 * Returns the first account only. The breadcrumbs and the abort link call it just when inDetails
 * is true, so in that case accounts must be non-empty, or java.util.List.get(0) throws
 * IndexOutOfBoundsException.
 */
def /*25.2*/account/*25.9*/(): Account = {{ accounts.get(0)}}

/**
 * java.util.Map.get returns null for an account that is not a key, with lookup going through
 * Account's equals and hashCode. The body therefore checks for both null and empty before using
 * the result.
 */
def /*29.2*/info/*29.6*/(acc: Account) : java.util.List[String] = {{
    // When this list is non-empty, the account's line gets the extra "deleteIncludingData" text
    // and a bullet list of these strings. Each string is escaped on output, unlike the surrounding
    // Html fragments.
    bankinfo.get(acc)
}}

// Order of output: the main layout titled with the delete message for accounts.size(), then the
// flash, then breadcrumbs. The breadcrumbs have three levels with a link back to the account when
// inDetails is true, and two otherwise. The form posting to delete comes last. In the HTD warning,
// the message text is inserted raw through Html, while each account name is escaped with
// HtmlFormat.escape before getStringWithBoldPos1 builds its raw line. The abort button links to
// the single account's view when inDetails is true and to the account index otherwise.
Seq[Any](format.raw/*2.1*/("""

"""),format.raw("""

"""),format.raw/*22.2*/("""

"""),format.raw/*26.2*/("""

"""),format.raw/*30.2*/("""

"""),_display_(/*33.2*/main(getString(messages.lang.locale, "GeneralMessages.deleteAccountTitle", accounts.size()), null, views.Menu.Accounts, "settings/accounts/overview")/*33.165*/ {_display_(Seq[Any](format.raw/*33.167*/("""

    """),_display_(/*35.6*/flash(flashMap)),format.raw/*35.20*/("""

    """),_display_(/*37.6*/if(inDetails)/*37.19*/ {_display_(Seq[Any](format.raw/*37.21*/("""
        """),_display_(/*38.10*/breadcrumbs(
            getString(messages.lang.locale, "GeneralMessages.accounts") -> (('link -> routes.Accounts.index()) :: Nil),
            account().getName -> (('link -> routes.Accounts.view(account().getId, EditContext.ACCOUNT_LIST.name())) :: Nil),
            getString(messages.lang.locale, "GeneralMessages.deleteAccountTitle", accounts.size()) -> null)),format.raw/*41.13*/("""
    """)))}/*42.7*/else/*42.11*/{_display_(Seq[Any](format.raw/*42.12*/("""
        """),_display_(/*43.10*/breadcrumbs(getString(messages.lang.locale, "GeneralMessages.accounts") -> (('link -> routes.Accounts.index()) :: Nil),
            getString(messages.lang.locale, "GeneralMessages.deleteAccountTitle", accounts.size()) -> null)),format.raw/*44.13*/("""
    """)))}),format.raw/*45.6*/("""

    """),_display_(/*47.6*/form(routes.Accounts.delete())/*47.50*/ {_display_(Seq[Any](format.raw/*47.52*/("""
        """),_display_(/*48.10*/CSRF/*48.14*/.formField),format.raw/*48.24*/("""
        """),_display_(/*49.10*/free()/*49.16*/{_display_(Seq[Any](format.raw/*49.17*/("""
            """),format.raw/*50.13*/("""<input type="hidden" id="text" name="text" value=""""),_display_(/*50.65*/ids.mkString(",")),format.raw/*50.82*/("""">
            <div class="card">
                """),_display_(/*52.18*/cardheaderinfo(getString(messages.lang.locale, "GeneralMessages.deleteAccountTitle", accounts.size()), infoText = null, headerClass = "card-header text-white bg-danger mb-3")),format.raw/*52.162*/("""

                """),_display_(/*54.18*/if(numberOfHtdAccounts >0)/*54.44*/ {_display_(Seq[Any](format.raw/*54.46*/("""
                    """),format.raw/*55.21*/("""<div class="card-body">
                        <div class="alert alert-danger">
                            <h4>"""),_display_(/*57.34*/messages/*57.42*/.at("accounts.delete.htdwarning.title")),format.raw/*57.81*/("""</h4>
                            """),_display_(/*58.30*/Html(messages.at("accounts.delete.htdwarning", numberOfHtdAccounts))),format.raw/*58.97*/("""
                        """),format.raw/*59.25*/("""</div>
                    </div>
                """)))}),format.raw/*61.18*/("""

                """),format.raw/*63.17*/("""<ul class="list-group list-group-flush">
                """),_display_(/*64.18*/for(bank <- accounts) yield /*64.39*/ {_display_(Seq[Any](format.raw/*64.41*/("""
                    """),format.raw/*65.21*/("""<li class="list-group-item">
                        """),_display_(/*66.26*/if(info(bank) != null && !info(bank).isEmpty)/*66.71*/ {_display_(Seq[Any](format.raw/*66.73*/("""
                            """),_display_(/*67.30*/Html(""+
                                        getStringWithBoldPos1(messages.lang.locale,"GeneralMessages.deleteAccount", HtmlFormat.escape(bank.getName).toString) +
                                        "<br>" + getString(messages.lang.locale, "GeneralMessages.deleteIncludingData"))),format.raw/*69.48*/("""
                        """)))}/*70.27*/else/*70.31*/{_display_(Seq[Any](format.raw/*70.32*/("""
                            """),_display_(/*71.30*/Html(getStringWithBoldPos1(messages.lang.locale, "GeneralMessages.deleteAccount", HtmlFormat.escape(bank.getName).toString))),format.raw/*71.171*/("""
                        """)))}),format.raw/*72.26*/("""
                    """),format.raw/*73.21*/("""<ul class="card-text">
                    """),_display_(/*74.22*/if(info(bank)!= null && !info(bank).isEmpty)/*74.66*/ {_display_(Seq[Any](format.raw/*74.68*/("""
                        """),_display_(/*75.26*/for(i <- info(bank)) yield /*75.46*/ {_display_(Seq[Any](format.raw/*75.48*/("""
                            """),format.raw/*76.29*/("""<li>"""),_display_(/*76.34*/i),format.raw/*76.35*/("""</li>
                        """)))}),format.raw/*77.26*/("""
                    """)))}),format.raw/*78.22*/("""
                    """),format.raw/*79.21*/("""</ul>
                    </li>
                """)))}),format.raw/*81.18*/("""
                """),format.raw/*82.17*/("""</ul>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*86.22*/submitbutton("delete_account_submit", getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*86.147*/("""
                    """),_display_(/*87.22*/if(inDetails)/*87.35*/ {_display_(Seq[Any](format.raw/*87.37*/("""
                        """),format.raw/*88.25*/("""<a href=""""),_display_(/*88.35*/routes/*88.41*/.Accounts.view(account().getId, EditContext.ACCOUNT_LIST.name())),format.raw/*88.104*/("""" class="btn btn-secondary" role="button">
                        """),_display_(/*89.26*/play/*89.30*/.api.i18n.Messages("general.abort")),format.raw/*89.65*/("""
                        """),format.raw/*90.25*/("""</a>
                    """)))}/*91.23*/else/*91.27*/{_display_(Seq[Any](format.raw/*91.28*/("""
                        """),format.raw/*92.25*/("""<a href=""""),_display_(/*92.35*/routes/*92.41*/.Accounts.index()),format.raw/*92.58*/("""" class="btn btn-secondary" role="button">
                        """),_display_(/*93.26*/play/*93.30*/.api.i18n.Messages("general.abort")),format.raw/*93.65*/("""
                        """),format.raw/*94.25*/("""</a>
                    """)))}),format.raw/*95.22*/("""
                """),format.raw/*96.17*/("""</div>
            </div>
        """)))}),format.raw/*98.10*/("""
    """)))}),format.raw/*99.6*/("""
""")))}),format.raw/*100.2*/("""
"""))}
    }
  }

  // Takes all seven arguments in one flat list, as the seven-parameter template type expects. It
  // passes request and messages explicitly to apply's implicit parameter list.
  def render(accounts:java.util.List[Account],bankinfo:java.util.Map[Account, java.util.List[String]],inDetails:java.lang.Boolean,numberOfHtdAccounts:Integer,flashMap:java.util.Map[String, String],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(accounts,bankinfo,inDetails,numberOfHtdAccounts,flashMap)(request,messages)

  // Gives apply as a curried function value: the five data arguments first, then a function of
  // request and messages that produces the page.
  def f:((java.util.List[Account],java.util.Map[Account, java.util.List[String]],java.lang.Boolean,Integer,java.util.Map[String, String]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (accounts,bankinfo,inDetails,numberOfHtdAccounts,flashMap) => (request,messages) => apply(accounts,bankinfo,inDetails,numberOfHtdAccounts,flashMap)(request,messages)

  // Returns this singleton template object, typed as its own singleton type.
  def ref: this.type = this

}
