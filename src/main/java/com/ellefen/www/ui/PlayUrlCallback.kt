/*
 * Receives the HTTP reply to a play-address request, parses the url_rtmpacc field from the JSON
 * body, stores it on the activity, then on the UI thread reports success and starts playback.
 * Network errors, unsuccessful statuses and unparsable bodies all end in the activity's failure
 * handler, also run on the UI thread.
 */
package com.ellefen.www.ui

import android.util.Log
import java.io.IOException
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class PlayUrlCallback(private val activity: LivePlayerMainActivity) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        Log.e(LivePlayerMainActivity.TAG, "fetch push url error.", e)
        activity.mFetching = false
        onFailure()
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        // Cleared before the status check so another fetch may start whatever the outcome.
        activity.mFetching = false
        if (response.isSuccessful) {
            val responseBody = response.body()!!.string()
            try {
                val jsonObject = JSONObject(responseBody)
                val playURL = jsonObject.optString("url_rtmpacc")
                activity.mAccPlayURL = playURL
                onSuccess(playURL)
                return
            } catch (e: Exception) {
                Log.e(LivePlayerMainActivity.TAG, "fetch push url error.", e)
            }
        }
        response.close()
        onFailure()
    }

    fun onSuccess(url: String) {
        activity.runOnUiThread {
            activity.onFetchURLSuccess(
                url
            )
            activity.startPlay()
        }
    }

    fun onFailure() {
        activity.runOnUiThread {
            activity.onFetchURLFailure()
        }
    }
}
