/*
 * Walks an anchor through publishing a live room under Robolectric. The path runs from the publish
 * form, opened from the my-tab hub, through image picking via a gallery result, choosing a poster
 * model and an assistant, and the product pickers, to the confirmation that starts a push screen.
 * Data passes from the form to the product picker and on to the push screen's intent. Outcomes are
 * read back from the backend through RetrofitService, from ConfigKeep, or from the scheduled-room
 * list. Several tests replace an entry of AppHost.routes with a wrapper or a null answer and put
 * the original back in a finally block, so the replacement ends with the test even when an
 * assertion fails.
 */
package com.ellefen.www.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.fromHub
import com.ellefen.www.http.MyRetrofit
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.row
import com.ellefen.www.text
import com.ellefen.www.util.ConfigKeep
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import standin.backend.Product
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublishLiveTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** The anchor's hub, as the my tab opens it, and the publish form from its "ivLive". */
    private fun publishForm(phone: String): PublishLiveActivity {
        AppHost.login(phone)
        // fromHub opens the hub screen and clicks ivLive there, returning the PublishLiveActivity
        // this starts; it needs the login above.
        return fromHub(R.id.ivLive, PublishLiveActivity::class.java)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleFor(0)
    }

    /** Picks an image from the gallery through the form's image dialog; waits for its upload. */
    private fun pickImage(form: PublishLiveActivity, slot: Int) {
        form.findViewById<View>(slot).performClick()
        // Item 1 of the form's image dialog is the gallery choice, which the assertion below
        // checks by its GET_CONTENT action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val request = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "gallery.png")
        // A real 300×200 PNG is written so that the form can decode and upload the picked image.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Clearing toasts keeps the wait below from being met by the toast of an earlier upload,
        // since the scheduling test picks two images in a row.
        ShadowToast.reset()
        // The file's Uri is returned as the result data of the form's own request, as a gallery
        // app would return it.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHost.idleUntil { AppHost.toast() == "上传成功" }
    }

    /** Goes through the product screen: ticks [picks], publishes and confirms; returns the screen started. */
    private fun publishWith(select: SelectProductActivity, picks: List<Int>): Intent {
        // Products must be loaded before rows are ticked by position.
        AppHost.idleUntil { select.adapter.data.size > 0 }
        picks.forEach { select.row(it).findViewById<CheckBox>(R.id.ivSelect).performClick() }
        select.findViewById<View>(R.id.ivPublish).performClick()
        assertEquals("是否开启直播？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirm()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured inside the
        // condition in the same step that sees it.
        AppHost.idleUntil { shadowOf(select).nextStartedActivity?.also { started = it } != null }
        // The product screen finishes once the push screen has been started.
        assertTrue(select.isFinishing)
        return started!!
    }

    @Test
    fun publishNowWithTwoProductsReachesTheCoHostPushScreen() {
        val form = publishForm("13800000005")
        form.findViewById<TextView>(R.id.input_title).text = "新品首发"
        form.findViewById<View>(R.id.btn_next).performClick()
        val select = AppHost.next(form, SelectProductActivity::class.java)
        val push = publishWith(select, listOf(0, 2))

        // Co-hosting is left on and products are ticked, so the co-host push screen is the one
        // started.
        assertEquals(CameraPushLMMainActivity::class.java.name, push.component!!.className)
        val roomId = push.getStringExtra("mRoomId")!!
        assertEquals("1", push.getStringExtra("anchor"))
        // The room id handed to the push screen is also the one stored in ConfigKeep.
        assertEquals(roomId, ConfigKeep.roomID)
        // the room's products are the two ticked ones
        val products = AppHost.call(RetrofitService.getInstance().productList(roomId)).data!!.map { it.productId }
        // Sorting the backend's list makes the check independent of the order in which the room's
        // products come back. The expected list is the ids of rows 0 and 2.
        assertEquals(listOf(select.adapter.data[0].id, select.adapter.data[2].id), products.sorted())
    }

    @Test
    fun scheduleARoomWithImagesPosterAndAssistantThenSeeItInTheScheduledList() {
        val form = publishForm("13800000001")
        form.findViewById<TextView>(R.id.input_title).text = "周五美妆专场"
        // This password is checked later as the scheduled room's password.
        form.findViewById<TextView>(R.id.input_psd).text = "1234"
        pickImage(form, R.id.ivFengImg)
        pickImage(form, R.id.ivYuReImg)
        assertTrue(form.liveImg.startsWith(BackendServer.baseUrl + "upload/"))
        // Both uploads land under the backend's upload path and differ, so each image slot keeps
        // its own uploaded address.
        assertTrue(form.preHeatPoster.startsWith(BackendServer.baseUrl + "upload/") && form.preHeatPoster != form.liveImg)

        form.findViewById<View>(R.id.tvSelect).performClick()
        val models = AppHost.next(form, LiveShareModelActivity::class.java)
        AppHost.idleUntil { models.adapter.data.size == 3 }
        // The second cell of the model grid is expected to give poster2 as the form's poster.
        row(models.findViewById(R.id.gridView), 1).performClick()
        models.findViewById<View>(R.id.tbSure).performClick()
        // The picker's result code and intent are fed to the form by hand as the result of its own
        // request.
        shadowOf(form).receiveResult(models.intent, shadowOf(models).resultCode, shadowOf(models).resultIntent)
        assertEquals(BackendServer.baseUrl + "img/poster2.png", form.poster)

        form.findViewById<View>(R.id.tvSelectAsAssistant).performClick()
        val assistants = AppHost.next(form, AssistantSelActivity::class.java)
        AppHost.idleUntil { assistants.adapter.data.size > 0 }
        assistants.row(0).findViewById<View>(R.id.ivSelect).performClick()
        assistants.findViewById<View>(R.id.ivSure).performClick()
        shadowOf(form).receiveResult(assistants.intent, shadowOf(assistants).resultCode, shadowOf(assistants).resultIntent)
        // Ticking the first assistant and confirming yields id 10003, and the button's label
        // changes to the selected text.
        assertEquals("10003", form.assistantIds)
        assertEquals("已选择", form.text(R.id.tvSelectAsAssistant))

        // Ticking ckYuYue schedules the room for later. The time picker is then opened and
        // confirmed with its positive button.
        form.findViewById<View>(R.id.ckYuYue).performClick()
        form.findViewById<View>(R.id.tvSelectTime).performClick()
        confirm()
        val time = form.text(R.id.tvSelectTime)
        // The chosen time must read as year-month-day hours:minutes, for example 2024-05-10 20:00.
        assertTrue(time.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        form.findViewById<View>(R.id.btn_next).performClick()
        AppHost.idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message == "预约直播成功" }
        confirm()
        // Confirming the success dialog opens the poster view and closes the form.
        val poster = AppHost.next(form, PhotoViewActivity::class.java)
        assertTrue(form.isFinishing)
        // The poster's image path is BASESHARE_MODELURL followed by the room id, so stripping that
        // prefix leaves the new room's id.
        val roomId = poster.intent.getStringExtra("image_path")!!.removePrefix(Config.BASESHARE_MODELURL)

        val scheduled = fromHub(R.id.tvMyPreLive, MyPreLiveActivity::class.java)
        AppHost.idleUntil { scheduled.adapter.data.isNotEmpty() }
        // single() checks that this anchor has exactly one scheduled room: the one just made.
        val room = scheduled.adapter.data.single()
        assertEquals(roomId, room.id)
        // Title, time, images and password of the stored room all match what the form sent.
        assertEquals(listOf("周五美妆专场", time, form.liveImg, form.poster, "1234"), listOf(room.title, room.addTime, room.liveImg, room.poster, room.password))
        assertEquals("周五美妆专场", scheduled.row(0).text(R.id.tvName))
    }

    @Test
    fun startAScheduledRoomWithAProduct() {
        AppHost.login("13800000005")
        val scheduled = fromHub(R.id.tvMyPreLive, MyPreLiveActivity::class.java)
        AppHost.idleUntil { scheduled.adapter.data.isNotEmpty() }
        // The first scheduled room of this account opens the picker for that room's products.
        scheduled.row(0).performClick()
        val select = AppHost.next(scheduled, SelectpreLiveProductActivity::class.java)
        AppHost.idleUntil { select.adapter.data.size > 0 }
        select.row(1).findViewById<CheckBox>(R.id.ivSelect).performClick()
        select.findViewById<View>(R.id.ivPublish).performClick()
        confirm()
        var push: Intent? = null
        AppHost.idleUntil { shadowOf(select).nextStartedActivity?.also { push = it } != null }
        // room 20002 has no co-host calls (needCall 2): the plain push screen
        assertEquals(CameraPushMainActivity::class.java.name, push!!.component!!.className)
        // The plain push screen gets anchor 1 and room 20002, and ConfigKeep stores the same room
        // id.
        assertEquals(listOf("1", "20002", "20002"), listOf(push!!.getStringExtra("anchor"), push!!.getStringExtra("mRoomId"), ConfigKeep.roomID))
    }

    @Test
    fun titleIsRequiredAndCutToTenCharactersAndALaterRoomNeedsATime() {
        val form = publishForm("13800000005")
        form.findViewById<View>(R.id.btn_next).performClick()
        // Pressing next with an empty title only shows a toast.
        assertEquals("请填写直播标题", AppHost.toast())
        val title = form.findViewById<TextView>(R.id.input_title)
        title.text = "一二三四五六七八九十十一"
        // An eleven-character title is kept to its first ten characters, so the last character is
        // dropped.
        assertEquals("一二三四五六七八九十", title.text.toString())
        form.findViewById<View>(R.id.ckYuYue).performClick()
        form.findViewById<View>(R.id.btn_next).performClick()
        // Scheduling is ticked but no time has been picked, so next is refused with a second
        // toast.
        assertEquals("请选择预计开始时间", AppHost.toast())
        // Neither refusal started another screen.
        assertEquals(null, shadowOf(form).nextStartedActivity)
    }

    @Test
    fun noCoHostAndNoProductsOpensThePlainPushScreenWithoutAddingProducts() {
        val add = AppHost.routes["live/addLiveProduct"]!!
        var adds = 0
        // The wrapper counts calls to the add-products route and still forwards each call to the
        // original.
        AppHost.routes["live/addLiveProduct"] = { adds++; add() }
        try {
            val form = publishForm("13800000005")
            form.findViewById<TextView>(R.id.input_title).text = "数码测评"
            // toggleButton turns off co-host calls, so the plain push screen is expected.
            form.findViewById<View>(R.id.toggleButton).performClick()
            form.findViewById<View>(R.id.btn_next).performClick()
            val push = publishWith(AppHost.next(form, SelectProductActivity::class.java), listOf())
            assertEquals(CameraPushMainActivity::class.java.name, push.component!!.className)
            // Publishing with no ticked products never calls the add-products route.
            assertEquals(0, adds)
        } finally {
            AppHost.routes["live/addLiveProduct"] = add
        }
    }

    /** The publish form of the second anchor, titled, and the product screen it opens. */
    private fun selectProducts(form: PublishLiveActivity = publishForm("13800000005")): SelectProductActivity {
        form.findViewById<TextView>(R.id.input_title).text = "新品首发"
        form.findViewById<View>(R.id.btn_next).performClick()
        return AppHost.next(form, SelectProductActivity::class.java)
    }

    @Test
    fun productListsAnsweredWithoutDataStayEmpty() {
        val list = AppHost.routes["product/getPageListForSearch"]!!
        // The search route now answers with no data, and each product list must stay empty without
        // failing.
        AppHost.routes["product/getPageListForSearch"] = { null }
        try {
            // the main screen's product tab, then the two product pickers
            val select = selectProducts()
            AppHost.idleUntilAnswered()
            assertEquals(0, select.adapter.data.size)
            val scheduled = fromHub(R.id.tvMyPreLive, MyPreLiveActivity::class.java)
            AppHost.idleUntil { scheduled.adapter.data.isNotEmpty() }
            scheduled.row(0).performClick()
            val pre = AppHost.next(scheduled, SelectpreLiveProductActivity::class.java)
            // The scheduled room's product picker reads the same route, so it too ends with no
            // rows.
            AppHost.idleUntilAnswered()
            assertEquals(0, pre.adapter.data.size)
        } finally {
            AppHost.routes["product/getPageListForSearch"] = list
        }
    }

    @Test
    fun aProductPageLostOnTheNetworkIsAskedForAgain() {
        val store = AppHost.store
        (1..20).forEach { store.products["9$it"] = Product(id = "9$it", name = "新品$it", price = "1.00") }
        val select = selectProducts()
        AppHost.idleUntil { select.adapter.data.size == 20 }
        // the last row asks for page 2, which the network loses
        AppHost.offline {
            // Binding row 19, the last of the first page, asks for page 2 while the network is
            // off, so that request fails.
            select.row(19)
            AppHost.idleUntilAnswered()
        }
        // The lost page adds nothing, and the first 20 rows stay.
        assertEquals(20, select.adapter.data.size)
        // the last row, shown again, asks for page 2 again
        select.adapter.notifyDataSetChanged()
        select.row(19)
        AppHost.idleUntil { select.adapter.data.size == 26 }
    }

    @Test
    fun productsNotAddedOnTheNetworkAreToldToTheAnchor() {
        val create = AppHost.routes["live/createRoom"]!!
        // the room is created slowly enough for the network to go before its products are added
        AppHost.routes["live/createRoom"] = { Thread.sleep(300); create() }
        try {
            val select = selectProducts()
            AppHost.idleUntil { select.adapter.data.size > 0 }
            select.row(0).findViewById<CheckBox>(R.id.ivSelect).performClick()
            select.findViewById<View>(R.id.ivPublish).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper once sends the room-creation request. The loop then waits on
            // OkHttp's dispatcher until no call is still running, so the room has been answered
            // before the network goes off.
            shadowOf(Looper.getMainLooper()).idle()
            val dispatcher = (MyRetrofit.instance.callFactory() as OkHttpClient).dispatcher()
            while (dispatcher.runningCallsCount() > 0) Thread.sleep(20)
            ShadowToast.reset()
            // With the network off, the following add-products request fails, and its error
            // reaches the anchor as a toast.
            AppHost.offline { AppHost.idleUntilAnswered() }
            assertTrue(AppHost.toast()!!.startsWith("java.net.ConnectException"))
            // After the failure the product screen stays open instead of moving on to a push
            // screen.
            assertFalse(select.isFinishing)
        } finally {
            AppHost.routes["live/createRoom"] = create
        }
    }
}
