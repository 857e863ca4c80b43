/*
 * Shows the live anchor's gift totals and the list of gifts received, loaded by two independent
 * Retrofit calls that initView starts after the list is set up. The adapter is bound to the
 * RecyclerView and given an empty view before myLiveGift runs, because that request's callback
 * replaces the adapter's data. The giftMoney field links the summary request to the withdraw
 * button. liveAnchorDetail stores it when its response arrives, and a tap on tvWithDraw passes it
 * to AnthorWithDrawActivity. A tap before that response passes the field's initial value.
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
import com.ellefen.www.http.AhthorDetailResponse
import com.ellefen.www.http.MyGiftDataResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
*我的主播奖励
* */
class MyGiftAnthorActivity : BaseActivity() {

    /**
     * Created in initView before either request is started, so myLiveGift's callback always finds
     * it initialized.
     */
    lateinit var adapter: GiftListAdapter
    /**
     * Written only inside liveAnchorDetail's response handler when data is present; read only by
     * the withdraw click.
     */
    var giftMoney=""
    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility= View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
               finish()
            }

        })

        // Passes whatever giftMoney holds at tap time, so the amount depends on whether the detail
        // response has already arrived.
        findViewById<TextView>(R.id.tvWithDraw).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
               AnthorWithDrawActivity.show(this@MyGiftAnthorActivity,giftMoney)
            }
        })


        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text="我的礼物"
        findViewById<RecyclerView>(R.id.recycleView).layoutManager=LinearLayoutManager(this)
        // Starts empty so the empty view is shown until myLiveGift supplies a list.
        adapter= GiftListAdapter(ArrayList<MyGift>())
        adapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.recycleView))
        // Stays visible whenever the adapter's list is empty, including when the gift request
        // fails or returns no list.
        adapter.setEmptyView(R.layout.include_empty_view)
        // Both calls are enqueued asynchronously and do not depend on each other, so their
        // responses may arrive in either order.
        liveAnchorDetail()
        myLiveGift()
    }


    /**
     * Binds one MyGift to each item_list_my_gift row: sender name, count, avatar and gift icon.
     */
    class GiftListAdapter(list:ArrayList<MyGift>): BaseQuickAdapter<MyGift,BaseViewHolder>(R.layout.item_list_my_gift,list){

        override fun convert(helper: BaseViewHolder, item: MyGift) {
            helper.setText(R.id.tvUaseName,item.userName)
            helper.setText(R.id.tvCount,item.num)
            // The avatar uses the shared Config.optionHeadUrl request options, while the gift icon
            // below loads with Glide defaults.
            Glide.with(mContext)
                    .load(item.headUrl)
                    .apply(Config.optionHeadUrl)
                    .into(helper.getView(R.id.ivHead))

            Glide.with(mContext)
                    .load(item.giftIcon)
                    .into(helper.getView(R.id.ivGiftImg))

        }

    }



    fun liveAnchorDetail() {
        RetrofitService.getInstance().liveAnchorDetail().enqueue(object : Callback<AhthorDetailResponse> {
            override fun onResponse(call: Call<AhthorDetailResponse>, response: Response<AhthorDetailResponse>) {
                val body = response.body()
                // A response without a body or without data leaves all four summary views and
                // giftMoney unchanged.
                if (body?.data != null) {
                    findViewById<TextView>(R.id.tvGiftTotal).text = body.data!!.giftTotalNum
                    findViewById<TextView>(R.id.tvCoinTotal).text = body.data!!.giftTotalCoin
                    findViewById<TextView>(R.id.tvPriceZhe).text = body.data!!.giftTotalMoney
                    findViewById<TextView>(R.id.tvPriceWithDraw).text = body.data!!.giftMoney
                   // Cached so the withdraw click can forward the same amount shown in
                   // tvPriceWithDraw.
                   giftMoney = body.data!!.giftMoney
                }
            }

            // On a network failure the summary keeps its current text and giftMoney keeps its
            // current value.
            override fun onFailure(call: Call<AhthorDetailResponse>, t: Throwable) {

            }

        })
    }

    fun myLiveGift() {

        RetrofitService.getInstance().myLiveGift().enqueue(object : Callback<MyGiftDataResponse> {
            override fun onResponse(call: Call<MyGiftDataResponse>, response: Response<MyGiftDataResponse>) {
                val body = response.body()
                // All three levels must be non-null. Otherwise the adapter keeps its current list,
                // which at first is the empty one.
                if (body != null && body.data != null && body.data!!.list != null) {
                    adapter.setNewData(body.data!!.list)
                }

            }

            override fun onFailure(call: Call<MyGiftDataResponse>, t: Throwable) {

            }

        })

    }


    /**
     * Supplies the layout whose ivBack, tvWithDraw, toolbar title, recycleView and summary
     * TextViews are looked up by id.
     */
    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_anthor_gift
    }



}
