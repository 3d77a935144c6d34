/*
 * Builds the Calls for the fetch schedule list, its single-schedule pages and its bulk actions
 * under "fetchschedule". Three paths serve two methods each: "fetchschedule/new",
 * "fetchschedule/edit/<id>" and "fetchschedule/createmissing" have a GET and a POST method, told
 * apart only by HTTP method. The list controls for sort, page and filter omit values equal to
 * their defaults, so the default state has a bare URL. Each method is a pure function of the
 * prefix and its arguments.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Fetch schedule list and forms.
   */
  class ReverseFetchSchedule(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule")
    }
  
    def newScheduler(): Call = {
      import ReverseRouteContext.empty
      // This is the POST half of "fetchschedule/new"; newSchedulerForm builds the GET.
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/new")
    }
  
    def edit(id:Int): Call = {
      import ReverseRouteContext.empty
      // id 12 gives "/fetchschedule/edit/12", and update posts to the same URL.
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)))
    }
  
    def editMode(id:Int): Call = {
      import ReverseRouteContext.empty
      // This adds "/editMode" to the edit path, as in "/fetchschedule/edit/12/editMode".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/editMode")
    }
  
    def update(id:Int): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)))
    }
  
    def deleteSchedule(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // This targets one schedule by its path id, while delete below posts to
      // "fetchschedule/delete" with no id in the URL.
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/delete/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def fetchSchedule(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // Like deleteSchedule, this targets one schedule by id; fetch below carries no id.
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/fetch/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def getExampleExportDir(pattern:String = null, _pf_escape_type:String = null): Call = {
      import ReverseRouteContext.empty
      // type is a Scala keyword, so the argument is named _pf_escape_type but written under the
      // query name "type". getExampleExportDir("p", "t") gives
      // "/fetchschedule/exampledir?pattern=p&type=t".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/exampledir" + queryString(List(if(pattern == null) None else Some(implicitly[QueryStringBindable[String]].unbind("pattern", pattern)), if(_pf_escape_type == null) None else Some(implicitly[QueryStringBindable[String]].unbind("type", _pf_escape_type)))))
    }
  
    def createMissingSchedulesPage(bankIds:String, tenantId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // bankIds is always written and tenantId only when not null. createMissingSchedules below
      // posts to the same path.
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/createmissing" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bankIds", bankIds)), if(tenantId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  
    def createMissingSchedules(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/createmissing")
    }
  
    /**
     * Values equal to the defaults are left out of the query string: indexSort() gives
     * "/fetchschedule/sort" and indexSort(4, false) gives "/fetchschedule/sort?sort=4&ascending=false".
     */
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def indexPageSize(page:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // indexPageSize(2) gives "/fetchschedule/page?page=2", and indexPageSize(0, 50) gives
      // "?pageSize=50" alone.
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/page" + queryString(List(if(page == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("page", page)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    /**
     * Tenant 0 stands for all tenants, since SortingHandler.setTenant clears the preselection for
     * ids below 1.
     */
    def index_tenant(tenantId:Int): Call = {
      import ReverseRouteContext.empty
      // tenantId is a path segment rather than a query value, so index_tenant(0) gives
      // "/fetchschedule/tenant/0".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/tenant/" + dynamicString(implicitly[PathBindable[Int]].unbind("tenantId", tenantId)))
    }
  
    /**
     * Shares its path with newScheduler and differs only by GET.
     */
    def newSchedulerForm(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/new")
    }
  
    def delete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/delete")
    }
  
    def fetch(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/fetch")
    }
  
    def index_filter(active:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // active is left out when true: index_filter(false) gives
      // "/fetchschedule/filter?active=false", and index_filter() has no query string.
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/filter" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def resetSchedulers(): Call = {
      import ReverseRouteContext.empty
      // This has no arguments, so the URL is always "/fetchschedule/reset".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/reset")
    }
  
    def adjustAssignedUsers(tenantId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // adjustAssignedUsers() gives "/fetchschedule/adjustusers", and a tenant id appends
      // "?tenantId=...".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/adjustusers" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  
  }

}
