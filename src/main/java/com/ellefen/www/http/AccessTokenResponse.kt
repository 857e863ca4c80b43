package com.ellefen.www.http

/**
 * 微信 oauth2/access_token 的返回，缺少的字段为 null。
 */
class AccessTokenResponse {

    var access_token: String? = null
    var openid: String? = null
}
