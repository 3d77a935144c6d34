/*
 * Builds Play Call values for the desoverview routes and for two cancel routes under
 * signedpayments and sent, using both GET and POST. Each method concatenates the by-name prefix,
 * the separator from _defaultPrefix, a fixed path, any path arguments encoded as segments, and a
 * query string built from a list of optional pairs. An optional parameter whose value equals its
 * default becomes None and is dropped, so default values yield the shortest URL.
 */
import play.api.mvc.Call

package controllers {

  class ReverseDesOverview(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def cancelDesOrders(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/cancelorders")
    }
  
    def cancelDesOrder(id:Integer): Call = {
      
      // id becomes a path segment, e.g. prefix "/" and 5 give "/desoverview/cancel/5".
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/cancel/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def exportOverview(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/exportcsv/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def orderDetails(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/details/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def updateVopNamesPage(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/checkvopnames")
    }
  
    def prepareCancelSignedPayment(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsigned/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def fetchPaymentDetails(id:Integer): Call = {
      
      // Unlike orderDetails, the id goes into the query rather than the path, so 7 gives
      // "/desoverview/fetchpayment?id=7".
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/fetchpayment" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)))))
    }
  
    def prepareCancelSent(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsent")
    }
  
    def indexWithPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // Each argument is dropped when it equals its default of 0 or 200. indexWithPage() gives
      // "/desoverview_pagesize", indexWithPage(3) gives "/desoverview_pagesize?pageNumber=3" and
      // indexWithPage(3, 50) gives "/desoverview_pagesize?pageNumber=3&pageSize=50".
      Call("GET", _prefix + { _defaultPrefix } + "desoverview_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def fetchDesOverview(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/fetch")
    }
  
    def filter(active:Boolean): Call = {
      
      // No default is declared, yet true is left out of the query, so filter(true) posts to
      // "/desoverview/filter" and only filter(false) adds "?active=false".
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/filter" + play.core.routing.queryString(List(if(active == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def signDesOrders(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/signorders")
    }
  
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      
      // Both pairs are always written, in this order, so sort 2 with ascending false gives
      // "/desoverview_sort?sort=2&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "desoverview_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def prepareDesOperation(operation:String, showOrder:Int = -1): Call = {
      
      // operation is always present, while showOrder is dropped at -1: ("sign") gives
      // "?operation=sign" and ("sign", 4) gives "?operation=sign&showOrder=4".
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/prepareorders" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("operation", operation)), if(showOrder == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("showOrder", showOrder)))))
    }
  
    def paymentDetails(id:Integer, pageNumber:Integer, originalOrders:String, operation:String): Call = {
      
      // The id is a path segment and the other three are always sent as query pairs, e.g. (9, 1,
      // "4", "sign") gives "/desoverview/payment/9?pageNumber=1&originalOrders=4&operation=sign".
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/payment/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("originalOrders", originalOrders)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("operation", operation)))))
    }
  
    def signDesOrder(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/sign/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def loadPayments(ids:String): Call = {
      
      // ids is passed as one String path segment, the same form that save and print use.
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/orderpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids)))
    }
  
    def save(ids:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/save/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids)))
    }
  
    def cancelSignedPayments(): Call = {
      
      // This route sits outside desoverview, under signedpayments.
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/cancelorders")
    }
  
    def print(ids:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/print/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids)))
    }
  
    def cancelSentOrders(id:Integer = -1): Call = {
      
      // -1 is the default and is dropped, so cancelSentOrders() posts to "/sent/cancelorders" and
      // cancelSentOrders(12) posts to "/sent/cancelorders?id=12".
      Call("POST", _prefix + { _defaultPrefix } + "sent/cancelorders" + play.core.routing.queryString(List(if(id == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)))))
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview")
    }
  
    def prepareCancelSignedPayments(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsigned")
    }
  
    def fetchDisplayFile(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "desoverview/displayfile/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
  }

}
