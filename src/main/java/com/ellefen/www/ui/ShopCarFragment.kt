/*
 * Shows the shopping cart screen: a list of cart items with selection and quantity controls, a
 * bottom bar with the total and a pay or remove button, and a two-column grid of recommended
 * products. initView wires the adapters and listeners and loads the recommendations, while
 * onResume and pull-to-refresh reload the cart. Selection and quantity changes write straight into
 * the ShopCar objects held in carAdapter.data, and getTotal rebuilds the total and both select-all
 * boxes from them. Edit mode exists only as the tvEdit label text, which onClick reads to choose
 * between checkout and deletion. Cart callbacks return early once the fragment view is gone.
 */
package com.ellefen.www.ui

import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Product
import com.ellefen.www.data.ShopCar
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.ProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.ShoppingCarResponse
import com.ellefen.www.ui.adapter.CarProductListAdapter
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.view.PriceTextView

import java.text.DecimalFormat
import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 购物车
 */
class ShopCarFragment : BaseFragment(), View.OnClickListener {
    //推荐商品
    lateinit var recomAdapter: ProductListAdapter
    //购物车商品
    lateinit var carAdapter: CarProductListAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_shop_car
    }

    override fun initView() {

        // Pull-to-refresh reloads both the cart and the recommendations, but only the cart
        // callback stops the spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            shoppingCart()
            getPageListForSearch()
        }

        carAdapter = CarProductListAdapter(ArrayList())
        carAdapter.mOnCallback = object : CarProductListAdapter.OnCallback {
            // Recomputes the total and the select-all state from every item after a selection
            // change on one row.
            override fun onClickSel(view: View, position: Int, item: ShopCar) {
                getTotal()
            }

            override fun onClickReduce(view: View, position: Int, item: ShopCar) {
                // Quantity never goes below 1: a count of 2 sends a request for 1, while a count
                // of 1 only shows a toast.
                if (item.count <= 1) {
                    ToastUtils.showShort("商品数量最低为1哦~")
                } else {
                    // The new count is only sent here; the item is changed after a successful
                    // response in updateCount.
                    updateCount(item.id, item.count - 1, item)
                }
            }

            override fun onClickAdd(view: View, position: Int, item: ShopCar) {
                updateCount(item.id, item.count + 1, item)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.carView).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.carView).adapter = carAdapter

        recomAdapter = ProductListAdapter(ArrayList())
        requireView().findViewById<RecyclerView>(R.id.recommedView).layoutManager = GridLayoutManager(mContext, 2)
        requireView().findViewById<RecyclerView>(R.id.recommedView).adapter = recomAdapter

        // Recommendations load here; the cart list itself comes from onResume and pull-to-refresh.
        getPageListForSearch()

        // Both select-all boxes share this handler and are kept in the same state by setAllSelect
        // and getTotal.
        requireView().findViewById<CheckBox>(R.id.cb_shopAll).setOnClickListener(this)
        requireView().findViewById<CheckBox>(R.id.checkAll).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPay).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvEdit).setOnClickListener(this)
    }

    override fun getDataFromServer() {
    }

    override fun onResume() {
        super.onResume()
        shoppingCart()
    }

    override fun onClick(v: View) {
        // A CheckBox has already toggled when onClick runs, so isChecked is the new state the user
        // picked.
        if (v == requireView().findViewById<CheckBox>(R.id.cb_shopAll)) {
            if (requireView().findViewById<CheckBox>(R.id.cb_shopAll).isChecked) {
                setAllSelect(true)
            } else {
                setAllSelect(false)
            }
        } else if (v == requireView().findViewById<CheckBox>(R.id.checkAll)) {
            if (requireView().findViewById<CheckBox>(R.id.checkAll).isChecked) {
                setAllSelect(true)
            } else {
                setAllSelect(false)
            }
        } else if (v == requireView().findViewById<TextView>(R.id.tvEdit)) {
            // The label doubles as the mode flag: "编辑" means checkout mode, any other text means
            // the delete mode set by clickEdit.
            if (requireView().findViewById<TextView>(R.id.tvEdit).text == "编辑") {
                clickEdit()
            } else {
                clickOk()
            }
        } else if (v == requireView().findViewById<TextView>(R.id.tvPay)) {
            // Only rows whose isSelect flag is set take part in checkout or removal.
            var list = ArrayList<ShopCar>()
            for (item in carAdapter.data) {
                if (item.isSelect) {
                    list.add(item)
                }
            }
            if (list.size == 0) {
                ToastUtils.showShort("未选择商品")
                return
            }
            val text = requireView().findViewById<TextView>(R.id.tvEdit).text
            //重新拼接 id 集合用于下单
            var ids = ""
            // Each id gets a leading comma, so ids "a" and "b" build ",a,b".
            for (i in list) {
                ids += "," + i.id
            }
            // Dropping the first character turns ",a,b" into "a,b"; an empty string stays empty.
            ids = if (!TextUtils.isEmpty(ids)) ids.substring(1, ids.length) else ids

            println("ids==$ids")
            // Checkout mode opens the order page with the ids appended to its URL; delete mode
            // asks for confirmation before deleting.
            if (text == "编辑") {
                //去结算
                WebProducActivity.show(mContext, ids, Config.BASE_HTML_URL_PRODUCTCOMMIT + ids)
            } else {
                //移除购物车
                AlertDialog.Builder(mContext).setCancelable(false)
                    .setMessage("确定删除选中商品？")
                    .setPositiveButton("确定") { di, i ->
                        shoppingdelete(ids)
                    }
                    .setNegativeButton("取消") { di, i ->
                    }
                    .show()
            }
        }
    }

    /**
     * Enters delete mode: hides the total and its label and turns the pay button into a remove
     * button; clickOk reverses each change.
     */
    fun clickEdit() {
        requireView().findViewById<TextView>(R.id.tv1).visibility = View.GONE
        requireView().findViewById<PriceTextView>(R.id.tvTotal).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvPay).text = "移出购物车"
        requireView().findViewById<TextView>(R.id.tvEdit).text = "完成"
    }

    fun clickOk() {
        requireView().findViewById<TextView>(R.id.tv1).visibility = View.VISIBLE
        requireView().findViewById<PriceTextView>(R.id.tvTotal).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvPay).text = "去结算"
        requireView().findViewById<TextView>(R.id.tvEdit).text = "编辑"
    }

    /**
     * Applies one state to every item and both boxes, then getTotal recomputes the total and
     * redraws the rows.
     */
    fun setAllSelect(isAll: Boolean) {
        for (item in carAdapter.data) {
            item.isSelect = isAll
        }
        requireView().findViewById<CheckBox>(R.id.checkAll).isChecked = isAll
        requireView().findViewById<CheckBox>(R.id.cb_shopAll).isChecked = isAll
        getTotal()
        carAdapter.notifyDataSetChanged()
    }

    /**
     * 统计合计
     */
    fun getTotal() {
        // Sums buyPrice times count over the selected items, e.g. 12.50 × 2 plus 3 × 1 gives 28.0;
        // buyPrice is a string, so it is parsed on each pass.
        var total = 0.0
        // Stays true only if every item is selected; with an empty cart it stays true, so both
        // boxes end up checked.
        var isAll = true
        for (item in carAdapter.data) {
            if (item.isSelect) {
                total += item.buyPrice.toDouble() * item.count
            } else {
                isAll = false
            }
        }
        requireView().findViewById<CheckBox>(R.id.cb_shopAll).isChecked = isAll
        requireView().findViewById<CheckBox>(R.id.checkAll).isChecked = isAll
        // "#.00" has no required integer digit, so 28.0 prints as "28.00" but 0.0 prints as ".00",
        // unlike the "0.00" set in shoppingCart.
        var format = DecimalFormat("#.00")
        requireView().findViewById<PriceTextView>(R.id.tvTotal).setPrice(format.format(total))
        carAdapter.notifyDataSetChanged()
    }

    /**
     * 更新购物车商品数量
     * 成功后重新统计合计
     */
    fun updateCount(shoppingcartId: String, count: Int, item: ShopCar) {
        // Runs asynchronously; a failed request is ignored and leaves the item unchanged.
        RetrofitService.getInstance().updateCount(shoppingcartId, count)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {}
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    // Stops if the fragment view was destroyed before the reply, since getTotal
                    // calls requireView.
                    if (view == null) return
                    val body = response.body() ?: return
                    if (body.success) {
                        item.count = count
                        // The price is replaced with the server's data value, so the total uses
                        // what the server returned for the new count.
                        item.buyPrice = body.data.toString()
                        carAdapter.notifyDataSetChanged()
                        getTotal()
                    } else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }
            })

    }

    //获取购物车列表
    fun shoppingCart() {
        // Clears the total and both select-all boxes before the request, because the list is
        // replaced when the reply arrives.
        requireView().findViewById<PriceTextView>(R.id.tvTotal).setPrice("0.00")
        requireView().findViewById<CheckBox>(R.id.cb_shopAll).isChecked = false
        requireView().findViewById<CheckBox>(R.id.checkAll).isChecked = false
        RetrofitService.getInstance().shoppingCart()
            .enqueue(object : Callback<ShoppingCarResponse> {
                // On failure only the spinner stops; the current list stays on screen.
                override fun onFailure(call: Call<ShoppingCarResponse>, t: Throwable) {
                    if (view == null) return
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                }

                override fun onResponse(
                    call: Call<ShoppingCarResponse>,
                    response: Response<ShoppingCarResponse>
                ) {
                    if (view == null) return
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false
                    val body = response.body()
                    // The list is replaced only when the reply carries one; otherwise the previous
                    // items stay.
                    if (body?.data?.list != null) {
                        carAdapter.setNewData(body.data!!.list)
                    }
                }
            })
    }

    //获取推荐商品列表
    fun getPageListForSearch() {
        // Unlike the cart calls, these callbacks touch only the adapter, so they do not check the
        // view.
        RetrofitService.getInstance().getPageListForSearch()
            .enqueue(object : Callback<ProductListResponse> {
                override fun onFailure(call: Call<ProductListResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<ProductListResponse>,
                    response: Response<ProductListResponse>
                ) {
                    // A missing body, as with an unsuccessful HTTP status, leaves the grid as it
                    // is.
                    val body = response.body() ?: return
                    if (body.data?.records != null) {
                        recomAdapter.setNewData(body.data!!.records)
                    }
                }
            })
    }

    /**
     * Grid adapter for recommended products; tapping a cell opens that product's web page.
     */
    class ProductListAdapter(list: ArrayList<Product>) :
        BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_product_list_grid, list) {
        override fun convert(helper: BaseViewHolder, item: Product) {
            //加载商品展示图（取集合中第一张）
            if (!TextUtils.isEmpty(item.pictures)) {
                // pictures holds comma-separated URLs; for "a.jpg,b.jpg" only "a.jpg" is loaded.
                Glide.with(mContext).load(item.pictures.split(",")[0])
                    .into(helper.getView<ImageView>(R.id.ivImg))
            }
            helper.setText(R.id.tvName, item.name)
            helper.getView<PriceTextView>(R.id.tvPrice).setPrice(item.price)
            // The product id is passed along and also appended to the product page URL.
            helper.itemView.setOnClickListener {
                WebProducActivity.show(
                    mContext,
                    item.id,
                    Config.BASE_HTML_URL_PRODUCT + item.id
                )
            }
        }
    }


    //删除购物车商品
    fun shoppingdelete(ids: String) {
        // ids is the comma-joined list built in onClick, e.g. "a,b".
        RetrofitService.getInstance().shoppingdelete(ids)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    if (view == null) return
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            // After a successful delete the cart is reloaded from the server
                            // instead of being trimmed locally, and an event is posted so other
                            // listeners can react.
                            shoppingCart()
                            //购物车商品增减
                            EventBusUtil.postEvent(MessageEvent(MessageEvent.SHOPCAR_DELETE))
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }
            })
    }
}
