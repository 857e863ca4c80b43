package com.ellefen.www.ui

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ellefen.www.AppHost
import com.ellefen.www.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.imsdk.v2.ImServer
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendServer
import java.net.URL
import java.net.URLEncoder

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
        rooms += room
        AppHost.idleUntil { room.mRemoteRenderViewList[0].isPlaying }
        return room
    }

    private val rooms = ArrayList<LivePlayerLMMainActivity>()

    /** The screens stay open; their 20 s refresh timers must not outlive the test. */
    @After
    fun tearDown() {
        rooms.forEach { it.refreshLiveTimer?.cancel() }
    }

    /** A backend call made as another user (the anchor, another viewer), as that user's own app makes it. */
    private fun api(phone: String, path: String, vararg q: Pair<String, String>): JsonObject {
        fun get(path: String, q: List<Pair<String, String>>) = Gson().fromJson(
            URL(BackendServer.baseUrl + path + "?" + q.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }).readText(),
            JsonObject::class.java)
        val token = get("login/userLogin", listOf("phone" to phone, "password" to "123456"))["data"].asJsonObject["Authentication"].asString
        return get(path, q.toList() + ("Authentication" to token)).also { assertEquals(it.toString(), "0000", it["errorCode"].asString) }
    }

    private val heard = ArrayList<String>()
    private val ok = object : V2TIMCallback {
        override fun onSuccess() {}
        override fun onError(code: Int, desc: String?) = error(desc ?: "")
    }

    /** Another member of the room's IM group (a second client), keeping the texts it hears. */
    private fun member(userId: String) = V2TIMManager().apply {
        login(userId, ImServer.userSig(userId), ok)
        joinGroup("20001", "", ok)
        addSimpleMsgListener(object : V2TIMSimpleMsgListener() {
            override fun onRecvGroupTextMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
                heard += text
            }
        })
    }

    private fun LivePlayerLMMainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun entersTheRoomAndPlaysTheAnchorsStream() {
        val room = open("13800000004")
        assertTrue(room.mPlayURL, room.mPlayURL.startsWith("trtc://") && room.mPlayURL.contains("/play/20001?userId=10004"))
        assertEquals(room.mPlayURL, room.mRemoteRenderViewList[0].playURL)
        assertEquals(1, ImServer.memberCount("20001"))
        assertFalse(room.shown(R.id.ivFengMian))
        assertEquals("主播小美", room.findViewById<TextView>(R.id.tvName).text.toString())
        assertTrue(room.refreshLiveTimer != null)
        // no call: leaving the screen (onDestroy) sends no stopCall
        assertFalse(room.shown(R.id.ivAudioClose) || room.shown(R.id.ivLianMaiClose))
    }

    @Test
    fun appliesForAVideoCallAndPushesWhenTheAnchorAccepts() {
        val room = open("13800000004")
        room.findViewById<View>(R.id.btn_live_lianmai).performClick()
        AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("LM") != null }
        (room.supportFragmentManager.findFragmentByTag("LM") as DialogFragment).dialog!!.findViewById<View>(R.id.tvVideo).performClick()
        AppHost.idleUntil { AppHost.toast() == "申请成功，请等待主播同意" }

        api("13800000001", "live/acceptCall", "userId" to "10004", "roomId" to "20001")
        AppHost.idleUntil { room.shown(R.id.ivLianMaiClose) }
        assertTrue(room.mPusherURL, room.mPusherURL.contains("/push/20001_10004?userId=10004"))
        assertTrue(room.shown(R.id.pushRenderView))
        AppHost.idleFor(5000)
        assertNotEquals("推流失败！", AppHost.toast())

        room.findViewById<View>(R.id.ivLianMaiClose).performClick()
        AppHost.idleUntil { !room.shown(R.id.ivLianMaiClose) }
        assertFalse(room.shown(R.id.pushRenderView))
        assertEquals("", api("13800000004", "live/refreshLive")["data"].asJsonObject["callType"].asString)
    }

    @Test
    fun anAudioCallShowsTheAvatarAndNameAndEndsWithTheStopCallMessage() {
        val room = open("13800000004")
        room.findViewById<View>(R.id.btn_live_lianmai).performClick()
        AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("LM") != null }
        (room.supportFragmentManager.findFragmentByTag("LM") as DialogFragment).dialog!!.findViewById<View>(R.id.tvAudio).performClick()
        AppHost.idleUntil { AppHost.toast() == "申请成功，请等待主播同意" }
        api("13800000001", "live/acceptCall", "userId" to "10004", "roomId" to "20001")
        AppHost.idleUntil { room.shown(R.id.linAudio) }
        assertTrue(room.shown(R.id.ivAudioClose))
        assertEquals("观众小王", room.findViewById<TextView>(R.id.tvLMName).text.toString())
        assertFalse(room.shown(R.id.pushRenderView) || room.shown(R.id.ivLianMaiClose))
        assertTrue(room.mPusherURL, room.mPusherURL.contains("/push/20001_10004?"))

        api("13800000001", "live/stopCall", "roomId" to "20001")
        AppHost.idleUntil { !room.shown(R.id.linAudio) }
    }

    @Test
    fun anotherMembersCallIsRestoredOnEnteringAndPlaysInContainer2UntilItEnds() {
        api("13800000003", "live/intoRoom", "roomId" to "20001", "anchor" to "")
        api("13800000003", "live/applyCall", "roomId" to "20001", "isAudio" to "0")
        api("13800000001", "live/acceptCall", "userId" to "10003", "roomId" to "20001")
        val room = open("13800000004")
        val call = room.mRemoteRenderViewList[2]
        AppHost.idleUntil { call.isPlaying }
        assertTrue(call.playURL, call.playURL.contains("/play/20001_10003?userId=10004"))
        assertTrue(room.shown(R.id.pushRenderView))
        assertFalse(room.shown(R.id.ivLianMaiClose))
        assertEquals("", room.mPusherURL)

        api("13800000003", "live/stopCall", "roomId" to "20001")
        AppHost.idleUntil { !room.shown(R.id.pushRenderView) }
        assertFalse(call.isPlaying)
    }

    /** Anchor 10005 goes live in a co-host room and accepts a PK from 10001; returns that room's id. */
    private fun pkWith10005(): String {
        val other = api("13800000005", "live/createRoom", "title" to "PK", "status" to "1", "needCall" to "1")["data"].asJsonObject["roomId"].asString
        api("13800000001", "live/applyPK", "targetUserId" to "10005")
        api("13800000005", "live/acceptPK", "sourceUserId" to "10001")
        return other
    }

    @Test
    fun showsAPkInHalfTheScreenUntilItEnds() {
        val room = open("13800000004")
        val other = pkWith10005()
        api("13800000001", "live/notifyStartPk", "isStart" to "1", "targetUserId" to "10005")
        AppHost.idleUntil { room.mRemoteRenderViewList[1].isPlaying }
        assertTrue(room.mRemoteRenderViewList[1].playURL.contains("/play/$other?"))
        assertTrue(room.shown(R.id.playerRenderView2))
        val half = room.resources.displayMetrics.heightPixels / 2
        assertEquals(half, room.findViewById<View>(R.id.linView).layoutParams.height)

        api("13800000001", "live/stopPk")
        AppHost.idleUntil { !room.shown(R.id.playerRenderView2) }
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
        api("13800000001", "live/black", "roomId" to "20001", "userId" to "10004")
        AppHost.idleUntil { AppHost.toast() == "您已被管理员踢出房间" }
        AppHost.idleFor(1000)
        assertTrue(room.isFinishing)

        LivePlayerLMMainActivity.show(room, "", "20001", "10001", "好物直播间", false)
        val again = AppHost.next(room, LivePlayerLMMainActivity::class.java)
        AppHost.idleUntil { AppHost.toast() == "您已被移出该直播间" }
        AppHost.idleFor(1800)
        assertTrue(again.isFinishing)
    }

    @Test
    fun anAdminClosesTheRoomAndTheScreenClosesAfterTheCountdown() {
        val room = open("13800000002")
        room.findViewById<View>(R.id.tvManagerClose).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == true && room.shown(R.id.ivFengMian) }
        AppHost.idleFor(3000)
        assertTrue(room.isFinishing)
        assertEquals(0, api("13800000002", "live/roomList")["data"].asJsonArray.count { it.asJsonObject["id"].asString == "20001" })
    }

    @Test
    fun anAdminBansAChatterThroughTheChatRow() {
        val room = open("13800000002")
        member("10004").sendGroupTextMessage(Gson().toJson(mapOf("action" to "chat", "message" to "你好", "userId" to "10004", "nickName" to "观众小王")),
            "20001", 1, object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(t: V2TIMMessage?) {}
                override fun onError(code: Int, desc: String?) = error(desc ?: "")
            })
        val list = room.findViewById<RecyclerView>(R.id.recycleView)
        AppHost.idleUntil { room.adapter.data.size == 2 }
        AppHost.idleFor(100)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.idleUntil { (room.supportFragmentManager.findFragmentByTag("BD") as? BannedDialogFragment)?.tvBanned?.text?.toString() == "禁言TA" }
        (room.supportFragmentManager.findFragmentByTag("BD") as BannedDialogFragment).tvBanned!!.performClick()
        AppHost.idleUntil { AppHost.toast() == "已禁言" }
        assertEquals("[\"10004\"]", api("13800000002", "live/getBannedList", "roomId" to "20001")["data"].toString())
    }

    @Test
    fun anAssistantExplainsAProductAndRunsAFlashSale() {
        val room = open("13800000003", assistant = true)
        room.findViewById<View>(R.id.btShopCar).performClick()
        val products = { room.supportFragmentManager.findFragmentByTag("SF") as? ProductDialogFragment }
        AppHost.idleUntil { products()?.productAdapter?.data?.size == 3 }
        AppHost.idleFor(100)
        products()!!.recycleView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivStartJiang).performClick()
        AppHost.idleUntil { room.shown(R.id.linJiangjie) }
        assertEquals("烟台红富士苹果 5斤装", room.findViewById<TextView>(R.id.tvJiangjieName).text.toString())
        assertEquals("秒杀设置", room.findViewById<TextView>(R.id.tvJiangjieSetting).text.toString())

        room.findViewById<View>(R.id.tvJiangjieSetting).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etPrice).setText("")
        dialog.findViewById<View>(R.id.tvSure).performClick()
        assertEquals("秒杀金额/数量为必填项", AppHost.toast())
        dialog.findViewById<EditText>(R.id.etPrice).setText("19.90")
        dialog.findViewById<EditText>(R.id.etStock).setText("10")
        dialog.findViewById<View>(R.id.tvSure).performClick()
        AppHost.idleUntil { AppHost.toast() == "设置成功" && room.shown(R.id.tvCloseMiao) }
        assertFalse(dialog.isShowing)
        assertEquals(3, api("13800000003", "live/productList", "roomId" to "20001")["data"].asJsonArray[0].asJsonObject["status"].asInt)

        room.findViewById<View>(R.id.tvCloseMiao).performClick()
        AppHost.idleUntil { !room.shown(R.id.linJiangjie) }
        AppHost.idleUntil { api("13800000003", "live/productList", "roomId" to "20001")["data"].asJsonArray[0].asJsonObject["status"].asInt == 0 }
    }

    @Test
    fun aViewerChatsUnfollowsAndReports() {
        val room = open("13800000004")
        member("10003")
        room.findViewById<View>(R.id.tvComment).performClick()
        room.findViewById<EditText>(R.id.commentInPut).setText("大家好")
        room.findViewById<View>(R.id.tvPublish).performClick()
        AppHost.idleUntil { heard.any { it.contains("\"message\":\"大家好\"") } && room.adapter.data.size == 2 }

        val follow = room.findViewById<TextView>(R.id.tvAttention)
        AppHost.idleUntil { follow.text.toString() == "已关注" }
        follow.performClick()
        AppHost.idleUntil { follow.text.toString() == "关注" && room.findViewById<TextView>(R.id.tvLiveNum).text.toString() == "粉丝：0" }
        assertEquals("已取消关注", AppHost.toast())

        room.findViewById<View>(R.id.tvReport).performClick()
        AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("CF")?.view != null }
        room.supportFragmentManager.findFragmentByTag("CF")!!.requireView().findViewById<View>(R.id.tv1).performClick()
        AppHost.idleUntil { AppHost.toast() == "举报成功，我们会尽快处理" }
    }
}
