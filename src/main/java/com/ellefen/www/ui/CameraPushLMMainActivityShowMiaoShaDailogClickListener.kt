/*
 * Click listener that dismisses a dialog stored in a shared reference cell.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

class CameraPushLMMainActivityShowMiaoShaDailogClickListener(private val dialog: Ref.ObjectRef<Any?>) :
    View.OnClickListener {

    /**
     * The element must hold an AlertDialog when the click arrives, or the cast throws.
     */
    override fun onClick(view: View?) {
        (dialog.element as AlertDialog).dismiss()
    }
}
