/*
 * Shows a plain alert with the message and one confirm button that only closes it.
 */
package com.ellefen.www.util

import android.app.AlertDialog
import android.content.Context

object ErrorDialog {

    fun showMsgDialog(context: Context, msg: String) {
        AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton("确定", null)
            .show()
    }
}
