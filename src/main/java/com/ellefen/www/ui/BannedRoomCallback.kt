package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BannedRoomCallback : Callback<CommonResponse> {

    /**
     * Shows the server's message whether or not the ban succeeded. Network failures and error
     * statuses show nothing.
     */
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val body = response.body() ?: return
        ToastUtils.showShort(body.errorMsg)
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
