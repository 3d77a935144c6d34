/*
 * Builds the Call for each bank detail route from one bank id and an optional tab. Every method
 * joins the prefix, the slash from _defaultPrefix, "banks/", the encoded bank id and a fixed
 * suffix, then appends the query string. The prefix is a by-name argument, so it is read afresh on
 * each call. Several routes come as a GET and a POST on one path, such as indexEditMode and save
 * on "banks/<id>/edit", so only the HTTP method tells them apart. No method keeps state, so they
 * can be called in any order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Bank detail pages. bankId is a path segment; tab travels in the query string and is left out
   * when null.
   */
  class ReverseBankDetails(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * With the root prefix "/", index(7, "keys") gives "/banks/7?tab=keys" and index(7) gives
     * "/banks/7". queryString drops each None and returns an empty string when nothing is left;
     * otherwise it joins the rest with "&" after a "?".
     */
    def index(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // dynamicString percent-encodes the bound id as one path segment. The import above only
      // supplies an empty implicit ReverseRouteContext for the binders, since no value of this
      // route is fixed.
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def indexEditMode(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // This is the GET of a pair; save below posts to the very same URL, for example
      // "/banks/7/edit?tab=keys".
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/edit" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def save(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // This is the POST twin of indexEditMode. For bank 7 with no tab both give "/banks/7/edit",
      // so a form built from this Call reaches a different action only through its method.
      Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/edit" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def runHTDUpdate(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // The tab never changes the path; it only adds "?tab=..." after "/banks/<id>/htdupdate".
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/htdupdate" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def reIniGet(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // reIniGet and reIniPost share "/banks/<id>/reini" and differ only by method.
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/reini" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def reIniPost(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/reini" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def changeSignatureVersionGet(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/signatureversion" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def showIniLetter(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/iniletter" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def lockBankGet(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // lockBankGet and lockBankPost share "/banks/<id>/lock". ReverseBanks builds the id-last
      // form "banks/lock/<id>" for the same pair of names.
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/lock" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def lockBankPost(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/lock" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def updateProtocolVersionGet(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // There is no version segment here; changeProtocolVersionGet below adds one under the same
      // base path.
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/protocolversion" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def changeProtocolVersionGet(bankId:java.lang.Integer, version:String, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // The version is a second dynamic segment, encoded by dynamicString like the id. Bank 7 with
      // version "3.0" gives "/banks/7/protocolversion/3.0", and a tab follows as "?tab=...".
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/protocolversion/" + dynamicString(implicitly[PathBindable[String]].unbind("version", version)) + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def updateBankKeys(bankId:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // This POST carries one bank in the path. ReverseBanks.updateBankKeys instead sends its ids
      // as a single query parameter on "banks/updatekeys".
      Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("bankId", bankId)) + "/updatekeys" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
  }

}
