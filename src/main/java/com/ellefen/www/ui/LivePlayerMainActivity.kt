/*
 * Plays a live stream and runs the viewer side of a live room: chat list, barrage, gifts, follow
 * state, product cards and admin moderation. During onCreate, initialize reads the intent extras,
 * builds the player and views, registers the IM listener and starts a batch of Retrofit requests
 * whose callbacks fill the UI in whatever order they return. Incoming text from the IM group,
 * EventBus GET_MESSAGE events and the sender's own successful sends all meet in handleMsg, which
 * parses a JSON LiveMessage and branches on its action. Outgoing messages are built by
 * pinjieCommonMessage and sent by sendMsg. Playback runs startPlay, then checkPlayURL, then
 * TXLivePlayer, then onPlayStart, and onPlayEvent drives the loading animation and stops play on
 * disconnect or end. onDestroy tears this down: it cancels the timer, quits the group, destroys
 * the player, unregisters EventBus and stops the MQTT service.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Gift
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.data.Product
import com.ellefen.www.data.Team
import com.ellefen.www.http.CommonLikeResponse
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.GiftResponse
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
import com.ellefen.www.view.RatioImageView
import com.makeramen.roundedimageview.RoundedImageView
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.liteav.demo.liveplayer.ui.view.LogInfoWindow
import com.tencent.liteav.demo.liveplayer.ui.view.RadioSelectView
import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayConfig
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import master.flame.danmaku.controller.DrawHandler
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser
import master.flame.danmaku.ui.widget.DanmakuView

import okhttp3.OkHttpClient
import okhttp3.Request

import org.dync.giftlibrary.GiftControl
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftFrameLayout
import org.dync.giftlibrary.widget.GiftModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for every view registered in initClickButton and as the play listener
 * that startPlay attaches to the player, so onClick and onPlayEvent receive events from many
 * sources.
 */
class LivePlayerMainActivity : FragmentActivity(), View.OnClickListener, ITXLivePlayListener {

    /**
     * Created in initPlayView and set to null by destroyPlayer; stopPlay checks for null, so it
     * can still run after destruction.
     */
    private var mLivePlayer: TXLivePlayer? = null
    /**
     * True only when the player's startPlay returned 0; togglePlay and setHWDecode read it to
     * decide whether to stop or restart.
     */
    private var mIsPlaying: Boolean = false
    /**
     * Applied to the player at each startPlay; the render-mode button reads it through
     * getRenderMode to pick its icon.
     */
    private var mRenderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION
    private var mActivityPlayType: Int = 1

    private var mContext: Context? = null
    /**
     * Set by the tvCommentType and tvWindowType buttons and written into every outgoing message; a
     * receiver whose parsed chat has isWindow true shows it as barrage instead of a list row.
     */
    var isWindow = false

    /**
     * Used by startPlay when isAcc is false; an empty value makes checkPlayURL return -1, which
     * onPlayStart reports as an empty URL.
     */
    var mPlayURL: String = ""

    /**
     * Rewritten by checkPlayURL to match the URL scheme and passed to the player's startPlay;
     * startPlay forces the ACC type when isAcc is set.
     */
    private var mCurrentPlayURLType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP
    /**
     * Prevents overlapping fetchPlayURL requests; both OkHttp callbacks reset it on the UI thread.
     */
    var mFetching = false
    var mAccPlayURL: String = ""
    /**
     * Chooses mAccPlayURL over mPlayURL in startPlay; startAcc sets it, stopAcc clears it, and a
     * failed fetch clears it as well.
     */
    private var isAcc: Boolean = false

    private var mVideoView: TXCloudVideoView? = null
    private var mPlayerConfig: TXLivePlayConfig? = null
    /**
     * Built by initGitLayout during initPlayView; the "gift" branch of handleMsg needs it, and the
     * message listener is registered only after initPlayView has run.
     */
    lateinit var giftControl: GiftControl
    /**
     * Stamped when the player starts; at PLAY_EVT_PLAY_BEGIN the difference is logged, so a start
     * at 10000 ms and a first render at 10850 ms logs cost=850.
     */
    private var mStartPlayTS = 0L
    /**
     * Created only by refreshOnlineNumber and cancelled in onDestroy; null means no periodic
     * refresh is running.
     */
    var refreshOnlineNumberTimer: Timer? = null

    private var mLayoutRoot: ConstraintLayout? = null
    private var mImageRoot: ImageView? = null
    private var mImageLoading: ImageView? = null
    private var mImageLogInfo: ImageButton? = null
    private var mButtonPlay: ImageButton? = null
    private var mButtonAcc: ImageButton? = null
    private var mImageCacheStrategyShadow: ImageView? = null
    private var mButtonRenderRotation: ImageButton? = null
    private var mButtonCacheStrategy: ImageButton? = null
    private var mButtonRenderMode: ImageButton? = null

    private var mLayoutHWDecode: RadioSelectView? = null
    private var mLayoutCacheStrategy: RadioSelectView? = null

    private var mLogInfoWindow: LogInfoWindow? = null
    /**
     * Counts taps on the log button; modulo 3 cycles through the three log display states in
     * initLogInfo.
     */
    private var mLogClickCount = 0

    companion object {
        /**
         * Tag used by the player and status logging.
         */
        val TAG: String = LivePlayerMainActivity::class.java.simpleName

        /**
         * Starts this activity with its extras. initData reads anchor, mRoomId and anchorId with
         * !!, so callers must supply all three; a missing title becomes empty and isAssistant
         * defaults to false.
         */
        fun show(context: Context, anchor: String, mRoomId: String, anchorId: String, title: String, isAssistant: Boolean) {
            val intent = Intent(context, LivePlayerMainActivity::class.java)
            intent.putExtra("anchor", anchor)
            intent.putExtra("mRoomId", mRoomId)
            intent.putExtra("anchorId", anchorId)
            intent.putExtra("title", title)
            intent.putExtra("isAssistant", isAssistant)
            context.startActivity(intent)
        }
    }

    /**
     * Keeps the screen on for as long as the window is shown, then builds everything through
     * initialize.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mContext = this
        setContentView(R.layout.activity_live_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initialize()
    }

    /**
     * Order matters here. initData must come first so that mRoomId, anchorId and admin exist
     * before the requests and before initPlayView copies admin into the adapter. initLogInfo must
     * precede initCacheStrategyButton, which calls mLogInfoWindow!! directly.
     */
    private fun initialize() {
        this.mLayoutRoot = this.findViewById(R.id.liveplayer_rl_root)
        this.mImageRoot = this.findViewById(R.id.liveplayer_iv_root)
        initData()
        initPlayView()
        initLogInfo()
        initPlayButton()
        initClickButton()
        initHWDecodeButton()
        initRenderRotationButton()
        initRenderModeButton()
        initCacheStrategyButton()
        initNavigationBack()

        // Sends both group and one-to-one text into handleMsg; group messages are not filtered by
        // groupID here. A null one-to-one text becomes an empty string, which Gson parses to null,
        // so handleMsg returns.
        msgListener = object : V2TIMSimpleMsgListener() {
            override fun onRecvGroupTextMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
                super.onRecvGroupTextMessage(msgID, groupID, sender, text)
                println("onRecvGroupTextMessage" + text + ")")
                handleMsg(text)
            }

            override fun onRecvC2CTextMessage(msgID: String?, sender: V2TIMUserInfo?, text: String?) {
                super.onRecvC2CTextMessage(msgID, sender, text)
                println("onRecvC2CTextMessage" + text + ")")
                handleMsg(text ?: "")
            }
        }
        // Stored in msgListener so that quitGroup can remove this same instance.
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener)
        // Any member entering triggers a server-side online count fetch rather than a local count,
        // so the number shown always comes from getOnlineNumber.
        V2TIMManager.getInstance().setGroupListener(object : V2TIMGroupListener() {
            override fun onMemberEnter(groupID: String?, memberList: MutableList<V2TIMGroupMemberInfo>?) {
                getGroupOnlineMemberCount()
            }
        })
        // These requests run concurrently and each updates its own fields or views. getUserById
        // overwrites the nickName and userId that initData copied from ConfigKeep, so messages
        // sent before it returns carry the cached values.
        giftList()
        getUserById()
        getUserByAnthorId()
        likeCount()
        liked()
        getIntroduceLiveProduct()
        intoRoom()
        // Attaches the length limit enforced by mTextWatcher to the comment input.
        this.findViewById<EditText>(R.id.commentInPut).addTextChangedListener(mTextWatcher)
        initDanMuPP()
    }

    /**
     * Prepares the barrage view with a parser that yields an empty set, so barrage comes only from
     * addDanmaku. Drawing starts in the prepared callback, and until danmakuContext is assigned,
     * addDanmaku does nothing.
     */
    fun initDanMuPP() {
        danmakuContext = DanmakuContext.create()

        findViewById<DanmakuView>(R.id.danmakuView).enableDanmakuDrawingCache(true)
        findViewById<DanmakuView>(R.id.danmakuView).setCallback(object : DrawHandler.Callback {
            override fun updateTimer(timer: DanmakuTimer) {}
            override fun drawingFinished() {}
            override fun danmakuShown(danmaku: BaseDanmaku) {}
            override fun prepared() {
                findViewById<DanmakuView>(R.id.danmakuView).start()
            }
        })
        findViewById<DanmakuView>(R.id.danmakuView).prepare(object : BaseDanmakuParser() {
            override fun parse(): IDanmakus {
                return Danmakus()
            }
        }, danmakuContext)
    }


    /**
     * Builds a right-to-left scrolling item stamped with the view's current time so that it
     * appears immediately. Every text gets the same fixed prefix, 16sp white text and 5px padding,
     * and a green border only when withBorder is true; handleMsg passes false.
     */
    private fun addDanmaku(content: String, withBorder: Boolean) {
        danmakuContext?.let {
            val danmaku = it.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL)
            danmaku.text = "管理员：$content"
            danmaku.padding = 5
            danmaku.textSize = Utils.sp2px(this, 16f).toFloat()
            danmaku.textColor = ContextCompat.getColor(this, R.color.white)
            danmaku.time = findViewById<DanmakuView>(R.id.danmakuView).currentTime
            if (withBorder) {
                danmaku.borderColor = Color.GREEN
            }
            findViewById<DanmakuView>(R.id.danmakuView).addDanmaku(danmaku)
        }
    }

    /**
     * Reports entry to the room on the server; EnterRoomCallback holds this activity and handles
     * the response.
     */
    fun intoRoom() {
        RetrofitService.getInstance().intoRoom(mRoomId, anchor).enqueue(EnterRoomCallback(this))
    }

    /**
     * On a successful body, shows the count in tvNum and keeps it in tvLiveOnlineNum; failures and
     * unsuccessful bodies leave the old number. It is called from the group listener and from the
     * refresh timer.
     */
    fun getGroupOnlineMemberCount() {
        RetrofitService.getInstance().getOnlineNumber(mRoomId).enqueue(object : Callback<CommonLikeResponse?> {
            override fun onResponse(call: Call<CommonLikeResponse?>, response: Response<CommonLikeResponse?>) {
                val body = response?.body()
                if (body != null && body.success) {
                    val tvNum = findViewById<AppCompatTextView>(R.id.tvNum)
                    tvNum.text = body.data.toString()
                    tvLiveOnlineNum = body.data
                }
            }

            override fun onFailure(call: Call<CommonLikeResponse?>, t: Throwable) {
            }
        })
    }


    /**
     * Joins the IM group named by mRoomId; on success it announces the user's arrival with a
     * numberOfOnline message, which handleMsg shows as a system-style list row.
     */
    fun joinGroup() {
        V2TIMManager.getInstance().joinGroup(mRoomId, "", object : V2TIMCallback {
            override fun onError(code: Int, s: String) {
                println("joinGroup加群失败" + s)
            }

            override fun onSuccess() {
                println("joinGroup加群成功")
                sendMsg(pinjieCommonMessage("numberOfOnline", nickName + "来了"))

            }
        })
    }

    /**
     * Sends to the group named by mRoomId. On success the same text goes through handleMsg
     * locally, so the sender's UI reacts exactly as receivers' UIs do; for example, an adminClose
     * sent by closeRoomAuth also closes the admin's own screen. Only error code 10017 shows a
     * toast; other errors are just printed.
     */
    fun sendMsg(msg: String) {
        V2TIMManager.getInstance().sendGroupTextMessage(msg, mRoomId, 1, object : V2TIMValueCallback<V2TIMMessage?> {
            override fun onSuccess(v2TIMMessage: V2TIMMessage?) {
                println("sendMessageOnSuccess")
                handleMsg(msg)
            }

            override fun onError(i: Int, s: String?) {
                println("sendMessageOnError" + i + "--" + s)
                if (i == 10017) {
                    ToastUtils.showShort("您已被管理员禁言")
                }
            }
        })
    }

    /**
     * Removes the message listener before leaving the group so that no message reaches handleMsg
     * during teardown; the quit result is ignored.
     */
    fun quitGroup() {
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().quitGroup(mRoomId, object : V2TIMCallback {
            override fun onError(code: Int, desc: String?) {
            }

            override fun onSuccess() {
            }
        })
    }


    /**
     * Polls the online count every 5000 ms after an initial 5000 ms delay on the Timer's thread.
     * The enqueued Retrofit callback runs on the main thread on Android, which is where its views
     * are touched.
     */
    fun refreshOnlineNumber() {
        refreshOnlineNumberTimer = Timer()
        val refreshNumberTask = object : TimerTask() {
            override fun run() {
                getGroupOnlineMemberCount()
            }
        }
        refreshOnlineNumberTimer?.schedule(refreshNumberTask, 5000, 5000)
    }

    /**
     * Stores the user's virtual currency and replaces gifts only when the server returns a
     * non-empty list, so an empty or failed response keeps the previous list for
     * GiftDialogFragment. It runs again after a payment success event.
     */
    fun giftList() {
        RetrofitService.getInstance().giftList().enqueue(object : Callback<GiftResponse?> {

            override fun onResponse(call: Call<GiftResponse?>, response: Response<GiftResponse?>) {
                val giftResponse = response.body()
                if (giftResponse != null && giftResponse.data != null) {
                    virtualCurrency = giftResponse.data!!.virtualCurrency
                    if (giftResponse.data!!.giftList != null) {
                        val tempList = giftResponse.data!!.giftList
                        if (tempList != null && tempList.size > 0) {
                            gifts = tempList
                        }
                    }
                }
            }

            override fun onFailure(call: Call<GiftResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Identity fields start from ConfigKeep in initData and are partly refreshed by getUserById;
     * pinjieCommonMessage serializes all of them into every outgoing message.
     */
    var userName = ""
    var admin = false
    var nickName = ""
    var userId = ""
    var grade = ""
    var userLevel = 0
    var team: ArrayList<Team> = ArrayList()
    var userPath = ""
    var clientId = ""

    /**
     * Reads the extras with !!, which throws if show's required extras are absent. It publishes
     * the room id through ConfigKeep.roomID, which product URLs later read. Assigning beat here is
     * what makes the later isInitialized checks true before the MQTT service is unsubscribed and
     * stopped.
     */
    private fun initData() {
        clientId = Utils.getAndroidId(this)
        userName = ConfigKeep.userName
        nickName = ConfigKeep.nickName
        userId = ConfigKeep.userID
        admin = ConfigKeep.isAdmin
        // Only admins get the close-room control, which leads to closeRoomAuth in onClick.
        if (admin) {
            this.findViewById<AppCompatTextView>(R.id.tvManagerClose).visibility = View.VISIBLE
        }
        this.anchor = intent.getStringExtra("anchor")!!;
        this.mRoomId = intent.getStringExtra("mRoomId")!!;
        this.anchorId = intent.getStringExtra("anchorId")!!;
        this.title = intent.getStringExtra("title") ?: "";
        isAssistant = intent.getBooleanExtra("isAssistant", false);
        ConfigKeep.roomID = mRoomId
        beat = Intent(this, MQTTService::class.java)
        startService(beat)
    }

    /**
     * Every view registered here is dispatched by the single onClick below.
     */
    fun initClickButton() {
        this.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.tvAttention).setOnClickListener(this)
        this.findViewById<RoundedImageView>(R.id.ivUserHead).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.tvComment).setOnClickListener(this)
        this.findViewById<ImageView>(R.id.btPoint).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tvPublish).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.tvReport).setOnClickListener(this)
        this.findViewById<ImageView>(R.id.btShare).setOnClickListener(this)
        this.findViewById<ImageView>(R.id.btGift).setOnClickListener(this)
        this.findViewById<ImageView>(R.id.btShopCar).setOnClickListener(this)
        this.findViewById<View>(R.id.linJiangjie).setOnClickListener(this)
        this.findViewById<AppCompatImageView>(R.id.ivJiangjieClose).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tvCloseMiao).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tvCommentType).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tvWindowType).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.tvNum).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.tvManagerClose).setOnClickListener(this)
    }

    /**
     * Dispatches by comparing v with each looked-up view in turn; the first match in the else-if
     * chain wins, and unmatched views do nothing.
     */
    override fun onClick(v: View) {
        if (v == this.findViewById<AppCompatImageView>(R.id.ivClose)) {
            // Exit confirmation is non-cancelable; on confirm it unsubscribes MQTT only if the
            // service intent exists, then exits the room, stops play and finishes.
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("是否退出直播观看?")
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            if (this@LivePlayerMainActivity::beat.isInitialized){
                                MQTTService.unSubscribe()
                            }
                            closeCurrentLive()
                        }
                    })
                    .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    .show()
        } else if (v == this.findViewById<AppCompatTextView>(R.id.tvManagerClose)) {
            // Admin room close runs closeRoomAuth, which broadcasts adminClose only if the server
            // accepts it.
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("是否关闭直播间？")
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            closeRoomAuth()
                        }
                    })
                    .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    .show()
        } else if (v == this.findViewById<ImageView>(R.id.btPoint)) {
            // The wrapper callback lets the more-actions dialog call back into this activity.
            var mPointMoreDialogFragment = PointMoreDialogFragment()
            mPointMoreDialogFragment.mOnCallback = LivePlayerMainActivityPointMoreCallback(this)
            mPointMoreDialogFragment.show(supportFragmentManager, "PM")
        } else if (v == this.findViewById<RoundedImageView>(R.id.ivUserHead)) {
            HeadDialogFragment.newInstance(anchorId).show(supportFragmentManager, "HF")
        } else if (v == this.findViewById<ImageView>(R.id.btGift)) {
            GiftDialogFragment.newInstance(this.findViewById<LinearLayout>(R.id.giftParent), gifts, virtualCurrency).show(supportFragmentManager, "GF")
        } else if (v == this.findViewById<ImageView>(R.id.btShare)) {
            Utils.share(shareModeImgUrl, title, shareUrl, this)
        } else if (v == this.findViewById<ImageView>(R.id.btShopCar)) {
            // Assistants get the dialog that can start a product explanation; other viewers get
            // the buying dialog.
            if (isAssistant) {
                var productDialogFragment = ProductDialogFragment()
                productDialogFragment.onJiangJieClickListener = LivePlayerMainActivityProductDialogListener(productDialogFragment, this)
                productDialogFragment.show(supportFragmentManager, "SF")
            } else {
                var produceBuyDialogFragment = ProductBuyDialogFragment()
                produceBuyDialogFragment.setOnJiangJieClickListener(BuyJiangJieCallback())
                produceBuyDialogFragment.show(supportFragmentManager, "SF")
            }
        } else if (v == this.findViewById<LinearLayout>(R.id.tvReport)) {
            var reportDialogFragment = ReportDialogFragment()
            reportDialogFragment.reportClickListener = object : ReportDialogFragment.ReportClickListener {
                override fun onClick(content: String) {
                    report(content)
                }
            }
            reportDialogFragment.show(supportFragmentManager, "CF")
        } else if (v == this.findViewById<AppCompatTextView>(R.id.tvComment)) {
            // isCanSendMsg is switched by bannedAll and unbannedAll messages. When sending is
            // allowed, this opens the comment bar, shows the barrage type selector only to admins,
            // and focuses the input before requesting the soft keyboard.
            if (isCanSendMsg) {
                this.findViewById<LinearLayout>(R.id.linComment).visibility = View.VISIBLE
                if (admin) {
                    this.findViewById<LinearLayout>(R.id.linDanSelect).visibility = View.VISIBLE
                } else {
                    this.findViewById<LinearLayout>(R.id.linDanSelect).visibility = View.GONE
                }
                this.findViewById<EditText>(R.id.commentInPut).isFocusable = true
                this.findViewById<EditText>(R.id.commentInPut).isFocusableInTouchMode = true
                this.findViewById<EditText>(R.id.commentInPut).requestFocus()
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this.findViewById<EditText>(R.id.commentInPut), 0)
            } else {
                Utils.showToast(this, "禁言中...")
            }
        } else if (v == this.findViewById<TextView>(R.id.tvPublish)) {
            // Empty input is rejected with a toast; otherwise it hides the keyboard, clears and
            // closes the bar, and sends a chat carrying the current isWindow choice.
            val content = this.findViewById<EditText>(R.id.commentInPut).editableText.toString()
            if (!TextUtils.isEmpty(content)) {
                this.hideWindow()
                this.findViewById<EditText>(R.id.commentInPut).setText("")
                this.findViewById<LinearLayout>(R.id.linComment).visibility = View.GONE
                sendMsg(pinjieCommonMessage("chat", content))
            } else {
                Utils.showToast(this, "输入不能为空")
            }
        } else if (v == this.findViewById<AppCompatTextView>(R.id.tvAttention)) {
            // Follows or unfollows depending on hasLiked, which liked sets at startup and like and
            // unLike update on success.
            if (hasLiked) {
                unLike()
            } else {
                like()
            }
        } else if (v == this.findViewById<View>(R.id.linJiangjie)) {
            // Opens the product page for selectProduct.id, with the room id appended as the source
            // parameter.
            WebProducActivity.show(this, selectProduct.id, Config.BASE_HTML_URL_CLIENT_PRODUCTDETAIL + selectProduct.id + '&' + "source=" + ConfigKeep.roomID)
        } else if (v == this.findViewById<AppCompatImageView>(R.id.ivJiangjieClose)) {
            // For assistants, closing the card also ends the explanation on the server and
            // broadcasts closeGood so that every viewer hides the card. The card's animation
            // listener is detached before the animation is cleared and the card hidden.
            if (isAssistant) {
                stopIntroduceLiveProduct()
                sendMsg(pinjieCommonMessage("closeGood", "关闭商品讲解"))
            }
            this.findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
            this.findViewById<View>(R.id.linJiangjie).clearAnimation()
            val linJiangjie = this.findViewById<View>(R.id.linJiangjie)
            linJiangjie.visibility = View.GONE
        } else if (v == this.findViewById<TextView>(R.id.tvCloseMiao)) {
            // This control is visible for sale-mode cards (status 3 or after saveLiveProduct);
            // assistants end the sale on the server and broadcast closeGood before the card is
            // hidden locally.
            if (isAssistant) {
                stopLiveSale()
                sendMsg(pinjieCommonMessage("closeGood", "关闭商品讲解"))
            }
            this.findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
            this.findViewById<View>(R.id.linJiangjie).clearAnimation()
            val linJiangjie = this.findViewById<View>(R.id.linJiangjie)
            linJiangjie.visibility = View.GONE
        } else if (v == this.findViewById<AppCompatTextView>(R.id.tvNum)) {
            // Opens the ranking dialog for this room when the online count is tapped.
            LiveRankDialogFragment.newInstance(mRoomId).show(supportFragmentManager, "RK")
        } else if (v == this.findViewById<TextView>(R.id.tvCommentType)) {
            // Chooses list-style chat: isWindow false, this button highlighted and the barrage
            // button greyed. Drawable bounds must be set before setCompoundDrawables or the icon
            // is not drawn.
            isWindow = false
            this.findViewById<TextView>(R.id.tvCommentType).setBackgroundResource(R.drawable.drawable_danmu_piao_pink)
            this.findViewById<TextView>(R.id.tvCommentType).setTextColor(ContextCompat.getColor(this, R.color.live_red))
            var drawable = resources.getDrawable(R.drawable.iv_live_comment_open)
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
            this.findViewById<TextView>(R.id.tvCommentType).setCompoundDrawables(drawable, null, null, null)

            this.findViewById<TextView>(R.id.tvWindowType).setBackgroundResource(R.drawable.drawable_danmu_comment_grey)
            this.findViewById<TextView>(R.id.tvWindowType).setTextColor(ContextCompat.getColor(this, R.color.C484848))
            var drawable1 = resources.getDrawable(R.drawable.iv_live_dan_close)
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight())
            this.findViewById<TextView>(R.id.tvWindowType).setCompoundDrawables(drawable1, null, null, null)
        } else if (v == this.findViewById<TextView>(R.id.tvWindowType)) {
            // Chooses barrage-style chat: isWindow true, with the highlight mirrored onto the
            // barrage button.
            isWindow = true
            this.findViewById<TextView>(R.id.tvCommentType).setBackgroundResource(R.drawable.drawable_danmu_comment_grey)
            this.findViewById<TextView>(R.id.tvCommentType).setTextColor(ContextCompat.getColor(this, R.color.C484848))
            var drawable = resources.getDrawable(R.drawable.iv_live_comment_close)
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
            this.findViewById<TextView>(R.id.tvCommentType).setCompoundDrawables(drawable, null, null, null)

            this.findViewById<TextView>(R.id.tvWindowType).setBackgroundResource(R.drawable.drawable_danmu_piao_pink)
            this.findViewById<TextView>(R.id.tvWindowType).setTextColor(ContextCompat.getColor(this, R.color.live_red))
            var drawable1 = resources.getDrawable(R.drawable.iv_live_dan_open)
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight())
            this.findViewById<TextView>(R.id.tvWindowType).setCompoundDrawables(drawable1, null, null, null)
        }
    }

    /**
     * Does the same as the tvCloseMiao branch, but without the isAssistant check and with a
     * different message text: it stops the sale, broadcasts closeGood and hides the card.
     */
    fun closeMiaoSha() {
        stopLiveSale()
        sendMsg(pinjieCommonMessage("closeGood", "关闭商品秒杀"))
        this.findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
        this.findViewById<View>(R.id.linJiangjie).clearAnimation()
        val linJiangjie = this.findViewById<View>(R.id.linJiangjie)
        linJiangjie.visibility = View.GONE
    }

    /**
     * With no argument, this loads the signed-in user's profile; an empty head URL is stored as an
     * empty string, and the team list is replaced wholesale.
     */
    fun getUserById() {
        RetrofitService.getInstance().getUserById().enqueue(object : Callback<UserResponse?> {
            override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
            ) {
                val userResponse = response.body()
                if (userResponse != null) {
                    userResponse.data?.let {
                        nickName = it.nickName
                        userId = it.userId
                        userPath = if (!TextUtils.isEmpty(it.headUrl)) it.headUrl else ""
                        team = it.team
                    }
                }
            }

            override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Loads the anchor's profile by anchorId to fill the avatar and name in the header; failures
     * leave the layout defaults.
     */
    fun getUserByAnthorId() {
        RetrofitService.getInstance().getUserById(anchorId).enqueue(object : Callback<UserResponse?> {
            override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
            ) {
                val userResponse = response.body()
                if (userResponse != null) {
                    userResponse.data?.let {
                        Glide.with(this@LivePlayerMainActivity).load(it.headUrl).apply(Config.optionHeadUrl).into(this@LivePlayerMainActivity.findViewById<RoundedImageView>(R.id.ivUserHead))
                        this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvName).text = it.nickName
                    }
                }
            }

            override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Shows the anchor's follower count with a fixed label prefix; it is refreshed after each
     * successful like or unLike.
     */
    fun likeCount() {
        RetrofitService.getInstance().likeCount(anchorId).enqueue(object : Callback<CommonLikeResponse?> {
            override fun onResponse(
                    call: Call<CommonLikeResponse?>,
                    response: Response<CommonLikeResponse?>
            ) {
                val likeResponse = response.body()
                if (likeResponse != null && likeResponse.success) {
                    this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvLiveNum).text = "粉丝：" + likeResponse.data
                }
            }

            override fun onFailure(call: Call<CommonLikeResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Always toasts the server's errorMsg text. Only on success does it mark the user as
     * following, refresh the count and broadcast an operation line to the room.
     */
    fun like() {
        RetrofitService.getInstance().like(anchorId).enqueue(object : Callback<CommonLikeResponse?> {
            override fun onResponse(
                    call: Call<CommonLikeResponse?>,
                    response: Response<CommonLikeResponse?>
            ) {
                val likeResponse = response.body()
                if (likeResponse != null) {
                    ToastUtils.showShort(likeResponse.errorMsg)
                    if (likeResponse.success) {
                        hasLiked = true
                        this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvAttention).text = "已关注"
                        likeCount()
                        sendMsg(pinjieCommonMessage("operation", nickName + "关注了主播"))
                    }
                }
            }

            override fun onFailure(call: Call<CommonLikeResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Sends the report text chosen in ReportDialogFragment; the outcome is ignored.
     */
    fun report(content: String) {
        RetrofitService.getInstance().report(content).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }


    /**
     * Mirrors like: on success it clears hasLiked, resets the label, refreshes the count and
     * broadcasts the unfollow.
     */
    fun unLike() {
        RetrofitService.getInstance().unLike(anchorId).enqueue(object : Callback<CommonLikeResponse?> {
            override fun onResponse(
                    call: Call<CommonLikeResponse?>,
                    response: Response<CommonLikeResponse?>
            ) {
                val likeResponse = response.body()
                if (likeResponse != null) {
                    ToastUtils.showShort(likeResponse.errorMsg)
                    if (likeResponse.success) {
                        hasLiked = false
                        this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvAttention).text = "关注"
                        likeCount()
                        sendMsg(pinjieCommonMessage("operation", nickName + "取消了关注"))
                    }
                }
            }

            override fun onFailure(call: Call<CommonLikeResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Follow state read by the tvAttention click; it starts false until liked answers.
     */
    var hasLiked = false;
    /**
     * Maps the server flag: data "1" means following and "0" means not following; any other value
     * leaves hasLiked and the label unchanged.
     */
    fun liked() {
        RetrofitService.getInstance().liked(anchorId).enqueue(object : Callback<CommonLikeResponse?> {
            override fun onResponse(
                    call: Call<CommonLikeResponse?>,
                    response: Response<CommonLikeResponse?>
            ) {
                val likeResponse = response.body() ?: return
                if (likeResponse.success) {
                    when (likeResponse.data.toString()) {
                        "1" -> {
                            hasLiked = true
                            this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvAttention).text = "已关注"
                        }
                        "0" -> {
                            hasLiked = false
                            this@LivePlayerMainActivity.findViewById<AppCompatTextView>(R.id.tvAttention).text = "关注"
                        }
                    }
                }
            }

            override fun onFailure(call: Call<CommonLikeResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Tells the server the viewer left; called from closeCurrentLive without waiting for the
     * reply.
     */
    fun exitRoom() {
        RetrofitService.getInstance().exitRoom(mRoomId).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Only an accepted close broadcasts adminClose; because sendMsg echoes it locally, the admin's
     * own screen also starts the 3-second exit. A rejected close toasts the server message.
     */
    fun closeRoomAuth() {
        RetrofitService.getInstance().closeRoomAuth(mRoomId).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
                val body = response?.body() ?: return
                if (body.success) {
                    sendMsg(pinjieCommonMessage("adminClose", "管理员关闭了该主播的直播间"))
                } else {
                    ToastUtils.showShort(body.errorMsg)
                }
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Applies a ban of the given type to userId in this room; the response is ignored.
     */
    fun bannedRoom(userId: String, type: Int) {
        RetrofitService.getInstance().banned(mRoomId, userId, type).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Blacklists userId in this room; the response is ignored.
     */
    fun blackRoom(userId: String) {
        RetrofitService.getInstance().black(mRoomId, userId).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }


    /**
     * Text that is not valid JSON for LiveMessage is dropped silently by runCatching. Each action
     * either acts directly or sets baseMultiItemEntity, which is appended to the chat list at the
     * end. For example, {"action":"chat","isWindow":false,...} becomes a COMMON_TYPE_ITEM_1 row,
     * while ban and join notices use COMMON_TYPE_ITEM_0.
     */
    fun handleMsg(messageText: String) {
        println("messageText==" + messageText)
        var baseMultiItemEntity: BaseMultiItemEntity? = null
        val liveMessage = runCatching { Gson().fromJson(messageText, LiveMessage::class.java) }.getOrNull() ?: return
        when (liveMessage.action) {
            "beginLive" -> {
                // beginLive restarts playback using the current URL and play type.
                startPlay()
            }
            "endTopic" -> {
                // Looks for a file named by the stored stopImg value under IMG_DOWN_PATH; if it
                // cannot be loaded as a bitmap, the bundled stop thumbnail is shown instead, and
                // then playback stops.
                val stopImgURl = ConfigKeep.getString("stopImg", "")!!
                val bitmap = GiftFrameLayout.getLoacalBitmap(File(Config.IMG_DOWN_PATH + "/" + stopImgURl).path)
                this.findViewById<ImageView>(R.id.ivFengMian).visibility = View.VISIBLE
                bitmap?.let {
                    this.findViewById<ImageView>(R.id.ivFengMian).setImageBitmap(bitmap)
                }?: kotlin.run {
                    this.findViewById<ImageView>(R.id.ivFengMian).setImageResource(R.drawable.iv_live_stop_thumb)
                }
                stopLoadingAnimation()
                stopPlay()
            }
            "goods", "introduce" -> {
                // Both product actions fetch the product by id, and the card is shown only after
                // that request returns.
                if (!TextUtils.isEmpty(liveMessage.productId)) {
                    getLiveProductById(liveMessage.productId!!)
                }
            }
            "closeGood" -> {
                this.findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
                this.findViewById<View>(R.id.linJiangjie).clearAnimation()
                val linJiangjie = this.findViewById<View>(R.id.linJiangjie)
                linJiangjie.visibility = View.GONE
            }
            "kickOut" -> {
                // Acts only when the message field equals this room id; the 1000 ms delay leaves
                // the toast visible before closeCurrentLive exits the room.
                if (liveMessage.message == mRoomId) {
                    ToastUtils.showShort("您已被管理员踢出房间")
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            closeCurrentLive()
                        }
                    }, 1000)
                }
            }
            "bannedAll" -> {
                // Blocks the comment button for this viewer and also records the notice in the
                // list.
                isCanSendMsg = false
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "unbannedAll" -> {
                isCanSendMsg = true
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "banned", "operation" -> {
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "chat" -> {
                // Barrage chats go to the danmaku view and are not added to the list; other chats
                // become list rows.
                if (liveMessage.isWindow) {
                    addDanmaku(liveMessage.message, false)
                } else {
                    baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_1, messageText)
                }
            }
            "numberOfOnline" -> {
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "bigGift" -> {
            }
            "gift" -> {
                // Builds the animation model from the message; giftNumber is parsed with toInt, so
                // a missing or non-numeric value throws. The gift id is always mGiftName, and
                // setHitCombo runs only when currentStart is true.
                val liveMessage = Gson().fromJson(messageText, LiveMessage::class.java)
                liveMessage?.let {
                    this.giftModel = GiftModel()
                    giftModel!!.setGiftId(mGiftName).setGiftName(it.giftName).setGiftCount(it.giftNumber!!.toInt()).setGiftPic(it.giftType).setSendUserId(it.clientId).setSendUserName(it.nickName).setSendUserPic(it.userPath).setSendGiftTime(System.currentTimeMillis()).setCurrentStart(currentStart)
                }
                if (currentStart) {
                    giftModel!!.setHitCombo(liveMessage.giftNumber!!.toInt())
                }
                giftControl.loadGift(giftModel)
            }
            "adminClose" -> {
                // Shows a blocking progress dialog for 3000 ms and then exits; it is skipped if
                // the activity is already finishing, so the dialog cannot attach to a dying
                // window.
                if (!isFinishing){
                    var proDialog: ProgressDialog = ProgressDialog.show(this@LivePlayerMainActivity,"提示", "管理员关闭了该主播的直播间，3s后退出！")
                    Handler().postDelayed(object:Runnable{
                        override fun run() {
                            proDialog.dismiss()
                            closeCurrentLive()
                        }
                    },3000)
                }

            }
        }
        // Appends at the tail and scrolls toward it so the newest line is visible.
        if (baseMultiItemEntity != null) {
            adapter.addData(adapter.data.size, baseMultiItemEntity)
            this.findViewById<RecyclerView>(R.id.recycleView).smoothScrollToPosition(adapter.data.size)
        }
    }

    /**
     * Gift catalogue and balance filled by giftList and passed to GiftDialogFragment.
     */
    var gifts: ArrayList<Gift> = ArrayList()
    var virtualCurrency = ""
    var anchorId = ""
    /**
     * The JVM name avoids a clash with Activity.getTitle(), which returns CharSequence while this
     * property's getter would return String with the same signature.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    var preHeatPoster = ""
    var poster = ""
    var liveImg = ""
    var shareUrl = ""
    var shareModeImgUrl = ""
    var anchor = ""
    var isAssistant = false
    /**
     * Runs on the main thread. GET_MESSAGE feeds the text into handleMsg and requires a non-null
     * message; a payment success reloads gifts to refresh the balance; a share success broadcasts
     * an operation line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.message)
        when (event.type) {
            MessageEvent.GET_MESSAGE -> {
                handleMsg(event.message!!)
            }
            MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS -> {
                giftList()
            }
            MessageEvent.LIVE_SHARE_SUC -> {
                sendMsg(pinjieCommonMessage("operation", nickName + "分享了直播"))
            }
        }
    }

    /**
     * Created in initPlayView; handleMsg appends to it, so it must exist before any message
     * arrives.
     */
    lateinit var adapter: LiveDanListAdapter
    /**
     * Set in initData; isInitialized guards the MQTT cleanup in the exit dialog and in onDestroy.
     */
    lateinit var beat: Intent
    /**
     * Registers for EventBus here, paired with the unregister in onDestroy. The player is created
     * but not started, and the adapter receives the admin flag that initData has already set.
     */
    private fun initPlayView() {
        EventBusUtil.register(this)
        this.mVideoView = this.findViewById(R.id.liveplayer_video_view)
        this.mVideoView!!.setLogMargin(12.0f, 12.0f, 110.0f, 60.0f)
        this.mVideoView!!.showLog(false)
        this.mPlayerConfig = TXLivePlayConfig()
        this.mLivePlayer = TXLivePlayer(mContext)
        this.mImageLoading = findViewById(R.id.liveplayer_iv_loading)
        adapter = LiveDanListAdapter(this, ArrayList(), BannedDialogAction(this))
        this.findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(this)
        adapter.isAdminUser = admin
        this.findViewById<RecyclerView>(R.id.recycleView).adapter = adapter
        initGitLayout()
    }

    /**
     * Gift animations are laid out in giftParent through GiftControl with the given count and
     * custom animation; setHideMode(false) is passed on unchanged.
     */
    fun initGitLayout() {
        giftControl = GiftControl(this)
        giftControl.setGiftLayout(findViewById<LinearLayout>(R.id.giftParent), 3)
                .setHideMode(false)
                .setCustormAnim(CustormAnim())
    }

    /**
     * The play button toggles between startPlay and stopPlay based on mIsPlaying.
     */
    private fun initPlayButton() {
        this.mButtonPlay = this.findViewById(R.id.liveplayer_btn_play)
        this.mButtonPlay!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                togglePlay()
            }
        })
    }

    /**
     * The selector starts at index 1; index 0 turns hardware decoding on, and any other index
     * turns it off. setHWDecode restarts playback if it is playing.
     */
    private fun initHWDecodeButton() {
        this.mLayoutHWDecode = this.findViewById(R.id.liveplayer_rsv_decode)
        val button = findViewById<View>(R.id.liveplayer_btn_decode)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mLayoutHWDecode!!.setVisibility(View.VISIBLE)
            }
        })
        mLayoutHWDecode!!.setTitle(R.string.liveplayer_hw_decode)
        val values = resources.getStringArray(R.array.liveplayer_hw_decode)
        mLayoutHWDecode!!.setData(values, 1)
        mLayoutHWDecode!!.setRadioSelectListener(object : RadioSelectView.RadioSelectListener {
            override fun onClose() {
                mLayoutHWDecode!!.setVisibility(View.GONE)
            }

            override fun onChecked(
                    prePos: Int,
                    preBtn: RadioSelectView.RadioButton,
                    curPos: Int,
                    curBtn: RadioSelectView.RadioButton
            ) {
                mLayoutHWDecode!!.setVisibility(View.GONE)
                if (curPos == 0) {
                    Toast.makeText(applicationContext, R.string.liveplayer_toast_start_hw_decode, Toast.LENGTH_SHORT).show()
                } else if (curPos == 1) {
                    Toast.makeText(applicationContext, R.string.liveplayer_toast_close_hw_decode, Toast.LENGTH_SHORT).show()
                }
                setHWDecode(curPos)
            }
        })
    }

    /**
     * Only picks the button background from the current rotation; it never calls
     * setRenderRotation, so the rotation stays at its initial portrait value here.
     */
    private fun initRenderRotationButton() {
        this.mButtonRenderRotation = this.findViewById(R.id.liveplayer_btn_render_rotate_landscape)
        this.mButtonRenderRotation!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val rotation = getRenderRotation()
                if (rotation == TXLiveConstants.RENDER_ROTATION_PORTRAIT) {
                    mButtonRenderRotation!!.setBackgroundResource(R.drawable.liveplayer_render_rotate_portrait)
                } else if (rotation == TXLiveConstants.RENDER_ROTATION_LANDSCAPE) {
                    mButtonRenderRotation!!.setBackgroundResource(R.drawable.liveplayer_render_rotate_landscape)
                }
            }
        })
    }

    /**
     * Like the rotation button, this reads mRenderMode to choose an icon and does not change the
     * mode.
     */
    private fun initRenderModeButton() {
        this.mButtonRenderMode = this.findViewById(R.id.liveplayer_btn_render_mode_fill)
        this.mButtonRenderMode!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val renderMode = getRenderMode()
                if (renderMode == TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN) {
                    mButtonRenderMode!!.setBackgroundResource(R.drawable.liveplayer_render_mode_fill)
                } else if (renderMode == TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION) {
                    mButtonRenderMode!!.setBackgroundResource(R.drawable.liveplayer_adjust_mode_btn)
                }
            }
        })
    }

    /**
     * The strategy panel toggles visibility on each tap. Picking index 0 sets the log window's
     * cache time to 1 and any other index sets it to 5, matching the buffers in setCacheStrategy.
     */
    private fun initCacheStrategyButton() {
        this.mLayoutCacheStrategy = this.findViewById(R.id.liveplayer_rsv_cache_strategy)
        this.mImageCacheStrategyShadow = this.findViewById(R.id.liveplayer_btn_cache_strategy_shadow)
        this.mButtonCacheStrategy = this.findViewById(R.id.liveplayer_btn_cache_strategy)
        this.mButtonCacheStrategy!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val visibility = mLayoutCacheStrategy!!.getVisibility()
                mLayoutCacheStrategy!!.setVisibility(if (visibility == View.VISIBLE) View.GONE else View.VISIBLE)
            }
        })

        this.mLayoutCacheStrategy!!.setTitle(R.string.liveplayer_cache_strategy)
        val array = resources.getStringArray(R.array.liveplayer_cache_strategy)
        this.mLayoutCacheStrategy!!.setData(array, 2)
        this.mLayoutCacheStrategy!!.setRadioSelectListener(object : RadioSelectView.RadioSelectListener {
            override fun onClose() {
                mLayoutCacheStrategy!!.setVisibility(View.GONE)
            }

            override fun onChecked(
                    prePos: Int,
                    preBtn: RadioSelectView.RadioButton,
                    curPos: Int,
                    curBtn: RadioSelectView.RadioButton
            ) {
                if (curPos == 0) {
                    mLogInfoWindow!!.setCacheTime(1f)
                } else {
                    mLogInfoWindow!!.setCacheTime(5f)
                }
                setCacheStrategy(curPos)
                mLayoutCacheStrategy!!.setVisibility(View.GONE)
            }
        })
        // This call returns early because mCacheStrategy already starts at 2; the player config
        // therefore keeps its library defaults until the user picks a different index.
        setCacheStrategy(2)
        mLogInfoWindow!!.setCacheTime(5f)
    }

    /**
     * While acceleration is being turned on, the cache strategy button is disabled and shaded;
     * turning it off restores the button only when mActivityPlayType is not 2.
     */
    private fun initAccButton() {
        this.mButtonAcc = this.findViewById(R.id.liveplayer_btn_acc)
        this.mButtonAcc!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isAcc) {
                    if (mActivityPlayType != 2) {
                        mButtonCacheStrategy!!.setClickable(true)
                        mImageCacheStrategyShadow!!.setVisibility(View.GONE)
                        mButtonAcc!!.setBackgroundResource(R.drawable.liveplayer_acc)
                    }
                } else {
                    mImageCacheStrategyShadow!!.setVisibility(View.VISIBLE)
                    mButtonCacheStrategy!!.setClickable(false)
                }
                toggleAcc()
            }
        })
    }

    /**
     * The top-left back button destroys the player before finishing, so onDestroy's destroyPlayer
     * finds everything already released.
     */
    private fun initNavigationBack() {
        this.findViewById<View>(R.id.liveplayer_ibtn_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                destroyPlayer()
                finish()
            }
        })
    }

    /**
     * Taps cycle through three states: count 0 shows the log window with the video log off, count
     * 1 shows only the video log, and count 2 hides both, because any open window is dismissed
     * first. The window is created after the listener is set but before any tap can occur.
     */
    private fun initLogInfo() {
        this.mImageLogInfo = this.findViewById(R.id.liveplayer_ibtn_right)
        this.mImageLogInfo!!.setImageResource(R.drawable.liveplayer_log_info_btn_show)
        this.mImageLogInfo!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mLogInfoWindow!!.isShowing()) {
                    mLogInfoWindow!!.dismiss()
                }
                val logIndex: Int = mLogClickCount % 3
                if (logIndex == 0) {
                    mLogInfoWindow!!.show(v)
                    showVideoLog(false)
                } else if (logIndex == 1) {
                    showVideoLog(true)
                } else if (logIndex == 2) {
                    showVideoLog(false)
                }
                mLogClickCount++
            }
        })

        this.mLogInfoWindow = LogInfoWindow(mContext)
    }

    /**
     * Every event is logged into the log window. The first I-frame or play begin hides the cover
     * image and spinner, a network disconnect or play end runs stopPlay, and loading restarts the
     * spinner. Any negative event code also toasts its message.
     */
    override fun onPlayEvent(event: Int, param: Bundle) {
        Log.d(TAG, "receive event: " + event + ", " + param.getString(TXLiveConstants.EVT_MSG))
        mLogInfoWindow!!.setLogText(null, param, event)
        when (event) {
            TXLiveConstants.PLAY_EVT_CHANGE_RESOLUTION -> {
                Log.d(TAG, "size " + param.getInt(TXLiveConstants.EVT_PARAM1) + "x" + param.getInt(TXLiveConstants.EVT_PARAM2));
            }
            TXLiveConstants.PLAY_EVT_GET_MESSAGE -> {
                // Decodes a stream-embedded message as UTF-8 and toasts it; a missing or empty
                // payload toasts an empty string.
                var data = param.getByteArray(TXLiveConstants.EVT_GET_MSG)
                var str = ""
                if (data != null && data.size > 0) {
                    try {
                        str = String(data, StandardCharsets.UTF_8)
                    } catch (e: Exception) {
                        str = ""
                        e.printStackTrace()
                    }
                }
                Toast.makeText(this.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            }
            TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME -> {
                this.findViewById<ImageView>(R.id.ivFengMian).visibility = View.GONE
                stopLoadingAnimation()
            }
            TXLiveConstants.PLAY_EVT_PLAY_BEGIN -> {
                Log.d("AutoMonitor", "PlayFirstRender,cost=" + (System.currentTimeMillis() - mStartPlayTS))
                this.findViewById<ImageView>(R.id.ivFengMian).visibility = View.GONE
                stopLoadingAnimation()
            }
            TXLiveConstants.PLAY_ERR_NET_DISCONNECT -> {
                stopPlay()
            }
            TXLiveConstants.PLAY_EVT_PLAY_END -> {
                stopPlay()
            }
            TXLiveConstants.PLAY_EVT_PLAY_LOADING -> {
                startLoadingAnimation()
            }
        }
        if (event < 0) {
            Toast.makeText(mContext, param.getString(TXLiveConstants.EVT_MSG), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logs CPU, resolution, speed, FPS and bitrates, and passes the bundle to the log window with
     * event 0.
     */
    override fun onNetStatus(bundle: Bundle) {
        Log.d(
                TAG,
                "Current status, CPU:" + bundle.getString(TXLiveConstants.NET_STATUS_CPU_USAGE) +
                        ", RES:" + bundle.getInt(TXLiveConstants.NET_STATUS_VIDEO_WIDTH) + "*" + bundle.getInt(TXLiveConstants.NET_STATUS_VIDEO_HEIGHT) +
                        ", SPD:" + bundle.getInt(TXLiveConstants.NET_STATUS_NET_SPEED) + "Kbps" +
                        ", FPS:" + bundle.getInt(TXLiveConstants.NET_STATUS_VIDEO_FPS) +
                        ", ARA:" + bundle.getInt(TXLiveConstants.NET_STATUS_AUDIO_BITRATE) + "Kbps" +
                        ", VRA:" + bundle.getInt(TXLiveConstants.NET_STATUS_VIDEO_BITRATE) + "Kbps"
        )
        mLogInfoWindow!!.setLogText(bundle, null, 0)
    }

    /**
     * Called on the UI thread after a failed fetch; it only stops the spinner and toasts.
     */
    fun onFetchURLFailure() {
        stopLoadingAnimation()
        Toast.makeText(mContext, R.string.liveplayer_error_get_test_res, Toast.LENGTH_LONG).show()
    }

    /**
     * Called on the UI thread after a fetch response; the url argument is not used, and playback
     * is not restarted here.
     */
    fun onFetchURLSuccess(url: String?) {
        stopLoadingAnimation()
        Toast.makeText(mContext, R.string.liveplayer_toast_fetch_test_res, Toast.LENGTH_LONG).show()
    }

    /**
     * Stops play before the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        stopPlay()
        super.onBackPressed()
    }

    /**
     * Stops the refresh timer, detaches from IM, releases the player and EventBus, and, if the
     * MQTT intent exists, unsubscribes and stops that service.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshOnlineNumberTimer?.cancel()
        quitGroup()
        destroyPlayer()
        EventBusUtil.unregister(this)
        if (this::beat.isInitialized) {
            MQTTService.unSubscribe()
            stopService(beat)
        }
    }

    /**
     * The loading image must hold an AnimationDrawable, because the cast throws otherwise.
     */
    private fun startLoadingAnimation() {
        if (this.mImageLoading != null) {
            this.mImageLoading!!.setVisibility(View.VISIBLE)
            val animationDrawable = this.mImageLoading!!.getDrawable() as AnimationDrawable
            animationDrawable.start()
        }
    }

    /**
     * Hides the spinner and stops its frames; it is safe to call repeatedly.
     */
    private fun stopLoadingAnimation() {
        if (this.mImageLoading != null) {
            this.mImageLoading!!.setVisibility(View.GONE)
            val animationDrawable = this.mImageLoading!!.getDrawable() as AnimationDrawable
            animationDrawable.stop()
        }
    }

    /**
     * Receives either a checkPlayURL code (-1, -2, -4, -5) or the player's own startPlay result.
     * Any non-zero value puts the UI back into its idle state, while 0 switches to the pause icon
     * on a black background.
     */
    fun onPlayStart(result: Int) {
        when (result) {
            -5 -> {
                AlertDialog.Builder(mContext)
                        .setTitle(R.string.liveplayer_error_play_video)
                        .setMessage(R.string.liveplayer_warning_low_latency_singed)
                        .setNegativeButton(R.string.liveplayer_btn_cancel, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                        .setPositiveButton(R.string.liveplayer_btn_ok,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(
                                            di: DialogInterface,
                                            which: Int
                                    ) {
                                        // Opens a documentation page in the browser through
                                        // ACTION_VIEW when the URL lacks txSecret.
                                        val uri: Uri = Uri.parse("https://cloud.tencent.com/document/product/454/7886#RealTimePlay")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        startActivity(intent)
                                        di.dismiss()
                                    }
                                }
                        )
                        .show()
            }
            -4 -> {
                Toast.makeText(mContext, R.string.liveplayer_warning_low_latency_format, Toast.LENGTH_SHORT).show()
            }
            -2 -> {
                Toast.makeText(mContext, R.string.liveplayer_warning_res_url_invalid, Toast.LENGTH_SHORT).show()
            }
            -1 -> {
                Toast.makeText(mContext, R.string.liveplayer_warning_res_url_empty, Toast.LENGTH_SHORT).show()
            }
            0 -> {
                startLoadingAnimation()
            }
        }
        if (result != 0) {
            mButtonPlay!!.setBackgroundResource(R.drawable.liveplayer_play_start_btn)
            mLayoutRoot!!.setBackgroundResource(R.drawable.liveplayer_content_bg)
            mImageRoot!!.setVisibility(View.VISIBLE)
            val bundle = Bundle()
            bundle.putString(TXLiveConstants.EVT_MSG, mContext!!.getResources().getString(R.string.liveplayer_warning_checkout_res_url));
            mLogInfoWindow!!.setLogText(null, bundle, 998)
        } else {
            mButtonPlay!!.setBackgroundResource(R.drawable.liveplayer_play_pause_btn)
            mLayoutRoot!!.setBackgroundColor(getResources().getColor(R.color.liveplayer_black))
            mImageRoot!!.setVisibility(View.GONE)
            val bundle = Bundle()
            bundle.putString(TXLiveConstants.EVT_MSG, mContext!!.getResources().getString(R.string.liveplayer_warning_checkout_res_url));
            mLogInfoWindow!!.setLogText(null, bundle, 999)
        }
    }

    /**
     * Restores the idle UI and clears the log window; stopPlay calls this even when there is no
     * player.
     */
    fun onPlayStop() {
        mButtonPlay!!.setBackgroundResource(R.drawable.liveplayer_play_start_btn)
        mLayoutRoot!!.setBackgroundResource(R.drawable.liveplayer_content_bg)
        mImageRoot!!.setVisibility(View.VISIBLE)
        mLogInfoWindow!!.clear()
        stopLoadingAnimation()
    }

    /**
     * Serves as both the IM group id and the server-side room id in every call that takes it.
     */
    var mRoomId: String = ""

    /**
     * Starts at 2, which is why the initial setCacheStrategy(2) is a no-op.
     */
    private var mCacheStrategy = 2
    private var mHWDecode: Boolean = false
    private var mRenderRotation = TXLiveConstants.RENDER_ROTATION_PORTRAIT
    var mGiftName = ""
    private var giftModel: GiftModel? = null
    private var currentStart = false
    fun startPlay() {
        val playURL: String = if (isAcc) mAccPlayURL else mPlayURL
        println("playURL==" + playURL)
        var result = checkPlayURL(playURL)
        if (result != 0) {
            mIsPlaying = false
        } else {
            mLivePlayer!!.setPlayerView(mVideoView)
            mLivePlayer!!.setPlayListener(this)
            mLivePlayer!!.enableHardwareDecode(mHWDecode)
            mLivePlayer!!.setRenderRotation(mRenderRotation)
            mLivePlayer!!.setRenderMode(mRenderMode)
            mPlayerConfig!!.setEnableMessage(true)
            mLivePlayer!!.setConfig(mPlayerConfig);
            if (isAcc) mCurrentPlayURLType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP_ACC

            result = mLivePlayer!!.startPlay(playURL, mCurrentPlayURLType);
            mIsPlaying = (result == 0)
            Log.d("video render", "timetrack start play")
            mStartPlayTS = System.currentTimeMillis();
        }
        onPlayStart(result);
    }

    /**
     * Detaches the listener before stopping, so no further onPlayEvent calls arrive, and
     * stopRecord runs first.
     */
    private fun stopPlay() {
        if (mLivePlayer != null) {
            mLivePlayer!!.stopRecord()
            mLivePlayer!!.setPlayListener(null)
            mLivePlayer!!.stopPlay(true)
        }
        mIsPlaying = false
        onPlayStop()
    }

    /**
     * Routes the play button to stop or start based on mIsPlaying.
     */
    private fun togglePlay() {
        Log.d(
                TAG,
                "togglePlay: mIsPlaying:" + mIsPlaying + ", mCurrentPlayType:" + mActivityPlayType
        )
        if (mIsPlaying) {
            stopPlay()
        } else {
            startPlay()
        }
    }

    /**
     * Stops current playback and fetches an accelerated URL; the fetch callbacks do not call
     * startPlay.
     */
    private fun startAcc() {
        isAcc = true
        stopPlay()
        fetchPlayURL()
    }

    /**
     * Switches back to the normal URL and restarts playback immediately.
     */
    private fun stopAcc() {
        isAcc = false
        stopPlay()
        startPlay()
    }

    /**
     * Flips between the two acceleration paths based on isAcc.
     */
    private fun toggleAcc() {
        if (isAcc) stopAcc() else startAcc()
    }

    /**
     * The guard lets only one fetch run at a time. A new client with 10-second timeouts is kept in
     * mOkHttpClient so destroyPlayer can cancel it. OkHttp callbacks arrive off the main thread,
     * hence runOnUiThread.
     */
    private fun fetchPlayURL() {
        if (mFetching) return
        mFetching = true
        startLoadingAnimation()
        mOkHttpClient = OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()
        val request: Request = Request.Builder().url("https://lvb.qcloud.com/weapp/utils/get_test_rtmpaccurl")
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build()

        Log.d(TAG, "start fetch push url");
        mOkHttpClient!!.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    mFetching = false
                    isAcc = false
                    onFetchURLFailure()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                runOnUiThread {
                    mFetching = false
                    onFetchURLSuccess(mAccPlayURL)
                }
            }
        })
    }

    private var mOkHttpClient: OkHttpClient? = null

    /**
     * Maps the strategy index to buffer settings: 0 is auto-adjust fixed at 1 s, 1 is no
     * auto-adjust fixed at 5 s, and 2 is auto-adjust between 1 s and 5 s. Passing the current
     * index returns without touching the config.
     */
    private fun setCacheStrategy(nCacheStrategy: Int) {
        if (mCacheStrategy == nCacheStrategy) return
        mCacheStrategy = nCacheStrategy
        when (nCacheStrategy) {
            0 -> {
                mPlayerConfig!!.setAutoAdjustCacheTime(true)
                mPlayerConfig!!.setMaxAutoAdjustCacheTime(1.0f)
                mPlayerConfig!!.setMinAutoAdjustCacheTime(1.0f)
                mLivePlayer!!.setConfig(mPlayerConfig)
            }
            1 -> {
                mPlayerConfig!!.setAutoAdjustCacheTime(false)
                mPlayerConfig!!.setMaxAutoAdjustCacheTime(5.0f)
                mPlayerConfig!!.setMinAutoAdjustCacheTime(5.0f)
                mLivePlayer!!.setConfig(mPlayerConfig)
            }
            2 -> {
                mPlayerConfig!!.setAutoAdjustCacheTime(true)
                mPlayerConfig!!.setMaxAutoAdjustCacheTime(5.0f)
                mPlayerConfig!!.setMinAutoAdjustCacheTime(1.0f)
                mLivePlayer!!.setConfig(mPlayerConfig)
            }
        }
    }

    private fun getRenderMode(): Int {
        return mRenderMode
    }

    /**
     * Stores the mode and applies it to the live player right away; mLivePlayer must still exist.
     */
    private fun setRenderMode(nRenderMode: Int) {
        mRenderMode = nRenderMode
        mLivePlayer!!.setRenderMode(nRenderMode)
    }

    private fun getRenderRotation(): Int {
        return mRenderRotation
    }

    /**
     * Stores the rotation and applies it right away; startPlay also reapplies it.
     */
    private fun setRenderRotation(nRenderRotation: Int) {
        mRenderRotation = nRenderRotation
        mLivePlayer!!.setRenderRotation(nRenderRotation)
    }

    /**
     * Index 0 enables hardware decoding and any other index disables it; a running stream is
     * restarted so the new decoder setting takes effect.
     */
    private fun setHWDecode(index: Int) {
        mHWDecode = index == 0
        if (mIsPlaying) {
            stopPlay()
            startPlay()
        }
    }

    /**
     * Toggles the video view's built-in log overlay.
     */
    private fun showVideoLog(nShowLog: Boolean) {
        this.mVideoView!!.showLog(nShowLog)
    }

    /**
     * Cancels pending OkHttp calls, stops and drops the player, destroys the video view and drops
     * the config; later null-checked calls such as stopPlay still work.
     */
    private fun destroyPlayer() {
        if (mOkHttpClient != null) {
            mOkHttpClient!!.dispatcher().cancelAll()
        }
        if (mLivePlayer != null) {
            mLivePlayer!!.stopPlay(true)
            this.mLivePlayer = null;
        }
        if (mVideoView != null) {
            this.mVideoView!!.onDestroy()
            this.mVideoView = null
        }
        this.mPlayerConfig = null
    }

    // Returns 0 when the URL fits the current play type, otherwise the negative code handled in onPlayStart
    private fun checkPlayURL(playURL: String?): Int {
        if (TextUtils.isEmpty(playURL)) return -1;
        if (!playURL!!.startsWith("http://") && !playURL.startsWith("https://") && !playURL.startsWith("rtmp://") && !playURL.startsWith("/")) return -2
        val isRTMPURL = playURL.startsWith("rtmp://");
        val isFLVURL = (playURL.startsWith("http://") || playURL.startsWith("https://")) && playURL.contains(".flv")
        if (mActivityPlayType == 1) {
            if (isRTMPURL) {
                mCurrentPlayURLType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP
                return 0;
            }
            if (isFLVURL) {
                mCurrentPlayURLType = TXLivePlayer.PLAY_TYPE_LIVE_FLV
                return 0;
            }
        } else if (mActivityPlayType == 2) {
            if (!isRTMPURL) return -4;

            if (!playURL.contains("txSecret")) return -5
            mCurrentPlayURLType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP_ACC
            return 0;
        }
        return -2;
    }

    /**
     * Hides the keyboard using the comment input's window token.
     */
    fun hideWindow() {
        (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this.findViewById<EditText>(R.id.commentInPut).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The activity only sees touches that no view consumed; on finger up it closes both comment
     * panels and the keyboard, then keeps the default handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            this.findViewById<LinearLayoutCompat>(R.id.commentLayout).visibility = View.GONE
            this.findViewById<LinearLayout>(R.id.linComment).visibility = View.GONE
            hideWindow()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Enqueues the exit report, stops play and finishes; the remaining teardown happens in
     * onDestroy.
     */
    fun closeCurrentLive() {
        exitRoom()
        stopPlay()
        finish()
    }


    /**
     * The product shown on the card and used by the card buttons and the sale dialog. id
     * identifies the product for pages and the start call, while wId (taken from the response's
     * data.id) identifies the live-product record for the stop, stop-sale and save calls.
     */
    var selectProduct: Product = Product()
    /**
     * If the response has no product, selectProduct is already left unchanged and no card is
     * shown. An empty or "0.00" live price falls back to the product price; for example,
     * data.price "0.00" with product.price "59.00" shows 59.00.
     */
    fun getLiveProductById(id: String) {
        RetrofitService.getInstance().getLiveProductById(id).enqueue(object : Callback<ProductDetailResponse?> {
            override fun onResponse(call: Call<ProductDetailResponse?>, response: Response<ProductDetailResponse?>) {
                val body = response?.body()
                if (body != null && body.data != null) {
                    val data = body.data
                    selectProduct = data!!.product ?: return
                    selectProduct.wId = data.id
                    selectProduct.stock = data.stock
                    if (TextUtils.isEmpty(data!!.price) || data!!.price == "0.00") {
                        selectProduct.showPrice = data!!.product!!.price
                    } else {
                        selectProduct.showPrice = data!!.price
                    }
                    selectProduct.status = data!!.status
                    selectProduct.explaining = data!!.explaining
                    showProductJiangjie()
                }
            }

            override fun onFailure(call: Call<ProductDetailResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Restores whatever product is already being explained when the viewer enters. Unlike
     * getLiveProductById, only an empty live price falls back here, so "0.00" is shown as is.
     */
    fun getIntroduceLiveProduct() {
        RetrofitService.getInstance().getIntroduceLiveProduct(mRoomId).enqueue(object : Callback<ProductDetailResponse?> {
            override fun onResponse(call: Call<ProductDetailResponse?>, response: Response<ProductDetailResponse?>) {
                val body = response?.body()
                if (body != null && body.success) {
                    val data = body.data
                    if (data != null && data.product != null) {
                        selectProduct = data!!.product!!
                        selectProduct.wId = data.id
                        selectProduct.stock = data.stock
                        if (TextUtils.isEmpty(data.price)) {
                            selectProduct.showPrice = data.product!!.price
                        } else {
                            selectProduct.showPrice = data.price
                        }
                        selectProduct.status = data.status
                        selectProduct.explaining = data.explaining
                        showProductJiangjie()
                    }
                }
            }

            override fun onFailure(call: Call<ProductDetailResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Shows and animates the card and uses the first comma-separated picture. Assistants see sale
     * settings and, for status 3, the sale close control; other viewers see a buy button. The buy
     * string joins id, image, URL-encoded name and price: id "12", pictures "a.jpg,b.jpg", name
     * "Tea Cup", price "59.00" gives "12,a.jpg,Tea+Cup,59.00". The click listener is replaced each
     * time.
     */
    fun showProductJiangjie() {
        this.findViewById<View>(R.id.linJiangjie).visibility = View.VISIBLE
        val inUp = AnimationUtils.loadAnimation(applicationContext, R.anim.product_in)
        this.findViewById<View>(R.id.linJiangjie).startAnimation(inUp)
        this.findViewById<TextView>(R.id.tvJiangjieName).text = selectProduct.name
        this.findViewById<TextView>(R.id.tvJiangjiePrice).text = Utils.getMoneyFlag() + selectProduct.showPrice
        var productImg = if (!TextUtils.isEmpty(selectProduct.pictures)) selectProduct.pictures!!.split(",")[0] else ""
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(applicationContext).load(productImg).into(this.findViewById<RatioImageView>(R.id.ivJiangjieImg))
        }
        if (isAssistant) {
            this.findViewById<TextView>(R.id.tvJiangjieSetting).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tvJiangjieSetting).text = "秒杀设置"
            if (selectProduct.status == 3) {
                this.findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.GONE
                this.findViewById<TextView>(R.id.tvCloseMiao).visibility = View.VISIBLE
            } else {
                this.findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.tvCloseMiao).visibility = View.GONE
            }
        } else {
            this.findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tvCloseMiao).visibility = View.GONE
            this.findViewById<TextView>(R.id.tvJiangjieSetting).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tvJiangjieSetting).text = "直接购买"
        }
        val productJiangjie = selectProduct.id + "," + productImg + "," + URLEncoder.encode(selectProduct.name, "UTF-8") + "," + selectProduct.showPrice
        this.findViewById<TextView>(R.id.tvJiangjieSetting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isAssistant) {
                    showMiaoShaDailog()
                } else {
                    WebProducActivity.show(this@LivePlayerMainActivity, selectProduct.id, Config.BASE_HTML_URL_CLIENT_PRODUCTBUY + productJiangjie + '&' + "source=" + ConfigKeep.roomID)
                }
            }
        })
    }

    /**
     * Starts explaining selectProduct by its id with flag 0, and shows the card only if the server
     * accepts.
     */
    fun introduceLiveProduct() {
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.id, 0).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
                val body = response?.body()
                if (body != null) {
                    if (body.success) {
                        showProductJiangjie()
                    } else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Ends the explanation by wId with flag 1; the response is ignored.
     */
    fun stopIntroduceLiveProduct() {
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.wId, 1).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * Ends the flash sale for the wId record; the response is ignored.
     */
    fun stopLiveSale() {
        RetrofitService.getInstance().stopLiveSale(selectProduct.wId).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }

    /**
     * The flag is cleared after show and before setting the content so the price and stock fields
     * can bring up the keyboard inside the AlertDialog. Price is prefilled only when showPrice is
     * non-empty and differs from the base price, and stock only when it is positive; confirming
     * requires both fields.
     */
    fun showMiaoShaDailog() {
        val dialog = AlertDialog.Builder(this)
                .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setContentView(R.layout.dialog_product_miaosha_setting)
        var ivImg = dialog.findViewById<ImageView>(R.id.ivImg)
        var tvName = dialog.findViewById<TextView>(R.id.tvName)
        var tvPrice = dialog.findViewById<TextView>(R.id.tvPrice)
        tvName.text = selectProduct.name
        tvPrice.text = Utils.getMoneyFlag() + selectProduct.showPrice
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(this).load(selectProduct.pictures!!.split(",")[0]).into(ivImg!!)
        }
        var ivMiaoshaClose = dialog.findViewById<ImageView>(R.id.ivClose)
        var tvSure = dialog.findViewById<TextView>(R.id.tvSure)
        ivMiaoshaClose.setOnClickListener { dialog.dismiss() }
        val etPrice = dialog.findViewById<EditText>(R.id.etPrice)
        if (selectProduct.showPrice != selectProduct.price && !TextUtils.isEmpty(selectProduct.showPrice)) {
            etPrice.setText(selectProduct.showPrice)
        }
        val etStock = dialog.findViewById<EditText>(R.id.etStock)
        if (selectProduct.stock > 0) {
            etStock.setText(selectProduct.stock.toString())
        }
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val price = etPrice.editableText.toString()
                val stock = etStock.editableText.toString()
                if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(stock)) {
                    saveLiveProduct(selectProduct.wId, price, stock, dialog)
                } else {
                    ToastUtils.showShort("秒杀金额/数量为必填项")
                }
            }
        })
    }

    /**
     * On success, switches the card to sale mode and updates only the displayed price locally
     * before closing the dialog; stock is not copied back into selectProduct.
     */
    fun saveLiveProduct(productId: String, price: String, stock: String, dialog: AlertDialog) {
        RetrofitService.getInstance().saveLiveProduct(productId, price, stock).enqueue(object : Callback<CommonResponse?> {
            override fun onResponse(call: Call<CommonResponse?>, response: Response<CommonResponse?>) {
                val body = response?.body()
                if (body != null) {
                    if (body.success) {
                        ToastUtils.showShort("设置成功")
                        this@LivePlayerMainActivity.findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.GONE
                        this@LivePlayerMainActivity.findViewById<TextView>(R.id.tvCloseMiao).visibility = View.VISIBLE
                        selectProduct.showPrice = price
                        this@LivePlayerMainActivity.findViewById<TextView>(R.id.tvJiangjiePrice).text = Utils.getMoneyFlag() + selectProduct.showPrice
                        dialog.dismiss();
                    } else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }
            }

            override fun onFailure(call: Call<CommonResponse?>, t: Throwable) {
            }
        })
    }


    /**
     * Caps the comment at 40 characters. When the text exceeds that, it toasts and deletes from
     * one before the selection start up to the selection end; typing a 41st character at the end
     * with the cursor at 41 deletes range 40 to 41.
     */
    var mTextWatcher: TextWatcher = object : TextWatcher {
        // Latest text captured in onTextChanged and measured in afterTextChanged.
        private var temp: CharSequence? = null
        private var editStart = 0
        private var editEnd = 0
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            temp = s
        }

        override fun afterTextChanged(s: Editable) {
            editStart = this@LivePlayerMainActivity.findViewById<EditText>(R.id.commentInPut).selectionStart
            editEnd = this@LivePlayerMainActivity.findViewById<EditText>(R.id.commentInPut).selectionEnd
            if (temp!!.length > 40) {
                Toast.makeText(this@LivePlayerMainActivity,
                        "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT)
                        .show()
                s.delete(editStart - 1, editEnd)
                val tempSelection = editStart
                this@LivePlayerMainActivity.findViewById<EditText>(R.id.commentInPut).setText(s)
                this@LivePlayerMainActivity.findViewById<EditText>(R.id.commentInPut).setSelection(tempSelection)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    }

    /**
     * Serializes the sender's identity plus action, message and isWindow into one JSON object, for
     * example {"action":"chat","message":"hi","isWindow":false,...}; key order follows the
     * HashMap.
     */
    fun pinjieCommonMessage(action: String, message: String): String {
        var map = HashMap<String, Any>()
        map.put("userName", userName)
        map.put("nickName", nickName)
        map.put("team", team)
        map.put("grade", grade)
        map.put("userId", userId)
        map.put("admin", admin)
        map.put("userPath", userPath)
        map.put("userLevel", userLevel)
        map.put("action", action)
        map.put("message", message)
        map.put("clientId", clientId)
        map.put("isWindow", isWindow)
        return Gson().toJson(map)
    }

    /**
     * Assigned in initDanMuPP; while it is null, addDanmaku does nothing.
     */
    private var danmakuContext: DanmakuContext? = null


    /**
     * Last online count from getGroupOnlineMemberCount; it starts at 0 until the first successful
     * reply.
     */
    var tvLiveOnlineNum = 0

    /**
     * Starts true; bannedAll and unbannedAll messages switch it, and the comment button checks it.
     */
    var isCanSendMsg = true
    /**
     * Kept so quitGroup can remove exactly the listener that initialize added.
     */
    var msgListener: V2TIMSimpleMsgListener? = null
}
