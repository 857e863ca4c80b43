// Stand-in for Android-PickerView's TimePickerView: a dialog with the platform DatePicker and TimePicker;
// OK hands the chosen moment (to the minute) to the OnTimeSelectListener.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

/**
 * Asks for a date and a 24-hour time in a dialog. The library's wheel picker, by default, offers
 * only year, month and day, but this stub always asks hour and minute too.
 */
class TimePickerView(private val context: Context, private val listener: OnTimeSelectListener) {
    fun show() {
        val datePicker = DatePicker(context)
        val timePicker = TimePicker(context).apply { setIs24HourView(true) }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(datePicker)
            addView(timePicker)
        }
        AlertDialog.Builder(context)
            .setView(ScrollView(context).apply { addView(box) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val c = Calendar.getInstance()
                c.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                c.set(Calendar.MILLISECOND, 0)
                listener.onTimeSelect(c.time, box)
            }
            .show()
    }
}
