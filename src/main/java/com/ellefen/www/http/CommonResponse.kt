/*
 * Response with untyped data of type Any, null until set.
 */
package com.ellefen.www.http

open class CommonResponse : BaseResponse(){
    var data:Any?=null
}
