/*
 * Dialog button listener that does nothing for any button pressed.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

object CameraPushMainActivityOnClickDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
