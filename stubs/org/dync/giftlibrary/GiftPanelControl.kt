// Stand-in for giftlibrary's GiftPanelControl: shows the gifts as a grid of cells in the given RecyclerView
// (the pager and its dots are hidden); a tap reports the gift's index, picture, name and price.
package org.dync.giftlibrary

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.dync.giftlibrary.widget.GiftModel

class GiftPanelControl(
    private val context: Context?,
    private val viewPager: ViewPager?,
    private val recyclerView: RecyclerView?,
    private val dots: LinearLayout?
) {
    fun interface GiftListener {
        fun getGiftInfo(position: Int, giftPic: String, giftName: String, giftPrice: String)
    }

    private var listener: GiftListener? = null

    fun setGiftListener(listener: GiftListener?) {
        this.listener = listener
    }

    fun init(gifts: List<GiftModel>?) {
        val rv = recyclerView ?: return
        viewPager?.visibility = View.GONE
        dots?.visibility = View.GONE
        rv.visibility = View.VISIBLE
        rv.layoutManager = GridLayoutManager(rv.context, 4)
        rv.adapter = Cells(gifts ?: emptyList())
    }

    private inner class Cells(val gifts: List<GiftModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var selected = -1

        override fun getItemCount() = gifts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = TextView(parent.context).apply {
                gravity = Gravity.CENTER
                setPadding(8, 24, 8, 24)
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val gift = gifts[position]
            val cell = holder.itemView as TextView
            cell.text = "${gift.giftName ?: ""}\n${gift.giftPrice ?: ""}"
            cell.setBackgroundColor(if (position == selected) 0x33FF4081 else 0)
            cell.setOnClickListener {
                val index = holder.adapterPosition
                if (index == RecyclerView.NO_POSITION) return@setOnClickListener
                selected = index
                notifyDataSetChanged()
                listener?.getGiftInfo(index, gift.giftPic ?: "", gift.giftName ?: "", gift.giftPrice ?: "")
            }
        }
    }
}
