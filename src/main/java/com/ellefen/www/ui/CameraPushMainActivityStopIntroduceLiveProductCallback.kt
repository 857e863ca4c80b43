/*
 * Retrofit callback for stopping the product introduction that shows the server's error message in
 * a short toast when the parsed body reports failure.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CameraPushMainActivityStopIntroduceLiveProductCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val resp = response.body()
        // A null body, as Retrofit gives for a non-2xx response, shows no toast, and transport
        // failures in onFailure are ignored.
        if (resp != null && !resp.success) {
            ToastUtils.showShort(resp.errorMsg)
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
