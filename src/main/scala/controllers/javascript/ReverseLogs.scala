// @GENERATOR:play-routes-compiler

import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable

package controllers.javascript {

  /**
   * Builds JavaScript reverse routes for the log list, sort, paging and filter actions, joining
   * the by-name _prefix and _defaultPrefix onto each path when the def is evaluated.
   */
  class ReverseLogs(_prefix: => String) {

    def _defaultPrefix: String = {
      // Gives "/" only when the prefix lacks a trailing slash, so "/x" becomes "/x/logs".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logs.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logs"})
        }
      """
    )
  
    /**
     * Neither argument is null-guarded, so both always go to their binders: sort as
     * java.lang.Integer and ascending as Boolean.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logs.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logs/sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * A null argument puts null in the list given to _qS instead of a key/value pair; pageNumber
     * uses the java.lang.Integer binder and pageSize the Int binder.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logs.indexPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logs/page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * The if (true) branch always returns a POST, and its filterActive entry is null when the
     * argument is null.
     */
    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logs.filterForm",
      """
        function(filterActive0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "logs_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
          }
        
        }
      """
    )
  
  }


}
