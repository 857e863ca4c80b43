/*
 * A single shared dialog click listener whose click does nothing.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

object NoOpClickListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {}
}
