/*
 * Retrofit callback whose two handlers are empty, so both the reply and any failure are discarded.
 */
package com.ellefen.www.ui

import com.ellefen.www.http.CommonResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BeginMixStreamCallback : Callback<CommonResponse?> {
    override fun onResponse(
        call: Call<CommonResponse?>,
        response: Response<CommonResponse?>
    ) {
    }

    override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
    }
}
