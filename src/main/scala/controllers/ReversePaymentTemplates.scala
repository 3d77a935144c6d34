/*
 * Produces Play Call values for the payment template routes, which cover listing, paging, sorting,
 * editing, duplicating, generating and folder actions. Each method joins the by-name prefix, the
 * slash chosen by _defaultPrefix and a literal route, then adds escaped path ids or a query
 * string. Optional query parameters appear only when they differ from their defaults, while
 * parameters without defaults are always written.
 */
package controllers

import play.api.mvc.{QueryStringBindable, PathBindable, Call}
import play.core.routing.{dynamicString, queryString}

// Reverse router for the payment template routes
class ReversePaymentTemplates(_prefix: => String) {
  /**
   * Reads the by-name prefix again on each call, and a prefix that already ends in "/" gets no
   * extra slash.
   */
  def _defaultPrefix: String = if (!_prefix.endsWith("/")) "/" else ""

  def duplicate(): Call = {

    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/duplicate")
  }

  def create(pmtTypeType: String): Call = {
    // pmtTypeType has no default, so it is always added to the query string, e.g.
    // "paymenttemplates/create?pmtTypeType=X".
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/create" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtTypeType", pmtTypeType)))))
  }

  def index(selection:Boolean = false): Call = {
    // selection=false is the default and leaves the URL bare, so only true adds "?selection=true".
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates" + queryString(List(if (selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
  }

  def filterForm(filterActive:Boolean = false): Call = {
    // Same omission rule as index: filterActive appears in the query string only when it is true.
    Call("POST", _prefix + { _defaultPrefix } + "paymentstemplates_filterForm" + queryString(List(if (filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
  }

  def details(id:java.lang.Integer): Call = {
    // dynamicString turns the id into a path segment, so id 12 maps to "paymenttemplates/12". The
    // deletePayment, detailsEdit, duplicatePayment and generatePayment routes add a suffix after
    // that segment.
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
  }

  def createNewFolder(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/newfolder")
  }

  def moveToFolder(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/move")
  }

  def deletePayment(id:java.lang.Integer): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete")
  }

  def detailsEdit(id:java.lang.Integer): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit")
  }

  def duplicatePayment(id:java.lang.Integer): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/duplicate")
  }

  def indexSort(sort:java.lang.Integer, ascending:Boolean): Call = {
    // Neither argument has a default, so both always appear: sort 2 descending gives
    // "paymenttemplates_sort?sort=2&ascending=false".
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates_sort" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }

  def update(id:java.lang.Integer): Call = {
    // Unlike the other id routes, the id comes last here, so id 5 gives
    // "paymenttemplates/update/5".
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/update/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
  }

  def newTemplate(pmtType:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
  }

  def generatePayment(id:java.lang.Integer): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/generate")
  }

  def deleteFolder(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/deletefolder")
  }

  def changeFolderName(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/changefolder")
  }

  def indexPage(pageNumber:java.lang.Integer, pageSize:java.lang.Integer, folderId:java.lang.Integer): Call = {
    // All three parameters are written in this order, e.g. page 1, size 50 and folder 3 give
    // "paymenttemplates_page?pageNumber=1&pageSize=50&folderId=3".
    Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates_page" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)))))
  }

  def delete(): Call = {
    // Carries no id in the URL, unlike deletePayment, which puts the id in the path.
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/delete")
  }

  def generate(): Call = {
    // Counterpart of generatePayment without an id, posting to a fixed path.
    Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/generate")
  }
}
