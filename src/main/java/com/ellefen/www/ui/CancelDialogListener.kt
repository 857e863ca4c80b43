/*
 * Dialog button listener that ignores the click and whichever button was pressed.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

class CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
