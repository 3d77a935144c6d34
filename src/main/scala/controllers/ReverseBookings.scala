/*
 * Builds the Calls for the booking overview under "cm/bookings" and for its print, export, delete
 * and DTI helper routes. Scope arguments (account, year, statement, page, folder) are boxed
 * Integers that default to null and drop out of the query string when null. That lets one method
 * serve the unscoped view and any narrower one. Print and delete routes instead put account,
 * statement and page in the path as Int and keep only year in the query. The sort, page-size and
 * filter variants always write their own control values, even at their defaults, and append them
 * after the scope.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Booking overview and its PDF prints. Every bookings argument is optional and left out of the
   * URL when null.
   */
  class ReverseBookings(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def bookings(accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null, selectedIds:String = null): Call = {
      import ReverseRouteContext.empty
      // Parameters are written in declaration order and nulls are skipped. bookings(accountId = 3,
      // pageId = 4) gives "/cm/bookings?accountId=3&pageId=4", and bookings() gives plain
      // "/cm/bookings".
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
    }
  
    /**
     * year sits with a default between two required parameters. A caller that leaves it out must
     * therefore name statementId, as in printStatement(3, statementId = 9).
     */
    def printStatement(accountId:Int, year:java.lang.Integer = null, statementId:Int): Call = {
      import ReverseRouteContext.empty
      // That call gives "/cm/bookings/print/3/9"; a non-null year appends "?year=..." after the
      // path.
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/print/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }
  
    def printPage(accountId:Int, year:java.lang.Integer = null, statementId:Int, pageId:Int): Call = {
      import ReverseRouteContext.empty
      // This has one segment more than printStatement: printPage(3, statementId = 9, pageId = 2)
      // gives "/cm/bookings/print/3/9/2".
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/print/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("pageId", pageId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }

    /**
     * Sort and page-size changes keep the scope (account, year, statement, page, folder) in the
     * query string; sort/ascending and pageNumber/pageSize are the names the table templates set.
     */
    def bookings_sort(accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null, sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // sort and ascending are always written, even at -1 and true, so bookings_sort() gives
      // "/cm/bookings/sort?sort=-1&ascending=true". Any scope values come before them in
      // declaration order.
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/sort" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def bookings_pageSize(accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null, pageNumber:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // The two paging values are always included, so bookings_pageSize(accountId = 3) gives
      // "/cm/bookings/pagesize?accountId=3&pageNumber=0&pageSize=200".
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/pagesize" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def bookings_filterForm(accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null, filterActive:Boolean, selectedIds:String = null): Call = {
      import ReverseRouteContext.empty
      // filterActive has no default, so every caller must pass it. It is written after the scope
      // and before selectedIds, for example "/cm/bookings/filter?accountId=3&filterActive=true".
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/filter" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
    }
  
    def printAllBookings(printDtiOnly:Boolean, accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null, bookingId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // printDtiOnly is the only required argument and is always written first, ahead of the
      // scope; bookingId is appended last, only when not null. printAllBookings(false) gives
      // "/cm/bookings/printall?printDtiOnly=false".
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/printall" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("printDtiOnly", printDtiOnly)), if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bookingId", bookingId)))))
    }
  
    def printBookings(): Call = {
      import ReverseRouteContext.empty
      // This takes no arguments, so the URL is always "/cm/bookings/printselected".
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/printselected")
    }
  
    def exportBookings(accountId:java.lang.Integer = null, year:java.lang.Integer = null, statementId:java.lang.Integer = null, pageId:java.lang.Integer = null, folderId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // Scope handling matches bookings, minus selectedIds: exportBookings() posts to
      // "/cm/bookings/export" with no query string.
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/export" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)))))
    }
  
    def exportDtiBookings(accountId:java.lang.Integer = null, statementId:java.lang.Integer = null, bookingId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // The path lies under "cm/dti" rather than "cm/bookings", and the scope has only account,
      // statement and booking. exportDtiBookings(bookingId = 5) gives
      // "/cm/dti/export?bookingId=5".
      Call("POST", _prefix + { _defaultPrefix } + "cm/dti/export" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bookingId", bookingId)))))
    }
  
    def deleteStatement(accountId:Int, year:java.lang.Integer = null, statementId:Int): Call = {
      import ReverseRouteContext.empty
      // This mirrors printStatement under "delete/" as a POST: deleteStatement(3, statementId = 9)
      // gives "/cm/bookings/delete/3/9".
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/delete/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }
  
    def deletePage(accountId:Int, year:java.lang.Integer = null, statementId:Int, pageId:Int): Call = {
      import ReverseRouteContext.empty
      // This mirrors printPage, so a page's delete URL differs from its print URL only in the
      // "delete" segment and the method.
      Call("POST", _prefix + { _defaultPrefix } + "cm/bookings/delete/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("pageId", pageId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }
  
    def reconnectDti(accountId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // accountId 3 gives "/cm/bookings/reconnectdti/3".
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/reconnectdti/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("accountId", accountId)))
    }
  
    def recalculateCurrentBalances(accountId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // This has the same shape as reconnectDti, with "recalculate" as the action segment.
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/recalculate/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("accountId", accountId)))
    }
  
  }

}
