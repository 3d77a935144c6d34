/*
 * Builds the Calls for bank routes that start from the bank list rather than one bank's detail
 * page: the list itself, creation, deletion, and lock, re-initialisation and key updates. Paths
 * here put the id after the action, as in "banks/lock/<id>", while ReverseBankDetails puts it
 * first, as in "banks/<id>/lock". Each method is a pure function of the prefix and its arguments.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * The bank list and the bank actions started from it, outside the bank detail pages.
   */
  class ReverseBanks(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "banks")
    }
  
    def createBankFromLicense(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "banks/fromlicense")
    }
  
    def delete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "banks/delete")
    }
  
    def lockBankPost(bankId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // With the root prefix, bankId 7 gives "/banks/lock/7"; lockBankGet below builds the same
      // URL for GET.
      Call("POST", _prefix + { _defaultPrefix } + "banks/lock/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)))
    }
  
    def reIniPost(bankId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "banks/reini/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)))
    }
  
    def updateBankKeys(bankIds:String): Call = {
      import ReverseRouteContext.empty
      // bankIds is always written as one parameter, for example "/banks/updatekeys?bankIds=...".
      // The string is passed through as given, so any list format is up to the caller.
      Call("POST", _prefix + { _defaultPrefix } + "banks/updatekeys" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bankIds", bankIds)))))
    }
  
    def newBank(knownBank:String = null): Call = {
      import ReverseRouteContext.empty
      // newBank() gives "/banks/new", and newBank("x") appends "?knownBank=x".
      Call("GET", _prefix + { _defaultPrefix } + "banks/new" + queryString(List(if(knownBank == null) None else Some(implicitly[QueryStringBindable[String]].unbind("knownBank", knownBank)))))
    }
  
    def create(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "banks/create")
    }
  
    def deleteQuestion(bankIds:String): Call = {
      import ReverseRouteContext.empty
      // This GET carries the ids in the query string, while delete above posts to "banks/delete"
      // with no ids in the URL.
      Call("GET", _prefix + { _defaultPrefix } + "banks/deletequestion" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bankIds", bankIds)))))
    }
  
    def lockBankGet(bankId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "banks/lock/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)))
    }
  
    def reIniGet(bankId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // This is the GET twin of reIniPost, on the same "/banks/reini/<id>" path.
      Call("GET", _prefix + { _defaultPrefix } + "banks/reini/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)))
    }
  
  }

}
