// @GENERATOR:play-routes-compiler

import play.api.mvc.Call


package controllers {

  /**
   * Builds Play `Call` values (HTTP method plus URL) for the folder and file routes, so that
   * templates and controllers never assemble these URLs by hand. Each method joins the by-name
   * `_prefix`, a separator from `_defaultPrefix` and a fixed path. Path parameters go through
   * `PathBindable`, and query parameters go through `QueryStringBindable`. A query parameter equal
   * to its declared default is left out. Methods taking a `post` flag return GET or POST on the
   * same URL.
   */
  class ReverseFolders(_prefix: => String) {
    /**
     * Gives "/" unless the prefix already ends with a slash, so the join never doubles or drops
     * the separator: prefix "/" yields "/folders", prefix "/app" yields "/app/folders". Because
     * `_prefix` is by-name, it is evaluated again on every call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def deleteFiles(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/files/delete")
    }
  
    /**
     * Each argument equal to its default becomes None, and `queryString` drops Nones, giving an
     * empty string when none remain. So indexPage() gives "/folders_pagesize" and indexPage(2)
     * gives "/folders_pagesize?pageNumber=2".
     */
    def indexPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def listFilesPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders/files_page" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    /**
     * A sort of -1 and ascending true are omitted, so listFilesSort(3, false) gives
     * "/folders/files_sort?sort=3&ascending=false".
     */
    def listFilesSort(sort:Integer = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders/files_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def sendFiles(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/files/send")
    }
  
    /**
     * Both branches build the same URL, for example "/folders/5/edit" for id 5; only the method
     * and the context map's "post" entry differ.
     */
    def editMode(id:Integer, post:Boolean): Call = {
      if (!post) {
        // route context of the GET variant
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
        // `dynamicString` escapes the unbound id so that it stays a single path segment.
        Call("GET", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit")
      }
      else {
        // route context of the POST variant
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit")
      }
    }
  
    /**
     * Same GET/POST split as editMode, on the fixed path "folders/new".
     */
    def newFolder(post:Boolean): Call = {
      if (!post) {
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "folders/new")
      }
      else {
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "folders/new")
      }
    }
  
    /**
     * Same default-omission rule as listFilesSort, applied to the "folders_sort" path.
     */
    def indexSort(sort:Integer = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    /**
     * The id becomes the last path segment, with no query string.
     */
    def uploadChunk(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/upload/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def deleteFolder(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/deletefolder")
    }
  
    def createBankOrders(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/files/create")
    }
  
    /**
     * `tenant` has no default, so it is always in the query: tenant 7 gives
     * "/folders_tenant?tenant=7".
     */
    def index_tenant(tenant:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders_tenant" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }
  
    /**
     * `id` and `dzuuid` become two escaped path segments. `fileName` is added to the query only
     * when it is non-null, so uploadDone(4, "u1") gives "/folders/upload/4/u1".
     */
    def uploadDone(id:Integer, dzuuid:String, fileName:String = null): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders/upload/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("dzuuid", dzuuid)) + play.core.routing.queryString(List(if(fileName == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("fileName", fileName)))))
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "folders/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders")
    }
  
    def listFiles(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "folders/files")
    }
  
    /**
     * Like editMode but without the "/edit" suffix, giving "/folders/5" for id 5 under both
     * methods.
     */
    def edit(id:Integer, post:Boolean): Call = {
      if (!post) {
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
      }
      else {
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
      }
    }
  
  }

}
