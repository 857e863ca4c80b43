/*
 * Shows spinner-only dialogs that the user cannot cancel and records each one, so a single
 * stopLoading call closes every dialog shown since the previous stop.
 */
package com.ellefen.www.ui.loader

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

/**
 * 加载中对话框
 */
object LatteLoader {

    private val LOADERS = ArrayList<AppCompatDialog>()

    fun showLoading(context: Context?) {
        // A null context is ignored: nothing is shown or recorded.
        if (context == null) {
            return
        }
        val dialog = AppCompatDialog(context)
        dialog.setContentView(ProgressBar(context))
        dialog.setCancelable(false)
        LOADERS.add(dialog)
        dialog.show()
    }

    fun stopLoading() {
        for (dialog in LOADERS) {
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
        LOADERS.clear()
    }
}
