/*
 * Singleton dialog button listener that does nothing on any click.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

/**
 * 空实现
 */
object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {}
}
