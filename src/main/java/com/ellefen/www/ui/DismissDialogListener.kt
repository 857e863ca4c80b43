/*
 * Single shared listener that closes whichever dialog reported the click, ignoring a null dialog.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
