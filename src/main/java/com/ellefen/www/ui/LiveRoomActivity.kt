/*
 * Runs a live-room screen that reacts to room events and sends the viewer's own actions. Events
 * arrive as EventBus MessageEvents on the main thread, are parsed from JSON into LiveMessage and
 * dispatched by their action field. Depending on the action, the handler changes the mute flag,
 * shows a dialog, updates the viewer count, animates the product panel, plays a gift animation or
 * appends a row to the chat list. Outgoing chat, share and follow actions are built as JSON by the
 * pinjie methods and passed to MQTTService.publish. isCanSendMsg is the state shared between
 * incoming mute events and the comment button; initView must run before events arrive, and
 * onDestroy unregisters from the bus.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.ellefen.www.R
import com.ellefen.www.data.GiftBean
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.multiitem.BaseMultiItemEntity
import com.ellefen.www.service.MQTTService
import com.ellefen.www.ui.adapter.LiveDanListAdapter
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_live.*

import org.dync.giftlibrary.GiftControl
import org.dync.giftlibrary.GiftPanelControl
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveRoomActivity : BaseActivity(), View.OnClickListener {
    /**
     * Backs the chat list; onMessageEvent appends to the end of its data.
     */
    lateinit var adapter: LiveDanListAdapter

    /**
     * Rebuilt for each incoming "gift" event and handed to giftControl.
     */
    private var giftModel: GiftModel? = null
    /**
     * Copied into each gift model; when true, the model also gets a hit combo of 2.
     */
    private var currentStart = false

    lateinit var mRecyclerView: RecyclerView
    lateinit var mViewpager: ViewPager
    /**
     * These three hold the last gift picked in the gift panel, written by its listener in
     * initGitLayout.
     */
    var mGifturl = ""
    var mGiftName = ""
    var mGiftPrice = ""
    lateinit var mDotsLayout: LinearLayout
    lateinit var tvGiftNum: TextView
    lateinit var btnGift: Button
    /**
     * Starts true; set false by "bannedUser" or "bannedAll", set true again by "unbannedAll" or
     * when the mute timer ends; tvComment checks it before opening the input.
     */
    var isCanSendMsg = true
    lateinit var giftControl: GiftControl

    override fun getViewLayoutId(): Int {
        return R.layout.activity_live
    }

    override fun initView() {
        // Registers before the adapter and gift controls are built, so an event delivered during
        // this method could reach lateinit fields that are not yet set.
        EventBusUtil.register(this)

        adapter = LiveDanListAdapter(this, ArrayList()) { }
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.adapter = adapter

        btComment.setOnClickListener(this)
        btGift.setOnClickListener(this)
        btShare.setOnClickListener(this)
        btShopCar.setOnClickListener(this)
        tvReport.setOnClickListener(this)
        tvComment.setOnClickListener(this)
        tvPublish.setOnClickListener(this)
        linJiangjie.setOnClickListener(this)
        tvJinYan.setOnClickListener(this)
        ivClose.setOnClickListener(this)
        ivUserHead.setOnClickListener(this)

        /* 礼物*/
        mRecyclerView = findViewById(R.id.rv_gift)
        mViewpager = findViewById(R.id.toolbox_pagers_face)
        mDotsLayout = findViewById(R.id.face_dots_container);
        tvGiftNum = findViewById(R.id.toolbox_tv_gift_num)
        btnGift = findViewById(R.id.toolbox_iv_face)
        // Runs last because it uses the gift views found just above.
        initGitLayout()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        var multiItemEntity: BaseMultiItemEntity? = null
        println("event==Home${event.message}")

        if (event.type == MessageEvent.GET_MESSAGE) {
            // Every GET_MESSAGE event must be a JSON LiveMessage; other event types are ignored.
            var liveMessage = Gson().fromJson<LiveMessage>(event.message, LiveMessage::class.java)
            val action = liveMessage.action
            when (action) {
                "bannedUser" -> {//禁言用户
                    // Only a mute aimed at the user name "android" applies; this is the name
                    // stamped on this client's outgoing messages.
                    if (liveMessage.userName != "android") return
                    isCanSendMsg = false
                    // With an empty message the mute has no timer and lasts until an "unbannedAll"
                    // event.
                    if (!isCanSendMsg && !TextUtils.isEmpty(liveMessage.message)) {
                        // The message is read as seconds: "30" gives a 30000 ms timer that ticks
                        // every 1000 ms; a non-numeric message makes toLong throw
                        // NumberFormatException.
                        object : CountDownTimer(liveMessage.message.toLong() * 1000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                            }

                            override fun onFinish() {
                                cancel()
                                isCanSendMsg = true
                            }
                        }.start()
                    }

                }
                "bannedAll" -> {//全体禁言
                    isCanSendMsg = false
                }
                "unbannedAll" -> {//解除全体禁言
                    isCanSendMsg = true
                }
                "kickOut" -> {//被提出房间
                    // Not cancelable, so the only way out is the button, which closes the
                    // activity.
                    AlertDialog.Builder(this).setTitle("提示").setCancelable(false)
                        .setMessage("抱歉您被踢出房间，确定退出？")
                        .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                finish()
                            }

                        })
                        .show()
                }
                "banned", "operation" -> {//禁言聊天/关注直播
                    // Mute notices and follow/share notices use row type 0, while ordinary chat
                    // uses type 1.
                    multiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, event.message)
                }
                "bigGift" -> {//大礼物
                }
                "gift" -> {//礼物信息，特效
                    giftModel = GiftModel()
                    // Both the gift id and name come from giftName, the picture comes from
                    // giftType, and the count is fixed at 2.
                    giftModel!!.setGiftId(liveMessage.giftName).setGiftName(liveMessage.giftName)
                        .setGiftCount(2).setGiftPic(liveMessage.giftType).setSendUserId(liveMessage.clientId)
                        .setSendUserName(liveMessage.nickName).setSendUserPic(liveMessage.userPath).setSendGiftTime(System.currentTimeMillis())
                        .setCurrentStart(currentStart)
                    if (currentStart)
                        giftModel!!.setHitCombo(2)

                    giftControl.loadGift(giftModel)

                }
                "endTopic" -> {//直播结束
                    // Unlike the kick-out dialog this one can be cancelled, and the negative
                    // button does nothing, so the viewer may stay.
                    AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("直播结束，是否退出当前直播？")
                        .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                finish()
                            }
                        })
                        .setNegativeButton("取消", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                            }
                        }).show()
                }
                "numberOfOnline" -> {//在线人数
                    tvNum.text = liveMessage.message
                }
                "goods" -> {//商品
                    linJiangjie.visibility = View.VISIBLE
                    // Shows the product panel and slides it in with the product_in animation.
                    val loadAnimation = AnimationUtils.loadAnimation(this@LiveRoomActivity, R.anim.product_in)
                    linJiangjie.startAnimation(loadAnimation)
                }
                else -> {//聊天
                    multiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_1, event.message)
                }
            }

            // Only the row-producing actions set the entity; every other action leaves it null and
            // adds nothing.
            if (multiItemEntity != null) {
                adapter.addData(adapter.data.size, multiItemEntity)
                recycleView.smoothScrollToPosition(adapter.data.size)
            }
        }
    }

    /**
     * Hides the gift area, loads the gift list from assets, and wires the picker panel and the
     * on-screen gift animation control.
     */
    fun initGitLayout() {
        giftLayout.visibility = View.GONE
        val arrayList = fromNetData()
        val data = toGiftModel(arrayList)

        val giftPanelControl = GiftPanelControl(this, mViewpager, mRecyclerView, mDotsLayout);
        // Stores the picked gift's url, name and price in the fields above for later use.
        giftPanelControl.init(null);
        giftPanelControl.setGiftListener(object : GiftPanelControl.GiftListener {
            override fun getGiftInfo(integer: Int, url: String, giftName: String, price: String) {
                mGifturl = url;
                mGiftName = giftName
                mGiftPrice = price
            }
        })

        // giftParent is the container where gift animations play; hide mode is off and a
        // CustormAnim supplies the entrance animation.
        giftControl = GiftControl(this)
        giftControl.setGiftLayout(giftParent, 3).setHideMode(false).setCustormAnim(CustormAnim());//设置入场方式和动画
    }

    /**
     * 从assets读取礼物列表
     */
    private fun fromNetData(): List<GiftBean.GiftListBean> {


        // Parses assets/gift.json with Gson into GiftBean and returns its gift list; on
        // IOException it prints the trace and returns an empty list.
        var jsonObject: InputStream? = null
        try {
            jsonObject = assets.open("gift.json")
            var result = InputStreamReader(jsonObject);
            val fromJson = Gson().fromJson<GiftBean>(result, GiftBean::class.java)
            return fromJson.getGiftList()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ArrayList()
    }

    /**
     * 使用GiftModel包装一下
     */
    private fun toGiftModel(datas: List<GiftBean.GiftListBean>): List<GiftModel> {
        // Copies only name, picture and price from each bean; an empty input gives an empty list.
        val giftModels = ArrayList<GiftModel>()
        val size = datas.size
        for (i in 0 until size) {//填充数据
            val giftBean = datas[i]
            val giftModel = GiftModel()
            giftModel.setGiftName(giftBean.giftName).setGiftPic(giftBean.giftPic).setGiftPrice(giftBean.giftPrice)
            giftModels.add(giftModel)
        }
        return giftModels
    }

    /**
     * 公共消息拼接
     */
    fun pinjieCommonMessage(action: String, message: String): String {
        // Builds a JSON object with userName "android", userLevel "2", the action, the message and
        // the device's Android id; for example ("chat", "hi") gives those five keys, in HashMap
        // order.
        val map = HashMap<String, String>()
        map["userName"] = "android"
        map["userLevel"] = "2"
        map["action"] = action
        map["message"] = message
        map["clientId"] = Utils.getAndroidId(this)
        return Gson().toJson(map)
    }

    /**
     * 礼物消息拼接
     */
    fun pinjieGiftMessage(action: String, giftName: String, giftNumber: Int, giftType: String, message: String): String {
        // Same fixed fields as pinjieCommonMessage, plus the gift fields, an empty userPath and
        // giftNumber turned into text, so 3 is sent as "3".
        val map = HashMap<String, String>()
        map["userName"] = "android"
        map["userPath"] = ""
        map["userLevel"] = "2"
        map["action"] = action
        map["giftName"] = giftName
        map["giftNumber"] = giftNumber.toString()
        map["giftType"] = giftType
        map["message"] = message
        map["clientId"] = Utils.getAndroidId(this)
        return Gson().toJson(map)
    }

    override fun onClick(v: View?) {
        // Works out which control was tapped by comparing it with each view that initView gave
        // this listener.
        if (v == ivClose) {
            finish()
        } else if (v == btComment) {
            commentLayout.visibility = View.VISIBLE

        } else if (v == btGift) {


        } else if (v == btShare) { // 分享
            // Share and follow only publish a notice; any row in the chat list comes from the
            // echoed "operation" event, not from here.
            MQTTService.publish(pinjieCommonMessage("operation", "分享了直播"))
        } else if (v == btShopCar) {// 购物车
            val productDialogFragment = ProductDialogFragment()
            productDialogFragment.show(supportFragmentManager, "SF")

        } else if (v == tvReport) { // 举报
            // Closes the comment menu before opening the report dialog.
            commentLayout.visibility = View.GONE
            val reportDialogFragment = ReportDialogFragment()
            reportDialogFragment.show(supportFragmentManager, "CF")
        } else if (v == tvComment) {
            if (isCanSendMsg) {
                linComment.visibility = View.VISIBLE
                // Makes the input focusable and focuses it before asking for the keyboard, which
                // needs a focused view to attach to.
                commentInPut.isFocusable = true
                commentInPut.isFocusableInTouchMode = true
                commentInPut.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(commentInPut, 0)
            } else {
                // While muted, only a toast is shown and the input stays closed.
                Utils.showToast(this, "禁言中...")
            }
        } else if (v == tvPublish) {

            // An empty input shows a toast and publishes nothing.
            val message = commentInPut.editableText.toString()
            if (!TextUtils.isEmpty(message)) {
                // The keyboard is hidden and the input cleared and hidden before publishing the
                // chat message.
                hideWindow()
                commentInPut.setText("")
                linComment.visibility = View.GONE
                /**
                 * 聊天
                 */
                MQTTService.publish(pinjieCommonMessage("chat", message))
            } else {
                Utils.showToast(this, "输入不能为空")
            }


        } else if (v == tvJinYan) { // 关注

            MQTTService.publish(pinjieCommonMessage("operation", "关注了直播"))


        } else if (v == linJiangjie) { // 讲解


        } else if (v == ivUserHead) { // 头像


            val headDialogFragment = HeadDialogFragment()
            headDialogFragment.show(supportFragmentManager, "HF")
        }
    }


    fun hideWindow() {
        // Hides the soft keyboard that was opened for commentInPut.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(commentInPut.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A finger lifted on a part of the screen that no child view handles closes both comment
        // panels and the keyboard.
        if (event.action == MotionEvent.ACTION_UP) {
            commentLayout.visibility = View.GONE
            linComment.visibility = View.GONE
            hideWindow()
        }
        // Always passes the event on, so the return value comes from the base class.
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        // Unregistering stops further events from reaching this finished activity.
        super.onDestroy()
        EventBusUtil.unregister(this)
    }
}
