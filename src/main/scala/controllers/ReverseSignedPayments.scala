/*
 * Builds Play `Call` values for the signed payments routes, using the same prefix-plus-separator
 * joining as the other reverse routers. Some ids are placed in the URL path through `PathBindable`
 * and `dynamicString`. Other arguments go into the query string, and arguments that still hold
 * their default value are left out.
 */
package controllers

import play.api.mvc.Call
import play.core.routing.{ ReverseRouteContext, dynamicString, queryString }

// Reverse router for the signed payments routes
class ReverseSignedPayments(_prefix: => String) {

  /**
   * Returns an empty separator when the prefix already ends with a slash and a single slash
   * otherwise, so every route method below joins the URL the same way.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def protocol(id:Integer): Call = {
    // The id becomes a path segment rather than a query parameter, escaped by dynamicString. With
    // prefix "/" and id 42, the URL is "/signedpayments/protocol/42".
    Call("GET", _prefix + { _defaultPrefix } + "signedpayments/protocol/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
  }
    
  def index(selection:Boolean = false): Call = {
    
    import ReverseRouteContext.empty
    // selection is added only when true, so index() links to the bare "signedpayments" path.
    Call("GET", _prefix + { _defaultPrefix } + "signedpayments" + queryString(List(if(selection == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("selection", selection)))))
  
  }
    
  def filterForm(filterActive:Boolean = false): Call = {
    
    import ReverseRouteContext.empty
    // filterActive is added to this POST's query string only when true.
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments_filterForm" + queryString(List(if(filterActive == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
  
  }
    
  def createNewFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/newfolder")
  }
    
  def moveToFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/move")
  }
    
  def payment(id:Int, send:String = null): Call = {
    
    (id: @unchecked, send: @unchecked) match {
    
      case (id, send) =>
        import ReverseRouteContext.empty
        // The id goes into the path, and send is added only when it is not null. With prefix "/",
        // payment(5, "x") gives "/signedpayments/5?send=x".
        Call("GET", _prefix + { _defaultPrefix } + "signedpayments/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + queryString(List(if(send == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("send", send)))))
    
    }
  
  }
    
  def printOverview(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/printoverview")
  }
    
  def indexSort(sort:Integer, ascending:Boolean): Call = {
    
    (sort: @unchecked, ascending: @unchecked) match {
    
      case (sort, ascending) =>
        import ReverseRouteContext.empty
        // Neither argument has a default, so both sort and ascending are always written to the
        // query string.
        Call("GET", _prefix + { _defaultPrefix } + "signedpayments_sort" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    
    }
  
  }
    
  def deleteFolder(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/deletefolder")
  }
    
  def indexWithPage(pageNumber:Integer, pageSize:Integer, folderId:Integer): Call = {
    
    (pageNumber: @unchecked, pageSize: @unchecked, folderId: @unchecked) match {
    
      case (pageNumber, pageSize, folderId) =>
        import ReverseRouteContext.empty
        // All three paging arguments are always written to the query string, in the order
        // pageNumber, pageSize, folderId.
        Call("GET", _prefix + { _defaultPrefix } + "signedpayments_pages" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("folderId", folderId)))))
    
    }
  
  }
    
  def repairOverview(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "signedpayments/repair")
  }
    
  def changeFolderName(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/changefolder")
  }
    
  def printProtocol(id:Integer): Call = {
    
    // Puts the id in the path the same way protocol does, but under the printptk segment.
    Call("GET", _prefix + { _defaultPrefix } + "signedpayments/printptk/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
  }
    
  def exportOverview(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "signedpayments/exportoverview")
  }
    
}
