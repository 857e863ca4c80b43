// Stand-in for ShareSDK's Platform (a share service): a share target and the ShareParams handed to it.
package cn.sharesdk.framework

import android.graphics.Bitmap

open class Platform(val name: String) {
    class ShareParams {
        var title: String? = null
        var text: String? = null
        var url: String? = null
        var imageUrl: String? = null
        var imageData: Bitmap? = null
        var shareType: Int = 0
    }

    companion object {
        const val SHARE_IMAGE = 2
        const val ACTION_SHARE = 9
    }
}
