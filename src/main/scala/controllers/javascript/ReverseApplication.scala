/*
 * Builds JavaScript source for client-side reverse routes to the Application controller actions.
 * Each method returns a JavaScriptReverseRoute that pairs an action name with a JS function, which
 * assembles a URL from its arguments and passes the method and URL to _wA. Every URL starts with
 * _prefix, followed by _defaultPrefix, so a slash is added only when the prefix lacks one.
 * Argument encoding comes from Play's PathBindable and QueryStringBindable instances, whose
 * javascriptUnbind text is spliced into the function body. The class keeps no state besides the
 * prefix.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }
import play.core.routing.ReverseRouteContext


package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * _prefix is a by-name parameter, so it is evaluated again on every use inside the route methods
   * rather than once at construction.
   */
  class ReverseApplication(_prefix: => String) {

    /**
     * Returns the separator between the prefix and a route's path. For prefix "/app" it yields
     * "/", giving "/app/page". For prefix "/" it yields "", giving "/page" rather than "//page".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The id is required and goes into the path. The Integer path binder turns it into text and
     * encodeURIComponent escapes it, so id 5 gives the prefix plus "loginmessage/5".
     */
    def disableLoginMessage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.disableLoginMessage",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "loginmessage/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Chooses the HTTP method from the flag: a value equal to the literal false gives GET to
     * index_filter, and true gives POST to the same path. Any other value, such as undefined,
     * matches neither branch, so the function returns undefined.
     */
    def usersFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersFilter",
      """
        function(filterActive0) {
        
          if (filterActive0 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "index_filter"})
          }
        
          if (filterActive0 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "index_filter"})
          }
        
        }
      """
    )
  
    def addDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.addDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/addDecimals"})
        }
      """
    )
  
    /**
     * Both paging arguments are optional. A null one becomes a null entry in the array passed to
     * _qS, which leaves it out of the query string, so usersWithPage(2, null) yields
     * "page?pageNumber=2".
     */
    def usersWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    def registerUserNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.registerUserNotification",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "register_user_notification"})
        }
      """
    )
  
    /**
     * Unlike valueBalances, group has no null guard. It is always passed through the Int query
     * binder and so is always part of the query array.
     */
    def handleAccountTable_group: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.handleAccountTable_group",
      """
        function(group0,valueBalances1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "balancelists/group" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("group", group0), (valueBalances1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances1))])})
        }
      """
    )
  
    /**
     * sort and ascending are both optional query values, and each is dropped when null.
     */
    def usersSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    def fetchDesOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.fetchDesOverview",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "index/fetch_desoverview"})
        }
      """
    )
  
    def handleAccountTableBookingBalance: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.handleAccountTableBookingBalance",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance"})
        }
      """
    )
  
    def handleAccountTableValueBalance: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.handleAccountTableValueBalance",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "valueBalance"})
        }
      """
    )
  
    def setTableColumns: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.setTableColumns",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sorting/setTableColumns"})
        }
      """
    )
  
    /**
     * The single branch is unconditional, so the function always returns. pageNumber and pageSize
     * go through the Integer binder without a null check, while valueBalances is dropped when
     * null.
     */
    def accountsWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.accountsWithPage",
      """
        function(pageNumber0,pageSize1,valueBalances2) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance/page" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (valueBalances2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances2))])})
          }
        
        }
      """
    )
  
    /**
     * Follows the same shape as accountsWithPage, but all three query values are optional and are
     * emitted in the order valueBalances, sort, ascending.
     */
    def accountsWithSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.accountsWithSort",
      """
        function(valueBalances0,sort1,ascending2) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance/sort" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0)), (sort1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
          }
        
        }
      """
    )
  
    def addSumsWithCurrencyDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.addSumsWithCurrencyDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/addSumsWithCur"})
        }
      """
    )
  
    /**
     * This is the only route that skips _defaultPrefix: the URL is the prefix itself, for example
     * "/app" rather than "/app/".
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + """"})
        }
      """
    )
  
    def multiplyDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.multiplyDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/multiplyDecimals"})
        }
      """
    )
  
    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sorting/exportOverview"})
        }
      """
    )
  
  }


}
