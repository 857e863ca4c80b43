/*
 * Robolectric tests drive the plain anchor screen, CameraPushMainActivity, in scheduled room
 * 20002. They cover going live, explaining products and flash sales, muting, chat, reporting,
 * sharing, snapshots, closing and a push-address check. live() signs in anchor 13800000005,
 * optionally adds products to the room first, opens the screen with viewer 13800000004 inside, and
 * idles until pending answers arrive. Effects are read back from the viewer's messages, from
 * toasts, or from the backend through RetrofitService. Private fields such as the pusher's preview
 * are read by reflection through field().
 */
package com.ellefen.www.anchor

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import cn.sharesdk.onekeyshare.OnekeyShare
import com.ellefen.www.AppHost
import com.ellefen.www.Phone
import com.ellefen.www.R
import com.ellefen.www.click
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.shows
import com.ellefen.www.text
import com.ellefen.www.ui.CameraPushMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraPushMainTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** Anchor 10005 opens his scheduled plain room 20002, with viewer 10004 in it. */
    private fun live(products: String = ""): Pair<CameraPushMainActivity, Phone> {
        val viewer = Phone("13800000004", "20002")
        AppHost.login("13800000005")
        // Products are added before the screen opens so that its product list and introduce state
        // already include them.
        if (products.isNotEmpty()) AppHost.call(RetrofitService.getInstance().addLiveProduct("20002", products))
        val a = open(CameraPushMainActivity::class.java, "20002", CameraPushMainActivity::show)
        viewer.await("numberOfOnline")
        AppHost.idleUntilAnswered()
        return a to viewer
    }

    @Test
    fun goLive() {
        val (a, viewer) = live()
        assertEquals("主播阿强来了", viewer.saw("numberOfOnline")!!.message)
        assertEquals("主播阿强", a.text(R.id.tvName))
        assertEquals("粉丝：0", a.text(R.id.tvLiveNum))
        click(a, R.id.tvStartLive)
        assertEquals("开始推流", viewer.await("beginLive").message)
        // The expected text starts with a space, unlike the co-host screen's "正在直播...".
        assertEquals(" 正在直播...", a.text(R.id.tvStartLive))
        // pause and resume, camera, beauty, music, quality, settings and log panels, beauty switch
        for (id in listOf(R.id.livepusher_btn_start, R.id.livepusher_btn_start, R.id.livepusher_btn_switch_camera,
                R.id.livepusher_btn_beauty, R.id.livepusher_btn_bgm, R.id.livepusher_btn_video_quality,
                R.id.livepusher_btn_setting, R.id.livepusher_ibtn_show_log, R.id.ivBeautySwitch)) click(a, id)
        // livepusher_btn_start is clicked twice so the push is paused and then resumed before the
        // panel buttons are tapped.
        assertTrue(a.findViewById<View>(R.id.livepusher_bp_beauty_pannel).isShown)
    }

    @Test
    fun explainAProductAndRunAFlashSale() {
        val (a, viewer) = live("101")
        click(a, R.id.btShopCar)
        // The first row of the product list tagged "SF" starts explaining product 101.
        firstRow(a, "SF").findViewById<View>(R.id.ivStartJiang).performClick()
        assertEquals("正在讲解：烟台红富士苹果 5斤装", viewer.await("introduce").message)
        AppHost.idleUntil { a.shows(R.id.linJiangjie) }
        assertEquals("烟台红富士苹果 5斤装", a.text(R.id.tvJiangjieName))

        click(a, R.id.tvJiangjieSetting)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.etPrice).setText("29.90")
        d.findViewById<EditText>(R.id.etStock).setText("10")
        // Price 29.90 and stock 10 are filled in before confirming; the viewer then receives a
        // goods message and the dialog closes.
        d.findViewById<View>(R.id.tvSure).performClick()
        assertEquals("秒杀开始：烟台红富士苹果 5斤装", viewer.await("goods").message)
        AppHost.idleUntil { AppHost.toast() == "设置成功" }
        assertFalse(d.isShowing)
        assertTrue(a.text(R.id.tvJiangjiePrice).endsWith("29.90"))
        AppHost.idleUntil { a.selectProduct.status == 3 } // the card, refreshed on the goods message

        click(a, R.id.tvCloseMiao)
        assertEquals("关闭商品秒杀", viewer.await("closeGood").message)
        // Closing the flash sale sends closeGood and hides the explained-product card at once.
        assertEquals(View.GONE, a.findViewById<View>(R.id.linJiangjie).visibility)

        click(a, R.id.btShopCar)
        firstRow(a, "SF").findViewById<View>(R.id.ivStartJiang).performClick()
        // viewer.messages still holds the first introduce, so the wait is for a second one and for
        // the close icon of the new card.
        AppHost.idleUntil { viewer.messages.count { it.action == "introduce" } == 2 && a.findViewById<View>(R.id.ivJiangjieClose).isShown }
        click(a, R.id.ivJiangjieClose)
        assertEquals("关闭商品讲解", viewer.await("closeGood").message)
        // neither explained nor on sale any more
        AppHost.idleUntil { AppHost.call(RetrofitService.getInstance().getIntroduceLiveProduct("20002")).data == null }
    }

    @Test
    fun flashSaleChecksAfterComingBackToAnExplainedProduct() {
        val (first, viewer) = live("101")
        click(first, R.id.btShopCar)
        firstRow(first, "SF").findViewById<View>(R.id.ivStartJiang).performClick()
        viewer.await("introduce")
        // The first screen is finished and the room is reopened, so the card must come back from
        // the backend rather than from the first screen.
        first.finish()
        // back in the room: the card comes from getIntroduceLiveProduct
        val a = open(CameraPushMainActivity::class.java, "20002", CameraPushMainActivity::show)
        AppHost.idleUntil { a.shows(R.id.linJiangjie) }
        click(a, R.id.tvJiangjieSetting)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.tvSure).performClick()
        // Empty price and stock are rejected at once with a toast.
        assertEquals("秒杀金额/数量为必填项", AppHost.toast())
        d.findViewById<EditText>(R.id.etPrice).setText("29.90")
        d.findViewById<EditText>(R.id.etStock).setText("999")
        d.findViewById<View>(R.id.tvSure).performClick()
        // Unlike the empty-field toast, this one is awaited by idling. With stock 999 the dialog
        // stays open for a new entry, and 5 then succeeds.
        AppHost.idleUntil { AppHost.toast() == "秒杀数量不能超过商品库存" }
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etStock).setText("5")
        d.findViewById<View>(R.id.tvSure).performClick()
        AppHost.idleUntil { AppHost.toast() == "设置成功" }
    }

    @Test
    fun muteAndUnmuteTheRoom() {
        val (a, viewer) = live()
        click(a, R.id.tvJinYan)
        assertEquals("主播开启了全员禁言", viewer.await("bannedAll").message)
        // The button text toggles between "解除禁言" while muted and "禁言" after unmuting.
        AppHost.idleUntil { a.text(R.id.tvJinYan) == "解除禁言" }
        click(a, R.id.tvJinYan)
        assertEquals("主播解除了全员禁言", viewer.await("unbannedAll").message)
        AppHost.idleUntil { a.text(R.id.tvJinYan) == "禁言" }
    }

    @Test
    fun chatInTheRoom() {
        val (a, viewer) = live()
        click(a, R.id.tvComment)
        a.findViewById<EditText>(R.id.commentInPut).setText("欢迎大家")
        click(a, R.id.tvPublish)
        assertEquals("欢迎大家", viewer.await("chat").message)
        // Publishing hides the comment bar.
        assertEquals(View.GONE, a.findViewById<View>(R.id.linComment).visibility)
    }

    @Test
    fun reportTheRoom() {
        val (a, _) = live()
        click(a, R.id.tvReport)
        val f = a.supportFragmentManager.findFragmentByTag("CF") as DialogFragment
        f.requireView().findViewById<View>(R.id.tv1).performClick()
        AppHost.idleUntil { AppHost.toast() == "举报成功，我们会尽快处理" }
        // After a report choice the dialog is being removed or is already gone.
        assertTrue(f.isRemoving || !f.isAdded)
    }

    @Test
    fun shareTheRoom() {
        val (a, viewer) = live()
        click(a, R.id.btShare)
        assertEquals("主播阿强分享了直播", viewer.await("operation").message)
        // the poster handed to the share target carries no session token
        assertTrue(OnekeyShare.lastShared!!.imageUrl!!.endsWith("live/getSharePoster?roomId=20002"))
    }

    @Test
    fun textThatIsNoMessageAndAFailedEntryLeaveTheRoomOpen() {
        val (a, viewer) = live()
        viewer.say("hello")
        viewer.say("")
        click(a, R.id.tvJinYan)
        assertEquals("主播开启了全员禁言", viewer.await("bannedAll").message)
        AppHost.serverError("live/intoRoom") {
            val b = open(CameraPushMainActivity::class.java, "20002", CameraPushMainActivity::show)
            AppHost.idleUntilAnswered()
            // A failed intoRoom leaves the second screen open.
            assertFalse(b.isFinishing)
        }
    }

    @Test
    fun leavingBeforeGoingLiveStopsTheCameraPreview() {
        val (a, _) = live()
        val pusher = field(a, "mLivePusher")!!
        // The pusher has a camera preview before going live, and it is cleared once the screen
        // closes.
        assertNotNull(field(pusher, "preview"))
        click(a, R.id.ivClose)
        confirm("是否关闭直播?")
        assertTrue(a.isFinishing)
        assertNull(field(pusher, "preview"))
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * and throws if the name is absent; the value is read after making it accessible.
     */
    private fun field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of)

    @Test
    fun snapshotIsSharedThroughTheFileProvider() {
        val (a, _) = live()
        click(a, R.id.tvStartLive)
        // FileProvider keeps its roots from the first use in this JVM: an earlier test's files dir
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        a.onClickSnapshot()
        var sent: Intent? = null // the chooser, started from the saving thread
        // nextStartedActivity consumes each intent, so a chooser found on an earlier poll is kept
        // through "?: sent" until the loop ends.
        AppHost.idleUntil { sent = shadowOf(a).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } ?: sent; sent != null }
        val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file goes out through a FileProvider with this authority.
        assertEquals("com.tencent.liteav.demo", uri.authority)
        // The file named by the last path segment exists in the external files dir and is
        // non-empty.
        assertTrue(File(a.getExternalFilesDir(null), uri.lastPathSegment!!).length() > 0)
    }

    @Test
    fun closeTheRoom() {
        val (a, viewer) = live()
        click(a, R.id.tvStartLive)
        click(a, R.id.ivClose)
        confirm("是否关闭直播?")
        assertEquals("直播已结束", viewer.await("endTopic").message)
        assertTrue(a.isFinishing)
    }

    @Test
    fun backAsksToCloseAndAnAdminCloseStopsTheRoom() {
        val (a, _) = live()
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back shows the close dialog; its negative button keeps the screen open.
        alert("是否关闭直播?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(a.isFinishing)
        val admin = Phone("13800000002", "20002")
        admin.get("live/closeRoomAuth?roomId=20002") // a success
        admin.say("""{"action":"adminClose","message":"管理员关闭了直播间"}""")
        // The test idles for 3000 ms before checking, so the admin close is not expected to finish
        // the screen at once.
        AppHost.idleFor(3000)
        assertTrue(a.isFinishing)
    }

    @Test
    fun pushResultCodes() {
        // a co-host room opened in this screen (as the anchor's room list does): its push address is not RTMP
        AppHost.login("13800000001")
        val a = open(CameraPushMainActivity::class.java, "20001", CameraPushMainActivity::show)
        // A non-empty shareUrl marks that the room entry has been answered.
        AppHost.idleUntil { a.shareUrl.isNotEmpty() } // in the room, with its push address
        click(a, R.id.tvStartLive)
        // Starting with this address is refused with a toast and the button stays unstarted.
        assertEquals("推流地址不合法", AppHost.toast())
        assertEquals("开始直播", a.text(R.id.tvStartLive))
    }
}
