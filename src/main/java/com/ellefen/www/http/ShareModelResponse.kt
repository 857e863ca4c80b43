/*
 * Response for getPosterTemplate; data is a list of Strings, null when absent.
 */
package com.ellefen.www.http

open class ShareModelResponse : BaseResponse() {
    var data: ArrayList<String>? = null

}
