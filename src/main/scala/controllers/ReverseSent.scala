/*
 * Builds Play Call values, each an HTTP method plus URL, for the routes under "sent", so callers
 * can link to those actions without writing the paths by hand. Each method joins the prefix, a
 * separator from _defaultPrefix, a fixed path, and any arguments converted to text by the implicit
 * PathBindable or QueryStringBindable. Path arguments are escaped by dynamicString. Query
 * arguments go through queryString, which leaves out None entries. The by-name prefix is the only
 * state, and it is read again on every call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ queryString, dynamicString }

package controllers {

  /**
   * The prefix is by-name, so each method reads it twice: once directly and once inside
   * _defaultPrefix.
   */
  class ReverseSent(_prefix: => String) {

    /**
     * Keeps exactly one slash between the prefix and the route: "/app/" gives "" and so
     * "/app/sent", while "/app" or "" gives "/" and so "/app/sent" or "/sent".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The Integer id is unbound under the name "id" and escaped as one path segment, so
     * printOrder(5) gives "/sent/print/5" with an empty prefix.
     */
    def printOrder(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/print/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def protocol(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/protocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def orderDetails(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/details/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def prepareCallbackOrders(context:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/prepareCallbackOrders" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("context", context)))))
    }
  
    def prepareSendFile(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend")
    }
  
    def findForEdsOrder(dsOrderDetailsId:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/findForEdsOrder/" + dynamicString(implicitly[PathBindable[Integer]].unbind("dsOrderDetailsId", dsOrderDetailsId)))
    }
  
    def prepareSendFromCsvOrder(bankId:Integer, pmtTypeName:String, orderOrFileType:String, converterFormatId:Integer, md5:String, fileId:String, encoding:String, originalFileName:String): Call = {
      // All eight parameters are always sent, in the order declared, so a null String argument is
      // handed to the bindable as it is.
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend/csv" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("bankId", bankId)), Some(implicitly[QueryStringBindable[String]].unbind("pmtTypeName", pmtTypeName)), Some(implicitly[QueryStringBindable[String]].unbind("orderOrFileType", orderOrFileType)), Some(implicitly[QueryStringBindable[Integer]].unbind("converterFormatId", converterFormatId)), Some(implicitly[QueryStringBindable[String]].unbind("md5", md5)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), Some(implicitly[QueryStringBindable[String]].unbind("encoding", encoding)), Some(implicitly[QueryStringBindable[String]].unbind("originalFileName", originalFileName)))))
    }
  
    def printOrders(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/print")
    }
  
    def paymentDetails(id:Integer, pageNumber:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/paymentdetails/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)))))
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      // Arguments equal to their defaults are left out of the query: indexSort() gives
      // "/sent/sort", and indexSort(3, false) gives "/sent/sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "sent/sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    /**
     * Unlike the other methods, this path sits under "ws/" rather than starting directly with
     * "sent".
     */
    def signPaymentsController(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "ws/sent/sendcontroller")
    }
  
    def filter(active:Boolean): Call = {
      // Only active=false is written to the query, so filter(true) posts to the bare
      // "/sent/filter".
      Call("POST", _prefix + { _defaultPrefix } + "sent/filter" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def exportSend(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/paymentdetails/exportcsv/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def callbackOrders(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/callbackOrders")
    }
  
    def printOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/printOverview")
    }
  
    def indexPageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      // A pageNumber of 0 and a pageSize of 200 are dropped, so indexPageSize(2) gives
      // "/sent/pagesize?pageNumber=2".
      Call("GET", _prefix + { _defaultPrefix } + "sent/pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def printTicket(id:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/printticket/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
    }
  
    def sendFile(csvMd5Hash:String): Call = {
      // Posts to the same path that sendFileForm reaches with GET; the method is all that tells
      // the two routes apart.
      Call("POST", _prefix + { _defaultPrefix } + "sent/send" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("csvMd5Hash", csvMd5Hash)))))
    }
  
    def update(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/update")
    }
  
    /**
     * The tenant is always written to the query, so this gives "/sent_tenant?tenant=7" for tenant
     * 7.
     */
    def index_tenant(tenant:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent_tenant" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }
  
    def sendFileForm(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/send")
    }
  
    def uploadChunk(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/upload")
    }
  
    def save(idsString:String): Call = {
      // The whole idsString is escaped as a single path segment and is not split into separate
      // ids.
      Call("GET", _prefix + { _defaultPrefix } + "sent/save/" + dynamicString(implicitly[PathBindable[String]].unbind("idsString", idsString)))
    }
  
    def uploadDoneNowSign(ids:String = null): Call = {
      // A null ids adds no query, which gives the bare GET "/sent/upload"; uploadChunk uses the
      // same path with POST.
      Call("GET", _prefix + { _defaultPrefix } + "sent/upload" + queryString(List(if(ids == null) None else Some(implicitly[QueryStringBindable[String]].unbind("ids", ids)))))
    }
  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent")
    }
  
    def uploadDone(dzuuid:String, fileName:String = null): Call = {
      // dzuuid is always in the path, while fileName is added as a query parameter only when it is
      // not null.
      Call("GET", _prefix + { _defaultPrefix } + "sent/upload/" + dynamicString(implicitly[PathBindable[String]].unbind("dzuuid", dzuuid)) + queryString(List(if(fileName == null) None else Some(implicitly[QueryStringBindable[String]].unbind("fileName", fileName)))))
    }
  
    def prepareSendSelectBank(id:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend/bank" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("id", id)))))
    }
  
    def printProtocol(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "sent/printprotocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def exportOverview(): Call = {
      // Like the other methods without arguments, this builds a fixed path that changes only with
      // the prefix.
      Call("POST", _prefix + { _defaultPrefix } + "sent/exportOverview")
    }
  
  }

}
