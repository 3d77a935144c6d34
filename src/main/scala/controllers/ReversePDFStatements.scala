/*
 * Builds Play Call values (HTTP verb plus URL) for the PDF statements routes. The prefix is a
 * by-name parameter, so it is re-read on every call. _defaultPrefix adds a slash only when needed.
 * Arguments equal to their route defaults are left out of the query string, and path values are
 * encoded through PathBindable.
 */
package controllers

import play.api.mvc.Call

// Reverse router for the PDF statements routes
class ReversePDFStatements(_prefix: => String) {

  /**
   * A prefix of "/app/" yields "" and a prefix of "/app" yields "/", so either gives
   * "/app/cm/pdfstatements".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getZipFile(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/zipfile")
  }

  def exportDirForm(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/exportdir")
  }

  def getExampleFileName(pattern:String): Call = {
    pattern match {
      // a missing pattern maps to the route without the path segment
      case (pattern) if pattern == null =>
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("pattern", null))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/example/")

      case (pattern) =>
        // unbind turns the pattern into a string, and dynamicString escapes it as a single path
        // segment.
        Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/example/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pattern", pattern)))
    }
  }

  def setExportDir(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/exportdir")
  }

  def filter(active:Boolean): Call = {
    // The true default is omitted, so filter(true) ends in "/filter" and filter(false) ends in
    // "/filter?active=false".
    Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/filter" + play.core.routing.queryString(List(if(active == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
  }

  def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
    // Only non-default arguments reach the query string, so index_sort(3, false) gives
    // "?sort=3&ascending=false" and index_sort() gives no query string.
    Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }

  def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
    // With the defaults 0 and 200 dropped, index_pageSize(2) gives
    // "cm/pdfstatements_pagesize?pageNumber=2".
    Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
  }

  def delete(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/delete")
  }

  def index(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements")
  }

  def file(id:Integer): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/file/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
  }

}
