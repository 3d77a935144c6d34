import play.api.mvc.{ QueryStringBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString }

package controllers {

  /**
   * Reverse routes of the Authenticator actions that the templates link to.
   */
  class ReverseAuthenticator(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def qrCode(toEncode:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "appsync/qr" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("toEncode", toEncode)))))
    }
  
  }

}
