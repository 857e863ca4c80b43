/*
 * Exercises the anchor's office screens: live history with replay and per-room gifts, gift totals,
 * a withdrawal that passes through the WeChat callback activity, sales, the reward ranking, and
 * tabs removed before their answers. State is built by calling the backend directly through
 * RetrofitService with AppHost.call, and the anchor then logs in. fromHub opens a screen from its
 * hub entry, and idleUntil waits for its list to fill before rows and labels are read with the row
 * and text helpers.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.view.View
import com.ellefen.www.AppHost
import com.ellefen.www.R
import com.ellefen.www.fromHub
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.row
import com.ellefen.www.text
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.wxapi.WXEntryActivity
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnchorOfficeTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** The viewer sends these gifts in the anchor's live room 20001; then the anchor logs in. */
    private fun giftsThenAnchor(vararg giftIds: String) {
        // The gifts are sent as the viewer so they count toward the anchor, and the later login
        // makes the following requests run as the anchor.
        AppHost.login("13800000004")
        // Each reward must succeed here, so a failed send stops the test early rather than showing
        // up later as wrong totals.
        giftIds.forEach { assertTrue(AppHost.call(RetrofitService.getInstance().giftReward(it, "20001", "10001")).success) }
        AppHost.login("13800000001")
    }

    @Test
    fun historyOpensTheReplayAndTheRoomGiftsOfAnEndedRoom() {
        giftsThenAnchor("3", "1")
        // Closing the room makes its history row a replay instead of a live room.
        assertTrue(AppHost.call(RetrofitService.getInstance().closeRoom("20001")).success)
        val history = fromHub(R.id.tvHis, MyLive2Activity::class.java)
        AppHost.idleUntil { history.adapter.data.isNotEmpty() }
        val ended = history.row(0)
        assertEquals("回放", ended.text(R.id.tvStatus))

        ended.findViewById<View>(R.id.tv2).performClick()
        val gifts = AppHost.next(history, LiveGiftActivity::class.java)
        AppHost.idleUntil { gifts.adapter.data.size == 2 }
        // The gift and coin totals must agree with the two rewards sent above, and the list holds
        // one row per gift.
        assertEquals(listOf("2", "101"), listOf(gifts.text(R.id.tvgiftTotal), gifts.text(R.id.tvcoinTotal)))
        assertEquals(listOf("观众小王", "1"), listOf(gifts.row(0).text(R.id.tvUaseName), gifts.row(0).text(R.id.tvCount)))

        // Clicking the row itself, not tv2, opens the video player on the room's recorded file.
        ended.performClick()
        val player = AppHost.next(history, VideoPlayerActivity::class.java)
        AppHost.idleUntil { player.url.isNotEmpty() }
        assertTrue(player.findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).url!!.endsWith("/vod/20001.mp4"))
    }

    @Test
    fun historyReopensTheCoHostPushScreenOfALiveRoom() {
        AppHost.login("13800000001")
        val history = fromHub(R.id.tvHis, MyLive2Activity::class.java)
        AppHost.idleUntil { history.adapter.data.isNotEmpty() }
        val live = history.row(0)
        assertEquals("直播中", live.text(R.id.tvStatus))
        // A live room's row hides the gifts button tv2, so clicking the row reopens the push
        // screen.
        assertEquals(View.GONE, live.findViewById<View>(R.id.tv2).visibility)
        live.performClick()
        val push = shadowOf(history).nextStartedActivity
        assertEquals(CameraPushLMMainActivity::class.java.name, push.component!!.className)
        // The anchor extra, the mRoomId extra and ConfigKeep.roomID must all name the room for the
        // push screen to resume it.
        assertEquals(listOf("1", "20001", "20001"), listOf(push.getStringExtra("anchor"), push.getStringExtra("mRoomId"), ConfigKeep.roomID))
    }

    @Test
    fun anEndedRoomThatNeverWentLiveHasNoReplay() {
        AppHost.login("13800000005")
        // This room is created and closed without ever streaming, so the player has no usable
        // address and shows the toast.
        val roomId = AppHost.call(RetrofitService.getInstance().createRoom("", "", "试播", "1", "", 2, "", "", "")).data!!.roomId
        assertTrue(AppHost.call(RetrofitService.getInstance().closeRoom(roomId)).success)
        val history = fromHub(R.id.tvHis, MyLive2Activity::class.java)
        AppHost.idleUntil { history.adapter.data.isNotEmpty() }
        history.row(0).performClick()
        AppHost.next(history, VideoPlayerActivity::class.java)
        AppHost.idleUntil { AppHost.toast() == "没有有效的播放地址" }
    }

    @Test
    fun anchorTotalsAndAWithdrawalThroughWeChatSignIn() {
        giftsThenAnchor("4")
        val mine = Robolectric.buildActivity(MyGiftActivity::class.java).setup().get()
        // One gift gives one row, and the coin total is that gift's value.
        AppHost.idleUntil { mine.adapter.data.size == 1 }
        assertEquals("500", mine.text(R.id.tvcoinTotal))

        val earnings = fromHub(R.id.tvMyGift, MyGiftAnthorActivity::class.java)
        // Waits for the money value as well as the list, so the header figures read below are
        // filled.
        AppHost.idleUntil { earnings.giftMoney.isNotEmpty() && earnings.adapter.data.size == 1 }
        val top = earnings.window.decorView
        // Read through the decor view: gift count, coins, then the two price fields, which match
        // here because the whole amount can be withdrawn.
        assertEquals(listOf("1", "500", "50.00", "50.00"), listOf(R.id.tvGiftTotal, R.id.tvCoinTotal, R.id.tvPriceZhe, R.id.tvPriceWithDraw).map { top.text(it) })
        assertEquals("观众小王", earnings.row(0).text(R.id.tvUaseName))

        top.findViewById<View>(R.id.tvWithDraw).performClick()
        val withdraw = AppHost.next(earnings, AnthorWithDrawActivity::class.java)
        assertTrue(withdraw.text(R.id.txtBalance).endsWith("50.00"))
        // Withdraw-all copies the whole balance into the amount field.
        withdraw.findViewById<View>(R.id.txtWithdrawAll).performClick()
        assertEquals("50.00", withdraw.text(R.id.inputAmount))
        withdraw.findViewById<View>(R.id.btnSubmit).performClick()
        // the WeChat app answers through the app's own callback activity
        val signIn = shadowOf(withdraw).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, signIn.component!!.className)
        // Creating the callback activity with the recorded intent is enough for it to handle the
        // answer, after which the withdrawal screen finishes.
        Robolectric.buildActivity(WXEntryActivity::class.java, signIn).create()
        AppHost.idleUntil { withdraw.isFinishing }
        assertEquals("提现申请已提交", AppHost.toast())
        // The backend then reports a zero balance, so the whole amount was taken.
        assertEquals("0.00", AppHost.call(RetrofitService.getInstance().liveAnchorDetail()).data!!.giftMoney)
    }

    @Test
    fun anEmptyWithdrawalAmountIsRefusedBeforeSignIn() {
        AppHost.login("13800000001")
        // The balance comes in the giftMoney extra, so the screen can be opened directly.
        val withdraw = Robolectric.buildActivity(AnthorWithDrawActivity::class.java,
            Intent().putExtra("giftMoney", "50.00")).setup().get()
        withdraw.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入提现金额", AppHost.toast())
        // Nothing is started, so an empty amount stops before the WeChat sign-in.
        assertNull(shadowOf(withdraw).nextStartedActivity)
    }

    @Test
    fun salesListToTheRoomsSaleDetail() {
        AppHost.login("13800000001")
        val sales = fromHub(R.id.tvMySales, MySalesActivity::class.java)
        AppHost.idleUntil { sales.adapter.data.isNotEmpty() }
        assertEquals(listOf("1", "59.00"), listOf(sales.text(R.id.tvOrderTotal), sales.text(R.id.tvPriceTotal)))
        val room = sales.row(0)
        assertEquals("好物直播间", room.text(R.id.tvTitle))
        room.performClick()
        val detail = AppHost.next(sales, SaleDetailActivity::class.java)
        AppHost.idleUntil { detail.adapter.data.isNotEmpty() }
        assertEquals("好物直播间", detail.text(R.id.tvTitle))
        assertEquals("1件", detail.text(R.id.tvNum))
        assertTrue(detail.text(R.id.tvPrice).endsWith("59.00"))
        // The sale detail lists three rows for the room.
        assertEquals(3, detail.adapter.data.size)
    }

    @Test
    fun rewardRankingOverAllRooms() {
        // Three gifts from one viewer put that viewer first, and the count column equals the three
        // rewards.
        giftsThenAnchor("1", "1", "2")
        val rank = Robolectric.buildActivity(RewardRankActivity::class.java).setup().get()
        AppHost.idleUntil { rank.adapter.data.isNotEmpty() }
        val first = rank.row(0)
        assertEquals(listOf("1", "观众小王", "3"), listOf(R.id.tvIndex, R.id.tvName, R.id.tvCount).map { first.text(it) })
    }

    @Test
    fun anchorTabsLeftBeforeTheirAnswerDoNotCrash() {
        val main = AppHost.login("13800000001")
        // Lets the main screen's own requests finish first, so later only the fragments' requests
        // are pending.
        AppHost.idleUntilAnswered()
        // the anchor's two tabs, hosted by the main screen, are removed before their requests are answered
        listOf(AnthorLiveListFragment(), AnthorMyFragment()).forEach {
            // commitNow attaches each fragment and removes it at once, so its requests are still
            // unanswered; the next idle lets those answers land on detached fragments without a
            // crash.
            main.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
            main.supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        AppHost.idleUntilAnswered()
    }
}
