/*
 * Mutable product record; stock, status, explaining, saleCount and limitCount are integers
 * defaulting to zero, while prices, weight and wStock are strings defaulting to empty.
 */
package com.ellefen.www.data

class Product {
    var id = ""
    var name = ""
    var categoryId = ""
    var description = ""
    var pictures = ""
    var price = ""
    var marketPrice = ""
    var stock = 0
    var status = 0
    var addtime = ""
    var categoryName = ""
    var explaining = 0
    var saleType = ""
    var saleCount = 0
    var weight = ""

    var showPrice = ""
    var wId = ""
    var wPrice = ""
    var wStock = ""
    var limitCount = 0
    var isCheck = false
}
