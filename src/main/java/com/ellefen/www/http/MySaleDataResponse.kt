/*
 * Response carrying one MySaleData as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.MySaleData

open class MySaleDataResponse : BaseResponse(){
    var data:MySaleData?=null
}
