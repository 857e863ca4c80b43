/*
 * Drives MainTabActivity under Robolectric against the BackendServer, which AppHost.start brings
 * up before each test. The tests cover launching from the splash screen, keeping the tab bar and
 * the pager in step, the agreement dialog's first-install flag, the upgrade prompt's version-code
 * check, the storage permission that gates downloading live images, and the login gate on the last
 * three tabs. Activities are built with Robolectric.buildActivity, and most steps then run the
 * main looper through AppHost's idle helpers until the asynchronous answers arrive. The dialog
 * helpers read ShadowDialog's list of shown dialogs and keep only those still showing, so a dialog
 * dismissed earlier in the same test is never picked up.
 */
package com.ellefen.www.ui

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.chaychan.library.BottomBarItem
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.shows
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.Utils
import com.tencent.imsdk.v2.ImServer
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainTabActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Bar ids in pager order. A tab's index in this list is the pager position it should select,
     * so drop(2) leaves the live, cart and my tabs at positions 2, 3 and 4.
     */
    private val tabs = listOf(R.id.tabHome, R.id.tabProduct, R.id.tabLive, R.id.tabPCar, R.id.tabMy)

    @Before
    fun setUp() {
        AppHost.start()
        // Storage is granted by default so that most tests never see the permission request. Only
        // the image-download test denies it again before building its activity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Emptying the download directory makes the later dir.exists() check meaningful, since
        // files left by an earlier test would otherwise still be there.
        File(Config.IMG_DOWN_PATH).deleteRecursively()
    }

    /**
     * getShownDialogs keeps every dialog shown during the test, dismissed ones included. The
     * isShowing filter is what lets agreement() return null once the dialog is closed.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * The agreement dialog is recognised by having a tvClose view, not by its class. lastOrNull
     * takes the newest when several activities in one test have each shown one.
     */
    private fun agreement() = shown().lastOrNull { it.findViewById<View>(R.id.tvClose) != null }

    /**
     * The upgrade prompt is taken to be the latest appcompat AlertDialog still showing.
     */
    private fun upgradePrompt() = shown().filterIsInstance<androidx.appcompat.app.AlertDialog>().lastOrNull()

    /**
     * Only the key-down event is dispatched; the assertions show that it alone moves the pager or
     * finishes the activity.
     */
    private fun back(main: MainTabActivity) = main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    /** Runs the main looper for about a second of real time, long enough for the backend's answers. */
    private fun settle() = repeat(20) { AppHost.idleFor(10) }

    @Test
    fun launcherOpensMainScreenWithFiveTabsKeptInStepWithTheBar() {
        // Starting from the package's launch intent makes the test enter through SplashActivity,
        // as a launcher would.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Two seconds of looper time lets the splash screen move on. It must be finishing before
        // AppHost.next picks up the MainTabActivity it started.
        AppHost.idleFor(2000)
        assertTrue(splash.isFinishing)
        val main = AppHost.next(splash, MainTabActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.vp_main_container)
        val bar = tabs.map { main.findViewById<BottomBarItem>(it) }
        assertEquals(listOf("首页", "商品", "直播", "购物车", "我的"), bar.map { it.text.toString() })
        assertEquals(5, pager.childCount)
        // Filtering indices by isSelected yields every selected item, so listOf(0) proves the home
        // item is selected and no other.
        assertEquals(listOf(0), bar.indices.filter { bar[it].isSelected })

        bar[1].performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(1), bar.indices.filter { bar[it].isSelected })
        // Back goes home first, then leaves
        back(main)
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(0), bar.indices.filter { bar[it].isSelected })
        // The first back press from a non-home tab only returns to position 0; the activity stays
        // open.
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun agreementShowsUntilClosedAndRefusingLeaves() {
        val first = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // Refusing finishes the screen without storing isFirstInstall, so the next launch must ask
        // again.
        agreement()!!.findViewById<View>(R.id.tvResuse).performClick()
        assertTrue(first.isFinishing)
        assertFalse(ConfigKeep.preferences.contains("isFirstInstall"))

        val second = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        agreement()!!.findViewById<View>(R.id.tvClose).performClick()
        assertNull(agreement())
        assertFalse(second.isFinishing)
        // getBoolean defaults to true, so reading false proves that closing the dialog wrote the
        // flag.
        assertFalse(ConfigKeep.getBoolean("isFirstInstall", true))

        // A third launch, after the flag was written, shows no agreement at all.
        Robolectric.buildActivity(MainTabActivity::class.java).setup()
        assertNull(agreement())
    }

    @Test
    fun higherServerVersionCodePromptsAnUpgrade() {
        val url = BackendServer.baseUrl + "download/app-release.apk"
        // The backend now reports version code 2. That is above the app's code of 1, so an upgrade
        // prompt is expected.
        BackendServer.setAndroidVersion("2", "1.1", url)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // The version check is an asynchronous request, so the prompt only appears after its
        // answer is handled on the looper.
        AppHost.idleUntil { upgradePrompt() != null }
        assertEquals("发现新版本1.1，请升级", upgradePrompt()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        upgradePrompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling with zero time runs the work posted by the click, so the started download intent
        // is recorded before it is read.
        AppHost.idleFor(0)
        val download = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(url, download.dataString)

        // no address to download from
        BackendServer.setAndroidVersion("2", "1.1", "")
        // With an empty download address the prompt still appears, because 2 is still above 1. Its
        // positive button must then show a toast instead of starting an activity.
        Robolectric.buildActivity(MainTabActivity::class.java).setup()
        AppHost.idleUntil { upgradePrompt() != null }
        upgradePrompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { ShadowToast.getLatestToast() != null }
        // utilcode's ToastUtils shows its text in a view of its own
        assertEquals("获取安装包失败", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())

        // the same code as the app's versionCode (1), and a code that is no integer (read as 1)
        for (code in listOf("1", "1.2.0")) {
            BackendServer.setAndroidVersion(code, "1.2.0", url)
            Robolectric.buildActivity(MainTabActivity::class.java).setup()
            // There is nothing to wait for when no prompt is expected, so settle() runs the looper
            // long enough for the answer to be handled. Passing code as the message names the
            // failing case.
            settle()
            assertNull(code, upgradePrompt())
        }
    }

    @Test
    fun giftIconsAndRoomCoversDownloadOnceStorageIsAllowed() {
        // Denying before the activity is built makes its creation request the permission, which
        // lastRequestedPermission then captures.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // The result is delivered by hand; the test answers the request itself instead of any
        // system dialog.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("直播相关图片将无法下载", ShadowToast.getTextOfLatestToast())
        settle()
        val dir = File(Config.IMG_DOWN_PATH)
        // After a denial and a full settle, no download directory has been created.
        assertFalse(dir.exists())

        // The application-level grant is set before the granted result is delivered, so any
        // permission check made while handling that result sees storage as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Six files are expected: four numbered images and the two room-cover images.
        AppHost.idleUntil { (dir.list()?.size ?: 0) == 6 }
        assertEquals(listOf("1.png", "2.png", "3.png", "4.png", "live_stop.png", "live_suspend.png"), dir.list()!!.sorted())
        // the room screens find the covers under the names stored
        assertTrue(File(dir, ConfigKeep.getString("stopImg", "")!!).isFile)
        assertTrue(File(dir, ConfigKeep.getString("suspendImg", "")!!).isFile)
    }

    @Test
    fun liveCartAndMyAskForLoginUntilATokenIsStored() {
        // The controller is kept so that the activity's lifecycle can be driven again around the
        // login.
        val controller = Robolectric.buildActivity(MainTabActivity::class.java).setup()
        val main = controller.get()
        val pager = main.findViewById<ViewPager>(R.id.vp_main_container)
        for (tab in tabs.drop(2)) {
            main.findViewById<View>(tab).performClick()
            // Each of the three gated tabs starts LoginActivity instead of switching, and the
            // pager stays on position 0.
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertEquals(0, pager.currentItem)
        }

        // the product list sorted by sales before logging in
        val sorted = main.supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single()
        sorted.requireView().findViewById<View>(R.id.tvSale).performClick()
        // Product 104 comes first only once the sales-sorted page has been answered.
        AppHost.idleUntil { sorted.adapter.data.firstOrNull()?.id == "104" }

        // logging in opens the main screen again: singleTask hands the intent to the one there
        controller.pause().stop()
        // Passing the running controller lets AppHost.login deliver the login's result to this
        // same MainTabActivity rather than building another.
        AppHost.login("13800000004", running = controller)
        // and its tabs are built again: a fresh product list, in its first order under its unsorted header
        val products = main.supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single()
        AppHost.idleUntilAnswered()
        assertFalse(products.requireView().shows(R.id.ivsale))
        assertEquals("101", products.adapter.data.first().id)
        val cart = main.findViewById<BottomBarItem>(R.id.tabPCar)
        AppHost.idleUntil { cart.text.toString() == "购物车(2)" }
        // Waits until the backend's record for this device's Android id carries the logged-in
        // user's id 10004 as its second value.
        AppHost.idleUntil { BackendServer.device(Utils.getAndroidId(main))?.second == "10004" }
        var got: String? = null
        // The listener is registered after login. The text sent through ImServer with id 10004
        // must reach it, which shows the IM session for that user is up.
        V2TIMManager.getInstance().addSimpleMsgListener(object : V2TIMSimpleMsgListener() {
            override fun onRecvC2CTextMessage(msgID: String, sender: V2TIMUserInfo, text: String) {
                got = text
            }
        })
        ImServer.sendC2CText("10004", "hi")
        AppHost.idleUntil { got == "hi" }

        // Now that a token is stored, the same three clicks switch the pager directly, to the
        // index each tab holds in tabs.
        for ((index, tab) in tabs.withIndex().drop(2)) {
            main.findViewById<View>(tab).performClick()
            assertEquals(index, pager.currentItem)
        }
        // No LoginActivity was started by these clicks, so the started-activity queue is empty.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
