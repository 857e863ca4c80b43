/*
 * Retrofit callback for stopping an introduction that shows the server's error message in a short
 * toast when the parsed body reports failure.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StopIntroduceCallback : Callback<CommonResponse> {
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val body = response.body()
        // The safe call skips everything when the body is null, as it is for non-2xx responses,
        // and inside the block body and this are the same object.
        body?.run {
            if (!body.success) {
                ToastUtils.showShort(body.errorMsg)
            }
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
