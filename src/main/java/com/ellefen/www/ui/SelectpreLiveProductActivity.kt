/*
 * Lets the user tick products from a paged list and then starts a live stream with them. initView
 * reads the room id and the needCall flag from the intent. It wires pull-to-refresh and load-more
 * to refreshData and loadMore, which move the shared page cursor before getPageListForSearch
 * fetches that page and then replaces or appends the adapter rows. Tick state lives on each
 * Product. A publish tap copies the ticked rows into selectList, and once the dialog is confirmed
 * addLiveProduct sends their joined ids, stores the room, opens one of two camera screens picked
 * by needCall and closes this screen.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Page
import com.ellefen.www.data.Product
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.ProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils

import kotlinx.android.synthetic.main.activity_select_product.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 开启直播时选择商品
 */
class SelectpreLiveProductActivity : BaseActivity(), View.OnClickListener {
    lateinit var adapter: LiveProductAdapter
    /**
     * Set from the intent: a value of 1 sends a successful start to CameraPushLMMainActivity, and
     * any other value, including the default 0, sends it to CameraPushMainActivity.
     */
    var needCall = 0
    var mRoomId = ""
    var page = Page()
    /**
     * Holds the products that were ticked at the last publish tap; getSelectProductIds reads it,
     * so it has to be rebuilt before addLiveProduct runs.
     */
    var selectList = ArrayList<Product>()

    override fun initView() {
        needCall = intent.getIntExtra("needCall", 0)
        mRoomId = intent.getStringExtra("mRoomId")
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        tv_toolbar_title.text = "选择商品"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        ivPublish.setOnClickListener(this)
        adapter = LiveProductAdapter(ArrayList())
        swipeRefresh.setOnRefreshListener {
            refreshData()
        }
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.adapter = adapter
        adapter.setOnLoadMoreListener(
            { this.loadMore() },
            recycleView
        )
        refreshData()
    }

    fun refreshData() {
        LatteLoader.showLoading(this)
        // Resetting the cursor before the request makes the callback's setNewData show page one
        // again instead of appending to the old rows.
        page.setFirstPage()
        getPageListForSearch(true)
    }

    fun loadMore() {
        // The cursor moves forward before the request; the failure paths in getPageListForSearch
        // step it back, so the next attempt asks for the same page.
        page.nextPage()
        getPageListForSearch(false)
    }

    fun getPageListForSearch(isRefresh: Boolean) {
        RetrofitService.getInstance().getPageListForSearch(page.page)
            .enqueue(object : Callback<ProductListResponse> {
            override fun onResponse(
                call: Call<ProductListResponse>,
                response: Response<ProductListResponse>
            ) {
                swipeRefresh.isRefreshing = false
                LatteLoader.stopLoading()
                val body = response.body()
                val mData: ArrayList<Product> = ArrayList()
                // The two else branches below belong to different ifs: the first runs when success
                // is false, and the second runs when the body is null.
                if (body != null) if (body.success) {
                    if (body.data != null) {
                        val list = body.data!!.records
                        if (list != null && list.size > 0) {
                            mData.addAll(list)
                        }
                    }
                    if (isRefresh) {
                        adapter.setNewData(mData)
                    } else {
                        adapter.addData(mData)
                    }
                    // Compares the rows held with the server total: with a total of 25 and 20 rows
                    // loaded, more can follow; once 25 are held, or data is null, loadMoreEnd
                    // stops further load-more calls.
                    if (body.data == null || adapter.data.size >= body.data!!.total) {
                        adapter.loadMoreEnd()
                    } else {
                        adapter.loadMoreComplete()
                    }
                } else {
                    // A failed call, or an empty body on a refresh, clears the list.
                    adapter.setNewData(mData)
                    ToastUtils.showShort(body.errorMsg)
                } else if (isRefresh) {
                    adapter.setNewData(mData)
                } else {
                    // An error status during load-more keeps the rows; the page is asked for again.
                    page.page--
                    adapter.loadMoreFail()
                }
            }

            override fun onFailure(call: Call<ProductListResponse>, t: Throwable) {
                LatteLoader.stopLoading()
                swipeRefresh.isRefreshing = false
                // A lost page is asked for again the next time the list end is shown.
                if (!isRefresh) {
                    page.page--
                    adapter.loadMoreFail()
                }
            }
        })
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_select_product
    }

    class LiveProductAdapter(list: ArrayList<Product>) :
        BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_select_live_product,list) {

        /**
         * Binds one product row. The pictures field holds comma-separated URLs and only the first
         * is loaded, so "a.jpg,b.jpg" shows a.jpg.
         */
        override fun convert(helper: BaseViewHolder, item: Product) {
            helper.setText(R.id.tvGoodsName, item.name)
            helper.setText(R.id.tvPrice, Utils.getMoneyFlag() + item.price)
            val image = helper.getView<ImageView>(R.id.ivImg)
            if (!TextUtils.isEmpty(item.pictures)) {
                Glide.with(mContext).load(item.pictures.split(",").toTypedArray()[0])
                    .into(image)
            }
            val checkbox = helper.getView<CheckBox>(R.id.ivSelect)
            checkbox.setOnClickListener {
                // The checked state is stored on the item, not the view. A recycled row then gets
                // the right state back when the isChecked line below rebinds it.
                item.isCheck = !item.isCheck
                // Rebinding every row keeps each checkbox in step with its item after the toggle.
                notifyDataSetChanged()
            }
            checkbox.isChecked = item.isCheck
        }
    }

    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.ivBack)) {
            finish()
        }else if(v==findViewById<ImageView>(R.id.ivPublish)){
            // A fresh list is built on every tap, so products unticked since an earlier tap are
            // dropped.
            selectList= ArrayList()
            if(adapter.data!=null){
                for (product in adapter.data) {
                    if(product.isCheck){
                        selectList.add(product)
                    }
                }
            }
            // Nothing is sent until the positive button is pressed; cancelling leaves selectList
            // built but unused.
            AlertDialog.Builder(this)
                .setMessage("是否开启直播？")
                .setPositiveButton("确定") { dialog, which -> addLiveProduct() }
                .setNegativeButton("取消") { dialog, which -> }
                .show()
        }
    }

    /**
     * Joins the ids in selectList by putting a comma before each one and then cutting off the
     * first character: ids 5 and 9 give ",5,9" and then "5,9", and an empty selection returns an
     * empty string.
     */
    fun getSelectProductIds():String{
        var selectProductIds=""
        if(selectList.size>0){
            for (product in selectList) {
                selectProductIds="$selectProductIds,${product.id}"
            }
        }
        if(!TextUtils.isEmpty(selectProductIds)){
            selectProductIds= selectProductIds.substring(1,selectProductIds.length)
        }
        return selectProductIds
    }

    fun addLiveProduct(){
        RetrofitService.getInstance().addLiveProduct(mRoomId,getSelectProductIds())
            .enqueue(object :Callback<CommonResponse>{
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    ToastUtils.showShort(t.toString())
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    // A null body shows nothing and leaves the screen open.
                    if(body!=null){
                        if(body.success){
                            // The room id is stored in ConfigKeep before the camera screen opens,
                            // and this screen then finishes, so Back does not return to it.
                            ConfigKeep.roomID = mRoomId
                            if (needCall == 1) {
                                CameraPushLMMainActivity.show(this@SelectpreLiveProductActivity, "1",mRoomId)
                            } else {
                                CameraPushMainActivity.show(this@SelectpreLiveProductActivity, "1",mRoomId)
                            }
                            finish()
                        }else{
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }

            })
    }
    companion object {
        /**
         * Starts this screen with the two extras that initView reads under the same keys.
         */
        fun show(context: Context,needCall:Int,mRoomId:String){
            val intent = Intent(context, SelectpreLiveProductActivity::class.java)
            intent.putExtra("needCall",needCall)
            intent.putExtra("mRoomId",mRoomId)
            context.startActivity(intent)
        }
    }
}
