/*
 * Declares two Retrofit GET calls, both resolved against the client's base URL: one sends an
 * authorization code to get an access token, the other sends a token and openid to get user info.
 */
package com.ellefen.www.http

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface WeixinService {
    /**
     * The appid, secret and grant_type parameters have defaults, so callers usually pass only the
     * code.
     */
    @GET("oauth2/access_token")
    fun accessToken(
        @Query("code") code: String,
        @Query("appid") appId: String = "YOUR_WEIXIN_APP_ID",
        @Query("secret") secret: String = "YOUR_WEIXIN_APP_SECRET",
        @Query("grant_type") grantType: String = "authorization_code"):Call<AccessTokenResponse>

    @GET("userinfo")
    fun userInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openId: String):Call<WeixinUserInfoResponse>
}
