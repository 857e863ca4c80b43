/*
 * Runs the app's main screen: five fragment tabs in a pager driven by a bottom bar, where the
 * live, cart and profile tabs send users without a stored token to the login screen. Setup in
 * initView registers for push, logs into IM, checks the server's Android version code, loads the
 * cart badge, shows a first-install agreement dialog and, once storage write permission is held,
 * downloads gift icons and live-room cover images. EventBus messages switch tabs or refresh the
 * cart badge, and onNewIntent rebuilds the tabs and repeats push and IM login. The back key
 * returns to the first tab before it closes the screen.
 */
package com.ellefen.www.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.chaychan.library.BottomBarItem
import com.chaychan.library.BottomBarLayout
import com.ellefen.www.R
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.GetAndriodVersionResponse
import com.ellefen.www.http.GiftResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.RoomCoverSResponse
import com.ellefen.www.http.ShoppingCarResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.ImgUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.ellefen.www.view.NoSlidingViewPaper
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager

import me.leolin.shortcutbadger.ShortcutBadger

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainTabActivity : BaseActivity() {
    private val mFragmentList = mutableListOf<Fragment>()
    private var mBbl: BottomBarLayout? = null
    private var mViewPager: NoSlidingViewPaper? = null
    private var mFragmentPagerAdapter: FragmentStatePagerAdapter? = null
    /**
     * Sent with the storage permission request in checkPublishPermission and matched in
     * onRequestPermissionsResult to recognise that request's answer.
     */
    private val REQUEST_CODE = 100

    private var mIsInitIMSDK: Boolean = false

    override fun getViewLayoutId(): Int {
        return R.layout.activity_main_tab
    }

    /**
     * Must run before refreshTab, which dereferences both views with !!.
     */
    private fun findViews() {
        mViewPager = findViewById(R.id.vp_main_container);
        mBbl = findViewById(R.id.bbl)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        registerPush()
        println("onNewIntent==")
        refreshTab()
        imLogin()
    }

    /**
     * Creates new fragment instances on every call, so a call from onNewIntent replaces every tab.
     * The order of adds fixes the indexes used elsewhere: 1 is products, 2 live, 3 cart and 4 my
     * page.
     */
    private fun refreshTab() {
        mFragmentList.clear()
        mFragmentList.add(HomeFragment())
        mFragmentList.add(ProductFragment())
        mFragmentList.add(LiveListFragment())
        mFragmentList.add(ShopCarFragment())
        mFragmentList.add(MyFragment())
        // With five pages and a limit of 5, every page is within range of every other, so the
        // pager keeps all created tabs alive.
        mViewPager!!.offscreenPageLimit = 5
        mFragmentPagerAdapter =
            object : FragmentStatePagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return mFragmentList[position]
                }

                override fun getCount(): Int {
                    return mFragmentList.size
                }
            }
        mViewPager!!.adapter = mFragmentPagerAdapter
        mBbl!!.setViewPager(mViewPager)

        // Puts both the bar and the pager back on the home tab after a rebuild, so they agree on
        // the selected page.
        mBbl!!.onPageSelected(0)
        mViewPager!!.setCurrentItem(0)

        // setOnClickListener replaces any click listener set earlier on the item. With an empty
        // token a tap opens login and the tab does not change, so tabs 2 to 4 are reached from the
        // bar only when logged in.
        findViewById<BottomBarItem>(R.id.tabLive).setOnClickListener {
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(
                    Intent(
                        this@MainTabActivity,
                        LoginActivity::class.java
                    )
                )
            } else {
                mBbl!!.setCurrentItem(2)
            }
        }
        findViewById<BottomBarItem>(R.id.tabPCar).setOnClickListener {
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(
                    Intent(
                        this@MainTabActivity,
                        LoginActivity::class.java
                    )
                )
            } else {
                mBbl!!.setCurrentItem(3)
            }
        }
        findViewById<BottomBarItem>(R.id.tabMy).setOnClickListener {
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(
                    Intent(
                        this@MainTabActivity,
                        LoginActivity::class.java
                    )
                )
            } else {
                mBbl!!.setCurrentItem(4)
            }
        }
    }

    override fun initView() {
        EventBusUtil.register(this)
        findViews()
        refreshTab()

        // When permission is still missing, the request is sent and the downloads wait for
        // onRequestPermissionsResult to see it granted.
        if (checkPublishPermission()) {
            giftList()
            getLiveRoomCoverSetting()
        }

        getAndriodVersion()
        registerPush()
        showAgreeMentDialog()
        imLogin()
        shoppingCart()
    }

    override fun onResume() {
        super.onResume()

        // Cleared first because shoppingCart only sets the badge for a non-empty list, so an
        // emptied cart would otherwise keep its old number.
        findViewById<BottomBarItem>(R.id.tabPCar).setUnreadNum(0)
        shoppingCart()
    }

    /**
     * The badge shows the number of entries in the cart list, e.g. 3 entries gives 3. A null body,
     * null data, an empty list or a failed call leaves the badge as it was.
     */
    fun shoppingCart() {
        RetrofitService.getInstance().shoppingCart()
            .enqueue(object : Callback<ShoppingCarResponse> {
                override fun onFailure(call: Call<ShoppingCarResponse>, t: Throwable) {
                }

                override fun onResponse(
                    call: Call<ShoppingCarResponse>,
                    response: Response<ShoppingCarResponse>
                ) {
                    response.body()?.let {
                        if (it.data != null && it.data?.list != null && it.data!!.list!!.size > 0) {
                            findViewById<BottomBarItem>(R.id.tabPCar).setUnreadNum(it.data!!.list!!.size)
                        }
                    }
                }
            })
    }

    fun imLogin() {
        // Login is only tried when both the user ID and the IM signature are stored. Success and
        // failure are only printed.
        if (!TextUtils.isEmpty(ConfigKeep.userID) && !TextUtils.isEmpty(ConfigKeep.imSign)) {
            V2TIMManager.getInstance().login(
                ConfigKeep.userID,
                ConfigKeep.imSign,
                object : V2TIMCallback {
                    override fun onSuccess() {
                        println("imLoginonSuccess")
                    }

                    override fun onError(code: Int, desc: String) {
                        println("imLoginOnError==" + code + "==" + desc)
                    }
                })
        }
    }

    /**
     * 显示第一次安装的用户协议界面
     */
    private fun showAgreeMentDialog() {
        // The key defaults to true, so the dialog shows on first run. Only the close button stores
        // false; refusing finishes the activity without storing it, so the dialog appears again on
        // the next launch.
        if (ConfigKeep.getBoolean("isFirstInstall", true)) {
            val dialog: AlertDialog = AlertDialog.Builder(this).create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            // Replaces the AlertDialog's own content after show(), so the lookups below find views
            // in the agreement layout.
            dialog.window!!.setContentView(R.layout.dialog_user_agreement)
            val userAgreeView = dialog.findViewById<View>(R.id.tvUserAgree) as TextView
            val privacyAgreeView = dialog.findViewById<View>(R.id.tvYinsiAgree) as TextView
            val closeView = dialog.findViewById<View>(R.id.tvClose) as TextView
            val refuseView = dialog.findViewById<View>(R.id.tvResuse) as TextView
            closeView.setOnClickListener {
                ConfigKeep.putBoolean(
                    "isFirstInstall",
                    false
                )
                dialog.dismiss()
            }
            refuseView.setOnClickListener {
                dialog.dismiss()
                finish()
            }
            userAgreeView.setOnClickListener { AboutUsActivity.show(this, "服务协议") }
            privacyAgreeView.setOnClickListener { AboutUsActivity.show(this, "隐私协议") }
        }
    }

    /** 注册推送 */
    fun registerPush() {
        // On success the push token goes to regDevice, which sends it only when a user ID is
        // stored.
        XGPushManager.registerPush(this, object : XGIOperateCallback {
            override fun onSuccess(data: Any, flag: Int) {
                println("TPush注册成功，设备token为：$data")
                regDevice(data.toString())
            }

            override fun onFail(data: Any, errCode: Int, msg: String) {
                println("TPush注册失败，错误码：$errCode,错误信息：$msg")
            }
        })
    }

    /**
     * Compares the server's version code with the installed one. For example, server "12" against
     * installed 10 sets a launcher badge of 1 and shows an upgrade dialog that cannot be
     * cancelled. An equal or lower code, or no data, clears the badge.
     */
    private fun getAndriodVersion() {
        RetrofitService.getInstance().getAndriodVersion().enqueue(object :
            Callback<GetAndriodVersionResponse> {
            override fun onResponse(
                call: Call<GetAndriodVersionResponse>,
                response: Response<GetAndriodVersionResponse>
            ) {
                val result = response.body()
                if (result?.data != null) {
                    val buildVersionNo = AppUtils.getAppVersionCode()
                    // Falls back to 1 when the field is null or not a number, so the dialog then
                    // only appears if the installed code is below 1.
                    var andriodVorsionCode = 1
                    try {
                        andriodVorsionCode = result.data?.andriodVorsionCode?.toInt() ?: 1
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    if (andriodVorsionCode > buildVersionNo) {
                        ShortcutBadger.applyCount(this@MainTabActivity, 1)
                        androidx.appcompat.app.AlertDialog.Builder(this@MainTabActivity)
                            .setTitle("提示")
                            .setMessage(
                                "发现新版本" + (result.data?.andriodVersion
                                    ?: "") + "，请升级"
                            )
                            .setPositiveButton("去升级"
                            ) { _, _ -> update(result.data?.andriodUrl) }
                            .setNegativeButton("以后再说"
                            ) { _, _ -> }
                            .setCancelable(false).show()
                    } else {
                        ShortcutBadger.removeCount(this@MainTabActivity)
                    }
                } else {
                    ShortcutBadger.removeCount(this@MainTabActivity)
                }
            }

            override fun onFailure(call: Call<GetAndriodVersionResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Hands the download URL to whichever app handles ACTION_VIEW. A null or blank URL shows a
     * toast instead.
     */
    fun update(url: String?) {
        if (url.isNullOrBlank()) {
            ToastUtils.showShort("获取安装包失败")
        } else {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }
    }

    /**
     * Sends the Android ID, push token and user ID to the server. The response and any failure are
     * ignored.
     */
    fun regDevice(token: String) {
        if (TextUtils.isEmpty(ConfigKeep.userID)) {
            return
        }

        RetrofitService.getInstance().regDevice(
            Utils.getAndroidId(this@MainTabActivity),
            token,
            ConfigKeep.userID
        ).enqueue(object : Callback<CommonResponse> {
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {

            }

            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so the destroyed activity stops receiving
        // events.
        EventBusUtil.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.type)
        // Indexes follow refreshTab's order. These branches move the pager directly, with no token
        // check.
        when (event.type) {
            MessageEvent.MORE_PRODUCT -> {
                mViewPager!!.setCurrentItem(1)
            }
            MessageEvent.GOTO_SHOPCAR -> {
                mViewPager!!.setCurrentItem(3)
            }
            MessageEvent.GOTO_MY -> {
                mViewPager!!.setCurrentItem(4)
            }
            // Same reset-then-refetch sequence as onResume, so removing the last item clears the
            // badge.
            MessageEvent.SHOPCAR_DELETE -> {
                findViewById<BottomBarItem>(R.id.tabPCar).setUnreadNum(0)
                shoppingCart()
            }
        }
    }

    /**
     * 检查权限
     */
    private fun checkPublishPermission(): Boolean {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= 23) {
            val permissions = mutableListOf<String>()

            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (permissions.size != 0) {
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_CODE)
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode == REQUEST_CODE) {
            // Only the first result is checked because only one permission is ever requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                giftList()
                getLiveRoomCoverSetting()
            } else {
                Toast.makeText(this, "直播相关图片将无法下载", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Each icon is saved under its id plus ".png", e.g. id 7 becomes "7.png". An empty or missing
     * list downloads nothing.
     */
    fun giftList() {
        RetrofitService.getInstance().giftList().enqueue(object : Callback<GiftResponse> {
            override fun onResponse(
                call: Call<GiftResponse>,
                response: Response<GiftResponse>
            ) {
                response.body()?.let { giftResponse ->
                    if (giftResponse.data != null && giftResponse.data!!.giftList != null && giftResponse.data!!.giftList!!.size > 0) {
                        for (item in giftResponse.data!!.giftList!!) {
                            ImgUtil.downLoadImg(
                                item.icon,
                                item.id.toString() + ".png",
                                this@MainTabActivity
                            )
                        }
                    }
                }
            }

            override fun onFailure(call: Call<GiftResponse>, t: Throwable) {}
        })
    }

    private fun getNameFromUrl(url: String): String {
        return url.substring(url.lastIndexOf("/") + 1)
    }

    fun getLiveRoomCoverSetting() {
        RetrofitService.getInstance().getLiveRoomCoverSetting().enqueue(object :
            Callback<RoomCoverSResponse> {
            override fun onFailure(call: Call<RoomCoverSResponse>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<RoomCoverSResponse>,
                response: Response<RoomCoverSResponse>,
            ) {
                val body = response.body()
                if (body?.data != null) {
                    val suspendImg = body.data?.suspendImg
                    val stopImg = body.data?.stopImg
                    if (!TextUtils.isEmpty(suspendImg)) {
                        // The name stored under this key is the same file name used for the
                        // download, so the saved key and the file match.
                        ConfigKeep.putString("suspendImg", getNameFromUrl(suspendImg!!))
                        ImgUtil.downLoadImg(suspendImg, getNameFromUrl(suspendImg), this@MainTabActivity)
                    }
                    if (!TextUtils.isEmpty(stopImg)) {
                        ConfigKeep.putString("stopImg", getNameFromUrl(stopImg!!))
                        ImgUtil.downLoadImg(stopImg, getNameFromUrl(stopImg), this@MainTabActivity)
                    }
                }
            }
        })
    }

    /**
     * On any tab other than home, back selects home in both the bar and the pager instead of
     * leaving. On home it finishes the activity. Other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mViewPager!!.currentItem != 0) {
                mBbl!!.onPageSelected(0)
                mViewPager!!.setCurrentItem(0)
                false
            } else {
                finish()
                false
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
