/*
 * Zeroed paging counters, a live product list that starts null, and sale totals held as strings,
 * empty by default.
 */
package com.ellefen.www.data

import java.util.ArrayList

class ProductSaleDetailData {
    var current:Int = 0
    var pages:Int = 0
    var records: ArrayList<LiveProduct>? = null
    var size:Int = 0
    var total:Int = 0
    var moneyTotal:String = ""
    var saleNum:String = ""
    var billNum:String = ""
}
