// Stand-in for Tencent LiteAV's TXLivePlayer, TXLivePlayConfig and ITXLivePlayListener. There is no decoder
// or renderer here: a play of an rtmp:// or http(s):// URL answers 0 and the listener hears, on the main
// thread, the first frame and play-begin events.
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView

class TXLivePlayer(context: Context?) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: ITXLivePlayListener? = null

    fun setPlayListener(listener: ITXLivePlayListener?) {
        this.listener = listener
    }

    fun setPlayerView(view: TXCloudVideoView?) {}
    fun setConfig(config: TXLivePlayConfig?) {}
    fun enableHardwareDecode(enable: Boolean) {}
    fun setRenderRotation(rotation: Int) {}
    fun setRenderMode(mode: Int) {}
    fun stopRecord() {}

    /** 0 when started; -1 without a URL, -2 for an unplayable one, -4 for a low-latency play of a non-rtmp URL. */
    fun startPlay(url: String?, type: Int): Int {
        val u = url?.trim()?.lowercase().orEmpty()
        if (u.isEmpty()) return -1
        val rtmp = u.startsWith("rtmp://")
        if (!rtmp && !u.startsWith("http://") && !u.startsWith("https://")) return -2
        if (type == PLAY_TYPE_LIVE_RTMP_ACC && !rtmp) return -4
        post(TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME, "first frame")
        post(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, "play begun")
        return 0
    }

    fun stopPlay(clearLastFrame: Boolean) {
        handler.removeCallbacksAndMessages(null)
    }

    private fun post(event: Int, msg: String) {
        handler.post {
            val param = Bundle()
            param.putString(TXLiveConstants.EVT_MSG, msg)
            listener?.onPlayEvent(event, param)
        }
    }

    companion object {
        const val PLAY_TYPE_LIVE_RTMP = 0
        const val PLAY_TYPE_LIVE_FLV = 1
        const val PLAY_TYPE_LIVE_RTMP_ACC = 5
    }
}

class TXLivePlayConfig {
    fun setEnableMessage(enable: Boolean) {}
    fun setAutoAdjustCacheTime(enable: Boolean) {}
    fun setMinAutoAdjustCacheTime(seconds: Float) {}
    fun setMaxAutoAdjustCacheTime(seconds: Float) {}
}

interface ITXLivePlayListener {
    fun onPlayEvent(event: Int, param: Bundle)
    fun onNetStatus(status: Bundle)
}
