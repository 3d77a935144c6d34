/*
 * Builds Play Call values, each an HTTP method plus a URL, for the awv participant and
 * notification endpoints. Each method joins the prefix, the separator chosen by _defaultPrefix and
 * a fixed path, then adds its arguments. Arguments go either into path segments, through
 * PathBindable and dynamicString, or into query parameters, through QueryStringBindable and
 * queryString. The prefix is a by-name parameter, so it is evaluated again every time it is read,
 * and the class keeps no other state.
 */
import play.api.mvc.{Call, PathBindable, QueryStringBindable}
import play.core.routing.{ReverseRouteContext, dynamicString, queryString}

package controllers {

  // Reverse routes for the awv participants and notifications
  class ReverseAwv(_prefix: => String) {

    /**
     * Picks the separator between prefix and path: "" when the prefix already ends in a slash,
     * otherwise "/". For example, prefix "/app/" gives "/app/awv/participants" and prefix "/app"
     * gives "/app" + "/" + "awv/participants", so the result never has a doubled or missing slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Same path as participant(id), but with POST instead of GET.
     */
    def postParticipant(id:Integer): Call = {
      // The id is unbound under the key "id" and then passed through dynamicString, which
      // percent-encodes it as a single path segment.
      Call("POST", _prefix + _defaultPrefix + "awv/participants/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def serviceCodes(entryType:String, category:Integer, search:String): Call = {
      // All three parameters are wrapped in Some, so all are passed to queryString, which joins
      // the pairs with "&" after a leading "?".
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/servicecodes" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("entryType", entryType)), Some(implicitly[QueryStringBindable[Integer]].unbind("category", category)), Some(implicitly[QueryStringBindable[String]].unbind("search", search)))))
    }
  
    /**
     * Boolean unbinding gives text such as ascending=true, so a call with 2 and false yields
     * ?sort=2&ascending=false.
     */
    def notificationsSort(sort:Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def participants(): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants")
    }
  
    def createFromSignedPayments(): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/fromsigned")
    }
  
    def participantEdit(id:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/edit")
    }
  
    def newParticipant(post:Boolean): Call = {
      (post: @unchecked) match {
        case false =>
          // route context carrying the fixed value of the post parameter
          implicit lazy val _rrc = new ReverseRouteContext(Map(("post", false))); _rrc
          Call("GET", _prefix + _defaultPrefix + "awv/participants/new")
        // Same URL as the false case, but with POST, and the route context records post as true.
        case true =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("post", true))); _rrc
          Call("POST", _prefix + _defaultPrefix + "awv/participants/new")
      }
    }
  
    def createCancellation(): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/cancel")
    }
  
    def notifications(): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications")
    }
  
    def notificationsPage(page:Integer, pageSize:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications_page" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("page", page)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)))))
    }
  
    def participantsSort(sort:Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    /**
     * A null statementId, which is the default, becomes None and is left out of the query. So
     * createFromDti(5) gives ?accountId=5, while createFromDti(5, 7) gives
     * ?accountId=5&statementId=7.
     */
    def createFromDti(accountId:Integer, statementId:Integer = null): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/fromdti" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("statementId", statementId)))))
    }
  
    def createFromSignedPayment(id:Integer): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/fromsigned/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def deleteNotification(id:Integer): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def deleteParticipant(id:Integer): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/participants/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def deleteNotifications(): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/delete")
    }
  
    def participant(id:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def newNotification(_pf_escape_type:String): Call = {
      // The Scala parameter is named _pf_escape_type, but the value is bound under the key "type".
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/new/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
    def deleteParticipants(): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/participants/delete")
    }
  
    def createCancellationSingle(id:Integer): Call = {
      // Cancels one notification with GET, whereas createCancellation uses POST on a fixed path.
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/cancel")
    }
  
    def createReportFile(month:String): Call = {
      // The month text becomes one path segment, so dynamicString encodes any characters in it
      // that are not allowed in a segment.
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/report/" + dynamicString(implicitly[PathBindable[String]].unbind("month", month)))
    }
  
    /**
     * Takes a single required tenantId, sent as a query parameter rather than a path segment.
     */
    def participantsTenant(tenantId:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants_tenant" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }
  
    def update(): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/update_notifications")
    }
  
    def wareCodeNames(search:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/warecode" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("search", search)))))
    }
  
    /**
     * Shares its URL and query with postChangeNotificationType and differs only in using GET.
     */
    def changeNotificationType(id:Integer, newType:String): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/changetype" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("newType", newType)))))
    }
  
    def postNotification(id:Integer): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * Each of statementId, pageId and folder is checked against null on its own, and any that is
     * null is left out. For example, createFromBookings(3, pageId = 9) gives
     * ?accountId=3&pageId=9, while accountId is always included.
     */
    def createFromBookings(accountId:Integer, statementId:Integer = null, pageId:Integer = null, folder:Integer = null): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/frombookings" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageId", pageId)), if(folder == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folder", folder)))))
    }
  
    def postChangeNotificationType(id:Integer, newType:String): Call = {
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/changetype" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("newType", newType)))))
    }
  
    /**
     * Both page and pageSize are required and appear in that order, for example
     * ?page=2&pageSize=50.
     */
    def participantsPage(page:Integer, pageSize:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/participants_page" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("page", page)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)))))
    }
  
    def notification(id:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def notificationEdit(id:Integer): Call = {
      Call("GET", _prefix + _defaultPrefix + "awv/notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/edit")
    }
  
    def postNewNotification(_pf_escape_type:String): Call = {
      // Same URL as newNotification with the same type segment, but with POST.
      Call("POST", _prefix + _defaultPrefix + "awv/notifications/new/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
  }


}
