/*
 * Builds JavaScript reverse routes for the DtiView controller actions. Each returns a
 * JavaScriptReverseRoute whose JS function turns its arguments into a GET or POST URL under "cm/"
 * and hands it to _wA. Prefix joining works as in ReverseApplication, with a by-name prefix and a
 * slash added only when needed. Most routes take a required id, followed by optional stmt,
 * bookingId and sorting, paging or filter values in the query string. dti alone chooses among
 * three URL shapes by comparing its arguments.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }
import play.core.routing.ReverseRouteContext


package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * _prefix is by-name, so each route method reads its current value whenever it builds the URL.
   */
  class ReverseDtiView(_prefix: => String) {

    def _defaultPrefix: String = {
      // A prefix of "/ctx" yields "/", giving "/ctx/cm/..."; a prefix of "/" yields "", which
      // avoids a double slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Only id is always sent; stmt, bookingId, sort and ascending are left out when null. For
     * example, dti_sort(3, null, null, 1, true) gives "cm/dti_sort?id=3&sort=1&ascending=true".
     */
    def dti_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_sort",
      """
        function(id0,stmt1,bookingId2,sort3,ascending4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (sort3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort3)), (ascending4 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending4))])})
        }
      """
    )
  
    /**
     * Branch order matters, because id -1 with a null stmt would also match the stmt-null test
     * below it. The comparisons use the JS literals -1 and null, and in JS "== null" also matches
     * undefined. So (-1, null) gives "cm/dti", (7, null) gives "cm/dti/7", and (7, 2) gives
     * "cm/dti/7/2". In every branch, selectedIds is added as an optional query value.
     */
    def dti: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti",
      """
        function(id0,stmt1,selectedIds2) {
        
          if (id0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(-1) + """ && stmt1 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti" + _qS([(selectedIds2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }
        
          if (stmt1 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(selectedIds2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("stmt", stmt1)) + _qS([(selectedIds2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }
        
        }
      """
    )
  
    /**
     * Sends a POST with the same id, stmt and bookingId query values as dti_sort, plus an optional
     * filterActive. The only branch is unconditional.
     */
    def dti_filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_filterForm",
      """
        function(id0,stmt1,bookingId2,filterActive3) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_filterForm" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (filterActive3 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive3))])})
          }
        
        }
      """
    )
  
    /**
     * Places the required id in the path under "cm/dti/b/" and escapes it with encodeURIComponent.
     */
    def dtiByBooking: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dtiByBooking",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/b/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * pageNumber is encoded with the Integer binder and pageSize with the Int binder. Only id is
     * required; the other values are dropped from the query string when null.
     */
    def dti_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_pageSize",
      """
        function(id0,stmt1,bookingId2,pageNumber3,pageSize4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_pagesize" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (pageNumber3 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber3)), (pageSize4 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize4))])})
        }
      """
    )
  
  }


}
