/*
 * Runs the anchor side of a live room. initData reads the room id and anchor from the launching
 * intent and starts the MQTT service. intoRoom then asks the server to enter the room, and its
 * reply joins the IM group and prepares the pusher with the returned push and pull URLs. Room
 * events arrive as JSON text through the IM message listener and go through handleMsg, which
 * drives the chat list, danmaku, gift animations, the product card and the two remote player slots
 * used for co-hosting calls and PK. Outgoing messages are built by pinjieCommonMessage and sent by
 * sendMsg, whose success callback feeds the same text into handleMsg, so local and remote events
 * take one path. The pusher flags, the two PlayerViewContainer slots in mRemoteRenderViewList and
 * the player maps in AVSettingConfig are shared by the push, play, observer and teardown code, and
 * onDestroy stops and clears them.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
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
import com.ellefen.www.data.EnterRoom
import com.ellefen.www.data.GiftBean
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.data.PKAnchor
import com.ellefen.www.data.Product
import com.ellefen.www.data.Team
import com.ellefen.www.http.CommonLikeResponse
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.EnterRoomResponse
import com.ellefen.www.http.ProductDetailResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.StreamUrlResponse
import com.ellefen.www.http.UserResponse
import com.ellefen.www.multiitem.BaseMultiItemEntity
import com.ellefen.www.service.MQTTService
import com.ellefen.www.ui.adapter.LiveDanListAdapter
import com.ellefen.www.util.AVSettingConfig
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.DimenUtil
import com.ellefen.www.util.ErrorDialog
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.ellefen.www.view.MainItemRenderView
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
import com.tencent.liteav.beauty.TXBeautyManager
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.live2.V2TXLiveDef
import com.tencent.live2.V2TXLivePlayer
import com.tencent.live2.V2TXLivePlayerObserver
import com.tencent.live2.V2TXLivePusher
import com.tencent.live2.V2TXLivePusherObserver
import com.tencent.live2.impl.V2TXLivePlayerImpl
import com.tencent.live2.impl.V2TXLivePusherImpl
import com.tencent.rtmp.TXLivePushConfig

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import master.flame.danmaku.controller.DrawHandler
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser
import master.flame.danmaku.ui.widget.DanmakuView

import org.dync.giftlibrary.GiftControl
import org.dync.giftlibrary.GiftPanelControl
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftModel
import org.eclipse.paho.client.mqttv3.MqttException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One activity implements View.OnClickListener for every control. initMainView registers it on
 * each clickable view, and onClick tells them apart by comparing the clicked view with
 * findViewById results.
 */
class CameraPushLMMainActivity : FragmentActivity(), View.OnClickListener {

    companion object {
        private val TAG = CameraPushLMMainActivity::class.java.simpleName

        /**
         * initData reads both extras back with a non-null assertion, so a caller must supply both.
         * The key strings here and in initData must stay identical.
         */
        fun show(context: Context, anchor: String, mRoomId: String) {
            val intent = Intent(context, CameraPushLMMainActivity::class.java)
            intent.putExtra("anchor", anchor)
            intent.putExtra("mRoomId", mRoomId)
            context.startActivity(intent)
        }
    }

    /**
     * Read by togglePush to choose between pause and resume.
     */
    private var mIsResume = false
    /**
     * Set at the end of startPushSetting and cleared by stopPush. It records that pusher
     * configuration ran, not that pushing began.
     */
    private var mHasInitPusher = false
    /**
     * Becomes true in the pusher observer when the status reaches ConnectSuccess. It is read by
     * the start-live button, the PK button, the applyPK accept path and startPush's watchdog.
     * startPushSetting, stopPush and the observer's onError clear it.
     */
    private var mIsPusherStart = false
    private var mIsShowPusherDebugView = false
    /**
     * togglePush acts on pause or resume only while this is true.
     */
    private var mIsPushing = false
    private var mHasStopPusher = false
    /**
     * Null until intoRoom's successful reply runs startPushSetting. startPush returns early while
     * it is null, and stopPush and the beauty setup in startPushSetting assert it is non-null.
     */
    private var mLivePusher: V2TXLivePusher? = null
    /**
     * Starts true to match startCamera(true) in startPushSetting. switchCamera flips it and passes
     * the new value to the device manager, independent of the button's tag.
     */
    private var mFrontCamera = true
    /**
     * Container of the remote player views. setViewLayoutParams and the PK-stop branches make it
     * fill the screen, and setPKViewLayoutParams shrinks it to half the screen height.
     */
    lateinit var mLinView: LinearLayout
    /**
     * Passed to setEncoderMirror, so it mirrors the encoded stream viewers receive. The local
     * preview keeps the automatic render mirror.
     */
    var isOpenMirror = false

    private var mIsMuteAudio = false
    private var mIsMuteVideo = false
    /**
     * Filled from the enter-room reply's pushUrl just before startPushSetting, and used by
     * startPush.
     */
    private var mPusherURL = ""
    /**
     * Holds whichever remote stream was fetched last. intoRoom stores the room pullUrl, then
     * getPkStreamUrl and getLmStreamUrl overwrite it right before calling the layout method that
     * passes it to startPlay.
     */
    var mPullURL = ""
    /**
     * Doubles as the IM group id for joinGroup, sendMsg and quitGroup, and as the room parameter
     * of most server calls.
     */
    private var mRoomId = ""
    private var mLivePushConfig: TXLivePushConfig? = null
    /**
     * The push preview view. It shows the local camera and receives the pusher observer's loading,
     * volume and first-frame updates.
     */
    lateinit var mPushRenderView: MainItemRenderView
    /**
     * Bound to the PK render view and placed in slot 0 of mRemoteRenderViewList, which the PK
     * layout and the PK-stop branches use.
     */
    lateinit var mPlayerRenderView: MainItemRenderView
    /**
     * Placed in slot 1 of mRemoteRenderViewList, the co-host call slot used by setViewLayoutParams
     * and the stopCall branch.
     */
    lateinit var mPlayerRenderView2: MainItemRenderView
    /**
     * These three are written by the gift panel listener with the last selected gift. handleMsg
     * uses mGiftName as the gift id of received gifts.
     */
    var mGifturl = ""
    var mGiftName = ""
    var mGiftPrice = ""

    /**
     * When false, tapping the comment entry shows a muted notice instead of opening the input.
     */
    var isCanSendMsg = true
    var userName = ""
    var nickName = ""
    var userId = ""
    var grade = ""
    /**
     * Replaced by the profile's team list in getUserById and serialized into every message
     * pinjieCommonMessage builds.
     */
    var team: ArrayList<Team> = ArrayList()
    var userPath = ""
    /**
     * Device Android id set in initData and sent as clientId in each outgoing message. Received
     * gifts take the sender's clientId as the sender id.
     */
    var clientId = ""
    lateinit var adapter: LiveDanListAdapter
    lateinit var mViewpager: ViewPager
    lateinit var mRecyclerView: RecyclerView
    lateinit var mDotsLayout: LinearLayout
    lateinit var tvGiftNum: TextView
    lateinit var btnGift: Button
    /**
     * Built in initGitLayout over the giftParent layout. handleMsg hands each received gift model
     * to its loadGift.
     */
    lateinit var giftControl: GiftControl
    /**
     * The product shown on the explanation card. getIntroduceLiveProduct and getLiveProductById
     * replace it from the server, and saveLiveProduct updates its showPrice. The introduce,
     * stop-introduce and stop-sale requests read its id or wId.
     */
    var selectProduct = Product()

    /**
     * Intent for MQTTService, created and started in initData. Its non-null value is what lets
     * onMessageEvent subscribe to the PK topic and lets onDestroy unsubscribe and stop the
     * service.
     */
    var beat: Intent? = null
    /**
     * Starts true because startPushSetting applies beauty level 9. The beauty switch flips it and
     * sets the levels to 9 or 0.
     */
    var isOpenBeauty = true

    /**
     * Timers created by refreshOnlineNumber and refreshLives. onDestroy cancels both so their
     * tasks stop issuing requests.
     */
    var refreshOnlineNumberTimer: Timer? = null
    var refreshLiveTimer: Timer? = null
    /**
     * Latest online count from getGroupOnlineMemberCount; tvNum shows the same number.
     */
    var tvLiveOnlineNum = 0
    /**
     * Taken from the enter-room reply's level, or 0 when the reply has none. It is sent as
     * userLevel in outgoing messages.
     */
    var userLevel = 0

    /**
     * Key under which startPlay registers the current player view in playerViewScanMap and
     * resetPlayer removes it. It is a val, so both slots share the same key.
     */
    private val mScanPlayURL = ""

    private var mIsFrontCamera = true

    /**
     * Milliseconds the push and play watchdogs wait for the first success callback before
     * resetting.
     */
    private val PLAY_ERROR_TIMEOUT = 5000
    /**
     * Because this is a val set to CAMERA, startPushSetting takes the camera branch. The
     * screen-capture branch runs only if this value is changed.
     */
    private val mVideoSource = V2VideoSource.CAMERA //控制是推送摄像头还是推送屏幕
    /**
     * Main-thread handler that runs the push and play watchdogs. onDestroy removes all its
     * callbacks so a pending watchdog cannot reset views after teardown.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds exactly two containers once initMainView has run: index 0 for the PK stream and index
     * 1 for the co-host call stream. Every index access in this class assumes that setup.
     */
    private val mRemoteRenderViewList = ArrayList<PlayerViewContainer>()
    /**
     * Set together with type to "call" or "pk" when this side accepts a call or PK. beginMixStream
     * and stopMixStream send requests only when both are set, and a stopMixStream response clears
     * them.
     */
    var isReceiver = false
    /**
     * These room fields are filled from the enter-room reply. The three image fields keep their
     * previous value when the reply's value is empty.
     */
    var preHeatPoster = ""
    var poster = ""
    var liveImg = ""
    /**
     * Activity already declares getTitle(), so this property's getter gets another JVM name to
     * avoid a clashing signature.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    var type = ""
    /**
     * Built in intoRoom from Config.BASESHARE_URL, the room id and the reply's playUrl.
     */
    var shareUrl = ""
    var shareModeImgUrl = ""
    var anchor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(R.style.LivePusherBeautyTheme)
        setContentView(R.layout.activity_live_lianmai)

        // initData must run first because it sets mRoomId and anchor, which intoRoom, joinGroup
        // and the product fetch use. initMainView then binds the lateinit views that the later
        // steps touch.
        initData()
        initMainView()

        // Group and one-to-one text messages both go into handleMsg. A null one-to-one text is
        // passed as an empty string, which handleMsg drops when it does not parse into a
        // LiveMessage.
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

            override fun onRecvC2CTextMessage(msgID: String?, sender: V2TIMUserInfo?, text: String?) {
                super.onRecvC2CTextMessage(msgID, sender, text)
                println("onRecvC2CTextMessage${text})")
                handleMsg(text ?: "")
            }
        }
        // Registered before intoRoom, whose reply joins the group, so group messages are handled
        // from the moment the join succeeds. quitGroup removes it in onDestroy.
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().setGroupListener(object : V2TIMGroupListener() {
        })
        // These three requests run in parallel and may finish in any order. Until getUserById
        // returns, outgoing messages carry the nickname and user id copied from ConfigKeep in
        // initData.
        getUserById()
        getIntroduceLiveProduct()

        intoRoom()

        // Attaches the 40-character limit on the comment input.
        findViewById<EditText>(R.id.commentInPut).addTextChangedListener(mTextWatcher)
        initDanMuPP()
    }

    /**
     * Null until initDanMuPP runs; addDanmaku does nothing while it is null.
     */
    private var danmakuContext: DanmakuContext? = null

    /**
     * Prepares the danmaku view with a parser that returns an empty Danmakus. The view therefore
     * shows only items added at runtime by addDanmaku.
     */
    fun initDanMuPP() {
        danmakuContext = DanmakuContext.create()
        findViewById<DanmakuView>(R.id.danmakuView).enableDanmakuDrawingCache(true)
        findViewById<DanmakuView>(R.id.danmakuView).setCallback(object :
            DrawHandler.Callback {
            // The view can start only after preparation completes, so start() is issued from this
            // callback rather than right after prepare().
            override fun prepared() {
                findViewById<DanmakuView>(R.id.danmakuView).start()
            }

            override fun updateTimer(timer: DanmakuTimer?) {

            }

            override fun danmakuShown(danmaku: BaseDanmaku?) {
            }

            override fun drawingFinished() {
            }
        })
        findViewById<DanmakuView>(R.id.danmakuView).prepare(object : BaseDanmakuParser() {
            override fun parse(): IDanmakus {
                return Danmakus()
            }
        }, danmakuContext)
    }

    /**
     * Builds a right-to-left scrolling item: a fixed label before the text, white 16sp text and 5
     * px padding. A green border is added only when withBorder is true, and handleMsg passes
     * false.
     */
    private fun addDanmaku(content: String, withBorder: Boolean) {

        danmakuContext?.let {
            val danmaku = it.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL)
            danmaku.text = "管理员：$content"
            danmaku.padding = 5
            danmaku.textSize = Utils.sp2px(this, 16f)
            danmaku.textColor = ContextCompat.getColor(this, R.color.white)
            // Using the view's current time makes the item enter the screen at once instead of
            // waiting for a later timestamp.
            danmaku.time = findViewById<DanmakuView>(R.id.danmakuView).currentTime
            if (withBorder) {
                danmaku.borderColor = Color.GREEN
            }
            findViewById<DanmakuView>(R.id.danmakuView).addDanmaku(danmaku)
        }
    }

    fun joinGroup() {
        // Joins with an empty message. On success it announces arrival as a numberOfOnline
        // message, which the success path of sendMsg also adds to the local chat list.
        V2TIMManager.getInstance().joinGroup(mRoomId, "", object : V2TIMCallback {
            override fun onSuccess() {
                println("joinGroup加群成功")
                sendMsg(pinjieCommonMessage("numberOfOnline", "$nickName" + "来了"))
            }

            override fun onError(code: Int, desc: String) {
                println("joinGroup加群失败$desc")
            }
        })
    }

    /**
     * The success callback feeds the same JSON into handleMsg. The sender's own chat lines,
     * notices and actions, such as closeGood hiding the card, are thus processed locally like
     * received ones.
     */
    fun sendMsg(msg: String) {
        V2TIMManager.getInstance().sendGroupTextMessage(msg, mRoomId,
            1,
            object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(t: V2TIMMessage?) {
                    println("sendMessageOnSuccess")
                    handleMsg(msg)
                }

                override fun onError(code: Int, desc: String?) {
                    println("sendMessageOnError$code--$desc")
                    // Error 10017 is the one code given its own toast, the muted notice. Other
                    // failures are only printed.
                    if (code == 10017) {
                        ToastUtils.showShort("您已被管理员禁言")
                    }
                }
            })
    }

    fun quitGroup() {
        // The listener is removed before leaving, so no further message reaches handleMsg during
        // teardown. The quit result is ignored.
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().quitGroup(mRoomId, object : V2TIMCallback {
            override fun onSuccess() {
            }

            override fun onError(code: Int, desc: String?) {
            }
        })
    }

    /**
     * Creates and configures the RTC pusher but does not start pushing; startPush does that later
     * from the start-live button or the PK accept dialog. It is called from intoRoom's success
     * path after mPusherURL is set.
     */
    private fun startPushSetting() {
        println("mPusherURL==$mPusherURL")
        mIsPusherStart = false
        mLivePusher = V2TXLivePusherImpl(this, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC)
        mLivePushConfig = TXLivePushConfig()
        // The observer is attached before capture starts, so the first-frame and status callbacks
        // reach the preview view.
        mLivePusher?.setObserver(MyPusherObserver())
        AVSettingConfig.getInstance().pusherInstance = mLivePusher
        if (mVideoSource == V2VideoSource.CAMERA) {
            mLivePusher?.setRenderView(mPushRenderView.cloudView)
            mLivePusher?.startCamera(true)
            // Uses the front camera with autofocus, zoom ratio 1 and the torch off.
            mLivePusher?.deviceManager?.switchCamera(true)
            mLivePusher?.deviceManager?.enableCameraAutoFocus(true)
            mLivePusher?.deviceManager?.setCameraZoomRatio(1f)
            mLivePusher?.deviceManager?.enableCameraTorch(false)
        } else if (mVideoSource == V2VideoSource.SCREEN) {
            mLivePusher?.startScreenCapture()
        }
        // The preview mirror is left automatic, while the encoded stream follows isOpenMirror.
        mLivePusher?.setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeAuto)
        mLivePusher?.setEncoderMirror(isOpenMirror)
        mLivePusher?.setVideoQuality(
            V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540,
            V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait
        )

        mLivePusher?.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0)
        mLivePusher?.setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityDefault)
        mLivePusher?.deviceManager?.setSystemVolumeType(TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeAuto)
        mLivePusher?.deviceManager?.setAudioRoute(TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone)
        // Capture volume 100 is set before the microphone starts.
        mLivePusher?.audioEffectManager?.setVoiceCaptureVolume(100)
        mLivePusher?.startMicrophone()

        // This is the drawable the beauty switch in onClick uses for its on state, matching level
        // 9 applied next.
        findViewById<ImageView>(R.id.ivBeautySwitch).setImageResource(R.drawable.iv_live_meiyan_close)
        val mBeautyManager: TXBeautyManager = mLivePusher?.beautyManager!!
        mBeautyManager.setBeautyStyle(TXBeautyManager.TXBeautyStyleNature)
        mBeautyManager?.setBeautyLevel(9F)
        mBeautyManager?.setRuddyLevel(9F)
        mBeautyManager?.setWhitenessLevel(9F)
        mHasInitPusher = true
    }

    /**
     * Shows the co-host call in slot 1. Every remote view is hidden, the container is expanded to
     * full screen, and mPullURL, just set by getLmStreamUrl, is played. A message text of "audio"
     * shows the caller's avatar and nickname panel instead of the video view. The stream starts in
     * both cases; for audio its view stays hidden.
     */
    fun setViewLayoutParams(message: LiveMessage) {
        for (i in 0 until mRemoteRenderViewList.size) {
            val view = mRemoteRenderViewList[i].playerView
            view?.visibility = View.GONE
        }
        val isAudioOnly = message.message == "audio"
        val lp2 = mLinView.layoutParams
        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT
        mLinView.layoutParams = lp2
        val playerViewContainer = mRemoteRenderViewList[1]
        if (isAudioOnly) {
            findViewById<LinearLayout>(R.id.linAudio).visibility = View.VISIBLE
            Glide.with(this).load(message.userPath).apply(Config.optionHeadUrl)
                .into(findViewById<CircleImageView>(R.id.ivLMHead))
            findViewById<AppCompatTextView>(R.id.tvLMName).text = message.nickName
        } else {
            playerViewContainer.playerView?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivLianMaiClose).visibility = View.VISIBLE
        }
        startPlay(mPullURL, playerViewContainer)
    }

    /**
     * Shows the PK opponent in slot 0 with the container at half the screen height, e.g. 960 px on
     * a 1920 px tall screen. It reveals the PK panel and plays mPullURL, just set by
     * getPkStreamUrl.
     */
    fun setPKViewLayoutParams() {
        val lp = mLinView.layoutParams
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = DimenUtil.getScreenHeight(this) / 2
        mLinView.layoutParams = lp
        val playerViewContainer0 = mRemoteRenderViewList[0]
        playerViewContainer0.playerView?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.linPK).visibility = View.VISIBLE
        startPlay(mPullURL, playerViewContainer0)
    }

    /**
     * Schedules refreshLive on a Timer thread, first after 10 s and then every 20 s, until
     * onDestroy cancels it.
     */
    private fun refreshLives() {
        refreshLiveTimer = Timer()
        val refreshLiveTask = object : TimerTask() {
            override fun run() {
                refreshLive()
            }
        }
        refreshLiveTimer?.schedule(refreshLiveTask, 10000, 20000)
    }

    /**
     * Reports liveness to the server. Both callbacks are empty, so failures are silent.
     */
    fun refreshLive() {
        RetrofitService.getInstance().refreshLive()
            .enqueue(object : Callback<EnterRoomResponse> {
                override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<EnterRoomResponse>,
                    response: Response<EnterRoomResponse>
                ) {
                }
            })
    }

    /**
     * Asks the server to accept the given user's call in this room, ignoring the result. The call
     * stream is set up later, when an acceptCall room message reaches handleMsg.
     */
    fun acceptCall(userId: String) {
        RetrofitService.getInstance().acceptCall(userId, mRoomId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }


    /**
     * Starts pushing to mPusherURL. A nonzero result shows a toast and resets the pusher; -3 gets
     * its own longer message. Otherwise a watchdog checks after PLAY_ERROR_TIMEOUT whether the
     * observer has set mIsPusherStart, and resets the pusher if not.
     */
    fun startPush() {
        val pusher = mLivePusher ?: return
        val result = mLivePusher!!.startPush(mPusherURL)
        if (result != 0) {
            if (result == -3) {
                Toast.makeText(this, "推流失败：抱歉，RTC暂不支持同一台设备使用相同streamid同时推拉流", Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(this, "推流失败！", Toast.LENGTH_LONG).show()
            }
            resetPusher(pusher, mPushRenderView)
            return
        }

        // The watchdog is not cancelled on success; it just finds mIsPusherStart true and does
        // nothing.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!mIsPusherStart) {
                    Toast.makeText(this@CameraPushLMMainActivity, "推流失败！", Toast.LENGTH_SHORT).show()
                    Log.w(TAG, "[Pusher] pusher failed, timeout to receive local first video")
                    resetPusher(pusher, mPushRenderView)
                }
            }
        }, PLAY_ERROR_TIMEOUT.toLong())
    }

    /**
     * Validates url, derives a title, and creates a new player that renders into the container's
     * view and is registered in the shared AVSettingConfig state. The container counts as playing
     * only after the observer reports a Playing status. A watchdog resets it if that has not
     * happened within PLAY_ERROR_TIMEOUT.
     */
    private fun startPlay(url: String, playerViewContainer: PlayerViewContainer) {
        val playerView = playerViewContainer.playerView
        if (TextUtils.isEmpty(url) || playerView == null) {
            Toast.makeText(this, "URL为空！", Toast.LENGTH_SHORT).show()
            resetPlayer(playerViewContainer)
            playerViewContainer.isPlaying = false
            playerViewContainer.isShowDebugView = false
            return
        }
        // Accepted schemes are room, trtc, http, https and rtmp. Anything else resets the slot
        // with an invalid-URL toast.
        if (!(url.startsWith("room://") || url.startsWith("trtc://") || url.startsWith("http://") || url.startsWith(
                "rtmp://"
            ) || url.startsWith("https://"))
        ) {
            Toast.makeText(this, "无效的URL！", Toast.LENGTH_SHORT).show()
            resetPlayer(playerViewContainer)
            playerViewContainer.isPlaying = false
            playerViewContainer.isShowDebugView = false
            return
        }

        if (url.startsWith("trtc://")) {
            val items = url.split("""[?&]""".toRegex()).toTypedArray()
            if (items.size > 2) {
                val attr = items[0].split("/".toRegex()).toTypedArray()
                playerViewContainer.textTitle = attr[attr.size - 1]
            }
        } else {
            var playUrl = ""
            // Other URLs build the title from query values: strroomid is appended, and
            // remoteuserid is appended after an underscore, in URL order. Example:
            // "...?strroomid=55&remoteuserid=u9" gives "55_u9". Keys match case-insensitively.
            // Items with more than one "=", an empty key or an empty value are skipped.
            val items = url.split("""[?&]""".toRegex()).toTypedArray()
            for (item in items) {
                if (item.indexOf("=") != -1) {
                    val param = item.split("""[=]""".toRegex()).toTypedArray()
                    if (param.size == 2) {
                        val key = param[0]
                        val value = param[1]
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            if (key.equals("strroomid", ignoreCase = true)) {
                                playUrl += value
                            } else if (key.equals("remoteuserid", ignoreCase = true)) {
                                playUrl += "_" + value
                            }
                        }
                    }
                }
            }
            playerViewContainer.textTitle = playUrl
        }

        val livePlayer: V2TXLivePlayer = V2TXLivePlayerImpl(this)
        playerView.hideAddIcon()
        playerView.hideExtraInfoView()
        playerView.hidePushFeatureView()
        livePlayer.setRenderView(playerView.cloudView)
        livePlayer.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0)
        livePlayer.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill)
        livePlayer.setPlayoutVolume(100)
        // Registering under url replaces any earlier player stored for the same url. The observer
        // and the loading helpers look players up in this map by identity.
        AVSettingConfig.getInstance().playerMap[url] = livePlayer
        val myPlayerObserver = MyPlayerObserver(playerViewContainer)
        livePlayer.setObserver(myPlayerObserver)
        val result = livePlayer.startPlay(url)
        if (result != 0) {
            if (result == -3) {
                Toast.makeText(this, "拉流失败：抱歉，RTC暂不支持同一台设备使用相同streamid同时推拉流", Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(this, "拉流失败！", Toast.LENGTH_SHORT).show()
            }
            resetPlayer(playerViewContainer)
            return
        }
        // These registrations happen only after startPlay returned 0; a failed start has already
        // reset the slot and returned.
        AVSettingConfig.getInstance().playerURLList.add(url)
        AVSettingConfig.getInstance().playerViewScanMap[mScanPlayURL] = playerView
        // Stays false until MyPlayerObserver sees a Playing status; the watchdog below reads it.
        playerViewContainer.isPlaying = false
        playerViewContainer.playURL = url
        playerViewContainer.livePlayer = livePlayer
        playerView.tag = url
        startPlayerLoading(playerViewContainer, livePlayer)

        mHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!playerViewContainer.isPlaying) {
                    Toast.makeText(this@CameraPushLMMainActivity, "拉流失败！", Toast.LENGTH_SHORT).show()
                    resetPlayer(playerViewContainer)
                    playerViewContainer.isPlaying = false
                    playerViewContainer.isShowDebugView = false
                }
            }
        }, PLAY_ERROR_TIMEOUT.toLong())
    }

    /**
     * Shows the loading indicator on the container's view, but only while player is still
     * registered in playerMap, matched by identity. Once onDestroy clears the map, this does
     * nothing.
     */
    private fun startPlayerLoading(
        playerViewContainer: PlayerViewContainer,
        player: V2TXLivePlayer
    ) {
        var targetView: MainItemRenderView? = null
        val iterator: MutableIterator<String> =
            AVSettingConfig.getInstance().playerMap.keys.iterator()
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            if (AVSettingConfig.getInstance().playerMap[key] === player) {
                targetView = playerViewContainer.playerView
                break
            }
        }
        targetView?.showLoading()
    }

    /**
     * Mirror of startPlayerLoading: the indicator is dismissed only while player is still in
     * playerMap.
     */
    private fun stopPlayerLoading(
        playerViewContainer: PlayerViewContainer,
        player: V2TXLivePlayer
    ) {
        var targetView: MainItemRenderView? = null
        val iterator: MutableIterator<String> =
            AVSettingConfig.getInstance().playerMap.keys.iterator()
        while (iterator.hasNext()) {
            val key: String = iterator.next()
            if (AVSettingConfig.getInstance().playerMap[key] === player) {
                targetView = playerViewContainer.playerView
                break
            }
        }
        targetView?.dismissLoading()
    }

    /**
     * Stops pushing when a pusher exists and returns the preview to its idle look. stopPush acts
     * on mLivePusher; the argument is only tested for null.
     */
    private fun resetPusher(pusher: V2TXLivePusher?, pusherView: MainItemRenderView) {
        pusher?.let {
            stopPush()
        }
        pusherView.showAddIcon()
        pusherView.tag = ""
        pusherView.setVolumeProgress(0)
        pusherView.cloudView?.clearLastFrame(true)
    }

    /**
     * Stops the container's player, clears its flags and puts its view back to idle. It also
     * resets the shared speaker, volume, rotation and fill settings in AVSettingConfig to their
     * defaults. The player stays in container.livePlayer and in playerMap, so onDestroy's loop
     * over playerMap stops it again. A null container clears only the scan-map entry.
     */
    private fun resetPlayer(container: PlayerViewContainer?) {
        if (mScanPlayURL != null) {
            AVSettingConfig.getInstance().playerViewScanMap.remove(mScanPlayURL)
        }

        if (container == null) return

        container.livePlayer?.let {
            it.showDebugView(false)
            it.stopPlay()
            container.isPlaying = false
            container.isMuteAudio = false
            container.isMuteVideo = false
            container.isShowDebugView = false
        }

        val playerView = container.playerView
        if (playerView != null) {
            playerView.showAddIcon()
            playerView.tag = ""
            playerView.setVolumeProgress(0)
            playerView.dismissLoading()
            AVSettingConfig.getInstance().playerURLList.remove(container.playURL)
            AVSettingConfig.getInstance().enableSpeaker = true
            AVSettingConfig.getInstance().enableVolumeCallback = false
            AVSettingConfig.getInstance().playoutVolume = 100
            AVSettingConfig.getInstance().rotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0
            AVSettingConfig.getInstance().fillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill
        }
    }

    /**
     * Stops the microphone, camera, screen capture and push on mLivePusher, which must be non-null
     * here, then clears the pusher flags. The pusher object itself is kept.
     */
    private fun stopPush() {
        val pusher: V2TXLivePusher? = mLivePusher!!
        pusher?.let {
            it.showDebugView(false)
            it.stopMicrophone()
            it.stopCamera()
            it.stopScreenCapture()
            it.stopPush()
        }
        mHasInitPusher = false
        mIsPusherStart = false
        mIsMuteAudio = false
        mIsMuteVideo = false
        mIsShowPusherDebugView = false
        mIsFrontCamera = true
        AVSettingConfig.getInstance().roomPushURL = null
    }

    /**
     * Loads the signed-in profile and shows the avatar and nickname. It copies nickname, avatar
     * path, user id and team into the fields pinjieCommonMessage sends, then requests the follower
     * count for that user id. Failures are ignored and the ConfigKeep values stay in use.
     */
    fun getUserById() {
        RetrofitService.getInstance().getUserById().enqueue(object : Callback<UserResponse> {
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<UserResponse>,
                response: Response<UserResponse>
            ) {
                response.body()?.data?.apply {
                    Glide.with(this@CameraPushLMMainActivity).load(headUrl)
                        .apply(Config.optionHeadUrl).into(findViewById<RoundedImageView>(R.id.ivUserHead))
                    this@CameraPushLMMainActivity.nickName = this.nickName
                    // An empty headUrl is stored as an empty string.
                    this@CameraPushLMMainActivity.userPath = if (!TextUtils.isEmpty(this.headUrl)) this.headUrl else ""
                    this@CameraPushLMMainActivity.userId = this.userId
                    this@CameraPushLMMainActivity.team = this.team
                    findViewById<AppCompatTextView>(R.id.tvName).text = this@CameraPushLMMainActivity.nickName
                    likeCount(this.userId)
                }


            }

        })
    }

    /**
     * Shows the follower count for sourceId with a fixed label in front. An unsuccessful or empty
     * body leaves the text unchanged.
     */
    fun likeCount(sourceId: String) {
        RetrofitService.getInstance().likeCount(sourceId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onFailure(call: Call<CommonLikeResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    response.body()?.let {
                        if (it.success) {
                            findViewById<AppCompatTextView>(R.id.tvLiveNum).text =
                                    "粉丝：" + it.data.toString()
                        }
                    }
                }

            })
    }

    /**
     * Ends the current call on the server; the response is ignored.
     */
    fun stopCall() {
        RetrofitService.getInstance().stopCall(mRoomId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }

    /**
     * Sends a PK request to the chosen anchor; the response is ignored.
     */
    fun applyPK(userId: String) {
        RetrofitService.getInstance().applyPK(userId).enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
            }
        })
    }

    /**
     * Ends the PK on the server; the response is ignored.
     */
    fun stopPk() {
        RetrofitService.getInstance().stopPk().enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
            }
        })
    }

    /**
     * Accepts the PK request from sourceUserId; called from the applyPK dialog's accept button,
     * with the response ignored.
     */
    fun acceptPK(sourceUserId: String) {
        RetrofitService.getInstance().acceptPK(sourceUserId).enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
            }
        })
    }

    /**
     * Refuses the PK request from sourceUserId; called from the applyPK dialog's refuse button,
     * with the response ignored.
     */
    fun rejectPK(sourceUserId: String) {
        RetrofitService.getInstance().rejectPK(sourceUserId).enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
            }
        })
    }

    /**
     * Called with 1 and the peer's user id when an acceptPK message arrives; the response is
     * ignored.
     */
    fun notifyStartPk(isStart: Int, targetUserId: String) {
        RetrofitService.getInstance().notifyStartPk(isStart, targetUserId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }

    /**
     * No-argument variant, called when a stopPK message addressed to this user is handled.
     */
    fun notifyStartPk() {
        RetrofitService.getInstance().notifyStartPk()
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }

    /**
     * On success stores rtcPullUrl in mPullURL and switches to the PK layout, which plays it. An
     * unsuccessful body shows its error message.
     */
    fun getPkStreamUrl(roomId: String) {
        RetrofitService.getInstance().getPkStreamUrl(roomId)
            .enqueue(object : Callback<StreamUrlResponse> {
                override fun onFailure(call: Call<StreamUrlResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<StreamUrlResponse>,
                    response: Response<StreamUrlResponse>
                ) {
                    response.body()?.let {
                        if (it.success) {
                            it.data?.apply {
                                mPullURL = rtcPullUrl
                                setPKViewLayoutParams()
                            }
                        } else {
                            ToastUtils.showShort(it.errorMsg)
                        }
                    }

                }
            })
    }

    /**
     * Parses messageText as a LiveMessage and acts on its action. Text that Gson cannot parse, or
     * that parses to null, is dropped. Actions that belong in the chat list set item, which is
     * appended after the when. The rest change views, start requests or show dialogs directly, and
     * unknown actions do nothing.
     */
    fun handleMsg(messageText: String) {
        var item: BaseMultiItemEntity? = null
        val lm: LiveMessage = runCatching { Gson().fromJson(messageText, LiveMessage::class.java) }.getOrNull() ?: return
        when (lm.action) {
            "chat" -> {
                // Chat flagged isWindow scrolls across the video as danmaku instead of entering
                // the list.
                if (lm.isWindow) {
                    addDanmaku(lm.message, false)
                } else {
                    item = BaseMultiItemEntity(
                        BaseMultiItemEntity.COMMON_TYPE_ITEM_1,
                        messageText
                    )
                }
            }
            "numberOfOnline" -> {
                // Arrival notices use the second list item type, the same one as the operation and
                // ban notices.
                item = BaseMultiItemEntity(
                    BaseMultiItemEntity.COMMON_TYPE_ITEM_0,
                    messageText
                )
            }
            "goods", "introduce" -> {
                // Product actions load the product and show its card; an empty productId is
                // ignored.
                if (!TextUtils.isEmpty(lm.productId)) {
                    getLiveProductById(lm.productId)
                }
            }
            "gift" -> {
                // giftNumber must be a decimal integer string, since Integer.parseInt throws on
                // anything else. The gift id comes from mGiftName, the anchor's last panel
                // selection. The name, picture and sender come from the message.
                val lm = Gson().fromJson(messageText, LiveMessage::class.java)
                lm?.let {
                    giftModel = GiftModel()
                    giftModel!!.setGiftId(mGiftName)
                        .setGiftName(lm.giftName)//礼物名称
                        .setGiftCount(Integer.parseInt(lm.giftNumber))//礼物个数
                        .setGiftPic(lm.giftType)//礼物图片
                        .setSendUserId(lm.clientId)//发送礼物人的id
                        .setSendUserName(lm.nickName)//发送礼物人的名称
                        .setSendUserPic(lm.userPath)//发送礼物人的头像
                        .setSendGiftTime(System.currentTimeMillis())
                        .setCurrentStart(currentStart)
                }

                giftModel?.let {
                    // A hit combo equal to the gift count is set only when currentStart is true.
                    if (currentStart) {
                        it.setHitCombo(Integer.parseInt(lm.giftNumber))
                    }

                }

                giftControl.loadGift(giftModel)
            }

            "adminClose" -> {
                // Skipped while finishing. Otherwise a dialog is shown, and 3000 ms later it is
                // dismissed before the push stops and the activity finishes.
                if (!isFinishing) {
                    val proDialog =
                        ProgressDialog.show(this, "提示", "管理员关闭了该主播的直播间，3s后退出！")
                    Handler().postDelayed({ 
                        proDialog.dismiss()
                        stopPush()
                        finish()
                    }, 3000)
                }
            }

            "operation", "banned", "bannedAll", "unbannedAll" -> {
                // These notices are added to the list as the second item type.
                item = BaseMultiItemEntity(
                    BaseMultiItemEntity.COMMON_TYPE_ITEM_0,
                    messageText
                )
            }

            "removePkStream" -> {
                // Acts only when message or userId equals this user's id. The container returns to
                // full screen, the PK slot is hidden and its player is reset.
                if (lm.message == ConfigKeep.userID || lm.userId == ConfigKeep.userID) {
                    /**
                     * 停掉PK流 恢复全屏播放
                     */
                    val lp = mLinView.layoutParams
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    mLinView.layoutParams = lp

                    val playerViewContainer = mRemoteRenderViewList[0]
                    playerViewContainer.playerView?.visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.linPK).visibility =
                        View.GONE
                    resetPlayer(playerViewContainer)
                    when (lm.action) {
                        "stopPK" -> {
                            notifyStartPk()
                        }


                    }
                }
            }

            "stopPK" -> {
                // Same teardown as removePkStream for a PK stop addressed to this user, followed
                // by the no-argument notifyStartPk request.
                if (lm.message == ConfigKeep.userID || lm.userId == ConfigKeep.userID) {
                    /**
                     * 停掉PK流 恢复全屏播放
                     */
                    val lp = mLinView.layoutParams
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    mLinView.layoutParams = lp

                    val playerViewContainer = mRemoteRenderViewList[0]
                    playerViewContainer.playerView?.visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.linPK).visibility =
                        View.GONE
                    resetPlayer(playerViewContainer)
                    when (lm.action) {
                        "stopPK" -> {
                            notifyStartPk()
                        }


                    }
                }
            }


            "newPkStream" -> {
                // message carries the room id whose PK stream getPkStreamUrl fetches.
                getPkStreamUrl(lm.message)
            }
            "acceptPK" -> {
                // lm.userId, the id of the anchor who accepted, is passed with 1 to notifyStartPk.
                notifyStartPk(1, lm.userId)
            }

            "acceptCall" -> {
                /**
                 * 接受别人的连麦 获取连麦流
                 *
                 */
                getLmStreamUrl(lm)
                // Marking this side as receiver with type "call" lets beginMixStream and
                // stopMixStream send their requests once the stream plays or the call ends.
                isReceiver = true
                type = "call"

            }
            "stopCall" -> {
                // Hides the call slot, its close button and the audio panel, then resets the call
                // player.
                val playerViewContainer1 = mRemoteRenderViewList[1]
                playerViewContainer1.playerView?.visibility = View.GONE
                findViewById<ImageView>(R.id.ivLianMaiClose).visibility = View.GONE
                findViewById<LinearLayout>(R.id.linAudio).visibility = View.GONE

                resetPlayer(playerViewContainer1)
            }
            "applyCall" -> {
                // Shows message as the pending-call badge text; opening the call dialog hides the
                // badge again.
                findViewById<TextView>(R.id.tvLMNum).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvLMNum).text = lm.message
            }
            "applyPK" -> {
                /**
                 * 请求PK的状态
                 */
                if (lm.message == ConfigKeep.userID) {
                    // Only a request addressed to this user's id opens the dialog, and it cannot
                    // be cancelled without choosing. Accepting starts pushing and announces
                    // beginLive if not yet connected, then accepts the PK and marks this side as
                    // receiver of type "pk". Refusing calls rejectPK.
                    AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage("主播${lm.nickName}向您发出PK请求，是否Pk?")
                        .setPositiveButton("接受",
                            DialogInterface.OnClickListener { di, i ->
                                if (!mIsPusherStart) {
                                    startPush()
                                    sendMsg(
                                        pinjieCommonMessage(
                                            "beginLive",
                                            "开始推流"
                                        )
                                    )
                                }
                                acceptPK(lm.userId)
                                isReceiver = true
                                type = "pk"
                            })
                        .setNegativeButton("拒绝",
                            DialogInterface.OnClickListener { di, which ->
                                rejectPK(lm.userId)
                            }).show()


                }
            }

            "closeGood" -> {
                // The running animation is cleared before the card is hidden. The same three steps
                // appear in the two local close paths in onClick and closeMiaoSha.
                findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
                findViewById<View>(R.id.linJiangjie).clearAnimation()
                findViewById<View>(R.id.linJiangjie).visibility = View.GONE
            }

        }
        // Appends the item at the end of the list and scrolls toward it.
        item?.let {
            adapter.addData(adapter.data.size, it)
            findViewById<RecyclerView>(R.id.recycleView).smoothScrollToPosition(adapter.data.size)
        }

    }

    /**
     * Holds the latest received gift; each gift message builds a new model here.
     */
    private var giftModel: GiftModel? = null
    /**
     * Feeds setCurrentStart and decides whether handleMsg sets a hit combo on received gifts.
     */
    private var currentStart: Boolean = false

    /**
     * Loads a product by id and shows its card; data.product is asserted non-null whenever data
     * exists. The server price becomes showPrice unless it is empty or "0.00", in which case the
     * product's own price is used: a price of "0.00" with a product price of "59.90" shows 59.90.
     * Only wId, not id, is taken from data.id here.
     */
    fun getLiveProductById(id: String) {
        RetrofitService.getInstance().getLiveProductById(id)
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onFailure(call: Call<ProductDetailResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.data != null) {
                        val data = body.data!!
                        selectProduct = data.product!!
                        selectProduct.status = data.status
                        selectProduct.explaining = data.explaining
                        selectProduct.stock = data.stock
                        selectProduct.wId = data.id
                        if (!TextUtils.isEmpty(data.price) && data.price != "0.00") {
                            selectProduct.showPrice = data.price
                        } else {
                            selectProduct.showPrice = data.product!!.price
                        }
                        showProductJiangjie()
                    }
                }
            })
    }

    /**
     * Runs on the main thread for EventBus events. A connect-success event subscribes to the PK
     * topic when the MQTT service was started. A GET_MESSAGE event is sent as a group message, so
     * on success it also reaches handleMsg. A share event posts an operation notice with the
     * nickname.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(MqttException::class)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.message)
        when (event.type) {
            MessageEvent.GET_CONNECT_SUC -> {
                beat?.let {
                    MQTTService.subscribePK()
                }

            }
            MessageEvent.GET_MESSAGE -> {
                sendMsg(event.message)
            }
            MessageEvent.LIVE_SHARE_SUC -> {
                sendMsg(pinjieCommonMessage("operation", "$nickName" + "分享了直播"))
            }

        }
    }

    /**
     * Opens the flash-sale dialog for selectProduct. show() runs first because the AlertDialog
     * installs its own content when first shown, which would replace a layout set earlier.
     * Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's EditTexts bring up the keyboard.
     */
    fun showMiaoShaDailog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window?.apply {

            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setContentView(R.layout.dialog_product_miaosha_setting)
        }
        val ivImg = dialog.findViewById<ImageView>(R.id.ivImg)
        val tvName = dialog.findViewById<TextView>(R.id.tvName)
        val tvPrice = dialog.findViewById<TextView>(R.id.tvPrice)
        tvName.text = selectProduct.name
        tvPrice.text = Utils.moneyFlag + selectProduct.showPrice
        // Loads the first comma-separated entry of pictures.
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(this)
                .load(selectProduct.pictures.split(",")[0])
                .into(ivImg)
        }
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val tvSure = dialog.findViewById<TextView>(R.id.tvSure)
        ivClose.setOnClickListener { dialog.dismiss() }

        val etPrice = dialog.findViewById<EditText>(R.id.etPrice)
        // The price field is prefilled only when a non-empty showPrice differs from the list
        // price. Stock is prefilled only when it is positive.
        if (selectProduct.showPrice != selectProduct.price && !TextUtils.isEmpty(
                selectProduct.showPrice
            )
        ) {
            etPrice.setText(selectProduct.showPrice)
        }
        val etStock = dialog.findViewById<EditText>(R.id.etStock)

        if (selectProduct.stock > 0) {
            etStock.setText(selectProduct.stock.toString())
        }
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val price = etPrice.editableText.toString()
                val stock = etStock.editableText.toString()
                // Both fields must be non-empty, and their contents are sent as typed. The dialog
                // closes only when saveLiveProduct succeeds.
                if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(stock)) {
                    saveLiveProduct(selectProduct.wId, price, stock, dialog)
                } else {
                    ToastUtils.showShort("秒杀金额/数量为必填项")
                }

            }
        })
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    /**
     * Tears the room down after super.onDestroy, while the views are still reachable through
     * findViewById. Call and PK state is read from view visibility, so the mix-stream, stopCall
     * and stopPk requests are issued before any view is reset. Then the MQTT subscriptions and
     * service stop, the views and pusher are reset, every player in playerMap is stopped, the
     * shared AVSettingConfig maps are cleared and pending handler callbacks are removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        quitGroup()
        refreshLiveTimer?.cancel()
        refreshOnlineNumberTimer?.cancel()
        // stopMixStream sends its request only if this side accepted the call or PK.
        if (findViewById<ImageView>(R.id.ivLianMaiClose).visibility == View.VISIBLE || findViewById<LinearLayout>(
                R.id.linAudio
            ).visibility == View.VISIBLE
        ) {
            stopMixStream()
        } else if (findViewById<RelativeLayout>(R.id.linPK).visibility == View.VISIBLE) {
            stopMixStream()
        }
        if (findViewById<ImageView>(R.id.ivLianMaiClose).visibility == View.VISIBLE || findViewById<LinearLayout>(
                R.id.linAudio
            ).visibility == View.VISIBLE
        ) {
            stopCall()
        }
        if (findViewById<RelativeLayout>(R.id.linPK).visibility == View.VISIBLE) {
            stopPk()
        }
        beat?.let {
            MQTTService.unSubscribe()
            MQTTService.unSubscribePK()
            stopService(beat)
        }

        resetRenderView(mPushRenderView)
        for (i in 0 until mRemoteRenderViewList.size) {
            val playerViewContainer = mRemoteRenderViewList[i]
            val playerView = playerViewContainer.playerView
            if (playerView != null) {
                resetRenderView(playerView)
                playerViewContainer.isPlaying = false
            }
        }

        // resetPusher calls stopPush whenever mLivePusher is non-null.
        resetPusher(mLivePusher, mPushRenderView)
        mHasStopPusher = false

        // Destroy Player
        for (player in AVSettingConfig.getInstance().playerMap.values) {
            // This also stops players that resetPlayer already stopped, since resetPlayer leaves
            // them in the map.
            player.stopPlay()
        }
        AVSettingConfig.getInstance().pusherInstance = null


        // Destroy Setting Information
        AVSettingConfig.getInstance().playerURLList.clear()
        AVSettingConfig.getInstance().playerMap.clear()
        AVSettingConfig.getInstance().playerViewScanMap.clear()
        // Removes pending watchdogs so they cannot run after teardown.
        mHandler.removeCallbacksAndMessages(null)
        EventBusUtil.unregister(this);
    }

    /**
     * Clears the view's tag, volume bar and first-frame markers.
     */
    fun resetRenderView(view: MainItemRenderView) {
        view.tag = ""
        view.setVolumeProgress(0)
        view.recvFirstAudio(false)
        view.recvFirstVideo(false)
    }

    /**
     * 窗口大小发生改变
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Limits the comment input to 40 characters. onTextChanged keeps the new text, and
     * afterTextChanged trims it when it is longer.
     */
    var mTextWatcher: TextWatcher = object : TextWatcher {
        private var editStart = 0
        private var editEnd = 0
        private var temp: CharSequence? = null

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            temp = s
        }

        override fun afterTextChanged(s: Editable) {
            editStart = findViewById<EditText>(R.id.commentInPut).selectionStart
            editEnd = findViewById<EditText>(R.id.commentInPut).selectionEnd
            // When the text is over 40, a toast is shown and the character just before the cursor
            // range is deleted. setText re-enters this watcher, which then checks the shortened
            // text again.
            if (temp!!.length > 40) {
                Toast.makeText(this@CameraPushLMMainActivity, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT)
                    .show()
                s.delete(editStart - 1, editEnd)
                val tempSelection = editStart
                findViewById<EditText>(R.id.commentInPut).setText(s)
                findViewById<EditText>(R.id.commentInPut).setSelection(tempSelection)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Handles every registered click by comparing view with findViewById results, one branch per
     * control.
     */
    override fun onClick(view: View) {
        if (view == findViewById<ImageView>(R.id.livepusher_btn_start)) {
            togglePush()
        } else if (view == findViewById<AppCompatTextView>(R.id.tvStartLive)) {
            // beginLive is announced right after startPush returns, before the connection
            // succeeds. Once connected, a tap shows the already-live toast instead.
            if (!mIsPusherStart) {
                startPush()
                sendMsg(
                    pinjieCommonMessage(
                        "beginLive",
                        "开始推流"
                    )
                )
            } else {
                ToastUtils.showShort("正在直播中...")
            }
        } else if (view == findViewById<ImageView>(R.id.livepusher_btn_switch_camera)) {
            // The tag tracks which drawable is shown. A null or true tag switches to the
            // back-camera look and sets the tag to false; false switches back and sets it to true.
            // The camera itself follows mFrontCamera in switchCamera.
            if (view.tag != null) {
                val flag = view.tag as Boolean
                if (!flag) {
                    view.tag = true
                    view.setBackgroundResource(R.drawable.livepusher_camera_front)
                } else {
                    view.tag = false
                    view.setBackgroundResource(R.drawable.livepusher_camera_back_btn)
                }
            } else {
                view.tag = false
                view.setBackgroundResource(R.drawable.livepusher_camera_back_btn)
            }
            switchCamera()
        } else if (view == findViewById<AppCompatImageView>(R.id.ivClose)) {
            // Confirming calls closeRoom and finish. closeRoom is asynchronous, and finish leads
            // to onDestroy's teardown.
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("是否关闭直播?")
                .setPositiveButton("确定",
                    DialogInterface.OnClickListener { di, which ->
                        closeRoom()
                        finish()
                    })
                .setNegativeButton("取消", DialogInterface.OnClickListener { di, which ->
                    di.dismiss()
                }).show()

        } else if (view == findViewById<Button>(R.id.btComment)) {
            findViewById<LinearLayoutCompat>(R.id.commentLayout)
                .visibility = View.VISIBLE
        } else if (view == findViewById<RelativeLayout>(R.id.ral_live_lianmai)) {
            // Opening the call list hides the pending badge; accepting an entry calls acceptCall
            // with its user id.
            findViewById<TextView>(R.id.tvLMNum)
                .visibility = View.GONE
            val fragment = LianMaiDialogFragment.newInstance(mRoomId)
            fragment.acceptClickListener = object : LianMaiDialogFragment.AcceptClickListener {
                    override fun onClick(acthor: PKAnchor) {
                        acceptCall(acthor.userId)
                    }

                }
            fragment.show(supportFragmentManager, "LM")
        } else if (view == findViewById<ImageView>(R.id.btn_live_pk)) {
            // PK is offered only after the pusher has reached ConnectSuccess; choosing an anchor
            // sends applyPK.
            if (!mIsPusherStart) {
                ToastUtils.showShort("您还未开始直播，请开始直播")
            } else {
                val fragment =
                    PKDialogFragment()
                fragment.onPKClickListener = object : PKDialogFragment.PKClickListener {
                    override fun onClick(item: PKAnchor) {
                        applyPK(item.userId)
                    }

                }
                fragment.show(supportFragmentManager, "PK")
            }

        } else if (view == findViewById<ImageView>(R.id.btShare)) {
        } else if (view == findViewById<ImageView>(R.id.btShopCar)) {
            val fragment =
                ProductDialogFragment()
            // The product dialog's callbacks go through ProductDialogListener with this activity.
            fragment.onJiangJieClickListener = ProductDialogListener(fragment, this)
            fragment.show(supportFragmentManager, "SF")
        } else if (view == findViewById<TextView>(R.id.tvReport)) {
            // The comment panel is hidden before the report dialog opens, and a submitted report
            // is posted with ReportCallback.
            findViewById<LinearLayoutCompat>(R.id.commentLayout)
                .visibility = View.GONE
            val fragment = ReportDialogFragment()
            fragment.reportClickListener = object : ReportDialogFragment.ReportClickListener {
                override fun onClick(content: String) {
                    RetrofitService.getInstance().report(content).enqueue(ReportCallback())
                }
            }
            fragment.show(supportFragmentManager, "CF")
        } else if (view == findViewById<AppCompatTextView>(R.id.tvComment)) {
            if (isCanSendMsg) {
                findViewById<LinearLayout>(R.id.linComment)
                    .visibility = View.VISIBLE
                // The focusable flags are set first because requestFocus does nothing on a view
                // that cannot take focus; the keyboard is then shown for the input.
                findViewById<EditText>(R.id.commentInPut).isFocusable = true
                findViewById<EditText>(R.id.commentInPut).isFocusableInTouchMode = true
                findViewById<EditText>(R.id.commentInPut).requestFocus()
                val inputManager: InputMethodManager =
                    this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(findViewById<EditText>(R.id.commentInPut), 0)
            } else {
                Utils.showToast(this, "禁言中...")
            }

        } else if (view == findViewById<TextView>(R.id.tvPublish)) {
            val msg = findViewById<EditText>(R.id.commentInPut).editableText.toString()
            // Any non-empty text, including spaces only, is sent as a chat message. The keyboard
            // and panel are hidden and the field cleared first.
            if (!TextUtils.isEmpty(msg)) {
                hideWindow()
                findViewById<EditText>(R.id.commentInPut).setText("")
                findViewById<LinearLayout>(R.id.linComment)
                    .visibility = View.GONE
                sendMsg(
                    pinjieCommonMessage(
                        "chat",
                        msg
                    )
                )
            } else {
                Utils.showToast(this, "输入不能为空")
            }
        } else if (view == findViewById<AppCompatTextView>(R.id.tvJinYan)) {
            bannedAll()
        } else if (view == findViewById<RoundedImageView>(R.id.ivUserHead)) {
            val fragment = HeadDialogFragment.newInstance(ConfigKeep.userID)
            fragment.show(supportFragmentManager, "HF")
        } else if (view == findViewById<TextView>(R.id.tvJiangjieSetting)) {
            showMiaoShaDailog()
        } else if (view == findViewById<AppCompatImageView>(R.id.ivJiangjieClose)) {
            // Ends the explanation on the server and broadcasts closeGood so the room hides the
            // card, then hides it locally.
            stopIntroduceLiveProduct()
            sendMsg(pinjieCommonMessage("closeGood", "关闭商品讲解"))
            findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
            findViewById<View>(R.id.linJiangjie).clearAnimation()
            findViewById<View>(R.id.linJiangjie).visibility = View.GONE
        } else if (view == findViewById<TextView>(R.id.tvCloseMiao)) {
            closeMiaoSha()
        } else if (view == findViewById<ImageView>(R.id.ivBeautySwitch)) {
            // Turning beauty on applies level 9 for beauty, ruddy and whiteness; turning it off
            // sets all three to 0. The icon and flag change before the early return taken when no
            // pusher exists yet.
            isOpenBeauty = !isOpenBeauty
            if (isOpenBeauty) {
                findViewById<ImageView>(R.id.ivBeautySwitch).setImageResource(R.drawable.iv_live_meiyan_close)
                val mBeautyManager: TXBeautyManager = mLivePusher?.beautyManager ?: return
                mBeautyManager.setBeautyStyle(TXBeautyManager.TXBeautyStyleNature)
                mBeautyManager?.setBeautyLevel(9F)
                mBeautyManager?.setRuddyLevel(9F)
                mBeautyManager?.setWhitenessLevel(9F)
            } else {
                findViewById<ImageView>(R.id.ivBeautySwitch).setImageResource(R.drawable.iv_live_meiyan_open)
                val mBeautyManager: TXBeautyManager = mLivePusher?.beautyManager ?: return
                mBeautyManager.setBeautyStyle(TXBeautyManager.TXBeautyStyleNature)
                mBeautyManager?.setBeautyLevel(0F)
                mBeautyManager?.setRuddyLevel(0F)
                mBeautyManager?.setWhitenessLevel(0F)
            }

        } else if (view == findViewById<ImageView>(R.id.ivJXSwitch)) {
            // Changes only the encoded stream's mirror; the icon follows the new state.
            isOpenMirror = !isOpenMirror
            if (isOpenMirror) {
                findViewById<ImageView>(R.id.ivJXSwitch).setImageResource(R.drawable.iv_live_jingxiang_close)
            } else {
                findViewById<ImageView>(R.id.ivJXSwitch).setImageResource(R.drawable.iv_live_jingxiang_open)
            }
            mLivePusher?.setEncoderMirror(isOpenMirror)

        } else if (view == findViewById<ImageView>(R.id.ivLianMaiClose) || view == findViewById<ImageView>(R.id.ivAudioClose)) {
            // Either close button ends the call on the server, then asks to stop mixing. That
            // request is sent only when this side accepted the call.
            stopCall()
            stopMixStream()
        } else if (view == findViewById<ImageView>(R.id.ivEndPk)) {
            // Stops the mix and the PK on the server. The local PK view is torn down when a stopPK
            // or removePkStream message arrives.
            stopMixStream()
            stopPk()
        } else if (view == findViewById<AppCompatTextView>(R.id.tvNum)) {
            val fragment =
                LiveRankDialogFragment.newInstance(mRoomId)
            fragment.show(supportFragmentManager, "RK")
        }
    }


    /**
     * Stops the flash sale of selectProduct.wId, broadcasts closeGood so the room hides the card,
     * and hides it locally.
     */
    fun closeMiaoSha() {
        stopLiveSale()
        sendMsg(pinjieCommonMessage("closeGood", "关闭商品秒杀"))
        findViewById<View>(R.id.linJiangjie).animation?.setAnimationListener(null)
        findViewById<View>(R.id.linJiangjie).clearAnimation()
        findViewById<View>(R.id.linJiangjie).visibility = View.GONE
    }

    /**
     * Chooses the mode from the button's current label: a label equal to "禁言" sends type 1, any
     * other label sends type 2. The duration argument is 24*60*60 = 86400. On success the label
     * flips so the next tap sends the other type. A failed body shows its error message.
     */
    fun bannedAll() {
        val type = if (findViewById<AppCompatTextView>(R.id.tvJinYan).text.equals("禁言")) {
            1
        } else {
            2
        }
        RetrofitService.getInstance()
            .bannedAll(mRoomId, 24 * 60 * 60, type)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            if (type == 1) {
                                findViewById<AppCompatTextView>(R.id.tvJinYan).text = "解除禁言"
                            } else {
                                findViewById<AppCompatTextView>(R.id.tvJinYan).text = "禁言"
                            }
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }
            })
    }

    /**
     * Hides the keyboard through the comment input's window token.
     */
    fun hideWindow() {
        val im = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(
            findViewById<EditText>(R.id.commentInPut).windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * Only touches not consumed by child views reach here. Lifting a finger closes both comment
     * panels and the keyboard.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            findViewById<LinearLayoutCompat>(R.id.commentLayout)
                .visibility = View.GONE
            findViewById<LinearLayout>(R.id.linComment)
                .visibility = View.GONE
            hideWindow()
        }
        return super.onTouchEvent(event)
    }

    /**
     * clientId comes from the device's Android id, and the user fields come from ConfigKeep until
     * getUserById replaces them. Both extras are asserted non-null, and the room id is also stored
     * in ConfigKeep.roomID. The MQTT service is started, with its intent kept in beat for later
     * teardown.
     */
    private fun initData() {
        clientId = Utils.getAndroidId(this)
        userName = ConfigKeep.userName
        nickName = ConfigKeep.nickName
        userId = ConfigKeep.userID

        intent?.apply {
            anchor = getStringExtra("anchor")!!
            mRoomId = getStringExtra("mRoomId")!!
            ConfigKeep.roomID = mRoomId
            beat = Intent(this@CameraPushLMMainActivity, MQTTService::class.java)
            startService(beat)
        }

    }


    private fun initMainView() {
        // Registered here and unregistered at the end of onDestroy.
        EventBusUtil.register(this)
        adapter = LiveDanListAdapter(
            this,
            ArrayList(),
            { }
        )
        findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView).adapter = adapter

        // These views must be bound before initGitLayout, which passes them to GiftPanelControl.
        mRecyclerView = findViewById(R.id.rv_gift);
        mViewpager = findViewById(R.id.toolbox_pagers_face);
        mDotsLayout = findViewById(R.id.face_dots_container);
        tvGiftNum = findViewById(R.id.toolbox_tv_gift_num);
        btnGift = findViewById(R.id.toolbox_iv_face);

        mLinView = findViewById(R.id.linView)
        mPushRenderView = findViewById(R.id.pushRenderView)
        mPlayerRenderView = findViewById(R.id.playerPKRenderView)
        mPlayerRenderView2 = findViewById(R.id.playerRenderView2)

        // Order matters: index 0 is the PK view and index 1 the call view, as every index access
        // in this class assumes.
        val playerViewContainer1 = PlayerViewContainer()
        playerViewContainer1.playerView = mPlayerRenderView
        val playerViewContainer2 = PlayerViewContainer()
        playerViewContainer2.playerView = mPlayerRenderView2

        mRemoteRenderViewList.add(playerViewContainer1)
        mRemoteRenderViewList.add(playerViewContainer2)


        initGitLayout()
        findViewById<Button>(R.id.btComment).setOnClickListener(this)
        findViewById<Button>(R.id.btGift).setOnClickListener(this)
        findViewById<ImageView>(R.id.btShare).setOnClickListener(this)
        findViewById<ImageView>(R.id.btShopCar).setOnClickListener(this)
        findViewById<TextView>(R.id.tvReport).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvComment).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPublish).setOnClickListener(this)
        findViewById<View>(R.id.linJiangjie).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvJinYan).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        findViewById<RoundedImageView>(R.id.ivUserHead).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvStartLive).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBeautySwitch).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_live_pk).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ral_live_lianmai).setOnClickListener(this)
        findViewById<TextView>(R.id.tvJiangjieSetting).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivJiangjieClose).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCloseMiao).setOnClickListener(this)
        findViewById<ImageView>(R.id.livepusher_btn_start).setOnClickListener(this)
        findViewById<ImageView>(R.id.livepusher_btn_switch_camera).setOnClickListener(this)
        findViewById<Button>(R.id.livepusher_btn_beauty).setOnClickListener(this)
        findViewById<Button>(R.id.livepusher_btn_bgm).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivLianMaiClose).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioClose).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivEndPk).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvNum).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivJXSwitch).setOnClickListener(this)
    }


    /**
     * Hides the gift layout, reads the gift list from the assets, and sets up the gift panel and
     * the animation control. The panel listener stores the last selected gift's url, name and
     * price, and giftControl is bound to giftParent.
     */
    fun initGitLayout() {
        findViewById<LinearLayoutCompat>(R.id.giftLayout).visibility = View.GONE
        val data = fromNetData()
        val adapterModels = toGiftModel(data)
        val control = GiftPanelControl(
            this,
            mViewpager,
            mRecyclerView,
            mDotsLayout
        )
        control.init(null)
        control.setGiftListener(object : GiftPanelControl.GiftListener {
            override fun getGiftInfo(
                position: Int,
                gifturl: String,
                gifName: String,
                gifPrice: String
            ) {
                mGifturl = gifturl
                mGiftName = gifName
                mGiftPrice = gifPrice
            }
        })
        giftControl = GiftControl(this)
        giftControl.setGiftLayout(findViewById<LinearLayout>(R.id.giftParent), 3)
            .setHideMode(false)
            .setCustormAnim(CustormAnim())
    }


    /**
     * Reads gift.json from assets with Gson. An IOException is printed and yields an empty list;
     * other exceptions propagate.
     */
    private fun fromNetData(): List<GiftBean.GiftListBean> {
        var allCommentList: List<GiftBean.GiftListBean> = ArrayList()
        try {
            val inputStream = assets.open("gift.json")
            val reader = InputStreamReader(inputStream)
            val resultBean = Gson().fromJson(reader, GiftBean::class.java)
            allCommentList = resultBean.giftList
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return allCommentList
    }


    /**
     * Copies the name, picture and price of each entry into a GiftModel, keeping order.
     */
    private fun toGiftModel(datas: List<GiftBean.GiftListBean>): List<GiftModel> {
        val models: MutableList<GiftModel> = ArrayList()
        val size = datas.size
        for (i in 0 until size) {
            val data = datas[i]
            models.add(
                GiftModel()
                    .setGiftName(data.giftName)
                    .setGiftPic(data.giftPic)
                    .setGiftPrice(data.giftPrice)
            )
        }
        return models
    }


    /**
     * Serializes the sender profile, action and message into the JSON that handleMsg parses back
     * as a LiveMessage. isWindow is false, so chat sent from here goes to the list, not to
     * danmaku. Example: ("chat", "hi") gives an object with action "chat" and message "hi" plus
     * nickName, userId, clientId, admin and the other profile keys, in HashMap order.
     */
    fun pinjieCommonMessage(action: String, message: String): String {
        val map: HashMap<String, Any?> = HashMap<String, Any?>()
        map["userName"] = userName
        map["nickName"] = nickName
        map["team"] = team
        map["userPath"] = userPath
        map["grade"] = grade
        map["userId"] = userId
        map["userLevel"] = userLevel
        map["action"] = action
        map["message"] = message
        map["clientId"] = clientId
        map["admin"] = ConfigKeep.isAdmin
        map["isWindow"] = false
        return Gson().toJson(map)
    }


    /**
     * Starts explaining selectProduct, using its id with 0. On success it shows the card;
     * otherwise it toasts the error.
     */
    fun introduceLiveProduct() {
        RetrofitService.getInstance()
            .introduceLiveProduct(selectProduct.id, 0)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            showProductJiangjie()
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }

            })
    }

    /**
     * Stops the explanation using wId with 1; the response is ignored. getIntroduceLiveProduct
     * sets id and wId to the same value, but getLiveProductById updates only wId.
     */
    fun stopIntroduceLiveProduct() {
        RetrofitService.getInstance()
            .introduceLiveProduct(selectProduct.wId, 1)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }

    /**
     * Stops the flash sale of selectProduct.wId on the server; the response is ignored.
     */
    fun stopLiveSale() {
        RetrofitService.getInstance()
            .stopLiveSale(selectProduct.wId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                }
            })
    }


    /**
     * Shows the product card with a slide-in animation and its first picture. A status of 3 swaps
     * the close icon for the close-sale label; any other status shows the close icon.
     */
    fun showProductJiangjie() {
        findViewById<View>(R.id.linJiangjie).visibility = View.VISIBLE
        if (selectProduct.status == 3) {
            findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.GONE
            findViewById<TextView>(R.id.tvCloseMiao).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCloseMiao).visibility = View.GONE
        }
        //加载动画
        val animation: Animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.product_in)
        findViewById<View>(R.id.linJiangjie).startAnimation(animation)
        findViewById<TextView>(R.id.tvJiangjieName).text = selectProduct.name
        println("selectProduct.showPrice==" + selectProduct.showPrice)
        findViewById<TextView>(R.id.tvJiangjiePrice).text =
            Utils.moneyFlag + selectProduct.showPrice
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(applicationContext)
                .load(selectProduct.pictures.split(",")[0])
                .into(findViewById<RatioImageView>(R.id.ivJiangjieImg))
        }

    }

    /**
     * Saves the flash-sale price and stock. On success the card switches to the close-sale
     * control, showPrice and the card price take the new price, and the dialog closes; stock is
     * not copied back into selectProduct. A failed body toasts its error and keeps the dialog
     * open.
     */
    fun saveLiveProduct(productId: String, price: String, stock: String, dialog: AlertDialog) {
        RetrofitService.getInstance()
            .saveLiveProduct(productId, price, stock)
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            ToastUtils.showShort("设置成功")
                            findViewById<AppCompatImageView>(R.id.ivJiangjieClose).visibility =
                                View.GONE
                            findViewById<TextView>(R.id.tvCloseMiao).visibility = View.VISIBLE
                            selectProduct.showPrice = price
                            findViewById<TextView>(R.id.tvJiangjiePrice).text =
                                Utils.moneyFlag + selectProduct.showPrice
                            dialog.dismiss()

                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                }
            })
    }

    /**
     * Fetches the product the room is currently explaining and, when one exists, fills
     * selectProduct and shows its card. An empty price falls back to the product's price. Unlike
     * getLiveProductById, a price of "0.00" is kept.
     */
    fun getIntroduceLiveProduct() {
        RetrofitService.getInstance()
            .getIntroduceLiveProduct(
                mRoomId
            )
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onFailure(call: Call<ProductDetailResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success) {
                        val data = body.data
                        if (data != null && data.product != null) {
                            selectProduct = data.product!!

                            if (TextUtils.isEmpty(data.price)) {
                                selectProduct.showPrice = data.product!!.price
                            } else {
                                selectProduct.showPrice = data.price
                            }

                            selectProduct.id = data.id
                            selectProduct.wId = data.id
                            selectProduct.stock = data.stock
                            selectProduct.status = data.status
                            selectProduct.explaining = data.explaining
                            showProductJiangjie()
                        }
                    }
                }
            })

    }

    private fun getUri(file: File): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "com.tencent.liteav.demo", file)
        } else {
            Uri.fromFile(file)
        }
    }

    private fun showToast(resId: Int) {
        val text: String = getString(resId)
        showToast(text)
    }

    /**
     * Shows the toast on the calling thread when that is the main thread; otherwise it posts the
     * toast to the UI thread.
     */
    private fun showToast(text: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        } else {
            this@CameraPushLMMainActivity
                .runOnUiThread(Runnable { Toast.makeText(this@CameraPushLMMainActivity, text, Toast.LENGTH_SHORT).show() })
        }
    }

    //进入房间
    fun intoRoom() {
        // Enters the room on the server, and either outcome refreshes the online count once. On
        // success it joins the IM group, stores the title, posters, URLs, grade and level,
        // prepares the pusher with startPushSetting and builds the share URLs. An unsuccessful
        // body shows its error, and a null body stops after the count refresh.
        RetrofitService.getInstance().intoRoom(mRoomId, anchor)
            .enqueue(object : Callback<EnterRoomResponse> {
                override fun onFailure(call: Call<EnterRoomResponse>, t: Throwable) {
                    getGroupOnlineMemberCount()
                }

                override fun onResponse(
                    call: Call<EnterRoomResponse>,
                    response: Response<EnterRoomResponse>
                ) {
                    getGroupOnlineMemberCount()
                    val body = response.body() ?: return
                    if (body.success) {

                        joinGroup()

                        val data: EnterRoom? = body.data
                        if (data != null) {
                            title = data.title
                            if (!TextUtils.isEmpty(data.preHeatPoster)) {
                                preHeatPoster = data.preHeatPoster
                            }
                            if (!TextUtils.isEmpty(data.poster)) {
                                poster = data.poster
                            }
                            if (!TextUtils.isEmpty(data.liveImg)) {
                                liveImg = data.liveImg
                            }
                            shareModeImgUrl =
                                Config.BASESHARE_MODELURL + mRoomId
                            mPusherURL = data.pushUrl
                            mPullURL = data.pullUrl
                            grade = data.grade
                            userLevel = data.level ?: 0
                            startPushSetting()

                            shareUrl = Config.BASESHARE_URL + mRoomId + "&playUrl=" + data.playUrl
                            println("shareUrl===" + shareUrl)
                        }

                    } else {
                        ToastUtils.showShort(body.errorMsg);
                    }


                }

            })
    }

    /**
     * Refreshes the online count every 5 s after an initial 5 s delay, until onDestroy cancels the
     * timer.
     */
    private fun refreshOnlineNumber() {
        refreshOnlineNumberTimer = Timer()
        val refreshNumberTask = object : TimerTask() {
            override fun run() {
                getGroupOnlineMemberCount()
            }
        }
        refreshOnlineNumberTimer?.schedule(refreshNumberTask, 5000, 5000)
    }

    /**
     * The count comes from the server, not from the IM group. On success it updates both tvNum and
     * tvLiveOnlineNum.
     */
    fun getGroupOnlineMemberCount() {
        RetrofitService.getInstance()
            .getOnlineNumber(mRoomId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onFailure(call: Call<CommonLikeResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success) {
                        findViewById<AppCompatTextView>(R.id.tvNum).text =
                            body.data.toString()
                        tvLiveOnlineNum = body.data
                    }
                }
            })
    }

    /**
     * Fetches the co-host stream for message.userId. On success it stores rtcPullUrl, asserted
     * non-null, and lays out the call view. message is passed through so its text decides between
     * audio and video.
     */
    fun getLmStreamUrl(message: LiveMessage) {

        RetrofitService.getInstance().getLmStreamUrl(message.userId, mRoomId)
            .enqueue(object : Callback<StreamUrlResponse> {
                override fun onFailure(call: Call<StreamUrlResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<StreamUrlResponse>,
                    response: Response<StreamUrlResponse>
                ) {
                    println("getLmStreamUrl==" + response.body())
                    response.body()?.let {
                        if (it.success) {
                            it.data?.apply {
                                mPullURL = rtcPullUrl!!
                                setViewLayoutParams(message)
                            }
                        }
                    }
                }

            })
    }

    /**
     * Closes the room on the server. The caller finishes right after, so the response is ignored.
     */
    fun closeRoom() {
        RetrofitService.getInstance().closeRoom(mRoomId).enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
            }
        })
    }

    /**
     * Requests a mixed stream of the stored type only on the accepting side. It runs when the push
     * connects and on each video Playing status, so it may repeat.
     */
    fun beginMixStream() {
        if (!TextUtils.isEmpty(type) && isReceiver) {
            RetrofitService.getInstance().beginMixStream(type)
                .enqueue(object : Callback<CommonResponse> {
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    }

                    override fun onResponse(
                        call: Call<CommonResponse>,
                        response: Response<CommonResponse>
                    ) {
                    }
                })
        }

    }

    /**
     * Sends its request only on the accepting side. Any HTTP response, even an error status,
     * clears type and isReceiver; a network failure leaves them set.
     */
    fun stopMixStream() {
        if (!TextUtils.isEmpty(type) && isReceiver) {
            RetrofitService.getInstance().stopMixStream(mRoomId)
                .enqueue(object : Callback<CommonResponse> {
                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    }

                    override fun onResponse(
                        call: Call<CommonResponse>,
                        response: Response<CommonResponse>
                    ) {
                        type = ""
                        isReceiver = false
                    }
                })
        }

    }

    // -------------------------push impl-------------------------
    /**
     * Push event callback
     */
    inner class MyPusherObserver : V2TXLivePusherObserver() {
        /**
         * Pusher warnings are only logged.
         */
        override fun onWarning(code: Int, msg: String, extraInfo: Bundle) {
            Log.w(TAG, "[Pusher] onWarning errorCode: $code, msg $msg")
        }

        /**
         * Clearing mIsPusherStart lets the watchdog reset the pusher and lets the start button try
         * again. The error code is shown in a dialog.
         */
        override fun onError(code: Int, msg: String, extraInfo: Bundle) {
            Log.e(TAG, "[Pusher] onError: $msg, extraInfo $extraInfo")
            mIsPusherStart = false
            ErrorDialog.showMsgDialog(this@CameraPushLMMainActivity, "onError errorCode: $code")
        }

        /**
         * The first captured audio and video frames are marked on the preview view.
         */
        override fun onCaptureFirstAudioFrame() {
            Log.i(TAG, "[Pusher] onCaptureFirstAudioFrame")
            mPushRenderView.recvFirstAudio(true)
        }

        override fun onCaptureFirstVideoFrame() {
            Log.i(TAG, "[Pusher] onCaptureFirstVideoFrame")
            mPushRenderView.recvFirstVideo(true)
        }

        override fun onMicrophoneVolumeUpdate(volume: Int) {
            mPushRenderView.setVolumeProgress(volume)
        }

        override fun onPushStatusUpdate(
            status: V2TXLiveDef.V2TXLivePushStatus,
            msg: String,
            extraInfo: Bundle
        ) {
            // Connecting and reconnecting show the preview's loading indicator; every other status
            // hides it.
            if (status != V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting
                && status != V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusReconnecting
            ) {
                mPushRenderView.dismissLoading()
            } else {
                mPushRenderView.showLoading()
            }
            // ConnectSuccess is the point that counts as live. It sets the flag that gates PK and
            // the start button, changes the label, and requests a mix stream on the accepting
            // side.
            if (status == V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess) {
                mIsPusherStart = true
                findViewById<AppCompatTextView>(R.id.tvStartLive).text = "正在直播..."
                beginMixStream()
            }
        }

        override fun onSnapshotComplete(image: Bitmap) {}
        override fun onStatisticsUpdate(statistics: V2TXLiveDef.V2TXLivePusherStatistics) {}
    }

    /**
     * Observes one player slot. View updates are applied only while the reporting player is still
     * registered in playerMap.
     */
    inner class MyPlayerObserver(private val mPlayerContainer: PlayerViewContainer) :
        V2TXLivePlayerObserver() {

        override fun onWarning(player: V2TXLivePlayer, code: Int, msg: String, extraInfo: Bundle) {
            Log.w(
                TAG,
                "[Player] onWarning: player-$player code-$code msg-$msg info-$extraInfo"
            )
        }

        override fun onError(player: V2TXLivePlayer, code: Int, msg: String, extraInfo: Bundle) {
            Log.e(
                TAG,
                "[Player] onError: player-$player code-$code msg-$msg info-$extraInfo"
            )
            // Errors show a dialog with the code but do not reset the slot; startPlay's watchdog
            // handles a player that never starts playing.
            ErrorDialog.showMsgDialog(this@CameraPushLMMainActivity, "onError errorCode: $code")
        }

        override fun onVideoPlayStatusUpdate(
            player: V2TXLivePlayer,
            status: V2TXLiveDef.V2TXLivePlayStatus,
            reason: V2TXLiveDef.V2TXLiveStatusChangeReason,
            extraInfo: Bundle
        ) {
            Log.i(
                TAG,
                "[Player] onVideoPlayStatusUpdate: player-$player, status-$status, reason-$reason"
            )
            when (status) {
                // Video Playing marks the slot as playing, which disarms the start watchdog, hides
                // loading and requests a mix stream. A LocalStarted reason also marks the first
                // video frame.
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying -> {
                    beginMixStream()
                    mPlayerContainer.isPlaying = true
                    stopPlayerLoading(mPlayerContainer, player)
                    if (reason == V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted) {
                        val targetView = mPlayerContainer.playerView
                        val iterator: MutableIterator<String> =
                            AVSettingConfig.getInstance().playerMap.keys.iterator()
                        while (iterator.hasNext()) {
                            val key: String = iterator.next()
                            if (AVSettingConfig.getInstance().playerMap[key] === player) {
                                targetView?.recvFirstVideo(true)
                                break
                            }
                        }
                    }
                }
                // Loading clears isPlaying and shows the indicator again.
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusLoading -> {
                    mPlayerContainer.isPlaying = false
                    startPlayerLoading(mPlayerContainer, player)
                }
                else -> {}
            }
        }

        override fun onAudioPlayStatusUpdate(
            player: V2TXLivePlayer,
            status: V2TXLiveDef.V2TXLivePlayStatus,
            reason: V2TXLiveDef.V2TXLiveStatusChangeReason,
            extraInfo: Bundle
        ) {
            Log.i(
                TAG,
                "[Player] onAudioPlayStatusUpdate: player-$player, status-$status, reason-$reason"
            )
            when (status) {
                // Audio Playing marks the slot as playing and hides loading without requesting a
                // mix stream. A LocalStarted reason marks the first audio frame.
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying -> {
                    mPlayerContainer.isPlaying = true
                    stopPlayerLoading(mPlayerContainer, player)
                    if (reason == V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted) {
                        val targetView = mPlayerContainer.playerView
                        val iterator: MutableIterator<String> =
                            AVSettingConfig.getInstance().playerMap.keys.iterator()
                        while (iterator.hasNext()) {
                            val key: String = iterator.next()
                            if (AVSettingConfig.getInstance().playerMap[key] === player) {
                                targetView?.recvFirstAudio(true)
                                break
                            }
                        }
                    }
                }
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusLoading -> {
                    mPlayerContainer.isPlaying = false
                    startPlayerLoading(mPlayerContainer, player)
                }
                else -> {}
            }
        }

        /**
         * Moves the slot's volume bar while the player is still registered.
         */
        override fun onPlayoutVolumeUpdate(player: V2TXLivePlayer, volume: Int) {
            val targetView = mPlayerContainer.playerView
            for (key in AVSettingConfig.getInstance().playerMap.keys) {
                if (AVSettingConfig.getInstance().playerMap[key] === player) {
                    targetView?.setVolumeProgress(volume)
                    break
                }
            }
        }

        override fun onStatisticsUpdate(
            player: V2TXLivePlayer,
            statistics: V2TXLiveDef.V2TXLivePlayerStatistics
        ) {
            // With volume callbacks disabled, as resetPlayer sets them, each statistics update
            // zeroes the volume bar.
            if (!AVSettingConfig.getInstance().enableVolumeCallback) {
                val targetView = mPlayerContainer.playerView
                targetView?.setVolumeProgress(0)
            }
        }

        override fun onSnapshotComplete(player: V2TXLivePlayer, image: Bitmap) {}
    }

    private fun pause() {
    }

    private fun resume() {
    }

    /**
     * Capture sources startPushSetting chooses between.
     */
    private enum class V2VideoSource {
        CAMERA,
        SCREEN
    }

    /**
     * Does nothing unless mIsPushing is true; then mIsResume chooses between pause and resume.
     */
    private fun togglePush() {
        if (mIsPushing) {
            if (mIsResume) {
                pause()
            } else {
                resume()
            }
        }
    }

    /**
     * Flips mFrontCamera and passes the new value to the camera.
     */
    private fun switchCamera() {
        mFrontCamera = !mFrontCamera
        mLivePusher?.deviceManager?.switchCamera(mFrontCamera)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back opens the same close confirmation as the close button. The key press is handled
        // here without calling super, and closing goes through the dialog's confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("是否关闭直播?")
                .setPositiveButton("确定",
                    DialogInterface.OnClickListener { di, which ->
                        closeRoom()
                        finish()
                    })
                .setNegativeButton("取消", DialogInterface.OnClickListener { di, which ->
                    di.dismiss()
                }).show()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Per-slot state for one remote stream: the view it renders into, the player started for it,
     * and the URL and title set in startPlay. isPlaying is set true by the observer; startPlay,
     * the watchdog, the Loading status and resetPlayer set it false.
     */
    inner class PlayerViewContainer {
        var isPlaying = false
        var isMuteAudio = false
        var isMuteVideo = false
        var playURL = ""
        var playerView: MainItemRenderView? = null
        var livePlayer: V2TXLivePlayer? = null
        var isShowDebugView = false
        var textTitle = ""
    }

    /**
     * Created in onCreate and removed from the IM manager in quitGroup.
     */
    var msgListener: V2TIMSimpleMsgListener? = null
}
