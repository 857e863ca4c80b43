// Stand-in for Tencent LiteAV's TXCloudVideoView, the video surface: a plain FrameLayout (nothing is rendered).
package com.tencent.rtmp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TXCloudVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun showLog(show: Boolean) {}
    fun setLogMargin(left: Float, right: Float, top: Float, bottom: Float) {}
    fun clearLastFrame(clear: Boolean) {}
}
