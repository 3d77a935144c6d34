/*
 * Builds the client-side JavaScript reverse routes for the Accounts controller actions. Each
 * method returns a JavaScriptReverseRoute that pairs an action name with the source of a JS
 * function. That source is put together in Scala by splicing in the URL prefix, a separator slash
 * and each parameter's bindable `javascriptUnbind` function. When the generated function runs in
 * the browser, it passes an HTTP method and a URL to `_wA`, and `_qS` assembles any query
 * parameters.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }

package controllers.javascript {

  /**
   * `_prefix` is by-name, so it is read again each time a route string is built, once for the URL
   * itself and once inside `_defaultPrefix`.
   */
  class ReverseAccounts(_prefix: => String) {
    // Adds a slash between the prefix and the route path unless the prefix already ends with one
    def _defaultPrefix: String = {
      // With prefix "/" this yields "", so `index` builds "/accounts". With prefix "/app" it
      // yields "/", giving "/app/accounts".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The `type` path segment is converted by PathBindable[String] and then passed through
     * `encodeURIComponent`. `saveNew` uses the same URL with POST.
     */
    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.create",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/new/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )
  
    /**
     * Takes no arguments and does not identify an account in its URL, unlike
     * `deleteSingleAccountQuestion`.
     */
    def deleteQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.deleteQuestion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/deleteQuestion"})
        }
      """
    )
  
    /**
     * Each query parameter is unbound only when it is non-null. Otherwise a null entry goes to
     * `_qS`, so `(2, null)` contributes only pageNumber.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * `id` goes into the path through PathBindable[Integer]. `context` is always handed to its
     * unbinder, but `tab` is null-checked first.
     */
    def view: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.view",
      """
        function(id0,context1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context1), (tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
    /**
     * Same path as `create`; only the POST method differs.
     */
    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.saveNew",
      """
        function(type0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/new/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )
  
    /**
     * Both `sort` (Int) and `ascending` (Boolean) are optional in the same null-checked way.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * `active` never appears in the URL and only picks the method, compared with JS `==` against
     * the literals for false and true. false gives GET and true gives POST, both to
     * accounts/filter. Any value matching neither falls through and the function returns
     * undefined.
     */
    def indexWithFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexWithFilter",
      """
        function(active0) {
        
          if (active0 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/filter"})
          }
        
          if (active0 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/filter"})
          }
        
        }
      """
    )
  
    /**
     * Same parameters and query handling as `view`, with "/edit" appended after the encoded id.
     */
    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.edit",
      """
        function(id0,context1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context1), (tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
    /**
     * `tenant` is unbound through QueryStringBindable[Integer] without a null check.
     */
    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_tenant" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    /**
     * POSTs to the same path that `view` GETs. Query order is `type` (optional) and then `context`
     * (always).
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.update",
      """
        function(id0,type1,context2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(type1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("type", type1)), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context2)])})
        }
      """
    )
  
    /**
     * `type` becomes an encoded path segment after "accounts/calcBic/". `newAccount`, `id` and
     * `context` are all passed unconditionally, in that order. `calculateIban` has the same shape.
     */
    def calculateBic: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.calculateBic",
      """
        function(type0,newAccount1,id2,context3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/calcBic/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("newAccount", newAccount1), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context3)])})
        }
      """
    )
  
    /**
     * Places the encoded id before "/deleteQuestion", unlike the parameterless collection-level
     * route.
     */
    def deleteSingleAccountQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.deleteSingleAccountQuestion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/deleteQuestion"})
        }
      """
    )
  
    /**
     * No parameters, so nothing identifying the account is carried in the URL.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/delete"})
        }
      """
    )
  
    /**
     * Plain GET with no query string. Paging and sorting go through the separate accounts_page and
     * accounts_sort paths.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts"})
        }
      """
    )
  
    /**
     * Mirrors `calculateBic` but targets "accounts/calcIban/".
     */
    def calculateIban: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.calculateIban",
      """
        function(type0,newAccount1,id2,context3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/calcIban/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("newAccount", newAccount1), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context3)])})
        }
      """
    )
  
  }

}
