/*
 * Response carrying one ProductData as data, null until filled in.
 */
package com.ellefen.www.http

import com.ellefen.www.data.ProductData

open class ProductListResponse : BaseResponse(){
    var data:ProductData?=null
}
