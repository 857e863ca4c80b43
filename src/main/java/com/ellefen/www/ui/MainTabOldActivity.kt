/*
 * Hosts the main screen: a five-page pager driven by a bottom bar, with a page set that depends on
 * ConfigKeep.isAnthor. initView registers for EventBus, binds the views and builds the pages
 * through refreshTab. It then requests missing runtime permissions and starts two background
 * requests. refreshTab runs again on each new intent, so the flag and tab visibility are read
 * again. The cart and my tabs check ConfigKeep.token before switching. EventBus messages and the
 * tab listeners move the pager by fixed index, so the pages must stay in the order Home, Product,
 * live list, cart, my. The two network callbacks download gift icons and store cover image file
 * names in ConfigKeep.
 */
package com.ellefen.www.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.chaychan.library.BottomBarItem
import com.chaychan.library.BottomBarLayout
import com.ellefen.www.R
import com.ellefen.www.http.GiftResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.RoomCoverSResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.ImgUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.view.NoSlidingViewPaper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class MainTabOldActivity : BaseActivity() {
    private var mFragmentPagerAdapter: FragmentStatePagerAdapter? = null
    /**
     * Backing list for the adapter; getItem and getCount read it directly, so refreshTab must
     * finish filling it before the adapter is set.
     */
    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private var mViewPager: NoSlidingViewPaper? = null
    private var mBbl: BottomBarLayout? = null
    /**
     * Request code passed with the permission request in checkPublishPermission.
     */
    private val REQUEST_CODE = 100
    /**
     * Copied from ConfigKeep.isAnthor in getViewLayoutId and again in refreshTab; true hides three
     * tabs and swaps in the Anthor fragments.
     */
    var isAnthor = true

    /**
     * Must run before refreshTab, which dereferences both views with !!.
     */
    private fun findViews() {
        mViewPager = findViewById<View>(R.id.vp_main_container) as NoSlidingViewPaper
        mBbl = findViewById<View>(R.id.bbl) as BottomBarLayout
    }

    override fun getViewLayoutId(): Int {
        isAnthor = ConfigKeep.isAnthor
        return R.layout.activity_main_tab
    }
    /**
     * Rebuilds the pages when the activity receives a new intent, so a changed ConfigKeep.isAnthor
     * takes effect without recreating the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        refreshTab()
    }

    fun refreshTab() {
        isAnthor = ConfigKeep.isAnthor
        // On a rebuild, the old list is cleared, the existing adapter is notified and the pager's
        // child views are dropped before new fragment instances are added.
        mFragmentList.clear()
        if (mFragmentPagerAdapter != null) {
            mFragmentPagerAdapter!!.notifyDataSetChanged()
            mViewPager!!.removeAllViews()
        }
        mFragmentList.add(HomeFragment())
        mFragmentList.add(ProductFragment())
        if (isAnthor) {
            findViewById<View>(R.id.tabHome).visibility = View.GONE
            findViewById<View>(R.id.tabProduct).visibility = View.GONE
            findViewById<View>(R.id.tabPCar).visibility = View.GONE
            mFragmentList.add(AnthorLiveListFragment())
            mFragmentList.add(ShopCarFragment())
            mFragmentList.add(AnthorMyFragment())
        } else {
            findViewById<View>(R.id.tabHome).visibility = View.VISIBLE
            findViewById<View>(R.id.tabProduct).visibility = View.VISIBLE
            findViewById<View>(R.id.tabPCar).visibility = View.VISIBLE
            mFragmentList.add(LiveListFragment())
            mFragmentList.add(ShopCarFragment())
            mFragmentList.add(MyFragment())
        }
        // With five pages, a limit of 5 keeps every page alive instead of destroying off-screen
        // ones.
        mViewPager!!.offscreenPageLimit = 5
        mFragmentPagerAdapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragmentList[position]
            }

            override fun getCount(): Int {
                return mFragmentList.size
            }
        }
        mViewPager!!.adapter = mFragmentPagerAdapter
        mBbl!!.setViewPager(mViewPager)
        // In the isAnthor case the Home, Product and cart tabs are hidden, so selection starts on
        // index 2, the live list page.
        if (isAnthor) {
            mBbl!!.setCurrentItem(2)
        }
        // Cart and "my" tabs require a login first
        findViewById<BottomBarItem>(R.id.tabPCar).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                if (TextUtils.isEmpty(ConfigKeep.token)) {
                    startActivity(
                        Intent(
                            this@MainTabOldActivity,
                            LoginActivity::class.java
                        )
                    )
                } else {
                    // Index 3 is ShopCarFragment in both branches.
                    mBbl!!.currentItem = 3
                }
            }

        })

        findViewById<BottomBarItem>(R.id.tabMy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (TextUtils.isEmpty(ConfigKeep.token)) {
                    startActivity(
                        Intent(
                            this@MainTabOldActivity,
                            LoginActivity::class.java
                        )
                    )
                } else {
                    // Index 4 is the my page, AnthorMyFragment or MyFragment.
                    mBbl!!.currentItem = 4
                }
            }

        })
    }

    override fun initView() {
        // Registered first; onDestroy unregisters it.
        EventBusUtil.register(this)
        findViews()
        refreshTab()
        checkPublishPermission()
        giftList()
        getLiveRoomCoverSetting()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * Delivered on the main thread, so the pager can be changed directly; unknown types are
     * ignored. These jumps set the page without checking ConfigKeep.token.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.type)
        when (event.type) {
            MessageEvent.MORE_PRODUCT -> {
                mViewPager!!.currentItem = 1
            }
            MessageEvent.GOTO_SHOPCAR -> {
                mViewPager!!.currentItem = 3
            }
            MessageEvent.GOTO_MY -> {
                mViewPager!!.currentItem = 4
            }
        }
    }

    private fun checkPublishPermission(): Boolean {
        // Runtime permissions apply only from API 23; below that the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= 23) {
            val permissions = ArrayList<String>()
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.CAMERA)
            }
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_PHONE_STATE)
            }
            // Only the missing permissions are requested, in one call. For example, if only CAMERA
            // and RECORD_AUDIO are denied, the array holds those two and the method returns false.
            // When all four are granted nothing is shown and it returns true.
            if (permissions.size != 0) {
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_CODE)
                return false
            }
        }
        return true
    }

    /**
     * Fetches the gift list and downloads each icon under the gift id, so id 12 becomes 12.png. A
     * null body, data or list, or an empty list, downloads nothing.
     */
    fun giftList() {
        RetrofitService.getInstance().giftList().enqueue(object : Callback<GiftResponse> {
            override fun onResponse(call: Call<GiftResponse>, response: Response<GiftResponse>) {
                val result = response.body()
                if (result != null && result.data != null && result.data!!.giftList != null && result.data!!.giftList!!.size > 0) {
                    result.data!!.giftList!!.forEach { gift ->
                        ImgUtil.downLoadImg(gift.icon, "${gift.id}.png", this@MainTabOldActivity)
                    }
                }
            }

            override fun onFailure(call: Call<GiftResponse>, t: Throwable) {

            }
        })
    }

    /**
     * Returns the text after the last slash, so a/b/cover.png gives cover.png. With no slash
     * lastIndexOf is -1 and the whole string is returned, and a trailing slash gives an empty
     * string.
     */
    private fun getNameFromUrl(url: String): String {
        val slashIndex = url.lastIndexOf("/")
        return url.substring(slashIndex + 1)
    }

    /**
     * Stores only the file names of the suspend and stop cover images in ConfigKeep, under the
     * keys suspendImg and stopImg; an empty value leaves the stored one unchanged.
     */
    fun getLiveRoomCoverSetting() {
        RetrofitService.getInstance().getLiveRoomCoverSetting()
            .enqueue(object : Callback<RoomCoverSResponse> {
                override fun onResponse(
                    call: Call<RoomCoverSResponse>,
                    response: Response<RoomCoverSResponse>
                ) {
                    val result = response.body()
                    if (result != null && result.data != null) {
                        var suspendImg = result.data!!.suspendImg
                        var stopImg = result.data!!.stopImg
                        if (!TextUtils.isEmpty(suspendImg)) {
                            ConfigKeep.putString("suspendImg", getNameFromUrl(suspendImg))
                        }
                        if (!TextUtils.isEmpty(stopImg)) {
                            ConfigKeep.putString("stopImg", getNameFromUrl(stopImg))
                        }
                    }
                }

                override fun onFailure(call: Call<RoomCoverSResponse>, t: Throwable) {

                }
            })
    }
}
