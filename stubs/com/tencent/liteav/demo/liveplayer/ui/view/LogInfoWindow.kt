// Stand-in for the LiteAV demo module's play LogInfoWindow: the push one's event list, plus the members the
// player screen calls.
package com.tencent.liteav.demo.liveplayer.ui.view

import android.content.Context

class LogInfoWindow(context: Context?) :
    com.tencent.liteav.demo.livepusher.camerapush.ui.view.LogInfoWindow(context!!) {
    fun setCacheTime(seconds: Float) {}
    fun clear() = reset()
}
