/*
 * Builds JavaScript reverse routes for the balance-list actions. Each method returns a
 * JavaScriptReverseRoute that pairs a controller action name with the source of a JS function, and
 * that function hands an HTTP method and a URL to _wA. The URL is put together when the Scala
 * method runs, from the by-name _prefix, the separator chosen by _defaultPrefix and a fixed path.
 * The JS function then adds a query string through _qS, using unbind snippets taken from Play's
 * QueryStringBindable instances. Every route here carries an optional valueBalances flag, and the
 * methods share no state beyond reading _prefix.
 */
package controllers.javascript {
  import play.api.routing.JavaScriptReverseRoute

  // JavaScript reverse routes for controllers.BalanceLists
  class ReverseBalanceLists(_prefix: => String) {

    /**
     * Returns the separator that goes between _prefix and each route path: empty when _prefix
     * already ends in a slash, otherwise "/". With prefix "/" the list route becomes
     * "/cm/balancelists", and with "/app" it becomes "/app/cm/balancelists". Because _prefix is
     * by-name, it is evaluated again on every call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Each triple-quoted piece closes just after a JavaScript double quote, so _prefix and the
     * separator are spliced into a JS string literal when this Scala method runs, not when the JS
     * executes. If valueBalances is omitted or null, the list passed to _qS gets a null entry
     * instead of a key.
     */
    def createCSVExport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.createCSVExport",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/csv" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * Each of valueBalances, sort and ascending is null-guarded, so any of them may be left out of
     * the generated query.
     */
    def balancelists_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_sort",
      """
        function(valueBalances0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_sort" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0)), (sort1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )
  
    /**
     * Unlike valueBalances, group has no null guard, so its Int unbinder is always applied to
     * whatever the JS caller passes.
     */
    def balancelists_group: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_group",
      """
        function(group0,valueBalances1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_group" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("group", group0), (valueBalances1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances1))])})
        }
      """
    )
  
    def newGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.newGroup",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/newgroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * pageNumber and pageSize go through java.lang.Integer binders with no null guards, while
     * valueBalances stays optional.
     */
    def balancelists_page: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_page",
      """
        function(pageNumber0,pageSize1,valueBalances2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_page" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (valueBalances2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances2))])})
        }
      """
    )
  
    def deleteGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.deleteGroup",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/deletegroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    def editGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.editGroup",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/editgroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.print",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/print" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    def balancelists: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * Uses the same path, cm/balancelists, as balancelists but with POST, so the two calls differ
     * only in their HTTP method.
     */
    def balancelists_form: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_form",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
  }

}
