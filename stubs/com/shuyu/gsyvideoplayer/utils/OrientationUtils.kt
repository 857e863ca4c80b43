// Stand-in for GSYVideoPlayer's OrientationUtils: the player stays in portrait here.
package com.shuyu.gsyvideoplayer.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class OrientationUtils(private val activity: Activity, private val player: StandardGSYVideoPlayer?) {
    fun getScreenType() = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    fun releaseListener() {}
}
