/*
 * Mutable gift entry; every field, including coin and num, is held as a string.
 */
package com.ellefen.www.data

class MyGift {
    var coin = ""
    var num = ""
    var memberId = ""
    var userName = ""
    var headUrl = ""
    var giftName = ""
    var giftId =""
    var giftIcon = ""
}
