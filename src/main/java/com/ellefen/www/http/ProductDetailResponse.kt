package com.ellefen.www.http

import com.ellefen.www.data.Product1Data

open class ProductDetailResponse : BaseResponse(){
    /**
     * A single Product1Data, while ProductList1Response carries a list of them.
     */
    var data:Product1Data?=null
}
