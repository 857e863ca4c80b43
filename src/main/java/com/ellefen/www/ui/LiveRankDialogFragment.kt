/*
 * Shows a ranked list of users with their coin amounts for one live room in a dialog. newInstance
 * puts the room ID into the arguments, and onCreateView reads it back, wires an empty
 * RankListAdapter into the list and then starts the asynchronous request. A response carrying data
 * replaces the adapter's contents. A failed request only shows the throwable's text as a toast.
 */
package com.ellefen.www.ui

import android.os.Bundle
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
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.MyGift
import com.ellefen.www.http.GiftSortResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveRankDialogFragment : BaseDialogFragment() {
    lateinit var recycleView: RecyclerView;
    lateinit var adapter: RankListAdapter;
    /**
     * Read from the arguments newInstance sets (Android keeps them when it recreates the dialog),
     * and sent as the room ID in the rank request.
     */
    var mRoomId: String = "";

    companion object {
        /**
         * The key "roomId" must match the one onCreateView reads, or the dialog sends its request
         * with an empty ID.
         */
        fun newInstance(roomID: String): LiveRankDialogFragment {
            val fragment = LiveRankDialogFragment();
            fragment.arguments = Bundle().apply { putString("roomId", roomID) };
            return fragment;
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var fr = inflater.inflate(R.layout.dialog_live_rank, null);
        // The inflated view is stored through setFrView and read back with getFrView, both for the
        // view lookups and for the return value.
        setFrView(fr);
        // A missing argument falls back to an empty string, which is still sent to the server.
        mRoomId = arguments?.getString("roomId") ?: "";
        recycleView = getFrView().findViewById(R.id.recycleView);
        adapter = RankListAdapter(ArrayList<MyGift>());

        recycleView.setLayoutManager(LinearLayoutManager(context));
        recycleView.setAdapter(adapter);
        // Started only after adapter is assigned, since the callback writes into that lateinit
        // field.
        getLiveGiftSort();
        return getFrView();
    }

    fun getLiveGiftSort() {
        var call = RetrofitService.getInstance().getLiveGiftSort(mRoomId);
        call.enqueue(object : Callback<GiftSortResponse> {
            override fun onFailure(call: Call<GiftSortResponse>, t: Throwable) {
                ToastUtils.showShort(t.toString());
            }
            override fun onResponse(call: Call<GiftSortResponse>, response: Response<GiftSortResponse>) {
                // A null body or null data leaves the list unchanged, while an empty list clears
                // it.
                if (response.body()?.data != null) {
                    adapter.setNewData(response.body()?.data)
                }
            }
        })
    }

    class RankListAdapter @JvmOverloads constructor(
        list: ArrayList<MyGift>
    ) : BaseQuickAdapter<MyGift, BaseViewHolder>(R.layout.item_list_reward_bank, list) {
        override fun convert(helper: BaseViewHolder, item: MyGift) {
            val ivRankIndex: ImageView = helper.getView(R.id.ivRankIndex);
            val tvIndex: TextView = helper.getView(R.id.tvIndex);
            // Positions 0 to 2 show a rank image and hide the number; for example, position 1 gets
            // iv_rank_two and position 3 gets the text "4".
            if (helper.adapterPosition <= 2) {
                ivRankIndex.visibility = View.VISIBLE;
                tvIndex.visibility = View.GONE;
                when (helper.adapterPosition) {
                    0 -> {
                        ivRankIndex.setImageResource(R.drawable.iv_rank_one);
                    }
                    1 -> {
                        ivRankIndex.setImageResource(R.drawable.iv_rank_two);
                    }
                    2 -> {
                        ivRankIndex.setImageResource(R.drawable.iv_rank_three);
                    }
                }
            } else {
                // Both views get their visibility set in each branch because recycled rows may
                // keep the other branch's state.
                ivRankIndex.visibility = View.GONE;
                tvIndex.visibility = View.VISIBLE;
                helper.setText(R.id.tvIndex, (helper.adapterPosition + 1).toString())
            }
            helper.setText(R.id.tvName, item.userName)
            helper.setText(R.id.tvCoin, item.coin)
            // The avatar uses the shared Config.optionHeadUrl request options.
            Glide.with(mContext).load(item.headUrl).apply(Config.optionHeadUrl).into((helper.getView<ImageView>(R.id.ivImg)))
        }
    }
}
