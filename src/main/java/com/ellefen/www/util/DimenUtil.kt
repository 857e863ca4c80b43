/*
 * Gives the display height in pixels from the context's resources.
 */
package com.ellefen.www.util

import android.content.Context

object DimenUtil {

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
