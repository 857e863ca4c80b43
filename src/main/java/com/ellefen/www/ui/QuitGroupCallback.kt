/*
 * Logs the outcome of a group-quit call to standard output, including the SDK's error description
 * on failure.
 */
package com.ellefen.www.ui

import android.content.Intent
import com.tencent.imsdk.v2.V2TIMCallback

class QuitGroupCallback : V2TIMCallback {
    private var intent: Intent? = null

    override fun onError(code: Int, desc: String) {
        println("quitGroup退群失败$desc")
    }
    override fun onSuccess() {
        println("quitGroup退群成功")
    }
}
