/*
 * Lists the user's sales records with pull-to-refresh and paged load-more, and shows the
 * order-count and money totals above the list. refreshData resets the shared Page to the first
 * page, and loadMore advances it. Both then go through mySale, whose isRefresh flag decides
 * whether results replace the adapter's rows or are appended to them. The callback steps the page
 * back when a load-more fails, so the same page is requested again. It compares the adapter's row
 * count with the server's total to decide when paging ends.
 */
package com.ellefen.www.ui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Page
import com.ellefen.www.data.Sale
import com.ellefen.www.http.MySaleDataResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.Utils

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_my_sales.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MySalesActivity : BaseActivity() {
    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_sales
    }

    override fun initView() {
        ivBack.visibility = View.VISIBLE
        ivBack.setOnClickListener {
            finish()
        }
        swipeRefresh.setOnRefreshListener {
            refreshData()
        }
        recycleView.layoutManager = LinearLayoutManager(this)
        adapter = SalesListAdapter(arrayListOf())
        // BaseQuickAdapter calls this listener when the last row scrolls into view. It is
        // registered against recycleView before the adapter is attached on the lines below.
        adapter.setOnLoadMoreListener({
            loadMore()
        }, recycleView)
        adapter.setEmptyView(R.layout.include_empty_view)
        recycleView.adapter = adapter
        // The first page is loaded as soon as the views are set up.
        refreshData()
    }

    fun refreshData() {
        // Only a refresh shows the full-screen loader, because load-more relies on the adapter's
        // own footer.
        LatteLoader.showLoading(this)
        page.setFirstPage()
        mySale(true)
    }

    fun loadMore() {
        page.nextPage()
        mySale(false)
    }

    lateinit var adapter: SalesListAdapter

    /**
     * Holds the current page number, which refreshData, loadMore and the failure branches all
     * change. mySale reads page.page at the moment the request is made.
     */
    var page: Page = Page()
    fun mySale(isRefresh: Boolean) {
        RetrofitService.getInstance().mySale(page.page).enqueue(object :
            Callback<MySaleDataResponse> {
            // Both spinners are cleared whether the call fails or succeeds; a lost page is asked
            // for again the next time the list end is shown.
            override fun onFailure(call: Call<MySaleDataResponse>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                LatteLoader.stopLoading()
                if (!isRefresh) {
                    page.page--
                    adapter.loadMoreFail()
                }
            }

            override fun onResponse(
                call: Call<MySaleDataResponse>, response: Response<MySaleDataResponse>
            ) {
                swipeRefresh.isRefreshing = false
                LatteLoader.stopLoading()
                val body = response.body()
                // The list stays empty when data or records are missing, so a refresh with no
                // records clears the rows and brings up the empty view.
                val list = arrayListOf<Sale>()
                if (body != null) {
                    if (body.success) {
                        if (body.data != null) {
                            // The totals are updated on every successful page, load-more pages
                            // included.
                            tvOrderTotal.text = body.data!!.billNum
                            tvPriceTotal.text = body.data!!.moneyTotal
                            if (body.data!!.records != null && body.data!!.records!!.size > 0) {
                                val records = body.data!!.records
                                if (records != null) {
                                    list.addAll(records)
                                }
                            }
                        }
                        if (isRefresh) {
                            adapter.setNewData(list)
                        } else {
                            adapter.addData(list)
                        }
                        // Example: with total 25 and 20 rows after the first page, 20 < 25, so
                        // loadMoreComplete keeps paging enabled. When the next page adds 5 rows,
                        // 25 >= 25 and loadMoreEnd stops further requests. A null data also ends
                        // paging.
                        if (body.data == null || adapter.data.size >= body.data!!.total) {
                            adapter.loadMoreEnd()
                        } else {
                            adapter.loadMoreComplete()
                        }
                    } else {
                        // When the server reports failure, the rows are replaced by the empty list
                        // in both refresh and load-more modes, and errorMsg is shown as a toast.
                        adapter.setNewData(list)
                        ToastUtils.showShort(body.errorMsg)
                    }
                } else if (isRefresh) {
                    // A null body on refresh clears the list so the empty view shows.
                    adapter.setNewData(list)
                } else {
                    // An error status during load-more keeps the rows; the page is asked for again.
                    page.page--
                    adapter.loadMoreFail()
                }

            }

        })
    }

    class SalesListAdapter(list: ArrayList<Sale>) :
        BaseQuickAdapter<Sale, BaseViewHolder>(R.layout.item_my_sales, list) {
        override fun convert(helper: BaseViewHolder, item: Sale) {
            helper.setText(R.id.tvTitle, item.title)
            helper.setText(R.id.tvCode, item.billNum)
            // The amount is prefixed with the currency mark from Utils.getMoneyFlag.
            helper.setText(R.id.tvPrice, Utils.getMoneyFlag() + item.moneyTotal)
            // Joins addTime as received with closeTime formatted without seconds. The same string
            // is shown here and passed to SaleDetailActivity.
            val time = item.addTime + "—" + Utils.changeTimeNoSeconds(item.closeTime)
            helper.setText(R.id.tvTime, time)
            helper.itemView.setOnClickListener {
                SaleDetailActivity.show(mContext, item.id, item.title, time)
            }
        }
    }
}
