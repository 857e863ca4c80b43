// Stand-in for Tencent LiteAV's TXLivePushConfig and ITXLivePushListener. With no encoder here the settings
// are accepted and nothing reads them back.
package com.tencent.rtmp

import android.graphics.Bitmap
import android.os.Bundle

class TXLivePushConfig {
    fun setVideoEncodeGop(seconds: Int) {}
    fun setVideoResolution(resolution: Int) {}
    fun setHardwareAcceleration(mode: Int) {}
    fun setHomeOrientation(orientation: Int) {}
    fun setPauseImg(bitmap: Bitmap?) {}
    fun setPauseFlag(flag: Int) {}
    fun setWatermark(bitmap: Bitmap?, x: Float, y: Float, width: Float) {}
    fun setTouchFocus(enable: Boolean) {}
    fun setEnableZoom(enable: Boolean) {}
    fun enablePureAudioPush(enable: Boolean) {}
    fun enableAudioEarMonitoring(enable: Boolean) {}
    fun setAudioChannels(channels: Int) {}
    fun setAudioSampleRate(sampleRate: Int) {}
}

interface ITXLivePushListener {
    fun onPushEvent(event: Int, param: Bundle)
    fun onNetStatus(status: Bundle)
}
