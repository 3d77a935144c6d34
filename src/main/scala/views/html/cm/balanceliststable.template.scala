/*
 * Renders the balance table as HTML: two tabs switch between value balances and booking balances,
 * and a paging and sorting table shows four fixed columns (account, standard name, description,
 * owner) followed by one column per displayed date. The header date labels and the per-row amounts
 * use the same index mapping, so dateAsc orders both the same way. isStartpage decides whether the
 * tab, sort and paging links go to the Application controller or to the BalanceLists controller.
 * Each row is drawn by sortingtablerow, and rows without an account show a sum label instead of an
 * account.
 */
package views.html.cm

import java.lang._

import play.twirl.api.TwirlFeatureImports._

import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.Account
import de.businesslogics.banking.mt940.api.EclipseFreeHelper
import de.businesslogics.banking.mt940.api.ValueBalancesDataProvider

/**
 * Template object taking nine explicit arguments plus the request and messages, and producing
 * HTML; render and f both forward to apply.
 */
object balanceliststable extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template11[Array[ValueBalancesDataProvider#Data],java.util.Date,Integer,Boolean,Boolean,Boolean,SortingHandler,Boolean,Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Liefert komplette Tabelle fuer die Salden-Anzeige.
   *
   * @param data			 Daten fuer die Tabelle
   *
   * @param dateFrom		Startdatum der Anzeige
   *
   * @param dateCount		Anzeige Datumsspalten
   *
   * @param dateAsc      Spalten fuer Datum aufsteigend anordnen?
   *
   * @param valueBalances	Zeige Valuten-Salden (bei false Buchungssalden)?
   *
   * @param balancesWithAdvices	Zeige Salden inklusive Avisen
   *
   * @param sorting              Sortierung
   *
   * @param isStartpage          Ist das die Anzeige auf der Startseite?
   *
   * @param stickyTop            Wird eine fixierte Kopfzeile angezeigt?
   *
   */
  def apply/*19.2*/(data : Array[ValueBalancesDataProvider#Data],
            dateFrom : java.util.Date,
            dateCount : Integer,
            dateAsc : Boolean,
            valueBalances : Boolean,
            balancesWithAdvices : Boolean,
            sorting : SortingHandler,
            isStartpage : Boolean,
            stickyTop : Boolean = true)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Row rendering: each data entry is zipped with its index, and that index becomes the rowId.
    // The account cell shows the bank icon and account when d.account is set. Otherwise it shows a
    // total label (credit limit, free liquidity or overall) when onlyOneSum holds, or a
    // per-currency sum label when d.currency is non-empty, and null otherwise. Description and
    // owner cells fall back to an empty string when there is no account. Each row's balances array
    // must hold at least dateCount entries, because positions up to dateCount-1 are read.
    _display_ {
      {

        // Passes the current sort column and direction together with valueBalances, so the
        // selected tab is kept when the table is re-sorted.
        def /*26.2*/sortingRoute/*26.15*/ = {
          // Both branches take the same three arguments and differ only in which controller
          // handles the request.
          if (isStartpage) {
            controllers.routes.Application.accountsWithSort(valueBalances, sorting.getSortingColumn, sorting.isSortingAscending)
          } else {
            controllers.routes.BalanceLists.balancelists_sort(valueBalances, sorting.getSortingColumn, sorting.isSortingAscending)
          }
        };def /*32.2*/pagingRoute/*32.14*/ = {
          // Uses the same start-page split as sortingRoute, carrying page number, page size and
          // the tab flag.
          if (isStartpage) {
            controllers.routes.Application.accountsWithPage(sorting.getPageNumber, sorting.getPageSize, valueBalances)
          } else {
            controllers.routes.BalanceLists.balancelists_page(sorting.getPageNumber, sorting.getPageSize, valueBalances)
          }
        };def /*38.2*/elementsOnPage/*38.16*/ = {
          // Row count handed to the paging table: the data length minus two, floored at zero. For
          // example, 12 entries give 10, and 2 or fewer give 0.
          if (data.length > 2) {
            data.length - 2
          } else {
            0
          }
        };
// The tab whose flag matches valueBalances gets the active class; booking balances link to
// balancelists(false). Date columns use keys from 4 upward, after the four fixed columns. With
// dateCount 3 and dateAsc true, keys 4, 5 and 6 show dateFrom, dateFrom+1 and dateFrom+2. With
// dateAsc false, key 4 shows dateFrom+2 and key 6 shows dateFrom. Row amounts read d.balances(i)
// or d.balances(dateCount-i-1) in the same way, take their colour class from amountColor, and fall
// back to the account currency when d.currency is null.
Seq[Any](format.raw/*18.1*/("""
    """),format.raw/*24.6*/("""

    """),format.raw/*30.6*/("""

    """),format.raw/*36.6*/("""

    """),format.raw/*40.6*/("""<ul class="nav nav-tabs" role="tablist">
        <li class="nav-item" role="presentation">
            <a class="nav-link """),_display_(/*43.32*/if(valueBalances)/*43.49*/ {_display_(Seq[Any](format.raw/*43.51*/("""active""")))}),format.raw/*43.58*/("""" role="tab" """),_display_(/*43.71*/if(isStartpage)/*43.86*/ {_display_(Seq[Any](format.raw/*43.88*/("""
                """),format.raw/*44.17*/("""href=""""),_display_(/*44.24*/controllers/*44.35*/.routes.Application.handleAccountTableValueBalance()),format.raw/*44.87*/(""""
            """)))}/*45.15*/else/*45.20*/{_display_(Seq[Any](format.raw/*45.21*/("""
                """),format.raw/*46.17*/("""href=""""),_display_(/*46.24*/controllers/*46.35*/.routes.BalanceLists.balancelists()),format.raw/*46.70*/(""""""")))}),format.raw/*47.14*/(""">
            """),_display_(/*48.14*/BankingApiMessages/*48.32*/.getString(messages.lang().locale, "GeneralMessages.valueBalances")),format.raw/*48.101*/("""
            """),format.raw/*49.13*/("""</a>
        </li>
        <li class="nav-item" role="presentation">
            <a class="nav-link """),_display_(/*52.32*/if(!valueBalances)/*52.50*/ {_display_(Seq[Any](format.raw/*52.52*/("""active""")))}),format.raw/*52.59*/("""" role="tab" """),_display_(/*52.72*/if(isStartpage)/*52.87*/ {_display_(Seq[Any](format.raw/*52.89*/("""
                """),format.raw/*53.17*/("""href=""""),_display_(/*53.24*/controllers/*53.35*/.routes.Application.handleAccountTableBookingBalance()),format.raw/*53.88*/(""""
            """)))}/*54.15*/else/*54.20*/{_display_(Seq[Any](format.raw/*54.21*/("""
                """),format.raw/*55.17*/("""href=""""),_display_(/*55.24*/controllers/*55.35*/.routes.BalanceLists.balancelists(false)),format.raw/*55.84*/(""""""")))}),format.raw/*56.14*/(""">
            """),_display_(/*57.14*/BankingApiMessages/*57.32*/.getString(messages.lang().locale, "GeneralMessages.bookingBalances")),format.raw/*57.103*/("""
            """),format.raw/*58.13*/("""</a>
        </li>
    </ul>

    """),_display_(/*62.6*/defining(for(i <- 0 until dateCount) yield ((i+4) -> List('_label -> (if(dateAsc) views.html.date(views.Utils.addToDate(dateFrom, i))(messages).toString else views.html.date(views.Utils.addToDate(dateFrom,dateCount-i-1))(messages).toString), 'class -> "text-right"))) { dateColumns =>/*62.287*/_display_(Seq[Any](format.raw/*62.289*/("""
    """),_display_(/*72.10*/views/*72.15*/.html.pagingsortingtable(pagingRoute, elementsOnPage)(tableId = "balancelistsTable", sortingUrl = sortingRoute, sorting = sorting, hasCheckbox = false, stickyTop = stickyTop)((List(0 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account")), 1 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.standardName"), 'class -> "d-none d-lg-table-cell"), 2 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.description")), 3 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountOwner"))) ++ dateColumns): _*)/*82.20*/ {_display_(Seq[Any](format.raw/*82.22*/("""
            """),_display_(for((d, i) <- data.zipWithIndex) yield /*83.43*/ {_display_(Seq[Any](format.raw/*83.45*/("""
                """),_display_(/*85.18*/defining(for(i <- 0 until dateCount) yield ((i+4) -> List('_label -> (if(dateAsc) views.html.amount(EclipseFreeHelper.getBalance(d.balances(i), valueBalances, balancesWithAdvices), if(d.currency != null) d.currency else d.account.getCurrency())(messages) else views.html.amount(EclipseFreeHelper.getBalance(d.balances(dateCount-i-1), valueBalances, balancesWithAdvices), if(d.currency != null) d.currency else d.account.getCurrency())(messages)), 'class -> (if(dateAsc) ("text-right " + views.Utils.amountColor(EclipseFreeHelper.getBalance(d.balances(i), valueBalances, balancesWithAdvices))) else ("text-right " + views.Utils.amountColor(EclipseFreeHelper.getBalance(d.balances(dateCount-i-1), valueBalances, balancesWithAdvices))))))) { rowDateColumns =>/*85.276*/_display_(Seq[Any](format.raw/*85.278*/("""
                    """),_display_(/*86.22*/defining(if(d.account != null) views.html.bankiconandaccount(d.account, true, true) else if(d.onlyOneSum) (if(d.creditLimit) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sumCreditLimits") else if(d.freeLiquidity) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.freeLiquiditySum") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sumTotal")) else if(d.currency != null && !d.currency.isEmpty()) (if(d.creditLimit) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sumInCurrencyCreditLimit", d.currency) else if(d.freeLiquidity) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.freeLiquiditySumInCurrency", d.currency) else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sumInCurrency", d.currency)) else null) { accountLabel =>/*86.740*/_display_(Seq[Any](format.raw/*86.742*/("""
                        """),_display_(/*87.26*/views.html.sortingtablerow(tableId="balancelistsTable", rowId=i, target=null, hasCheckbox=false, sorting = sorting)((List(0 -> List('_label -> accountLabel), 1 -> List('_label -> Account.getCmDisplayName(d.account), 'class -> "d-none d-lg-table-cell"), 2 -> List('_label -> (if (d.account==null) "" else d.account.getDescription())), 3 -> List('_label -> (if (d.account==null) "" else d.account.getAccountHolder()))) ++ rowDateColumns): _*)),format.raw/*87.326*/("""
                    """)))}),format.raw/*88.22*/("""
                """)))}),format.raw/*89.18*/("""
            """)))}),format.raw/*90.14*/("""
        """)))}),format.raw/*91.10*/("""
    """)))}),format.raw/*92.6*/("""


"""))
      }
    }
  }

  // Takes request and messages as ordinary arguments and passes them to the implicit parameter
  // list of apply.
  def render(data:Array[ValueBalancesDataProvider#Data],dateFrom:java.util.Date,dateCount:Integer,dateAsc:Boolean,valueBalances:Boolean,balancesWithAdvices:Boolean,sorting:SortingHandler,isStartpage:Boolean,stickyTop:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop)(request,messages)

  // Curried form: the first function takes the nine table arguments, including stickyTop without
  // its default, and returns a function of request and messages.
  def f:((Array[ValueBalancesDataProvider#Data],java.util.Date,Integer,Boolean,Boolean,Boolean,SortingHandler,Boolean,Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop) => (request,messages) => apply(data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop)(request,messages)

  // Returns the singleton template object itself.
  def ref: this.type = this

}
