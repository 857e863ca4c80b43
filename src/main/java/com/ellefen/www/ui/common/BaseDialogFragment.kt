/*
 * Base for dialogs shown full width at the bottom of the screen. The size and gravity are applied
 * in onStart, once the dialog window exists.
 */
package com.ellefen.www.ui.common

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * 底部弹出的对话框基类，子类在 onCreateView 中设置 frView
 */
abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Reading this before a subclass assigns it throws. The JvmName pair renames the generated
     * accessors so they don't clash with getFrView and setFrView below.
     */
    @get:JvmName("frView")
    @set:JvmName("frView")
    lateinit var frView: View

    fun getFrView(): View {
        return frView
    }

    fun setFrView(view: View) {
        frView = view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }
}
