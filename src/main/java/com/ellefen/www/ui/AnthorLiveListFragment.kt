/*
 * Lists the current user's live rooms in a two-column grid, with pull-to-refresh and a button to
 * publish a new live. liveMyRoom runs on every onResume and on every pull. It replaces the
 * adapter's whole list with the server's rooms. Because liveMyRoom writes into the adapter that
 * initView creates, initView must have run before a response arrives. Each row reads its status: 1
 * means live and opens the push screen; any other value means replay and opens the player.
 */
package com.ellefen.www.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Live
import com.ellefen.www.http.LiveRoomListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.util.ConfigKeep

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
我的直播
*/
class AnthorLiveListFragment : BaseFragment() {
    /**
     * Created only in initView; using it earlier throws because it is lateinit.
     */
    lateinit var adapter: LiveListAdapter
    override fun getLayoutId(): Int {
        return R.layout.fragment_live_list
    }

    /**
     * Reloads each time the fragment returns to the foreground, so rooms added on the publish
     * screen appear on return.
     */
    override fun onResume() {
        super.onResume()
        liveMyRoom()
    }

    fun liveMyRoom() {
        RetrofitService.getInstance().liveMyRoom()
            .enqueue(object : Callback<LiveRoomListResponse> {
                // Both callbacks clear the pull-to-refresh indicator, so it stops whether the
                // request succeeds or fails; after the view is gone they do nothing.
                override fun onFailure(call: Call<LiveRoomListResponse>, t: Throwable) {
                    if (view == null) return
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                        .isRefreshing = false
                }

                override fun onResponse(
                    call: Call<LiveRoomListResponse>,
                    response: Response<LiveRoomListResponse>
                ) {
                    if (view == null) return
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                        .isRefreshing = false
                    // A null body, for example from an error status, keeps the previous list. An
                    // empty data list shows the empty view set in initView.
                    val list = response.body()
                    if (list != null) {
                        adapter.setNewData(list.data)
                    }
                }
            })
    }

    /**
     * Left empty because loading happens in onResume and on pull-to-refresh instead.
     */
    override fun getDataFromServer() {
    }

    override fun initView() {
        adapter = LiveListAdapter(arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.recycleView).layoutManager =
            GridLayoutManager(context, 2)
        // Binding first gives the adapter its RecyclerView, which setEmptyView with a layout id
        // inflates into.
        adapter.bindToRecyclerView(requireView().findViewById(R.id.recycleView))
        adapter.setEmptyView(R.layout.include_empty_view)
        requireView().findViewById<RecyclerView>(R.id.recycleView).setAdapter(
            adapter
        )

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    liveMyRoom()
                }
            })
        // Opens the publish screen; the list reloads in onResume when the user comes back.
        requireView().findViewById<ImageView>(R.id.ivAdd).setOnClickListener {
            PublishLiveActivity.show(mContext)
        }

    }

    companion object {
        fun newInstance(position: Int): AnthorLiveListFragment {
            return AnthorLiveListFragment()
        }
    }

    class LiveListAdapter(list: ArrayList<Live>) :
        BaseQuickAdapter<Live, BaseViewHolder>(R.layout.item_live_list, list) {
        /**
         * Called for each visible row; everything set here must cover both status branches,
         * because rows are reused.
         */
        override fun convert(helper: BaseViewHolder, item: Live) {
            Glide.with(mContext)
                .load(item.liveImg)
                .apply(Config.options)
                .into(helper.getView(R.id.ivImg))
            var tvStatus = helper.getView<TextView>(R.id.tvStatus)
            var tvGift = helper.getView<TextView>(R.id.tv2)
            var drawable =
                ContextCompat.getDrawable(mContext, R.drawable.iv_live_list_huifang)
            // Example: status 0 or 2 both count as replay, while only 1 counts as live. The gift
            // label is shown only for replays.
            if (item.status != 1) {
                tvGift.visibility = View.VISIBLE
                tvStatus.text = "回放"
                tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                drawable =
                    ContextCompat.getDrawable(mContext, R.drawable.iv_live_list_huifang)
            } else {
                tvGift.visibility = View.GONE
                tvStatus.text = "直播中"
                tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.green))
                drawable =
                    ContextCompat.getDrawable(mContext, R.drawable.iv_live_item_living)
            }
            // The listener is attached on every row, but it can only be tapped when the label is
            // visible, that is, for replays.
            tvGift.setOnClickListener {
                LiveGiftActivity.show(mContext, item.id)
            }
            tvStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            helper.setText(R.id.tvTitle, item.title)
            helper.itemView.setOnClickListener {
                // Live rows record their id in ConfigKeep.roomID before the push screen opens.
                // Replay rows pass only the id to the player.
                if (item.status == 1) {
                    ConfigKeep.roomID = item.id
                    CameraPushMainActivity.show(mContext, item.pushUrl, item.id)
                } else {
                    VideoPlayerActivity.show(mContext, item.id)
                }
            }
        }


    }
}
