/*
 * Reports a failed stop request to the user. A toast with errorMsg appears only for a non-null
 * body whose success is false; transport failures pass silently.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StopLiveSaleCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val body = response.body()
        body?.run {
            if (!body.success) {
                ToastUtils.showShort(body.errorMsg)
            }
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

    }
}
