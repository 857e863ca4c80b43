/*
 * Holds paging counters defaulting to zero and a product list that starts null.
 */
package com.ellefen.www.data

import java.util.ArrayList

class ProductData {
    var current:Int = 0
    var pages:Int = 0
    var records: ArrayList<Product>? = null
    var size:Int = 0
    var total:Int = 0
}
