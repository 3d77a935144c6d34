/*
 * Builds Play `Call` values (HTTP method plus URL) for the account overview routes, so callers get
 * route URLs without writing the paths themselves. Every route method joins the by-name `_prefix`,
 * the separator chosen by `_defaultPrefix` and a fixed path. Some methods then add a query string
 * built from the Play binders. `_prefix` is evaluated again on every call, so a changed prefix
 * shows up in later URLs.
 */
package controllers

import play.api.mvc.Call
import play.core.routing.{ ReverseRouteContext, queryString }

// Reverse router for the account overview routes
class ReverseCmAccountOverview(_prefix: => String) {

  /**
   * Picks the separator between prefix and path: nothing when the prefix already ends in a slash,
   * otherwise one slash. A prefix of "/" gives "/cm", and "/app" gives "/app/cm", so the joined
   * URL never has a doubled or missing slash.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def runExports(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/runexports")
  }
    
  def moveToFolderPost(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/movetofolder")
  }
    
  // The same path is served by a POST route when active and a GET route otherwise
  def index_filter(active:Boolean): Call = {
    
    (active: @unchecked) match {
    
      // When active is true, the route is a POST to cm_filter, and the route context records the
      // argument as true.
      case (active) if active == true =>
        implicit lazy val _rrc = new ReverseRouteContext(Map(("active", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "cm_filter")
      
      // When active is false, the route is a GET to the same path; between them the two guards
      // cover both Boolean values.
      case (active) if active == false =>
        implicit lazy val _rrc = new ReverseRouteContext(Map(("active", false))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "cm_filter")
    
    }
  
  }
    
  def importGroupsForm(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/importgroups")
  }
    
  def index_newFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm_newfolder")
  }
    
  def importGroups(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/importgroups")
  }
    
  def print(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/print")
  }
    
  def importStatementsForm(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/importstatments")
  }
    
  def index_deleteFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm_deletefolder")
  }
    
  def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
    
    import ReverseRouteContext.empty
    // Each parameter that equals its default (sort -1, ascending true) becomes None and is left
    // out of the query string. With prefix "/", index_sort(3, false) gives
    // "/cm_sort?sort=3&ascending=false", while index_sort() gives "/cm_sort" with no query part.
    Call("GET", _prefix + { _defaultPrefix } + "cm_sort" + queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  
  }
    
  def exportAccounts(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/export")
  }
    
  def index_folder(folderId:Int): Call = {
    
    (folderId: @unchecked) match {
    
      case (folderId) =>
        import ReverseRouteContext.empty
        // folderId has no default, so it is always written to the query string; for example,
        // folder 7 gives "cm_folder?folderId=7".
        Call("GET", _prefix + { _defaultPrefix } + "cm_folder" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("folderId", folderId)))))
    
    }
  
  }
    
  def printOverview(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/print_overview")
  }
    
  def downloadNewStatements(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/downloadNewStatements")
  }
    
  def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
    
    import ReverseRouteContext.empty
    // The defaults, pageNumber 0 and pageSize 200, are dropped from the query string. With prefix
    // "/", index_pageSize(2) gives "/cm_pagesize?pageNumber=2", and index_pageSize(2, 50) also
    // adds "&pageSize=50".
    Call("GET", _prefix + { _defaultPrefix } + "cm_pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
  
  }
    
  def csvImportController(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "ws/cm/csvimportcontroller")
  }
    
  def index_renameFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm_renamefolder")
  }
    
  def delete(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/delete")
  }
    
  def exportStatements(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/exportsingle")
  }
    
  def index(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm")
  }
    
  def importStatements(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/importstatments")
  }
    
  def getBalanceSums(selectedAccountIds:String): Call = {
    
    import ReverseRouteContext.empty
    // The whole selectedAccountIds string goes into the URL as one query parameter, whatever its
    // contents; the String binder URL-encodes it.
    Call("GET", _prefix + { _defaultPrefix } + "cm/balance_sums" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("selectedAccountIds", selectedAccountIds)))))
  }
    
  def markStatementsAsRead(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/markasread")
  }
    
  def exportOverview(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/export_overview")
  }
    
  def importGroupsStore(tenantId:Integer = null, fileId:String): Call = {
    
    (tenantId: @unchecked, fileId: @unchecked) match {
    
      case (tenantId, fileId) =>
        import ReverseRouteContext.empty
        // A null tenantId is left out of the query string, but fileId is always sent. Both travel
        // in the query string even though the request is a POST.
        Call("POST", _prefix + { _defaultPrefix } + "cm/importgroupsstore" + queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenantId", tenantId)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("fileId", fileId)))))
    
    }
  
  }
    
}
