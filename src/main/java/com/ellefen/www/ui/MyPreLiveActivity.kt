/*
 * Shows the user's reserved live rooms in a two-column grid and reloads them from the server each
 * time the screen comes back to the foreground. initView creates the adapter once, and onResume
 * calls liveMyPreRoom. liveMyPreRoom shows a loading overlay, fetches the list asynchronously and
 * replaces the adapter's rows with the response. Tapping a cell opens SelectpreLiveProductActivity
 * for that room.
 */
package com.ellefen.www.ui

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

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

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_myhis.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyPreLiveActivity : BaseActivity() {
    override fun getViewLayoutId(): Int {
        return R.layout.activity_myhis
    }

    override fun initView() {
        ivBack.visibility = View.VISIBLE
        ivBack.setOnClickListener {
            finish()
        }
        tv_toolbar_title.text = "预约直播"
        recycleView.layoutManager = GridLayoutManager(this, 2)
        // The adapter starts with an empty list, so the empty-view placeholder shows until the
        // first response arrives. The callback in liveMyPreRoom reads this lateinit field, so it
        // must be assigned before any fetch completes.
        adapter = PreLiveListAdapter(arrayListOf())
        adapter.bindToRecyclerView(recycleView)
        adapter.setEmptyView(R.layout.include_empty_view)
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in initView refreshes the grid after returning from another
        // screen, at the cost of one request per resume.
        liveMyPreRoom()
    }

    lateinit var adapter: PreLiveListAdapter
    fun liveMyPreRoom() {
        LatteLoader.showLoading(this)
        RetrofitService.getInstance().liveMyPreRoom().enqueue(object :
            Callback<LiveRoomListResponse> {
            // On failure only the overlay is hidden, and the rows already shown stay as they were.
            override fun onFailure(call: Call<LiveRoomListResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

            override fun onResponse(
                call: Call<LiveRoomListResponse>, response: Response<LiveRoomListResponse>
            ) {
                LatteLoader.stopLoading()
                val body: LiveRoomListResponse? = response.body()
                // Retrofit leaves body() null for non-2xx responses, and the current rows are then
                // kept. A non-null body replaces them all.
                if (body != null) {
                    adapter.setNewData(body.data)
                }
            }

        })
    }

    class PreLiveListAdapter(list: ArrayList<Live>) :
        BaseQuickAdapter<Live, BaseViewHolder>(R.layout.item_live_pre_list, list) {
        override fun convert(helper: BaseViewHolder, item: Live) {
            Glide.with(mContext).load(item.liveImg).apply(Config.options)
                .into(helper.getView(R.id.ivImg))
            helper.setText(R.id.tvName, item.title)
            helper.setText(R.id.tvTime, item.addTime)
            helper.itemView.setOnClickListener {
                // Passes the tapped room's needCall flag and id.
                SelectpreLiveProductActivity.show(mContext, item.needCall, item.id)
            }
        }
    }
}
