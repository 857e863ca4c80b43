/*
 * Receives the result of an exit-room request; both callbacks are empty, so nothing visible
 * happens either way.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 退出房间
 */
class ExitRoomCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
