/*
 * Response whose data is a plain Int that defaults to zero.
 */
package com.ellefen.www.http

open class CommonLikeResponse:BaseResponse(){
    var data:Int=0
}
