/*
 * Click listener that dismisses the AlertDialog it was given, whichever view was clicked.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.view.View

/**
 * Closes the flash-sale setting dialog.
 */
class MiaoShaSettingListener(val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
