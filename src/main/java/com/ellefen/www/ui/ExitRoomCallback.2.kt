package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Neither a response nor a network failure of this request has any effect.
 */
class ExitRoomCallback : Callback<CommonResponse> {
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

    }
}
