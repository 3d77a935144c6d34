/*
 * Builds Play Call values (HTTP method plus URL) for the routes under banks/ and find/, so callers
 * can link to them without writing paths by hand. Every method joins the by-name prefix, the
 * separator from _defaultPrefix and a fixed path; the GET routes then add a query string built
 * from their bound arguments. Because _prefix is passed by name, it is evaluated again on each
 * call, so a prefix that changes is seen by every URL built later.
 */
import play.api.mvc.Call

package controllers {

  class ReverseBtfUtils(_prefix: => String) {
    // Separator between the prefix and the path, left out when the prefix already ends with "/"
    def _defaultPrefix: String = {
      // With a prefix of "/" this yields "", giving "/banks/getDefaultSendParams"; with "/app" it
      // yields "/", giving "/app/banks/getDefaultSendParams".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getDefaultSendParams(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/getDefaultSendParams")
    }
  
    def changeDefaultSendParams(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/changeDefaultSendParams")
    }
  
    /**
     * All nine arguments are wrapped in Some, so each one is always sent, in the order listed; the
     * String binder encodes each value into a key=value pair.
     */
    def mergeBtfString(serviceName:String, serviceOption:String, scope:String, container:String, message:String, variant:String, version:String, format:String, emptyAllowed:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "find/mergeBtfString" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("serviceName", serviceName)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("serviceOption", serviceOption)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("scope", scope)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("container", container)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("message", message)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("variant", variant)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("version", version)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("format", format)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("emptyAllowed", emptyAllowed)))))
    }
  
    /**
     * bankId goes through the Integer binder while the other two use the String binder; all three
     * are always present in the query string.
     */
    def splitBtfString(btfString:String, pmtTypeName:String, bankId:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "find/splitBtfString" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("btfString", btfString)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("pmtTypeName", pmtTypeName)), Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("bankId", bankId)))))
    }
  
  }

}
