/*
 * Builds Play Call values (HTTP method plus URL) for the fetched-file routes, so callers can link
 * or redirect without writing paths by hand. Each method joins the prefix, the separator from
 * _defaultPrefix and a fixed route segment, then adds escaped path ids or a query string. Nothing
 * is cached: the by-name prefix is read again on every call.
 */
package controllers

import play.api.mvc.{QueryStringBindable, PathBindable, Call}
import play.core.routing.{dynamicString, queryString}

// Reverse router for the fetched file routes
class ReverseFetched(_prefix: => String) {
  /**
   * Adds a slash only when the prefix lacks one, so prefix "/app" gives "/app/fetched" while
   * prefix "/" gives "/fetched" rather than "//fetched".
   */
  def _defaultPrefix: String = if (!_prefix.endsWith("/")) "/" else ""

  def print(id:java.lang.Integer): Call = {
    // dynamicString escapes the unbound id so it forms a single path segment, e.g. id 7 gives
    // "/fetched/print/7".
    Call("GET", _prefix + { _defaultPrefix } + "fetched/print/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
  }

  def fetchFileForm(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "fetched/fetch")
  }

  def getZipFile(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "fetched/zipfile")
  }

  def restartPostProcessing(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "fetched/reprocess")
  }

  def deleteFetchedFile(id:java.lang.Integer): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "fetched/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete")
  }

  def getFetchedFile(id:java.lang.Integer): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "fetched/file/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
  }

  def filter(active:Boolean): Call = {
    // The default true is left out of the URL, so filter(true) yields "/fetched/filter" and
    // filter(false) yields "/fetched/filter?active=false".
    Call("POST", _prefix + { _defaultPrefix } + "fetched/filter" + queryString(List(if (active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
  }

  def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
    // Each argument equal to its default (-1, true) is dropped and queryString joins the rest,
    // e.g. sort 3 with ascending false gives "fetched_sort?sort=3&ascending=false".
    Call("GET", _prefix + { _defaultPrefix } + "fetched_sort" + queryString(List(if (sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if (ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }

  def index_pageSize(pageNumber:java.lang.Integer = 0, pageSize:Int = 200): Call = {
    // Defaults 0 and 200 are omitted, so page 0 with pageSize 50 gives
    // "fetched_pagesize?pageSize=50".
    Call("GET", _prefix + { _defaultPrefix } + "fetched_pagesize" + queryString(List(if (pageNumber == 0) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), if (pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
  }

  def index_tenant(tenant:java.lang.Integer): Call = {
    // tenant has no default and is always written, e.g. "fetched_tenant?tenant=4".
    Call("GET", _prefix + { _defaultPrefix } + "fetched_tenant" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenant", tenant)))))
  }

  def fetchFile(): Call = {
    // Same path as fetchFileForm, so only the POST method tells the two routes apart.
    Call("POST", _prefix + { _defaultPrefix } + "fetched/fetch")
  }

  def delete(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "fetched/delete")
  }

  def index(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "fetched")
  }

}
