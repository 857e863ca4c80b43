/*
 * Response carrying one MyGiftData as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.MyGiftData

open class MyGiftDataResponse:BaseResponse(){
    var data:MyGiftData?=null
}
