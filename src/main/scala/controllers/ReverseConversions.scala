/*
 * Builds the Calls for the conversion list under "cm/conversions" and for its edit form. The list
 * variants for sort, page size and tenant leave a value out of the query string when it equals the
 * default, so index_sort() is just "/cm/conversions_sort". postForm picks between the new and the
 * edit path depending on whether an id is given.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * The conversion pages that the templates link to.
   */
  class ReverseConversions(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions")
    }
  
    def newConversion(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/new")
    }
  
    def delete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/delete")
    }

    def askDelete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/ask")
    }

    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
      // index_sort(3) gives "?sort=3" alone, and index_sort(ascending = false) gives
      // "?ascending=false". At -1 and true, both values drop out.
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_sort" + queryString(List(if (sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if (ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      // pageNumber is a boxed Integer compared with 0 by value, so index_pageSize(2) gives
      // "/cm/conversions_pagesize?pageNumber=2".
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_pagesize" + queryString(List(if (pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if (pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    def index_Tenant(tenantId:Int = -1): Call = {
      // tenantId -1 means no parameter; index_Tenant(4) gives "/cm/conversions_tenant?tenantId=4".
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_tenant" + queryString(List(if (tenantId == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }

    def edit(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }

    def editEditMode(id:Integer): Call = {
      // This appends "/editMode" to the edit path, for example "/cm/conversions/edit/12/editMode".
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/editMode")
    }

    // A null id posts to the new conversion's path, any other to the conversion's own.
    def postForm(id:Integer): Call = {
      // Casting to AnyRef makes this a reference test for null rather than a numeric comparison.
      if (id.asInstanceOf[AnyRef] == null) {
        Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/new")
      } else {
        // postForm(12) gives "/cm/conversions/edit/12", the same URL that edit opens with GET.
        Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
      }
    }
  
  }

}
