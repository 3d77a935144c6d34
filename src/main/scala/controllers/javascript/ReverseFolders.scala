/*
 * Builds JavaScript reverse routes for the Folders controller actions. Each method returns a
 * JavaScriptReverseRoute that pairs the action's name with the source of a JS function; that
 * function takes the route's arguments, assembles a URL and HTTP method, and passes them to _wA.
 * Every URL starts with the by-name _prefix followed by _defaultPrefix, so the prefix is read
 * again each time a route function is built. The implicit PathBindable and QueryStringBindable
 * instances supply unbind functions as JS source, which are spliced into the script and turn
 * argument values into text in the browser. Routes that share a path but differ in method choose
 * GET or POST from a boolean argument.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * _prefix is by-name, so a prefix that changes after construction is picked up by every later
   * route call.
   */
  class ReverseFolders(_prefix: => String) {

    /**
     * Gives the separator between _prefix and each route path: empty when the prefix already ends
     * in a slash, otherwise "/". For example, "/app" gives "/app/folders" and "/" gives
     * "/folders", so the result never has a double slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Takes no arguments and always issues a POST, so the URL depends only on the prefix.
     */
    def deleteFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.deleteFiles",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/delete"})
        }
      """
    )
  
    /**
     * Both query arguments are optional in the script: a null argument puts null into the array
     * given to _qS instead of calling the unbind function. pageNumber uses the java.lang.Integer
     * binder while pageSize uses the Int binder.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.indexPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    def listFilesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFilesPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * Has the same null handling as indexPage; sort is unbound as java.lang.Integer under "sort",
     * and ascending as Boolean under "ascending".
     */
    def listFilesSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFilesSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    def sendFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.sendFiles",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/send"})
        }
      """
    )
  
    /**
     * The post flag picks the method for the same "folders/<id>/edit" path: equal to the JS
     * literal for false gives GET, and equal to true gives POST. The test uses JS ==, and a value
     * that matches neither branch makes the function return undefined. The id is unbound by the
     * PathBindable and then passed through encodeURIComponent, so it stays a single path segment.
     */
    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.editMode",
      """
        function(id0,post1) {
        
          if (post1 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
          }
        
          if (post1 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
          }
        
        }
      """
    )
  
    /**
     * Uses the same flag scheme as editMode but without an id: false gives GET and true gives
     * POST, both on "folders/new".
     */
    def newFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.newFolder",
      """
        function(post0) {
        
          if (post0 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/new"})
          }
        
          if (post0 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/new"})
          }
        
        }
      """
    )
  
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * The unbound and encoded id becomes the last path segment, after "folders/upload/", and the
     * request is always a POST.
     */
    def uploadChunk: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.uploadChunk",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/upload/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/deletefolder"})
        }
      """
    )
  
    def createBankOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.createBankOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/create"})
        }
      """
    )
  
    /**
     * Unlike the other query routes in this class, tenant has no null guard, so its argument
     * always goes through the Integer unbind function.
     */
    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_tenant" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    /**
     * Combines two encoded path segments, id and dzuuid, with an optional fileName query argument
     * that stays null in the array when the argument is null.
     */
    def uploadDone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.uploadDone",
      """
        function(id0,dzuuid1,fileName2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/upload/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("dzuuid", dzuuid1)) + _qS([(fileName2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("fileName", fileName2))])})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders"})
        }
      """
    )
  
    def listFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFiles",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files"})
        }
      """
    )
  
    /**
     * Works like editMode but on "folders/<id>" without the "/edit" suffix; the flag again picks
     * GET or POST, and any other value returns undefined.
     */
    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.edit",
      """
        function(id0,post1) {
        
          if (post1 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
          }
        
          if (post1 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
          }
        
        }
      """
    )
  
  }

}
