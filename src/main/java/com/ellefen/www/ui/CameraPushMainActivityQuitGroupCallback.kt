/*
 * IM SDK callback for leaving a group that only prints a success line or the error description to
 * standard output.
 */
package com.ellefen.www.ui

import android.content.Intent
import com.tencent.imsdk.v2.V2TIMCallback

class CameraPushMainActivityQuitGroupCallback : V2TIMCallback {
    private var intent: Intent? = null
    override fun onSuccess() {
        println("quitGroup退群成功")
    }

    override fun onError(code: Int, desc: String) {
        println("quitGroup退群失败$desc")
    }
}
