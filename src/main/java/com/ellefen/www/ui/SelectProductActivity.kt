/*
 * Lets the user pick products from a paged list, then creates a live room on the server and
 * attaches the picked products to it. The values that show() packs into the Intent are copied into
 * fields by initView and sent unchanged by createRoom. refreshData (on start and on swipe) and
 * loadMore (when the list end is reached) both call getPageListForSearch and share one page
 * counter. Each Product's isCheck flag holds its selection. Publishing gathers the checked items
 * into selectList and asks for confirmation, then createRoom runs; addLiveProduct follows only
 * when something was picked, and the camera screen opens last.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Page
import com.ellefen.www.data.Product
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.CreateLiveResponse
import com.ellefen.www.http.ProductListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectProductActivity : BaseActivity(), View.OnClickListener {

    lateinit var adapter:LiveProductAdapter

    /**
     * A value of 1 opens CameraPushLMMainActivity and any other value opens
     * CameraPushMainActivity, and only when status is "1".
     */
    var needCall = 0

    var liveImg = ""
    /**
     * Renames the JVM getter to getTitle_2 so it does not clash with Activity.getTitle(), which
     * returns a CharSequence.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    /**
     * Only "1" opens a camera screen after the room is created; any other value just closes this
     * screen.
     */
    var status = "1"
    var preHeatPoster = ""

    var poster:String = ""

    var addTime = ""

    override fun getViewLayoutId(): Int {
        return R.layout.activity_select_product
    }

    /**
     * Shared by refresh and load-more: refresh resets it, loadMore advances it before the request,
     * and a failed load-more steps it back.
     */
    var page = Page()

    /**
     * Rebuilt on every publish tap, then read by createRoom to choose its path and by
     * getSelectProductIds to build the id string.
     */
    var selectList = ArrayList<Product>()

    var assistantIds = ""

    var password = ""

    override fun initView() {
        liveImg = intent.getStringExtra("liveImg")
        preHeatPoster = intent.getStringExtra("preHeatPoster")
        title = intent.getStringExtra("title")
        status = intent.getStringExtra("status")
        poster = intent.getStringExtra("poster")
        needCall = intent.getIntExtra("needCall", 0)
        addTime = intent.getStringExtra("addTime")
        assistantIds = intent.getStringExtra("assistantIds")
        password = intent.getStringExtra("password")

        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<CheckBox>(R.id.ivSelectAll).visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = "选择商品"

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPublish).setOnClickListener(this)
        findViewById<CheckBox>(R.id.ivSelectAll).setOnClickListener(this)

        // Starts empty; the refreshData call at the end of initView fills it.
        adapter = LiveProductAdapter(ArrayList())

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            refreshData()
        }

        findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView).adapter = adapter

        // The adapter fires this when the last row of that RecyclerView comes into view and more
        // data is still expected.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            loadMore()
        }, findViewById<RecyclerView>(R.id.recycleView))

        refreshData()
    }

    /**
     * Only this path shows the loading overlay; both callbacks of getPageListForSearch stop it.
     */
    fun refreshData() {
        LatteLoader.showLoading(this)
        page.setFirstPage()
        getPageListForSearch(true)
    }

    /**
     * The counter moves before the request, so the request asks for the next page; failure paths
     * undo the step.
     */
    fun loadMore() {
        page.nextPage()
        getPageListForSearch(false)
    }

    /**
     * isRefresh chooses between replacing the adapter's rows (refresh) and appending to them
     * (load-more).
     */
    fun getPageListForSearch(isRefresh :Boolean) {
        RetrofitService.getInstance().getPageListForSearch(page.page).enqueue(object :Callback<ProductListResponse>{
            override fun onFailure(call: Call<ProductListResponse>, t: Throwable) {
                LatteLoader.stopLoading()
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                // A lost page is asked for again the next time the list end is shown.
                if (!isRefresh) {
                    page.page--
                    adapter.loadMoreFail()
                }
            }

            override fun onResponse(call: Call<ProductListResponse>, response: Response<ProductListResponse>) {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                LatteLoader.stopLoading()
                val body = response.body()
                val listDataResult = ArrayList<Product>()
                if(body != null){
                    if(body.success){
                        // Null data, null records or an empty records list all leave
                        // listDataResult empty, so a refresh then shows an empty list.
                        if (body.data != null && body.data!!.records != null && body.data!!.records!!.size > 0){
                            body.data!!.records?.let { listDataResult.addAll(it) }
                        }
                        if(isRefresh){
                            adapter.setNewData(listDataResult)
                        }else{
                            adapter.addData(listDataResult)
                        }
                        // Loading ends once the rows shown reach the server total. For example,
                        // with total 25 and pages of 10, the counts 10 and 20 call
                        // loadMoreComplete, while 25 calls loadMoreEnd. Null data also ends it.
                        if(body.data == null || adapter.data.size >= body.data!!.total){
                            adapter.loadMoreEnd()
                        }else{
                            adapter.loadMoreComplete()
                        }
                    }else{
                        // An unsuccessful reply replaces the whole list with an empty one. This
                        // also happens during load-more.
                        adapter.setNewData(listDataResult)
                        ToastUtils.showShort(body.errorMsg)
                    }
                }else if(isRefresh){
                    // Retrofit gives a null body for a non-2xx reply; on refresh the list is
                    // cleared.
                    adapter.setNewData(listDataResult)
                }else{
                    // An error status during load-more keeps the rows; the page is asked for again.
                    page.page--
                    adapter.loadMoreFail()
                }
            }
        })
    }

    /**
     * Creates the room from the fields taken from the Intent. A network failure only hides the
     * loader and shows no message.
     */
    fun createRoom() {
        LatteLoader.showLoading(this)
        RetrofitService.getInstance().createRoom(liveImg, preHeatPoster,title,status,poster,needCall, addTime, password, assistantIds).enqueue(object : Callback<CreateLiveResponse> {
            override fun onFailure(call: Call<CreateLiveResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

            override fun onResponse(call: Call<CreateLiveResponse>, response: Response<CreateLiveResponse>) {
                LatteLoader.stopLoading()
                val body = response.body()
                if (body != null) {
                    if(body.success){
                        val mRoomId = body.data!!.roomId
                        // The room id is stored in ConfigKeep before any camera screen opens.
                        ConfigKeep.roomID = mRoomId
                        // With nothing selected, the product request is skipped and this screen
                        // goes straight to the camera step.
                        if(selectList.size == 0){
                            if(status == "1") {
                                if(needCall == 1) {
                                    CameraPushLMMainActivity.show(this@SelectProductActivity, "1", mRoomId)
                                }else {
                                    CameraPushMainActivity.show(this@SelectProductActivity, "1", mRoomId)
                                }
                            }
                            finish()
                        }else{
                            addLiveProduct(mRoomId)
                        }
                    }else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }
            }
        })
    }

    /**
     * Tells the buttons apart by comparing the clicked view with each found view.
     */
    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.ivBack)) {
            finish()
        } else if (v == findViewById<CheckBox>(R.id.ivSelectAll)) {
            //选择全部商品
            if (findViewById<CheckBox>(R.id.ivSelectAll).isChecked) {
                // Only rows loaded so far are changed; pages loaded later keep the flag values
                // they arrive with.
                adapter.data?.run {
                    this.forEach {
                        it.isCheck  = true
                    }
                }

            } else {//取消选择全部商品
                adapter.data?.run {
                    this.forEach {
                        it.isCheck  = false
                    }
                }
            }
            // Redraws every row so each checkbox shows its item's new flag.
            adapter.notifyDataSetChanged()
        } else if (v == findViewById<ImageView>(R.id.ivPublish)) {
            // A fresh list on each tap keeps items from an earlier tap from piling up.
            selectList = ArrayList()
            adapter.data?.run {
                this.forEach {
                    if(it.isCheck){
                        selectList.add(it)
                    }
                }
            }
            // The room is created only when the positive button is pressed; the negative button
            // does nothing beyond closing the dialog.
            AlertDialog.Builder(this@SelectProductActivity)
                .setMessage("是否开启直播？")
                .setPositiveButton("确定") { dialog: DialogInterface?, which: Int ->
                    createRoom()
                }
                .setNegativeButton("取消") { dialog: DialogInterface?, which: Int -> }
                .show()
        }
    }

    /**
     * Builds a comma-separated id string. For example, ids 3, 7 and 9 give ",3,7,9", and dropping
     * the first character yields "3,7,9". An empty selection returns "".
     */
    fun getSelectProductIds():String{
        var ids = ""
        if(selectList.size > 0){
            selectList.forEach {
                ids += "," + it.id
            }
        }
        if (!TextUtils.isEmpty(ids)) {
            ids = ids.substring(1, ids.length)
        }
        return ids
    }

    /**
     * Runs only after createRoom has succeeded, so the room already exists whatever happens here.
     * No loader is shown, and a failure shows the throwable's text.
     */
    fun addLiveProduct(mRoomId: String) {
        RetrofitService.getInstance().addLiveProduct(mRoomId, getSelectProductIds()).enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                val body = response.body()
                if (body != null) {
                    if(body.success){
                        if(status == "1") {
                            if(needCall == 1) {
                                CameraPushLMMainActivity.show(this@SelectProductActivity, "1", mRoomId)
                            }else {
                                CameraPushMainActivity.show(this@SelectProductActivity, "1", mRoomId)
                            }
                        }
                        finish()
                    }else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }
            }

            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                ToastUtils.showShort(t.toString())
            }
        })
    }

    /**
     * Binds each Product to a row and lets the row's checkbox toggle that Product's isCheck flag.
     */
    class LiveProductAdapter(list:ArrayList<Product>):
        BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_select_live_product, list) {


        override fun convert(helper: BaseViewHolder, item: Product) {
            helper.setText(R.id.tvGoodsName,item.name)
            // The price is shown after the Utils.moneyFlag prefix.
            helper.setText(R.id.tvPrice,Utils.moneyFlag + item.price.toString())
            val cover = helper.getView<ImageView>(R.id.ivImg)
            if(!TextUtils.isEmpty(item.pictures)) {
                // pictures holds comma-separated entries and only the first is loaded. An empty
                // value skips the Glide call.
                Glide.with(mContext).load(item.pictures.split(",")[0]).into(cover)
            }

            val checkBox = helper.getView<CheckBox>(R.id.ivSelect)
            // The listener is set again on each bind so it toggles the item now bound to this row;
            // the full redraw keeps the rows in step with the flags.
            checkBox.setOnClickListener {
                item.isCheck = !item.isCheck
                notifyDataSetChanged()
            }

            // Setting isChecked in code does not fire the OnClickListener, so this only shows the
            // stored flag.
            checkBox.isChecked = item.isCheck
        }
    }

    companion object {
        /**
         * Puts each argument into the Intent under the key that initView reads back, then starts
         * the screen.
         */
        fun show(context: Context, liveImg:String, preHeatPoster:String,title:String,status:String,poster:String, needCall: Int, addTime: String, password: String, assistantIds: String) {
            val intent = Intent(context, SelectProductActivity::class.java)
            intent.putExtra("liveImg", liveImg)
            intent.putExtra("preHeatPoster", preHeatPoster)
            intent.putExtra("title", title)
            intent.putExtra("status", status)
            intent.putExtra("poster", poster)
            intent.putExtra("needCall", needCall)
            intent.putExtra("addTime", addTime)
            intent.putExtra("password", password)
            intent.putExtra("assistantIds", assistantIds)
            context.startActivity(intent)
        }
    }
}
