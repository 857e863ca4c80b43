/*
 * Response whose data is a list of strings, null until set.
 */
package com.ellefen.www.http

open class BannedListResponse : BaseResponse(){
    var data:ArrayList<String>?=null
}
