// Stand-in for Tencent push's XGPushManager (plain): registerPush answers success with a fresh device token.
package com.tencent.android.tpush

import android.content.Context
import java.util.UUID

object XGPushManager {
    @JvmStatic
    fun registerPush(context: Context?, callback: XGIOperateCallback?) {
        callback?.onSuccess(UUID.randomUUID().toString().replace("-", ""), 0)
    }
}
