/*
 * Drives the viewer's co-host room screen in room 20001 while the other users act through Phone
 * objects that call the backend and IM directly. open logs in, starts the room from the main
 * screen and waits until the anchor's stream plays and its name shows. Each opened room is kept in
 * rooms so tearDown can cancel its refresh timer. Actions by the anchor, admin, assistant or
 * second anchor reach the screen as room messages or through its periodic refresh. The tests check
 * view visibility, player URLs, toasts and what the backend reports afterwards.
 */
package com.ellefen.www.ui

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cn.sharesdk.onekeyshare.OnekeyShare
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.Phone
import com.ellefen.www.R
import com.ellefen.www.shows
import com.ellefen.www.text
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.google.gson.Gson
import com.tencent.imsdk.v2.ImServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LivePlayerLMTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** Logs in through the app, opens its main screen (which logs in to IM), then room 20001 as the live list opens it. */
    private fun open(phone: String, assistant: Boolean = false): LivePlayerLMMainActivity {
        val main = AppHost.login(phone)
        LivePlayerLMMainActivity.show(main, "", "20001", "10001", "好物直播间", assistant)
        val room = AppHost.next(main, LivePlayerLMMainActivity::class.java)
        // Recorded before the wait, so a room whose wait fails still has its timer cancelled.
        rooms += room
        // Index 0 of mRemoteRenderViewList is the anchor's player; waiting for it and for the name
        // keeps tests from acting on a half-loaded room.
        AppHost.idleUntil { room.mRemoteRenderViewList[0].isPlaying && room.text(R.id.tvName).isNotEmpty() }
        return room
    }

    /**
     * Filled by open and by tests that start further rooms.
     */
    private val rooms = ArrayList<LivePlayerLMMainActivity>()

    /** The screens stay open; their 20 s refresh timers must not outlive the test. */
    @After
    fun tearDown() {
        // A room whose timer is null is passed over by the null check.
        rooms.forEach { it.refreshLiveTimer?.cancel() }
    }

    /** The other users, each on a phone of their own (the backend and IM, outside the screen under test). */
    private val anchor by lazy { Phone("13800000001") }
    private val admin by lazy { Phone("13800000002") }
    private val assistant by lazy { Phone("13800000003") }
    private val viewer by lazy { Phone("13800000004") }
    private val secondAnchor by lazy { Phone("13800000005") }

    @Test
    fun entersTheRoomAndPlaysTheAnchorsStream() {
        val room = open("13800000004")
        // The play URL carries the room and the viewer's own user ID, and the message argument
        // prints the URL on failure.
        assertTrue(room.mPlayURL, room.mPlayURL.startsWith("trtc://") && room.mPlayURL.contains("/play/20001?userId=10004"))
        assertEquals(room.mPlayURL, room.mRemoteRenderViewList[0].playURL)
        // Only the viewer has joined the room's IM group.
        assertEquals(1, ImServer.memberCount("20001"))
        assertFalse(room.shows(R.id.ivFengMian))
        assertEquals("主播小美", room.text(R.id.tvName))
        assertTrue(room.refreshLiveTimer != null)
        // no call: leaving the screen (onDestroy) sends no stopCall
        assertFalse(room.shows(R.id.ivAudioClose) || room.shows(R.id.ivLianMaiClose))
        // the shared poster's address carries no session token
        room.findViewById<View>(R.id.btShare).performClick()
        assertEquals(Config.BASESHARE_MODELURL + "20001", OnekeyShare.lastShared!!.imageUrl)
    }

    @Test
    fun errorStatusesOfTheBackendCrashNothing() {
        // a call restored on entering, then a PK, each asking for its stream URL
        assistant.get("live/intoRoom", "roomId" to "20001", "anchor" to "")
        assistant.get("live/applyCall", "roomId" to "20001", "isAudio" to "0")
        anchor.get("live/acceptCall", "userId" to "10003", "roomId" to "20001")
        // The restored call's stream URL request fails, and the room from this block becomes the
        // parent for the next starts.
        val room = AppHost.serverError("live/getStreamUrl") { open("13800000004").also { AppHost.idleUntilAnswered() } }
        // The call is ended and a PK is set up, so the next room's stream URL request is for the
        // PK and fails too.
        assistant.get("live/stopCall", "roomId" to "20001")
        pkWith10005()
        LivePlayerLMMainActivity.show(room, "", "20001", "10001", "好物直播间", false)
        // The new screen is added to rooms so tearDown cancels its timer.
        AppHost.serverError("live/getStreamUrl") { rooms += AppHost.next(room, LivePlayerLMMainActivity::class.java); AppHost.idleUntilAnswered() }
        // entering the room, and whether its anchor is followed
        LivePlayerLMMainActivity.show(room, "", "20001", "10001", "好物直播间", false)
        val refused = AppHost.serverError("live/intoRoom") { AppHost.serverError("like/liked") {
            AppHost.next(room, LivePlayerLMMainActivity::class.java).also { AppHost.idleUntilAnswered() } } }
        // With intoRoom failing, the anchor's stream never starts.
        assertFalse(refused.mRemoteRenderViewList[0].isPlaying)
        // an admin ending the room's call
        val admin = open("13800000002")
        // The admin's confirmation triggers closeRoomAuth, which fails; the test passes if nothing
        // crashes.
        AppHost.serverError("live/closeRoomAuth") {
            admin.findViewById<View>(R.id.tvManagerClose).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.idleUntilAnswered()
        }
    }

    /** Viewer 10004 in the room applies for a call of the [kind] picked in its dialog; the anchor accepts it. */
    private fun acceptedCall(kind: Int): LivePlayerLMMainActivity {
        val room = open("13800000004")
        room.findViewById<View>(R.id.btn_live_lianmai).performClick()
        // The call dialog is tagged LM, and waiting for it ensures its view exists before the
        // chosen kind is clicked.
        AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("LM") != null }
        (room.supportFragmentManager.findFragmentByTag("LM") as DialogFragment).dialog!!.findViewById<View>(kind).performClick()
        AppHost.idleUntil { AppHost.toast() == "申请成功，请等待主播同意" }
        // The anchor accepts on the backend directly, and the screen has to notice it by itself.
        anchor.get("live/acceptCall", "userId" to "10004", "roomId" to "20001")
        return room
    }

    @Test
    fun appliesForAVideoCallAndPushesWhenTheAnchorAccepts() {
        val room = acceptedCall(R.id.tvVideo)
        AppHost.idleUntil { room.shows(R.id.ivLianMaiClose) }
        // The viewer pushes to a stream named from the room and its own user ID.
        assertTrue(room.mPusherURL, room.mPusherURL.contains("/push/20001_10004?userId=10004"))
        assertTrue(room.shows(R.id.pushRenderView))
        // Five seconds of idling give the pusher time to fail, and no push-failure toast may
        // appear.
        AppHost.idleFor(5000)
        assertNotEquals("推流失败！", AppHost.toast())

        room.findViewById<View>(R.id.ivLianMaiClose).performClick()
        AppHost.idleUntil { !room.shows(R.id.ivLianMaiClose) }
        assertFalse(room.shows(R.id.pushRenderView))
        // After closing, the backend reports an empty callType, so the call was stopped on the
        // server as well.
        assertEquals("", viewer.get("live/refreshLive")["data"].asJsonObject["callType"].asString)
    }

    @Test
    fun anAudioCallShowsTheAvatarAndNameAndEndsWithTheStopCallMessage() {
        val room = acceptedCall(R.id.tvAudio)
        AppHost.idleUntil { room.shows(R.id.linAudio) }
        assertTrue(room.shows(R.id.ivAudioClose))
        // An audio call shows the caller's avatar and name instead of the push view, yet a push
        // URL is still set.
        assertEquals("观众小王", room.text(R.id.tvLMName))
        assertFalse(room.shows(R.id.pushRenderView) || room.shows(R.id.ivLianMaiClose))
        assertTrue(room.mPusherURL, room.mPusherURL.contains("/push/20001_10004?"))

        // The anchor ends the call, and the audio panel disappears.
        anchor.get("live/stopCall", "roomId" to "20001")
        AppHost.idleUntil { !room.shows(R.id.linAudio) }
    }

    @Test
    fun anotherMembersCallIsRestoredOnEnteringAndPlaysInContainer2UntilItEnds() {
        // The assistant's call exists before the viewer enters, so the screen has to find it while
        // loading.
        assistant.get("live/intoRoom", "roomId" to "20001", "anchor" to "")
        assistant.get("live/applyCall", "roomId" to "20001", "isAudio" to "0")
        anchor.get("live/acceptCall", "userId" to "10003", "roomId" to "20001")
        val room = open("13800000004")
        // Index 2 of the player list plays a member's call.
        val call = room.mRemoteRenderViewList[2]
        AppHost.idleUntil { call.isPlaying }
        assertTrue(call.playURL, call.playURL.contains("/play/20001_10003?userId=10004"))
        assertTrue(room.shows(R.id.pushRenderView))
        assertFalse(room.shows(R.id.ivLianMaiClose))
        // pushRenderView shows the other member's call, while the viewer has no close button and
        // no push URL of its own.
        assertEquals("", room.mPusherURL)

        assistant.get("live/stopCall", "roomId" to "20001")
        AppHost.idleUntil { !room.shows(R.id.pushRenderView) }
        assertFalse(call.isPlaying)
    }

    /** Anchor 10005 goes live in a co-host room and accepts a PK from 10001; returns that room's id. */
    private fun pkWith10005(): String {
        // The new room's ID is read from the backend's answer.
        val other = secondAnchor.get("live/createRoom", "title" to "PK", "status" to "1", "needCall" to "1")["data"].asJsonObject["roomId"].asString
        // The backend records the PK once 10001 applies and 10005 accepts, before any start
        // message.
        anchor.get("live/applyPK", "targetUserId" to "10005")
        secondAnchor.get("live/acceptPK", "sourceUserId" to "10001")
        return other
    }

    @Test
    fun showsAPkInHalfTheScreenUntilItEnds() {
        val room = open("13800000004")
        val other = pkWith10005()
        // notifyStartPk tells the room the PK has begun, and the viewer starts playing index 1.
        anchor.get("live/notifyStartPk", "isStart" to "1", "targetUserId" to "10005")
        AppHost.idleUntil { room.mRemoteRenderViewList[1].isPlaying }
        assertTrue(room.mRemoteRenderViewList[1].playURL.contains("/play/$other?"))
        assertTrue(room.shows(R.id.playerRenderView2))
        // During the PK the container takes half the display height, for example 400 px on an 800
        // px display, and goes back to MATCH_PARENT when the PK ends.
        val half = room.resources.displayMetrics.heightPixels / 2
        assertEquals(half, room.findViewById<View>(R.id.linView).layoutParams.height)

        anchor.get("live/stopPk")
        AppHost.idleUntil { !room.shows(R.id.playerRenderView2) }
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, room.findViewById<View>(R.id.linView).layoutParams.height)
    }

    @Test
    fun theRefreshShowsAPkThatNoMessageAnnounced() {
        val room = open("13800000004")
        val other = pkWith10005()
        // refreshLive runs 10 s after entering, then every 20 s
        AppHost.idleUntil(15000) { room.mRemoteRenderViewList[1].isPlaying }
        assertTrue(room.mRemoteRenderViewList[1].playURL.contains("/play/$other?"))
    }

    @Test
    fun isKickedOutAndRefusedOnReturn() {
        val room = open("13800000004")
        // The anchor blacklists the viewer, and the extra second gives the screen time to finish
        // after the toast.
        anchor.get("live/black", "roomId" to "20001", "userId" to "10004")
        AppHost.idleUntil { AppHost.toast() == "您已被管理员踢出房间" }
        AppHost.idleFor(1000)
        assertTrue(room.isFinishing)

        LivePlayerLMMainActivity.show(room, "", "20001", "10001", "好物直播间", false)
        val again = AppHost.next(room, LivePlayerLMMainActivity::class.java)
        // Coming back is refused because the viewer is still blacklisted, and within 1.8 s of the
        // toast that screen has finished.
        AppHost.idleUntil { AppHost.toast() == "您已被移出该直播间" }
        AppHost.idleFor(1800)
        assertTrue(again.isFinishing)
    }

    @Test
    fun anAdminClosesTheRoomAndTheScreenClosesAfterTheCountdown() {
        val room = open("13800000002")
        room.findViewById<View>(R.id.tvManagerClose).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The progress dialog and the cover image show the countdown, and after three seconds the
        // screen must have finished.
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == true && room.shows(R.id.ivFengMian) }
        AppHost.idleFor(3000)
        assertTrue(room.isFinishing)
        // The room then no longer appears in the room list.
        assertEquals(0, admin.get("live/roomList")["data"].asJsonArray.count { it.asJsonObject["id"].asString == "20001" })
    }

    @Test
    fun anAdminBansAChatterThroughTheChatRow() {
        val room = open("13800000002")
        // The viewer's phone sends a chat message as JSON into the room's IM group.
        Phone("13800000004", "20001").say(Gson().toJson(mapOf("action" to "chat", "message" to "你好", "userId" to "10004", "nickName" to "观众小王")))
        val list = room.findViewById<RecyclerView>(R.id.recycleView)
        AppHost.idleUntil { room.adapter.data.size == 2 }
        // The short idle lets the RecyclerView lay out the new row so its view holder at position
        // 1 exists.
        AppHost.idleFor(100)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Clicking the row opens the ban dialog tagged BD, whose button shows the ban label once
        // loaded.
        AppHost.idleUntil { (room.supportFragmentManager.findFragmentByTag("BD") as? BannedDialogFragment)?.tvBanned?.text?.toString() == "禁言TA" }
        (room.supportFragmentManager.findFragmentByTag("BD") as BannedDialogFragment).tvBanned!!.performClick()
        AppHost.idleUntil { AppHost.toast() == "已禁言" }
        // The backend's banned list then holds only the viewer's ID.
        assertEquals("[\"10004\"]", admin.get("live/getBannedList", "roomId" to "20001")["data"].toString())
    }

    @Test
    fun anAssistantExplainsAProductAndRunsAFlashSale() {
        // Opened as assistant; the product dialog tagged SF is looked up on each poll because it
        // appears later.
        val room = open("13800000003", assistant = true)
        room.findViewById<View>(R.id.btShopCar).performClick()
        val products = { room.supportFragmentManager.findFragmentByTag("SF") as? ProductDialogFragment }
        AppHost.idleUntil { products()?.productAdapter?.data?.size == 3 }
        AppHost.idleFor(100)
        // ivStartJiang in the first product row starts explaining that product.
        products()!!.recycleView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivStartJiang).performClick()
        AppHost.idleUntil { room.shows(R.id.linJiangjie) }
        assertEquals("烟台红富士苹果 5斤装", room.text(R.id.tvJiangjieName))
        assertEquals("秒杀设置", room.text(R.id.tvJiangjieSetting))

        room.findViewById<View>(R.id.tvJiangjieSetting).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etPrice).setText("")
        dialog.findViewById<View>(R.id.tvSure).performClick()
        // An empty price is refused at once with the required-fields toast.
        assertEquals("秒杀金额/数量为必填项", AppHost.toast())
        dialog.findViewById<EditText>(R.id.etPrice).setText("19.90")
        dialog.findViewById<EditText>(R.id.etStock).setText("10")
        dialog.findViewById<View>(R.id.tvSure).performClick()
        // After a valid price and stock, the toast appears, the close button shows and the dialog
        // is dismissed.
        AppHost.idleUntil { AppHost.toast() == "设置成功" && room.shows(R.id.tvCloseMiao) }
        assertFalse(dialog.isShowing)
        // The backend's first product then has status 3.
        assertEquals(3, assistant.get("live/productList", "roomId" to "20001")["data"].asJsonArray[0].asJsonObject["status"].asInt)

        room.findViewById<View>(R.id.tvCloseMiao).performClick()
        AppHost.idleUntil { !room.shows(R.id.linJiangjie) }
        // Polled rather than read once, since the status goes back to 0 only after the screen's
        // request is answered.
        AppHost.idleUntil { assistant.get("live/productList", "roomId" to "20001")["data"].asJsonArray[0].asJsonObject["status"].asInt == 0 }
    }

    @Test
    fun aViewerChatsUnfollowsAndReports() {
        val room = open("13800000004")
        // The assistant joins the IM group to hear what the viewer sends.
        assistant.join("20001")
        room.findViewById<View>(R.id.tvComment).performClick()
        room.findViewById<EditText>(R.id.commentInPut).setText("大家好")
        room.findViewById<View>(R.id.tvPublish).performClick()
        // heard checks that the assistant received a chat action with that text, and the room list
        // grows to two rows.
        AppHost.idleUntil { assistant.heard("chat", "大家好") && room.adapter.data.size == 2 }
        // a member's plain text, no room message, is passed over
        assistant.say("你好")

        val follow = room.findViewById<TextView>(R.id.tvAttention)
        // Once loaded, the label shows the anchor as followed.
        AppHost.idleUntil { follow.text.toString() == "已关注" }
        follow.performClick()
        // Unfollowing flips the label, and the fan count shown drops to 0.
        AppHost.idleUntil { follow.text.toString() == "关注" && room.text(R.id.tvLiveNum) == "粉丝：0" }
        assertEquals("已取消关注", AppHost.toast())

        room.findViewById<View>(R.id.tvReport).performClick()
        AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("CF")?.view != null }
        // The report dialog is tagged CF, and clicking tv1 sends a report.
        room.supportFragmentManager.findFragmentByTag("CF")!!.requireView().findViewById<View>(R.id.tv1).performClick()
        AppHost.idleUntil { AppHost.toast() == "举报成功，我们会尽快处理" }
    }

    /** The broker's room screen, built as it stands; MQTTService posts each message from the broker as this event. */
    @Test
    fun theBrokerRoomShowsTheSendersGiftAndKeepsItsMute() {
        // LiveRoomActivity is built on its own, and messages reach it as GET_MESSAGE events
        // carrying the JSON.
        val room = Robolectric.buildActivity(LiveRoomActivity::class.java).setup().get()
        val arrives = { m: Map<String, String> -> EventBusUtil.postEvent(MessageEvent(MessageEvent.GET_MESSAGE, Gson().toJson(m))) }
        arrives(mapOf("action" to "gift", "giftName" to "小心心", "giftNumber" to "1", "giftType" to "1.png", "clientId" to "c4",
            "userName" to "13800000004", "nickName" to "观众小王", "userPath" to "u4.png"))
        // single fails unless exactly one gift was queued; its fields come from giftName,
        // giftType, clientId, nickName and userPath.
        val gift = room.giftControl.gifts.single()
        assertEquals(listOf("小心心", "1.png", "c4", "观众小王", "u4.png"), listOf(gift.giftId, gift.giftPic, gift.sendUserId, gift.sendUserName, gift.sendUserPic))

        // all chat is muted: another user's ban does not lift it
        arrives(mapOf("action" to "bannedAll"))
        // This ban names another user, and the mute from bannedAll stays, so the comment button
        // still gives the muted toast.
        arrives(mapOf("action" to "bannedUser", "userName" to "13800000003", "message" to "60"))
        room.findViewById<View>(R.id.tvComment).performClick()
        assertEquals("禁言中...", AppHost.toast())
    }
}
