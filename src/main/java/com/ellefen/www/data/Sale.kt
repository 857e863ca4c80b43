/*
 * Sale entry whose counts and money total are strings, all empty by default.
 */
package com.ellefen.www.data

class Sale {
    var title:String = "" //销售信息，今日销售 昨日销售等
    var id:String = ""
    var addTime:String = ""
    var closeTime:String = ""
    var name:String = ""
    var saleNum:String = ""
    var billNum:String = ""
    var moneyTotal:String = ""
}
