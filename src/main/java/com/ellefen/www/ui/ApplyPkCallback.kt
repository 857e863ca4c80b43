/*
 * Toasts the errorMsg of any parsed CommonResponse reply, whether success is true or false. A null
 * body shows nothing.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplyPkCallback : Callback<CommonResponse> {
    override fun onResponse(
        call: Call<CommonResponse>,
        response: Response<CommonResponse>
    ) {
            val applyPk = response.body()
            if (applyPk != null) {
                ToastUtils.showShort(applyPk.errorMsg)
            }
    }

    /**
     * Transport errors are dropped without feedback.
     */
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {}
}
