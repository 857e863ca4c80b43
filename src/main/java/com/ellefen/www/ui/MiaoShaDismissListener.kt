package com.ellefen.www.ui

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

/**
 * The Ref is read on each click, so the dialog can be assigned later.
 */
class MiaoShaDismissListener(dialog: Ref.ObjectRef<Any?>) : View.OnClickListener {
    val dialog = dialog;
    override fun onClick(v: View?) {
        (dialog.element as AlertDialog).dismiss()
    }

}
