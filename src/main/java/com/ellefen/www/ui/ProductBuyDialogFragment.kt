/*
 * Shows the live room's products in a dialog, each with a status badge, price, first picture and
 * buy button. onCreateView inflates the layout, gives the RecyclerView an empty adapter, then
 * calls productList. productList's asynchronous callback replaces the adapter data. Tapping a row
 * or its buy button opens WebProducActivity with a URL built from the product and
 * ConfigKeep.roomID.
 */
package com.ellefen.www.ui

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
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Product
import com.ellefen.www.data.LiveProduct
import com.ellefen.www.http.LiveProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils
import java.net.URLDecoder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductBuyDialogFragment : BaseDialogFragment() {
    lateinit var recycleView: RecyclerView
    lateinit var productAdapter: LiveProductAdapter
    lateinit var tvMyCar: TextView
    private var onJiangJieClickListener: OnJiangJieClickListener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frView = inflater.inflate(com.ellefen.www.R.layout.dialog_live_product, null)
        tvMyCar = frView.findViewById(com.ellefen.www.R.id.tvMyCar)
        tvMyCar.visibility = View.GONE
        tvMyCar.setOnClickListener {
            dismiss()
            // Closes the dialog first, then opens the cart screen.
            context!!.startActivity(Intent(context, ShopCarActivity::class.java))
        }
        // 商品列表
        recycleView = frView.findViewById(R.id.recycleView)
        // Starts empty so the list has an adapter before the network reply arrives; setNewData
        // swaps in the results later.
        productAdapter = LiveProductAdapter(ArrayList())
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = productAdapter

        // Runs on every view creation, so a recreated view fetches the list again.
        productList()
        return frView
    }

    fun productList() {
        RetrofitService.getInstance().productList(ConfigKeep.roomID)
            .enqueue(object : Callback<LiveProductListResponse> {
                override fun onResponse(call: Call<LiveProductListResponse>, response: Response<LiveProductListResponse>) {
                    val body = response.body()
                    // A null body or null data leaves the current list unchanged, as does
                    // onFailure, which does nothing.
                    body?.data?.let { productAdapter.setNewData(it) }
                }

                override fun onFailure(call: Call<LiveProductListResponse>, t: Throwable) {
                }

            })


    }

    inner class LiveProductAdapter(list: ArrayList<LiveProduct>) :
        BaseQuickAdapter<LiveProduct, BaseViewHolder>(com.ellefen.www.R.layout.item_live_buy_product, list) {
        /**
         * Runs on each bind, so the badge, texts and click listeners are reset whenever a recycled
         * holder is reused.
         */
        override fun convert(helper: BaseViewHolder, item: LiveProduct) {
            var price: String = ""
            val buyView = helper.getView<TextView>(R.id.ivBuy)
            val jiangjie = helper.getView<TextView>(R.id.tvJiangjieZhong)
            // Statuses 0 to 3 each show their own label; any other value hides the badge.
            when (item.status) {
                3 -> {
                    jiangjie.visibility = View.VISIBLE
                    jiangjie.text = "秒杀中"
                }
                2 -> {
                    jiangjie.visibility = View.VISIBLE
                    jiangjie.text = "讲解中"
                }
                1 -> {
                    jiangjie.visibility = View.VISIBLE
                    jiangjie.text = "待秒杀"
                }
                0 -> {
                    jiangjie.visibility = View.VISIBLE
                    jiangjie.text = "秒杀结束"
                }
                else -> {
                    jiangjie.visibility = View.GONE
                }
            }
            buyView.text = "去购买"
            // The lambda captures the local var price by reference, so a tap sees the value
            // assigned further down in this call, not the empty initial string.
            buyView.setOnClickListener {
                val productData = item.product ?: return@setOnClickListener
                var url: String?
                val pictures = if (TextUtils.isEmpty(productData.pictures))
                    ""
                else
                    productData.pictures.split(",")[0]
                // Joins id, first picture, decoded name and price with commas: id 12, pictures
                // "a.jpg,b.jpg", name "Tea%20Cup" and price "9.90" give "12,a.jpg,Tea Cup,9.90".
                // Empty pictures leave an empty slot: "12,,Tea Cup,9.90".
                val arguments = productData.id.toString() + "," +
                        pictures + "," +
                        URLDecoder.decode(productData.name, "UTF-8") + "," +
                        price
                url = Config.BASE_HTML_URL_CLIENT_PRODUCTBUY + arguments + "&source=" + ConfigKeep.roomID
                WebProducActivity.show(mContext, productData.id, url)
            }
            val carView = helper.getView<ImageView>(R.id.ivCar)
            carView.visibility = View.GONE
            // A tap on the row body opens the detail page with only the product id, unlike the buy
            // button's argument list.
            helper.itemView.setOnClickListener {
                item.product?.let {
                    WebProducActivity.show(mContext, it.id, url = Config.BASE_HTML_URL_CLIENT_PRODUCTDETAIL + it.id.toString() + "&source=" + ConfigKeep.roomID)
                }
            }
            if (item.product != null) {
                // A non-empty row price wins over the product's own price. For example, item.price
                // "" and product price "19" give "19", shown after the money flag.
                price = if (TextUtils.isEmpty(item.price))
                    item.product!!.price
                else
                    item.price!!
                helper.setText(R.id.tvProductName, item.product!!.name)
                helper.setText(R.id.tvPrice, Utils.getMoneyFlag() + price)

                val ivImg = helper.getView<ImageView>(com.ellefen.www.R.id.ivImg)
                // Only the first comma-separated picture is loaded. With no pictures, the image
                // view is left as it is.
                if (!TextUtils.isEmpty(item.product!!.pictures)) {
                    val images = item.product!!.pictures.split(",")
                    Glide.with(mContext).load(images[0]).into(ivImg)
                }
            }
        }

    }

    interface OnJiangJieClickListener {
        fun onClick(product: Product)
    }


    fun getOnJiangJieClickListener(): OnJiangJieClickListener? {
        return onJiangJieClickListener
    }

    /**
     * Replaces any stored listener; passing null clears it.
     */
    fun setOnJiangJieClickListener(onJiangJieClickListener: OnJiangJieClickListener?) {
        this.onJiangJieClickListener = onJiangJieClickListener
    }
}
