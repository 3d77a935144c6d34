import _root_.controllers.Assets.Asset
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.ReverseRouteContext

package controllers {

  /**
   * Versioned public assets, as Play's own generated reverse router builds them.
   */
  class ReverseAssets(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/assets/..."
     * and "/" gives "/assets/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The route fixes path to "/public"; the context hands that value to Asset's PathBindable,
     * which looks up the fingerprinted name of the file under it. The file is a wildcard path
     * part, so it is not passed through dynamicString and its slashes stay as they are.
     */
    def versioned(file:Asset): Call = {
      implicit lazy val _rrc = new ReverseRouteContext(Map(("path", "/public"))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "assets/" + implicitly[PathBindable[Asset]].unbind("file", file))
    }
  
  }

}
