/*
 * Shows a ranked list of gift senders, fetched once when the screen is set up. initView builds
 * RankListAdapter over an empty list with an empty-state view, then getLiveGiftSort replaces its
 * rows with the server's list when one arrives. The order the server returns is the ranking shown,
 * since each row's rank comes from its position.
 */
package com.ellefen.www.ui

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.MyGift
import com.ellefen.www.http.GiftSortResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity

import kotlinx.android.synthetic.main.activity_reward_rank.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RewardRankActivity : BaseActivity() {

    /**
     * Created in initView; getLiveGiftSort writes to it from its callback, so it must run after
     * the adapter exists.
     */
    lateinit var adapter: RankListAdapter
    override fun getViewLayoutId(): Int {
        return R.layout.activity_reward_rank
    }

    override fun initView() {
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        recycleView.layoutManager = LinearLayoutManager(this)
        adapter = RankListAdapter(ArrayList())
        // The adapter is bound to the RecyclerView first so the empty-state layout set next can be
        // inflated against it.
        adapter.bindToRecyclerView(recycleView)
        adapter.setEmptyView(R.layout.include_empty_view)
        getLiveGiftSort()
    }

    fun getLiveGiftSort(){
        RetrofitService.getInstance().getLiveGiftSort().enqueue(object : Callback<GiftSortResponse>{
            override fun onFailure(call: Call<GiftSortResponse?>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<GiftSortResponse?>,
                response: Response<GiftSortResponse?>
            ) {
                val body = response.body()
                // A missing body or missing data leaves the current rows in place, which on first
                // load means the empty view stays.
                if (body?.data!=null){
                    adapter.setNewData(body.data)
                }
            }

        })
    }

    class RankListAdapter(list:ArrayList<MyGift>)
        :BaseQuickAdapter<MyGift,BaseViewHolder>(R.layout.item_list_reward_bank,list){
        override fun convert(helper: BaseViewHolder, item: MyGift) {
            // Rank is the adapter position plus one, so the first row shows 1; it follows list
            // order, not any field of MyGift.
            helper.setText(R.id.tvIndex,(helper.adapterPosition+1).toString())
            helper.setText(R.id.tvName,item.userName)
            helper.setText(R.id.tvCount,item.num)
            Glide.with(mContext).load(item.headUrl).apply(Config.optionHeadUrl)
                .into(helper.getView<ImageView>(R.id.ivImg))
        }

    }
}
