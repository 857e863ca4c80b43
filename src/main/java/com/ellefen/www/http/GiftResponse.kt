/*
 * Response carrying one GiftData as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.GiftData

open class GiftResponse : BaseResponse(){
    var data:GiftData?=null
}
