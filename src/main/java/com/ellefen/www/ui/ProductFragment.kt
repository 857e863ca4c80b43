/*
 * Shows a searchable product list that can be sorted, filtered and paged, with pop-ups for
 * category and price range, and share buttons for single products and for the store. initView
 * wires the listeners and starts two requests at once: getTree for the category list and
 * refreshData for the first page. Every filter change writes one of the shared filter fields and
 * then calls refreshData, which resets the page and sends all filters again. These changes come
 * from a search key, a sort label, a category pick, a price confirm or an event bus message.
 * loadMore moves the page forward, and the response callback decides whether to replace or append
 * rows and when paging stops.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.sharesdk.onekeyshare.OnekeyShare

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.HomeCate
import com.ellefen.www.data.Page
import com.ellefen.www.data.Product
import com.ellefen.www.http.HomeCateResponse
import com.ellefen.www.http.ProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.ellefen.www.view.PriceTextView
import com.ellefen.www.view.SupportPopupWindow

import kotlinx.android.synthetic.main.fragment_product_all.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *商品Fragment
 */
class ProductFragment : BaseFragment(), View.OnClickListener {
    /**
     * Assigned in initView; the load-more and response code reach it, so it must not be used
     * before initView runs.
     */
    lateinit var adapter: ProductListAdapter
    /**
     * Rebuilt on every showCatePop. selectPriceWindow is built once and reused, so the prices
     * typed into it survive between openings.
     */
    var selectCateWindow: SupportPopupWindow? = null
    var selectPriceWindow: SupportPopupWindow? = null
    /**
     * Resolved once in initView; setTextViewColor uses them, so they stay 0 until then.
     */
    var colorRed = 0
    var colorBlack = 0
    /**
     * Empty means the default order. Each sort label toggles between an even code shown with a
     * down arrow and the odd code below it shown with an up arrow: "2"/"1" for price, "4"/"3" for
     * sales and "6"/"5" for new.
     */
    var sortType = ""
    /**
     * These four filters are sent as raw strings on every page request; an unset filter is sent as
     * an empty string.
     */
    var keyword = ""
    var categoryId: String = ""
    var minPrice: String = ""
    var maxPrice: String = ""
    var cateList = ArrayList<HomeCate>()
    /**
     * Shared paging cursor: refreshData resets it, loadMore advances it, and a failed load-more
     * steps it back.
     */
    var page = Page()
    override fun initView() {
        // Registered here and unregistered in onDestroy, so MORE_PRODUCT events can change the
        // category for the fragment's whole lifetime.
        EventBusUtil.register(this)
        etSearch
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyword is read only on an unspecified or search action; typing alone
                    // does not filter, and an empty box clears the keyword.
                    keyword = etSearch.editableText.toString()
                    refreshData()
                }
                // Returning false leaves the action unconsumed, so the system's default editor
                // handling still runs.
                false
            }
        colorRed = ContextCompat.getColor(mContext, R.color.red)
        colorBlack = ContextCompat.getColor(mContext, R.color.black)
        ivCate.setOnClickListener(this)
        ivList.setOnClickListener(this)
        tvZonghe.setOnClickListener(this)
        tvSale.setOnClickListener(this)
        tvNew.setOnClickListener(this)
        tvPrice.setOnClickListener(this)
        ivShare.setOnClickListener(this)
        // A pull-to-refresh reloads page one and keeps all current filters and sort.
        swipeRefresh.setOnRefreshListener {
            refreshData()
        }
        productView.layoutManager = LinearLayoutManager(mContext)
        Utils.showDividerLine(mContext, productView)
        adapter = ProductListAdapter(arrayListOf())
        // Tied to productView so the adapter can ask for the next page when the list is scrolled
        // to its end.
        adapter.setOnLoadMoreListener({ loadMore() }, productView)
        adapter.setEmptyView(R.layout.include_empty_view)
        productView.adapter = adapter
        // getTree and refreshData run in parallel. Until the tree response arrives, cateList is
        // empty and the category pop-up shows no rows.
        getTree()
        refreshData()
    }

    /**
     * 订阅方法，当接收到事件的时候，会调用该方法
     * MainThread代表这个方法只可以在主线程执行
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.type)
        // Only MORE_PRODUCT events that carry a non-empty message act here. They replace the
        // category and keep the keyword, sort and price filters.
        if (event.type == MessageEvent.MORE_PRODUCT) {
            val cateId = event.message
            if (!TextUtils.isEmpty(cateId)) {
                categoryId = cateId
                refreshData()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * Used by onClick to mark exactly one sort label red and the other three black.
     */
    fun setTextViewColor(textView: TextView, isSelect: Boolean) {
        if (isSelect) {
            textView.setTextColor(colorRed)
        } else if (!isSelect) {
            textView.setTextColor(colorBlack)
        }
    }

    fun refreshData() {
        // The loader shown here is stopped in both callbacks of getPageListForSearch. loadMore
        // shows none, because the list's own footer indicates loading.
        LatteLoader.showLoading(mContext)
        page.setFirstPage()
        getPageListForSearch(true)
    }

    fun loadMore() {
        // The page is advanced before the request, so the request asks for the new page.
        page.nextPage()
        getPageListForSearch(false)
    }

    /**
     * isRefresh decides whether the returned rows replace the list (page one) or are appended
     * (load-more).
     */
    fun getPageListForSearch(isRefresh: Boolean) {
        RetrofitService.getInstance()
            .getPageListForSearch(sortType, keyword, categoryId, minPrice, maxPrice, page.page)
            .enqueue(object : Callback<ProductListResponse> {
                // On failure the refresh and loading indicators stop and rows already shown stay;
                // a failed load-more steps the page back and is asked for again.
                override fun onFailure(call: Call<ProductListResponse>, t: Throwable) {
                    swipeRefresh?.isRefreshing = false
                    LatteLoader.stopLoading()
                    if (!isRefresh) {
                        page.page--
                        adapter.loadMoreFail()
                    }
                }

                override fun onResponse(
                    call: Call<ProductListResponse>, response: Response<ProductListResponse>
                ) {
                    swipeRefresh?.isRefreshing = false
                    LatteLoader.stopLoading()
                    // With a null body, which Retrofit returns for non-2xx responses, the list is
                    // emptied and the empty view appears.
                    response.body()?.let { res ->
                        val data = ArrayList<Product>()
                        if (res.success) {
                            // Rows are copied only when records is non-null and non-empty;
                            // otherwise data stays an empty list.
                            res.data?.apply {
                                if (records != null) {
                                    if (records!!.size > 0) {
                                        records?.let { data.addAll(it) }
                                    }
                                }
                            }
                            if (isRefresh) {
                                adapter.setNewData(data)
                            } else {
                                adapter.addData(data)
                            }
                            // Paging ends when data is null or the adapter holds at least total
                            // rows. For example, with total 25 and pages of 10, 10 and 5 rows, the
                            // counts 10 and 20 keep load-more open, and 25 ends it.
                            if (res.data == null || adapter.data.size >= res.data!!.total) {
                                adapter.loadMoreEnd()
                            } else {
                                adapter.loadMoreComplete()
                            }
                        } else {
                            // An unsuccessful response clears the list whether it was a refresh or
                            // a load-more, and then shows the server's message.
                            adapter.setNewData(data)
                            ToastUtils.showShort(res.errorMsg)
                        }

                    } ?: let {
                        adapter.setNewData(ArrayList())
                    }
                }

            })
    }

    /**
     * Binds one product row: the image, name, sales count, price, optional member price, a share
     * button and a tap that opens the product page.
     */
    class ProductListAdapter(list: ArrayList<Product>) :
        BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_product_list, list) {
        override fun convert(helper: BaseViewHolder, item: Product) {
            // pictures holds comma-separated URLs and only the first is shown; for example
            // "a.jpg,b.jpg" loads "a.jpg". An empty value leaves the image view untouched.
            if (!TextUtils.isEmpty(item.pictures)) {
                Glide.with(mContext)
                    .load(item.pictures.split(",")[0])
                    .into(helper.getView<ImageView>(R.id.ivImg))

            }
            helper.getView<ImageView>(R.id.ivShare)
                .setOnClickListener {
                    // Sharing needs a stored token. Without one, the tap opens LoginActivity
                    // instead of the share dialog.
                    if (TextUtils.isEmpty(ConfigKeep.token)) {
                        mContext.startActivity(Intent(mContext, LoginActivity::class.java))
                    } else {
                        // The shared link carries the product id and the current user's id as
                        // recommenderId.
                        val shareUrl =
                            Config.BASE_HTML_URL + "/#/pages/product_detail/product_detail?type=0&" +
                                    "id=${item.id}&recommenderId=" + ConfigKeep.userID
                        val oks = OnekeyShare()
                        println("shareUrl==" + shareUrl)
                        oks.setImageData(
                            BitmapFactory.decodeResource(
                                mContext.resources,
                                R.mipmap.ic_launcher
                            )
                        )
                        oks.setTitle(item.name)
                        oks.setText(item.name)
                        // The share image is the product's first picture, or a fixed fallback URL
                        // when it has none.
                        if (!TextUtils.isEmpty(item.pictures)) {
                            oks.setImageUrl(item.pictures.split(",")[0])
                        } else {
                            oks.setImageUrl("https://images.example/app-api/9.png")
                        }
                        oks.setUrl(shareUrl)
                        oks.setDisappearShareToast(true)
                        oks.show(mContext)
                    }

                }
            helper.setText(R.id.tvName, item.name)
            helper.setText(R.id.tvNum, "销量" + item.saleCount + "件")
            helper.getView<PriceTextView>(R.id.tvPrice).setPrice(item.price)

            //无会员价格时隐藏会员价格栏
            if (TextUtils.isEmpty(item.marketPrice)) {
                helper.getView<TextView>(R.id.vippricetitle).visibility = View.GONE
                helper.getView<TextView>(R.id.vipprice).visibility = View.GONE
            } else {
                helper.setText(
                    R.id.vipprice,
                    Utils.getMoneyFlag() + item.marketPrice
                )
                helper.getView<TextView>(R.id.vippricetitle).visibility = View.VISIBLE
                helper.getView<TextView>(R.id.vipprice).visibility = View.VISIBLE
            }
            // Opens the product page in WebProducActivity, passing the id together with the
            // product URL built from it.
            helper.itemView.setOnClickListener {
                WebProducActivity.show(
                    mContext,
                    item.id,
                    Config.BASE_HTML_URL_PRODUCT + item.id
                )
            }
        }
    }

    /**
     * Loads the category tree that feeds showCatePop. It is called once, from initView.
     */
    fun getTree() {
        RetrofitService.getInstance()
            .getTree().enqueue(object : Callback<HomeCateResponse> {
                override fun onResponse(
                    call: Call<HomeCateResponse>,
                    response: Response<HomeCateResponse>
                ) {
                    val res = response.body()
                    res?.run {
                        data?.apply {
                            // Inserts a synthetic first entry with an empty parentid before the
                            // list is stored. Its id is not set here, so picking it sets
                            // categoryId to HomeCate's default id.
                            val bean = HomeCate()
                            bean.name = "全部商品"
                            bean.parentid = ""
                            add(0, bean)
                        }
                        // cateList is replaced only when a body with data arrives; on failure, a
                        // null body or null data the previous list stays.
                        cateList = data ?: return
                    }
                }

                // Failures are ignored, and the category pop-up keeps whatever cateList it had.
                override fun onFailure(call: Call<HomeCateResponse>, t: Throwable) {
                }
            })
    }

    override fun onClick(v: View) {
        // Matches the clicked view by reference against the views this fragment registered in
        // initView.
        when (v) {
            ivCate -> {
                showCatePop()
            }
            ivList -> {
                showPricePop()
            }
            tvZonghe -> {
                // The combined sort clears sortType and hides all three arrows, so the next tap on
                // another label starts from its even code.
                sortType = ""
                setTextViewColor(tvZonghe, true)
                setTextViewColor(tvSale, false)
                setTextViewColor(tvNew, false)
                setTextViewColor(tvPrice, false)
                ivsale.visibility = View.INVISIBLE
                ivNew.visibility = View.INVISIBLE
                ivPrice.visibility = View.INVISIBLE
                refreshData()
            }
            tvSale -> {
                setTextViewColor(tvZonghe, false)
                setTextViewColor(tvSale, true)
                setTextViewColor(tvNew, false)
                setTextViewColor(tvPrice, false)
                ivsale.visibility = View.VISIBLE
                ivNew.visibility = View.INVISIBLE
                ivPrice.visibility = View.INVISIBLE
                // Example: the first tap sets "4" with a down arrow, a second tap sets "3" with an
                // up arrow, and a third returns to "4". Coming from another label always starts at
                // "4".
                if (sortType == "4") {
                    sortType = "3"
                    ivsale.setImageResource(R.drawable.iv_red_up_arrow)

                } else {
                    sortType = "4"
                    ivsale.setImageResource(R.drawable.iv_red_down_arrow)
                }
                refreshData()
            }
            tvNew -> {
                setTextViewColor(tvZonghe, false)
                setTextViewColor(tvSale, false)
                setTextViewColor(tvNew, true)
                setTextViewColor(tvPrice, false)
                ivsale.visibility = View.INVISIBLE
                ivNew.visibility = View.VISIBLE
                ivPrice.visibility = View.INVISIBLE
                // Toggles the same way as sales, with "6" shown with a down arrow and "5" with an
                // up arrow.
                if (sortType == "6") {
                    sortType = "5"
                    ivNew.setImageResource(R.drawable.iv_red_up_arrow)
                } else {
                    sortType = "6"
                    ivNew.setImageResource(R.drawable.iv_red_down_arrow)
                }
                refreshData()
            }
            tvPrice -> {
                setTextViewColor(tvZonghe, false)
                setTextViewColor(tvSale, false)
                setTextViewColor(tvNew, false)
                setTextViewColor(tvPrice, true)
                ivsale.visibility = View.INVISIBLE
                ivNew.visibility = View.INVISIBLE
                ivPrice.visibility = View.VISIBLE
                // Toggles the same way, with "2" shown with a down arrow and "1" with an up arrow.
                if (sortType == "2") {
                    sortType = "1"
                    ivPrice.setImageResource(R.drawable.iv_red_up_arrow)
                } else {
                    sortType = "2"
                    ivPrice.setImageResource(R.drawable.iv_red_down_arrow)
                }
                refreshData()
            }
            ivShare -> {
                // The store-wide share also requires login and adds the user's id as recommenderId
                // to a fixed store link.
                if (TextUtils.isEmpty(ConfigKeep.token)) {
                    startActivity(Intent(mContext, LoginActivity::class.java))
                } else {
                    val shareUrl =
                        "http://m.shop.example/#/pages/product/product?type=-1&recommenderId=" + ConfigKeep.userID
                    val oks = OnekeyShare()
                    oks.setImageData(
                        BitmapFactory.decodeResource(
                            mContext.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    oks.setTitle("示例商店")
                    oks.setText("示例商店")
                    oks.setImageUrl("https://images.example/app-api/9.png")
                    oks.setUrl(shareUrl)
                    oks.setDisappearShareToast(true)
                    oks.show(context)
                }
            }
        }
    }

    /**
     * The window is built on the first call only; later calls re-show the same window, so its
     * fields keep their text. minPrice and maxPrice change only through Sure or Reset.
     */
    fun showPricePop() {
        if (selectPriceWindow == null) {
            val contentView = LayoutInflater.from(context).inflate(
                R.layout.popwindow_select_price, null
            )
            val etMax = contentView.findViewById<EditText>(R.id.et_max)
            val etMin = contentView.findViewById<EditText>(R.id.et_min)
            val tvSure = contentView.findViewById<TextView>(R.id.tvSure)
            val tvReset = contentView.findViewById<TextView>(R.id.tvReset)
            val topBlank = contentView.findViewById<View>(R.id.consBlank)
            tvSure.setOnClickListener {
                // The typed text is taken as is, with no numeric check here; an empty field clears
                // that bound.
                minPrice = etMin.editableText.toString()
                maxPrice = etMax.editableText.toString()
                selectPriceWindow!!.dismiss()
                refreshData()
            }
            // Reset clears both fields and bounds and reloads at once, but leaves the window open.
            tvReset.setOnClickListener {
                etMax.setText("")
                etMin.setText("")
                minPrice = ""
                maxPrice = ""
                refreshData()
            }
            topBlank.setOnClickListener {
                selectPriceWindow!!.dismiss()
            }
            selectPriceWindow = SupportPopupWindow(
                contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            selectPriceWindow!!.setContentView(contentView)
            // A background together with isOutsideTouchable lets touches outside the content close
            // the window.
            selectPriceWindow!!.setBackgroundDrawable(BitmapDrawable())
            selectPriceWindow!!.isFocusable = true
            selectPriceWindow!!.isOutsideTouchable = true
            selectPriceWindow!!.animationStyle = R.style.popwindow_animation1
            // The window is anchored just below top_line with no offset; consBlank fills the
            // remaining area and dismisses it when tapped.
            selectPriceWindow!!.showAsDropDown(top_line, 0, 0)
            selectPriceWindow!!.update()
        } else {
            selectPriceWindow!!.showAsDropDown(top_line, 0, 0)
            selectPriceWindow!!.isFocusable = true
        }
    }

    /**
     * Unlike the price window, this builds a new view and window on every call from the current
     * cateList.
     */
    fun showCatePop() {
        val contentView = LayoutInflater.from(context).inflate(
            R.layout.popwindow_select_category, null
        )
        val topBlank = contentView.findViewById<View>(R.id.consBlank)
        val cateView = contentView.findViewById<RecyclerView>(R.id.cateView)
        cateView.layoutManager = LinearLayoutManager(context)
        val cateAdapter = ProductCateAdapter(ArrayList())
        cateView.adapter = cateAdapter
        cateAdapter.setNewData(cateList)
        // Highlights the entry whose id equals categoryId. If none matches, selectPositon stays -1
        // and no row is red.
        cateList.forEach {
            if (categoryId == it.id) {
                cateAdapter.selectPositon = cateList.indexOf(it)
                cateAdapter.notifyDataSetChanged()
            }
        }

        // A pick updates the highlight and categoryId, reloads the list from page one, then closes
        // the window.
        cateAdapter.onItemClickListener =
            BaseQuickAdapter.OnItemClickListener { _, _, position ->
                cateAdapter.selectPositon = position
                cateAdapter.notifyDataSetChanged()
                categoryId = cateAdapter.data[position].id
                refreshData()
                selectCateWindow!!.dismiss()
            }
        topBlank.setOnClickListener {
            selectCateWindow!!.dismiss()
        }
        selectCateWindow = SupportPopupWindow(
            contentView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        selectCateWindow!!.setContentView(contentView)
        selectCateWindow!!.setBackgroundDrawable(BitmapDrawable())
        selectCateWindow!!.isOutsideTouchable = true
        selectCateWindow!!.animationStyle = R.style.popwindow_animation2
        selectCateWindow!!.showAsDropDown(top_line, 0, 0)
        selectCateWindow!!.update()
    }

    /**
     * Category rows in the pop-up; the row at selectPositon is red and all others black.
     */
    class ProductCateAdapter(list: ArrayList<HomeCate>) :
        BaseQuickAdapter<HomeCate, BaseViewHolder>(R.layout.item_product_cate_list, list) {
        /**
         * -1 marks no selection. Otherwise it is a row index set by showCatePop.
         */
        var selectPositon = -1
        override fun convert(helper: BaseViewHolder, item: HomeCate) {
            val tvCateName = helper.getView<TextView>(R.id.tvCateName)
            tvCateName.text = item.name
            // adapterPosition matches the data index because no header is added to this adapter.
            if (helper.adapterPosition == selectPositon) {
                tvCateName.setTextColor(ContextCompat.getColor(mContext, R.color.red))
            } else {
                tvCateName.setTextColor(ContextCompat.getColor(mContext, R.color.black))
            }

        }
    }

    /**
     * Left empty because loading starts from initView through getTree and refreshData.
     */
    override fun getDataFromServer() {

    }

    /**
     * The layout whose views initView reaches through the synthetic import.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_product_all
    }
}
