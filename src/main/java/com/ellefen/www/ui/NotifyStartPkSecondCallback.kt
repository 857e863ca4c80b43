/*
 * Reacts to a Retrofit CommonResponse reply. Only a parsed body whose success is false produces a
 * toast of its errorMsg, while successes, null bodies and transport failures stay silent.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifyStartPkSecondCallback : Callback<CommonResponse> {
    override fun onResponse(
        call: Call<CommonResponse>,
        response: Response<CommonResponse>
    ) {
        val second = response.body()
        if (second != null && !second.success) {
            ToastUtils.showShort(second.errorMsg)
        }
    }
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {}
}
