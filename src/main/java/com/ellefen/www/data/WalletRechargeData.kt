/*
 * Recharge data whose fields, timestamp included, are all strings, empty by default.
 */
package com.ellefen.www.data

class WalletRechargeData {
    var body:String = ""
    //签名
    var sign:String = ""
    var partnerid:String = ""
    var prepayid:String = ""
    var noncestr:String = ""
    var appid:String = ""
    var timestamp:String = ""
}
