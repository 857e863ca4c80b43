// Stand-in for Tencent LiteAV's V2TXLivePlayer and V2TXLivePlayerObserver. There is no decoder or renderer
// here: a play of a well-formed URL answers 0 and the observer hears, on the main thread, that video and
// audio are playing, as a started play reports.
package com.tencent.live2

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.rtmp.ui.TXCloudVideoView

/** The player's work; the app creates it as impl.V2TXLivePlayerImpl. */
abstract class V2TXLivePlayer {
    private val handler = Handler(Looper.getMainLooper())
    private var observer: V2TXLivePlayerObserver? = null

    fun setObserver(observer: V2TXLivePlayerObserver?) {
        this.observer = observer
    }

    fun setRenderView(view: TXCloudVideoView?) {}
    fun setRenderRotation(rotation: V2TXLiveDef.V2TXLiveRotation) {}
    fun setRenderFillMode(mode: V2TXLiveDef.V2TXLiveFillMode) {}
    fun setPlayoutVolume(volume: Int) {}
    fun showDebugView(show: Boolean) {}

    /** 0 when started; -1 without a URL, -2 for a URL that is not a stream address. */
    fun startPlay(url: String?): Int {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return -1
        if (SCHEMES.none { u.startsWith(it, ignoreCase = true) && u.length > it.length }) return -2
        val playing = V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying
        val started = V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted
        post { it.onVideoPlayStatusUpdate(this, playing, started, Bundle()) }
        post { it.onAudioPlayStatusUpdate(this, playing, started, Bundle()) }
        return 0
    }

    fun stopPlay() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun post(event: (V2TXLivePlayerObserver) -> Unit) {
        handler.post { observer?.let(event) }
    }

    private companion object {
        val SCHEMES = listOf("rtmp://", "http://", "https://", "trtc://", "room://")
    }
}

abstract class V2TXLivePlayerObserver {
    open fun onWarning(player: V2TXLivePlayer, code: Int, msg: String, extraInfo: Bundle) {}
    open fun onError(player: V2TXLivePlayer, code: Int, msg: String, extraInfo: Bundle) {}

    open fun onVideoPlayStatusUpdate(
        player: V2TXLivePlayer,
        status: V2TXLiveDef.V2TXLivePlayStatus,
        reason: V2TXLiveDef.V2TXLiveStatusChangeReason,
        extraInfo: Bundle
    ) {}

    open fun onAudioPlayStatusUpdate(
        player: V2TXLivePlayer,
        status: V2TXLiveDef.V2TXLivePlayStatus,
        reason: V2TXLiveDef.V2TXLiveStatusChangeReason,
        extraInfo: Bundle
    ) {}

    open fun onPlayoutVolumeUpdate(player: V2TXLivePlayer, volume: Int) {}
    open fun onSnapshotComplete(player: V2TXLivePlayer, image: Bitmap) {}
    open fun onStatisticsUpdate(player: V2TXLivePlayer, statistics: V2TXLiveDef.V2TXLivePlayerStatistics) {}
}
