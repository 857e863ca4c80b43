// Stand-in for Android-PickerView's TimePickerBuilder: builds the date-and-time picker.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    fun build() = TimePickerView(context, listener)
}
