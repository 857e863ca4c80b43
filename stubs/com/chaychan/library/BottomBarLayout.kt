// Stand-in for BottomBarLayout: a LinearLayout whose BottomBarItem children are tabs kept in step with a
// ViewPager both ways (tab click -> page, page change -> selected tab).
package com.chaychan.library

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

class BottomBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), ViewPager.OnPageChangeListener {
    private val items = mutableListOf<BottomBarItem>()
    private var viewPager: ViewPager? = null
    private var selected = 0

    // Both forms are called: `bar.currentItem = 3` and `bar.setCurrentItem(2)`.
    var currentItem: Int
        get() = selected
        @JvmName("putCurrentItem") set(value) = setCurrentItem(value)

    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        items.clear()
        for (i in 0 until childCount) {
            val child = getChildAt(i) as? BottomBarItem ?: continue
            val index = items.size
            items.add(child)
            child.setOnClickListener { setCurrentItem(index) }
        }
        pager?.addOnPageChangeListener(this)
        onPageSelected(pager?.currentItem ?: 0)
    }

    fun setCurrentItem(index: Int) {
        viewPager?.setCurrentItem(index, false)
        onPageSelected(index)
    }

    override fun onPageSelected(position: Int) {
        selected = position
        items.forEachIndexed { i, item -> item.isSelected = i == position }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
