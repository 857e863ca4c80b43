package com.ellefen.www.http

import com.ellefen.www.data.LiveProduct

open class LiveProductListResponse : BaseResponse(){
    /**
     * A list of the same LiveProduct that ProductDetailResponse holds singly.
     */
    var data:ArrayList<LiveProduct>?=null
}
