/*
 * Callback that toasts the server's errorMsg only when a body arrives with success set to false.
 * Null bodies and network failures show nothing.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StopCallCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        val resp = response.body()
        if (resp != null && !resp.success) {
            ToastUtils.showShort(resp.errorMsg)
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
