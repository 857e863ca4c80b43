package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Neither a response nor a network failure triggers any action here.
 */
class BlackRoomCallback : Callback<CommonResponse> {
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

    }
}
