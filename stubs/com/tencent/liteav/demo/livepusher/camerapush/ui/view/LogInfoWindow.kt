// Stand-in for the LiteAV demo module's push LogInfoWindow: a popup that lists the events it is given.
package com.tencent.liteav.demo.livepusher.camerapush.ui.view

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.tencent.rtmp.TXLiveConstants

open class LogInfoWindow(context: Context) : PopupWindow(context) {
    private val log = TextView(context)

    init {
        contentView = log
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun show(anchor: View) = showAsDropDown(anchor)

    fun setLogText(status: Bundle?, event: Bundle?, eventId: Int) {
        if (event != null) log.append("$eventId ${event.getString(TXLiveConstants.EVT_MSG).orEmpty()}\n")
    }

    fun reset() {
        log.text = ""
    }
}
