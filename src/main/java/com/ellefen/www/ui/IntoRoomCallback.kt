/*
 * Handles the answer to the room-entry request for the live player screen by copying the room's
 * data into the activity and starting playback. Both outcomes first ask the activity for the
 * group's online member count. On a success body it joins the group, keeps the non-empty image
 * fields, builds the share URLs from mRoomId, loads the cover and starts playing mPlayURL. It then
 * resumes a video, audio or pk link according to callType, and refreshes the lives. On a
 * non-success body it shows errorMsg and closes the screen 1800 ms later.
 */
package com.ellefen.www.ui

import android.os.Handler
import android.text.TextUtils
import android.widget.ImageView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.http.EnterRoomResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IntoRoomCallback(private val activity: LivePlayerLMMainActivity) :
    Callback<EnterRoomResponse> {

    override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
        activity.getGroupOnlineMemberCount()

    }

    override fun onResponse(call: Call<EnterRoomResponse>, response: Response<EnterRoomResponse>) {
        activity.getGroupOnlineMemberCount()
        // A response without a body ends here, after the member count request.
        val body = response.body() ?: return
        if (body.success) {
            activity.joinGroup()
            val data = body.data
            if (data != null) {
                // An empty field leaves the activity's earlier value in place, so a value set
                // before this answer survives.
                if (!TextUtils.isEmpty(data.preHeatPoster)) {
                    activity.preHeatPoster = data.preHeatPoster
                }
                if (!TextUtils.isEmpty(data.poster)) {
                    activity.poster = data.poster
                }
                if (!TextUtils.isEmpty(data.liveImg)) {
                    activity.liveImg = data.liveImg
                }
                activity.shareModeImgUrl =
                    Config.BASESHARE_MODELURL + activity.mRoomId
                // The pre-heat poster wins over liveImg as the cover; with neither, ivFengMian
                // keeps what it shows.
                if (!TextUtils.isEmpty(activity.preHeatPoster)) {
                    Glide.with(activity).load(activity.preHeatPoster).into(activity.findViewById<ImageView>(R.id.ivFengMian))
                } else if (!TextUtils.isEmpty(activity.liveImg)) {
                    Glide.with(activity).load(activity.liveImg).into(activity.findViewById<ImageView>(R.id.ivFengMian))
                }

                activity.mPusherURL = data.pushUrl
                activity.mPlayURL = data.pullUrl
                activity.grade = data.grade
                // A missing level becomes 0.
                activity.userLevel = data.level ?: 0
                activity.shareUrl =
                    Config.BASESHARE_URL + activity.mRoomId + "&playUrl=" + data.playUrl
                println("shareUrl===" + activity.shareUrl)
                // mRemoteRenderViewList must already hold at least one view here.
                val view = activity.mRemoteRenderViewList[0]
                activity.startPlay(activity.mPlayURL, view)
                // "video" and "audio" both hand callType as the message and targetUserId as the
                // user; any other value starts no link.
                if (!TextUtils.isEmpty(data.callType)) {
                    when(data.callType) {
                        "video" -> {
                            val liveMessage = LiveMessage()
                            liveMessage.message = data.callType
                            liveMessage.userId = data.targetUserId
                            activity.getLmStreamUrl(liveMessage)
                        }
                        "audio" -> {
                            val liveMessage = LiveMessage()
                            liveMessage.message = data.callType
                            liveMessage.userId = data.targetUserId
                            activity.getLmStreamUrl(liveMessage)
                        }
                        "pk" -> {
                            activity.getPkStreamUrl(data.targetRoomId)
                        }
                    }
                }
                activity.refreshLives()
            }
        } else {
            ToastUtils.showShort(body.errorMsg)
            // Handler() uses the looper of the thread running this callback, and the screen closes
            // 1800 ms after the toast.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    // 延迟执行的代码
                    activity.finish()
                }
            }, 1800)

        }
    }
}
