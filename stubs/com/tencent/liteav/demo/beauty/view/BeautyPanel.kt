// Stand-in for the LiteAV demo module's BeautyPanel (beauty filter chooser): a plain view with the members
// the app calls; there is no camera image to filter, and no control of its own calls the listener.
package com.tencent.liteav.demo.beauty.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.tencent.liteav.beauty.TXBeautyManager

class BeautyPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    interface OnBeautyListener {
        fun onClose(): Boolean
    }

    fun setBeautyManager(manager: TXBeautyManager?) {}

    fun setOnBeautyListener(listener: OnBeautyListener?) {}

    fun setMotionTmplEnable(enable: Boolean) {}
}
