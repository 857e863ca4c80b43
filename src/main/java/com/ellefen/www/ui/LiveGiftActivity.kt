/*
 * Shows gift totals and a per-sender gift list for one live room, whose id comes from the
 * "mRoomId" extra that show puts on the intent. initView wires the back button and toolbar title,
 * and sets up the list with an empty-state view. It then calls myLiveGiftByRoomId. That request's
 * callback fills the gift and coin totals and replaces the list data; on failure the screen keeps
 * its empty view.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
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

class LiveGiftActivity : BaseActivity() {

    companion object{
        /**
         * Use this to open the screen, since initView requires the "mRoomId" extra it adds.
         */
        fun show(context: Context, mRoomId:String) {
            val intent = Intent(context, LiveGiftActivity::class.java)
            intent.putExtra("mRoomId", mRoomId)
            context.startActivity(intent)
        }
    }
    lateinit var  adapter:GiftListAdapter
    var mRoomId = ""

    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_gift
    }

    override fun initView() {
        // The !! throws NullPointerException if the activity was started without the extra.
        mRoomId=intent.getStringExtra("mRoomId")!!
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = "直播打赏"

        val recycleView = findViewById<RecyclerView>(R.id.recycleView)
        recycleView.layoutManager = LinearLayoutManager(this)
        adapter = GiftListAdapter(ArrayList())
        // Binding to the RecyclerView comes before setEmptyView, so the layout-id overload has a
        // parent to inflate the empty view into.
        adapter.bindToRecyclerView(findViewById(R.id.recycleView))
        adapter.setEmptyView(R.layout.include_empty_view)

        myLiveGiftByRoomId()

    }

    /**
     * Nested rather than inner, because binding a row needs no activity state.
     */
    class GiftListAdapter(data: ArrayList<MyGift>) : BaseQuickAdapter<MyGift, BaseViewHolder>(R.layout.item_list_my_gift, data) {
        override fun convert(helper: BaseViewHolder, item: MyGift) {
            helper.setText(R.id.tvUaseName,item.userName)
            helper.setText(R.id.tvCount,item.num)
            Glide.with(mContext).load(item.headUrl).apply(Config.optionHeadUrl).into(helper.getView(R.id.ivHead))
            Glide.with(mContext).load(item.giftIcon).into(helper.getView(R.id.ivGiftImg))
        }
    }

    fun myLiveGiftByRoomId(){
        RetrofitService.getInstance().myLiveGiftByRoomId(mRoomId).enqueue(object : Callback<MyGiftDataResponse>{
            // Errors are ignored; the totals keep their layout defaults and the empty view stays.
            override fun onFailure(call: Call<MyGiftDataResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<MyGiftDataResponse>,
                response: Response<MyGiftDataResponse>
            ) {
                val body = response.body()
                // Both body and data must be non-null. The totals are written even when the list
                // is null.
                if(body != null && body.data != null){
                    val data = body.data
                    findViewById<TextView>(R.id.tvgiftTotal).text = data!!.giftTotal

                    findViewById<TextView>(R.id.tvcoinTotal).text = data.coinTotal
                    // A null list leaves the previous rows, or the empty view, untouched.
                    if(data.list != null){
                        adapter.setNewData(data.list!!)
                    }

                }

            }

        })

    }




}
