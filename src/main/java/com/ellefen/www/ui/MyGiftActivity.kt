/*
 * Lists the gifts returned by myLiveGift in a RecyclerView and shows the gift and coin totals
 * above it. initView sets the toolbar, creates the adapter with an empty list and binds it, then
 * starts the request. Until data arrives, or if the request fails, the empty view is shown. On a
 * response, each non-null part of the data updates its own view, and GiftListAdapter binds each
 * MyGift to a row.
 */
package com.ellefen.www.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.MyGift
import com.ellefen.www.http.MyGiftDataResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyGiftActivity : BaseActivity() {
    /**
     * Assigned in initView before myLiveGift runs; the callback uses it, so that order must stay.
     */
    lateinit var adapter: GiftListAdapter
    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_gift
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).run {
            text = "我的礼物"
        }
        findViewById<RecyclerView>(R.id.recycleView).run {
            layoutManager = LinearLayoutManager(this@MyGiftActivity)
            // Qualified because inside run, this is the RecyclerView, whose own adapter property
            // would otherwise be set.
            this@MyGiftActivity.adapter = GiftListAdapter(ArrayList())
            this@MyGiftActivity.adapter.bindToRecyclerView(this)
        }
        adapter.setEmptyView(R.layout.include_empty_view)
        myLiveGift()
    }
    fun myLiveGift(){
        RetrofitService.getInstance().myLiveGift().enqueue(object :Callback<MyGiftDataResponse>{
            override fun onResponse(call: Call<MyGiftDataResponse>, response: Response<MyGiftDataResponse>) {
                var result=response.body()
                if (result!=null){
                    var data=result.data
                    if (data!=null){
                        findViewById<TextView>(R.id.tvgiftTotal).run {
                            text=data.giftTotal
                        }
                        findViewById<TextView>(R.id.tvcoinTotal).run {
                            text=data.coinTotal
                        }
                        // A null list leaves the rows already shown; setNewData replaces them.
                        if (data.list!=null){
                            adapter.setNewData(data.list)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<MyGiftDataResponse>, t: Throwable) {
            }
        })
    }
    class GiftListAdapter(list: ArrayList<MyGift>) :
            BaseQuickAdapter<MyGift, BaseViewHolder>(R.layout.item_list_my_gift, list) {
        override fun convert(helper: BaseViewHolder, item: MyGift) {
            // The tvCount view shows item.num.
            helper.setText(R.id.tvUaseName, item.userName).setText(R.id.tvCount, item.num)
            // The avatar load uses the Config.optionHeadUrl request options; the gift icon below
            // loads with defaults.
            Glide.with(mContext).load(item.headUrl).apply(Config.optionHeadUrl)
                    .into(helper.getView<ImageView>(R.id.ivHead))
            Glide.with(mContext).load(item.giftIcon).into(helper.getView<ImageView>(R.id.ivGiftImg))
        }

    }
}
