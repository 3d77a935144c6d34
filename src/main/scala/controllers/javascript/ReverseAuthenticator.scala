/*
 * Builds the JavaScript source for two client routes. Each is a JavaScriptReverseRoute that pairs
 * a controller action name with a function issuing a GET through _wA. Its URL starts with _prefix
 * joined by _defaultPrefix.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable
import play.core.routing.ReverseRouteContext


package controllers.javascript {
  import ReverseRouteContext.empty

  class ReverseAuthenticator(_prefix: => String) {

    def _defaultPrefix: String = {
      // Prefix "/" gives "/sessiontimer" and prefix "/app" gives "/app/sessiontimer", so exactly
      // one slash joins prefix and path.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getRemainingSessionSeconds: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Authenticator.getRemainingSessionSeconds",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sessiontimer"})
        }
      """
    )
  
    def qrCode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Authenticator.qrCode",
      """
        function(toEncode0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync/qr" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("toEncode", toEncode0)])})
        }
      """
    )
  
  }


}
