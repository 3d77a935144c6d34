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
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
    }
  
    def printStatement(accountId:Int, year:java.lang.Integer = null, statementId:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/print/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }
  
    def printPage(accountId:Int, year:java.lang.Integer = null, statementId:Int, pageId:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/print/" + dynamicString(implicitly[PathBindable[Int]].unbind("accountId", accountId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("statementId", statementId)) + "/" + dynamicString(implicitly[PathBindable[Int]].unbind("pageId", pageId)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("year", year)))))
    }
  
  }

}
