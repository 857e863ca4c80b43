/*
 * Response for shoppingCart; Gson fills data with one ShopCarData, or leaves it null.
 */
package com.ellefen.www.http

import com.ellefen.www.data.ShopCarData

open class ShoppingCarResponse : BaseResponse() {
    var data: ShopCarData? = null
}
