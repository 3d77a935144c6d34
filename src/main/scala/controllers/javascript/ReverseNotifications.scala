/*
 * Builds JavaScript reverse routes for the notification actions. Each method returns a
 * JavaScriptReverseRoute that names a controller action and carries the source of a JS function
 * passing an HTTP method and a URL to _wA. URLs start with the by-name _prefix plus the separator
 * chosen by _defaultPrefix. Identifiers in the path come from a PathBindable unbind snippet
 * wrapped in encodeURIComponent, while query parameters go through QueryStringBindable snippets
 * into _qS. Parameters wrapped in a null check are optional on the JS side, and unwrapped ones are
 * always unbound.
 */
package controllers.javascript {
  import play.api.routing.JavaScriptReverseRoute

  // JavaScript reverse routes for controllers.Notifications
  class ReverseNotifications(_prefix: => String) {

    /**
     * Yields "" when _prefix ends in "/" and "/" otherwise, so a slash is added only when the
     * prefix lacks a trailing one. For example, prefix "/ui" gives "/ui/notifications" and prefix
     * "/" gives "/notifications". _prefix is evaluated again on each call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Takes no arguments, so the URL is a constant string apart from the prefix, and no _qS call
     * is emitted.
     */
    def fetch: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.fetch",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/fetch"})
        }
      """
    )
  
    /**
     * The id goes into the path: the java.lang.Integer path unbind snippet turns it into text, and
     * encodeURIComponent escapes that text before it is appended after notifications/print/.
     */
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.print",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/print/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Both paging parameters are optional; pageNumber uses a java.lang.Integer binder and pageSize
     * an Int binder. A null for either one leaves a null entry in the list passed to _qS.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.indexPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    def getVOPDetailsFromSendItem: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.getVOPDetailsFromSendItem",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/vop/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def fetchDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.fetchDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/fetchDetails/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * The JS body wraps its return in a condition that is always true, so every call yields a POST
     * to notifications/filter with the optional active flag.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.filter",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/filter" + _qS([(active0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * Here the encoded id sits between two fixed segments, so id 7 gives the path
     * notifications/7/delete under the prefix.
     */
    def deleteNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.deleteNotification",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    /**
     * id, sort and ascending are unbound without null guards; only sendId may be omitted.
     */
    def detailSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailSort",
      """
        function(id0,sort1,ascending2,sendId3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailsort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort1), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2), (sendId3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sendId", sendId3))])})
        }
      """
    )
  
    /**
     * filter is bound with the String query binder and, like id, is always unbound; sendId is the
     * only optional argument.
     */
    def detailFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailFilter",
      """
        function(id0,filter1,sendId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailfilt" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("filter", filter1), (sendId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sendId", sendId2))])})
        }
      """
    )
  
    /**
     * id is required, while pageNumber, pageSize and sendId are null-guarded; as in indexPage,
     * pageSize uses the Int binder.
     */
    def detailPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailPage",
      """
        function(id0,pageNumber1,pageSize2,sendId3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailpage" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (pageNumber1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber1)), (pageSize2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize2)), (sendId3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sendId", sendId3))])})
        }
      """
    )
  
    /**
     * Both sort and ascending are unbound unconditionally, so neither can be left out of the
     * query.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * notificationId is the single query parameter, and it has no null guard.
     */
    def updateVopNamesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.updateVopNamesPage",
      """
        function(notificationId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/updateVopNames" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("notificationId", notificationId0)])})
        }
      """
    )
  
    def importForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.importForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/import"})
        }
      """
    )
  
    /**
     * Shares notifications/upload with uploadDone; this POST carries no arguments, while
     * uploadDone is a GET with a required numberOfFiles count.
     */
    def uploadChunk: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.uploadChunk",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/upload"})
        }
      """
    )
  
    def uploadDone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.uploadDone",
      """
        function(numberOfFiles0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/upload" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("numberOfFiles", numberOfFiles0)])})
        }
      """
    )
  
    /**
     * Combines both styles: the encoded id is a path segment after notifications/details/, and the
     * optional sendId follows as a query string built by _qS.
     */
    def getDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.getDetails",
      """
        function(id0,sendId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/details/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(sendId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sendId", sendId1))])})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications"})
        }
      """
    )
  
    /**
     * Follows the same path-segment pattern as print, with the encoded id appended after
     * notifications/file/.
     */
    def file: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.file",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/file/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
  }

}
