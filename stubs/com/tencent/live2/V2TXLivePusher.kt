// Stand-in for Tencent LiteAV's V2TXLivePusher and V2TXLivePusherObserver. There is no camera, microphone or
// encoder here: a push to a well-formed URL answers 0 and the observer hears, on the main thread, what a
// started push reports (connecting, connected, first captured video and audio frame).
package com.tencent.live2

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.liteav.audio.TXAudioEffectManager
import com.tencent.liteav.beauty.TXBeautyManager
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView

/** The pusher's work; the app creates it as impl.V2TXLivePusherImpl. */
abstract class V2TXLivePusher {
    val deviceManager = TXDeviceManager()
    val audioEffectManager = TXAudioEffectManager()
    val beautyManager = TXBeautyManager()

    private val handler = Handler(Looper.getMainLooper())
    private var observer: V2TXLivePusherObserver? = null
    private var camera = false
    private var screen = false
    private var microphone = false

    fun setObserver(observer: V2TXLivePusherObserver?) {
        this.observer = observer
    }

    fun setRenderView(view: TXCloudVideoView?) {}
    fun setRenderMirror(type: V2TXLiveDef.V2TXLiveMirrorType) {}
    fun setEncoderMirror(mirror: Boolean) {}
    fun setRenderRotation(rotation: V2TXLiveDef.V2TXLiveRotation) {}
    fun setAudioQuality(quality: V2TXLiveDef.V2TXLiveAudioQuality) {}
    fun showDebugView(show: Boolean) {}

    fun setVideoQuality(
        resolution: V2TXLiveDef.V2TXLiveVideoResolution,
        mode: V2TXLiveDef.V2TXLiveVideoResolutionMode
    ) {}

    fun startCamera(frontCamera: Boolean) { camera = true }
    fun stopCamera() { camera = false }
    fun startScreenCapture() { screen = true }
    fun stopScreenCapture() { screen = false }
    fun startMicrophone() { microphone = true }
    fun stopMicrophone() { microphone = false }

    /** 0 when started; -1 without a URL, -2 for a URL that is not a stream address. */
    fun startPush(url: String?): Int {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return -1
        if (SCHEMES.none { u.startsWith(it, ignoreCase = true) && u.length > it.length }) return -2
        post { it.onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting, "", Bundle()) }
        post { it.onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess, "", Bundle()) }
        if (camera || screen) post { it.onCaptureFirstVideoFrame() }
        if (microphone) post { it.onCaptureFirstAudioFrame() }
        return 0
    }

    fun stopPush() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun post(event: (V2TXLivePusherObserver) -> Unit) {
        handler.post { observer?.let(event) }
    }

    private companion object {
        val SCHEMES = listOf("rtmp://", "trtc://", "room://")
    }
}

abstract class V2TXLivePusherObserver {
    open fun onWarning(code: Int, msg: String, extraInfo: Bundle) {}
    open fun onError(code: Int, msg: String, extraInfo: Bundle) {}
    open fun onCaptureFirstAudioFrame() {}
    open fun onCaptureFirstVideoFrame() {}
    open fun onMicrophoneVolumeUpdate(volume: Int) {}
    open fun onPushStatusUpdate(status: V2TXLiveDef.V2TXLivePushStatus, msg: String, extraInfo: Bundle) {}
    open fun onSnapshotComplete(image: Bitmap) {}
    open fun onStatisticsUpdate(statistics: V2TXLiveDef.V2TXLivePusherStatistics) {}
}
