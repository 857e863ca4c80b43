package com.ellefen.www.ui

import android.content.DialogInterface

/**
 * Click handler that takes no action; any dismissal is left to the dialog.
 */
object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
