package com.ellefen.www.ui

import android.app.AlertDialog
import android.view.View

/**
 * Closes the flash-sale setting dialog.
 */
class MiaoShaSettingListener(dialog: AlertDialog) : View.OnClickListener {
    val dialog = dialog;
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
