/*
 * Response carrying one AhthorDetail as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.AhthorDetail

open class AhthorDetailResponse:BaseResponse(){
    var data:AhthorDetail?=null
}
