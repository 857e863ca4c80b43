/*
 * Shows sales totals and a paged list of sold products for one room, opened through show with room
 * id, title and time extras. refreshData resets Page to the first page and loadMore advances it;
 * both go through myRoomSale. Its isRefresh flag decides whether results replace or are appended
 * to the adapter rows, and whether a failure steps the page counter back. After each successful
 * reply the adapter's load-more state comes from the row count compared with the server's total.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Page
import com.ellefen.www.data.LiveProduct
import com.ellefen.www.http.OrderDetailResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.Utils

import kotlinx.android.synthetic.main.activity_order_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaleDetailActivity : BaseActivity() {

    lateinit var adapter: ProductAdapter
    /**
     * Read from the intent in initView and sent with every page request.
     */
    var mRoomId = ""
    /**
     * The JvmName keeps this property's generated getter from clashing with Activity.getTitle().
     */
    @get:JvmName("getTitle_2")
    var title = ""
    var time = ""
    /**
     * Current page counter; loadMore advances it before the request, and the callbacks step
     * page.page back when a load-more fails.
     */
    var page = Page()
    override fun getViewLayoutId(): Int {
        return R.layout.activity_order_detail
    }
    override fun initView() {
        // These extras are the ones put by show; title and time go straight into the header views.
        mRoomId = intent.getStringExtra("mRoomId")
        tvTitle.text = intent.getStringExtra("title")
        tvTime.text = intent.getStringExtra("time")
        ivBack.visibility = View.VISIBLE
        tv_toolbar_title.text = "销量详情"
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        recycleView.layoutManager = LinearLayoutManager(this)
        adapter = ProductAdapter(ArrayList())
        // The listener fires when the end of recycleView's list is reached and calls loadMore for
        // the next page.
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                loadMore()
            }

        }, recycleView)
        adapter.setEmptyView(R.layout.include_empty_view)

        recycleView.adapter = adapter
        refreshData()
    }

    fun refreshData(){
        // The loading overlay is shown only for refreshes; both callbacks stop it.
        LatteLoader.showLoading(this)
        page.setFirstPage()
        myRoomSale(true)
    }

    fun loadMore(){
        page.nextPage()
        myRoomSale(false)
    }

    fun myRoomSale(isRefresh: Boolean){
        RetrofitService.getInstance().myRoomSale(mRoomId,page.page).enqueue(object :Callback<OrderDetailResponse>{
            override fun onFailure(call: Call<OrderDetailResponse>, t: Throwable) {
                LatteLoader.stopLoading()
                // A lost page is asked for again the next time the list end is shown.
                if (!isRefresh) {
                    // Undoes nextPage: if loadMore moved from page 2 to 3 and the call failed,
                    // page returns to 2, and the next nextPage requests 3 again.
                    page.page--
                    adapter.loadMoreFail()
                }
            }

            override fun onResponse(
                call: Call<OrderDetailResponse>,
                response: Response<OrderDetailResponse>
            ) {
                LatteLoader.stopLoading()
                val body = response.body()
                val productList = ArrayList<LiveProduct>()
                if (body!=null){
                    if (body.success){
                        if (body.data!=null){
                            // The totals are updated whenever data is present, on load-more
                            // replies as well as refreshes.
                            tvNum.text = body.data!!.saleNum+"件"
                            tvPrice.text = "${Utils.moneyFlag}${body.data!!.moneyTotal}"
                            if (body.data!!.records!=null){
                                if (body.data!!.records!!.size>0){
                                    if (body.data!!.records!=null){
                                        productList.addAll(body.data!!.records!!)
                                    }
                                }
                            }
                        }
                        // A refresh replaces all rows, while a later page is appended, even when
                        // it brought no records.
                        if (isRefresh) {
                            adapter.setNewData(productList)
                        } else {
                            adapter.addData(productList)
                        }
                        // Example: with total 25 and 10 rows per reply, after the first reply 10 <
                        // 25 keeps load-more on, and after the third reply the size is 25, so
                        // loadMoreEnd stops further requests. Missing data also ends paging.
                        if (body.data == null || adapter.data.size >= body.data!!.total){
                            adapter.loadMoreEnd()
                        }else{
                            adapter.loadMoreComplete()
                        }

                    }else{
                        // An unsuccessful reply clears the list, during a load-more too, and shows
                        // the server's message.
                        adapter.setNewData(productList)
                        ToastUtils.showShort(body.errorMsg)
                    }
                }else if (isRefresh){
                    // A null body on refresh shows the empty view through an empty list.
                    adapter.setNewData(productList)
                }else{
                    // An error status during load-more keeps the rows; the page is asked for again.
                    page.page--
                    adapter.loadMoreFail()
                }
            }

        })
    }

    class ProductAdapter(list: ArrayList<LiveProduct>) :
        BaseQuickAdapter<LiveProduct, BaseViewHolder>(R.layout.item_order_product, list) {
        override fun convert(helper: BaseViewHolder, item: LiveProduct) {
            helper.setText(
                R.id.ivCount,
                "X " + item.saleCount
            )

            // Name, price and image are set only when the item carries a product; the count above
            // is set either way.
            item.product?.let { product ->
                helper.setText(
                    R.id.tvProductName,
                    product.name
                )
                // A non-empty price on the sale item overrides the product's own price.
                if (TextUtils.isEmpty(item.price)) {
                    helper.setText(
                        R.id.tvPrice,
                        Utils.moneyFlag + product.price
                    )
                } else {
                    helper.setText(
                        R.id.tvPrice,
                        Utils.moneyFlag + item.price
                    )
                }
                val image =
                    helper.getView<ImageView>(R.id.ivImg)
                if (!TextUtils.isEmpty(product.pictures)){
                    // pictures holds comma-separated URLs and only the first is loaded.
                    Glide.with(mContext).load(product.pictures.split(",")[0])
                        .into(image)
                }
            }


        }
    }

    companion object {
        /**
         * Starts this screen with the three extras that initView reads back.
         */
        public fun show(context: Context, mRoomId: String, title: String, time: String) {
            val intent = Intent(context, SaleDetailActivity::class.java)
            intent.putExtra("mRoomId", mRoomId)
            intent.putExtra("title",title)
            intent.putExtra("time",time)
            context.startActivity(intent)
        }
    }
}
