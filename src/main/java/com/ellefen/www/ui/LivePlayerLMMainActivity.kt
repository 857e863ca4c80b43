/*
 * Runs the viewer side of a live room: it plays the anchor's stream, joins the room's chat group,
 * shows chat as a list or as scrolling danmaku, animates gifts, shows the product being presented,
 * and handles co-host calls and pk streams. onCreate calls initialize, which reads the intent
 * extras, builds the views and the three player slots, registers the IM listener and fires the
 * first Retrofit requests. Chat arrives through the IM listener, through EventBus GET_MESSAGE
 * events and as the echo of this user's own sends, and all of it goes through handleMsg, which
 * parses the JSON and dispatches on its action. Outgoing chat is built by pinjieCommonMessage.
 * Players and the pusher are also registered in the AVSettingConfig singleton, which onDestroy
 * stops and clears.
 */
package com.ellefen.www.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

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
import com.ellefen.www.http.EnterRoomResponse
import com.ellefen.www.http.GiftResponse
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
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.ellefen.www.view.MainItemRenderView
import com.tencent.imsdk.v2.V2TIMCallback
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

import java.io.File
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.Timer

import kotlinx.android.synthetic.main.activity_live_player_lianmai.*

import master.flame.danmaku.controller.DrawHandler
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.DanmakuTimer
import master.flame.danmaku.danmaku.model.android.DanmakuContext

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
 * Implements View.OnClickListener itself, so every button registered in initClickButton ends up in
 * the single onClick method, which tells the buttons apart by view identity.
 */
class  LivePlayerLMMainActivity : FragmentActivity(), View.OnClickListener {

    /**
     * Created in initPlayView before any message can be handled. handleMsg appends one entry per
     * chat or system message to the end of its data.
     */
    lateinit var adapter: LiveDanListAdapter
    /**
     * Built in initGitLayout on the giftParent layout. A "gift" action message feeds it one
     * GiftModel per received gift.
     */
    lateinit var giftControl: GiftControl
    /**
     * Stays null until initDanMuPP runs. addDanmaku checks it, so danmaku requested before setup
     * are dropped rather than failing.
     */
    private var danmakuContext: DanmakuContext? = null
    private var giftModel: GiftModel? = null
    /**
     * Intent for MQTTService, set and started in initData. A non-null value is the signal, both in
     * the exit dialog and in onDestroy, to unsubscribe and stop that service.
     */
    var beat: Intent? = null
    /**
     * Read each time a gift message is turned into a GiftModel. When it is true, the combo count
     * is also set from the message's gift number.
     */
    private var currentStart = false
    /**
     * Copied from ConfigKeep.isAdmin. It shows the close-room button, shows the danmaku mode
     * selector when the comment box opens, and is passed to the chat adapter.
     */
    var admin = false
    /**
     * 1 requests an audio call and 0 a video call. The value is sent with applyCall and is chosen
     * by the two buttons of the co-host apply dialog.
     */
    var isAudio = 0
    /**
     * Becomes true once a co-host or pk stream URL has been obtained. refreshLive does not restore
     * a call or pk while it is set. It is cleared by the "stopCall" and "removePkStream" messages.
     */
    var isHudongIning = false
    /**
     * Chat display mode chosen with tvCommentType (false) or tvWindowType (true). It is serialized
     * into every common message, and receivers render chat whose flag is true as danmaku instead
     * of a list entry.
     */
    var isWindow = false

    private var mLivePusher: V2TXLivePusher? = null
    private var mLivePushConfig: TXLivePushConfig? = null
    private val TAG = this::class.java.simpleName

    /**
     * Set true by MyPusherObserver on the first captured audio or video frame and cleared on
     * pusher error or in stopPush. The 5 s check posted by startPush reads it.
     */
    private var mIsPusherStart: Boolean = false
    /**
     * Set at the end of startPushSetting and cleared by stopPush.
     */
    private var mHasInitPusher: Boolean = false
    private var mHasStopPusher: Boolean = false

    private var mIsShowPusherDebugView = false
    private var mIsMuteAudio = false
    private var mIsMuteVideo = false

    /**
     * Slot 1 of mRemoteRenderViewList, used for the pk opponent's stream.
     */
    lateinit var mPkPlayerRenderView: MainItemRenderView
    /**
     * Used both as the local camera preview for the pusher and as the view of slot 2, into which
     * another user's co-host stream is played.
     */
    lateinit var mPushRenderView: MainItemRenderView
    /**
     * Slot 0 of mRemoteRenderViewList, where the anchor's main stream is played on "beginLive".
     */
    lateinit var mPlayerRenderView: MainItemRenderView

    /**
     * Created by refreshLives, with a first run after 10 s and a period of 20 s. Cancelled in
     * onDestroy.
     */
    var refreshLiveTimer: Timer? = null
    /**
     * Created by refreshOnlineNumber, with a first run after 5 s and a period of 5 s. Cancelled in
     * onDestroy.
     */
    var refreshOnlineNumberTimer: Timer? = null
    /**
     * Last online count from a successful getGroupOnlineMemberCount response. It is also what
     * tvNum shows.
     */
    var tvLiveOnlineNum: Int = 0

    var userLevel: Int = 0

    /**
     * The anchor's stream. It is played into slot 0 when a "beginLive" message arrives.
     */
    var mPlayURL = ""
    /**
     * Pull URL of another user's co-host stream. getLmStreamUrl sets it just before
     * setViewPullLayoutParams plays it.
     */
    private var mLmPlayURL = ""
    /**
     * Pull URL of the pk room's stream, set by getPkStreamUrl before setPKViewLayoutParams plays
     * it into slot 1.
     */
    private var mPkPlayURL = ""
    /**
     * Push URL used by startPush. getLmStreamUrl sets it only when this user is the co-host.
     */
    var mPusherURL = ""
    var mRoomId = ""
    var mGiftName = ""
    /**
     * Cleared by a "bannedAll" message and set again by "unbannedAll". While it is false,
     * tvComment shows a toast instead of opening the input.
     */
    var isCanSendMsg = true
    /**
     * userName, nickName, grade, userId, team, userPath and clientId are copied into every
     * outgoing common message. nickName, userId, team and userPath are overwritten when
     * getUserById answers.
     */
    var userName: String = ""
    var nickName: String = ""
    var userId: String = ""
    var grade: String = ""
    var team: ArrayList<Team> = ArrayList()
    var userPath: String = ""
    var clientId: String = ""
    /**
     * The product shown in the presentation panel. getIntroduceLiveProduct and getLiveProductById
     * replace it, and the introduce, stop and sale calls read its id and wId.
     */
    var selectProduct: Product = Product()
    /**
     * Gift catalogue and balance from giftList, passed to GiftDialogFragment when the gift button
     * is tapped.
     */
    var gifts: ArrayList<Gift> = ArrayList()
    var virtualCurrency = ""
    var anchorId = ""
    /**
     * Activity already has a getTitle() method returning CharSequence. Renaming the JVM getter of
     * this String property keeps the two signatures from clashing.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    /**
     * Exactly three containers, added by initClickButton in a fixed order: 0 main player, 1 pk
     * player, 2 push view reused for co-host pull. Later code indexes by position, so that order
     * must not change.
     */
    var mRemoteRenderViewList = ArrayList<PlayerViewContainer>()
    private val mScanPlayURL = ""
    private var mIsFrontCamera = true
    /**
     * 5000 ms, shared by the pusher first-frame check in startPush and the player start check in
     * startPlay.
     */
    private val PLAY_ERROR_TIMEOUT = 5 * 1000
    /**
     * Fixed to CAMERA, so startPushSetting takes the camera branch and the screen-capture branch
     * is not reached.
     */
    private val mVideoSource = V2VideoSource.CAMERA
    /**
     * Main-thread handler for the delayed start checks. onDestroy removes everything posted here,
     * so no check runs after the activity is gone.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    var preHeatPoster = ""
    var poster = ""
    var liveImg = ""
    var shareUrl = ""
    var shareModeImgUrl = ""
    var anchor = ""

    /**
     * Caps the comment input at 40 characters. When a change leaves more than 40, it deletes the
     * character just before the selection start and writes the text back. Writing the text back
     * re-enters the watcher, but the length is then at most 40, so the branch is skipped.
     */
    var mTextWatcher: TextWatcher = object : TextWatcher {
        private var temp: CharSequence? = null
        private var editStart
                : Int = 0
        private var editEnd
                : Int = 0


        override fun onTextChanged(
            s: CharSequence, start: Int,
            before: Int, count: Int
        ) {
            // Keeps the latest text so that afterTextChanged can test its length.
            temp = s
        }

        override fun beforeTextChanged(
            s: CharSequence, start: Int,
            count: Int, after: Int
        ) {
        }


        override fun afterTextChanged(s: Editable) {
            // The selection is read before deleting so the cursor can be put back where it was
            // after setText moves it.
            editStart = commentInPut.getSelectionStart()
            editEnd = commentInPut.getSelectionEnd()
            if (temp!!.length > 40) {
                Toast.makeText(this@LivePlayerLMMainActivity, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show()
                s.delete(editStart - 1, editEnd)
                val tempSelection = editStart
                commentInPut.setText(s)
                commentInPut.setSelection(tempSelection)
            }
        }
    }

    companion object {
        /**
         * Starts the activity with the keys initData reads back: "anchor", "mRoomId", "anchorId",
         * "title" and "isAssistant". Renaming a key on either side silently loses that value.
         */
        fun show(
            context: Context,
            anchor: String,
            mRoomId: String,
            anchorId: String,
            title: String,
            isAssistant: Boolean
        ) {
            val intent = Intent(context, LivePlayerLMMainActivity::class.java)
            intent.putExtra("anchor", anchor)
            intent.putExtra("mRoomId", mRoomId)
            intent.putExtra("anchorId", anchorId)
            intent.putExtra("title", title)
            intent.putExtra("isAssistant", isAssistant)
            context.startActivity(intent)
        }
    }

    var hasLiked = false
    var isAssistant = false

    private var mContext: Context? = null

    /**
     * The layout must be set before initialize, because the synthetic view properties used
     * throughout look the views up in it. FLAG_KEEP_SCREEN_ON stops the screen from dimming while
     * watching.
     */
    override fun onCreate(saveInstance: Bundle?) {
        super.onCreate(saveInstance)
        mContext = this
        setContentView(R.layout.activity_live_player_lianmai)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initialize()
    }

    /**
     * initData runs first because the later requests need mRoomId and anchorId. initPlayView
     * creates the adapter, and initClickButton fills mRemoteRenderViewList. The requests after
     * that run concurrently, so their responses may arrive in any order.
     */
    private fun initialize() {
        initData()
        initPlayView()
        initClickButton()
        initNavigationBack()
        // Group text and one-to-one text both go through the same handler, so either path can
        // trigger any action in handleMsg.
        msgListener = object : V2TIMSimpleMsgListener() {
            override fun onRecvGroupTextMessage(
                msgID: String,
                groupID: String,
                sender: V2TIMGroupMemberInfo,
                text: String
            ) {
                super.onRecvGroupTextMessage(msgID, groupID, sender, text)
                println("onRecvGroupTextMessage$text)")
                handleMsg(text)
            }

            override fun onRecvC2CTextMessage(
                msgID: String?,
                sender: V2TIMUserInfo?,
                text: String?
            ) {
                super.onRecvC2CTextMessage(msgID, sender, text)
                println("onRecvC2CTextMessage$text)")
                // A null one-to-one text becomes an empty string. Gson returns null for empty
                // input, so handleMsg returns without doing anything.
                handleMsg(text ?: "")
            }
        }
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().setGroupListener(InitializeGroupListener(this))
        // These requests only enqueue calls. Each result is applied in its own callback later;
        // intoRoom's result is handled by IntoRoomCallback.
        giftList()
        getUserById()
        getUserByAnthorId()
        likeCount()
        liked()
        getIntroduceLiveProduct()
        intoRoom()
        commentInPut.addTextChangedListener(mTextWatcher)
        initDanMuPP()
    }


    /**
     * The danmaku view must be prepared with a parser before it can draw. start() is called only
     * from the prepared callback, so drawing begins once preparation has finished.
     */
    fun initDanMuPP() {
        danmakuContext = DanmakuContext.create()
        danmakuView!!.enableDanmakuDrawingCache(true)
        danmakuView.setCallback(object : DrawHandler.Callback {
            override fun updateTimer(timer: DanmakuTimer?) {}

            override fun drawingFinished() {}

            override fun danmakuShown(danmaku: BaseDanmaku?) {}

            override fun prepared() {
                danmakuView.start()
            }
        })
        danmakuView.prepare(InitDanmuParser(), danmakuContext)
    }


    /**
     * Adds one right-to-left scrolling item timed at the view's current time, so it appears at
     * once. Every text gets the same fixed label in front. withBorder adds a green border.
     */
    private fun addDanmaku(content: String, withBorder: Boolean) {
        if (danmakuContext != null) {
            val danmaku = danmakuContext!!.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL)
            danmaku.text = "管理员：" + content
            danmaku.padding = 5
            danmaku.textSize = Utils.sp2px(this@LivePlayerLMMainActivity, 17f).toFloat()
            danmaku.textColor = ContextCompat.getColor(
                this,
                R.color.white
            )
            danmaku.setTime(danmakuView.currentTime)
            if (withBorder) {
                danmaku.borderColor = Color.GREEN
            }
            danmakuView.addDanmaku(danmaku)
        }
    }

    /**
     * Starts a background thread that loops forever, adding a test danmaku and then sleeping a
     * random 0–2999 ms. The same random number is used both in the text and as the delay.
     */
    private fun generateSomeDanmaku() {
        Thread(Runnable {
            while (true) {
                var time = Random().nextInt(3000)
                var content = "测试涩涩的顶顶顶" + time.toString() + time.toString()

                addDanmaku(content, false)

                var time_ran = time.toLong()

                try {
                    Thread.sleep(time_ran)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    /**
     * Fetches the room's online count. On success it updates tvNum and tvLiveOnlineNum; a failed
     * or unsuccessful response leaves both unchanged.
     */
    fun getGroupOnlineMemberCount() {
        RetrofitService.getInstance().getOnlineNumber(mRoomId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null && body!!.success) {
                        val num = body!!.data
                        tvNum.text = num.toString()
                        this@LivePlayerLMMainActivity.tvLiveOnlineNum = num
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Joins the IM group named by mRoomId. Once joined, it announces this user's arrival with a
     * "numberOfOnline" message, which handleMsg turns into a system entry in the list.
     */
    fun joinGroup() {
        V2TIMManager.getInstance().joinGroup(mRoomId, "", object : V2TIMCallback {
            override fun onSuccess() {
                println("joinGroup加群成功")
                sendMsg(pinjieCommonMessage("numberOfOnline", "${nickName}来了"))
            }

            override fun onError(code: Int, desc: String) {
                println("joinGroup加群失败$desc$code")
            }
        })
    }

    /**
     * Sends the JSON as group text to mRoomId. Once the send succeeds, the same text goes through
     * handleMsg, so the sender's own screen acts on its message as receivers do. Error 10017 gets
     * a toast; any other error is only printed.
     */
    fun sendMsg(msg: String) {
        V2TIMManager.getInstance().sendGroupTextMessage(
            msg,
            mRoomId,
            1,
            object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(t: V2TIMMessage?) {
                    println("sendMessageOnSuccess")
                    handleMsg(msg)
                }

                override fun onError(error: Int, s: String?) {
                    println("sendMessageOnError$error--$s")
                    if (error == 10017) {
                        ToastUtils.showShort("您已被管理员禁言")
                    }
                }
            })
    }

    /**
     * The listener is removed before leaving the group, so no more messages reach this activity
     * while it shuts down.
     */
    fun quitGroup() {
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener)
        V2TIMManager.getInstance().quitGroup(mRoomId, QuitGroupCallback())
    }

    fun intoRoom() {
        RetrofitService.getInstance().intoRoom(mRoomId, anchor)
            .enqueue(IntoRoomCallback(this))

    }


    /**
     * The timer task gets this activity and runs every 20 s after a 10 s delay. Each call creates
     * a new Timer and keeps only the latest one in the field.
     */
    internal fun refreshLives() {
        refreshLiveTimer = Timer()
        val task = RefreshLiveTask(this)
        if (refreshLiveTimer != null) {
            refreshLiveTimer!!.schedule(task, 10000, 20000)
        }
    }

    /**
     * Runs every 5 s after a 5 s delay. Like refreshLives, each call replaces the Timer stored in
     * the field.
     */
    private fun refreshOnlineNumber() {
        refreshOnlineNumberTimer = Timer()
        val task = RefreshOnlineNumberTask(this)
        if (refreshOnlineNumberTimer != null) {
            refreshOnlineNumberTimer!!.schedule(task, 5000, 5000)
        }
    }

    /**
     * Polls the room's state so a viewer can pick up a call or pk that is already running. "video"
     * or "audio" builds a LiveMessage with the call type and target user and goes through
     * getLmStreamUrl. "pk" fetches the target room's stream. Any other callType does nothing.
     */
    fun refreshLive() {
        RetrofitService.getInstance().refreshLive()
            .enqueue(object : Callback<EnterRoomResponse> {
                override fun onResponse(
                    call: Call<EnterRoomResponse>,
                    response: Response<EnterRoomResponse>
                ) {
                    val body: EnterRoomResponse? = response.body()
                    if (body != null && body.success) {
                        val data = body.data!!
                        // Once isHudongIning is set by a stream URL response, later polls skip
                        // this, so an ongoing call or pk is not restarted every 20 s.
                        if (!TextUtils.isEmpty(data.callType) && !isHudongIning) {
                            when (data.callType) {
                                "video", "audio" -> {
                                    val liveMessage = LiveMessage()
                                    liveMessage.message = data.callType
                                    liveMessage.userId = data.targetUserId
                                    getLmStreamUrl(liveMessage)
                                }
                                "pk" -> {
                                    getPkStreamUrl(data.targetRoomId)
                                }
                                else -> {

                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<EnterRoomResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Builds a new RTC-mode pusher each time it is called and registers it in AVSettingConfig. It
     * opens the camera into pushRenderView, sets 960x540 portrait video, the speakerphone route,
     * capture volume 100 and beauty levels of 9. It must run before startPush, which dereferences
     * mLivePusher.
     */
    private fun startPushSetting() {
        mIsPusherStart = false
        mLivePusher = V2TXLivePusherImpl(this, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTC)
        mLivePushConfig = TXLivePushConfig()
        mLivePusher!!.setObserver(MyPusherObserver())
        AVSettingConfig.getInstance().pusherInstance = mLivePusher!!
        if (mVideoSource === V2VideoSource.CAMERA) {
            mLivePusher!!.setRenderView(mPushRenderView.getCloudView())
            mLivePusher!!.startCamera(true)
            mLivePusher!!.deviceManager.switchCamera(true)
            mLivePusher!!.deviceManager.enableCameraAutoFocus(true)
            mLivePusher!!.deviceManager.setCameraZoomRatio(1f)
            mLivePusher!!.deviceManager.enableCameraTorch(false)
        } else {
            mLivePusher!!.startScreenCapture()
        }
        mLivePusher!!.setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeAuto)
        mLivePusher!!.setVideoQuality(
            V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540,
            V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait
        )
        mLivePusher!!.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0)
        mLivePusher!!.setEncoderMirror(false)
        mLivePusher!!.setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityDefault)
        mLivePusher!!.deviceManager.setSystemVolumeType(
            TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeAuto
        )
        mLivePusher!!.deviceManager.setAudioRoute(TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone)
        mLivePusher!!.audioEffectManager.setVoiceCaptureVolume(100)
        mLivePusher!!.startMicrophone()

        val beautyManager = mLivePusher!!.beautyManager
        beautyManager.setBeautyStyle(TXBeautyManager.TXBeautyStyleNature)
        beautyManager.setBeautyLevel(9f)
        beautyManager.setRuddyLevel(9f)
        beautyManager.setWhitenessLevel(9f)
        mHasInitPusher = true
    }

    /**
     * Starts pushing to mPusherURL. A non-zero result shows a toast, with its own text for -3, and
     * resets the pusher at once. A zero result still needs a captured frame within
     * PLAY_ERROR_TIMEOUT, which MyPusherObserver signals through mIsPusherStart.
     */
    fun startPush() {
        val pusher = mLivePusher!!
        val result = mLivePusher!!.startPush(mPusherURL)
        if (result != 0) {
            if (result == -3) {
                Toast.makeText(
                    this,
                    "推流失败：抱歉，RTC暂不支持同一台设备使用相同streamid同时推拉流",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(this, "推流失败！", Toast.LENGTH_LONG).show()
            }
            resetPusher(pusher, mPushRenderView!!)
            return
        }
        // Reset the pusher if no local frame has been captured before the timeout
        mHandler.postDelayed(Runnable {
            if (!mIsPusherStart) {
                Toast.makeText(this@LivePlayerLMMainActivity, "推流失败！", Toast.LENGTH_SHORT).show()
                Log.w(TAG, "[Pusher] pusher failed, timeout to receive local first video")
                resetPusher(pusher, mPushRenderView!!)
            }
        }, PLAY_ERROR_TIMEOUT.toLong())
    }

    /**
     * Plays url into the container's view with a new player. An empty url, a missing view or a
     * scheme other than room, trtc, http, rtmp or https resets the container and returns early.
     * Otherwise the player is registered, the loading state is shown, and a 5 s check resets the
     * container unless the observer has reported playback by then.
     */
    internal fun startPlay(
        url: String,
        container: PlayerViewContainer
    ) {
        val mCloudViewView = container.playerView
        if (TextUtils.isEmpty(url) || mCloudViewView == null) {
            Toast.makeText(this, "URL为空！", Toast.LENGTH_SHORT).show()
            resetPlayer(container)
            container.isPlaying = false
            container.isShowDebugView = false
            return
        } else if (!(url.startsWith("room://")
                    || url.startsWith("trtc://")
                    || url.startsWith("http://")
                    || url.startsWith("rtmp://")
                    || url.startsWith("https://"))
        ) {
            Toast.makeText(this, "无效的URL！", Toast.LENGTH_SHORT).show()
            resetPlayer(container)
            container.isPlaying = false
            container.isShowDebugView = false
            return
        }

        // Derive the container title from the stream URL
        if (url.startsWith("trtc://")) {
            val keyValues = url.split("[?&]".toRegex()).toTypedArray()
            if (keyValues.size > 2) {
                val index = keyValues[0].split("/").toTypedArray()
                container.textTitle = index[index.size - 1]
            }
        } else {
            val keyValues = url.split("[?&]".toRegex()).toTypedArray()
            var textTitle = ""
            for (keyValue in keyValues) {
                if (keyValue.indexOf("=") != -1) {
                    val itemSplit = keyValue.split("[=]".toRegex()).toTypedArray()
                    if (itemSplit.size == 2) {
                        val k = itemSplit[0]
                        val v = itemSplit[1]
                        if (TextUtils.isEmpty(k) || TextUtils.isEmpty(v)) {
                            continue
                        }
                        if (k.equals("strroomid", ignoreCase = true)) {
                            textTitle = textTitle + v
                        } else if (k.equals("remoteuserid", ignoreCase = true)) {
                            textTitle = textTitle + "_" + v
                        }
                    }
                }
            }
            container.textTitle = textTitle
        }

        // The player is put into playerMap under its url before startPlay. The loading and
        // observer helpers find a player by scanning that map for this same instance. A second
        // play of the same url replaces the earlier map entry.
        val mLivePlayer = V2TXLivePlayerImpl(this)
        mCloudViewView.hideAddIcon()
        mCloudViewView.hideExtraInfoView()
        mCloudViewView.hidePushFeatureView()
        mLivePlayer.setRenderView(mCloudViewView.getCloudView())
        mLivePlayer.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0)
        mLivePlayer.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill)
        mLivePlayer.setPlayoutVolume(100)
        AVSettingConfig.getInstance().playerMap
            .put(url, mLivePlayer)
        mLivePlayer.setObserver(MyPlayerObserver(container))
        // Any non-zero result resets the container; -3 also shows a toast, while other codes fail
        // without a message.
        val result = mLivePlayer.startPlay(url)
        if (result != 0) {
            if (result == -3) {
                Toast.makeText(
                    this,
                    "拉流失败：抱歉，RTC暂不支持同一台设备使用相同streamid同时推拉流",
                    Toast.LENGTH_LONG
                ).show()
            }
            resetPlayer(container)
            return
        }
        AVSettingConfig.getInstance()
            .playerURLList.add(url)
        AVSettingConfig.getInstance().playerViewScanMap
            .put(mScanPlayURL, mCloudViewView)
        // isPlaying stays false here. Only MyPlayerObserver sets it true, once playback is
        // reported, and the delayed check below relies on that.
        container.isPlaying = false
        container.playURL = url
        container.livePlayer = mLivePlayer
        mCloudViewView.setTag(url)
        startPlayerLoading(container, mLivePlayer)

        // If the observer has not reported playback within 5 s, the container is reset and the
        // player is stopped.
        mHandler.postDelayed(object:Runnable{
            override fun run() {
                if (!container.isPlaying) {
                    resetPlayer(container)
                    container.isPlaying = false
                    container.isShowDebugView = false
                }
            }
        },PLAY_ERROR_TIMEOUT.toLong())
    }

    /**
     * Shows the spinner on the container's view only if this exact player instance is registered
     * in playerMap. The url key is used just for the lookup, and the view comes from the
     * container.
     */
    private fun startPlayerLoading(
        playerViewContainer: PlayerViewContainer,
        player: V2TXLivePlayer
    ) {
        var mCloudViewView: MainItemRenderView? = null
        for (url in AVSettingConfig.getInstance()
            .playerMap.keys) {
            if (AVSettingConfig.getInstance()
                    .playerMap.get(url) === player
            ) {
                mCloudViewView = playerViewContainer.playerView
                break
            }
        }
        mCloudViewView?.showLoading()
    }

    /**
     * Mirror of startPlayerLoading: hides the spinner when the player instance is found in
     * playerMap.
     */
    private fun stopPlayerLoading(
        playerViewContainer: PlayerViewContainer,
        player: V2TXLivePlayer
    ) {
        var mCloudViewView: MainItemRenderView? = null
        for (url in AVSettingConfig.getInstance()
            .playerMap.keys) {
            if (AVSettingConfig.getInstance()
                    .playerMap.get(url) === player
            ) {
                mCloudViewView = playerViewContainer.playerView
                break
            }
        }
        mCloudViewView?.dismissLoading()
    }

    /**
     * Stops the pusher through stopPush only when one exists, then returns the view to its idle
     * look and clears its last rendered frame.
     */
    private fun resetPusher(
        pusher: V2TXLivePusher?,
        pusherView: MainItemRenderView
    ) {
        if (pusher != null) {
            stopPush()
        }
        pusherView.showAddIcon()
        pusherView.setTag("")
        pusherView.setVolumeProgress(0)
        if (pusherView.getCloudView() != null) {
            pusherView.getCloudView().clearLastFrame(true)
        }
    }

    /**
     * Removes the scan-map entry even when container is null. It stops the container's player and
     * clears its flags, returns the view to idle, drops the url from playerURLList, and sets the
     * shared speaker, volume, rotation and fill settings back to their defaults. The player object
     * itself stays in the container and in playerMap.
     */
    private fun resetPlayer(container: PlayerViewContainer?) {
        AVSettingConfig.getInstance().playerViewScanMap
            .remove(mScanPlayURL)
        if (container == null) {
            return
        }
        if (container.livePlayer != null) {
            container.livePlayer!!.showDebugView(false)
            container.livePlayer!!.stopPlay()
            container.isPlaying = false
            container.isMuteAudio = false
            container.isMuteVideo = false
            container.isShowDebugView = false
        }
        if (container.playerView == null) {
            return
        }
        container.playerView!!.showAddIcon()
        container.playerView!!.setTag("")
        container.playerView!!.setVolumeProgress(0)
        container.playerView!!.dismissLoading()
        AVSettingConfig.getInstance().playerURLList.remove(container.playURL)
        AVSettingConfig.getInstance().enableSpeaker = true
        AVSettingConfig.getInstance().enableVolumeCallback = false
        AVSettingConfig.getInstance().playoutVolume = 100
        AVSettingConfig.getInstance().rotation =
            V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0
        AVSettingConfig.getInstance().fillMode =
            V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill
    }

    /**
     * Stops mic, camera, screen capture and the push on the current pusher, then clears all local
     * pusher flags and the shared roomPushURL. The flags are cleared even when no pusher exists.
     */
    private fun stopPush() {
        if (mLivePusher != null) {
            mLivePusher!!.showDebugView(false)
            mLivePusher!!.stopMicrophone()
            mLivePusher!!.stopCamera()
            mLivePusher!!.stopScreenCapture()
            mLivePusher!!.stopPush()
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
     * virtualCurrency is updated whenever data is present. gifts is replaced only by a non-empty
     * list, so an empty catalogue keeps the previous one. It is fetched again when a
     * payment-success event arrives.
     */
    fun giftList() {
        RetrofitService.getInstance().giftList()
            .enqueue(object : Callback<GiftResponse> {
                override fun onResponse(
                    call: Call<GiftResponse>,
                    response: Response<GiftResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body?.data != null) {
                            virtualCurrency = body.data!!.virtualCurrency
                            if (body.data!!.giftList != null && body.data!!.giftList!!.size > 0) {
                                gifts = body.data!!.giftList!!
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<GiftResponse>, throwable: Throwable) {

                }
            })
    }

    /**
     * Reads the user from ConfigKeep and the room from the intent extras written by show.
     * ConfigKeep.roomID is set here because the product page URLs append it as their source. It
     * then starts the MQTT service.
     */
    private fun initData() {
        clientId = Utils.getAndroidId(this)
        userName = ConfigKeep.userName
        nickName = ConfigKeep.nickName
        userId = ConfigKeep.userID
        admin = ConfigKeep.isAdmin
        if (admin) {
            tvManagerClose.visibility = View.VISIBLE
        }
        anchor = intent.getStringExtra("anchor")
        mRoomId = intent.getStringExtra("mRoomId")
        anchorId = intent.getStringExtra("anchorId")
        title = intent.getStringExtra("title") ?: ""
        isAssistant = intent.getBooleanExtra("isAssistant", false)
        ConfigKeep.roomID = mRoomId
        beat = Intent(this, MQTTService::class.java)
        startService(beat)
    }

    /**
     * Builds the three player containers in slot order (main, pk, push view) before registering
     * the click listeners. mRemoteRenderViewList indexes depend on this order.
     */
    fun initClickButton() {

        mPushRenderView = findViewById<MainItemRenderView>(R.id.pushRenderView)
        mPlayerRenderView = findViewById<MainItemRenderView>(R.id.playerRenderView)
        mPkPlayerRenderView = findViewById<MainItemRenderView>(R.id.playerRenderView2)

        var playerViewContainer = PlayerViewContainer()
        playerViewContainer.playerView = mPlayerRenderView
        mRemoteRenderViewList.add(playerViewContainer)

        playerViewContainer = PlayerViewContainer()
        playerViewContainer.playerView = mPkPlayerRenderView
        mRemoteRenderViewList?.add(playerViewContainer)

        playerViewContainer = PlayerViewContainer()
        playerViewContainer.playerView = mPushRenderView
        mRemoteRenderViewList?.add(playerViewContainer)

        ivClose.setOnClickListener(this)
        tvAttention.setOnClickListener(this)
        tvComment.setOnClickListener(this)
        btPoint.setOnClickListener(this)
        ivUserHead.setOnClickListener(this)
        tvPublish.setOnClickListener(this)
        tvReport.setOnClickListener(this)
        btShare.setOnClickListener(this)
        btGift.setOnClickListener(this)
        btShopCar.setOnClickListener(this)
        linJiangjie.setOnClickListener(this)
        ivJiangjieClose.setOnClickListener(this)
        tvCloseMiao.setOnClickListener(this)
        btn_live_lianmai.setOnClickListener(this)
        ivLianMaiClose.setOnClickListener(this)
        ivAudioClose.setOnClickListener(this)
        tvNum.setOnClickListener(this)
        tvManagerClose.setOnClickListener(this)
        tvCommentType.setOnClickListener(this)
        tvWindowType.setOnClickListener(this)
    }

    /**
     * One branch per registered view, matched by identity. A view not listed does nothing.
     */
    override fun onClick(v: View) {
        if (v == ivClose) {
            AlertDialog.Builder(this).setCancelable(false)
                .setMessage("是否退出直播观看?")
                .setPositiveButton(
                    "确定",
                    DialogInterface.OnClickListener { di, i ->
                        if (beat != null) {
                            MQTTService.unSubscribe()
                        }
                        closeCurrentLive()
                    })
                .setNegativeButton("取消", CancelDialogListener())
                .show()
        } else if (v == tvManagerClose) {
            // The close request goes to the server first. On success closeRoomAuth broadcasts
            // "adminClose", which makes every viewer, including this one, leave after 3 s.
            AlertDialog.Builder(this).setCancelable(false)
                .setMessage("是否关闭直播间？")
                .setPositiveButton(
                    "确定",
                    DialogInterface.OnClickListener { di, i -> closeRoomAuth() })
                .setNegativeButton("取消", CancelDialogListener())
                .show()
        } else if (v == tvNum) {
            val dialogFragment = LiveRankDialogFragment.newInstance(mRoomId!!)
            dialogFragment.show(supportFragmentManager, "RK")
        } else if (v == btPoint) {
            val pFragment = PointMoreDialogFragment()
            pFragment.mOnCallback = PointMoreCallback(this)
            pFragment.show(supportFragmentManager, "PM")
        } else if (v == ivUserHead) {
            val hFragment = HeadDialogFragment.newInstance(anchorId)
            hFragment.show(supportFragmentManager, "HF")
        } else if (v == btGift) {
            val layout = findViewById<LinearLayout>(R.id.giftParent)

            val gFragment = GiftDialogFragment.newInstance(layout, gifts, virtualCurrency)
            gFragment.show(supportFragmentManager, "GF")
        } else if (v == btShare) {
            Utils.share(shareModeImgUrl, title, shareUrl, this)
        } else if (v == btShopCar) {
            // Assistants get the product management dialog, whose presentation callback receives
            // both the fragment and this activity. Other users get the purchase dialog.
            if (isAssistant) {
                val sFragment = ProductDialogFragment()
                sFragment.onJiangJieClickListener = JiangJieCallback(
                        sFragment,
                        this
                    )
                sFragment.show(supportFragmentManager, "SF")
            } else {
                val sFragment = ProductBuyDialogFragment()
                sFragment.setOnJiangJieClickListener(BuyJiangJieCallback())
                sFragment.show(supportFragmentManager, "SF")
            }
        } else if (v == tvReport) {
            // Hides the comment layout before opening the report dialog. The chosen reason is sent
            // through report.
            val comment_Layout = findViewById<LinearLayoutCompat>(R.id.commentLayout)
            comment_Layout.visibility = View.GONE
            val cFragment = ReportDialogFragment()
            cFragment.reportClickListener = object : ReportDialogFragment.ReportClickListener {
                override fun onClick(content: String) {
                    report(content)
                }

            }
            cFragment.show(supportFragmentManager, "CF")
        } else if (v == tvComment) {
            // Opens the input only while chat is allowed. Admins also see the danmaku mode
            // selector. The input is made focusable and focused before showSoftInput, because the
            // keyboard attaches to the focused view.
            if (isCanSendMsg) {
                val comment_Layout = findViewById<LinearLayout>(R.id.linComment)
                comment_Layout.visibility = View.VISIBLE

                if (admin) {
                    val select_Layout = findViewById<LinearLayout>(R.id.linDanSelect)
                    select_Layout.visibility = View.VISIBLE
                } else {
                    val select_Layout = findViewById<LinearLayout>(R.id.linDanSelect)
                    select_Layout.visibility = View.GONE
                }
                commentInPut.isFocusable = true
                commentInPut.isFocusableInTouchMode = true
                commentInPut.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(commentInPut, 0)
            } else {
                Utils.showToast(this, "禁言中...")
            }
        } else if (v == tvPublish) {
            // Sends only non-empty text. The keyboard is hidden and the input cleared before the
            // message goes out as a "chat" action carrying the current isWindow mode.
            val strComment = commentInPut.editableText.toString()
            if (!TextUtils.isEmpty(strComment)) {
                hideWindow()
                commentInPut.setText("")
                val comment_Layout = findViewById<LinearLayout>(R.id.linComment)
                comment_Layout.visibility = View.GONE
                sendMsg(pinjieCommonMessage("chat", strComment))
            } else {
                Utils.showToast(this, "输入不能为空")
            }
        } else if (v == tvAttention) {
            // hasLiked comes from liked() at start-up and is flipped by the like and unlike
            // responses, so this tap toggles the follow state.
            if (hasLiked) {
                unLike()
            } else {
                like()
            }
        } else if (v == linJiangjie) {

            // Opens the product page with the URL base + id + "&source=" + room id; for example id
            // "12" in room "r1" ends in "12&source=r1".
            WebProducActivity.show(
                this@LivePlayerLMMainActivity,
                selectProduct.id,
                Config.BASE_HTML_URL_CLIENT_PRODUCTDETAIL + selectProduct.id + "&source=" + ConfigKeep.roomID

            )

        } else if (v == ivJiangjieClose) {
            // Only assistants stop the presentation on the server and broadcast "closeGood" so
            // that all viewers hide the panel. Everyone hides it locally; the animation listener
            // is detached before clearing so no callback runs afterwards.
            if (isAssistant) {
                stopIntroduceLiveProduct()
                sendMsg(pinjieCommonMessage("closeGood", "关闭商品讲解"))
            }
            val animation: Animation? = linJiangjie.animation
            animation?.setAnimationListener(null)
            linJiangjie.clearAnimation()
            linJiangjie.visibility = View.GONE
        } else if (v == tvCloseMiao) {
            // Same flow as closing the presentation, but ends the flash sale via stopLiveSale.
            if (isAssistant) {
                stopLiveSale()
                sendMsg(pinjieCommonMessage("closeGood", "关闭商品秒杀"))
            }
            val animation: Animation? = linJiangjie.animation
            animation?.setAnimationListener(null)
            linJiangjie.clearAnimation()
            linJiangjie.visibility = View.GONE
        } else if (v == btn_live_lianmai) {
            val lmFragment = LianMaiApplyDialogFragment()
            lmFragment.mOnCallback = object : LianMaiApplyDialogFragment.OnCallback {
                override fun onClickAudio() {
                    isAudio = 1
                    applyCall()
                }

                override fun onClickVideo() {
                    isAudio = 0
                    applyCall()
                }

            }
            lmFragment.show(supportFragmentManager, "LM")
        } else if (v == ivLianMaiClose || v == ivAudioClose) {
            stopCall()
        } else if (v == tvCommentType) {
            isWindow = false
            tvCommentType.setBackgroundResource(R.drawable.drawable_danmu_piao_pink)
            tvCommentType.setTextColor(ContextCompat.getColor(this, R.color.live_red))
            val drawableLeft = resources.getDrawable(R.drawable.iv_live_comment_open)
            drawableLeft.setBounds(
                0,
                0,
                drawableLeft.minimumWidth,
                drawableLeft.minimumHeight
            )
            tvCommentType.setCompoundDrawables(drawableLeft, null, null, null)

            tvWindowType.setBackgroundResource(R.drawable.drawable_danmu_comment_grey)
            tvWindowType.setTextColor(ContextCompat.getColor(this, R.color.C484848))
            val drawableLeft1 = resources.getDrawable(R.drawable.iv_live_dan_close)
            drawableLeft1.setBounds(
                0,
                0,
                drawableLeft1.minimumWidth,
                drawableLeft1.minimumHeight
            )
            tvWindowType.setCompoundDrawables(drawableLeft1, null, null, null)
        } else if (v == tvWindowType) {
            isWindow = true
            tvCommentType.setBackgroundResource(R.drawable.drawable_danmu_comment_grey)
            tvCommentType.setTextColor(ContextCompat.getColor(this, R.color.C484848))
            val drawableLeft = resources.getDrawable(R.drawable.iv_live_comment_close)
            drawableLeft.setBounds(
                0,
                0,
                drawableLeft.minimumWidth,
                drawableLeft.minimumHeight
            )
            tvCommentType.setCompoundDrawables(drawableLeft, null, null, null)

            tvWindowType.setBackgroundResource(R.drawable.drawable_danmu_piao_pink)
            tvWindowType.setTextColor(ContextCompat.getColor(this, R.color.live_red))
            val drawableLeft1 = resources.getDrawable(R.drawable.iv_live_dan_open)
            drawableLeft1.setBounds(
                0,
                0,
                drawableLeft1.minimumWidth,
                drawableLeft1.minimumHeight
            )
            tvWindowType.setCompoundDrawables(drawableLeft1, null, null, null)
        }
    }

    /**
     * Marks the selected product as presented with flag 0 and keyed by id. The stop call uses flag
     * 1 and the wId instead. On success the panel is shown; a failed response shows the server's
     * message.
     */
    fun introduceLiveProduct() {
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.id, 0)
            .enqueue(object : Callback<CommonResponse> {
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

                override fun onFailure(call: Call<CommonResponse>, throwable: Throwable) {}
            })
    }


    fun stopIntroduceLiveProduct() {
        RetrofitService.getInstance().introduceLiveProduct(selectProduct.wId, 1)
            .enqueue(StopIntroduceCallback())
    }

    fun stopLiveSale() {
        RetrofitService.getInstance().stopLiveSale(selectProduct.wId)
            .enqueue(StopLiveSaleCallback())
    }

    /**
     * Shows the anchor's fan count in tvLiveNum. It is refreshed after each successful follow or
     * unfollow.
     */
    fun likeCount() {
        RetrofitService.getInstance().likeCount(anchorId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success) {
                        tvLiveNum.text = "粉丝：" + body.data
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, throwable: Throwable) {}
            })
    }

    /**
     * The server message is shown whether or not the call succeeded. On success it updates the
     * state and the button, recounts fans and broadcasts an "operation" message.
     */
    fun like() {
        RetrofitService.getInstance().like(anchorId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        ToastUtils.showShort(body.errorMsg)
                        if (body.success) {
                            hasLiked = true
                            tvAttention.text = "已关注"
                            likeCount()
                            sendMsg(pinjieCommonMessage("operation", nickName + "关注了主播"))
                        }
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, throwable: Throwable) {

                }
            })
    }

    /**
     * Reverse of like: on success it clears hasLiked, restores the button text, recounts and
     * broadcasts the unfollow.
     */
    fun unLike() {
        RetrofitService.getInstance().unLike(anchorId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        ToastUtils.showShort(body.errorMsg)
                        if (body.success) {
                            hasLiked = false
                            tvAttention.text = "关注"
                            likeCount()
                            sendMsg(pinjieCommonMessage("operation", nickName + "取消了关注"))
                        }
                    }
                }

                override fun onFailure(call: Call<CommonLikeResponse>, throwable: Throwable) {

                }
            })
    }

    /**
     * The follow state comes back as data, compared as text: "1" means followed and "0" not
     * followed. Any other value leaves hasLiked and the button unchanged.
     */
    fun liked() {
        RetrofitService.getInstance().liked(anchorId)
            .enqueue(object : Callback<CommonLikeResponse> {
                override fun onResponse(
                    call: Call<CommonLikeResponse>,
                    response: Response<CommonLikeResponse>
                ) {
                    val body = response.body() ?: return

                    if (body.success) {
                        when (body.data.toString()) {
                            "1" -> {
                                hasLiked = true
                                tvAttention.text = "已关注"
                            }

                            "0" -> {
                                hasLiked = false
                                tvAttention.text = "关注"
                            }
                        }
                    }

                }

                override fun onFailure(call: Call<CommonLikeResponse>, throwable: Throwable) {

                }
            })
    }

    fun report(content: String) {
        RetrofitService.getInstance().report(content)
            .enqueue(ReportCallback())
    }

    /**
     * Layout for when this user is the co-host. linView fills the screen, and the audio branch
     * shows the co-host's avatar and name while video shows the local preview. The close button is
     * shown in both cases, then the pusher is set up and started in that order. The local isAudio
     * hides the field of the same name.
     */
    fun setViewPushLayoutParams(message: LiveMessage) {
        val isAudio: Boolean = TextUtils.equals(message.message, "audio")
        val mLayoutParams = linView.layoutParams
        mLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        linView.layoutParams = mLayoutParams
        if (isAudio) {
            linAudio.visibility = View.VISIBLE
            ivAudioClose.visibility = View.VISIBLE
            Glide.with(this)
                .load(message.userPath)
                .apply(Config.optionHeadUrl)
                .into(ivLMHead)
            tvLMName.text = message.nickName
        } else {
            pushRenderView.visibility = View.VISIBLE
            ivLianMaiClose.visibility = View.VISIBLE
        }
        startPushSetting()
        startPush()
    }

    /**
     * Layout for when another user is the co-host. The close buttons stay hidden, and the
     * co-host's stream is played into slot 2, the push view.
     */
    fun setViewPullLayoutParams(message: LiveMessage) {
        val isAudio: Boolean = TextUtils.equals(message.message, "audio")
        val mLayoutParams = linView.layoutParams
        mLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        linView.layoutParams = mLayoutParams
        if (isAudio) {
            linAudio.visibility = View.VISIBLE
            ivAudioClose.visibility = View.GONE
            Glide.with(this)
                .load(message.userPath)
                .apply(Config.optionHeadUrl)
                .into(ivLMHead)
            tvLMName.text = message.nickName
        } else {
            pushRenderView.visibility = View.VISIBLE
            ivLianMaiClose.visibility = View.GONE
        }
        val container = mRemoteRenderViewList[2]
        container.playerView!!.visibility = View.VISIBLE

        startPlay(mLmPlayURL, container)
    }

    fun stopCall() {
        RetrofitService.getInstance().stopCall(mRoomId)
            .enqueue(StopCallCallback())
    }

    fun applyCall() {
        RetrofitService.getInstance().applyCall(mRoomId, isAudio)
            .enqueue(ApplyCallCallback())
    }

    /**
     * Replaces the ConfigKeep identity copied by initData with the server's values. Messages sent
     * before this response arrives carry the older values. A missing head URL becomes an empty
     * string.
     */
    fun getUserById() {
        RetrofitService.getInstance().getUserById()
            .enqueue(object : Callback<UserResponse> {
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.data != null) {
                            val user = body.data
                            team = user!!.team
                            nickName = user.nickName
                            userId = user.userId
                            userPath = if (!TextUtils.isEmpty(user.headUrl)) user.headUrl else ""
                        }
                    }
                }

                override fun onFailure(call: Call<UserResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Loads the anchor's avatar and nickname into the header.
     */
    fun getUserByAnthorId() {
        RetrofitService.getInstance().getUserById(anchorId)
            .enqueue(object : Callback<UserResponse> {
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.data != null) {
                            val userData = body.data
                            Glide.with(this@LivePlayerLMMainActivity)
                                .load(userData?.headUrl).apply(Config.optionHeadUrl)
                                .into(ivUserHead)
                            tvName.text = userData!!.nickName
                        }
                    }
                }

                override fun onFailure(call: Call<UserResponse>, throwable: Throwable) {}
            })
    }


    /**
     * Fire-and-forget: closeCurrentLive calls finish right after enqueuing, so the response is
     * handled by a callback that does not need the activity.
     */
    fun exitRoom() {
        RetrofitService.getInstance().exitRoom(mRoomId)
            .enqueue(ExitRoomCallback())

    }

    /**
     * Only a successful close broadcasts "adminClose". Otherwise the server message is shown.
     */
    fun closeRoomAuth() {
        RetrofitService.getInstance().closeRoomAuth(mRoomId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body() ?: return
                    if (body.success) {
                        sendMsg(pinjieCommonMessage("adminClose", "管理员关闭了该主播的直播间"))
                    } else {
                        ToastUtils.showShort(body.errorMsg)
                    }
                }

                override fun onFailure(call: Call<CommonResponse>, throwable: Throwable) {}
            })
    }

    /**
     * type is passed to the server unchanged; it selects the kind of ban.
     */
    fun bannedRoom(userId: String, type: Int) {
        RetrofitService.getInstance().banned(mRoomId, userId, type)
            .enqueue(BannedRoomCallback())
    }

    fun blackRoom(userId: String) {
        RetrofitService.getInstance().black(mRoomId, userId)
            .enqueue(BlackRoomCallback())
    }

    /**
     * Parses the text as a LiveMessage and acts on its action. Text that is not valid JSON is
     * caught and ignored. Chat becomes list entry type 1, or danmaku when its isWindow is true.
     * System notices become type 0, and control actions change the players, the product panel or
     * the room state without adding an entry.
     */
    fun handleMsg(messageText: String) {
        var baseMultiItemEntity: BaseMultiItemEntity? = null
        val data = runCatching { Gson().fromJson<LiveMessage>(messageText, LiveMessage::class.java) }.getOrNull() ?: return

        val action = data.action
        when (action) {
            "chat" -> {
                if (data.isWindow) {
                    addDanmaku(data.message, false)
                } else {
                    baseMultiItemEntity =
                        BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_1, messageText)
                }
            }
            "operation", "banned" -> baseMultiItemEntity =
                BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            "bannedAll" -> {
                this@LivePlayerLMMainActivity.isCanSendMsg = false
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "unbannedAll" -> {
                this@LivePlayerLMMainActivity.isCanSendMsg = true
                baseMultiItemEntity = BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            }
            "numberOfOnline" -> baseMultiItemEntity =
                BaseMultiItemEntity(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, messageText)
            "gift" -> {
                // The text is parsed a second time here. giftNumber is a string in the message and
                // is converted with Integer.parseInt for the count and, when currentStart is set,
                // for the combo.
                val msg = Gson().fromJson<LiveMessage>(messageText, LiveMessage::class.java)
                if (msg != null) {
                    giftModel = GiftModel()
                    giftModel!!.setGiftId(mGiftName)
                        .setGiftName(msg.giftName)
                        .setGiftCount(Integer.parseInt(msg.giftNumber))
                        .setGiftPic(msg.giftType)
                        .setSendUserId(msg.clientId)
                        .setSendUserName(msg.nickName)
                        .setSendUserPic(msg.userPath)
                        .setSendGiftTime(System.currentTimeMillis())
                        .setCurrentStart(currentStart)

                }
                if (currentStart) {
                    giftModel!!
                        .setHitCombo(Integer.parseInt(msg.giftNumber))
                }
                giftControl!!.loadGift(giftModel)
            }
            "beginLive" -> {
                // The anchor's stream always goes to slot 0.
                val playerViewContainer = this.mRemoteRenderViewList[0]
                startPlay(mPlayURL, playerViewContainer)
            }
            "endTopic" -> {
                // Shows the end cover: a bitmap downloaded under IMG_DOWN_PATH and named by
                // ConfigKeep's "stopImg" value, or a bundled drawable when that file cannot be
                // loaded. Audio playback reaching Playing hides the cover again.
                val imgUrl = ConfigKeep.getString("stopImg", "")!!
                val bitmap = GiftFrameLayout.getLoacalBitmap(File(Config.IMG_DOWN_PATH + "/" + imgUrl).path)
                ivFengMian.visibility = View.VISIBLE
                if (bitmap != null) {
                    ivFengMian.setImageBitmap(bitmap)
                } else {
                    ivFengMian.setImageResource(R.drawable.iv_live_stop_thumb)
                }
            }

            "introduce", "goods" -> {
                // Both actions carry a product id. Fetching it replaces selectProduct and shows
                // the panel; an empty id is ignored.
                if (!TextUtils.isEmpty(data.productId)) {
                    getLiveProductById(data.productId)

                }
            }
            "closeGood" -> {
                val animation: Animation? = linJiangjie.animation
                animation?.setAnimationListener(null)
                linJiangjie.clearAnimation()
                linJiangjie.visibility = View.GONE
            }
            "kickOut" -> {
                // The message field holds the room id. Only a matching room shows the toast and
                // leaves after 1 s.
                if (data.message == mRoomId) {
                    ToastUtils.showShort("您已被管理员踢出房间")
                    Handler().postDelayed({ closeCurrentLive() }, 1000)
                }
            }
            "stopCall" -> {
                // Ends the call on both sides: the co-host stops its pusher, and viewers reset
                // slot 2, where the co-host stream was playing.
                pushRenderView.visibility = View.GONE
                ivLianMaiClose.visibility = View.GONE
                linAudio.visibility = View.GONE
                stopPush()
                resetPlayer(mRemoteRenderViewList[2])
                isHudongIning = false
            }
            "adminClose" -> {
                // The dialog is skipped once the activity is finishing, because showing a dialog
                // on a finishing activity can fail. Otherwise the room is left after 3 s.
                if (!isFinishing) {
                    val proDialog =
                        ProgressDialog.show(this, "提示", "管理员关闭了该主播的直播间，3s后退出！")
                    Handler().postDelayed({
                        proDialog.dismiss()
                        closeCurrentLive()
                    }, 3000)

                }
            }
            "acceptCall" -> {
                // The message's userId decides in getLmStreamUrl whether this device pushes or
                // pulls.
                getLmStreamUrl(data)
            }
            "newPkStream" -> {
                getPkStreamUrl(data.message)

            }
            "removePkStream" -> {
                isHudongIning = false
                setStopPKViewLayoutParams()
            }


        }

        // New entries go to the end of the list, which then scrolls to them.
        if (baseMultiItemEntity != null) {
            adapter?.addData(adapter!!.data.size, baseMultiItemEntity)
            recycleView?.smoothScrollToPosition(adapter!!.data.size)
        }
    }

    /**
     * EventBus delivers on the main thread, so handleMsg can touch views. MQTT-delivered messages
     * reach handleMsg as GET_MESSAGE events; a payment success reloads the gift balance, and a
     * share success is announced in chat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.message)

        val type = event.type
        if (type == MessageEvent.GET_MESSAGE) {
            handleMsg(event.message)
        } else if (type == MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS) {
            giftList()
        } else if (type == MessageEvent.LIVE_SHARE_SUC) {
            sendMsg(pinjieCommonMessage("operation", nickName + "分享了直播"))
        }

    }

    /**
     * The server message is shown whenever a body arrives. Success with data sets the interaction
     * flag, stores the pull URL and splits the layout for pk.
     */
    fun getPkStreamUrl(roomId: String) {
        RetrofitService.getInstance().getPkStreamUrl(roomId)
            .enqueue(object : Callback<StreamUrlResponse> {
                override fun onResponse(
                    call: Call<StreamUrlResponse>,
                    response: Response<StreamUrlResponse>
                ) {
                    val body = response.body() ?: return
                    ToastUtils.showShort(body.errorMsg)
                    if (body.success) {
                        val streamUrl = body.data
                        if (streamUrl != null) {
                            isHudongIning = true
                            mPkPlayURL = streamUrl.rtcPullUrl
                            setPKViewLayoutParams()
                        }
                    }
                }

                override fun onFailure(call: Call<StreamUrlResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Shrinks linView to half the screen height, for example 1200 px on a 2400 px screen, and
     * plays the pk stream into slot 1.
     */
    fun setPKViewLayoutParams() {
        val mLayoutParams = linView.layoutParams
        mLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mLayoutParams.height =
            DimenUtil.getScreenHeight(this) / 2
        linView.layoutParams = mLayoutParams
        val container = mRemoteRenderViewList[1]
        container.playerView!!.visibility = View.VISIBLE
        startPlay(mPkPlayURL, container)
    }

    /**
     * Restores linView to full size, hides slot 1 and stops its player.
     */
    fun setStopPKViewLayoutParams() {
        val mLayoutParams = linView.layoutParams
        mLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        mLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        linView.layoutParams = mLayoutParams
        val container = mRemoteRenderViewList[1]
        container.playerView!!.visibility = View.GONE
        resetPlayer(container)
    }

    /**
     * Compares ConfigKeep.userID with the message's userId. If they are equal, this device is the
     * co-host and gets the push URL; otherwise it pulls that user's stream.
     */
    fun getLmStreamUrl(message: LiveMessage) {
        RetrofitService.getInstance().getLmStreamUrl(message.userId, mRoomId)
            .enqueue(object : Callback<StreamUrlResponse> {
                override fun onResponse(
                    call: Call<StreamUrlResponse>,
                    response: Response<StreamUrlResponse>
                ) {
                    val body = response.body() ?: return
                    println("getLmStreamUrl==$body")
                    if (body.success) {
                        val streamUrl = body!!.data
                        if (streamUrl != null) {
                            isHudongIning = true
                            if (ConfigKeep.userID.equals(message.userId)) {
                                mPusherURL = streamUrl.rtcPushUrl
                                setViewPushLayoutParams(message)
                            } else {
                                mLmPlayURL = streamUrl.rtcPullUrl
                                setViewPullLayoutParams(message)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<StreamUrlResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Price rule: the live price is used unless it is empty or "0.00", in which case the product's
     * own price is shown. For example "0.00" with a product price of "19.90" shows 19.90. wId and
     * stock come from the live record, not the product.
     */
    fun getLiveProductById(id: String) {
        RetrofitService.getInstance().getLiveProductById(id)
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.data != null) {
                            val data = body.data
                            selectProduct = data!!.product!!
                            selectProduct.wId = data.id
                            selectProduct.stock = data.stock
                            if (!TextUtils.isEmpty(data.price)
                                && data.price != "0.00"
                            ) {
                                selectProduct.showPrice = data.price
                            } else {
                                selectProduct.showPrice = data.product!!.price
                            }
                            selectProduct.status = data.status
                            selectProduct.explaining = data.explaining
                            showProductJiangjie()
                        }
                    }

                }

                override fun onFailure(call: Call<ProductDetailResponse>, throwable: Throwable) {}
            })
    }

    /**
     * Restores the product already being presented when entering. Unlike getLiveProductById, only
     * an empty live price falls back to the product price, and wPrice is set too.
     */
    fun getIntroduceLiveProduct() {
        RetrofitService.getInstance().getIntroduceLiveProduct(mRoomId)
            .enqueue(object : Callback<ProductDetailResponse> {
                override fun onResponse(
                    call: Call<ProductDetailResponse>,
                    response: Response<ProductDetailResponse>
                ) {
                    val body = response.body()
                    if (body != null && body!!.success) {
                        val data = body.data
                        if (data != null && data.product != null) {
                            selectProduct = data.product!!
                            selectProduct.wId = data.id
                            selectProduct.stock = data.stock

                            if (TextUtils.isEmpty(data.price)) {
                                selectProduct.wPrice = data.product!!.price
                                selectProduct.showPrice = data.product!!.price
                            } else {
                                selectProduct.showPrice = data.price
                                selectProduct.wPrice = data.price
                            }
                            selectProduct.status = data.status
                            selectProduct.explaining = data.explaining
                            showProductJiangjie()
                        }
                    }
                }

                override fun onFailure(call: Call<ProductDetailResponse>, throwable: Throwable) {
                }
            })
    }

    /**
     * Same result as the tvCloseMiao branch, but without the assistant check; the sale is ended
     * and "closeGood" broadcast unconditionally.
     */
    fun closeMiaoSha() {
        stopLiveSale()
        sendMsg(pinjieCommonMessage("closeGood", "关闭商品秒杀"))
        val animation: Animation? = linJiangjie.animation
        animation?.setAnimationListener(null)
        linJiangjie.clearAnimation()
        linJiangjie.visibility = View.GONE

    }

    /**
     * Shows and animates the panel and fills in name, price and the first image from the
     * comma-separated pictures. Assistants get the sale settings action, and status 3 swaps the
     * close icon for the end-sale text. Others get a buy action. The click listener is replaced on
     * each call so it uses the current product.
     */
    fun showProductJiangjie() {
        linJiangjie.visibility = View.VISIBLE
        val animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.product_in)
        linJiangjie.startAnimation(animation)
        tvJiangjieName.text = selectProduct.name
        tvJiangjiePrice.text = Utils.getMoneyFlag() + selectProduct.showPrice

        var url = ""
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            url = selectProduct.pictures.split(",").toTypedArray()[0]
            Glide.with(applicationContext)
                .load(url)
                .into(ivJiangjieImg)
        }
        if (isAssistant) {
            tvJiangjieSetting.visibility = View.VISIBLE
            tvJiangjieSetting.text = "秒杀设置"
            if (selectProduct.status == 3) {
                ivJiangjieClose.visibility = View.GONE
                tvCloseMiao.visibility = View.VISIBLE
            } else {
                ivJiangjieClose.visibility = View.VISIBLE
                tvCloseMiao.visibility = View.GONE
            }

        } else {
            ivJiangjieClose.visibility = View.VISIBLE
            tvCloseMiao.visibility = View.GONE
            tvJiangjieSetting.visibility = View.VISIBLE
            tvJiangjieSetting.text = "直接购买"
        }

        // Purchase parameters joined by commas with the name URL-encoded; for example id "12",
        // image "a.jpg", name "Tea Cup" and price "9.90" give "12,a.jpg,Tea+Cup,9.90".
        val str =
            selectProduct.id + "," + url + "," + URLEncoder.encode(selectProduct.name, "UTF-8") + "," + selectProduct.showPrice
        tvJiangjieSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isAssistant) {
                    showMiaoShaDailog()
                } else {
                    WebProducActivity.show(
                       this@LivePlayerLMMainActivity,
                        selectProduct.id,
                        Config.BASE_HTML_URL_CLIENT_PRODUCTBUY + str + "&source=" + ConfigKeep.roomID

                    )

                }
            }

        })
    }

    /**
     * The dialog is shown before its content is set, because its window is only ready then.
     * Clearing FLAG_ALT_FOCUSABLE_IM lets the EditTexts inside an AlertDialog bring up the
     * keyboard. Both fields are required before saving.
     */
    fun showMiaoShaDailog() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setContentView(R.layout.dialog_product_miaosha_setting)
        val ivImg = dialog.findViewById<ImageView>(R.id.ivImg)
        val tvName = dialog.findViewById<TextView>(R.id.tvName)
        val tvPrice = dialog.findViewById<TextView>(R.id.tvPrice)
        tvName.text = selectProduct.name
        tvPrice.text = Utils.getMoneyFlag() + selectProduct.price
        if (!TextUtils.isEmpty(selectProduct.pictures)) {
            Glide.with(this)
                .load(selectProduct.pictures.split(",").toTypedArray()[0]).into(ivImg)
        }

        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val tvSure = dialog.findViewById<TextView>(R.id.tvSure)
        ivClose.setOnClickListener(MiaoShaSettingListener(dialog))
        var etPrice = dialog.findViewById<EditText>(R.id.etPrice)
        // The price is prefilled only when a distinct sale price is already set. A stock of 0 or
        // less leaves the stock field empty.
        if (selectProduct.showPrice != selectProduct.price && !TextUtils.isEmpty(selectProduct.showPrice)) {
            etPrice.setText(selectProduct.showPrice)
        }
        var etStock = dialog.findViewById<EditText>(R.id.etStock)
        if (selectProduct.stock > 0) {
            etStock.setText(selectProduct.stock.toString())
        }
        tvSure.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val pStr = etPrice.editableText.toString()
                var sStr = etStock.editableText.toString()
                if (!TextUtils.isEmpty(pStr) && !TextUtils.isEmpty(sStr)) {
                    saveLiveProduct(selectProduct.wId, pStr, sStr, dialog)
                } else {
                    ToastUtils.showShort("秒杀金额/数量为必填项")
                }
            }
        })


    }


    /**
     * On success the panel switches to sale mode: the end-sale text replaces the close icon and
     * the new price is shown. The dialog closes only on success, so a rejected value can be
     * corrected.
     */
    fun saveLiveProduct(
        productId: String,
        price: String,
        stock: String,
        dialog: AlertDialog
    ) {
        RetrofitService.getInstance().saveLiveProduct(productId, price, stock)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    val body = response.body()
                    if (body != null) {
                        if (body.success) {
                            ToastUtils.showShort("设置成功")
                            ivJiangjieClose.visibility = View.GONE
                            tvCloseMiao.visibility = View.VISIBLE
                            selectProduct.showPrice = price
                            tvJiangjiePrice.text =
                                Utils.getMoneyFlag() + selectProduct.showPrice
                            dialog.dismiss()
                        } else {
                            ToastUtils.showShort(body.errorMsg)
                        }

                    }
                }

                override fun onFailure(call: Call<CommonResponse>, throwable: Throwable) {}
            })
    }


    /**
     * Builds the JSON shape that handleMsg parses back into a LiveMessage, so keys such as
     * "action", "message" and "isWindow" must match that class. admin is read from ConfigKeep, not
     * from the field.
     */
    fun pinjieCommonMessage(action: String, message: String): String {
        val data = HashMap<String, Any>()
        data["userName"] = userName
        data["nickName"] = nickName
        data["grade"] = grade
        data["userId"] = userId
        data["team"] = team
        data["userPath"] = userPath
        data["action"] = action
        data["message"] = message
        data["clientId"] = clientId
        data["admin"] = ConfigKeep.isAdmin
        data["userLevel"] = userLevel
        data["isWindow"] = isWindow
        return Gson().toJson(data)
    }

    /**
     * giftNumber is written as a string because the receiving side converts it with
     * Integer.parseInt. userLevel is fixed to the string "2" here.
     */
    fun pinjieGiftMessage(
        action: String,
        giftName: String,
        giftNumber: Int,
        giftType: String,
        message: String
    ): String {
        val data = HashMap<String, Any>()
        data["userName"] = userName
        data["nickName"] = nickName
        data["userPath"] = userPath
        data["userLevel"] = "2"
        data["action"] = action
        data["giftName"] = giftName
        data["giftNumber"] = giftNumber.toString()
        data["giftType"] = giftType
        data["message"] = message
        data["clientId"] = clientId
        return Gson().toJson(data)
    }

    /**
     * Registers for EventBus here, before any event could need the adapter created just below. The
     * adapter receives an action object used for its ban operations.
     */
    private fun initPlayView() {
        EventBusUtil.register(this)
        adapter = LiveDanListAdapter(this, ArrayList(),LMBannedDialogAction(this))
        adapter!!.isAdminUser = admin
        recycleView?.layoutManager = LinearLayoutManager(this)
        recycleView!!.adapter = adapter!!
        initGitLayout()
    }

    fun initGitLayout() {
        giftControl = GiftControl(this)
        giftControl!!.setGiftLayout(findViewById<LinearLayout>(R.id.giftParent), 3)
            .setHideMode(false)
            .setCustormAnim(CustormAnim())
    }

    /**
     * The back button finishes directly, without calling exitRoom as the close dialog does.
     */
    private fun initNavigationBack() {
        findViewById<View>(R.id.liveplayer_ibtn_left).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * Tears down in order: danmaku, the IM group, both timers, an active call, EventBus and MQTT,
     * then all views, the pusher and every registered player. Finally the shared AVSettingConfig
     * collections are cleared and pending handler posts removed, so no delayed check touches a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        danmakuView.stop()

        quitGroup()
        if (refreshLiveTimer != null) {
            refreshLiveTimer!!.cancel()
        }
        if (refreshOnlineNumberTimer != null) {
            refreshOnlineNumberTimer!!.cancel()
        }
        // The close buttons are made visible only by setViewPushLayoutParams, so this detects that
        // this user is the active co-host and ends the call on the server.
        if (ivLianMaiClose.visibility == View.VISIBLE || ivAudioClose.visibility == View.VISIBLE) {
            stopCall()
        }
        EventBusUtil.unregister(this)
        if (beat != null) {
            MQTTService.unSubscribe()
            this.stopService(beat)

        }


        for (container in mRemoteRenderViewList) {
            val renderView = container.playerView!!
            resetRenderView(renderView)
            container.isPlaying = false
        }

        resetPusher(this.mLivePusher, mPushRenderView)
        mHasStopPusher = false


        // Stops every player ever registered, including those resetPlayer left in the map, before
        // the map is cleared.
        for (player in AVSettingConfig.getInstance().playerMap.values) {
            player.stopPlay()
        }

        AVSettingConfig.getInstance().pusherInstance = null

        AVSettingConfig.getInstance().playerURLList.clear()
        AVSettingConfig.getInstance().playerMap.clear()
        AVSettingConfig.getInstance().playerViewScanMap.clear()
        mHandler.removeCallbacksAndMessages(null);


        EventBusUtil.unregister(this)

    }

    fun resetRenderView(mRenderView: MainItemRenderView) {
        mRenderView.setTag("")
        mRenderView.setVolumeProgress(0)
        mRenderView.recvFirstAudio(false)
        mRenderView.recvFirstVideo(false)

    }

    fun hideWindow() {
        val cm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        cm.hideSoftInputFromWindow(
            commentInPut
                .windowToken, InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * Receives only touches that no child view consumed. Lifting the finger there hides both
     * comment panels and the keyboard.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val comment_Layout = findViewById<LinearLayoutCompat>(R.id.commentLayout)
            comment_Layout.visibility = View.GONE
            val comment_Layout2 = findViewById<LinearLayout>(R.id.linComment)
            comment_Layout2.visibility = View.GONE
            hideWindow()
        }
        return super.onTouchEvent(event)
    }

    fun closeCurrentLive() {
        exitRoom()
        finish()
    }


    /**
     * Per-slot playback state. startPlay fills in the player and URL, MyPlayerObserver sets
     * isPlaying, and resetPlayer clears the flags.
     */
    inner class PlayerViewContainer {
        var playerView: MainItemRenderView? = null
        var livePlayer: V2TXLivePlayer? = null
        var isPlaying: Boolean = false
        var playURL = ""
        var textTitle = ""
        var isShowDebugView: Boolean = false
        var isMuteAudio: Boolean = false
        var isMuteVideo: Boolean = false
    }

    private enum class V2VideoSource {
        CAMERA, SCREEN
    }

    /**
     * Bound to the pusher created in startPushSetting. The first captured audio or video frame
     * sets mIsPusherStart, which the check posted by startPush waits for, and an error clears it
     * again.
     */
    inner class MyPusherObserver : V2TXLivePusherObserver() {
        override fun onWarning(errorCode: Int, msg: String, extraInfo: Bundle) {
            Log.w(TAG, "[Pusher] onWarning errorCode: $errorCode, msg $msg")
        }

        override fun onError(errorCode: Int, msg: String, extraInfo: Bundle) {
            Log.e(TAG, "[Pusher] onError: $msg, extraInfo $extraInfo")
            mIsPusherStart = false
        }

        override fun onCaptureFirstAudioFrame() {
            Log.i(TAG, "[Pusher] onCaptureFirstAudioFrame")
            mIsPusherStart = true
            mPushRenderView!!.recvFirstAudio(true)
        }

        override fun onCaptureFirstVideoFrame() {
            Log.i(TAG, "[Pusher] onCaptureFirstVideoFrame")
            mIsPusherStart = true
            mPushRenderView!!.recvFirstVideo(true)
        }

        override fun onMicrophoneVolumeUpdate(volume: Int) {
            mPushRenderView!!.setVolumeProgress(volume)
        }

        override fun onSnapshotComplete(image: Bitmap) {}

        override fun onStatisticsUpdate(v2TXLivePusherStatistics: V2TXLiveDef.V2TXLivePusherStatistics) {}

        /**
         * The spinner shows while connecting or reconnecting and is hidden for any other status.
         */
        override fun onPushStatusUpdate(
            status: V2TXLiveDef.V2TXLivePushStatus,
            msg: String,
            extraInfo: Bundle
        ) {
            if (status == V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting
                || status == V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusReconnecting
            ) {
                mPushRenderView!!.showLoading()
            } else {
                mPushRenderView!!.dismissLoading()
            }
        }
    }

    /**
     * One observer per started player, tied to the container it plays into, so status changes
     * update that slot only.
     */
    inner class MyPlayerObserver(private val mPlayerContainer: PlayerViewContainer) :
        V2TXLivePlayerObserver() {
        override fun onWarning(
            player: V2TXLivePlayer,
            code: Int,
            msg: String,
            extraInfo: Bundle
        ) {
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
                // isPlaying becoming true here is what keeps the 5 s check in startPlay from
                // resetting the slot.
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying -> {
                    mPlayerContainer.isPlaying = true
                    stopPlayerLoading(mPlayerContainer, player)
                    if (reason === V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted) {
                        val mCloudView = mPlayerContainer.playerView
                        for (url in AVSettingConfig.getInstance().playerMap.keys) {
                            if (AVSettingConfig.getInstance().playerMap.get(
                                    url
                                ) === player
                            ) {
                                mCloudView?.recvFirstVideo(true)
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
                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusPlaying -> {
                    mPlayerContainer.isPlaying = true
                    // Audio reaching Playing also hides the end cover shown by an "endTopic"
                    // message.
                    ivFengMian.visibility = View.GONE
                    stopPlayerLoading(mPlayerContainer, player)
                    if (reason === V2TXLiveDef.V2TXLiveStatusChangeReason.V2TXLiveStatusChangeReasonLocalStarted) {
                        val mCloudView = mPlayerContainer.playerView
                        for (url in AVSettingConfig.getInstance().playerMap.keys) {
                            if (AVSettingConfig.getInstance().playerMap.get(
                                    url
                                ) === player
                            ) {
                                mCloudView?.recvFirstAudio(true)
                                break
                            }
                        }
                    }
                }

                V2TXLiveDef.V2TXLivePlayStatus.V2TXLivePlayStatusLoading -> {
                    mPlayerContainer.isPlaying = false
                    startPlayerLoading(mPlayerContainer, player)
                }
                else->{

                }
            }
        }

        override fun onPlayoutVolumeUpdate(player: V2TXLivePlayer, volume: Int) {
            val mCloudView = mPlayerContainer.playerView
            for (url in AVSettingConfig.getInstance().playerMap.keys) {
                if (AVSettingConfig.getInstance().playerMap.get(url) === player) {
                    if (mCloudView != null) {
                        mCloudView.setVolumeProgress(volume)
                    }
                    break
                }
            }
        }

        override fun onSnapshotComplete(v2TXLivePlayer: V2TXLivePlayer, bitmap: Bitmap) {}

        override fun onStatisticsUpdate(
            player: V2TXLivePlayer,
            statistics: V2TXLiveDef.V2TXLivePlayerStatistics
        ) {
            // resetPlayer turns enableVolumeCallback off, so the slot's volume bar is held at zero
            // while it stays off.
            if (!AVSettingConfig.getInstance().enableVolumeCallback) {
                val mCloudView = mPlayerContainer.playerView
                if (mCloudView != null) {
                    mCloudView.setVolumeProgress(0)
                }
            }
        }

    }

    /**
     * Set in initialize and removed from the IM manager by quitGroup.
     */
    var msgListener: V2TIMSimpleMsgListener? = null
}
