/*
 * Shows a shopping cart list whose adapter is given four empty strings, so four rows of the item
 * layout appear. Because convert binds nothing, each row shows the layout exactly as it is
 * defined.
 */
package com.ellefen.www.ui

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity

import kotlinx.android.synthetic.main.activity_shop_car.*

class ShopCarActivity : BaseActivity() {
    lateinit var adapter:CarProductAdapter

    override fun initView() {
        tv_toolbar_title.text="青禾直播间购物车"

        adapter= CarProductAdapter(ArrayList())
        carRecycleView.layoutManager=LinearLayoutManager(this)
        carRecycleView.adapter=adapter
        var list= ArrayList<String>()
        // The range 0..3 includes both ends, which gives four placeholder rows.
        for (i in 0..3) {
            list.add("")
        }
        adapter.setNewData(list)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_shop_car
    }


    inner class CarProductAdapter(list:ArrayList<String>)
        :BaseQuickAdapter<String,BaseViewHolder>(R.layout.item_live_car_product,list){
        override fun convert(helper: BaseViewHolder, item: String) {

        }

    }
}
