/*
 * Shared singleton dialog button listener that ignores every click.
 */
package com.ellefen.www.ui

import android.content.DialogInterface

/**
 * 空实现
 */
object KeyDownDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {}
}
