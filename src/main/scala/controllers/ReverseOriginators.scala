/*
 * Builds Play Call values for the originator routes: listing, sorting, paging, tenant filtering,
 * creating, editing, updating, duplicating and deleting. Each URL is the by-name prefix plus the
 * separator from _defaultPrefix and a path. Id-based routes put the id into a path segment through
 * the PathBindable, while list options go into a query string. The routes that change data use
 * POST and the views use GET.
 */
import play.api.mvc.Call

package controllers {

  class ReverseOriginators(_prefix: => String) {
    // Separator between the prefix and the path, left out when the prefix already ends with "/"
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def duplicate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "originators/duplicate")
    }
  
    /**
     * The query key is "type". A null argument, the default, is left out, so create() gives
     * originators/new and create("x") gives originators/new?type=x.
     */
    def create(_pf_escape_type:String = null): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators/new" + play.core.routing.queryString(List(if(_pf_escape_type == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)))))
    }
  
    def indexWithPage(pageNumber:java.lang.Integer, pageSize:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators_pages" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("pageSize", pageSize)))))
    }
  
    def saveNew(_pf_escape_type:String): Call = {
      // Here the type is a path segment rather than a query parameter; for example, saveNew("x")
      // gives originators/create/x, with dynamicString encoding the bound value for use in a path.
      Call("POST", _prefix + { _defaultPrefix } + "originators/create/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
    def indexWithTenant(tenant:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators_tenant" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("tenant", tenant)))))
    }
  
    def duplicateOriginator(id:java.lang.Integer): Call = {
      // The id sits between originators/ and /duplicate, so duplicateOriginator(7) gives
      // originators/7/duplicate, while duplicate() posts to originators/duplicate with no id.
      Call("POST", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def editMode(id:java.lang.Integer): Call = {
      // editMode(5) gives originators/5/edit and edit(5) gives originators/5, so the two differ
      // only by the trailing segment.
      Call("GET", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit")
    }
  
    def indexSort(sort:java.lang.Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def update(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "originators/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def edit(id:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    /**
     * delete() takes no id and posts to originators/delete, whereas deleteOriginator(id) puts the
     * id in the path.
     */
    def delete(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "originators/delete")
    }
  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "originators")
    }
  
    def deleteOriginator(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete")
    }
  
  }

}
