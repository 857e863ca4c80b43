/*
 * Robolectric tests drive the co-host anchor screen, CameraPushLMMainActivity, through going live,
 * accepting a viewer's co-host request, PK with a second anchor, refusing PK before pushing, stray
 * room text, a failed room entry, reporting and closing. AppHost.start() runs before every test.
 * Each test then calls live(), which signs in anchor 13800000001 and opens room 20001 with a
 * viewer Phone already in it. The screen's outgoing signals are checked by what that viewer, or a
 * second anchor from secondAnchor(), later awaits by action name. Server-side state is checked by
 * calling RetrofitService through AppHost.call.
 */
package com.ellefen.www.anchor

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.DialogFragment
import com.ellefen.www.AppHost
import com.ellefen.www.Phone
import com.ellefen.www.R
import com.ellefen.www.click
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.shows
import com.ellefen.www.text
import com.ellefen.www.ui.CameraPushLMMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CameraPushLMTest {

    @Before
    fun setUp() {
        // Each test relies on this running first; every helper below goes through AppHost.
        AppHost.start()
    }

    /** Anchor 10001 opens her co-host room 20001, with viewer 10004 in it. */
    private fun live(): Pair<CameraPushLMMainActivity, Phone> {
        val viewer = Phone("13800000004", "20001")
        AppHost.login("13800000001")
        val a = open(CameraPushLMMainActivity::class.java, "20001", CameraPushLMMainActivity::show)
        // Waiting for the entry notice means the anchor's screen has reached the room before the
        // test acts on it.
        viewer.await("numberOfOnline")
        return a to viewer
    }

    /** Anchor 10005 goes live in a new co-host room of his. */
    private fun secondAnchor(): Phone {
        val b = Phone("13800000005")
        // The new room id is read from data.roomId of the createRoom answer, with status=1 and
        // needCall=1, and this phone joins that room.
        b.join(b.get("live/createRoom?title=PK&status=1&needCall=1")["data"].asJsonObject["roomId"].asString)
        return b
    }

    /** The room's mix is on: stopping it (as the anchor) succeeds. */
    private fun mixing() = AppHost.call(RetrofitService.getInstance().stopMixStream("20001")).success

    @Test
    fun goLive() {
        val (a, viewer) = live()
        assertEquals("主播小美来了", viewer.saw("numberOfOnline")!!.message)
        // on a device the camera and microphone report their first frames once they start, on entering the room
        a.MyPusherObserver().onCaptureFirstVideoFrame()
        a.MyPusherObserver().onCaptureFirstAudioFrame()
        // The start button is checked only after both first-frame callbacks have fired.
        assertEquals("开始直播", a.text(R.id.tvStartLive))
        click(a, R.id.tvStartLive)
        assertEquals("开始推流", viewer.await("beginLive").message)
        assertEquals("正在直播...", a.text(R.id.tvStartLive))
        click(a, R.id.ivJXSwitch)
        click(a, R.id.ivBeautySwitch)
        // After one click on each switch, mirroring is on and beauty is off.
        assertTrue(a.isOpenMirror && !a.isOpenBeauty)
    }

    @Test
    fun acceptACoHost() {
        val (a, viewer) = live()
        click(a, R.id.tvStartLive)
        viewer.get("live/intoRoom?roomId=20001&anchor=")
        // The viewer first enters the room, then applies for a video call (isAudio=0); the
        // anchor's counter then reads "1".
        viewer.get("live/applyCall?roomId=20001&isAudio=0")
        AppHost.idleUntil { a.text(R.id.tvLMNum) == "1" }
        assertTrue(a.shows(R.id.tvLMNum))
        click(a, R.id.ral_live_lianmai)
        val row = firstRow(a, "LM")
        assertEquals("观众小王", row.text(R.id.tvuserName))
        row.findViewById<View>(R.id.tvAccept).performClick()
        // The accept reaches the viewer as "video", matching the isAudio=0 request.
        assertEquals("video", viewer.await("acceptCall").message)
        AppHost.idleUntil { a.shows(R.id.playerRenderView2) }
        assertTrue(a.shows(R.id.ivLianMaiClose))
        // The mix is expected to start once the co-host's picture is shown in the second render
        // view.
        AppHost.idleUntil { mixing() }

        click(a, R.id.ivLianMaiClose)
        viewer.await("stopCall")
        // Closing the co-host hides the close button and the second render view, both set to GONE
        // rather than INVISIBLE.
        AppHost.idleUntil { a.findViewById<View>(R.id.ivLianMaiClose).visibility == View.GONE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerRenderView2).visibility)
    }

    @Test
    fun pkWithAnotherAnchorFromRequestToEnd() {
        val (a, _) = live()
        val b = secondAnchor()
        click(a, R.id.tvStartLive)
        click(a, R.id.btn_live_pk)
        firstRow(a, "PK").findViewById<View>(R.id.tvPk).performClick()
        // The request reaches b with "10005" as its message.
        assertEquals("10005", b.await("applyPK").message)
        // b accepts, naming anchor 10001 as the source, and the PK panel then appears on a's
        // screen.
        b.get("live/acceptPK?sourceUserId=10001")
        AppHost.idleUntil { a.shows(R.id.linPK) }
        assertTrue(a.shows(R.id.playerPKRenderView))

        click(a, R.id.ivEndPk)
        assertEquals("10005", b.await("stopPK").message)
        AppHost.idleUntil { a.findViewById<View>(R.id.linPK).visibility == View.GONE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerPKRenderView).visibility)
    }

    @Test
    fun acceptingAPkGoesLiveAndMixesOnTheFirstFrame() {
        val (a, viewer) = live()
        val b = secondAnchor()
        b.get("live/applyPK?targetUserId=10001")
        confirm("主播主播阿强向您发出PK请求，是否Pk?")
        // Accepting the PK dialog starts the push without a tap on the start button; the viewer
        // sees beginLive.
        assertEquals("开始推流", viewer.await("beginLive").message)
        assertEquals("正在直播...", a.text(R.id.tvStartLive))
        b.await("acceptPK")
        // The mix check is made only after b reports the PK as started.
        b.get("live/notifyStartPk?isStart=1&targetUserId=10001")
        AppHost.idleUntil { a.shows(R.id.linPK) }
        AppHost.idleUntil { mixing() }
    }

    @Test
    fun pkOnlyWhilePushingAndOnlyRequestsForThisAnchor() {
        val (a, viewer) = live()
        click(a, R.id.btn_live_pk)
        // Before pushing, PK is refused with a toast and no fragment tagged "PK" is added.
        assertEquals("您还未开始直播，请开始直播", AppHost.toast())
        assertEquals(null, a.supportFragmentManager.findFragmentByTag("PK"))

        val b = secondAnchor()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // This applyPK carries target 10009, not this anchor, so no new dialog may appear;
        // assertSame compares the latest dialog before and after.
        viewer.say("""{"action":"applyPK","message":"10009","userId":"10005","nickName":"主播阿强"}""")
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
        b.get("live/applyPK?targetUserId=10001")
        // Declining sends stopPK to b, and the screen stays unpushed.
        alert("主播主播阿强向您发出PK请求，是否Pk?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("10005", b.await("stopPK").message)
        assertEquals("开始直播", a.text(R.id.tvStartLive))
    }

    @Test
    fun textThatIsNoMessageAndAFailedEntryLeaveTheRoomOpen() {
        val (a, viewer) = live()
        // Plain text and empty text are sent into the room; the start that follows shows the
        // screen still works.
        viewer.say("hello")
        viewer.say("")
        click(a, R.id.tvStartLive)
        assertEquals("开始推流", viewer.await("beginLive").message)
        // Inside this block intoRoom answers with a server error; a second screen is opened and
        // every button is tapped, and it must stay unstarted.
        AppHost.serverError("live/intoRoom") {
            val b = open(CameraPushLMMainActivity::class.java, "20001", CameraPushLMMainActivity::show)
            AppHost.idleUntilAnswered()
            for (id in listOf(R.id.tvStartLive, R.id.ivJXSwitch, R.id.ivBeautySwitch, R.id.livepusher_btn_switch_camera)) click(b, id)
            assertEquals("开始直播", b.text(R.id.tvStartLive))
        }
    }

    @Test
    fun reportTheRoom() {
        val (a, _) = live()
        click(a, R.id.tvReport)
        (a.supportFragmentManager.findFragmentByTag("CF") as DialogFragment).requireView().findViewById<View>(R.id.tv2).performClick()
        AppHost.idleUntil { AppHost.toast() == "举报成功，我们会尽快处理" }
    }

    @Test
    fun closeTheRoom() {
        val (a, viewer) = live()
        click(a, R.id.tvStartLive)
        click(a, R.id.ivClose)
        // Confirming the close dialog sends endTopic to the viewer and finishes the screen.
        confirm("是否关闭直播?")
        assertEquals("直播已结束", viewer.await("endTopic").message)
        assertTrue(a.isFinishing)
    }
}
