/*
 * Shows a three-column grid of cells in which exactly one cell is highlighted at a time. A tap
 * stores its position in the fragment's selectPosition and refreshes the whole list. The inner
 * adapter reads that shared field in convert to pick each cell's background. The grid is filled
 * with six blank strings, so the cells show only what the item layout holds.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseDialogFragment

import java.util.ArrayList

class InvestDialogFragment : BaseDialogFragment() {

    lateinit var recycleView: RecyclerView
    lateinit var investAdapter: InvestAdapter
    /**
     * Index of the highlighted cell; it starts at 0, so the first cell is selected before any tap.
     */
    var selectPosition = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frView = inflater.inflate(R.layout.dialog_live_invest, null)
        recycleView = frView.findViewById(R.id.recycleView)
        investAdapter = InvestAdapter(arrayListOf())
        investAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                selectPosition = position
                // A full refresh is needed so that both the old and the new selected cell are
                // redrawn with the right background.
                investAdapter.notifyDataSetChanged()
            }

        })
        recycleView.layoutManager = GridLayoutManager(context, 3)
        recycleView.adapter = investAdapter

        // six empty placeholder items
        var list = arrayListOf<String>()
        // The inclusive range 0..5 adds six items, which gives two rows of three cells.
        for (i in 0..5) {
            list.add("")
        }
        investAdapter.setNewData(list)

        return frView
    }

    /**
     * It is declared inner so that convert can read the fragment's selectPosition.
     */
    inner class InvestAdapter(list: ArrayList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_live_invest,list) {

        override fun convert(helper: BaseViewHolder, item: String) {
            // For example, after a tap on position 4 only the fifth cell gets the red stroke and
            // the other five get the white one.
            if (selectPosition == helper.adapterPosition) {
                helper.getView<LinearLayout>(R.id.linInfo).setBackgroundResource(R.drawable.drawable_red8_stroke_corner)
            } else {
                helper.getView<LinearLayout>(R.id.linInfo).setBackgroundResource(R.drawable.drawable_white_stroke_corner)
            }
        }
    }

}
