/*
 * Builds JavaScript reverse routes for the Originators controller actions. Each is a
 * JavaScriptReverseRoute holding the action's name and the source of a JS function that forms a
 * URL from _prefix, _defaultPrefix and a fixed path, then calls _wA with that URL and the action's
 * HTTP method. Path arguments go through a PathBindable unbind function and then
 * encodeURIComponent, while query arguments go through a QueryStringBindable unbind function into
 * the array given to _qS. No action here switches method on a flag, and only create guards its
 * query argument against null.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * _prefix is evaluated on each use, both inside _defaultPrefix and in every route body.
   */
  class ReverseOriginators(_prefix: => String) {

    /**
     * Empty when _prefix ends in "/", otherwise "/". For example, "/" gives "/originators" and
     * "/x" gives "/x/originators".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/duplicate"})
        }
      """
    )
  
    /**
     * A null type leaves null in the query array; a non-null type is unbound under the name
     * "type".
     */
    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.create",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/new" + _qS([(type0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("type", type0))])})
        }
      """
    )
  
    /**
     * Both page arguments are always unbound, with no null check, as pageNumber and pageSize.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_pages" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1)])})
        }
      """
    )
  
    /**
     * Here type is an encoded path segment rather than a query argument as in create, and the
     * request is a POST to "originators/create/<type>".
     */
    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.saveNew",
      """
        function(type0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/create/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )
  
    def indexWithTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexWithTenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_tenant" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    def duplicateOriginator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.duplicateOriginator",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )
  
    /**
     * Always issues a GET, with the encoded id as the segment before "/edit".
     */
    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.editMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )
  
    /**
     * sort and ascending are always unbound, with no null guard, unlike the matching folder route.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * The update path puts the id after "update/", while edit and deleteOriginator put it directly
     * after "originators/".
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/update/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.edit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators"})
        }
      """
    )
  
    /**
     * Sends a POST to "originators/<id>/delete"; the id-less delete route posts to
     * "originators/delete" instead.
     */
    def deleteOriginator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.deleteOriginator",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
  }

}
