/*
 * Builds Play Call values for the notification routes, pairing each HTTP verb with a URL made from
 * the by-name prefix, the separator from _defaultPrefix and a fixed path. Ids placed in the path
 * go through PathBindable and play.core.routing.dynamicString, while query inputs go through
 * QueryStringBindable into play.core.routing.queryString. Query parameters with defaults, such as
 * pageNumber 0, pageSize 200 and sendId 0, are left out of the URL when they hold that default.
 * Methods without parameters return a fixed path.
 */
import play.api.mvc.Call

package controllers {

  class ReverseNotifications(_prefix: => String) {

    /**
     * A prefix ending in "/" gets no extra slash, and any other prefix gets one, so joined URLs
     * never hold "//" at the seam.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def fetch(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/fetch")
    }
  
    def print(id:Integer): Call = {
      
      // dynamicString encodes the unbound id as a path segment, so print(12) gives
      // notifications/print/12.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/print/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def indexPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // indexPage(2) yields notifications_page?pageNumber=2, and indexPage(0, 50) yields
      // notifications_page?pageSize=50. With both at their defaults there is no query string at
      // all.
      Call("GET", _prefix + { _defaultPrefix } + "notifications_page" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def getVOPDetailsFromSendItem(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/vop/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def fetchDetails(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/fetchDetails/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def filter(active:Boolean): Call = {
      
      // active has no default value, yet it is written only when false, so filter(true) produces
      // the bare notifications/filter URL.
      Call("POST", _prefix + { _defaultPrefix } + "notifications/filter" + play.core.routing.queryString(List(if(active == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def deleteNotification(id:Integer): Call = {
      
      // The id sits between two fixed segments, e.g. deleteNotification(7) gives
      // notifications/7/delete.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def detailSort(id:Integer, sort:Integer, ascending:Boolean, sendId:Integer = 0): Call = {
      
      // id, sort and ascending always appear, in that order. sendId is appended only when it is
      // not 0.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailsort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)), if(sendId == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sendId", sendId)))))
    }
  
    def detailFilter(id:Integer, filter:String, sendId:Integer = 0): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailfilt" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("filter", filter)), if(sendId == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sendId", sendId)))))
    }
  
    def detailPage(id:Integer, pageNumber:Integer = 0, pageSize:Int = 200, sendId:Integer = 0): Call = {
      
      // Each optional parameter is checked on its own, so detailPage(3, sendId = 9) gives
      // notifications/detailpage?id=3&sendId=9.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailpage" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)), if(sendId == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sendId", sendId)))))
    }
  
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def updateVopNamesPage(notificationId:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/updateVopNames" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("notificationId", notificationId)))))
    }
  
    def importForm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/import")
    }
  
    def uploadChunk(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "notifications/upload")
    }
  
    def uploadDone(numberOfFiles:Integer): Call = {
      
      // Shares notifications/upload with uploadChunk. The GET verb and the required numberOfFiles
      // query parameter separate the two routes.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/upload" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("numberOfFiles", numberOfFiles)))))
    }
  
    def getDetails(id:Integer, sendId:Integer = 0): Call = {
      
      // Combines a path id with an optional query: getDetails(5) gives notifications/details/5,
      // and getDetails(5, 3) adds ?sendId=3.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/details/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(if(sendId == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sendId", sendId)))))
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "notifications/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications")
    }
  
    def file(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/file/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
  }

}
