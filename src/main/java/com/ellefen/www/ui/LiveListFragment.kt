/*
 * Shows a two-column grid of live rooms loaded from the server, and lets users flagged by
 * ConfigKeep.isAnthor open the publish screen once runtime permissions are granted. initView
 * builds the adapter and listeners. roomList then fills that adapter on every resume and on every
 * pull-to-refresh, so initView must have run before roomList is called. Tapping a room may first
 * ask for its password in a dialog. It then records the room id in ConfigKeep and opens one of two
 * player activities, chosen by the room's needCall flag.
 */
package com.ellefen.www.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Live
import com.ellefen.www.http.LiveRoomListResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseFragment
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.view.CustomDialog
import kotlinx.android.synthetic.main.fragment_live_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveListFragment : BaseFragment()
{
    /**
     * Request code sent with the runtime permission request made in checkPublishPermission.
     */
    private val REQUEST_CODE = 100
    companion object{
        fun newInstance(position:Int):LiveListFragment{
            return LiveListFragment()
        }
    }

    /**
     * Created once in initView; roomList swaps its whole data set on each successful response.
     */
    lateinit var adapter:LiveListAdapter

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a change to ConfigKeep.isAnthor since the screen was last
        // shown updates the add button's visibility.
        if (ConfigKeep.isAnthor){
            getView()!!.findViewById<ImageView>(R.id.ivAdd).visibility=View.VISIBLE
        }else{
            getView()!!.findViewById<ImageView>(R.id.ivAdd).visibility=View.GONE
        }
        // Reloading here also refreshes the list when the user returns from a player or publish
        // screen.
        roomList()
    }

    override fun getDataFromServer() {

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_live_list
    }

    override fun initView() {
        // Starts empty, so the empty-view layout shows until the first response arrives.
        adapter = LiveListAdapter(ArrayList())
        recycleView.layoutManager =GridLayoutManager(context,2)
        adapter.bindToRecyclerView(recycleView)
        adapter.setEmptyView(R.layout.include_empty_view)
        recycleView.adapter = adapter
        // The refresh spinner is cleared in both roomList callbacks, whether the request succeeds
        // or fails.
        swipeRefresh.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                    roomList()
            }
        })
        getView()!!.findViewById<ImageView>(R.id.ivAdd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Returns false whenever it had to request permissions, so the user has to tap
                // again after granting them.
                if (checkPublishPermission()){
                    PublishLiveActivity.show(mContext!!)
                }
            }
        })
    }

    /**
     * A nested, not inner, class, so it uses the base adapter's own mContext rather than the
     * fragment's.
     */
    class LiveListAdapter(list: ArrayList<Live>) :
        BaseQuickAdapter<Live,BaseViewHolder>(R.layout.item_live_list,list) {
        override fun convert(helper: BaseViewHolder, item: Live) {
            Glide.with(mContext!!).load(item.liveImg).apply(Config.options).into(helper.getView<ImageView>(R.id.ivImg))
            Glide.with(mContext!!).load(item.headUrl).apply(Config.optionHeadUrl).into(helper.getView<ImageView>(R.id.ivLogo))
            helper.setText(R.id.tvTitle,item.title)
            val ivAssistant = helper.getView<ImageView>(R.id.ivAssistant)
            val ivPsd = helper.getView<ImageView>(R.id.ivPsd)
            // Any non-empty password marks the room as locked; a null or empty one hides the icon.
            if (!TextUtils.isEmpty(item.password))ivPsd.visibility= View.VISIBLE
            else ivPsd.visibility= View.GONE
            if (item.assistant ==1){
                ivAssistant.visibility = View.VISIBLE
            }else ivAssistant.visibility = View.GONE
            val tvStatus = helper.getView<TextView>(R.id.tvStatus)
            // Default drawable, kept only by the else branch below.
            var drawable = ContextCompat.getDrawable(mContext!!,R.drawable.iv_live_list_huifang)
            // For example, status -1 shows the yellow label with addTime, 1 shows the green label
            // with no time, and any other value, such as 0, leaves a blank white label with the
            // default drawable.
            when(item.status){
                -1->{
                    tvStatus.text ="即将直播"
                    helper.setText(R.id.tvTime,item.addTime)
                    tvStatus.setTextColor(ContextCompat.getColor(mContext!!,R.color.live_listyellow))
                    drawable = ContextCompat.getDrawable(mContext!!,R.drawable.iv_live_willstart)
                }
                1->{
                    tvStatus.text ="直播中"
                    // The time is cleared explicitly because rows are recycled; otherwise a reused
                    // row could keep the previous item's time.
                    helper.setText(R.id.tvTime,"")
                    tvStatus.setTextColor(ContextCompat.getColor(mContext!!,R.color.green))
                    drawable = ContextCompat.getDrawable(mContext!!,R.drawable.iv_live_item_living)
                }
                else->{
                    tvStatus.text =""
                    helper.setText(R.id.tvTime,"")
                    tvStatus.setTextColor(ContextCompat.getColor(mContext!!,R.color.white))
                }
            }
            tvStatus.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)
            // A new listener is set on each bind, so the click always acts on the item currently
            // shown in the row.
            helper.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The typed text must equal item.password exactly. A mismatch shows a toast
                    // and leaves the dialog open for another try.
                    if (!TextUtils.isEmpty(item.password)){
                        val dialog = CustomDialog(mContext!!,R.layout.dialog_live_password)
                        // Outside touches are ignored, so only the close icon or a correct
                        // password dismisses the dialog.
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.show()
                        val btnCommit = dialog.findViewById<Button>(R.id.btnCommit)
                        val etPsd = dialog.findViewById<TextView>(R.id.etPsd)
                        btnCommit.setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View) {
                                if (etPsd.editableText.toString() == item.password){
                                    dialog.dismiss()
                                    intentNext(item)
                                }else{
                                    ToastUtils.showShort("输入密码不正确")
                                }
                            }
                        })
                        dialog.findViewById<ImageView>(R.id.tvClose).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View) {
                                dialog.dismiss()
                            }
                        })

                    }else intentNext(item)
                }
            })
        }

        fun intentNext(item: Live) {
            // The chosen room id is stored in shared ConfigKeep state before either activity
            // starts.
            ConfigKeep.roomID =item.id
            // needCall equal to 1 selects the LM player; every other value opens the plain player,
            // and both receive assistant as a boolean.
            if (item.needCall ==1){
                LivePlayerLMMainActivity.show(mContext!!,"",(item.id),item.anchorId,
                    item.title,item.assistant==1)
            }else{
                LivePlayerMainActivity.show(mContext!!,"",(item.id),item.anchorId,
                    item.title,item.assistant==1)
            }
        }
    }


    fun roomList(){
        // The request is asynchronous; Retrofit on Android delivers these callbacks on the main
        // thread, so touching views inside them is allowed.
        RetrofitService.getInstance()!!.roomList()
            .enqueue(object : Callback<LiveRoomListResponse> {
                override fun onFailure(call: Call<LiveRoomListResponse>,
                                   t: Throwable
                ) {
                    // If the fragment's view was destroyed before the reply arrived, the synthetic
                    // swipeRefresh lookup has nothing to act on, so the callback returns early.
                    if (view == null) return
                    swipeRefresh.isRefreshing = false
                }

                override fun onResponse(call: Call<LiveRoomListResponse>,
                                    response: Response<LiveRoomListResponse>
                ) {
                    if (view == null) return
                    swipeRefresh.isRefreshing = false
                    val body = response.body()
                    // Only a non-null body with success set replaces the list. A failed call, an
                    // HTTP error or success false leaves the current rows as they are.
                    if ((body != null) && body.success) {
                        adapter.setNewData(body.data)
                    }
                }
            })
    }


    //申请权限
    private fun checkPublishPermission(): Boolean {
        // Below Android M, permissions are granted at install time, so the method falls through to
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = ArrayList<String>()
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(Manifest.permission.CAMERA)
            }
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(Manifest.permission.RECORD_AUDIO)
            }
            if (ActivityCompat.checkSelfPermission(mContext!!, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE)
            }
            // For example, if camera and audio are both missing, the list holds 2 entries, both
            // are requested in one dialog, and the method returns false.
            if (permissionList.size != 0) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    permissionList.toTypedArray(),
                    REQUEST_CODE
                )
                return false
            }
        }
        return true
    }
}
