/*
 * A ViewPager that ignores all touch, so only code can change pages, and setCurrentItem(item)
 * always jumps without the scroll animation.
 */
package com.ellefen.www.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 不能左右滑动翻页的 ViewPager，只由底部标签切换
 */
class NoSlidingViewPaper(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    /**
     * Never intercepting leaves touches to the page's own child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }
}
