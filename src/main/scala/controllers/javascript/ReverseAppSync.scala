import play.api.routing.JavaScriptReverseRoute

package controllers.javascript {

  /**
   * The prefix is read by name each time a route is built.
   */
  class ReverseAppSync(_prefix: => String) {
    // Adds a slash between the prefix and the route path unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def start: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AppSync.start",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync"})
        }
      """
    )
  
    /**
     * Same appsync URL as start; only POST instead of GET tells the two apart.
     */
    def execute: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AppSync.execute",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync"})
        }
      """
    )
  
  }

}
