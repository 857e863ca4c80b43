/*
 * Response whose data is a String, empty rather than null by default.
 */
package com.ellefen.www.http

open class PassWordResponse : BaseResponse(){
    var data:String=""
}
