/*
 * Builds two Calls on the same appsync URL joined from the by-name prefix: a GET that starts and a
 * POST that executes.
 */
import play.api.mvc.Call
import play.core.routing.ReverseRouteContext

package controllers {

  class ReverseAppSync(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def start(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "appsync")
    }
  
    def execute(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "appsync")
    }
  
  }

}
