// Stand-in for the LiteAV demo module's AudioEffectPanel (background music and voice effects): a plain view
// with the members the app calls; there is no music to play, and no control of its own calls the hide listener.
package com.tencent.liteav.audiosettingkit

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.tencent.liteav.audio.TXAudioEffectManager

class AudioEffectPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    interface OnAudioEffectPanelHideListener {
        fun onClosePanel()
    }

    fun setAudioEffectManager(manager: TXAudioEffectManager?) {}

    fun setOnAudioEffectPanelHideListener(listener: OnAudioEffectPanelHideListener?) {}

    fun showAudioPanel() {}
    fun hideAudioPanel() {}
    fun pauseBGM() {}
    fun resumeBGM() {}
    fun reset() {}
    fun unInit() {}
}
