/*
 * Sale records with integer paging numbers and string totals; records stays null until assigned.
 */
package com.ellefen.www.data

import java.util.ArrayList

class MySaleData {
    var records:ArrayList<Sale>? = null
    var total = 0
    var size = 0
    var current = 0
    var pages = 0

    var moneyTotal = ""
    var saleNum = ""
    var billNum = ""
}
