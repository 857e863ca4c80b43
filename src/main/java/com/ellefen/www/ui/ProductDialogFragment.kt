/*
 * Shows the products of the current live room in a dialog and lets the host act on one of them.
 * onCreateView inflates the layout, wires the cart link and an empty LiveProductAdapter, then
 * calls productList. productList fetches the list for ConfigKeep.roomID and hands it to the
 * adapter. The adapter copies the live entry's fields onto each product. Its two row buttons
 * dismiss the dialog and pass that product to onJiangJieClickListener.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Product
import com.ellefen.www.data.LiveProduct
import com.ellefen.www.http.LiveProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

//直播产品dialog

class ProductDialogFragment : BaseDialogFragment() {

    lateinit var recycleView: RecyclerView
    lateinit var productAdapter: LiveProductAdapter
    lateinit var tvMyCar: TextView


    /**
     * Set by the host before rows are clicked; while it is null, both row buttons do nothing and
     * the dialog stays open.
     */
    var onJiangJieClickListener: OnJiangJieClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_live_product, null)
        // setFrView stores the inflated view as frView, so every lookup below goes through frView
        // rather than the local view.
        setFrView(view)
        tvMyCar = frView.findViewById(R.id.tvMyCar)
        tvMyCar.setOnClickListener {
            // The dialog is dismissed before the cart screen is started, so it is gone when the
            // user comes back.
            dismiss()
            context!!.startActivity(
                Intent(
                    context,
                    ShopCarActivity::class.java
                )
            )
        }
        recycleView = frView.findViewById(R.id.recycleView)
        // Starts with an empty list; rows appear only once productList's response replaces it.
        productAdapter = LiveProductAdapter(ArrayList())
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = productAdapter

        productList()

        return frView
    }

    //查询直播产品列表
    fun productList() {
        // Uses productAdapter, so it must run after onCreateView has assigned it, or the lateinit
        // access throws.
        RetrofitService.getInstance().productList(ConfigKeep.roomID)
            .enqueue(object : Callback<LiveProductListResponse> {
                override fun onResponse(
                    call: Call<LiveProductListResponse>,
                    response: Response<LiveProductListResponse>
                ) {
                    val data = response.body()
                    // A null body or null data list leaves whatever the adapter already shows.
                    if (data != null && data.data != null) {
                        productAdapter.setNewData(data.data!!)
                    }
                }

                override fun onFailure(call: Call<LiveProductListResponse>, t: Throwable) {
                }

            })
    }

    inner class LiveProductAdapter(list: ArrayList<LiveProduct>) :
        BaseQuickAdapter<LiveProduct, BaseViewHolder>(R.layout.item_live_product, list) {
        override fun convert(helper: BaseViewHolder, item: LiveProduct) {
            // Entries without a product are left unbound.
            if (item.product==null){
                return
            }
            val product = item.product!!
            // Copies the live entry's explaining and status onto the product, so the listener
            // receives them with it.
            product.explaining=item.explaining
            product.status=item.status
            helper.setText(R.id.tvName, product.name)
            val tvJiangjieZhong = helper.getView<TextView>(R.id.tvJiangjieZhong)
            val ivStartJiang = helper.getView<TextView>(R.id.ivStartJiang)
            // An explaining value of 1 shows "讲解中"; any other value shows "开始讲解". Background and
            // padding are the same in both cases.
            if (item.explaining != 1) {
                ivStartJiang.text = "开始讲解"
                ivStartJiang.setBackgroundResource(R.drawable.drawable_common_text_red4)
                ivStartJiang.setPadding(28, 10, 28, 10)
            } else {
                ivStartJiang.text = "讲解中"
                ivStartJiang.setBackgroundResource(R.drawable.drawable_common_text_red4)
                ivStartJiang.setPadding(28, 10, 28, 10)
            }
            ivStartJiang.setOnClickListener {
                if (onJiangJieClickListener != null) {
                    dismiss()
                    //这里把wId赋值
                    product.id = item.id
                    // Both id and wId are overwritten with the live entry's id, so the listener
                    // gets that id rather than the product's own.
                    product.wId = item.id
                    onJiangJieClickListener!!.onClick(product)
                }
            }


            val tvMiao = helper.getView<TextView>(R.id.tvMiao)
            // The seckill button and its icon appear only for status 3.
            if (item.status == 3) {
                helper.setVisible(R.id.ivMiao, true)
                helper.setVisible(R.id.tvMiao, true)
                tvMiao.text = "结束秒杀"
            } else {
                helper.setVisible(R.id.ivMiao, false)
                helper.setVisible(R.id.tvMiao, false)
            }
            tvMiao.setOnClickListener {
                if (onJiangJieClickListener != null) {
                    dismiss()
                    //这里把wId赋值
                    product.id = item.id
                    product.wId = item.id
                    onJiangJieClickListener!!.onMiaoClick(product)
                }
            }

            // Maps status 0 to 3 to a tag label; any other status hides the tag.
            when (item.status) {
                0 -> {
                    tvJiangjieZhong.visibility = View.VISIBLE
                    tvJiangjieZhong.text = "秒杀结束"
                }
                1 -> {
                    tvJiangjieZhong.visibility = View.VISIBLE
                    tvJiangjieZhong.text = "待秒杀"
                }
                2 -> {
                    tvJiangjieZhong.visibility = View.VISIBLE
                    tvJiangjieZhong.text = "讲解中"
                }
                3 -> {
                    tvJiangjieZhong.visibility = View.VISIBLE
                    tvJiangjieZhong.text = "秒杀中"
                }
                else -> {
                    tvJiangjieZhong.visibility = View.GONE
                }
            }

            // Falls back to the product's own price when the live price is empty. For example, an
            // item price of "" and a product price of "99" shows the money flag followed by "99",
            // and showPrice becomes "99".
            var price = item.price
            if (TextUtils.isEmpty(price)) {
                price = product.price
            }
            product.showPrice = price
            helper.setText(
                R.id.tvShouMiaoPrice,
                Utils.getMoneyFlag() + price
            )
            val ivImg = helper.getView<ImageView>(R.id.ivImg)
            // pictures holds comma-separated entries, and only the first is loaded. For example,
            // "a.jpg,b.jpg" loads "a.jpg".
            if (!TextUtils.isEmpty(product.pictures)) {
                Glide.with(mContext).load(product.pictures.split(",")[0])
                    .into(ivImg)
            }
        }

    }

    /**
     * Implemented by the host; onClick comes from the explain button and onMiaoClick from the
     * seckill button.
     */
    interface OnJiangJieClickListener {
        fun onClick(product: Product)
        fun onMiaoClick(product: Product)
    }
}
