// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (a video renderer, so a plain FrameLayout): it keeps
// the URL it was given (url) and whether it is playing, with back, title and fullscreen views.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

open class StandardGSYVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val back = ImageView(context).apply { setImageResource(android.R.drawable.ic_menu_revert) }
    private val title = TextView(context)
    private val fullscreen = ImageView(context).apply { setImageResource(android.R.drawable.ic_menu_crop) }
    var url: String? = null
        private set
    var isPlaying = false
        private set
    private var started = false

    init {
        addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(fullscreen, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    fun setUp(url: String?, cacheWithPlay: Boolean, title: String?): Boolean {
        this.url = url
        this.title.text = title
        return true
    }

    fun startPlayLogic() {
        // No media is opened: a player counts as playing as soon as it has a URL. The library
        // prepares and decodes the stream.
        started = url != null
        isPlaying = started
        GSYVideoManager.instance().current = this
    }

    fun getTitleTextView(): TextView = title
    fun getBackButton(): ImageView = back
    fun getFullscreenButton(): ImageView = fullscreen

    fun onVideoPause() {
        isPlaying = false
    }

    fun onVideoResume() {
        isPlaying = started
    }

    /**
     * The callback is ignored, so no player event reaches the app. The library calls it on events
     * such as prepared, auto-complete and error.
     */
    fun setVideoAllCallBack(callBack: VideoAllCallBack?) {}
}
