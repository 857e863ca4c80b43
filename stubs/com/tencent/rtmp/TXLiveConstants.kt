// Stand-in for Tencent LiteAV's TXLiveConstants and TXLog: the event codes, bundle keys and render settings
// the app reads (keys as the app's own code spells them), and a log that hands on to android.util.Log.
package com.tencent.rtmp

import android.util.Log

object TXLiveConstants {
    const val EVT_MSG = "EVT_MSG"
    const val EVT_PARAM1 = "EVT_PARAM1"
    const val EVT_PARAM2 = "EVT_PARAM2"
    const val EVT_GET_MSG = "EVT_GET_MSG"

    const val PLAY_EVT_RCV_FIRST_I_FRAME = 2003
    const val PLAY_EVT_PLAY_BEGIN = 2004
    const val PLAY_EVT_PLAY_END = 2006
    const val PLAY_EVT_PLAY_LOADING = 2007
    const val PLAY_EVT_CHANGE_RESOLUTION = 2009
    const val PLAY_EVT_GET_MESSAGE = 2012
    const val PLAY_ERR_NET_DISCONNECT = -2301

    const val NET_STATUS_CPU_USAGE = "CPU_USAGE"
    const val NET_STATUS_VIDEO_WIDTH = "VIDEO_WIDTH"
    const val NET_STATUS_VIDEO_HEIGHT = "VIDEO_HEIGHT"
    const val NET_STATUS_NET_SPEED = "NET_SPEED"
    const val NET_STATUS_VIDEO_FPS = "VIDEO_FPS"
    const val NET_STATUS_AUDIO_BITRATE = "AUDIO_BITRATE"
    const val NET_STATUS_VIDEO_BITRATE = "VIDEO_BITRATE"

    const val RENDER_ROTATION_PORTRAIT = 0
    const val RENDER_ROTATION_LANDSCAPE = 270
    const val RENDER_MODE_FULL_FILL_SCREEN = 0
    const val RENDER_MODE_ADJUST_RESOLUTION = 1
}

object TXLog {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }
}
