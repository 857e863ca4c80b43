/*
 * Holds the fields of the userinfo response; each one stays null unless it is set.
 */
package com.ellefen.www.http

class WeixinUserInfoResponse {

    var headimgurl: String? = null
    var nickname: String? = null
    var unionid: String? = null
}
