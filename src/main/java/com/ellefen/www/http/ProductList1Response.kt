package com.ellefen.www.http

import com.ellefen.www.data.Product1Data

open class ProductList1Response : BaseResponse(){
    /**
     * A list of the same Product1Data that ProductDetailResponse holds singly.
     */
    var data:ArrayList<Product1Data>?=null
}
