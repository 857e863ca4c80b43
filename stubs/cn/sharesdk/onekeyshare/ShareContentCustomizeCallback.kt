// Stand-in for ShareSDK's ShareContentCustomizeCallback: lets the app adjust the params before a share.
package cn.sharesdk.onekeyshare

import cn.sharesdk.framework.Platform

interface ShareContentCustomizeCallback {
    fun onShare(platform: Platform?, paramsToShare: Platform.ShareParams)
}
