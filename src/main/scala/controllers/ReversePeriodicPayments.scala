/*
 * Builds Play Call values for the periodic payments routes. Each one joins the by-name _prefix,
 * the slash from _defaultPrefix, a fixed path, an optional id segment escaped by dynamicString and
 * an optional query from queryString. Single-payment actions carry the id in the path under
 * "periodicpayments/<id>/...", while the folder actions post to fixed paths with no parameters.
 * Nothing is stored; each call only reads _prefix.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Periodic payments list, its folder actions and the single payment pages.
   */
  class ReversePeriodicPayments(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(selection:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // selection is dropped at its default false, so index() ends in "periodicpayments" and
      // index(true) in "periodicpayments?selection=true".
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments" + queryString(List(if(selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
  
    def indexWithPage(pageNumber:Int, pageSize:Int, folderId:Int): Call = {
      import ReverseRouteContext.empty
      // All three paging keys are always present, so indexWithPage(0, 20, 1) still writes
      // "pageNumber=0".
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments_pages" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[Int]].unbind("folderId", folderId)))))
    }
  
    def newPayment(pmtType:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def saveNewPayment(pmtType:String, paymentContext:String): Call = {
      import ReverseRouteContext.empty
      // Unlike the open payments create route, this one also always sends paymentContext after
      // pmtType: saveNewPayment("t", "c") gives
      // "periodicpayments/create?pmtType=t&paymentContext=c".
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/create" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)), Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def payment(id:Int): Call = {
      import ReverseRouteContext.empty
      // payment and paymentEdit take a plain Int id and use the Int path binder, whereas the POST
      // actions below take java.lang.Integer; paymentEdit(5) gives "periodicpayments/5/edit".
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)))
    }
  
    def paymentEdit(id:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/edit")
    }
  
    def savePayment(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/save")
    }
  
    def deletePayment(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete")
    }
  
    def duplicatePayment(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def generatePaymentNow(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // Save, delete, duplicate and generate each put the id between the fixed prefix and their
      // own suffix, e.g. generatePaymentNow(5) gives "periodicpayments/5/generate".
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/generate")
    }
  
    def moveToFolder(): Call = {
      import ReverseRouteContext.empty
      // The four folder actions from here on post to fixed paths with no query, so the folder and
      // selection are not encoded in the URL.
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/move")
    }
  
    def createNewFolder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/newfolder")
    }
  
    def changeFolderName(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/changefolder")
    }
  
    def deleteFolder(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/deletefolder")
    }
  
  }

}
