/*
 * Gift and coin totals as strings, plus a MyGift list that is null by default.
 */
package com.ellefen.www.data

import java.util.ArrayList

class MyGiftData {
    var giftTotal = ""
    var coinTotal = ""
    var list:ArrayList<MyGift>? = null
}
