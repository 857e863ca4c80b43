/*
 * Receives the result of a blacklist request and ignores it, because both callbacks are empty.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 加入黑名单
 * */
class BlackRoomCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }
}
