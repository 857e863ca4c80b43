/*
 * Shows the result of a co-host request as short toasts: a network failure or a missing body shows
 * a fixed failure message, while any body shows the server's errorMsg.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplyCallCallback : Callback<CommonResponse> {
    /**
     *申请连麦失败*/
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        ToastUtils.showShort("申请连麦失败")
    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        // Retrofit returns a null body for error statuses, so those also reach the fixed-message
        // branch.
        val body = response.body()
        println("applyCall==$body")
        if (body != null) {
            ToastUtils.showShort(body.errorMsg)
            if (body.success) {

            }
        } else {
            ToastUtils.showShort("申请连麦失败")
        }
    }
}
