package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BannedRoomCallback : Callback<CommonResponse> {
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }

    /**
     * Shows the server's errorMsg as a toast whether or not the request succeeded. Network
     * failures show nothing.
     */
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val commonResponse = response.body()!!
        ToastUtils.showShort(commonResponse.errorMsg)
    }
}
