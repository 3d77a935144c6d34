package views.html.cm

import controllers.{Banks, routes}
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Account, CmBalance}
import de.businesslogics.banking.mt940.api.EclipseFreeHelper
import de.businesslogics.util.Currency
import scala.jdk.CollectionConverters._
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.Menu
import views.html.{amount, breadcrumbs, date, main, navbar, navbarbutton, pagingsortingtable, sortingtablerow}

/**
 * Eight template parameters: the six page arguments, then request and messages, in the order
 * render and f take them.
 */
object balances extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Account,Currency,java.util.List[Account],java.util.List[CmBalance],java.util.Map[java.sql.Date,java.math.BigDecimal],SortingHandler,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The value balances of one account: a chart, then a table of the value dates with the value
   * balance, the value balance with advices and the booking balance of that day.
   *
   * @param account           the account shown
   * @param currency          the account's currency
   * @param accounts          the accounts to switch to (breadcrumb menu)
   * @param list              the value balances of the current table page
   * @param bookingBalanceMap the closing booking balances of the account's statements by closing day
   * @param sorting           the sorting and paging of the table
   */
  def apply(account: Account, currency: Currency, accounts: java.util.List[Account], list: java.util.List[CmBalance], bookingBalanceMap: java.util.Map[java.sql.Date, java.math.BigDecimal], sorting: SortingHandler)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {

    // The booking balance on a value date is the closing balance of the last statement closed on
    // or before that day; null before the first statement.
    def bookingBalance(day: java.util.Date): java.math.BigDecimal = {
      if (day == null) null
      else bookingBalanceMap.entrySet.asScala.filter(e => e.getKey != null && !e.getKey.after(day))
        .foldLeft(null: java.util.Map.Entry[java.sql.Date, java.math.BigDecimal]) { (latest, e) =>
          if (latest == null || e.getKey.after(latest.getKey)) e else latest
        } match {
          case null => null
          case e => e.getValue
        }
    }

    def currencyCode: String = if (currency == null) account.getCurrency else currency.getCurrencyCode

    _display_(Seq[Any](format.raw("""
"""),_display_(main(play.api.i18n.Messages("balances.title") + " - " + Account.getDefaultDisplayName(account), play.api.i18n.Messages("balances.lead"), Menu.Balances, "statements/value-balances") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(
        "GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index()),
        Account.getDefaultDisplayName(account) -> Seq('dropdownItems -> accounts.asScala.toArray.map { a =>
          Seq(
            '_label -> Account.getDefaultDisplayName(a),
            'image -> Banks.getB64BankIcon(Banks.getIcon(a.getBank.getIcon)),
            'link -> routes.Balances.balances(a.getId),
            'class -> (if (a.equals(account)) "active" else "")
          )
        })
      )),format.raw("""

    """),_display_(navbar('id -> "balances_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print", 'link -> routes.Balances.print(account.getId))),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview"), "fa fa-file-export", 'link -> routes.Balances.createCSVExport(account.getId))),format.raw("""
        """),_display_(navbarbutton("balances.recalculateValueBalances", "fa fa-calculator", 'link -> routes.Balances.recalculateValueBalances(account.getId))),format.raw("""
    """)))}()),format.raw("""

    """),_display_(balanceschart(account -> list)),format.raw("""

    """),_display_(pagingsortingtable(routes.Balances.balances_pageSize(account.getId, sorting.getPageNumber, sorting.getPageSize), list.size)(
        "balancesTable", routes.Balances.balances_sort(account.getId, sorting.getSortingColumn, sorting.isSortingAscending), sorting, false)(
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.date")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalance")),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalanceWithAdvice")),
        3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingBalance"), '_noSort -> true)) {_display_(Seq[Any](format.raw("""
        """),_display_(list.asScala.zipWithIndex.map { case (b, i) =>
          _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("balancesTable", i, null, hasCheckbox = false, sorting = sorting)(
              0 -> Seq('_label -> date(b.getVauleDate)),
              1 -> Seq('_label -> amount(EclipseFreeHelper.getBalance(b, false), currencyCode), 'class -> views.Utils.amountColor(EclipseFreeHelper.getBalance(b, false))),
              2 -> Seq('_label -> amount(EclipseFreeHelper.getBalance(b, true), currencyCode), 'class -> views.Utils.amountColor(EclipseFreeHelper.getBalance(b, true))),
              3 -> Seq('_label -> amount(bookingBalance(b.getVauleDate), currencyCode), 'class -> views.Utils.amountColor(bookingBalance(b.getVauleDate)))
            )),format.raw("""
        """)))
        }),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
""")))
  }

  /**
   * Same as apply, with request and messages passed explicitly.
   */
  def render(account:Account,currency:Currency,accounts:java.util.List[Account],list:java.util.List[CmBalance],bookingBalanceMap:java.util.Map[java.sql.Date,java.math.BigDecimal],sorting:SortingHandler,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(account,currency,accounts,list,bookingBalanceMap,sorting)(request,messages)

  /**
   * Curried: the six page arguments first, then request and messages.
   */
  def f:((Account,Currency,java.util.List[Account],java.util.List[CmBalance],java.util.Map[java.sql.Date,java.math.BigDecimal],SortingHandler) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (account,currency,accounts,list,bookingBalanceMap,sorting) => (request,messages) => apply(account,currency,accounts,list,bookingBalanceMap,sorting)(request,messages)

  def ref: this.type = this

}
