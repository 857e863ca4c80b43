/*
 * Runs the broadcaster's live screen: a camera preview pushed over RTMP by TXLivePusher, a room
 * chat on an IM group, and server calls through RetrofitService for the user, room, bans and
 * products. onCreate must keep its order: intent data, then the setting fragments, then the pusher
 * configured from them, then the views and the async requests. Of those requests, intoRoom
 * supplies the push URL. Every message received from the group or EventBus, and every message this
 * screen sends, passes through handleMsg as LiveMessage JSON. mIsPushing and mIsResume gate each
 * push change made by buttons, lifecycle callbacks, phone calls and settings.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.GiftBean
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.data.Product
import com.ellefen.www.data.Team
import com.ellefen.www.http.CommonLikeResponse
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.EnterRoomResponse
import com.ellefen.www.http.ProductDetailResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UserResponse
import com.ellefen.www.multiitem.BaseMultiItemEntity
import com.ellefen.www.service.MQTTService
import com.ellefen.www.ui.adapter.LiveDanListAdapter
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.liteav.audiosettingkit.AudioEffectPanel
import com.tencent.liteav.demo.beauty.view.BeautyPanel
import com.tencent.liteav.demo.livepusher.camerapush.ui.view.LogInfoWindow
import com.tencent.liteav.demo.livepusher.camerapush.ui.view.PusherPlayQRCodeFragment
import com.tencent.liteav.demo.livepusher.camerapush.ui.view.PusherSettingFragment
import com.tencent.liteav.demo.livepusher.camerapush.ui.view.PusherVideoQualityFragment
import com.tencent.rtmp.ITXLivePushListener
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher
import com.tencent.rtmp.TXLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_live.*

import master.flame.danmaku.controller.DrawHandler
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser

import org.dync.giftlibrary.GiftControl
import org.dync.giftlibrary.GiftPanelControl
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftFrameLayout
import org.dync.giftlibrary.widget.GiftModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the pusher's event listener and both settings fragments' listeners. Each callback
 * forwards a choice into one of the private setters below, so a change made in a fragment reaches
 * the pusher through the same code as the initial values applied in initPusher.
 */
class CameraPushMainActivity : FragmentActivity(), View.OnClickListener, ITXLivePushListener,
    PusherVideoQualityFragment.OnVideoQualityChangeListener, PusherSettingFragment.OnSettingChangeListener {


    /**
     * Created in initPusher. Most methods reach it with !!, so nothing that touches it may run
     * before initPusher in onCreate.
     */
    private var mLivePusher: TXLivePusher? = null
    /**
     * The config edited by the setters. setPushScene reassigns it from mLivePusher.config, so
     * edits made before a quality change can be replaced. Changes reach the pusher only when
     * passed to setConfig.
     */
    private var mLivePushConfig: TXLivePushConfig? = null
    /**
     * Registered in initListener and released by unInitPhoneListener from onDestroy.
     */
    private var mPhoneListener: TXPhoneStateListener? = null
    /**
     * Started in initListener and stopped in unInitPhoneListener.
     */
    private var mActivityRotationObserver: ActivityRotationObserver? = null
    /**
     * Created once in initFragment. It also supplies qualityType when the bitrate switch changes.
     */
    private var mPusherVideoQualityFragment: PusherVideoQualityFragment? = null
    /**
     * Created once in initFragment. initPusher reads every stored option from it, so it must exist
     * first.
     */
    private var mPusherSettingFragment: PusherSettingFragment? = null
    private var mPusherPlayQRCodeFragment: PusherPlayQRCodeFragment? = null
    /**
     * Created in initFragment. The panel buttons dismiss it before opening anything else.
     */
    private var mLogInfoWindow: LogInfoWindow? = null

    private var mPusherURL = ""
    private var mRoomId = ""
    /**
     * True while a started push is not paused. resume returns early when it is set, and togglePush
     * uses it to choose between pause and resume.
     */
    private var mIsResume = false
    private var mIsHWAcc = false
    private var mIsFlashLight = false
    private var mIsMuteAudio = false
    private var mIsWaterMarkEnable = true
    /**
     * Landscape until initPusher applies the settings fragment's isLandscape. startPushSetting
     * turns it into a home orientation and render rotation.
     */
    private var mIsLandscape = true
    private var mFrontCamera = true
    /**
     * While set, pause and resume leave the pusher alone, and setPrivateMode pauses it instead.
     * stopPush clears the flag.
     */
    private var mIsPrivateMode = false
    private var mIsDebugInfo = false
    /**
     * Set by startPush once an rtmp URL is handed to the pusher, and cleared by stopPush. pause,
     * resume and setPrivateMode do nothing to the pusher while it is false.
     */
    private var mIsPushing = false
    private var mIsEnableAdjustBitrate = false
    private var mIsFocusEnable = false
    private var mIsZoomEnable = false
    private var mIsEarMonitoringEnable = false
    private var mIsPureAudio = false
    /**
     * Both are written by setPushScene. mQualityType is the last type given, and mVideoResolution
     * is derived from it and later fed to setVideoResolution in startPushSetting.
     */
    private var mQualityType = 0
    private var mVideoResolution = 1
    private var mAudioChannels = 0
    private var mAudioSample = 0
    private var mIsMirrorEnable = false
    private var mWaterMarkBitmap: Bitmap? = null
    /**
     * Counts taps on the log button. Its value modulo 3 picks the log state in onClick.
     */
    private var mLogClickCount = 0
    /**
     * Created in initMainView. handleMsg appends a row to it for every list-type message.
     */
    lateinit var adapter: LiveDanListAdapter

    lateinit var mViewpager: ViewPager
    lateinit var mRecyclerView: RecyclerView
    lateinit var mDotsLayout: LinearLayout
    lateinit var tvGiftNum: TextView
    lateinit var btnGift: Button

    /**
     * Intent for MQTTService, started in initData. onDestroy stops the service through this same
     * intent and ends the subscription first.
     */
    var beat: Intent? = null
    /**
     * Built in initGitLayout. handleMsg hands it a model for every received gift message.
     */
    lateinit var giftControl: GiftControl
    /**
     * Written by the gift panel's listener each time a gift is picked. handleMsg uses mGiftName as
     * the id of incoming gifts.
     */
    var mGifturl = ""
    var mGiftName = ""
    var mGiftPrice = ""

    /**
     * Null until initDanMuPP runs. addDanmaku returns early while it is null.
     */
    private var danmakuContext: DanmakuContext? = null

    /**
     * Model built for the most recent received gift message.
     */
    private var giftModel: GiftModel? = null
    // 主要是控制当前的礼物状态
    private var currentStart = false

    //禁言
    var isCanSendMsg = true

    // 基本信息
    var userName = ""

    /**
     * These profile fields are copied into every outgoing message by pinjieCommonMessage. initData
     * fills nickName and userId from ConfigKeep, getUserById overwrites them along with team and
     * userPath, and intoRoom sets grade and userLevel.
     */
    var nickName = ""
    var userId = ""
    var grade = ""
    var team = ArrayList<Team>()
    var userLevel = 0

    var userPath = ""

    /**
     * Device id from Utils.getAndroidId, sent as clientId in every outgoing message.
     */
    var clientId = ""

    var refreshOnlineNumberTimer: Timer? = null

    companion object {
        private val TAG = CameraPushMainActivity::class.java.simpleName
        private const val PUSHER_SETTING_FRAGMENT = "push_setting_fragment"
        private const val PUSHER_VIDEO_QUALITY_FRAGMENT = "push_video_quality_fragment"
        private const val PUSHER_PLAY_QR_CODE_FRAGMENT = "push_play_qr_code_fragment"
        /**
         * Starts this screen with the anchor and room id. initData reads them back under the same
         * extra keys, so the key strings must stay in step.
         */
        fun show(context: Context, anchor: String, mRoomId: String) {
            val intent = Intent(context, CameraPushMainActivity::class.java)
            intent.putExtra("anchor", anchor)
            intent.putExtra("mRoomId", mRoomId)
            context.startActivity(intent)

        }
    }


    /**
     * Product shown on the explain card, filled by getLiveProductById or getIntroduceLiveProduct.
     * Its id is used by the explain calls, and its wId by the sale calls.
     */
    var selectProduct = Product()
    /**
     * Mirrors the beauty filter state. It starts true to match the filter that initPusher applies.
     */
    var isOpenBeauty: Boolean = true


    /**
     * initFragment must run before initPusher, which reads each option from the fragments with !!.
     * initPusher must run before initMainView, which gives mLivePusher's audio and beauty managers
     * to the panels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display lit for the whole broadcast, whether or not a push is running.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.LivePusherBeautyTheme)
        setContentView(R.layout.activity_live)

        initData()
        initFragment()
        initPusher()
        initMainView()
        // Kept in a field so quitGroup can remove it in onDestroy. Group text and one-to-one text
        // both go to handleMsg, and a null one-to-one text is passed on as an empty string.
        msgListener = object : V2TIMSimpleMsgListener() {
                override fun onRecvGroupTextMessage(
                    msgID: String,
                    groupID: String,
                    sender: V2TIMGroupMemberInfo,
                    text: String
                ) {
                    super.onRecvGroupTextMessage(msgID, groupID, sender, text)
                    println("onRecvGroupTextMessage${text})")
                    handleMsg(text)
                }

                override fun onRecvC2CTextMessage(
                    msgID: String?,
                    sender: V2TIMUserInfo?,
                    text: String?
                ) {
                    super.onRecvC2CTextMessage(msgID, sender, text)
                    println("onRecvC2CTextMessage${text})")
                    handleMsg(text ?: "")
                }

            }
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener)
        // Installs a group listener that overrides none of its callbacks.
        V2TIMManager.getInstance().setGroupListener(object : V2TIMGroupListener() {})
        // These three requests run asynchronously, so their callbacks may arrive in any order.
        // intoRoom is the one that supplies the push URL and sets up the preview.
        getUserById()
        getIntroduceLiveProduct()
        intoRoom()
        // Enforces the 40-character comment limit described at mTextWatcher.
        commentInPut.addTextChangedListener(mTextWatcher)
        initDanMuPP()
    }

    /**
     * 初始化弹幕
     */
    fun initDanMuPP() {
        // The view starts only after prepare reports back through prepared(). The parser returns
        // an empty set, so the layer begins blank and every item comes from addDanmaku.
        danmakuContext = DanmakuContext.create()
        danmakuView.enableDanmakuDrawingCache(true)
        danmakuView.setCallback(object : DrawHandler.Callback {
            override fun updateTimer(timer: DanmakuTimer) {}

            override fun drawingFinished() {}

            override fun danmakuShown(danmaku: BaseDanmaku) {
            }

            override fun prepared() {
                danmakuView.start()
            }
        })
        val mParser = object : BaseDanmakuParser() {
            override fun parse(): IDanmakus {
                return Danmakus()
            }
        }
        danmakuView.prepare(mParser, danmakuContext)
    }

    /**
     * 添加弹幕
     *
     * @param content    要添加的弹幕内容
     * @param withBorder 是否添加边框
     */
    private fun addDanmaku(content: String, withBorder: Boolean) {
        // Calls made before initDanMuPP are dropped here.
        if (danmakuContext == null) {
            return
        }
        // Each call adds one right-to-left scrolling item with the admin label in front of the
        // content, in 16sp white text. It is timed at the view's current time so it appears at
        // once, and withBorder adds a green border.
        val danmu = danmakuContext!!.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL)
        danmu.text = "管理员：" + content
        danmu.padding = 5
        danmu.textSize = Utils.sp2px(this, 16f).toFloat()
        danmu.textColor = ContextCompat.getColor(this, R.color.white)
        danmu.time = danmakuView.getCurrentTime()
        if (withBorder) {
            danmu.borderColor = Color.GREEN
        }
        danmakuView.addDanmaku(danmu)

    }


    /**
     * 获取用户信息
     */
    fun getUserById() {
        // Loads the signed-in user's profile. If the body has data, it sets the head image and
        // name and replaces the ConfigKeep values from initData, then asks likeCount for that
        // user's fan count. A failure or an empty body leaves the screen unchanged.
        RetrofitService.getInstance().getUserById().enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                val body = response.body()
                if (body != null && body.data != null) {
                    val data = body.data
                    if (null != data) {
                        Glide.with(this@CameraPushMainActivity).load(data.headUrl)
                            .apply(Config.optionHeadUrl)
                            .into(ivUserHead)

                        nickName = data.nickName
                        userId = data.userId
                        // An empty headUrl is stored as an empty string, which pinjieCommonMessage
                        // then sends as userPath.
                        userPath = if (!TextUtils.isEmpty(data.headUrl)) {
                            data.headUrl
                        } else {
                            ""
                        }
                        team = data.team

                        tvName.text = nickName
                        likeCount(data.userId)
                    }
                }
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {

            }

        })
    }

    /**
     * 粉丝数量
     */
    fun likeCount(sourceId: String) {
        // Writes the fan count into tvLiveNum only when the server marks the call successful.
        // Otherwise the old text stays.
        RetrofitService.getInstance().likeCount(sourceId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success) {
                        tvLiveNum.text = "粉丝：${body.data}"
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, t: Throwable) {
                }

            })
    }

    var tvLiveOnlineNum = 0

    /**
     * 每5秒刷新在线人数
     */
    private fun refreshOnlineNumber() {
        refreshOnlineNumberTimer = Timer()
        val refreshNumberTask = object : TimerTask() {
            override fun run() {
                getGroupOnlineMemberCount()
            }
        }
        refreshOnlineNumberTimer!!.schedule(refreshNumberTask, 5000L, 5000L)
    }

    /**
     * 当前在线人数
     */
    fun getGroupOnlineMemberCount() {
        // Writes the online count to tvNum and tvLiveOnlineNum on success. intoRoom calls it in
        // both of its callbacks, so the count refreshes whether entering the room works or not.
        RetrofitService.getInstance().getOnlineNumber(mRoomId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success) {
                        tvNum.text = "${body.data}"
                        tvLiveOnlineNum = body.data
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, t: Throwable) {
                }

            })
    }

    /**
     * 处理接受到的消息
     */
    fun handleMsg(messageText: String) {
        // Accumulates a list row, if any, in model while the action is handled, and adds it after
        // the when.
        var model: BaseMultiItemEntity? = null
        // Malformed JSON or a null result ends handling here without touching the UI. Only this
        // first parse is guarded.
        val message = runCatching { Gson().fromJson(messageText, LiveMessage::class.java) }.getOrNull() ?: return
        // Actions that set model get a list row; the others act directly. bigGift and unknown
        // actions change nothing.
        when (message.action) {
            "closeGood" -> { //关闭商品
                // Removes any running slide animation's listener before clearing the animation, so
                // no animation callback fires once the card is hidden.
                if (linJiangjie.getAnimation() != null) {
                    linJiangjie.getAnimation().setAnimationListener(null)
                }
                linJiangjie.clearAnimation()
                linJiangjie.visibility = View.GONE
            }
            "bigGift" -> {} //首页大礼物展示
            "gift" -> {
                val gift = Gson().fromJson(messageText, LiveMessage::class.java)
                if (gift != null) {
                    // giftNumber must be a decimal integer string, because this parseInt is
                    // outside the runCatching. The gift id comes from mGiftName, the name last
                    // picked in this screen's gift panel, not from the message.
                    giftModel = GiftModel().setGiftId(mGiftName)
                        .setGiftName(gift.giftName)
                        .setGiftCount(Integer.parseInt(gift.giftNumber))
                        .setGiftPic(gift.giftType)
                        .setSendUserId(gift.clientId)
                        .setSendUserName(gift.nickName)
                        .setSendUserPic(gift.userPath)
                        .setSendGiftTime(System.currentTimeMillis())
                        .setCurrentStart(currentStart)
                }

                // While currentStart is set, the received count is also applied as the combo
                // count.
                if (currentStart) {
                    giftModel!!.setHitCombo(Integer.parseInt(gift.giftNumber))
                }
                giftControl.loadGift(giftModel)

            }
            "bannedAll", "unbannedAll", "banned", "operation" -> {//禁言，解禁，禁言某人双方都禁言，操作
                // Ban, unban and operation notices become type-0 rows that carry the raw JSON.
                model = (BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText))
            }
            "chat" -> {
                // Chats with isWindow go to the danmaku layer. All other chats become type-1 rows,
                // including every chat sent from here, because pinjieCommonMessage always sets
                // isWindow to false.
                if (message.isWindow) {
                    addDanmaku(message.message, false)
                } else {
                    model = (BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_1, messageText))
                }
            }

            "numberOfOnline" -> //人数
                model = (BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText))
            "adminClose" ->
                //管理员关闭了该主播的直播间，3s后退出！
                if (!isFinishing) {
                    // Shown only if the activity is not already finishing. After 3000 ms the
                    // dialog closes, the push stops and the screen finishes.
                    val proDialog = ProgressDialog.show(
                        this, "提示", "管理员关闭了该主播的直播间，3s后退出！"
                    )
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            proDialog.dismiss()
                            stopPush()
                            finish()

                        }

                    }, 3000)
                }

            "goods", "introduce" -> { //上架商品/讲解商品
                // Both actions fetch the product by id, and the fetch then shows its card. An
                // empty productId is ignored.
                if (!TextUtils.isEmpty(message.productId)) {
                    getLiveProductById(message.productId)
                }
            }
        }
        // The row is appended at the end, and the list scrolls to the new size.
        if (model != null) {
            adapter.addData(adapter.data.size, model)
            recycleView.smoothScrollToPosition(adapter.data.size)
        }
    }

    /**
     * 获取商品信息
     */
    fun getLiveProductById(id: String) {
        // Loads one live product and copies the live entry's id (into wId), stock, status and
        // explaining onto the product before showing the card. It assumes product is present once
        // data is.
        RetrofitService.getInstance().getLiveProductById(id)
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()

                    if (body != null && body.data != null) {
                        val data = body.data
                        val product = data!!.product
                        selectProduct = product!!
                        selectProduct.wId = data.id
                        selectProduct.stock = data.stock
                        selectProduct.status = data.status
                        selectProduct.explaining = data.explaining
                        // An empty price or exactly "0.00" falls back to the product's own price.
                        // For example, data.price "0.00" with product price "99" shows "99", while
                        // data.price "59" shows "59".
                        if (!TextUtils.isEmpty(data.price) && data.price != "0.00") {
                            selectProduct.showPrice = data.price
                        } else {
                            selectProduct.showPrice = product.price
                        }
                        showProductJiangjie()
                    }
                }

                override fun onFailure(call: Call<ProductDetailResponse>, t: Throwable) {
                }

            })
    }

    /**
     * eventBus接受消息成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.message)
        // Runs on the main thread. GET_MESSAGE text takes the same handleMsg path as IM messages,
        // and LIVE_SHARE_SUC broadcasts an operation message that names this user.
        when (event.type) {
            MessageEvent.GET_MESSAGE -> handleMsg(event.message)
            MessageEvent.LIVE_SHARE_SUC -> sendMsg(pinjieCommonMessage("operation", "${nickName}分享了直播"))
        }
    }

    /**
     * 秒杀Dialog
     */
    fun showMiaoShaDailog() {
        // Opens the sale dialog for selectProduct. Clearing FLAG_ALT_FOCUSABLE_IM after show lets
        // the dialog's EditTexts raise the soft keyboard.
        val dialog: AlertDialog = AlertDialog.Builder(this).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setContentView(R.layout.dialog_product_miaosha_setting)
        val ivImg = dialog.findViewById<ImageView>(R.id.ivImg)
        val tvName = dialog.findViewById<TextView>(R.id.tvName)
        val tvPrice = dialog.findViewById<TextView>(R.id.tvPrice)
        tvName.text = selectProduct.name
        tvPrice.text = Utils.moneyFlag + selectProduct.showPrice
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            // Only the first entry of the comma-separated pictures is loaded: "a.jpg,b.jpg" shows
            // "a.jpg".
            Glide.with(this)
                .load(selectProduct.pictures.split(",")[0]).into(ivImg)
        }


        val ivCancel = dialog.findViewById<ImageView>(R.id.ivClose)
        val tvSure = dialog.findViewById<TextView>(R.id.tvSure)
        ivCancel.setOnClickListener { dialog.dismiss() }

        val etPrice = dialog.findViewById<EditText>(R.id.etPrice)
        val etStock = dialog.findViewById<EditText>(R.id.etStock)
        // The price is prefilled only when a non-empty showPrice differs from the base price,
        // meaning a special price is already set. Stock is prefilled only when it is above zero.
        if (selectProduct.showPrice != selectProduct.price && !TextUtils.isEmpty(selectProduct.showPrice)) {
            etPrice.setText(selectProduct.showPrice)
        }
        if (selectProduct.stock > 0) {
            etStock.setText("${selectProduct.stock}")
        }
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val price = etPrice.getEditableText().toString()
                val stock = etStock.getEditableText().toString()
                // Both fields are required and are sent as typed. saveLiveProduct closes the
                // dialog only when the server succeeds, so a rejected value leaves it open for
                // correction.
                if (TextUtils.isEmpty(price) || TextUtils.isEmpty(stock)) {
                    ToastUtils.showShort("秒杀金额/数量为必填项")
                    return
                }
                saveLiveProduct(selectProduct.wId, price, stock, dialog)
            }
        })

    }

    /**
     * resume acts only while pushing and paused, so returning to the screen restarts a push that
     * onPause had paused.
     */
    override fun onResume() {
        super.onResume()
        resume()
    }

    /**
     * pause acts only while pushing, so leaving the foreground pauses a live push but does not
     * stop it.
     */
    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the IM listener and leaves the group first, so no further messages reach
        // handleMsg while the rest is torn down.
        quitGroup()
        if (refreshLiveTimer != null) {
            refreshLiveTimer!!.cancel()
        }
        if (refreshOnlineNumberTimer != null) {
            refreshOnlineNumberTimer!!.cancel()
        }
        stopPush()
        // beat is set in initData, so after a normal start the MQTT subscription ends and the
        // service stops here.
        if (beat != null) {
            MQTTService.unSubscribe()
            stopService(beat)
        }
        EventBusUtil.unregister(this)
        livepusher_tx_cloud_view.onDestroy()
        unInitPhoneListener()
        livepusher_audio_panel?.unInit()
    }


    /**
     * Re-derives the push home orientation from the display rotation after each configuration
     * change delivered here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setRotationForActivity()
    }

    /**
     * A touch above the top edge of an open audio or beauty panel closes that panel and shows the
     * bottom bar again. The event is still dispatched normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (null != livepusher_audio_panel
            && View.GONE != livepusher_audio_panel.visibility
            && ev.rawY < livepusher_audio_panel.top
        ) {
            livepusher_audio_panel.visibility = View.GONE
            livepusher_audio_panel.hideAudioPanel()
            livepusher_ll_bottom_bar.visibility = View.VISIBLE
        }
        if (null != livepusher_bp_beauty_pannel
            && View.GONE != livepusher_bp_beauty_pannel.visibility
            && ev.rawY < livepusher_bp_beauty_pannel.top
        ) {
            livepusher_bp_beauty_pannel.visibility = View.GONE
            livepusher_ll_bottom_bar.visibility = View.VISIBLE
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Single dispatcher for every view registered in initMainView. Branches are tested in order by
     * identity, and only the first match runs.
     */
    override fun onClick(v: View) {
        if (v === livepusher_btn_start) {
            togglePush()

        } else if (v === tvStartLive) {
            // Starts the push only when one is not running, then announces beginLive to the group.
            if (!mIsPushing) {
                startPush()
                sendMsg(pinjieCommonMessage("beginLive", "开始推流"))
            } else {
                ToastUtils.showShort("正在直播中...")
            }
        } else if (v === livepusher_btn_switch_camera) {
            // The tag tracks the icon. A null tag or true sets false with the back icon, and false
            // sets true with the front icon. The camera switches on every tap.
            if (v.tag != null) {
                if (!(v.tag as Boolean)) {
                    v.tag = true
                    v.setBackgroundResource(R.drawable.livepusher_camera_front)
                } else {
                    v.tag = false
                    v.setBackgroundResource(R.drawable.livepusher_camera_back_btn)
                }
            } else {
                v.tag = false
                v.setBackgroundResource(R.drawable.livepusher_camera_back_btn)
            }
            switchCamera()
        } else if (v === livepusher_btn_beauty) {
            // Each panel or fragment button first dismisses the log window so the two do not
            // overlap.
            if (mLogInfoWindow!!.isShowing) {
                mLogInfoWindow!!.dismiss()
            }
            if (livepusher_bp_beauty_pannel.isShown) {
                livepusher_bp_beauty_pannel.visibility = View.GONE
                livepusher_ll_bottom_bar.visibility = View.VISIBLE
            } else {
                livepusher_bp_beauty_pannel.visibility = View.VISIBLE
                livepusher_ll_bottom_bar.visibility = View.GONE
            }
        } else if (v === livepusher_btn_bgm) {
            if (mLogInfoWindow!!.isShowing) {
                mLogInfoWindow!!.dismiss()
            }
            if (livepusher_audio_panel.isShown) {
                livepusher_audio_panel.visibility = View.GONE
                livepusher_audio_panel.hideAudioPanel()
                livepusher_ll_bottom_bar.visibility = View.GONE
            } else {
                livepusher_audio_panel.visibility = View.VISIBLE
                livepusher_audio_panel.showAudioPanel()
                livepusher_ll_bottom_bar.visibility = View.GONE
            }
        } else if (v === livepusher_btn_video_quality) {
            if (mLogInfoWindow!!.isShowing) {
                mLogInfoWindow!!.dismiss()
            }
            mPusherVideoQualityFragment!!.toggle(supportFragmentManager, PUSHER_VIDEO_QUALITY_FRAGMENT)


        } else if (v === livepusher_btn_setting) {
            if (mLogInfoWindow!!.isShowing) {
                mLogInfoWindow!!.dismiss()
            }
            mPusherSettingFragment!!.toggle(supportFragmentManager, PUSHER_SETTING_FRAGMENT)
        } else if (v === livepusher_ibtn_show_log) {
            if (mLogInfoWindow!!.isShowing) {
                mLogInfoWindow!!.dismiss()
            }
            // Taps cycle through three states. Count 0 opens the window with the view log off, 1
            // turns the log on, and 2 turns it off, so the fourth tap (count 3) opens the window
            // again.
            when (mLogClickCount % 3) {
                0 -> {
                    mLogInfoWindow!!.show(v)
                    showLog(false)
                }
                1 -> {
                    showLog(true)
                }
                2 -> showLog(false)
            }
            mLogClickCount++
        } else if (v === ivClose) {//退出直播间
            // Confirming closes the room on the server, stops the push and finishes. Cancel only
            // dismisses the dialog.
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("是否关闭直播?")
                .setPositiveButton(
                    "确定",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            closeRoom()
                            stopPush()
                            finish()

                        }

                    })
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .show()
        } else if (v === btComment) {//点击评论
            commentLayout.visibility = View.VISIBLE
        } else if (v === ivUserHead) {//主持人头像弹窗
            HeadDialogFragment.newInstance(ConfigKeep.userID)
                .show(supportFragmentManager, "HF")
        } else if (v === btGift) {//礼物
        } else if (v === tvNum) {//排行榜
            LiveRankDialogFragment.newInstance(mRoomId)
                .show(supportFragmentManager, "RK")
        } else if (v === btShare) {//分享
            Utils.share(shareModeImgUrl, title, shareUrl, this)
        } else if (v === btShopCar) {//商品 ，购物车
            val product = ProductDialogFragment()
            // The listener gets both the dialog and this activity so it can act on explain clicks.
            product.onJiangJieClickListener = CameraPushMainActivityProductDialogListener(product, this)
            product.show(supportFragmentManager, "SF")
        } else if (v === tvReport) {//举报
            commentLayout.visibility = View.GONE
            val report = ReportDialogFragment()
            report.reportClickListener = object : ReportDialogFragment.ReportClickListener {
                override fun onClick(content: String) {
                    RetrofitService.getInstance().report(content).enqueue(ReportCallback())
                }
            }
            report.show(supportFragmentManager, "CF")
        } else if (v === tvComment) {
            // isCanSendMsg gates only the opening of the input. Focus is requested and the
            // keyboard shown explicitly.
            if (isCanSendMsg) {
                linComment.visibility = View.VISIBLE
                commentInPut.isFocusable = true
                commentInPut.isFocusableInTouchMode = true
                commentInPut.requestFocus()
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(commentInPut, 0)
            } else {
                Utils.showToast(this, "禁言中...")
            }
        } else if (v === tvPublish) {//发布评论
            val content = commentInPut.editableText.toString()
            // Empty input shows a toast. Otherwise the keyboard and input close before the chat is
            // sent, and sendMsg echoes it into the list.
            if (!TextUtils.isEmpty(content)) {
                hideWindow()
                commentInPut.setText("")
                linComment.visibility = View.GONE
                sendMsg(pinjieCommonMessage("chat", content))
            } else {
                Utils.showToast(this, "输入不能为空")
            }
        } else if (v === tvJinYan) {//禁言
            bannedAll()
        } else if (v === ivUserHead) {//用户信息，弹窗
            HeadDialogFragment().show(supportFragmentManager, "HF")

        } else if (v === tvJiangjieSetting) {//设置
            showMiaoShaDailog()
        } else if (v === ivJiangjieClose) {//关闭商品讲解
            // Tells the server to stop explaining, broadcasts closeGood so other clients hide the
            // card through handleMsg, and hides it here at once.
            stopIntroduceLiveProduct()
            sendMsg(pinjieCommonMessage("closeGood", "关闭商品讲解"))
            if (linJiangjie.getAnimation() != null) {
                linJiangjie.getAnimation().setAnimationListener(null)
            }
            linJiangjie.clearAnimation()
            linJiangjie.visibility = View.GONE
        } else if (v === tvCloseMiao) {//关闭商品秒杀
            closeMiaoSha()
        } else if (v === ivBeautySwitch) {//美颜开关
            // true reapplies the filter values 0, 9, 9, 2 from initPusher; false sets all four to
            // zero.
            isOpenBeauty = !isOpenBeauty
            if (isOpenBeauty) {
                ivBeautySwitch.setImageResource(R.drawable.iv_live_meiyan_close)
                mLivePusher!!.setBeautyFilter(0, 9, 9, 2)
            } else {
                ivBeautySwitch.setImageResource(R.drawable.iv_live_meiyan_open)
                mLivePusher!!.setBeautyFilter(0, 0, 0, 0)
            }
        }
    }

    /**
     * Ends the sale for selectProduct.wId, broadcasts closeGood and hides the card locally,
     * matching what ivJiangjieClose does for explaining.
     */
    fun closeMiaoSha() {
        stopLiveSale()
        sendMsg(pinjieCommonMessage("closeGood", "关闭商品秒杀"))
        if (linJiangjie.getAnimation() != null) {
            linJiangjie.getAnimation().setAnimationListener(null)
        }
        linJiangjie.clearAnimation()
        linJiangjie.visibility = View.GONE
    }

    /**
     * Chooses the request from the label's text: "禁言" sends type 1, and any other text sends type
     * 2, both with a duration value of 1440 * 60 = 86400. On success the label flips so the next
     * tap sends the other type. On a failed body the server error is toasted and the label stays.
     */
    fun bannedAll() {
        val bannedType = if (tvJinYan.text.equals("禁言")) {
            1
        } else {
            2
        }
        RetrofitService.getInstance().bannedAll(mRoomId, 1440 * 60, bannedType)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            if (bannedType == 1) {
                                tvJinYan.text = "解除禁言"
                            } else {
                                tvJinYan.text = "禁言"
                            }
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

            })
    }

    /**
     * 隐藏软键盘
     */
    fun hideWindow() {
        // Hides the keyboard attached to commentInPut's window. A null service is skipped.
        val methodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        methodManager?.hideSoftInputFromWindow(
            commentInPut.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * Only touches that no child view consumed reach here. Lifting the finger closes both comment
     * panels and the keyboard.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                commentLayout.visibility = View.GONE
                linComment.visibility = View.GONE
                hideWindow()
            }
        }
        return super.onTouchEvent(event)
    }


    /**
     * ------------------------------ 第二部分，与 RTMP 推流相关的接口 --------------------------------
     */

    //推流状态回调
    override fun onPushEvent(event: Int, param: Bundle) {
        // Events -1307, -1313, -1301 and -1302 stop the push. 1103 turns hardware acceleration off
        // and reapplies the config, 1005 and 1006 only log the new values, 1003 reapplies the
        // stored flashlight state, and 1101 shows the network warning. Every event goes to the log
        // window, and each negative one is also toasted.
        val msg = param.getString("EVT_MSG")
        TXLog.d(
            TAG,
            resources.getString(R.string.livepusher_receive_event) + event + ", " + msg
        )
        // 隐私模式下推流开始后立即暂停
        if (event == 1002 && mIsPrivateMode) {
            mLivePusher!!.pausePusher()
        }
        if (event == -1307 || event == -1313 || event == -1301 || event == -1302) {
            stopPush()
        } else if (event == 1103) {
            // 硬编码失败，切换为软编码
            mLivePushConfig!!.setHardwareAcceleration(0)
            mLivePusher!!.setConfig(mLivePushConfig)
            val info = param.getString("EVT_MSG")
            showToast(info)
        } else if (event == 1005) {
            TXLog.d(
                TAG,
                "change resolution to " + param.getInt("EVT_PARAM2") + ", bitrate to" + param.getInt(
                    "EVT_PARAM1"
                )
            )
        } else if (event == 1006) {
            TXLog.d(TAG, "change bitrate to" + param.getInt("EVT_PARAM1"))
        } else if (event == 1003) {
            turnOnFlashLight(mIsFlashLight)
        } else if (event == 1101) {
            showNetBusyTips()
        }
        mLogInfoWindow!!.setLogText(null, param, event)
        if (event < 0) {
            val info = param.getString("EVT_MSG")
            showToast(info)
        }
    }

    //推流网络状态通知
    override fun onNetStatus(status: Bundle) {
        // Logs a summary line of the stats bundle and passes the whole bundle to the log window
        // with event 0.
        TXLog.d(
            TAG,
            ("Current status, CPU:" + status.getString("CPU_USAGE") +
                    ", RES:" + status.getInt("VIDEO_WIDTH") + "*" + status.getInt(
                "VIDEO_HEIGHT"
            ) +
                    ", SPD:" + status.getInt("NET_SPEED") + "Kbps" +
                    ", FPS:" + status.getInt("VIDEO_FPS") +
                    ", ARA:" + status.getInt("AUDIO_BITRATE") + "Kbps" +
                    ", VRA:" + status.getInt("VIDEO_BITRATE") + "Kbps")
        )
        mLogInfoWindow!!.setLogText(status, null, 0)
    }

    /**
     * Pauses or resumes the pusher through setPrivateMode. While pushing, the beauty panel's
     * motion template switch follows the same flag.
     */
    override fun onPrivateModeChange(enable: Boolean) {
        setPrivateMode(enable)
        if (mIsPushing) {
            livepusher_bp_beauty_pannel.setMotionTmplEnable(enable)
        }
    }

    override fun onMirrorChange(enable: Boolean) {}

    override fun onMuteChange(enable: Boolean) {
        setMute(enable)
    }

    override fun onHomeOrientationChange(isPortrait: Boolean) {
        setHomeOrientation(isPortrait)
    }

    override fun onFlashLightChange(enable: Boolean) {
        turnOnFlashLight(enable)
    }

    override fun onWatermarkChange(enable: Boolean) {
        setWatermark(enable)
    }

    override fun onPureAudioPushChange(enable: Boolean) {
        enablePureAudioPush(enable)
    }

    override fun onHardwareAcceleration(enable: Boolean) {
        setHardwareAcceleration(enable)
    }

    /**
     * setTouchFocus restarts a running push on its own. The toast depends on mIsPushing, checked
     * after that restart.
     */
    override fun onTouchFocusChange(enable: Boolean) {
        setTouchFocus(enable)
        if (mIsPushing) {
            showToast(R.string.livepusher_pushing_start_stop_retry_push_by_focus)
        }
    }

    override fun onEnableZoomChange(enable: Boolean) {
        setEnableZoom(enable)
        if (mIsPushing) {
            showToast(R.string.livepusher_pushing_start_stop_retry_push)
        }
    }

    override fun onClickSnapshot() {
        snapshot()
    }

    override fun onSendMessage(msg: String) {
        sendMessage(msg)
    }

    /**
     * Both the bitrate and quality callbacks end in setPushScene. Each reads the other half of the
     * pair from the other fragment.
     */
    override fun onAdjustBitrateChange(enable: Boolean) {
        setAdjustBitrate(enable, mPusherVideoQualityFragment!!.qualityType)
    }

    override fun onQualityChange(type: Int) {
        setQuality(mPusherSettingFragment!!.isAdjustBitrate, type)
    }

    override fun onEnableAudioEarMonitoringChange(enable: Boolean) {
        enableAudioEarMonitoring(enable)
    }

    override fun onAudioQualityChange(channel: Int, sampleRate: Int) {
        setAudioQuality(channel, sampleRate)
    }

    /**
     * Collects identity from the device and ConfigKeep, and the anchor and room from the intent,
     * before any request needs them.
     */
    private fun initData() {
        clientId = Utils.getAndroidId(this)
        userName = ConfigKeep.userName
        nickName = ConfigKeep.nickName
        userId = ConfigKeep.userID
        val mIntent = intent
        // Reads the extras put by show. The room id is also stored in ConfigKeep.roomID.
        anchor = mIntent.getStringExtra("anchor")
        mRoomId = mIntent.getStringExtra("mRoomId")
        ConfigKeep.roomID = mRoomId
        // The same intent is kept in beat so onDestroy can stop the service.
        beat = Intent(this, MQTTService::class.java)
        startService(beat)

    }

    /**
     * Builds the pusher with a GOP of 5 and the default beauty filter, loads the watermark bitmap
     * and registers the phone and rotation listeners. It then applies every stored option from the
     * two fragments through its setter. No push runs yet, so setters that call setConfig only
     * while pushing just record values for startPushSetting.
     */
    private fun initPusher() {
        mLivePusher = TXLivePusher(this)
        mLivePushConfig = TXLivePushConfig()
        mLivePushConfig!!.setVideoEncodeGop(5)
        mLivePusher!!.setConfig(mLivePushConfig)
        ivBeautySwitch.setImageResource(R.drawable.iv_live_meiyan_close)
        mLivePusher!!.setBeautyFilter(0, 9, 9, 2)
        mWaterMarkBitmap = decodeResource(resources, R.drawable.livepusher_watermark)

        initListener()

        setMute(mPusherSettingFragment!!.isMute)
        setWatermark(mPusherSettingFragment!!.isWatermark)
        setTouchFocus(mPusherSettingFragment!!.isTouchFocus)
        setEnableZoom(mPusherSettingFragment!!.isEnableZoom)
        enablePureAudioPush(mPusherSettingFragment!!.enablePureAudioPush())
        enableAudioEarMonitoring(mPusherSettingFragment!!.enableAudioEarMonitoring())
        val qualitySelected = mPusherSettingFragment!!.isAdjustBitrate
        val qualityType = mPusherVideoQualityFragment!!.qualityType
        // setQuality goes through setPushScene, which reassigns mLivePushConfig, so the setters
        // after it edit that config.
        setQuality(qualitySelected, qualityType)
        val channels = mPusherSettingFragment!!.audioChannels
        val sampleRate = mPusherSettingFragment!!.audioSampleRate
        setAudioQuality(channels, sampleRate)
        setHomeOrientation(mPusherSettingFragment!!.isLandscape)
        turnOnFlashLight(mPusherSettingFragment!!.isFlashEnable)
        setHardwareAcceleration(mPusherSettingFragment!!.isHardwareAcceleration)

    }

    /**
     * Creates each fragment and the log window only once, loads saved settings into the fragments
     * and registers this activity as their listener.
     */
    private fun initFragment() {
        if (mPusherSettingFragment == null) {
            mPusherSettingFragment = PusherSettingFragment()
            mPusherSettingFragment!!.loadConfig(this)
            mPusherSettingFragment!!.setOnSettingChangeListener(this)
        }

        if (mPusherVideoQualityFragment == null) {
            mPusherVideoQualityFragment = PusherVideoQualityFragment()
            mPusherVideoQualityFragment!!.loadConfig(this)
            mPusherVideoQualityFragment!!.setOnVideoQualityChangeListener(this)
        }

        if (mLogInfoWindow == null) {
            mLogInfoWindow = LogInfoWindow(this)
        }
    }

    /**
     * Share and poster data filled by intoRoom. title, shareModeImgUrl and shareUrl feed
     * Utils.share when btShare is tapped.
     */
    var preHeatPoster = ""
    var poster = ""
    var liveImg = ""
    /**
     * The JVM getter is renamed so this String property does not clash with Activity.getTitle().
     */
    @get:JvmName("getTitle_2")
    var title = ""
    var shareUrl = ""
    var anchor = ""
    var shareModeImgUrl = ""
    private fun initMainView() {

        // Registers for EventBus here; onDestroy unregisters.
        EventBusUtil.register(this)

        // The list starts empty, and handleMsg appends rows to it.
        adapter = LiveDanListAdapter(this, java.util.ArrayList(), { })
        recycleView.layoutManager = LinearLayoutManager(this)
        recycleView.adapter = adapter


        //Gift
        tvGiftNum = findViewById(R.id.toolbox_tv_gift_num)
        btnGift = findViewById(R.id.toolbox_iv_face)
        mViewpager = findViewById(R.id.toolbox_pagers_face)
        mRecyclerView = findViewById(R.id.rv_gift)
        mDotsLayout = findViewById(R.id.face_dots_container)
        // The gift views are looked up first because initGitLayout hands them to the panel.
        initGitLayout()

        btComment.setOnClickListener(this@CameraPushMainActivity)
        ivUserHead.setOnClickListener(this@CameraPushMainActivity)
        btGift.setOnClickListener(this@CameraPushMainActivity)
        btShare.setOnClickListener(this@CameraPushMainActivity)
        btShopCar.setOnClickListener(this@CameraPushMainActivity)
        tvReport.setOnClickListener(this@CameraPushMainActivity)
        tvComment.setOnClickListener(this@CameraPushMainActivity)
        tvPublish.setOnClickListener(this@CameraPushMainActivity)

        linJiangjie.setOnClickListener(this@CameraPushMainActivity)
        tvJinYan.setOnClickListener(this@CameraPushMainActivity)
        ivClose.setOnClickListener(this@CameraPushMainActivity)
        ivUserHead.setOnClickListener(this@CameraPushMainActivity)

        tvStartLive.setOnClickListener(this@CameraPushMainActivity)

        ivBeautySwitch.setOnClickListener(this@CameraPushMainActivity)

        tvJiangjieSetting.setOnClickListener(this@CameraPushMainActivity)
        ivJiangjieClose.setOnClickListener(this@CameraPushMainActivity)
        tvCloseMiao.setOnClickListener(this@CameraPushMainActivity)


        livepusher_btn_start.setOnClickListener(this@CameraPushMainActivity)

        livepusher_btn_switch_camera.setOnClickListener(this@CameraPushMainActivity)
        livepusher_btn_beauty.setOnClickListener(this@CameraPushMainActivity)
        livepusher_btn_bgm.setOnClickListener(this@CameraPushMainActivity)
        livepusher_btn_video_quality.setOnClickListener(this@CameraPushMainActivity)
        livepusher_btn_setting.setOnClickListener(this@CameraPushMainActivity)
        livepusher_ibtn_show_log.setOnClickListener(this@CameraPushMainActivity)
        tvNum.setOnClickListener(this@CameraPushMainActivity)

        // The audio and beauty panels drive the pusher's own managers, so mLivePusher must already
        // exist.
        livepusher_audio_panel.setAudioEffectManager(mLivePusher!!.audioEffectManager)
        livepusher_audio_panel.setBackgroundColor(-0xecdcc1)
        livepusher_audio_panel.setOnAudioEffectPanelHideListener(object :
            AudioEffectPanel.OnAudioEffectPanelHideListener {
            override fun onClosePanel() {
                livepusher_audio_panel.visibility = View.GONE
                livepusher_ll_bottom_bar.visibility = View.VISIBLE
            }
        })
        livepusher_bp_beauty_pannel.setBeautyManager(mLivePusher!!.beautyManager)
        livepusher_bp_beauty_pannel.setOnBeautyListener(object : BeautyPanel.OnBeautyListener {
            override fun onClose(): Boolean {
                livepusher_bp_beauty_pannel.setVisibility(View.GONE)
                livepusher_ll_bottom_bar.setVisibility(View.VISIBLE)
                return true
            }
        })

    }


    fun initGitLayout() {
        // Hides the gift layout and reads the gift list from assets. It then sets up the selection
        // panel, whose listener stores the picked gift's url, name and price, and builds
        // giftControl on giftParent for handleMsg.
        giftLayout.visibility = View.GONE
        toGiftModel(fromNetData())
        val panelControl = GiftPanelControl(this, mViewpager, mRecyclerView, mDotsLayout)
        panelControl.init(null)
        panelControl.setGiftListener(object : GiftPanelControl.GiftListener {
            override fun getGiftInfo(pos: Int, url: String, name: String, price: String) {
                mGifturl = url
                mGiftName = name
                mGiftPrice = price

            }
        })
        giftControl = GiftControl(this)
        giftControl.setGiftLayout(findViewById<LinearLayout>(R.id.giftParent), 3)
            .setHideMode(false)
            .setCustormAnim(CustormAnim());
    }

    /**
     * 从 assets 的 gift.json 读取礼物数据
     */
    private fun fromNetData(): List<GiftBean.GiftListBean> {
        // Returns the gift list parsed from assets/gift.json, or an empty list when the file
        // cannot be opened or read.
        var giftList: List<GiftBean.GiftListBean> = ArrayList()
        try {
            val `is` = assets.open("gift.json")
            val reader = InputStreamReader(`is`)
            val bean = Gson().fromJson(reader, GiftBean::class.java)
            giftList = bean.giftList

        } catch (e: IOException) {
            e.printStackTrace()
        }
        return giftList


    }

    /**
     * 转换数据
     */
    private fun toGiftModel(data: List<GiftBean.GiftListBean>): List<GiftModel> {
        // Maps each entry, in order, to a GiftModel that carries only name, picture and price.
        val list: MutableList<GiftModel> = ArrayList()
        for (r in data.indices) {
            val bean = data[r]
            list.add(
                GiftModel().setGiftName(bean.giftName).setGiftPic(bean.giftPic)
                    .setGiftPrice(bean.giftPrice)
            )
        }
        return list
    }


    /**
     * Caps the comment at 40 characters. onTextChanged keeps the latest text, and afterTextChanged
     * toasts and deletes the character just before the cursor when the text is longer. For
     * example, typing a 41st character at the end gives editStart 41, so delete(40, 41) removes it
     * before the text is written back.
     */
    var mTextWatcher: TextWatcher = object : TextWatcher {
        private var temp: CharSequence? = null
        private var editStart = 0
        private var editEnd = 0
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            temp = s
        }

        override fun afterTextChanged(s: Editable) {
            editStart = commentInPut.selectionStart
            editEnd = commentInPut.selectionEnd
            if (temp!!.length > 40) {
                Toast.makeText(this@CameraPushMainActivity, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT)
                    .show()
                s.delete(
                    editStart - 1,
                    editEnd
                )
                val tempSelection = editStart
                commentInPut.setText(s)
                commentInPut.setSelection(tempSelection)
            }
        }
    }


    /**
     * 创建消息，可以包含聊天内容，推流状态，是否禁言........
     */
    fun pinjieCommonMessage(action: String, message: String): String {
        // Serializes the sender profile with an action and text into the JSON that every client's
        // handleMsg reads back through LiveMessage. isWindow is always false, so chats sent from
        // here land in the list, not the danmaku layer.
        val map = HashMap<String, Any>()
        map["userName"] = userName
        map["nickName"] = nickName
        map["team"] = team
        map["grade"] = grade
        map["userId"] = userId
        map["userPath"] = userPath
        map["userLevel"] = userLevel
        map["action"] = action
        map["message"] = message
        map["clientId"] = clientId
        map["admin"] = ConfigKeep.isAdmin
        map["isWindow"] = false
        return Gson().toJson(map)
    }


    /**
     * 设为讲解
     */
    fun introduceLiveProduct() {
        // Asks the server to explain selectProduct.id with flag 0 and shows the card on success.
        // Server errors are toasted, and transport failures are ignored.
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.id, 0)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body: CommonResponse? = response.body()
                    if (body != null) {
                        if (body.success) {
                            showProductJiangjie()
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }
            })
    }

    /**
     * 停止讲解产品
     */
    fun stopIntroduceLiveProduct() {
        // Same call with flag 1. The result is ignored, and the caller hides the card itself.
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.id, 1)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }
            })
    }

    fun stopLiveSale() {
        // Ends the sale keyed by selectProduct.wId, not id. The result is ignored.
        RetrofitService.getInstance().stopLiveSale(selectProduct.wId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }
            })
    }

    /**
     * 显示商品讲解
     */
    fun showProductJiangjie() {
        // Slides in the card for selectProduct. Status 3 shows tvCloseMiao in place of
        // ivJiangjieClose, and every other status shows ivJiangjieClose.
        linJiangjie.visibility = View.VISIBLE
        if (selectProduct.status == 3) {
            ivJiangjieClose.visibility = View.GONE
            tvCloseMiao.visibility = View.VISIBLE
        } else {
            ivJiangjieClose.visibility = View.VISIBLE
            tvCloseMiao.visibility = View.GONE
        }
        val shopCarInAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.product_in)
        linJiangjie.startAnimation(shopCarInAnim)
        tvJiangjieName.text = selectProduct.name
        tvJiangjiePrice.text = Utils.moneyFlag + selectProduct.showPrice
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(applicationContext).load(selectProduct.pictures.split(",")[0])
                .into(ivJiangjieImg)
        }
    }

    /**
     * 开始商品秒杀
     */
    fun saveLiveProduct(productId: String, price: String, stock: String, dialog: AlertDialog) {
        // Starts a sale at the typed price and stock. On success it swaps the close control to
        // tvCloseMiao, stores the price as showPrice and shows it on the card, then dismisses the
        // dialog. A server error is toasted, and the dialog stays open.
        RetrofitService.getInstance().saveLiveProduct(productId, price, stock)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body: CommonResponse? = response.body()
                    if (body != null) {
                        if (body.success) {
                            ToastUtils.showShort("设置成功")
                            ivJiangjieClose.visibility = View.GONE
                            tvCloseMiao.visibility = View.VISIBLE
                            selectProduct.showPrice = price
                            tvJiangjiePrice.text = Utils.moneyFlag + selectProduct.showPrice
                            dialog.dismiss()
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }
            })
    }

    /**
     * 获取到正在进行中的讲解
     */
    fun getIntroduceLiveProduct() {
        // Restores an explanation already running in mRoomId, so that rejoining the room shows the
        // card again.
        RetrofitService.getInstance().getIntroduceLiveProduct(mRoomId)
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()
                    // body, success, data and product must all be present. Otherwise no card is
                    // shown.
                    if (body != null && body.success && body.data != null && body.data!!.product != null) {
                        val data = body.data
                        selectProduct = data!!.product!!
                        selectProduct.stock = data.stock
                        if (TextUtils.isEmpty(data.price)) {
                            selectProduct.showPrice = data.product!!.price
                        } else {
                            selectProduct.showPrice = data.price
                        }
                        // Here both id and wId take the live entry's id, unlike
                        // getLiveProductById, which sets only wId.
                        selectProduct.id = data.id
                        selectProduct.wId = data.id
                        selectProduct.status = data.status
                        selectProduct.explaining = data.explaining
                        showProductJiangjie()
                    }
                }

                override fun onFailure(call: Call<ProductDetailResponse>, t: Throwable) {
                }

            })
    }

    /**
     * Shows the network warning for 5000 ms. A call while it is visible is ignored, so repeated
     * events do not queue extra hide timers.
     */
    private fun showNetBusyTips() {
        if (livepusher_tv_net_error_warning.isShown) {
            return
        }
        livepusher_tv_net_error_warning.visibility = View.VISIBLE
        livepusher_tv_net_error_warning.postDelayed(Runnable {
            livepusher_tv_net_error_warning.visibility = View.GONE
        }, 5000)
    }

    /**
     * From API 24 on, the share intent gets a content URI from FileProvider; older versions get a
     * plain file URI.
     */
    private fun getUri(file: File): Uri? {
        val fileUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, "com.tencent.liteav.demo", file)
        } else {
            fileUri = Uri.fromFile(file)
        }
        return fileUri
    }

    /**
     * True when the system auto-rotate setting is on. A missing setting counts as off.
     */
    private val isActivityCanRotation: Boolean
        get() {
            return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 0
        }

    private fun showToast(resId: Int) {
        val text = getString(resId)
        showToast(text)
    }

    /**
     * Toasts directly on the main thread and posts to it from any other thread, so pusher
     * callbacks and the snapshot worker can both call it.
     */
    private fun showToast(text: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        } else {
            runOnUiThread { Toast.makeText(this@CameraPushMainActivity, text, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Joins the room's IM group. On success it announces this user with a numberOfOnline message,
     * which handleMsg shows as a list row.
     */
    fun joinGroup() {
        V2TIMManager.getInstance().joinGroup(mRoomId, "", object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
                println("joinGroup加群失败${desc}")
            }

            override fun onSuccess() {
                println("joinGroup加群成功")
                sendMsg(pinjieCommonMessage("numberOfOnline", "${nickName}来了"))
            }
        })
    }


    /**
     * 发送群消息
     */
    fun sendMsg(msg: String) {
        // Sends the JSON to the room group. On success the same text goes through handleMsg, so it
        // shows here exactly as received messages do. Error code 10017 shows the muted toast, and
        // other errors are only printed.
        V2TIMManager.getInstance()
            .sendGroupTextMessage(msg, mRoomId, 1, object :
                V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(v2TIMMessage: V2TIMMessage?) {
                    println("sendMessageOnSuccess")
                    handleMsg(msg)
                }

                override fun onError(code: Int, desc: String?) {
                    println("sendMessageOnError${code}--${desc}")
                    if (code == 10017) {
                        ToastUtils.showShort("您已被管理员禁言")
                    }
                }
            })

    }


    /**
     * 登出登录组
     */

    fun quitGroup() {
        // Removes the message listener before leaving, so nothing reaches handleMsg during
        // teardown. Both results of the quit are ignored.
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().quitGroup(mRoomId, object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
            }

            override fun onSuccess() {
            }
        })
    }


    var refreshLiveTimer: Timer? = null//刷新Timer
    /**
     * Enters the room. Both callbacks first refresh the online count. On success it joins the IM
     * group, stores the room data and calls startPushSetting. A failed body has its error toasted,
     * and an empty body stops after the refresh.
     */
    fun intoRoom() {
        RetrofitService.getInstance().intoRoom(mRoomId, anchor)
            .enqueue(object : Callback<EnterRoomResponse> {
                override fun onResponse(
                    call: Call<EnterRoomResponse>,
                    response: Response<EnterRoomResponse>
                ) {
                    getGroupOnlineMemberCount()
                    val body = response.body() ?: return
                    if (body.success) {
                        joinGroup()
                        val enterRoom = body.data
                        if (enterRoom != null) {
                            // title is always replaced; the three posters are replaced only by
                            // non-empty values.
                            title = enterRoom.title
                            //分享背景图
                            if (!TextUtils.isEmpty(enterRoom.preHeatPoster)) {
                                preHeatPoster = enterRoom.preHeatPoster
                            }
                            if (!TextUtils.isEmpty(enterRoom.poster)) {
                                poster = enterRoom.poster
                            }
                            if (!TextUtils.isEmpty(enterRoom.liveImg)) {
                                liveImg = enterRoom.liveImg
                            }

                            // Both links append mRoomId to a base from Config, and shareUrl also
                            // adds the room's playUrl as a playUrl parameter.
                            shareModeImgUrl =
                                Config.BASESHARE_MODELURL + mRoomId
                            mPusherURL = enterRoom.pushUrl
                            grade = enterRoom.grade
                            // A null level becomes 0.
                            userLevel = enterRoom.level ?: 0
                            // 分享链接
                            shareUrl = Config.BASESHARE_URL + mRoomId + "&playUrl=" + enterRoom.playUrl
                            println("shareUrl===$shareUrl")
                            startPushSetting()
                        }

                    } else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }

                override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
                    getGroupOnlineMemberCount()
                }

            })
    }

    /**
     * 关闭房间
     */
    fun closeRoom() {
        // Tells the server the room is closed. The result is ignored, so callers stop the push and
        // finish without waiting.
        RetrofitService.getInstance().closeRoom(mRoomId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }

                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Reports startPush's result. -5 shows a license dialog whose OK stops the push, 0 switches
     * the button to pause and the label to live, and -1 toasts an illegal URL and logs the
     * check-URL hint as 998. Every code except -1, success included, then logs that hint as 999.
     */
    private fun onPushStart(code: Int) {
        TXLog.d(TAG, "onPusherStart: code -> $code")
        when (code) {
            -5 -> {
                showToast("License 校验失败")
                val strLiencse = this.resources.getString(R.string.livepusher_license_check_fail)
                // The blue clickable span runs from the length of the fail text plus click_info to
                // the length of the fail text plus click_use_info, which is the end of the shown
                // text.
                val start = (strLiencse + this.resources.getString(R.string.livepusher_license_click_info)).length
                val endUse = (strLiencse + this.resources.getString(R.string.livepusher_license_click_use_info)).length

                val styledText: Spannable = SpannableStringBuilder(
                    strLiencse + getString
                        (R.string.livepusher_license_click_use_info)
                )
                styledText.setSpan(
                    ForegroundColorSpan(Color.BLUE), start, endUse,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                styledText.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            val uri =
                                Uri.parse("https://cloud.tencent.com/document/product/454/34750")
                            intent.data = uri
                            startActivity(intent)
                        }
                    },
                    start,
                    endUse,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // LinkMovementMethod is what makes the ClickableSpan respond to taps.
                val explainView = TextView(this)
                explainView.movementMethod = LinkMovementMethod.getInstance()
                explainView.text = styledText
                explainView.setPadding(20, 0, 20, 0)

                val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
                dialog.setTitle(this.resources.getString(R.string.livepusher_push_fail))
                    .setView(explainView)
                    .setPositiveButton(
                        this.resources.getString(R.string.livepusher_comfirm),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                stopPush()
                            }
                        }
                    )
                dialog.show()
            }
            0 -> {
                findViewById<View>(R.id.livepusher_btn_start).setBackgroundResource(R.drawable.livepusher_pause)
                tvStartLive.text = (" 正在直播...")
            }
            -1 -> {
                showToast(R.string.livepusher_url_illegal)
                val bundle = Bundle()
                bundle.putString(
                    "EVT_MSG",
                    this.resources.getString(R.string.livepusher_check_url)
                )
                mLogInfoWindow!!.setLogText(null, bundle, 998)
            }
        }
        if (code != -1) {
            val bundle = Bundle()
            bundle.putString(
                "EVT_MSG",
                this.resources.getString(R.string.livepusher_check_url)
            )
            mLogInfoWindow!!.setLogText(null, bundle, 999)
        }
    }

    private fun getStatus(status: Bundle): String {
        return java.lang.String.format(
            "%-14s %-14s %-12s\n%-8s %-8s %-8s %-8s\n%-14s %-14s %-12s\n%-14s %-14s",
            "CPU:" + status.getString("CPU_USAGE"),
            ("RES:" + status.getInt("VIDEO_WIDTH") + "*"
                    + status.getInt("VIDEO_HEIGHT")),
            "SPD:" + status.getInt("NET_SPEED") + "Kbps",

            "JIT:" + status.getInt("NET_JITTER"),
            "FPS:" + status.getInt("VIDEO_FPS"),
            "GOP:" + status.getInt("VIDEO_GOP") + "s",

            "ARA:" + status.getInt("AUDIO_BITRATE") + "Kbps",
            (("QUE:" + status.getInt("AUDIO_CACHE")) + "|"
                    + status.getInt("VIDEO_CACHE")),
            ("DRP:" + status.getInt("AUDIO_DROP")) + "|"
                    + status.getInt("VIDEO_DROP"),

            "VRA:" + status.getInt("VIDEO_BITRATE") + "Kbps",
            "SVR:" + status.getString("SERVER_IP"),
            "AUDIO:" + status.getString("AUDIO_PLAY_INFO")
        )
    }


    private fun startPushSetting() {
        val url = if (!TextUtils.isEmpty(mPusherURL)) {
            mPusherURL.split("###").toTypedArray()[0]
        } else {
            ""
        }
        if (!TextUtils.isEmpty(url)) {
            val url_trim = url.trim()
            val lower = url_trim.lowercase(Locale.getDefault())
            if (lower.startsWith("rtmp://")) {
                livepusher_tx_cloud_view.visibility = View.VISIBLE
                mLivePusher!!.setPushListener(this)
                // Uses the downloaded suspendImg file if it decodes, and falls back to the bundled
                // pause drawable otherwise.
                val filename: String = ConfigKeep.getString("suspendImg", "")!!
                var pauseImg =
                    GiftFrameLayout.getLoacalBitmap(
                        File(Config.IMG_DOWN_PATH + "/" + filename).path
                    )
                if (pauseImg == null) {
                    pauseImg = decodeResource(resources, R.drawable.livepusher_pause_publish)
                }
                mLivePushConfig!!.setPauseImg(pauseImg)
                // 暂停时同时暂停视频和音频
                mLivePushConfig!!.setPauseFlag(3)
                // 设置视频的长宽比
                mLivePushConfig!!.setVideoResolution(mVideoResolution)
                // With auto-rotate on, the display rotation is applied first. The mIsLandscape
                // block below then sets the home orientation again from the setting.
                if (isActivityCanRotation) {
                    setRotationForActivity()
                }
                mLivePusher!!.setMute(mIsMuteAudio)
                var renderRotation = 0
                // Landscape uses home orientation 0 with a 90-degree render rotation; portrait
                // uses 1 with none, as in setHomeOrientation.
                if (mIsLandscape) {
                    mLivePushConfig!!.setHomeOrientation(0)
                    renderRotation = 90
                } else {
                    mLivePushConfig!!.setHomeOrientation(1)
                }

                mLivePusher!!.setRenderRotation(renderRotation)

                mLivePusher!!.setMirror(mIsMirrorEnable)
                livepusher_tx_cloud_view.showLog(mIsDebugInfo)

                mLivePushConfig!!.setWatermark(null, 0f, 0f, 0f)

                mLivePushConfig!!.setTouchFocus(mIsFocusEnable)

                mLivePushConfig!!.setEnableZoom(mIsZoomEnable)

                mLivePushConfig!!.enablePureAudioPush(mIsPureAudio)

                mLivePushConfig!!.enableAudioEarMonitoring(mIsEarMonitoringEnable)
                mLivePusher!!.setConfig(mLivePushConfig)

                // setPushScene reassigns mLivePushConfig from the pusher, so the audio settings
                // below go into that config before the second setConfig.
                setPushScene(mQualityType, mIsEnableAdjustBitrate)

                mLivePushConfig!!.setAudioChannels(mAudioChannels)
                mLivePushConfig!!.setAudioSampleRate(mAudioSample)
                mLivePusher!!.setConfig(mLivePushConfig)


                // The preview opens on the default camera and switches once when the stored choice
                // is the back camera.
                mLivePusher!!.startCameraPreview(livepusher_tx_cloud_view)
                if (!mFrontCamera) {
                    mLivePusher!!.switchCamera()
                }
                findViewById<View>(R.id.livepusher_btn_start).setBackgroundResource(R.drawable.livepusher_start)
            }
        }
    }

    /**
     * Applies the same URL rule as startPushSetting and starts the pusher with the trimmed URL,
     * marking the push running and resumed. Without a usable URL, result stays -1, which
     * onPushStart reports as illegal.
     */
    fun startPush() {
        val url = if (!TextUtils.isEmpty(mPusherURL)) {
            mPusherURL.split("###").toTypedArray()[0]
        } else {
            ""
        }
        var result = -1
        if (!TextUtils.isEmpty(url)) {
            val url_trim = url.trim()
            val lower = url_trim.lowercase(Locale.getDefault())
            if (lower.startsWith("rtmp://")) {
                result = mLivePusher!!.startPusher(url_trim)
                mIsPushing = true
                mIsResume = true
            }
        }
        TXLog.i(TAG, "start: mIsResume -> $mIsResume")
        onPushStart(result)
    }

    /**
     * Always stops the preview. When a push is running, it also detaches the listener, stops the
     * pusher, hides the view and clears private mode here and in the fragment. It then resets the
     * button, log window and audio panel.
     */
    private fun stopPush() {
        if (!mIsPushing) {
            mLivePusher!!.stopCameraPreview(true)
            return
        }
        mLivePusher!!.stopCameraPreview(true)
        mLivePusher!!.setPushListener(null)
        mLivePusher!!.stopPusher()
        livepusher_tx_cloud_view.visibility = View.GONE
        mIsPrivateMode = false
        mIsPushing = false
        if (mPusherSettingFragment != null) {
            mPusherSettingFragment!!.closePrivateModel()
        }
        findViewById<View>(R.id.livepusher_btn_start).setBackgroundResource(R.drawable.livepusher_start)
        mLogInfoWindow!!.reset()
        livepusher_audio_panel.reset()
    }

    /**
     * -------------------------------- 第三部分，与右下角浮动按钮相关的接口 ---------------------------
     */

    private fun togglePush() {
        // Starts a push when none runs; otherwise it flips between pause and resume using
        // mIsResume.
        if (mIsPushing) {
            if (mIsResume) {
                pause()
            } else {
                resume()
            }
        } else {
            startPush()
        }
    }

    /**
     * Acts only while pushing and paused. It resumes the view, the pusher (unless private mode
     * holds it paused), the button icon and the background music.
     */
    private fun resume() {
        if (mIsPushing) {
            TXLog.i(TAG, "resume: mIsResume -> $mIsResume")
            if (mIsResume) {
                return
            }
            if (null != livepusher_tx_cloud_view) {
                livepusher_tx_cloud_view.onResume()
            }
            if (mIsPushing) {
                mLivePusher?.let {
                    if (!mIsPrivateMode) mLivePusher!!.resumePusher()
                }
            }
            mIsResume = true
            findViewById<View>(R.id.livepusher_btn_start).setBackgroundResource(R.drawable.livepusher_pause)
            livepusher_audio_panel.resumeBGM()
        }
    }

    /**
     * Acts whenever pushing, even when already paused, and mirrors resume for the view, the pusher
     * outside private mode, the icon and the background music.
     */
    private fun pause() {
        if (mIsPushing) {
            TXLog.i(TAG, "pause: mIsResume -> $mIsResume")

            if (null != livepusher_tx_cloud_view) {
                livepusher_tx_cloud_view.onPause()
            }
            if (mIsPushing) {
                mLivePusher?.let {
                    if (!mIsPrivateMode) mLivePusher!!.pausePusher()
                }
            }
            mIsResume = false
            findViewById<View>(R.id.livepusher_btn_start).setBackgroundResource(R.drawable.livepusher_start)
            livepusher_audio_panel.pauseBGM()
        }
    }

    /**
     * mFrontCamera follows each switch so startPushSetting can restore the camera choice.
     */
    private fun switchCamera() {
        mFrontCamera = !mFrontCamera
        mLivePusher!!.switchCamera()
    }

    /**
     * Records the choice and updates the config. Only while pushing are the config and render
     * rotation sent to the pusher; otherwise startPushSetting applies them later.
     */
    private fun setHomeOrientation(isLandscape: Boolean) {
        mIsLandscape = isLandscape
        var renderRotation = 0
        if (isLandscape) {
            // 横屏：home 键在右侧，画面旋转 90 度
            mLivePushConfig!!.setHomeOrientation(0)
            renderRotation = 90
        } else {
            mLivePushConfig!!.setHomeOrientation(1)
        }
        if (mLivePusher!!.isPushing()) {
            mLivePusher!!.setConfig(mLivePushConfig)
            mLivePusher!!.setRenderRotation(renderRotation)
        }
    }

    /**
     * Pausing here, rather than through pause, lets pause and resume skip the pusher while the
     * flag holds.
     */
    private fun setPrivateMode(enable: Boolean) {
        mIsPrivateMode = enable
        if (mIsPushing) {
            if (enable) mLivePusher!!.pausePusher() else mLivePusher!!.resumePusher()
        }
    }

    private fun setMute(enable: Boolean) {
        mIsMuteAudio = enable
        mLivePusher!!.setMute(enable)
    }

    private fun setMirror() {
        mIsMirrorEnable = !mIsMirrorEnable
        if (mIsMirrorEnable) {
            ivJXSwitch.setImageResource(R.drawable.iv_live_jingxiang_close)
        } else {
            ivJXSwitch.setImageResource(R.drawable.iv_live_jingxiang_open)
        }
        mLivePusher!!.setMirror(mIsMirrorEnable)
    }

    /**
     * The flag is kept so onPushEvent can reapply it on event 1003.
     */
    private fun turnOnFlashLight(enable: Boolean) {
        mIsFlashLight = enable
        mLivePusher!!.turnOnFlashLight(enable)
    }

    /**
     * The flag is reused by startPushSetting when the preview starts.
     */
    private fun showLog(enable: Boolean) {
        mIsDebugInfo = enable
        livepusher_tx_cloud_view.showLog(enable)
    }

    /**
     * The config reaches the pusher here only while pushing.
     */
    private fun setWatermark(enable: Boolean) {
        mIsWaterMarkEnable = enable
        if (enable) {
            mLivePushConfig!!.setWatermark(mWaterMarkBitmap, 0.02f, 0.05f, 0.2f)
        } else {
            mLivePushConfig!!.setWatermark(null, 0f, 0f, 0f)
        }
        if (mLivePusher!!.isPushing) {
            mLivePusher!!.setConfig(mLivePushConfig)
        }
    }

    /**
     * Touch focus and zoom are changed by stopping and restarting a running push.
     */
    private fun setTouchFocus(enable: Boolean) {
        mIsFocusEnable = enable
        mLivePushConfig!!.setTouchFocus(enable)
        if (mLivePusher!!.isPushing) {
            stopPush()
            startPush()
        }
    }

    private fun setEnableZoom(enable: Boolean) {
        mIsZoomEnable = enable
        mLivePushConfig!!.setEnableZoom(enable)
        if (mLivePusher!!.isPushing) {
            stopPush()
            startPush()
        }
    }

    /**
     * The back key opens the same close confirmation as ivClose instead of leaving straight away.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("是否关闭直播?")
                .setPositiveButton(
                    "确定",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            closeRoom()
                            stopPush()
                            finish()

                        }

                    })
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .show()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The picture is saved only if the push is still running when the callback arrives. A null
     * bitmap or a stopped push shows a failure toast.
     */
    private fun snapshot() {
        mLivePusher!!.snapshot(object : TXLivePusher.ITXSnapshotListener {
            override fun onSnapshot(bmp: Bitmap?) {//推流画面截屏
                if (mLivePusher!!.isPushing()) {
                    if (bmp != null) {
                        saveSnapshotBitmap(bmp)
                    } else {
                        showToast(R.string.livepusher_screenshot_fail)
                    }
                } else {
                    showToast(R.string.livepusher_screenshot_fail_push)
                }
            }

        })
    }

    /**
     * Sends the text through the pusher as UTF-8 bytes.
     */
    private fun sendMessage(msg: String) {
        mLivePusher!!.sendMessage(msg.toByteArray(charset = Charsets.UTF_8))
    }

    /**
     * Maps true to 1 and false to 0 in the config, which reaches the pusher here only while
     * pushing. setPushScene reapplies the true case.
     */
    private fun setHardwareAcceleration(enable: Boolean) {
        mIsHWAcc = enable
        if (enable) {
            mLivePushConfig!!.setHardwareAcceleration(1)
        } else {
            mLivePushConfig!!.setHardwareAcceleration(0)
        }
        if (mLivePusher!!.isPushing) {
            mLivePusher!!.setConfig(mLivePushConfig)
        }
    }

    /**
     * Records the flag and rebuilds the quality through setPushScene.
     */
    private fun setAdjustBitrate(enable: Boolean, qualityType: Int) {
        mIsEnableAdjustBitrate = enable
        setPushScene(qualityType, enable)
    }

    private fun setQuality(qualitySelected: Boolean, qualityType: Int) {
        setPushScene(qualityType, qualitySelected)
    }

    /**
     * Edits the pusher's current config and sets it back. The field also feeds startPushSetting.
     */
    private fun enableAudioEarMonitoring(enable: Boolean) {
        mIsEarMonitoringEnable = enable
        if (mLivePusher != null) {
            val config = mLivePusher!!.config
            config.enableAudioEarMonitoring(enable)
            mLivePusher!!.config = config
        }
    }

    /**
     * Only records the flag; it reaches the config in startPushSetting.
     */
    private fun enablePureAudioPush(enable: Boolean) {
        mIsPureAudio = enable
    }

    /**
     * Records both values for startPushSetting and writes them into the pusher's current config at
     * once.
     */
    private fun setAudioQuality(channel: Int, sampleRate: Int) {
        mAudioChannels = channel
        mAudioSample = sampleRate
        if (mLivePusher != null) {
            val config = mLivePusher!!.config
            config.setAudioChannels(channel)
            config.setAudioSampleRate(sampleRate)
            mLivePusher!!.config = config
        }
    }

    /**
     * Maps the display rotation to a home orientation: 0 degrees gives 1, 90 gives 0, 180 gives 3
     * and 270 gives 2. Render rotation is set to 0 in every case. While pushing, the config is
     * applied, and outside private mode the preview restarts on the same view.
     */
    private fun setRotationForActivity() {
        val display = windowManager.defaultDisplay
        val rotation = display.rotation
        // 根据屏幕旋转角度换算推流的 home 键方向
        var orientation = 1
        when (rotation) {
            Surface.ROTATION_0 -> orientation = 1
            Surface.ROTATION_90 -> orientation = 0
            Surface.ROTATION_180 -> orientation = 3
            Surface.ROTATION_270 -> orientation = 2
        }
        mLivePusher!!.setRenderRotation(0)
        mLivePushConfig!!.setHomeOrientation(orientation)

        if (mLivePusher!!.isPushing) {
            mLivePusher!!.setConfig(mLivePushConfig)
            if (!mIsPrivateMode) {
                mLivePusher!!.stopCameraPreview(true)
                mLivePusher!!.startCameraPreview(livepusher_tx_cloud_view)
            }
        }
    }

    /**
     * Applies quality type and adaptive bitrate to the pusher and derives mVideoResolution from
     * the type. Types 1 to 7 are handled, and any other type changes only the two stored fields.
     */
    private fun setPushScene(type: Int, enableAdjustBitrate: Boolean) {
        TXLog.i(TAG, "setPushScene: type = $type enableAdjustBitrate = $enableAdjustBitrate")
        mQualityType = type
        mIsEnableAdjustBitrate = enableAdjustBitrate

        // Worked values: type 1 or 6 gives resolution 0, 2 or 4 gives 1, 3 gives 2, 5 gives 6 and
        // 7 gives 30. Each case needs mLivePusher and always passes false as the last argument.
        when (type) {
            1 -> {
                if (mLivePusher != null) {
                    mLivePusher!!.setVideoQuality(
                        1,
                        enableAdjustBitrate,
                        false
                    )
                    mVideoResolution = 0
                }
            }
            2 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    2,
                    enableAdjustBitrate, false
                )
                mVideoResolution = 1
            }
            3 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    3,
                    enableAdjustBitrate,
                    false
                )
                mVideoResolution = 2
            }
            4 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    4,
                    enableAdjustBitrate,
                    false
                )
                mVideoResolution = 1
            }
            5 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    5,
                    enableAdjustBitrate,
                    false
                )
                mVideoResolution = 6
            }
            6 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    6,
                    enableAdjustBitrate,
                    false
                )
                mVideoResolution = 0
            }
            7 -> if (mLivePusher != null) {
                mLivePusher!!.setVideoQuality(
                    7,
                    enableAdjustBitrate,
                    false
                )
                mVideoResolution = 30
            }
            else -> {}
        }

        // Re-reads the pusher's config into the field and, when mIsHWAcc is set, turns hardware
        // acceleration back on in it.
        mLivePushConfig = mLivePusher!!.config
        if (mIsHWAcc) {
            mLivePushConfig!!.setHardwareAcceleration(1)
            mLivePusher!!.setConfig(mLivePushConfig)
        }
    }

    /**
     * ------------------------------- 第四部分，与 activity rotation 相关的接口 --------------------------------
     */

    private inner class ActivityRotationObserver(handler: Handler) :
        ContentObserver(handler) {
        /**
         * Watches the system auto-rotate setting. When it is on, orientation follows the display;
         * when off, it forces home orientation 1 and no render rotation. It also hides the
         * fragment's orientation item while auto-rotate is on and shows it otherwise.
         */
        var mResolver: ContentResolver = contentResolver
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (isActivityCanRotation) {
                setRotationForActivity()
            } else {
                mLivePushConfig!!.setHomeOrientation(1)
                mLivePusher!!.setRenderRotation(0)
                if (mLivePusher!!.isPushing) {
                    mLivePusher!!.setConfig(mLivePushConfig)
                }
            }

            if (isActivityCanRotation) {
                mPusherSettingFragment!!.hideOrientationItem()
            } else {
                mPusherSettingFragment!!.showOrientationItem()
            }
        }

        fun startObserver() {
            // Only this exact setting URI is watched, not its descendants.
            mResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this
            )
        }

        fun stopObserver() {
            mResolver.unregisterContentObserver(this)
        }
    }

    /**
     * ---------------------- 第五部分，与通话状态相关的接口，来电话时暂停推流，通话结束后恢复推流 --------------------------------
     */

    private fun initListener() {
        // Starts listening for call state and for changes to the auto-rotate setting on the main
        // looper. unInitPhoneListener undoes both in onDestroy.
        mPhoneListener = TXPhoneStateListener()
        val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE)

        mActivityRotationObserver = ActivityRotationObserver(Handler(Looper.getMainLooper()))
        mActivityRotationObserver!!.startObserver()
    }

    private fun unInitPhoneListener() {
        val tm = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE)
        mActivityRotationObserver!!.stopObserver()
    }

    /**
     * Ringing or an active call pauses the push, and idle resumes it. Both do nothing unless a
     * push is running.
     */
    private inner class TXPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            TXLog.i(TAG, "onCallStateChanged: state -> $state")
            when (state) {
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK ->
                    // 来电/通话中 暂停推流
                    pause()
                TelephonyManager.CALL_STATE_IDLE ->
                    // 挂断(无任何状态) 恢复推流
                    resume()
                else -> {
                }
            }
        }
    }

    /**
     * ---------------------------------------- 第六部分，一些工具函数 ----------------------------------
     */

    private fun decodeResource(resources: Resources, id: Int): Bitmap {
        // Reads the resource's density into a TypedValue and decodes with that as the target
        // density, so the bitmap keeps its stored pixel size instead of being scaled to the
        // screen.
        val value = TypedValue()
        resources.openRawResource(id, value)
        val opts = BitmapFactory.Options()
        opts.inTargetDensity = value.density
        return BitmapFactory.decodeResource(resources, id, opts)
    }

    private fun saveSnapshotBitmap(bmp: Bitmap) {
        // Runs on an AsyncTask worker so that writing the file stays off the main thread.
        AsyncTask.execute {

            // 创建图片文件，这里用 uuid 定义图片文件名
            val imgFileName = UUID.randomUUID().toString()

            // 将 Bitmap 保存成应用外部存储目录下的一张 PNG 图片
            var fos: FileOutputStream? = null
            val sdcardDir = getExternalFilesDir(null)
            if (sdcardDir == null) {
                TXLog.e(TAG, "sdcardDir is null")
                return@execute
            }

            // The file is a random UUID plus .png in the app's external files dir. A null dir
            // aborts with only a log entry.
            val snapshotFullPath = sdcardDir.toString() + File.separator + imgFileName + ".png"
            val snapshotFile = File(snapshotFullPath)
            try {
                snapshotFile.parentFile.mkdirs()
                if (!snapshotFile.exists()) {
                    snapshotFile.createNewFile()
                }
                fos = FileOutputStream(snapshotFile)
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (fos != null) {
                    try {
                        fos.flush()
                        fos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            // Success is judged by a non-empty file, not by compress's result. It then opens a
            // share chooser with read permission granted on the URI.
            if (snapshotFile.exists() && snapshotFile.length() > 0) {
                showToast(R.string.livepusher_screenshot_success)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                val uri = getUri(snapshotFile)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(
                    Intent.createChooser(
                        intent,
                        this@CameraPushMainActivity.getString(
                            R.string.livepusher_share_pic
                        )
                    )
                )
            } else {
                showToast(R.string.livepusher_screenshot_fail)
            }
        }
    }

    /**
     * Assigned in onCreate and removed in quitGroup.
     */
    var msgListener: V2TIMSimpleMsgListener? = null
}
