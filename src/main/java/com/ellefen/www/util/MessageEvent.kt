/*
 * Carries an event code in type, plus optional text fields. Each constructor sets only its own
 * fields and leaves the others at 0 or an empty string. The companion lists codes 0 to 11 for
 * type, and they remain mutable vars.
 */
package com.ellefen.www.util

class MessageEvent {

    var type: Int = 0
    var message: String = ""
    var state: String = ""
    var code: String = ""


    constructor(mType: Int) {
        type = mType
    }
    constructor( type:Int,  message:String) {
        this.type=type;this.message=message
    }

    constructor(mType: Int, mCode: String, mState: String) {
        type = mType
        code = mCode
        state = mState

    }

    companion object {
        var  GET_CONNECT_SUC= 0
         var GET_CONNECT_FAILED= 1
         var GET_MESSAGE= 2
         var UPDATE_USERHEADER= 3
         var MORE_PRODUCT= 4
         var GOTO_SHOPCAR= 5
         var GOTO_MY= 6
         var INTENT_SCHEDUL_EPAY_SUCCESS= 7
         var BA_ON_WEIXIN_CODE= 8
         var LIVE_SHARE_SUC= 9
         var LOGIN_SUC= 10
         var SHOPCAR_DELETE= 11
    }
}
