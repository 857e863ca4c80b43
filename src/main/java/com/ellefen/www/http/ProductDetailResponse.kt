package com.ellefen.www.http

import com.ellefen.www.data.LiveProduct

open class ProductDetailResponse : BaseResponse(){
    /**
     * A single LiveProduct, while LiveProductListResponse carries a list of them.
     */
    var data:LiveProduct?=null
}
