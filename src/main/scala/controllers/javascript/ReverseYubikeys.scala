/*
 * Builds JavaScript source for client-side reverse routing of the Yubikeys controller actions, so
 * browser code can work out the HTTP method and URL of each action. Each method returns a
 * JavaScriptReverseRoute that pairs the action's name with the text of a JavaScript function. That
 * text is assembled by splicing the route prefix and the Play binders' JavaScript unbind functions
 * into string literals. The generated functions call _wA with a method and URL, and pass _qS a
 * list of query parameters in which null entries stand for omitted ones. Routes with an optional
 * userId choose between a shorter path and one that carries the id.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }

package controllers.javascript {

  /**
   * _prefix is by-name, so it is re-read every time a route is built, and a prefix that changes
   * after construction shows up in later routes.
   */
  class ReverseYubikeys(_prefix: => String) {

    /**
     * Supplies the separator between the prefix and the route path so that exactly one slash joins
     * them. Prefix "/app" gives "/app" + "/" + "yubikeys", while prefix "/" gives "/" + "" +
     * "yubikeys", that is "/yubikeys". An empty prefix does not end with "/", so it also yields
     * "/yubikeys".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The JavaScript compares userId0 with the null literal produced by JavascriptLiteral. When it
     * is null the function targets the plain yubikeys/add path, and otherwise it appends the id as
     * an encoded path segment. The trailing if (true) branch acts as the else case.
     */
    def addTokenPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addTokenPage",
      """
        function(userId0) {
        
          if (userId0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))})
          }
        
        }
      """
    )
  
    /**
     * token and encryptedURI always go into the _qS list, while userId2 becomes null when absent
     * and is left to _qS to drop. The POST path is the same either way.
     */
    def addOath: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addOath",
      """
        function(token0,encryptedURI1,userId2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("token", token0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("encryptedURI", encryptedURI1), (userId2 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId2))])})
        }
      """
    )
  
    /**
     * Unlike addWebAuthnPage, the optional user id travels as a query parameter rather than a path
     * segment, so the POST always goes to yubikeys/addWebAuthn.
     */
    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addWebAuthn",
      """
        function(userId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn" + _qS([(userId0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))])})
        }
      """
    )
  
    /**
     * tokenId is always a path segment, unbound as Int, and the user id adds a second segment only
     * when it is non-null. For example, tokenId 3 with userId 9 gives yubikeys/remove/3/9, and
     * with no user id just yubikeys/remove/3.
     */
    def removeTokenPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.removeTokenPage",
      """
        function(tokenId0,userId1) {
        
          if (userId1 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0))})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId1))})
          }
        
        }
      """
    )
  
    /**
     * The sort key and ascending flag are optional query parameters, each replaced by null when
     * absent. A non-null userId2 switches the path from yubikeys_sort to yubikeys_sort/ followed
     * by the encoded id, and both branches build the same query list.
     */
    def sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.sort",
      """
        function(sort0,ascending1,userId2) {
        
          if (userId2 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_sort/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId2)) + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
          }
        
        }
      """
    )
  
    /**
     * With no user id the URL is the bare yubikeys listing; otherwise the id follows as one
     * encoded segment after the yubikeys/ prefix that indexFromTenant extends with two segments.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.index",
      """
        function(userId0) {
        
          if (userId0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))})
          }
        
        }
      """
    )
  
    /**
     * Neither argument is checked for null: both ids are unbound into path segments
     * unconditionally, giving yubikeys/edit/ then the token id, a slash, and the user id.
     */
    def editDescription: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.editDescription",
      """
        function(tokenId0,userId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/edit/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId1))})
        }
      """
    )
  
    /**
     * Makes the same null-or-segment choice as addTokenPage, on the yubikeys/addWebAuthn path that
     * addWebAuthn also POSTs to.
     */
    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addWebAuthnPage",
      """
        function(userId0) {
        
          if (userId0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))})
          }
        
        }
      """
    )
  
    /**
     * The JavaScript parameters are ordered userId0, tenantId1, but the URL places the tenant id
     * first, so indexFromTenant(5, 2) builds yubikeys/2/5.
     */
    def indexFromTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.indexFromTenant",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId1)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))})
        }
      """
    )
  
    /**
     * Shares the yubikeys/remove/ path with removeTokenPage but is a POST. Here the token id is
     * unbound as java.lang.Integer, and the user id goes into the query string instead of a second
     * segment.
     */
    def removeToken: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.removeToken",
      """
        function(tokenId0,userId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("tokenId", tokenId0)) + _qS([(userId1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId1))])})
        }
      """
    )
  
    /**
     * GET counterpart of addOath: a null user id gives yubikeys/addOath, and any other value is
     * appended as an encoded segment.
     */
    def addOathPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addOathPage",
      """
        function(userId0) {
        
          if (userId0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))})
          }
        
        }
      """
    )
  
    /**
     * POSTs to yubikeys/add, sending the optional user id as a query parameter rather than the
     * path segment addTokenPage uses.
     */
    def addToken: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addToken",
      """
        function(userId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add" + _qS([(userId0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId0))])})
        }
      """
    )
  
    /**
     * Both paging values are optional query parameters that become null when absent; pageNumber is
     * unbound as java.lang.Integer and pageSize as Int. A non-null userId2 moves the request from
     * yubikeys_page to yubikeys_page/ plus the encoded id.
     */
    def pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.pageSize",
      """
        function(pageNumber0,pageSize1,userId2) {
        
          if (userId2 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_page/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("userId", userId2)) + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
          }
        
        }
      """
    )
  
  }

}
