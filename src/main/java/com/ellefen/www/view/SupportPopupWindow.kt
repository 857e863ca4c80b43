/*
 * On Android 7.0 and later, resizes the popup before each drop-down show so it reaches from the
 * anchor's visible bottom edge to the bottom of the display.
 */
package com.ellefen.www.view

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.widget.PopupWindow

/**
 * 高度为 MATCH_PARENT 时，7.0 起 showAsDropDown 会盖住整屏：改为锚点以下的高度
 */
class SupportPopupWindow(contentView: View, width: Int, height: Int) : PopupWindow(contentView, width, height) {

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)
            // This replaces any height given to the constructor; e.g. a 1920-pixel display and a
            // visible anchor bottom at 300 give 1620.
            height = anchor.resources.displayMetrics.heightPixels - rect.bottom
        }
        super.showAsDropDown(anchor, xoff, yoff)
    }
}
