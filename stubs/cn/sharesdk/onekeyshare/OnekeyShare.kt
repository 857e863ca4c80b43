// Stand-in for ShareSDK's OnekeyShare (a share service, so plain): show() runs the app's customize callback
// on the share params and reports a completed share to the app's listener; nothing leaves the machine.
package cn.sharesdk.onekeyshare

import android.content.Context
import android.graphics.Bitmap
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

class OnekeyShare {
    private val params = Platform.ShareParams()
    private var customizeCallback: ShareContentCustomizeCallback? = null
    private var callback: PlatformActionListener? = null

    fun setTitle(title: String?) { params.title = title }
    fun setText(text: String?) { params.text = text }
    fun setUrl(url: String?) { params.url = url }
    fun setImageUrl(imageUrl: String?) { params.imageUrl = imageUrl }
    fun setImageData(bitmap: Bitmap?) { params.imageData = bitmap }
    fun disableSSOWhenAuthorize() {}
    fun setDisappearShareToast(disappear: Boolean) {}
    fun setShareContentCustomizeCallback(callback: ShareContentCustomizeCallback?) { customizeCallback = callback }
    fun setCallback(callback: PlatformActionListener?) { this.callback = callback }

    fun show(context: Context?) {
        val platform = Platform("Wechat")
        customizeCallback?.onShare(platform, params)
        lastShared = params
        callback?.onComplete(platform, Platform.ACTION_SHARE, HashMap())
    }

    companion object {
        /** The params of the latest share, for a test to read. */
        var lastShared: Platform.ShareParams? = null
    }
}
