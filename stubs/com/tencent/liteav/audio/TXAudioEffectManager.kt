// Stand-in for Tencent LiteAV's TXAudioEffectManager (handed out by the pushers): no microphone here; accepted.
package com.tencent.liteav.audio

class TXAudioEffectManager {
    fun setVoiceCaptureVolume(volume: Int) {}
}
