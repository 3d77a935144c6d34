/*
 * Builds Play `Call` values, each an HTTP method plus a URL, for a set of application routes. Each
 * method joins the prefix, the separator from `_defaultPrefix` and a fixed path, then adds path or
 * query parameters through Play's binders. A query parameter equal to its default is passed to
 * `queryString` as `None`, so it is left out of the URL.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * `_prefix` is by-name, so it is evaluated again each time `_defaultPrefix` or a route method
   * reads it.
   */
  class ReverseApplication(_prefix: => String) {

    /**
     * The separator is "" when the prefix already ends in "/". A prefix of "/" gives "/" + "" +
     * "sort" = "/sort", while a prefix of "/app" gives "/app/sort".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def disableLoginMessage(id:Integer): Call = {
      import ReverseRouteContext.empty
      // The id is unbound by the `Integer` `PathBindable` and wrapped in `dynamicString`, so it
      // becomes one path segment. With prefix "/", id 5 gives "/loginmessage/5".
      Call("GET", _prefix + { _defaultPrefix } + "loginmessage/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    // The same path is reached by GET or POST, chosen by the filter flag
    def usersFilter(filterActive:Boolean): Call = {
    
      (filterActive: @unchecked) match {
      
        case (false) =>
          // The context holds the `filterActive` value that picked this route, and the bare `_rrc`
          // forces the lazy val.
          implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("filterActive", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "index_filter")
      
        case (true) =>
          implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("filterActive", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "index_filter")
      
      }
    
    }
  
    def addDecimals(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "find/addDecimals")
    }
  
    def usersWithPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // Defaults are dropped. `usersWithPage()` gives "page" with no query, and `usersWithPage(2)`
      // gives "page?pageNumber=2".
      Call("GET", _prefix + { _defaultPrefix } + "page" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def registerUserNotification(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "register_user_notification")
    }
  
    def handleAccountTable_group(group:Int, valueBalances:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // `group` is always sent, but `valueBalances` appears only when false. Group 3 with false
      // gives "balancelists/group?group=3&valueBalances=false".
      Call("GET", _prefix + { _defaultPrefix } + "balancelists/group" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("group", group)), if(valueBalances == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def usersSort(sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // Passing sort -1 and ascending true adds no query, so `usersSort()` yields only "sort".
      Call("GET", _prefix + { _defaultPrefix } + "sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def fetchDesOverview(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "index/fetch_desoverview")
    }
  
    def handleAccountTableBookingBalance(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "bookbalance")
    }
  
    def handleAccountTableValueBalance(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "valueBalance")
    }
  
    def setTableColumns(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "sorting/setTableColumns")
    }
  
    def accountsWithPage(pageNumber:Integer, pageSize:Integer, valueBalances:Boolean): Call = {
      import ReverseRouteContext.empty
      // Here `valueBalances` is sent only when true and omitted when false. `pageNumber` and
      // `pageSize` are always present, in that order.
      Call("GET", _prefix + { _defaultPrefix } + "bookbalance/page" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(!valueBalances) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def accountsWithSort(valueBalances:Boolean, sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // The order is `valueBalances` (only when true), then `sort` unless -1, then `ascending`
      // unless true. So `accountsWithSort(true, 4)` gives
      // "bookbalance/sort?valueBalances=true&sort=4".
      Call("GET", _prefix + { _defaultPrefix } + "bookbalance/sort" + queryString(List(if(!valueBalances) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)), if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def addSumsWithCurrencyDecimals(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "find/addSumsWithCur")
    }
  
    def index(): Call = {
      import ReverseRouteContext.empty
      // The prefix is used alone, with no separator, so the index route points at the prefix
      // itself.
      Call("GET", _prefix)
    }
  
    def multiplyDecimals(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "find/multiplyDecimals")
    }
  
    def exportOverview(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "sorting/exportOverview")
    }
  
  }

}
