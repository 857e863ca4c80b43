/*
 * Mutable record linking a product to a room; the nested product stays null until assigned.
 */
package com.ellefen.www.data

class LiveProduct {
    var id = ""
    var roomId = ""
    var anchorId = ""
    var productId = ""
    var price = ""
    var stock = 0
    var status = 0
    var addTime = ""
    var explaining = 0
    var saleCount = 0
    var product: Product? = null
}
