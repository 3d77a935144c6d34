/*
 * Builds Play Call values for the recipients routes, where most actions take a mandates flag that
 * is passed along as a query key. Each URL joins the by-name _prefix, the slash from
 * _defaultPrefix, a fixed path, an optional segment escaped by dynamicString and a query from
 * queryString, whose None entries are dropped. Some methods always write mandates and others write
 * it only when true, so the same false flag can yield URLs with or without the key. No state is
 * shared beyond reading _prefix on each call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Recipients and, with mandates true, mandates.
   */
  class ReverseRecipients(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(mandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // The key is omitted at false: index() gives "recipients" and index(true) gives
      // "recipients?mandates=true".
      Call("GET", _prefix + { _defaultPrefix } + "recipients" + queryString(List(if(mandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def importFile(mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      // Here mandates has no default and is always written, so importFile(false) still ends in
      // "?mandates=false".
      Call("GET", _prefix + { _defaultPrefix } + "recipients/import" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def edit(id:java.lang.Integer, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def delete(mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/delete" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def deleteRecipient(mandates:Boolean, id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // The id goes in the path and mandates in the query: deleteRecipient(true, 8) gives
      // "recipients/8/delete?mandates=true". The argument order is flag first, id second, the
      // reverse of edit.
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def duplicate(mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/duplicate" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def duplicateRecipient(mandates:Boolean, id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/duplicate" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def importFileStore(paymentType:String, tenantId:java.lang.Integer = null, fileId:String, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      // tenantId may be null and is then dropped, while the other three keys are always present:
      // importFileStore("p", null, "f", false) gives
      // "recipients/importstore?paymentType=p&fileId=f&mandates=false". Since tenantId has a
      // default but later parameters do not, leaving it out needs named arguments.
      Call("POST", _prefix + { _defaultPrefix } + "recipients/importstore" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentType", paymentType)), if(tenantId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def updateVopNames(recipientId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // With no recipientId, updateVopNames() posts to the bare "recipients/updatevopnames".
      Call("POST", _prefix + { _defaultPrefix } + "recipients/updatevopnames" + queryString(List(if(recipientId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("recipientId", recipientId)))))
    }
  
    def create(_pf_escape_type:String = null, mandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // The _pf_escape_type parameter is written under the key "type"; both it and mandates are
      // optional, so create() gives "recipients/new" and create("x", true) gives
      // "recipients/new?type=x&mandates=true".
      Call("GET", _prefix + { _defaultPrefix } + "recipients/new" + queryString(List(if(_pf_escape_type == null) None else Some(implicitly[QueryStringBindable[String]].unbind("type", _pf_escape_type)), if(mandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def saveNew(_pf_escape_type:String, mandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // Here the same value becomes a required path segment escaped by dynamicString instead:
      // saveNew("x") gives "recipients/create/x".
      Call("POST", _prefix + { _defaultPrefix } + "recipients/create/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + queryString(List(if(mandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def update(id:java.lang.Integer, mandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // update(8, true) gives "recipients/update/8?mandates=true"; with the default false only
      // "recipients/update/8" remains.
      Call("POST", _prefix + { _defaultPrefix } + "recipients/update/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(mandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
  
    def csvImportController(): Call = {
      import ReverseRouteContext.empty
      // This GET route sits under "ws/recipients/" rather than "recipients/" and takes no
      // parameters.
      Call("GET", _prefix + { _defaultPrefix } + "ws/recipients/csvimportcontroller")
    }
  
  }

}
