/*
 * Builds Play Call values (an HTTP method plus a URL) for the automatic-export routes, so views
 * and redirects get URLs without writing paths by hand. Every method starts with the by-name
 * _prefix, which is evaluated again on each call, then adds _defaultPrefix and a fixed path. Ids
 * and patterns are bound into path segments through PathBindable and dynamicString. Optional
 * arguments go through QueryStringBindable and are left out of the query string when they equal
 * their default. Some methods choose between two paths by argument, where null values or a Boolean
 * flag select a different route, and no state is kept between calls.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  class ReverseAutomaticExports(_prefix: => String) {

    /**
     * Supplies the separator between prefix and path: "/" unless the prefix already ends in one,
     * so "/app" gives "/app/cm/autexports" and "/" gives "/cm/autexports" with no double slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getZipFile(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/files/zipfile")
    }
  
    def activateAutomaticExport(activate:Boolean, id:Integer): Call = {
      
      // The id fills a path segment, and activate is added as a query parameter only when false,
      // so (true, 5) gives ".../cm/autexports/5/activate" while (false, 5) adds "?activate=false".
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/activate" + queryString(List(if (activate == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("activate", activate)))))
    }
  
    def filesByID(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/files")
    }
  
    def getExampleFileName(pattern:String, exportname:String): Call = {
        
      // When both arguments are null the URL ends at "filename/" with no segment or query;
      // otherwise pattern fills the segment and exportname is appended only when it is non-null.
      if (pattern.asInstanceOf[AnyRef] == null && exportname.asInstanceOf[AnyRef] == null) {
        // route context holding the fixed parameters of this route
        lazy val _rrc = new ReverseRouteContext(Map(("pattern", null), ("exportname", null))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/filename/")
      } else {
        Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/filename/" + dynamicString(implicitly[PathBindable[String]].unbind("pattern", pattern)) + queryString(List(if (exportname.asInstanceOf[AnyRef] == null) None else Some(implicitly[QueryStringBindable[String]].unbind("exportname", exportname)))))
      }
    
    }
  
    def deleteAutomaticExport(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    /**
     * Each default is left out of the URL: files_sort() gives a bare ".../files_sort", while
     * files_sort(3, false) gives "?sort=3&ascending=false", because queryString drops the None
     * entries.
     */
    def files_sort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/files_sort" + queryString(List(if (sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if (ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def files_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // pageNumber 0 and pageSize 200 are the defaults that get omitted, so only changed values
      // appear; for example (2, 200) gives "?pageNumber=2".
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/files_pagesize" + queryString(List(if (pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if (pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def index_tenant(tenantId:Int = -1): Call = {
      
      // A tenantId of -1 leaves the tenant parameter out entirely.
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports_tenant" + queryString(List(if (tenantId == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def downloadFile(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/files/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def files_tenant(tenant:Integer): Call = {
      
      // Unlike the optional parameters elsewhere, tenant is always written to the query string
      // because it is wrapped in Some.
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/files_tenant" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }
  
    def postForm(id:Integer): Call = {
        
      // A null id selects the creation route ".../new", and any other id targets ".../edit/{id}";
      // both use POST.
      if (id.asInstanceOf[AnyRef] == null) {
        // route context holding the fixed parameters of this route
        lazy val _rrc = new ReverseRouteContext(Map(("id", null))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/new")
      } else {
        Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
      }
    
    }
  
    def activate(activate:Boolean): Call = {
      
      // The flag picks the path instead of adding a parameter: true posts to ".../activate" and
      // false to ".../deactivate".
      activate match {
        
        case true => 
          // route context holding the fixed parameters of this route
          lazy val _rrc = new ReverseRouteContext(Map(("activate", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/activate")
  
        case false => 
          // route context holding the fixed parameters of this route
          lazy val _rrc = new ReverseRouteContext(Map(("activate", false))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/deactivate")
  
      }
    
    }
  
    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports_sort" + queryString(List(if (sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if (ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def editMode(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/editMode")
    }
  
    def files(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/files")
    }
  
    def deleteFile(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/files/deleteMore")
    }
  
    def edit(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // Uses the same default handling as files_pageSize, but on the top-level
      // "cm/autexports_pagesize" path.
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports_pagesize" + queryString(List(if (pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if (pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def deleteFileSingle(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/files/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports")
    }
  
    def filesFilter(active:Boolean): Call = {
      
      // active is sent only when false, so true yields the bare filter URL.
      Call("POST", _prefix + { _defaultPrefix } + "cm/autexports/files/filter" + queryString(List(if (active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def newAutExport(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/autexports/new")
    }
  
  }


}
