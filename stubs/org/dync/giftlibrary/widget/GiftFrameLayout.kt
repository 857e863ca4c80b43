// Stand-in for giftlibrary's GiftFrameLayout: a plain FrameLayout, and its helper that reads a bitmap file.
package org.dync.giftlibrary.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.FrameLayout

class GiftFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    companion object {
        /** The bitmap in the file at path, or null when there is none. */
        @JvmStatic
        fun getLoacalBitmap(path: String?): Bitmap? = path?.let { BitmapFactory.decodeFile(it) }
    }
}
