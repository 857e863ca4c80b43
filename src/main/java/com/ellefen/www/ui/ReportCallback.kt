/*
 * Callback for a report request. It toasts the body's errorMsg whether or not the request
 * succeeded, and ignores network failures silently.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val commonResponse = response.body()
        // A null body shows no toast.
        commonResponse?.run {
            ToastUtils.showShort(commonResponse.errorMsg)
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }
}
