/*
 * Lists the user's own live rooms in a two-column grid and decides per room what a tap opens.
 * initView only builds the grid and adapter. The data is fetched by liveMyRoom from onResume, so
 * the list is reloaded every time the screen returns to the foreground, for example after leaving
 * a room. The request wraps a loading indicator that both callbacks dismiss, and a non-null body
 * replaces the whole list. Each row's status value picks the label, color, icon, gift-link
 * visibility and tap target. closeTime decides whether the time line shows a single start time or
 * a range.
 */
package com.ellefen.www.ui

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Live
import com.ellefen.www.http.LiveRoomListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
* 直播历史
* */
class MyLive2Activity : BaseActivity() {
    /**
     * Shared with liveMyRoom's callback, which swaps in a new list on each successful reload.
     */
    lateinit var adapter: LiveHisListAdapter
    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility= View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
              finish()
            }

        })
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text="我的直播"
        // Two cells per row.
        findViewById<RecyclerView>(R.id.recycleView).layoutManager=GridLayoutManager(this,2)
        adapter= LiveHisListAdapter(ArrayList<Live>())
        adapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.recycleView))
        adapter.setEmptyView(R.layout.include_empty_view)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_myhis
    }

    /**
     * Reloading here rather than in initView keeps room statuses current after returning from a
     * push or playback screen.
     */
    override fun onResume() {
        super.onResume()
        liveMyRoom()
    }

    fun liveMyRoom(){
        // Each showLoading is matched by stopLoading in both onResponse and onFailure, so the
        // indicator is dismissed on success, error status and network failure.
        LatteLoader.showLoading(this)
        RetrofitService.getInstance().liveMyRoom().enqueue(object :Callback<LiveRoomListResponse>{
            override fun onResponse(call: Call<LiveRoomListResponse>, response: Response<LiveRoomListResponse>) {
              LatteLoader.stopLoading()
                var body=response.body()
                // Only a null body is skipped. body.data goes to setNewData as it is, replacing
                // everything previously shown.
                if(body!=null){
                    adapter.setNewData(body.data)
                }
            }

            override fun onFailure(call: Call<LiveRoomListResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

        })

    }


    /**
     * Grid cell binder for Live items. Listeners are attached on every bind so recycled views
     * always act on the item currently shown.
     */
    class LiveHisListAdapter(list:ArrayList<Live>): BaseQuickAdapter<Live,BaseViewHolder>(R.layout.item_live_his_list,list){
        override fun convert(helper: BaseViewHolder, item: Live) {

                var tvStatus=helper.getView<TextView>(R.id.tvStatus)
                var tvGift=helper.getView<TextView>(R.id.tv2)
                var drawable=ContextCompat.getDrawable(mContext,R.drawable.iv_live_list_huifang)
                // Status -1 and 1 both hide the gift link and use green text with the living icon.
                // Every other value, including 0 or an unexpected one, takes the else branch with
                // white text, the other icon and a visible gift link.
                when(item.status){
                    -1->{//未开始
                        tvGift.visibility=View.GONE
                        tvStatus.text="预约直播"
                        tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.green))
                        drawable=ContextCompat.getDrawable(mContext,R.drawable.iv_live_item_living)
                    }
                    1->{//直播中
                        tvGift.visibility=View.GONE
                        tvStatus.text="直播中"
                        tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.green))
                        drawable=ContextCompat.getDrawable(mContext,R.drawable.iv_live_item_living)
                    }
                    else->{//回放
                        tvGift.visibility=View.VISIBLE
                        tvStatus.text="回放"
                        tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.white))
                        drawable=ContextCompat.getDrawable(mContext,R.drawable.iv_live_list_huifang)
                    }
                }

                // Set for every item, but the link is visible only in the else branch, so only
                // those rows can open LiveGiftActivity with the item's id.
                tvGift.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                        LiveGiftActivity.show(mContext,item.id)
                    }
                })

                // Puts the chosen icon to the left of the status text at its intrinsic size. It
                // must run after the when, which reassigns drawable.
                tvStatus.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)
                Glide.with(mContext)
                        .load(item.liveImg)
                        .apply(Config.options)
                        .into(helper.getView(R.id.ivImg))
                helper.setText(R.id.tvName,item.title)
                // TextUtils.isEmpty treats both null and "" as no closing time, so only addTime is
                // shown. Otherwise the line reads addTime, then "至", then closeTime formatted by
                // Utils.changeTime.
                if(TextUtils.isEmpty(item.closeTime)){
                    helper.setText(R.id.tvTime,item.addTime)
                }else{
                    helper.setText(R.id.tvTime,""+item.addTime+"至"+Utils.changeTime(item.closeTime.toString()))
                }
                // Routing uses the same status value as the label. Status 1 reopens the push
                // screen, and any other value, including -1, opens VideoPlayerActivity with the
                // item's id.
                helper.itemView.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                       if(item.status==1){//从我的直播中进入到某个直播间
                           // Stored globally before the push screen opens, and only for status 1.
                           ConfigKeep.roomID = item.id
                           // needCall equal to 1 picks CameraPushLMMainActivity, and any other
                           // value picks CameraPushMainActivity. Both receive the same "1"
                           // argument and the room id.
                           if(item.needCall==1){//连麦
                               CameraPushLMMainActivity.show(mContext,"1",item.id)
                           }else{
                               CameraPushMainActivity.show(mContext,"1",item.id)
                           }

                        }else{
                            VideoPlayerActivity.show(mContext,item.id)
                        }
                    }

                })

        }

    }
}
