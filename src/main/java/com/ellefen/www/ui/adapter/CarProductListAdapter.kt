/*
 * Binds each ShopCar to an item_shop_car row showing its name, price, count and first picture, and
 * forwards the row's minus, plus and checkbox clicks to mOnCallback. Selection state lives in
 * ShopCar.isSelect, which is toggled here before the callback runs.
 */
package com.ellefen.www.ui.adapter

import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.ShopCar
import com.ellefen.www.view.PriceTextView

class CarProductListAdapter(list: ArrayList<ShopCar>) :
    BaseQuickAdapter<ShopCar, BaseViewHolder>(R.layout.item_shop_car, list) {
    override fun convert(helper: BaseViewHolder, item: ShopCar) {
        helper.setText(R.id.tvProTitle, item.productName)
        helper.getView<PriceTextView>(R.id.tv_price).setPrice(item.buyPrice)
        helper.setText(R.id.tv_count, item.count.toString())
        val ivImg = helper.getView<ImageView>(R.id.tvImg)
        // productPicture holds comma-separated addresses and only the first is loaded, so
        // "a.jpg,b.jpg" shows a.jpg.
        if (!TextUtils.isEmpty(item.productPicture)) {
            Glide.with(mContext)
                .load(item.productPicture.split(",")[0]).into(
                    ivImg
                )
        }

        val llReduce = helper.getView<TextView>(R.id.ll_reduce)
        val llAdd = helper.getView<TextView>(R.id.ll_add)
        val tvCount = helper.getView<TextView>(R.id.tv_count)
        llReduce.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, and the
            // count view is passed so the callback can update it.
            mOnCallback?.onClickReduce(tvCount, helper.adapterPosition, item)
        }

        llAdd.setOnClickListener {
            mOnCallback?.onClickAdd(tvCount, helper.adapterPosition, item)
        }

        var cbSel = helper.getView<CheckBox>(R.id.cb_shop)
        cbSel.isChecked = item.isSelect
        cbSel.setOnClickListener {
            // Flips the model first and rebinds all rows so the checkbox shows isSelect, then
            // tells the callback.
            item.isSelect = !item.isSelect
            notifyDataSetChanged()
            mOnCallback?.onClickSel(cbSel, helper.layoutPosition, item)

        }
    }

    /**
     * While this is null, minus and plus clicks do nothing, and the checkbox still toggles
     * isSelect.
     */
    var mOnCallback: OnCallback? = null


    interface OnCallback {
        fun onClickReduce(view: View, position: Int, item: ShopCar)
        fun onClickAdd(view: View, position: Int, item: ShopCar)
        fun onClickSel(view: View, position: Int, item: ShopCar)
    }


}
