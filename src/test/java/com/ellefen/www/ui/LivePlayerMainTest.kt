/*
 * Robolectric tests drive the live room list and the player screens against a local backend held
 * by AppHost, while Phone objects act as other users who send requests and room messages. Each
 * test signs in through AppHost.login, opens the list with liveList, and enters a room through tap
 * or enter, which call next to build the player and the MQTT service it starts. Every controller
 * built goes into opened, and close destroys them newest first, so a test can drop a screen midway
 * and tearDown clears the rest. anchorRoom must run before anything uses anchor, and before login
 * when the new room has to appear in the list.
 */
package com.ellefen.www.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.sharesdk.onekeyshare.OnekeyShare
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.Phone
import com.ellefen.www.R
import com.ellefen.www.bridge
import com.ellefen.www.click
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.service.MQTTService
import com.ellefen.www.shows
import com.ellefen.www.text
import com.ellefen.www.util.ConfigKeep
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.imsdk.v2.ImServer
import master.flame.danmaku.ui.widget.DanmakuView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ComponentController
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendServer
import standin.backend.Store
import java.net.URLEncoder

/**
 * Robolectric runs the activities, dialogs and services on the JVM, so tests can read shadows of
 * started intents, dialogs and permission requests.
 */
@RunWith(RobolectricTestRunner::class)
class LivePlayerMainTest {
    /**
     * next appends each player activity and then its MQTT service, so the service always sits
     * after its screen; close(opened.takeLast(2)) relies on that pairing to drop one screen
     * together with its service.
     */
    private val opened = mutableListOf<ComponentController<*, *>>()
    /**
     * Assigned only by anchorRoom; a test reading it without first calling anchorRoom fails with
     * an uninitialized-property error.
     */
    private lateinit var anchor: Phone

    @Before
    fun setUp() {
        AppHost.start()
        // the room's MQTT client id: a broker drops a client when another connects under its id (other runs on this machine)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5e7e1a2b3c4d5e6f")
    }

    @After
    fun tearDown() {
        // This also reaches screens a test has already closed; runCatching in close absorbs a
        // second destroy.
        close(opened)
    }

    private fun close(screens: List<ComponentController<*, *>>) =
        screens.reversed().forEach { runCatching { (it as? ActivityController<*>)?.pause()?.stop(); it.destroy() } }

    @Test
    fun liveListShowsStatesAsksPasswordsAndOpensTheRightPlayer() {
        val list = liveList(AppHost.login("13800000004"))
        // Before anchorRoom runs, the seeded store lists two rooms; the list loads asynchronously,
        // so the test waits for them.
        AppHost.idleUntil { list.adapter!!.itemCount == 2 }
        val scheduled = row(list, "周末新品预告")
        assertEquals("即将直播", scheduled.text(R.id.tvStatus))
        assertEquals("2030-01-05 20:00", scheduled.text(R.id.tvTime))
        // The scheduled room shows the lock icon because it asks for a password.
        assertTrue(scheduled.shows(R.id.ivPsd))
        val live = row(list, "好物直播间")
        assertEquals("直播中", live.text(R.id.tvStatus))
        assertEquals("", live.text(R.id.tvTime))
        // The list lives in the main tab screen, so that screen's started intents show which
        // player opened.
        val main = list.context as Activity

        click(live) // a co-host room, no password
        assertEquals(LivePlayerLMMainActivity::class.java.name, started(main)?.component?.className)
        // Opening a room records its id in ConfigKeep, so the id shows which row was taken.
        assertEquals("20001", ConfigKeep.roomID)

        click(scheduled)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPsd).setText("888")
        click(dialog.findViewById(R.id.btnCommit))
        assertEquals("输入密码不正确", AppHost.toast())
        assertTrue(dialog.isShowing)
        // A wrong password keeps the dialog open and starts nothing; started returns null because
        // the previous call drained every intent.
        assertEquals(null, started(main))
        dialog.findViewById<EditText>(R.id.etPsd).setText("8888")
        click(dialog.findViewById(R.id.btnCommit))
        assertEquals(LivePlayerMainActivity::class.java.name, started(main)?.component?.className)
        assertEquals("20002", ConfigKeep.roomID)

        anchorRoom() // pull to refresh shows a room opened since
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test fire a refresh without a swipe gesture, and list.parent is that
        // layout.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(list.parent) as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        // The room just created by anchorRoom makes a third row.
        AppHost.idleUntil { list.adapter!!.itemCount == 3 }
        // a refresh answered after the list's view is gone
        refresh.onRefresh()
        // Removing the fragment with commitNow drops its view while the second refresh is still
        // pending; the test passes as long as the late answer throws nothing.
        val fm = (main as MainTabActivity).supportFragmentManager
        fm.beginTransaction().remove(fm.fragments.filterIsInstance<LiveListFragment>().single()).commitNow()
        AppHost.idleUntilAnswered()
    }

    @Test
    fun anchorsAddButtonAsksPermissionsThenOpensPublishing() {
        val list = liveList(AppHost.login("13800000005"))
        val add = (list.parent.parent as View).findViewById<View>(R.id.ivAdd)
        assertEquals(View.VISIBLE, add.visibility)
        val main = list.context as Activity
        click(add)
        // Without the permissions granted, the first tap only asks for four of them and opens no
        // screen; started skips the permission request intents.
        assertEquals(4, shadowOf(main).lastRequestedPermission.requestedPermissions.size)
        assertEquals(null, started(main))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // After all four permissions are granted, the same tap goes straight to publishing.
        click(add)
        assertEquals(PublishLiveActivity::class.java.name, started(main)?.component?.className)
    }

    @Test
    fun viewerEntersWatchesAndLeaves() {
        // The room is created before login so the list already holds it when it first loads.
        val room = anchorRoom()
        val list = liveList(AppHost.login("13800000004"))
        val player = tap(list, "周末新品预告", "8888")
        // Entering the password-protected room joins its IM group, so the group has exactly one
        // member.
        assertEquals(1, ImServer.memberCount("20002"))
        assertEquals("主播阿强", player.text(R.id.tvName))
        assertEquals("粉丝：0", player.text(R.id.tvLiveNum))
        assertEquals("关注", player.text(R.id.tvAttention))
        assertEquals("1", player.text(R.id.tvNum))
        assertFalse(player.shows(R.id.ivFengMian)) // playing: the first frame came
        assertFalse(player.shows(R.id.liveplayer_iv_root))
        // A second user entering through the API raises the online count, which the player picks
        // up only on its periodic refresh.
        Phone("13800000001").get("live/intoRoom?roomId=20002&anchor=")
        AppHost.idleUntil { player.text(R.id.tvNum) == "2" } // the 5 s refresh

        click(player.findViewById(R.id.liveplayer_btn_play)) // pause
        assertTrue(player.shows(R.id.liveplayer_iv_root))
        // A beginLive message from the anchor's phone resumes playback and hides the pause
        // overlay.
        Phone("13800000005", "20002").say("""{"action":"beginLive","message":""}""")
        assertFalse(player.shows(R.id.liveplayer_iv_root))

        click(player.findViewById(R.id.ivClose))
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("是否退出直播观看?", shadowOf(confirm).message)
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(player.isFinishing)
        // Leaving tells the server, which drops the viewer's id from the room's online set.
        AppHost.idleUntil { "10004" !in store.rooms["20002"]!!.online }
        // takeLast(2) is the closed player and its MQTT service, as next added them.
        close(opened.takeLast(2)) // the screen goes, and the host stops the service it stops

        val next = tap(list, "NewGoods") // the left screen hears nothing of the next room
        // Messages to the old room reach only the new player, because the closed one's service is
        // gone.
        Phone("13800000005", room).say("""{"action":"beginLive","message":""}""")
        anchor.get("live/closeRoom?roomId=$room") // the server's endTopic
        // Closing the room on the server ends the stream, so the cover and the overlay come back.
        AppHost.idleUntil { next.shows(R.id.ivFengMian) }
        assertTrue(next.shows(R.id.liveplayer_iv_root))
    }

    @Test
    fun refusedEntryToastsAndCloses() {
        val room = anchorRoom()
        val list = liveList(AppHost.login("13800000004"))
        AppHost.idleUntil { list.adapter!!.itemCount == 3 }
        // The room is closed before the row is tapped, so the server refuses entry.
        anchor.get("live/closeRoom?roomId=$room")
        click(row(list, "NewGoods"))
        val player = next(list.context as Activity, LivePlayerMainActivity::class.java)
        AppHost.idleUntil { AppHost.toast() == "直播已结束" }
        // The player finishes after a delay that follows the toast; waiting 1800 ms lets that
        // delay run.
        AppHost.idleFor(1800)
        assertTrue(player.isFinishing)
        // A refused viewer never joins the room's IM group.
        assertEquals(0, ImServer.memberCount(room))
    }

    @Test
    fun chatGoesToTheRoomAndTheRoomsChatAndDanmakuShow() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        // Joining lets the anchor's phone record the room's messages, which heard later checks by
        // action and text.
        anchor.join(room)
        click(player.findViewById(R.id.tvComment))
        assertTrue(player.shows(R.id.linComment))
        // The danmaku picker is shown only to admins, and this user is a viewer.
        assertFalse(player.shows(R.id.linDanSelect)) // only admins choose danmaku
        player.findViewById<EditText>(R.id.commentInPut).setText("你好")
        click(player.findViewById(R.id.tvPublish))
        AppHost.idleUntil { anchor.heard("chat", "你好") }
        anchor.say("""{"action":"chat","message":"欢迎","nickName":"主播阿强","userId":"10005"}""")
        anchor.say("""{"action":"chat","message":"公告","nickName":"管理员","admin":true,"isWindow":true}""")
        // The adapter holds raw JSON strings; the lines carrying a "chat" key are parsed back to
        // their message text.
        val chats = player.adapter.data.map { (it as com.ellefen.www.multiitem.BaseMultiItemEntity).message }
        assertEquals(listOf("你好", "欢迎"), chats.filter { "\"chat\"" in it }.map { Gson().fromJson(it, JsonObject::class.java)["message"].asString })
        // The admin message flagged isWindow is kept out of the chat lines and shows as danmaku
        // instead, as nickname, full-width colon, then message.
        assertEquals(listOf("管理员：公告"), player.findViewById<DanmakuView>(R.id.danmakuView).danmakus.map { it.text.toString() })
    }

    @Test
    fun chatChecksEmptyLengthAndMutes() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        val input = player.findViewById<EditText>(R.id.commentInPut)
        click(player.findViewById(R.id.tvComment))
        click(player.findViewById(R.id.tvPublish))
        // Publishing an empty input is refused with a toast.
        assertEquals("输入不能为空", AppHost.toast())
        input.setText("一".repeat(40))
        input.setSelection(40)
        input.text.insert(40, "二")
        // Forty characters is the limit: inserting a forty-first triggers the toast, and the input
        // keeps only the first forty.
        assertEquals("你输入的字数已经超过了限制！", AppHost.toast())
        assertEquals("一".repeat(40), input.text.toString())

        // bannedType=1 mutes the whole room and bannedType=2 lifts it; the player learns of each
        // change asynchronously through isCanSendMsg.
        anchor.get("live/bannedAll?roomId=$room&bannedType=1")
        AppHost.idleUntil { !player.isCanSendMsg }
        click(player.findViewById(R.id.tvComment))
        assertEquals("禁言中...", AppHost.toast())
        anchor.get("live/bannedAll?roomId=$room&bannedType=2")
        AppHost.idleUntil { player.isCanSendMsg }

        // This bans only the viewer's own id, so the comment box still opens and the refusal comes
        // back only after publishing.
        anchor.get("live/banned?roomId=$room&userId=10004&type=1")
        click(player.findViewById(R.id.tvComment))
        input.setText("还能说吗")
        click(player.findViewById(R.id.tvPublish))
        AppHost.idleUntil { AppHost.toast() == "您已被管理员禁言" }
    }

    @Test
    fun followAndUnfollowTheAnchor() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        anchor.join(room)
        val follow = player.findViewById<TextView>(R.id.tvAttention)
        click(follow)
        // The fan count changes only when the server confirms, so the test waits for it before
        // checking the button text.
        AppHost.idleUntil { player.text(R.id.tvLiveNum) == "粉丝：1" }
        assertEquals("已关注", follow.text)
        assertEquals("关注成功", AppHost.toast())
        AppHost.idleUntil { anchor.heard("operation", "观众小王关注了主播") }
        click(follow)
        AppHost.idleUntil { player.text(R.id.tvLiveNum) == "粉丝：0" }
        assertEquals("关注", follow.text)
        AppHost.idleUntil { anchor.heard("operation", "观众小王取消了关注") }
    }

    @Test
    fun giftGoesToTheAnchorAndTheBalanceDrops() {
        anchorRoom()
        val player = enter("13800000004", "NewGoods")
        // The coin balance loads after entry; this account starts with 500.
        AppHost.idleUntil { player.virtualCurrency == "500" }
        var gifts = dialog(player, R.id.btGift, "GF") as GiftDialogFragment
        assertEquals("500兰币", gifts.toolbox_tv_num.text)
        click(gifts.btnGift)
        assertEquals("你还没选择礼物呢", AppHost.toast())
        // Gift rows follow the server's list; sending the 100-coin one should take the balance
        // from 500 to 400.
        click(rows(gifts.mRecyclerView)[2]) // 跑车, 100 coins
        click(gifts.btnGift)
        // The gift banner is filled by the server's gift message and not straight from the tap.
        AppHost.idleUntil { player.giftControl.gifts.isNotEmpty() } // the server's gift message
        assertEquals("跑车", player.giftControl.gifts[0].giftName)
        AppHost.idleUntil { player.virtualCurrency == "400" }
        // A successful send dismisses the gift dialog, so reopening it shows the new balance.
        assertFalse(gifts.isAdded)
        gifts = dialog(player, R.id.btGift, "GF") as GiftDialogFragment
        assertEquals("400兰币", gifts.toolbox_tv_num.text)
        click(gifts.toolbox_tv_recharge)
        assertEquals(LiveInvestActivity::class.java.name, started(player)?.component?.className)
    }

    @Test
    fun buyFromTheRoomListAndTheProductCard() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        // A viewer's shop button opens the buying list under tag "SF"; the assistant later gets
        // the managing list under the same tag.
        val buy = dialog(player, R.id.btShopCar, "SF") as ProductBuyDialogFragment
        AppHost.idleUntil { buy.productAdapter.itemCount == 2 }
        val apple = rows(buy.recycleView)[0]
        assertEquals("待秒杀", apple.text(R.id.tvJiangjieZhong))
        assertEquals("去购买", apple.text(R.id.ivBuy))
        val pic = BackendServer.baseUrl + "img/p101a.png"
        click(apple.findViewById(R.id.ivBuy))
        // The buy link joins product id, picture URL, name and price with commas, then adds the
        // room as source; in the list the name is left unencoded.
        assertEquals(Config.BASE_HTML_URL_CLIENT_PRODUCTBUY + "101,$pic,烟台红富士苹果 5斤装,39.90&source=$room", startedUrl(player))
        click(apple)
        assertEquals(Config.BASE_HTML_URL_CLIENT_PRODUCTDETAIL + "101&source=$room", startedUrl(player))

        // Explaining is requested by the live product's own id in the store, not by the catalog id
        // 101.
        val explained = store.liveProducts.values.first { it.roomId == room && it.productId == "101" }.id
        anchor.get("live/introduceLiveProduct?id=$explained&stop=0")
        AppHost.idleUntil { player.shows(R.id.linJiangjie) }
        assertEquals("直接购买", player.text(R.id.tvJiangjieSetting))
        click(player.findViewById(R.id.tvJiangjieSetting))
        // On the explaining card the name is passed through URLEncoder, which turns the space into
        // "+" and the non-ASCII text into percent escapes.
        assertEquals(Config.BASE_HTML_URL_CLIENT_PRODUCTBUY + "101,$pic," + URLEncoder.encode("烟台红富士苹果 5斤装", "UTF-8") + ",39.90&source=$room", startedUrl(player))
        click(player.findViewById(R.id.linJiangjie))
        val page = next(player, WebProducActivity::class.java)
        assertEquals(Config.BASE_HTML_URL_CLIENT_PRODUCTDETAIL + "101&source=$room", page.intent.getStringExtra("url"))
        // a product shared from that page is no share of the room: the room, open under it, stays silent
        anchor.join(room)
        page.bridge().shareProduct("{\"productId\":\"101\",\"productName\":\"烟台红富士苹果 5斤装\"}")
        // Waiting 500 ms gives any share notice time to reach the room before the test checks it
        // never came.
        AppHost.idleFor(500)
        assertFalse(anchor.heard("operation", "观众小王分享了直播"))
        assertEquals("烟台红富士苹果 5斤装", OnekeyShare.lastShared!!.title)
    }

    @Test
    fun reportFromTheBarAndTheMoreMenu() {
        anchorRoom()
        val player = enter("13800000004", "NewGoods")
        var report = dialog(player, R.id.tvReport, "CF")
        val reason = report.requireView().findViewById<TextView>(R.id.tv2).text.toString()
        click(report.requireView().findViewById(R.id.tv2))
        AppHost.idleUntil { store.reports.size == 1 }
        // The report stores the reporter's id with the reason text read from the view.
        assertEquals("10004" to reason, store.reports[0].let { it.first to it.second })

        val more = dialog(player, R.id.btPoint, "PM")
        // The more menu's report entry opens the same report dialog under tag "CF".
        click(more.requireView().findViewById(R.id.tvReport))
        report = player.supportFragmentManager.findFragmentByTag("CF") as DialogFragment
        val other = report.requireView().findViewById<TextView>(R.id.tv5).text.toString()
        click(report.requireView().findViewById(R.id.tv5))
        AppHost.idleUntil { store.reports.size == 2 }
        assertEquals(other, store.reports[1].second)

        assertTrue(player.adapter.data.isNotEmpty())
        // The clear entry of the more menu empties the chat list on this device.
        click(dialog(player, R.id.btPoint, "PM").requireView().findViewById(R.id.tvClear))
        assertTrue(player.adapter.data.isEmpty())
    }

    @Test
    fun rankingOfTheRoomAndTheAnchorsProfile() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        // A reward sent through the app's Retrofit service before the ranking opens gives it
        // exactly one row.
        AppHost.call(RetrofitService.getInstance().giftReward("3", room, "10005"))
        val rank = dialog(player, R.id.tvNum, "RK") as LiveRankDialogFragment
        AppHost.idleUntil { rank.adapter.itemCount == 1 }
        val first = rows(rank.recycleView)[0]
        assertEquals("观众小王", first.text(R.id.tvName))
        assertEquals("100", first.text(R.id.tvCoin))
        // Top-ranked rows show a rank icon instead of the number text.
        assertTrue(first.shows(R.id.ivRankIndex))
        assertFalse(first.shows(R.id.tvIndex))

        val head = dialog(player, R.id.ivUserHead, "HF") as HeadDialogFragment
        // The profile loads asynchronously, so the test waits for the name before checking the
        // bio.
        AppHost.idleUntil { head.tvName!!.text == "主播阿强" }
        assertEquals("数码好物测评", head.tvInfo!!.text)
    }

    @Test
    fun shareTheRoomTellsTheRoom() {
        val room = anchorRoom()
        val player = enter("13800000004", "NewGoods")
        anchor.join(room)
        click(player.findViewById(R.id.btShare))
        val shared = OnekeyShare.lastShared!!
        // The poster URL is the room id appended to the base, with nothing added for the session.
        assertEquals(Config.BASESHARE_MODELURL + room, shared.imageUrl) // the poster needs no session token
        // The share link carries the room's FLV play URL as a query parameter.
        assertEquals(Config.BASESHARE_URL + room + "&playUrl=http://127.0.0.1/live/$room.flv", shared.url)
        assertEquals("分享成功", AppHost.toast())
        AppHost.idleUntil { anchor.heard("operation", "观众小王分享了直播") }
    }

    @Test
    fun adminBansUnbansAndBlacklistsAChatUser() {
        val room = anchorRoom()
        val player = enter("13800000002", "NewGoods")
        val viewer = Phone("13800000004", room)
        viewer.say("""{"action":"chat","message":"hi","nickName":"观众小王","userId":"10004"}""")
        // Tapping the last chat row, the viewer's message, opens the ban dialog for that user
        // under tag "BD".
        fun banDialog(): BannedDialogFragment {
            click(rows(player.findViewById(R.id.recycleView)).last())
            return player.supportFragmentManager.findFragmentByTag("BD") as BannedDialogFragment
        }
        var ban = banDialog()
        // The button label comes from the ban list loaded by the dialog, so it reads "ban" only
        // once that list has answered.
        AppHost.idleUntil { ban.tvBanned!!.text == "禁言TA" }
        click(ban.tvBanned!!)
        AppHost.idleUntil { "10004" in store.rooms[room]!!.banned }
        var refused = 0
        // When the room refuses a message, say passes the refusal code to its callback.
        viewer.say("""{"action":"chat","message":"still?"}""") { refused = it }
        assertEquals(10017, refused)

        ban = banDialog()
        AppHost.idleUntil { ban.tvBanned!!.text == "解除禁言" }
        click(ban.tvBanned!!)
        AppHost.idleUntil { "10004" !in store.rooms[room]!!.banned }

        click(banDialog().tvLaH!!)
        AppHost.idleUntil { "10004" in store.rooms[room]!!.black }
        // Blacklisting also removes the viewer from the IM group, leaving one member.
        assertEquals(1, ImServer.memberCount(room)) // the viewer was put out of the group
    }

    @Test
    fun adminClosesTheRoomAndEveryViewerLeaves() {
        val room = anchorRoom()
        val player = enter("13800000002", "NewGoods")
        val viewer = Phone("13800000004", room)
        val close = player.findViewById<View>(R.id.tvManagerClose)
        assertEquals(View.VISIBLE, close.visibility)
        click(close)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("是否关闭直播间？", shadowOf(confirm).message)
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE))
        // Every viewer is sent the adminClose message, and the server sets the room's status to 0.
        AppHost.idleUntil { viewer.heard("adminClose", "管理员关闭了该主播的直播间") }
        assertEquals(0, store.rooms[room]!!.status)
        assertEquals("管理员关闭了该主播的直播间，3s后退出！", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // The admin's own player shows a three-second notice and then finishes.
        AppHost.idleFor(3000)
        assertTrue(player.isFinishing)
    }

    @Test
    fun assistantExplainsAndRunsAFlashSale() {
        val room = anchorRoom()
        // This account is the room's assistant, as assistantIds in anchorRoom names it.
        val player = enter("13800000003", "NewGoods")
        anchor.join(room)
        var products = dialog(player, R.id.btShopCar, "SF") as ProductDialogFragment
        AppHost.idleUntil { products.productAdapter.itemCount == 2 }
        click(rows(products.recycleView)[0].findViewById(R.id.ivStartJiang))
        AppHost.idleUntil { player.shows(R.id.linJiangjie) }
        val sale = store.liveProducts.values.first { it.roomId == room && it.productId == "101" }
        // Starting an explanation sets the live product's explaining flag to 1 and notifies the
        // room.
        assertEquals(1, sale.explaining)
        AppHost.idleUntil { anchor.heard("introduce", "正在讲解：烟台红富士苹果 5斤装") }

        val setting = player.findViewById<TextView>(R.id.tvJiangjieSetting)
        assertEquals("秒杀设置", setting.text)
        click(setting)
        var form = ShadowDialog.getLatestDialog()
        // The close button dismisses the flash-sale form without saving.
        click(form.findViewById(R.id.ivClose))
        assertFalse(form.isShowing)
        click(setting)
        form = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.etPrice).setText("")
        click(form.findViewById(R.id.tvSure))
        // An empty price is refused with a toast before anything is sent.
        assertEquals("秒杀金额/数量为必填项", AppHost.toast())
        form.findViewById<EditText>(R.id.etPrice).setText("19.90")
        form.findViewById<EditText>(R.id.etStock).setText("10")
        click(form.findViewById(R.id.tvSure))
        // A saved price and stock set the sale's status to 3, and the close-sale control appears
        // on the card.
        AppHost.idleUntil { sale.status == 3 }
        AppHost.idleUntil { AppHost.toast() == "设置成功" }
        assertTrue(player.shows(R.id.tvCloseMiao))

        products = dialog(player, R.id.btShopCar, "SF") as ProductDialogFragment
        // The row's end-sale button shows only after the list reloads with the sale running, so
        // the test waits for both.
        AppHost.idleUntil { products.productAdapter.itemCount == 2 && rows(products.recycleView)[0].findViewById<View>(R.id.tvMiao).visibility == View.VISIBLE }
        click(rows(products.recycleView)[0].findViewById(R.id.tvMiao)) // 结束秒杀
        // Ending the sale sets status back to 0, tells the room, and hides the explaining card.
        AppHost.idleUntil { sale.status == 0 }
        AppHost.idleUntil { anchor.heard("closeGood", "关闭商品秒杀") }
        assertFalse(player.shows(R.id.linJiangjie))
    }

    /** What the anchor 主播阿强's app does to go live: a plain room "NewGoods" with 助播小林 and two products. */
    private fun anchorRoom(): String {
        anchor = Phone("13800000005")
        // The new id comes from data.roomId of the response; products 101 and 104 are added in
        // that order, and the tests rely on 101 being the first row.
        val id = anchor.get("live/createRoom?title=NewGoods&status=1&needCall=2&assistantIds=10003")["data"].asJsonObject["roomId"].asString
        anchor.get("live/addLiveProduct?roomId=$id&productIds=101,104")
        return id
    }

    /** Signs in, opens the live list and in it the room titled [title] (typing [password] if asked), and waits until it is entered. */
    private fun enter(phone: String, title: String, password: String? = null): LivePlayerMainActivity {
        return tap(liveList(AppHost.login(phone)), title, password)
    }

    private fun tap(list: RecyclerView, title: String, password: String? = null): LivePlayerMainActivity {
        // Rows load asynchronously, so the test waits until one shows the title.
        AppHost.idleUntil { rows(list).any { it.text(R.id.tvTitle) == title } }
        click(row(list, title))
        if (password != null) {
            // When a password is given, the latest dialog is taken to be the password prompt.
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etPsd).setText(password)
            click(dialog.findViewById(R.id.btnCommit))
        }
        val player = next(list.context as Activity, LivePlayerMainActivity::class.java)
        // Entry counts as done once the chat list holds an entry, the anchor name and fan count
        // have text, and the online count has left "0".
        AppHost.idleUntil {
            player.adapter.data.isNotEmpty() && listOf(R.id.tvName, R.id.tvLiveNum).all { player.findViewById<TextView>(it).text.isNotEmpty() } &&
                player.text(R.id.tvNum) != "0"
        }
        return player
    }

    /** The live list of the main screen's tab 2, as a signed-in user opens it. */
    private fun liveList(main: MainTabActivity): RecyclerView {
        click(main.findViewById(R.id.tabLive))
        // single() fails if the tab holds no LiveListFragment or more than one.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<LiveListFragment>().single()
        return fragment.requireView().findViewById(R.id.recycleView)
    }

    private fun rows(list: RecyclerView): List<View> {
        // Measuring and laying out at 720×4000 px turns the adapter's items into child views
        // before they are read; rows below 4000 px would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * first throws when no row carries the title, which fails the test right there.
     */
    private fun row(list: RecyclerView, title: String) = rows(list).first { it.text(R.id.tvTitle) == title }

    /** Taps [button] of the room and returns the dialog fragment it shows under [tag]. */
    private fun dialog(player: LivePlayerMainActivity, button: Int, tag: String): DialogFragment {
        click(player.findViewById(button))
        // The cast fails if tapping the button did not add a fragment under the tag.
        return player.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    private fun startedUrl(from: Activity): String {
        // The non-null assertion fails the test when the tap opened nothing.
        val intent = started(from)!!
        assertEquals(WebProducActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("url")!!
    }

    /** The activity [from] started last, past the permission requests (which start the system's screen). */
    private fun started(from: Activity): Intent? =
        generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            .also { while (shadowOf(from).nextStartedActivity != null) Unit }

    /** The activity [from] started, with the MQTT service it starts, as the host runs them; destroyed at the end. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = started(from) ?: error("no activity started")
        assertEquals(type.name, intent.component!!.className)
        // The activity is built from the very intent the app sent, and setup runs it through
        // create, start and resume.
        val room = Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()
        shadowOf(room).nextStartedService?.let {
            // A service requested by the screen is built from its intent and taken through
            // onCreate and onStartCommand with flags 0 and start id 1.
            opened += Robolectric.buildService(MQTTService::class.java, it).create().startCommand(0, 1)
            // Waiting for the static client to connect keeps room messages from being sent before
            // the player can hear them.
            AppHost.idleUntil { MQTTService.client!!.isConnected }
        }
        return room
    }

    private val store: Store get() = AppHost.store

    @Test
    fun roomDialogsKeepTheirRoomAnchorAndGiftsWhenRecreated() {
        val room = anchorRoom()
        var player = enter("13800000004", "NewGoods")
        AppHost.call(RetrofitService.getInstance().giftReward("3", room, "10005"))
        // The reward in another room must not appear in this room's ranking.
        AppHost.call(RetrofitService.getInstance().giftReward("3", "20001", "10001")) // another room's: not in this ranking
        dialog(player, R.id.tvNum, "RK")
        dialog(player, R.id.ivUserHead, "HF")
        dialog(player, R.id.btGift, "GF")
        AppHost.idleUntilAnswered()
        @Suppress("UNCHECKED_CAST")
        player = (opened.first { it.get() === player } as ActivityController<LivePlayerMainActivity>).recreate().get() // a rotation
        AppHost.idleUntilAnswered()
        val fragments = player.supportFragmentManager
        // After recreation the ranking still has one row with this room's 100 coins.
        assertEquals(listOf("100"), rows((fragments.findFragmentByTag("RK") as LiveRankDialogFragment).recycleView).map { it.text(R.id.tvCoin) })
        assertEquals("主播阿强", (fragments.findFragmentByTag("HF") as HeadDialogFragment).tvName!!.text)
        val gifts = fragments.findFragmentByTag("GF") as GiftDialogFragment
        assertEquals("500兰币", gifts.toolbox_tv_num.text)
        // The gift dialog still shows the balance and reloads all four gift rows.
        assertEquals(4, rows(gifts.mRecyclerView).size)
    }

    @Test
    fun plainTextAProductlessRowAndAProfileClosedEarlyCrashNothing() {
        val room = anchorRoom()
        // The product leaves the store while the room still lists it, so its row has no product
        // data behind it.
        store.products.remove("104") // taken off the shop while the room still lists it
        val player = enter("13800000004", "NewGoods")
        anchor.join(room)
        // A message that is not JSON must not break the player.
        anchor.say("hello")
        val buy = dialog(player, R.id.btShopCar, "SF") as ProductBuyDialogFragment
        AppHost.idleUntil { buy.productAdapter.itemCount == 2 }
        click(rows(buy.recycleView)[1].findViewById(R.id.ivBuy))
        // Buying the row whose product is gone opens no page.
        assertEquals(null, started(player))
        anchor.get("live/introduceLiveProduct?id=" + store.liveProducts.values.first { it.roomId == room && it.productId == "104" }.id + "&stop=0")
        AppHost.idleUntilAnswered()
        // Explaining the missing product shows no card.
        assertFalse(player.shows(R.id.linJiangjie))
        player.findViewById<View>(R.id.ivUserHead).performClick()
        player.supportFragmentManager.executePendingTransactions()
        (player.supportFragmentManager.findFragmentByTag("HF") as DialogFragment).dismiss() // before the anchor's profile answers
        player.supportFragmentManager.executePendingTransactions()
        AppHost.idleUntilAnswered()
    }

    @Test
    fun errorStatusesOfTheRoomsRequestsCrashNothing() {
        val room = anchorRoom()
        val list = liveList(AppHost.login("13800000002"))
        val main = list.context as Activity
        AppHost.idleUntil { rows(list).any { it.text(R.id.tvTitle) == "NewGoods" } }
        // Each serverError makes requests to its path fail while its block runs; nesting makes
        // both room entry and the like request fail at once.
        AppHost.serverError("live/intoRoom") {
            AppHost.serverError("like/liked") {
                click(row(list, "NewGoods"))
                next(main, LivePlayerMainActivity::class.java)
                AppHost.idleUntilAnswered()
            }
        }
        // The failed screen and its service are closed before the room is entered normally.
        close(opened.takeLast(2))
        val player = tap(list, "NewGoods")
        Phone("13800000004", room).say("""{"action":"chat","message":"hi","nickName":"观众小王","userId":"10004"}""")
        AppHost.serverError("live/getBannedList") {
            click(rows(player.findViewById(R.id.recycleView)).last())
            AppHost.idleUntilAnswered()
        }
        AppHost.serverError("live/closeRoomAuth") {
            // The admin's close-room request fails; the confirm dialog is still answered.
            click(player, R.id.tvManagerClose)
            click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
            AppHost.idleUntilAnswered()
        }
        close(opened.takeLast(2))
        // The co-host player is opened directly through its show helper instead of from the list.
        LivePlayerLMMainActivity.show(main, "", "20001", "10001", "好物直播间", false) // the co-host room's ban
        val lm = next(main, LivePlayerLMMainActivity::class.java)
        Phone("13800000004", "20001").say("""{"action":"chat","message":"hi","nickName":"观众小王","userId":"10004"}""")
        // Two chat entries mean the viewer's message has arrived after the room's first entry.
        AppHost.idleUntil { lm.adapter.data.size == 2 }
        click(rows(lm.findViewById(R.id.recycleView)).last())
        val ban = lm.supportFragmentManager.findFragmentByTag("BD") as BannedDialogFragment
        AppHost.idleUntil { ban.tvBanned!!.text == "禁言TA" }
        // A failing ban request must leave the ban dialog without a crash.
        AppHost.serverError("live/banned") {
            click(ban.tvBanned!!)
            AppHost.idleUntilAnswered()
        }
    }
}
