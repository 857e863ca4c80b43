/*
 * Retrofit callback with empty handlers: the reply to this request and any network failure are
 * both ignored.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CloseRoomCallback : Callback<CommonResponse> {
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {}
}
