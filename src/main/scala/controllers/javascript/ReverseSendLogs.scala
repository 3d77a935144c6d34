/*
 * Produces JavaScript reverse routes for the sendlogs path: a GET index that takes an optional
 * comment query parameter, and a POST sendLogs. Each URL joins the prefix, a separator and the
 * path.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable

package controllers.javascript {

  class ReverseSendLogs(_prefix: => String) {
    def _defaultPrefix: String = {
      // A prefix such as "/app" gets "/", giving "/app/sendlogs"; a prefix of "/" gets nothing,
      // giving "/sendlogs".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SendLogs.index",
      """
        function(comment0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sendlogs" + _qS([(comment0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("comment", comment0))])})
        }
      """
    )
  
    def sendLogs: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SendLogs.sendLogs",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sendlogs"})
        }
      """
    )
  
  }

}
