import play.api.mvc.Call
import play.core.routing.ReverseRouteContext

package controllers {

  /**
   * The conversion pages that the templates link to.
   */
  class ReverseConversions(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions")
    }
  
    def newConversion(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/new")
    }
  
    def delete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/delete")
    }
  
  }

}
