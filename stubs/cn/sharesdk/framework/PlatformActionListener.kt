// Stand-in for ShareSDK's PlatformActionListener: how a share reports back to the app.
package cn.sharesdk.framework

interface PlatformActionListener {
    fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?)
    fun onError(platform: Platform?, action: Int, t: Throwable?)
    fun onCancel(platform: Platform?, action: Int)
}
