// @GENERATOR:play-routes-compiler


import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }


package controllers.javascript {

  /**
   * Builds JavaScriptReverseRoute values whose JavaScript source turns calls to
   * controllers.Conversions actions into a method and URL, passed to the client-side _wA helper.
   * Each method splices the current _prefix and _defaultPrefix into a JavaScript function body, so
   * one Scala call yields one route definition. Arguments reach the URL either as path segments,
   * through PathBindable.javascriptUnbind and encodeURIComponent, or as query parameters collected
   * into an array for _qS. Because _prefix is a by-name parameter, it is read again each time a
   * route is built, and a later change to it shows up in routes built afterwards.
   */
  class ReverseConversions(_prefix: => String) {

    /**
     * Adds a slash only when _prefix lacks a trailing one. For example, _prefix "/" gives "" and
     * the URL "/cm/conversions", while "/app" gives "/" and "/app/cm/conversions".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Shares the path "cm/conversions/import" with importFile, and only the HTTP method tells them
     * apart (GET here, POST there).
     */
    def importConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.importConversion",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/import"})
        }
      """
    )
  
    def askDelete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.askDelete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/ask"})
        }
      """
    )
  
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/duplicate"})
        }
      """
    )
  
    /**
     * The id goes through the Integer path binder and then encodeURIComponent, so the value stays
     * within the single segment between "cm/conversions/" and "/ask".
     */
    def askDeleteConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.askDeleteConversion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/ask"})
        }
      """
    )
  
    def newConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.newConversion",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/new"})
        }
      """
    )
  
    /**
     * Picks the URL at run time in the browser. If id0 equals the literal JavascriptLiteral
     * renders for a null Integer, it posts to ".../new". Any other value falls to the if (true)
     * branch, so the function always returns one of the two requests.
     */
    def postForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.postForm",
      """
        function(id0) {
        
          if (id0 == """ + implicitly[JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/new"})
          }
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }
        
        }
      """
    )
  
    /**
     * A null argument becomes a null entry in the array given to _qS, where the other parameters
     * keep their place. Sort goes through the Int binder and ascending through the Boolean one.
     */
    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    def duplicateId: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.duplicateId",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )
  
    /**
     * Unlike edit, this route has no null case, so a null id0 is still handed to the binder.
     */
    def editEditMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.editEditMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/editMode"})
        }
      """
    )
  
    /**
     * A null id0 yields the bare "cm/conversions/edit/" with its trailing slash, and any other
     * value yields "cm/conversions/edit/" followed by the encoded id.
     */
    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.edit",
      """
        function(id0) {
        
          if (id0 == """ + implicitly[JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }
        
        }
      """
    )
  
    /**
     * idsList0 travels as a single path segment. Because encodeURIComponent runs after the String
     * binder, separators such as commas arrive escaped, so the whole list stays one segment.
     */
    def exportConversions: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.exportConversions",
      """
        function(idsList0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/export/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("idsList", idsList0))})
        }
      """
    )
  
    /**
     * pageNumber0 uses the Integer query binder and pageSize1 the Int one. Either argument may be
     * null, and its entry is then null in the _qS array.
     */
    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * The null check is against the String literal for null, which produces
     * "cm/conversions/date/". Otherwise a pattern such as "dd/MM/yyyy" is passed through
     * encodeURIComponent, so its slashes become %2F and the pattern stays one segment rather than
     * adding path levels.
     */
    def getExampleDate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.getExampleDate",
      """
        function(pattern0) {
        
          if (pattern0 == """ + implicitly[JavascriptLiteral[String]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/date/"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/date/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("pattern", pattern0))})
          }
        
        }
      """
    )
  
    /**
     * Posts to the same path that importConversion requests with GET.
     */
    def importFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.importFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/import"})
        }
      """
    )
  
    /**
     * Takes no arguments, so the request itself carries nothing that identifies what is to be
     * deleted.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions"})
        }
      """
    )
  
    /**
     * tenantId0 is sent only as a query parameter through the Int binder, with a null going to _qS
     * as a null entry.
     */
    def index_Tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_Tenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )
  
    /**
     * french0 is sent as a Boolean query parameter named "french", and a null value becomes a null
     * entry in the _qS array.
     */
    def defaultConversions: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.defaultConversions",
      """
        function(french0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/create_default" + _qS([(french0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("french", french0))])})
        }
      """
    )
  
  }

}
