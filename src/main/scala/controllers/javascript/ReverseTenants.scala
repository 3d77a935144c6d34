/*
 * Produces JavaScript reverse routes for the tenant administration endpoints, one method per
 * controller action, each returning a JavaScriptReverseRoute that pairs the action name with the
 * source of a JavaScript function. That function returns the result of _wA with an HTTP method and
 * a URL assembled from the prefix, _defaultPrefix, a fixed path, path segments passed through
 * encodeURIComponent and a query string built by _qS. Parameter encoding comes from the implicit
 * PathBindable, QueryStringBindable and JavascriptLiteral instances, whose JavaScript snippets are
 * spliced into the source each time a method is called.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }

package controllers.javascript {

  /**
   * The prefix is a by-name parameter, so it is evaluated again each time a route method builds
   * its source rather than once at construction.
   */
  class ReverseTenants(_prefix: => String) {
    /**
     * Returns "" when the prefix already ends in "/", else "/", so "/admin" plus "tenants" gives
     * "/admin/tenants" and "/" gives "/tenants" with no doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def newTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.newTenant",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/new"})
        }
      """
    )
  
    /**
     * Both ids are required query parameters with no null check, so toggleUserPermission(3, 7)
     * yields a GET for .../tenants/toggleUserPermission?userId=3&tenantId=7.
     */
    def toggleUserPermission: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleUserPermission",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleUserPermission" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    def deleteTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.deleteTenant",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/delete"})
        }
      """
    )
  
    /**
     * Takes the same two required query parameters as toggleUserPermission but targets a different
     * path.
     */
    def toggleTenantUserPermissionModal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleTenantUserPermissionModal",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleTenantUserPermissionModal" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * The id goes into the path through encodeURIComponent, while sort and ascending are optional:
     * null for either drops it, so editTenantSort(5, null, true) gives
     * .../tenants/edit_sort/5?ascending=true.
     */
    def editTenantSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantSort",
      """
        function(id0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit_sort/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(sort1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )
  
    /**
     * Carries the id as a path segment ("tenants/4/preparedelete"), unlike prepareDeleteTenant,
     * which sends it as the id query parameter.
     */
    def prepareDeleteTenantDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.prepareDeleteTenantDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/preparedelete"})
        }
      """
    )
  
    def modifyTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.modifyTenant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/modify/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Both parameters are optional; with both null the URL is just .../tenants_sort with no query
     * string.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * Chooses the HTTP method from the argument: the literal false gives GET and true gives POST
     * to the same tenants_filter URL. The comparison is JavaScript's loose ==, and a value
     * matching neither branch makes the function return undefined instead of a route.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.filter",
      """
        function(filterActive0) {
        
          if (filterActive0 == """ + implicitly[JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_filter"})
          }
        
          if (filterActive0 == """ + implicitly[JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_filter"})
          }
        
        }
      """
    )
  
    /**
     * pageNumber is bound as java.lang.Integer and pageSize as Int, and both are optional:
     * indexPageSize(2, 25) gives ?pageNumber=2&pageSize=25, and null for one leaves only the
     * other.
     */
    def indexPageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.indexPageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * The tenant id travels in the query string of a POST, e.g. .../tenants/adduser?tenant=9;
     * dropUser has the same shape with dropuser.
     */
    def addUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addUser",
      """
        function(tenant0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/adduser" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    def importCustomer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.importCustomer",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/import"})
        }
      """
    )
  
    /**
     * exportUser and exportCustomer are argument-free POSTs whose URLs differ only in the final
     * segment.
     */
    def exportUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.exportUser",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/exportUser"})
        }
      """
    )
  
    /**
     * Unlike the optional parameters elsewhere, tenantId is bound without a null check.
     */
    def switchToUserAdministration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.switchToUserAdministration",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/switchUserAdministration" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0)])})
        }
      """
    )
  
    /**
     * Builds the same "tenants/edit/<id>" URL as editTenant but with POST, so the HTTP method
     * alone tells the two routes apart.
     */
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.save",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Combines a path id with optional pageNumber and pageSize query parameters;
     * editTenantWithPage(3, 1, 50) gives .../tenants/edit_page/3?pageNumber=1&pageSize=50.
     */
    def editTenantWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantWithPage",
      """
        function(id0,pageNumber1,pageSize2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit_page/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(pageNumber1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber1)), (pageSize2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize2))])})
        }
      """
    )
  
    /**
     * addWebAuthnPage (GET) and addWebAuthn (POST) build the identical tenants/addWebAuthn URL
     * with both ids required; only the method differs.
     */
    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addWebAuthnPage",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/addWebAuthn" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * The only route here outside the tenants path: both ids are path segments, so
     * moveBankToTenant(12, 3) gives .../banks/12/movetotenant/3.
     */
    def moveBankToTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.moveBankToTenant",
      """
        function(bankId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("bankId", bankId0)) + "/movetotenant/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1))})
        }
      """
    )
  
    def editTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addWebAuthn",
      """
        function(userId0,tenantId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/addWebAuthn" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    def dropUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.dropUser",
      """
        function(tenant0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/dropuser" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    /**
     * Takes no arguments; with prefix "/" the function returns a GET for "/tenants".
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants"})
        }
      """
    )
  
    /**
     * A GET on tenants/newTenant, separate from newTenant, which POSTs to tenants/new.
     */
    def newTenantDirect: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.newTenantDirect",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/newTenant"})
        }
      """
    )
  
    def exportCustomer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.exportCustomer",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/exportCustomer"})
        }
      """
    )
  
    /**
     * Sends the id as a required query parameter (.../tenants/preparedelete?id=4), whereas
     * prepareDeleteTenantDetails puts it in the path.
     */
    def prepareDeleteTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.prepareDeleteTenant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/preparedelete" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("id", id0)])})
        }
      """
    )
  
    /**
     * Uses the same required userId and tenantId query pair as toggleUserPermission, under
     * tenants/toggleManagingUserPermission.
     */
    def toggleManagingUserPermission: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleManagingUserPermission",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleManagingUserPermission" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
  }

}
