/*
 * Builds, for each DesHistory controller action, the JavaScript source of a client-side function
 * that turns its arguments into that action's HTTP method and URL, for use in a Play JavaScript
 * router. Each route joins four pieces in order: the prefix, read when the route is built, a
 * separator from _defaultPrefix, a fixed path, and encoded path values followed by a _qS query
 * list. Parameters wrapped in a null check are optional, and the rest always go through their
 * binder. The generated code only computes method and URL through _wA and sends nothing itself.
 */
package controllers.javascript {
  import play.api.mvc.{PathBindable, QueryStringBindable}
  import play.api.routing.JavaScriptReverseRoute

  /**
   * _prefix is a by-name parameter, so it is evaluated again each time a route is built, and a
   * prefix that changes at runtime shows up in routes built after the change.
   */
  class ReverseDesHistory(_prefix: => String) {

    /**
     * Supplies the separator so the prefix and path meet with one slash: prefix "/" gives "" and
     * the URL "/deshistory", while prefix "/app" gives "/" and "/app/deshistory".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * sort and ascending have no null guard and always pass through their binders, while signed is
     * dropped to a null entry when absent; callers must pass arguments in the order sort,
     * ascending, signed.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.indexSort",
      """
        function(sort0,ascending1,signed2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory_sort" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1), (signed2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed2))])})
        }
      """
    )
  
    /**
     * ids is unbound as a String path value and then escaped with encodeURIComponent, so slashes
     * or commas in it stay inside one path segment; signed comes first in the argument list
     * although it lands in the query, and it has no null guard.
     */
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.save",
      """
        function(signed0,ids1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/save/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    /**
     * Same shape as save, differing only in the fixed segment "deshistory/print/".
     */
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.print",
      """
        function(signed0,ids1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/print/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.index",
      """
        function(signed0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory" + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
    /**
     * id is unbound as an Integer path value before escaping; with prefix "/app" and id 5 the path
     * part is "/app/deshistory/exportcsv/5", and signed is optional.
     */
    def exportHistory: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.exportHistory",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/exportcsv/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id1)) + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
    /**
     * pageNumber and pageSize are required Integer query values; only signed may be null.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.indexPage",
      """
        function(pageNumber0,pageSize1,signed2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory_page" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1), (signed2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed2))])})
        }
      """
    )
  
    /**
     * Returns method POST rather than GET, and its only parameter, active, is optional.
     */
    def filterRejected: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.filterRejected",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/filterrejected" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * Unlike the other id routes, both signed and pageNumber lack a null guard, so both always go
     * through their binders after the id path segment.
     */
    def paymentDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.paymentDetails",
      """
        function(signed0,id1,pageNumber2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/paymentdetails/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber2)])})
        }
      """
    )
  
    def printProtocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.printProtocol",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/printprotocol/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    def merge: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.merge",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/merge/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    def filterSigned: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.filterSigned",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/filtersigned" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * The id follows "deshistory/" directly, so this URL sits beside the fixed sub-paths used by
     * the other routes; only signed is optional.
     */
    def details: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.details",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id1)) + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
  }

}
