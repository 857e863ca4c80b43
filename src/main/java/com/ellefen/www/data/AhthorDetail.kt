package com.ellefen.www.data

/**
 * Every total is a String, so parse it before doing any arithmetic.
 */
class AhthorDetail {
    var giftMoney: String = ""//人民币	lineTotal
    var giftTotalCoin:  String = "";//礼币	lineTotal
    var giftTotalNum: String = "";	//礼物数	lineTotal
    var giftTotalMoney: String = "";	//人民币	day
}
