/*
 * Retrofit callback for the close-room request whose handlers are both empty, so neither the
 * response nor a failure has any effect.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CameraPushMainActivityCloseRoomCallback : Callback<CommonResponse> {

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
    }

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
    }
}
