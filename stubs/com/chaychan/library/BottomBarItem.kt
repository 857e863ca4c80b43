// Stand-in for BottomBarLayout's BottomBarItem: a tab (text and drawableTop from the layout), shown in the
// selected colour when selected, with an unread number after its text (0 hides it).
package com.chaychan.library

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class BottomBarItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {
    private val label: CharSequence = text

    init {
        gravity = Gravity.CENTER
        if (!textColors.isStateful) {
            val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
            setTextColor(ColorStateList(states, intArrayOf(0xFFE5383B.toInt(), textColors.defaultColor)))
        }
    }

    fun setUnreadNum(num: Int) {
        text = if (num > 0) "$label($num)" else label
    }
}
