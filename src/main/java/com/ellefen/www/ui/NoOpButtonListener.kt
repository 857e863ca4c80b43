/*
 * A single shared dialog button listener whose click does nothing.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

object NoOpButtonListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {}
}
