/*
 * Builds one video slot in code by stacking a FrameLayout in this order: the video surface, a
 * centred plus sign, a centred spinner, a bottom volume bar and a top status line, so each later
 * child draws over the video. Callers toggle the overlays and feed in volume and first-frame
 * flags. The two flags combine into the status text, which starts by reporting both missing.
 */
package com.ellefen.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * 连麦/PK 的一路画面：视频、空位时的“+”、加载中、音量和首帧状态
 */
class MainItemRenderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    @JvmField
    val cloudView = TXCloudVideoView(context)
    private val addIcon = TextView(context)
    private val loading = ProgressBar(context)
    private val volume = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val extraInfo = TextView(context)
    private var firstAudio = false
    private var firstVideo = false

    init {
        addView(cloudView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addIcon.text = "+"
        addView(addIcon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // setVolumeProgress works on this 0 to 100 scale, and ProgressBar clamps values outside
        // it.
        volume.max = 100
        addView(volume, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(extraInfo, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // The spinner starts hidden while the plus sign starts visible, until a caller changes
        // them.
        loading.visibility = View.GONE
        updateExtraInfo()
    }

    fun getCloudView(): TXCloudVideoView {
        return cloudView
    }

    fun showAddIcon() {
        addIcon.visibility = View.VISIBLE
    }

    fun hideAddIcon() {
        addIcon.visibility = View.GONE
    }

    fun hideExtraInfoView() {
        extraInfo.visibility = View.GONE
    }

    fun hidePushFeatureView() {
        volume.visibility = View.GONE
    }

    fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    fun dismissLoading() {
        loading.visibility = View.GONE
    }

    fun setVolumeProgress(progress: Int) {
        volume.progress = progress
    }

    fun recvFirstAudio(received: Boolean) {
        firstAudio = received
        updateExtraInfo()
    }

    fun recvFirstVideo(received: Boolean) {
        firstVideo = received
        updateExtraInfo()
    }

    private fun updateExtraInfo() {
        // Example: video received but no audio gives "无声音"; neither gives "无画面 无声音"; both give an
        // empty line.
        extraInfo.text = (if (firstVideo) "" else "无画面 ") + (if (firstAudio) "" else "无声音")
    }
}
