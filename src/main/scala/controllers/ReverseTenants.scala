/*
 * Builds Play Call values, each an HTTP method and a URL, for tenant pages and actions and for one
 * bank-to-tenant move. Every method joins the by-name prefix, which is re-read on each call, to
 * its path through _defaultPrefix. It then adds path segments through PathBindable with
 * dynamicString, and query pairs through QueryStringBindable with queryString. Optional parameters
 * left at their default values are dropped from the query string. The class holds no state of its
 * own.
 */
import play.api.mvc.Call

package controllers {
  import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
  import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

  class ReverseTenants(_prefix: => String) {

    /**
     * Returns an empty string when the prefix already ends in a slash, else "/". So a prefix of
     * "/" gives "/tenants", and "/app" gives "/app/tenants" rather than "/apptenants".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def newTenant(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "tenants/new")
    }
  
    def toggleUserPermission(userId:Int, tenantId:Int): Call = {
      // Both ids are always sent as query pairs, userId first. userId 3 and tenantId 7 give
      // tenants/toggleUserPermission?userId=3&tenantId=7.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleUserPermission" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def deleteTenant(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "tenants/delete")
    }
  
    def toggleTenantUserPermissionModal(userId:Int, tenantId:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleTenantUserPermissionModal" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def editTenantSort(id:java.lang.Integer, sort:Int = -1, ascending:Boolean = true): Call = {
      
      // The id goes into the path, and each query pair is left out at its default.
      // editTenantSort(5, 2, false) gives tenants/edit_sort/5?sort=2&ascending=false, while
      // editTenantSort(5) gives tenants/edit_sort/5.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit_sort/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def prepareDeleteTenantDetails(id:Int): Call = {
      // Carries the id as a path segment, whereas prepareDeleteTenant sends it as a query pair.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/preparedelete")
    }
  
    def modifyTenant(id:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/modify/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      // Same default rule as editTenantSort: indexSort(3) gives tenants_sort?sort=3, and
      // indexSort() gives tenants_sort.
      Call("GET", _prefix + { _defaultPrefix } + "tenants_sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def filter(filterActive:Boolean): Call = {
      // The flag chooses only the HTTP method: false yields GET and true yields POST, both to
      // tenants_filter.
      filterActive match {
      
        case (false) => {
          // Records in the ReverseRouteContext which filterActive value picked this route; the
          // bare _rrc after it forces the lazy value.
          implicit lazy val _rrc = new ReverseRouteContext(Map(("filterActive", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "tenants_filter")
        }
      
        case (true) => {
          implicit lazy val _rrc = new ReverseRouteContext(Map(("filterActive", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "tenants_filter")
        }
      
      }
    }
  
    def indexPageSize(pageNumber:java.lang.Integer = 0, pageSize:Int = 200): Call = {
      
      // pageNumber is dropped at 0 and pageSize at 200; Scala == compares the boxed Integer by
      // value. indexPageSize(0, 50) gives tenants_pagesize?pageSize=50.
      Call("GET", _prefix + { _defaultPrefix } + "tenants_pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def addUser(tenant:Int): Call = {
      // Even on this POST the tenant id travels as a query pair, so tenant 4 gives
      // tenants/adduser?tenant=4.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/adduser" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("tenant", tenant)))))
    }
  
    def importCustomer(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "tenants/import")
    }
  
    def exportUser(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "tenants/exportUser")
    }
  
    def switchToUserAdministration(tenantId:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/switchUserAdministration" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def save(id:java.lang.Integer): Call = {
      // Shares its path with editTenant; only POST versus GET tells the two routes apart.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/edit/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def editTenantWithPage(id:java.lang.Integer, pageNumber:Int = 0, pageSize:Int = 200): Call = {
      
      // Same defaults as indexPageSize, with the id in the path. editTenantWithPage(8, 2) gives
      // tenants/edit_page/8?pageNumber=2.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit_page/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def addWebAuthnPage(userId:Int, tenantId:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/addWebAuthn" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def moveBankToTenant(bankId:Int, tenantId:Int): Call = {
      // This is the only URL here that starts at banks/. Both ids are path segments, so bankId 2
      // and tenantId 9 give banks/2/movetotenant/9.
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("bankId", bankId)) + "/movetotenant/" + dynamicString(implicitly[PathBindable[Int]].unbind("tenantId", tenantId)))
    }
  
    def editTenant(id:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def addWebAuthn(userId:Int, tenantId:Int): Call = {
      // Has the same path and query as addWebAuthnPage; only the POST method separates them.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/addWebAuthn" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def dropUser(tenant:Int): Call = {
      // Mirrors addUser, with the tenant id as a query pair on a POST.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/dropuser" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("tenant", tenant)))))
    }
  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants")
    }
  
    def newTenantDirect(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "tenants/newTenant")
    }
  
    def exportCustomer(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "tenants/exportCustomer")
    }
  
    def prepareDeleteTenant(id:Int): Call = {
      // Sends the id as a query pair, e.g. tenants/preparedelete?id=6.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/preparedelete" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("id", id)))))
    }
  
    def toggleManagingUserPermission(userId:Int, tenantId:Int): Call = {
      // Same query layout as toggleUserPermission, with userId first and then tenantId.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleManagingUserPermission" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
  }

}
