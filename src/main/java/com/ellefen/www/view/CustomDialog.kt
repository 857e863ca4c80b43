/*
 * A plain Dialog whose content comes from the given layout as soon as it is constructed.
 */
package com.ellefen.www.view

import android.app.Dialog
import android.content.Context

/**
 * 以给定布局为内容的对话框
 */
class CustomDialog(context: Context, layoutResId: Int) : Dialog(context) {

    init {
        setContentView(layoutResId)
    }
}
