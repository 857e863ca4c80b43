// Stand-in for the LiteAV demo module's RadioSelectView: a title over a list of radio buttons that reports
// the picked one to its listener.
package com.tencent.liteav.demo.liveplayer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class RadioSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    interface RadioSelectListener {
        fun onClose()
        fun onChecked(prePos: Int, preBtn: RadioButton, curPos: Int, curBtn: RadioButton)
    }

    class RadioButton(context: Context) : android.widget.RadioButton(context)

    private val title = TextView(context)
    private val buttons = ArrayList<RadioButton>()
    private var checked = 0
    private var listener: RadioSelectListener? = null

    init {
        orientation = VERTICAL
        addView(title)
    }

    fun setTitle(resId: Int) = title.setText(resId)

    fun setRadioSelectListener(listener: RadioSelectListener?) {
        this.listener = listener
    }

    fun setData(items: Array<String>, checkedPos: Int) {
        buttons.forEach { removeView(it) }
        buttons.clear()
        items.forEachIndexed { i, item ->
            val button = RadioButton(context)
            button.text = item
            button.isChecked = i == checkedPos
            button.setOnClickListener { check(i) }
            buttons.add(button)
            addView(button)
        }
        checked = checkedPos
    }

    private fun check(pos: Int) {
        val pre = checked
        checked = pos
        buttons.forEachIndexed { i, button -> button.isChecked = i == pos }
        listener?.onChecked(pre, buttons[pre], pos, buttons[pos])
    }
}
