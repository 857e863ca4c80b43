/*
 * Keeps the image square by passing the width spec as the height spec too, so the height follows
 * whatever width the parent allows.
 */
package com.ellefen.www.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 宽高 1:1 的图片
 */
class RatioImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
