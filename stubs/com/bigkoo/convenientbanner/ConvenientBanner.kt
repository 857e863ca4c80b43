// Stand-in for ConvenientBanner: a ViewPager showing each item through the app's Holder, with timed
// turning.
package com.bigkoo.convenientbanner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator

/**
 * Shows each item as a ViewPager page and turns pages on a timer. Unlike the library, this stub
 * draws no page indicators and, on a timed turn, jumps from the last page back to the first
 * instead of paging on in an endless loop.
 */
class ConvenientBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    val viewPager = ViewPager(context)
    private var turningMs = 0L
    private val turn = object : Runnable {
        override fun run() {
            val count = viewPager.adapter?.count ?: 0
            if (count > 1) viewPager.currentItem = (viewPager.currentItem + 1) % count
            postDelayed(this, turningMs)
        }
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun <T> setPages(creator: CBViewHolderCreator<T>, data: List<T>?): ConvenientBanner {
        val items = data ?: emptyList()
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = items.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val holder = creator.createHolder()
                val view = holder.createView(context)
                holder.UpdateUI(context, position, items[position])
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        return this
    }

    fun startTurning(ms: Long): ConvenientBanner {
        stopTurning()
        turningMs = ms
        postDelayed(turn, ms)
        return this
    }

    fun stopTurning() {
        removeCallbacks(turn)
    }
}
