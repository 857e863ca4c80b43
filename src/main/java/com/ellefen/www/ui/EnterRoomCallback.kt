/*
 * Writes the enter-room reply into public fields of LivePlayerMainActivity and calls its methods.
 * The activity must still be alive and hold mRoomId when the reply arrives. startPlay runs last,
 * after mPlayURL is set.
 */
package com.ellefen.www.ui

import android.os.Handler
import android.text.TextUtils
import android.widget.ImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.EnterRoomResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * On success it joins the group, fills the cover, share and play fields, then starts playback.
 * Otherwise it toasts the error and closes the screen; an error status, with no body, does neither.
 */
class EnterRoomCallback(private val activity: LivePlayerMainActivity) : Callback<EnterRoomResponse> {
    /**
     * A network failure still refreshes the member count, but the screen stays open and playback
     * does not start.
     */
    override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
        activity.getGroupOnlineMemberCount()
    }

    override fun onResponse(call: Call<EnterRoomResponse>, response: Response<EnterRoomResponse>) {
        // The count refresh runs before the body check, so it happens on every response, including
        // error statuses.
        activity.getGroupOnlineMemberCount()
        val body = response.body() ?: return
        if (body.success) {
            activity.joinGroup()
            activity.refreshOnlineNumber()
            val data = body.data
            if (data != null) {
                // An empty value keeps whatever the activity already held, so the cover choice
                // below can fall back to earlier values.
                if (!TextUtils.isEmpty(data.preHeatPoster)) {
                    activity.preHeatPoster = data.preHeatPoster
                }
                if (!TextUtils.isEmpty(data.poster)) {
                    activity.poster = data.poster
                }
                if (!TextUtils.isEmpty(data.liveImg)) {
                    activity.liveImg = data.liveImg
                }
                // preHeatPoster wins over liveImg for the cover, and poster is never used for it.
                // If both are empty, the ImageView is left unchanged.
                if (!TextUtils.isEmpty(activity.preHeatPoster)) {
                    Glide.with(activity)
                        .load(activity.preHeatPoster)
                        .into(
                            activity.findViewById<ImageView>(
                                R.id.ivFengMian
                            )
                        )
                } else if (!TextUtils.isEmpty(activity.liveImg)) {
                    Glide.with(activity)
                        .load(
                            activity.liveImg
                        )
                        .into(
                            activity.findViewById<ImageView>(
                                R.id.ivFengMian
                            )
                        )
                }
                activity.shareModeImgUrl = Config.BASESHARE_MODELURL + activity.mRoomId
                activity.mPlayURL = data.flvPlayUrl
                activity.grade = data.grade
                activity.userLevel = data.level ?: 0
                activity.shareUrl = Config.BASESHARE_URL + activity.mRoomId + "&playUrl=" + data.playUrl
                println("shareUrl===" + activity.shareUrl)
                activity.startPlay()
            }
        } else {
            ToastUtils.showShort(body.errorMsg)
            // The 1800 ms delay keeps the error toast visible before the screen closes.
            Handler().postDelayed({
                activity.finish()
            }, 1800)
        }
    }
}
