/*
 * Home tab that shows a banner carousel and a four-column category grid, filled by two independent
 * requests started in initView. Tapping a category posts a MORE_PRODUCT event carrying that
 * category's id on the event bus, and the filtering is left to whoever subscribes. Failed requests
 * and empty replies leave the views as they were.
 */
package com.ellefen.www.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Banner
import com.ellefen.www.data.HomeCate
import com.ellefen.www.http.BannerResponse
import com.ellefen.www.http.HomeCateResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
首页：轮播图和一级分类，点分类到商品页按该分类筛选
*/
class HomeFragment : BaseFragment() {

    /**
     * Set in initView before getCate starts, because the category callback writes into it.
     */
    lateinit var cateAdapter: CateAdapter

    override fun initView() {
        val rvCate = requireView().findViewById<RecyclerView>(R.id.rvCate)
        rvCate.layoutManager = GridLayoutManager(mContext, 4)
        cateAdapter = CateAdapter(ArrayList())
        rvCate.adapter = cateAdapter
        // Both requests run at the same time, and their replies may arrive in either order.
        getBanner()
        getCate()
    }

    private fun getBanner() {
        RetrofitService.getInstance().getAllValiByAdZoneName("首页轮播")
            .enqueue(object : Callback<BannerResponse> {
                override fun onResponse(call: Call<BannerResponse>, response: Response<BannerResponse>) {
                    // A missing body or data returns early, so the banner keeps no pages.
                    val banners = response.body()?.data ?: return
                    // Once pages are set, they turn automatically every 3000 ms.
                    requireView().findViewById<ConvenientBanner>(R.id.banner)
                        .setPages(CBViewHolderCreator { Banner.BannerHolder() }, banners)
                        .startTurning(3000)
                }

                override fun onFailure(call: Call<BannerResponse>, t: Throwable) {
                }
            })
    }

    private fun getCate() {
        RetrofitService.getInstance().getByParentId()
            .enqueue(object : Callback<HomeCateResponse> {
                override fun onResponse(call: Call<HomeCateResponse>, response: Response<HomeCateResponse>) {
                    // setNewData replaces the whole list. A null body or data returns before the
                    // adapter is touched.
                    cateAdapter.setNewData(response.body()?.data ?: return)
                }

                override fun onFailure(call: Call<HomeCateResponse>, t: Throwable) {
                }
            })
    }

    class CateAdapter(list: ArrayList<HomeCate>) :
        BaseQuickAdapter<HomeCate, BaseViewHolder>(R.layout.item_home_cate, list) {
        override fun convert(helper: BaseViewHolder, item: HomeCate) {
            helper.setText(R.id.tvName, item.name)
            helper.itemView.setOnClickListener {
                // The category id travels as the event payload.
                EventBusUtil.postEvent(MessageEvent(MessageEvent.MORE_PRODUCT, item.id))
            }
        }
    }

    /**
     * Left empty because all loading starts in initView, which BaseFragment calls just before
     * this.
     */
    override fun getDataFromServer() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }
}
