/*
 * Retrofit callback for the stop-PK request whose handlers both do nothing, so neither the
 * response nor a failure has any effect.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CameraPushLMMainActivityStopPkCallback : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }
}
