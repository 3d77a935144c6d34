/*
 * Builds Play Call values, each an HTTP method paired with a URL, for the open payments routes;
 * nothing is sent or checked here. Each method joins the by-name _prefix, the slash from
 * _defaultPrefix, a fixed path and, for some, a query string. queryString makes that query from a
 * list of optional key=value pieces, and None entries drop out of it. Because _prefix is by-name,
 * it is read afresh on each call, so a changed prefix is picked up by the next URL built. The
 * methods share no other state and may be called in any order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Open payments list, its folder and selection actions, and the single payment pages.
   */
  class ReverseOpenPayments(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * selection is left out at its default, so with a "/" prefix index() gives "/openpayments" and
     * index(true) gives "/openpayments?selection=true".
     */
    def index(selection:Boolean = false): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "openpayments" + queryString(List(if(selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
  
    def indexWithPage(pageNumber:Int, pageSize:Int, folderId:Int): Call = {
      import ReverseRouteContext.empty
      // All three numbers are always written, in this order: indexWithPage(2, 50, 7) yields
      // "openpayments_pages?pageNumber=2&pageSize=50&folderId=7" after the prefix.
      Call("GET", _prefix + { _defaultPrefix } + "openpayments_pages" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[Int]].unbind("folderId", folderId)))))
    }
  
    def indexSort(sort:Int, ascending:Boolean): Call = {
      import ReverseRouteContext.empty
      // Both keys are always written, even at false: indexSort(3, false) yields
      // "openpayments_sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "openpayments_sort" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def filterForm(filterActive:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // As in index, the flag appears only when true, so filterForm() is a POST to the bare
      // "openpayments_filterForm".
      Call("POST", _prefix + { _defaultPrefix } + "openpayments_filterForm" + queryString(List(if(filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
  
    def newPayment(pmtType:String): Call = {
      import ReverseRouteContext.empty
      // pmtType is URL-encoded by the String binder, so spaces or "&" in it cannot split the
      // query; newPayment and saveNewPayment send the same key but differ in method and path, GET
      // ".../new" against POST ".../create".
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def saveNewPayment(pmtType:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/create" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def printHTDReport(): Call = {
      import ReverseRouteContext.empty
      // printHTDReport is the only GET here with a fixed path and no query at all.
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/htdreport")
    }
  
    def payment(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // The Integer path binder turns the id into text and dynamicString escapes it as one path
      // segment, so payment(42) gives "openpayments/42".
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def prepareSign(): Call = {
      import ReverseRouteContext.empty
      // From here to exportOverview each action is a POST to a fixed "openpayments/..." path with
      // no query string, so whatever it acts on is not carried in the URL.
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/sign")
    }
  
    def signOrder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/signorder")
    }
  
    def fixPaymentsAndPrepareSign(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/fixandsign")
    }
  
    def savePayments(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/save")
    }
  
    def deletePayments(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/delete")
    }
  
    def duplicate(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/duplicate")
    }
  
    def lockPayments(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/lock")
    }
  
    def unlockPayments(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/unlock")
    }
  
    def modifyPayments(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/modify")
    }
  
    def moveToFolder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/move")
    }
  
    def createNewFolder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/newfolder")
    }
  
    def changeFolderName(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/changefolder")
    }
  
    def deleteFolder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/deletefolder")
    }
  
    def printOverview(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/printoverview")
    }
  
    def exportOverview(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/exportoverview")
    }
  
    def getBicFromIban(iban:String): Call = {
      import ReverseRouteContext.empty
      // Though kept with the open payments routes, this look-up points under "find/", not
      // "openpayments/": getBicFromIban("X") gives "find/bicFromIban?iban=X".
      Call("GET", _prefix + { _defaultPrefix } + "find/bicFromIban" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("iban", iban)))))
    }
  
  }

}
