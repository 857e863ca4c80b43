/*
 * Retrofit callback for an EnterRoomResponse reply. It checks that a body exists, that success is
 * set and that data.callType is non-empty, and failures are ignored.
 */
package com.ellefen.www.ui

import android.text.TextUtils
import com.ellefen.www.http.EnterRoomResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshLiveCallback : Callback<EnterRoomResponse> {
    override fun onResponse(
        call: Call<EnterRoomResponse>,
        response: Response<EnterRoomResponse>
    ) {
        val refreshLive = response.body()
        if (refreshLive != null) {
            if (refreshLive.success) {
                // data!! throws NullPointerException if a successful reply carries no data.
                if (!TextUtils.isEmpty(refreshLive.data!!.callType)) {
                }
            }
        }
    }

    override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
    }
}
