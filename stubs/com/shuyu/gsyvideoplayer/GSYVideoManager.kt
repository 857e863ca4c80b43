// Stand-in for GSYVideoPlayer's GSYVideoManager: keeps the player options; releaseAllVideos stops playback.
package com.shuyu.gsyvideoplayer

import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoManager private constructor() {
    var options: List<VideoOptionModel> = emptyList()
    internal var current: StandardGSYVideoPlayer? = null

    fun setOptionModelList(list: List<VideoOptionModel>?) {
        options = list ?: emptyList()
    }

    companion object {
        private val manager = GSYVideoManager()

        @JvmStatic
        fun instance() = manager

        @JvmStatic
        fun releaseAllVideos() {
            // Only the last player that started is paused and then forgotten. The library's
            // releaseAllVideos releases the media player itself.
            manager.current?.onVideoPause()
            manager.current = null
        }
    }
}
