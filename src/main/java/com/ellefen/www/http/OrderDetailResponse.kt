/*
 * Response carrying one ProductSaleDetailData as data, null until set.
 */
package com.ellefen.www.http

import com.ellefen.www.data.ProductSaleDetailData

open class OrderDetailResponse : BaseResponse(){
    var data:ProductSaleDetailData?=null
}
