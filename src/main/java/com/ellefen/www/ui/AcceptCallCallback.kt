/*
 * Handles the Retrofit reply to an accept request: any parsed body has its errorMsg toasted, while
 * a null body or a transport failure shows one fixed message.
 */
package com.ellefen.www.ui

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcceptCallCallback : Callback<CommonResponse> {
    override fun onResponse(
        call: Call<CommonResponse>,
        response: Response<CommonResponse>
    ) {
        val applyCall = response.body()
        println("applyCall==$applyCall")
            if (applyCall != null) {
                // Shown before success is checked, so this text appears for both outcomes.
                ToastUtils.showShort(applyCall.errorMsg)
                if (applyCall.success) {

                }
            } else {
                ToastUtils.showShort("接受连麦申请失败")
            }

    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        ToastUtils.showShort("接受连麦申请失败")
    }
}
