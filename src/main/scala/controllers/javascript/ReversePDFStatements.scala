// @GENERATOR:play-routes-compiler

import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }

package controllers.javascript {

  /**
   * Builds JavaScript reverse routes for the PDF statement pages under cm/pdfstatements, each URL
   * formed from the by-name _prefix, _defaultPrefix and a fixed path when the def is evaluated.
   */
  class ReversePDFStatements(_prefix: => String) {

    def _defaultPrefix: String = {
      // Empty when the prefix already ends in "/", else "/", so "/a" and "/a/" both lead to
      // "/a/cm/pdfstatements".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getZipFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.getZipFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/zipfile"})
        }
      """
    )
  
    /**
     * Shares its path with setExportDir; the two differ only by method, GET here and POST there.
     */
    def exportDirForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.exportDirForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/exportdir"})
        }
      """
    )
  
    /**
     * When pattern0 equals the JavaScript literal that the String literal binder gives for null,
     * the URL ends at "example/". Otherwise pattern is unbound through the String path binder and
     * passed to encodeURIComponent, so characters such as "/" are percent-encoded inside the one
     * path segment.
     */
    def getExampleFileName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.getExampleFileName",
      """
        function(pattern0) {
        
          if (pattern0 == """ + implicitly[JavascriptLiteral[String]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/example/"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/example/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pattern", pattern0))})
          }
        
        }
      """
    )
  
    def setExportDir: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.setExportDir",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/exportdir"})
        }
      """
    )
  
    /**
     * The if (true) branch always returns a POST, and its active entry in the list is null when
     * the argument is null.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.filter",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/filter" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * Unlike the Logs sort route, both arguments are null-guarded here, and sort uses the Int
     * binder rather than java.lang.Integer.
     */
    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * Same query shape as the paging route in Logs, with pageNumber through java.lang.Integer and
     * pageSize through Int; only the path differs.
     */
    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * Takes no id; the emitted function posts to a fixed URL with no query string.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements"})
        }
      """
    )
  
    /**
     * The id is unbound through the java.lang.Integer path binder and URI-encoded as the last path
     * segment.
     */
    def file: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PDFStatements.file",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/pdfstatements/file/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
  }


}
