/*
 * Cart line item whose count starts at 1 and isSelect at false, with every other field, price
 * included, an empty string.
 */
package com.ellefen.www.data

class ShopCar {
    var  isSelect:Boolean = false //购物车列表项是否选中
    var id:String = ""
    var userId:String = ""
    var productId:String = ""
    var productName:String = ""
    var productPicture:String = ""
    var count:Int = 1
    var addTime:String = ""
    var buyPrice:String = ""
    var payType:String = ""
    var source:String = ""
    var productStatus:String = ""//商品状态
}
