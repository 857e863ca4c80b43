/*
 * Gift list paired with a virtual currency value; the list may be null.
 */
package com.ellefen.www.data

import java.util.ArrayList

class GiftData {
    var virtualCurrency:String = ""
    var giftList: ArrayList<Gift>? = null
}
