/*
 * Drives the account screens under Robolectric against the backend and IM that AppHost.start
 * brings up before each test: login, registration, WeChat sign-in with phone binding, the my tab,
 * changing the head picture and logging out. Each test builds real activities, types into their
 * fields and clicks their views. It then waits with AppHost.idleUntil until the asynchronous
 * answer shows as a toast, a finishing screen or a value stored in ConfigKeep. ConfigKeep keeps
 * the signed-in user between screens, so several tests clear its token to sign in again as someone
 * else. The helpers build on one another: loginScreen feeds myTab, and myTab feeds pickPicture.
 */
package com.ellefen.www.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.wxapi.WXEntryActivity
import com.tencent.imsdk.v2.ImServer
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** As in a fresh process: the screens of the first sign-in (never destroyed here) stop receiving the app's events. */
    private fun freshStart() {
        // The bus under test is the process-wide default instance, the same one the app's screens
        // registered with.
        val bus = EventBus.getDefault()
        // Reflection reads EventBus's private typesBySubscriber map, whose keys are the registered
        // subscribers. The keys are copied with toList before unregistering because unregister
        // removes entries from that same map.
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (subscribers.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
    }

    private fun type(a: Activity, id: Int, text: String) {
        // The text is set in one step; the screens read the field only when a button is clicked,
        // so no key events are needed.
        a.findViewById<TextView>(id).text = text
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Polls the toast AppHost reports until it equals text exactly; a toast with other wording
     * keeps the wait going.
     */
    private fun awaitToast(text: String) = AppHost.idleUntil { AppHost.toast() == text }

    /** Clicks and waits for the toast [text] that the click brings. */
    private fun clickForToast(a: Activity, id: Int, text: String) {
        // Resetting first keeps an older toast with the same text from ending the wait before this
        // click has been handled.
        ShadowToast.reset()
        click(a, id)
        awaitToast(text)
    }

    /**
     * Pops the next recorded start from the shadow and gives its class name, or null when nothing
     * was started; two calls read two different starts.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun loginScreen(phone: String, password: String): LoginActivity {
        // setup runs the activity through create, start, resume and visible, so the layout's
        // fields exist before anything is typed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.input_tel, phone)
        type(login, R.id.input_password, password)
        return login
    }

    /** Logs in, opens the main screen and its "my" tab. */
    private fun myTab(phone: String): Pair<MainTabActivity, MyFragment> {
        // Every account here logs in with the same password, so myTab serves only accounts created
        // with it.
        val login = loginScreen(phone, "123456")
        click(login, R.id.btn_login)
        // The login screen finishes only after the server's answer, so the stored user is in place
        // before the main screen is taken.
        AppHost.idleUntil { login.isFinishing }
        val main = AppHost.next(login, MainTabActivity::class.java)
        main.findViewById<View>(R.id.tabMy).performClick()
        // single fails the test if the main screen holds no MyFragment or more than one.
        val my = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        // The name fills in once the profile request is answered, so after this wait the tab's
        // views hold server data.
        AppHost.idleUntil { my.requireView().findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
        return main to my
    }

    @Test
    fun logInStoresTheAnswerAndTheMainScreenLogsInToIm() {
        val login = loginScreen("13800000001", "123456")
        click(login, R.id.btn_login)
        AppHost.idleUntil { login.isFinishing }
        // The login answer's fields are copied into ConfigKeep, and the IM signature must equal
        // what ImServer computes for the returned user ID.
        assertTrue(ConfigKeep.token.isNotEmpty())
        assertEquals("10001", ConfigKeep.userID)
        assertEquals(ImServer.userSig("10001"), ConfigKeep.imSign)
        assertEquals("13800000001", ConfigKeep.userName)
        assertEquals("主播小美", ConfigKeep.nickName)
        assertEquals(32, ConfigKeep.passWord.length) // the server's mqttSign, not the typed password
        assertTrue(ConfigKeep.isAnthor)
        assertFalse(ConfigKeep.isAdmin)
        AppHost.next(login, MainTabActivity::class.java)
        // The join checks that the main screen has logged in to IM. The flag is set from the
        // callback and polled by idleUntil, while onError fails the test at once.
        var joined = false
        V2TIMManager.getInstance().joinGroup("20001", "", object : V2TIMCallback {
            override fun onSuccess() {
                joined = true
            }

            override fun onError(code: Int, desc: String?) = error("IM: $code $desc")
        })
        AppHost.idleUntil { joined }
    }

    @Test
    fun emptyOrWrongCredentialsStayOnTheScreenWithAMessage() {
        // Two empty-field cases, an empty phone and an empty password, must each give the same
        // empty-fields toast.
        for ((phone, password) in listOf("" to "123456", "13800000004" to "")) {
            val login = loginScreen(phone, password)
            clickForToast(login, R.id.btn_login, "账号/密码不能为空")
            // The 300 ms idle lets any late answer arrive, so a screen that finished after the
            // toast would still fail the check below.
            AppHost.idleFor(300)
            assertFalse(login.isFinishing)
        }
        // A wrong password reaches the server and its refusal is shown; the token stays empty
        // because nothing was stored.
        val login = loginScreen("13800000004", "654321")
        clickForToast(login, R.id.btn_login, "账号或密码错误")
        assertFalse(login.isFinishing)
        assertEquals("", ConfigKeep.token)
    }

    @Test
    fun aStoredTokenSkipsTheLoginScreen() {
        // Any non-empty token counts. The screen finishes during setup, before any request could
        // be answered, so the value is not checked with the server.
        ConfigKeep.token = "t"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        assertEquals(MainTabActivity::class.java.name, started(login))
    }

    @Test
    fun adminFlagComesFromRole37AndDoesNotCarryOver() {
        // Logging in as the admin account sets isAdmin.
        AppHost.login("13800000002")
        assertTrue(ConfigKeep.isAdmin)
        // Clearing the token makes the next AppHost.login go through the login screen again rather
        // than skipping it, as aStoredTokenSkipsTheLoginScreen shows.
        ConfigKeep.token = ""
        AppHost.login("13800000003") // an assistant: role 38
        assertFalse(ConfigKeep.isAdmin)
    }

    @Test
    fun registerThenLogInWithTheNewAccountWhoseNicknameFallsBackToThePhone() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.tvRegister)
        val register = AppHost.next(login, RegisterActivity::class.java)
        type(register, R.id.input_tel, "13912345678")
        type(register, R.id.input_password, "abc123")
        type(register, R.id.input_password_again, "abc123")
        // The success toast together with the finishing register screen marks a completed
        // registration.
        clickForToast(register, R.id.btn_register, "注册成功")
        assertTrue(register.isFinishing)
        // Logging in with the new account shows the server kept it. No nickname was given, so the
        // stored nickname equals the phone.
        AppHost.login("13912345678", "abc123")
        assertEquals("13912345678", ConfigKeep.nickName)
    }

    @Test
    fun registerChecksTheFieldsAndShowsTheServersRefusal() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        type(register, R.id.input_tel, "13912345678")
        // Only the phone is filled, so the empty-fields check answers first.
        clickForToast(register, R.id.btn_register, "账号/密码不能为空")
        type(register, R.id.input_password, "abc123")
        type(register, R.id.input_password_again, "abc124")
        // Differing passwords are refused with the mismatch toast.
        clickForToast(register, R.id.btn_register, "两次密码输入不一致")
        // An existing account's phone with matching passwords passes the screen's checks and
        // reaches the server, whose refusal is shown.
        type(register, R.id.input_tel, "13800000004")
        type(register, R.id.input_password_again, "abc123")
        clickForToast(register, R.id.btn_register, "该账号已注册")
        assertFalse(register.isFinishing)
    }

    @Test
    fun forgottenPasswordOpensItsWebPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.tvForget)
        // The forgot-password link starts WebMyActivity, with the page address in its url extra.
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(WebMyActivity::class.java.name, intent.component!!.className)
        assertEquals(Config.BASE_HTML_URL_FORGETPSD, intent.getStringExtra("url"))
    }

    /** Taps the WeChat button; the stand-in starts WXEntryActivity, which the host builds. */
    private fun weChatSignIn(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.ivWXLogin)
        AppHost.next(login, WXEntryActivity::class.java)
        return login
    }

    @Test
    fun weChatSignInOfANewAccountBindsAPhoneThenSignsInDirectly() {
        val login = weChatSignIn()
        // An unbound WeChat account is first sent to bind a phone, announced by this toast.
        awaitToast("请先绑定手机号")
        val bind = AppHost.next(login, BindCellphoneActivity::class.java)
        type(bind, R.id.input_tel, "13911112222")
        clickForToast(bind, R.id.btnSend, "验证码已发送")
        // BackendServer.smsCode reads the code the server issued for that phone, so the test types
        // what the SMS would carry.
        type(bind, R.id.inputCode, BackendServer.smsCode("13911112222")!!)
        click(bind, R.id.btnSubmit)
        // Submitting phone and code signs in; the stored user name becomes the bound phone, and
        // the nickname comes from the WeChat details.
        AppHost.idleUntil { ConfigKeep.token.isNotEmpty() }
        assertEquals("13911112222", ConfigKeep.userName)
        assertEquals("wxuser", ConfigKeep.nickName)
        // The login and bind screens both close, and the bind screen starts the main screen.
        assertTrue(login.isFinishing && bind.isFinishing)
        assertEquals(MainTabActivity::class.java.name, started(bind))
        // Kept so the second sign-in can be shown to return the same user rather than create a new
        // one.
        val userId = ConfigKeep.userID

        // With the token cleared and the subscribers dropped, the second sign-in runs as after a
        // restart. Without freshStart, the first sign-in's screens, still alive, would react to
        // the same events.
        ConfigKeep.token = ""
        freshStart()
        val again = weChatSignIn()
        // The account is now bound, so the login screen finishes by itself with no bind step.
        AppHost.idleUntil { again.isFinishing }
        assertEquals(userId, ConfigKeep.userID)
        assertTrue(ConfigKeep.token.isNotEmpty())
        assertEquals(MainTabActivity::class.java.name, started(again))
    }

    @Test
    fun bindingAPhoneNeedsThePhoneAndTheCode() {
        // The intent carries the WeChat details the screen is started with, so only the phone and
        // code fields vary here.
        val intent = Intent().putExtra("openId", "o").putExtra("nickName", "n").putExtra("headUrl", "").putExtra("unionid", "u")
        val bind = Robolectric.buildActivity(BindCellphoneActivity::class.java, intent).setup().get()
        // With no phone entered, both sending a code and submitting stop at the phone check.
        clickForToast(bind, R.id.btnSend, "请输入手机号")
        clickForToast(bind, R.id.btnSubmit, "请输入手机号")
        type(bind, R.id.input_tel, "13911112222")
        // A phone but no code stops at the code check.
        clickForToast(bind, R.id.btnSubmit, "请输入验证码")
        // After idling, the server still has no code for the phone, because btnSend was pressed
        // only while the field was empty.
        AppHost.idleFor(300)
        assertNull(BackendServer.smsCode("13911112222"))
        assertFalse(bind.isFinishing)
    }

    @Test
    fun myTabShowsTheProfileAndOpensTheScreensOfTheMyArea() {
        val (main, my) = myTab("13800000001")
        val v = my.requireView()
        assertEquals("主播小美", v.findViewById<TextView>(R.id.tvName).text.toString())
        // Each entry of the my area must start its own screen. started pops one start per click,
        // so a click that starts nothing gives null and fails.
        val screens = mapOf(R.id.tvBasicInfo to UserBasicInfoActivity::class.java, R.id.tvBalance to MyBanlanceActivity::class.java,
            R.id.tvRewardRank to RewardRankActivity::class.java, R.id.tvMyLive to MyLiveActivity::class.java)
        for ((id, screen) in screens) {
            v.findViewById<View>(id).performClick()
            assertEquals(screen.name, started(main))
        }
        // My orders opens a web page, so it is checked by its url extra rather than its class.
        v.findViewById<View>(R.id.tvMyOrder).performClick()
        assertEquals(Config.BASE_HTML_URL_MYORDER, shadowOf(main).nextStartedActivity.getStringExtra("url"))

        // The viewer account, signed in afresh, has the my-live entry hidden, while the anchor
        // account above used it.
        ConfigKeep.token = ""
        val viewer = myTab("13800000004").second
        assertEquals(View.GONE, viewer.requireView().findViewById<View>(R.id.tvMyLive).visibility)
    }

    /** Opens the basic info screen from the my tab and taps the picture: the camera/gallery choice. */
    private fun pickPicture(which: Int): Triple<MainTabActivity, MyFragment, UserBasicInfoActivity> {
        // The viewer's info screen is opened, and waiting for the phone field ensures its details
        // have arrived before the picture is tapped.
        val (main, my) = myTab("13800000004")
        my.requireView().findViewById<View>(R.id.tvBasicInfo).performClick()
        val info = AppHost.next(main, UserBasicInfoActivity::class.java)
        AppHost.idleUntil { info.findViewById<TextView>(R.id.text_phone).text.toString() == "13800000004" }
        click(info, R.id.ivHead)
        // Item 0 of the choice dialog leads to the camera and item 1 to the gallery, as the two
        // tests that call this show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        return Triple(main, my, info)
    }

    private fun picture(out: java.io.OutputStream) =
        out.use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** The user's head URL as the backend now has it. */
    private fun headUrl() = RetrofitService.getInstance().getUserById().execute().body()!!.data!!.headUrl

    @Test
    fun aPictureFromTheGalleryBecomesTheHeadAndTheMyTabReloads() {
        val (_, my, info) = pickPicture(1)
        // The gallery pick is a started-for-result GET_CONTENT intent, and that same intent is
        // passed back below so the result matches the request.
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picture goes into the app's files directory and is returned as a file URI in the
        // result data.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "gallery.png")
        picture(file.outputStream())
        val name = my.requireView().findViewById<TextView>(R.id.tvName)
        // The name is blanked so that only a reload after the upload can fill it again.
        name.text = ""
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitToast("修改成功")
        AppHost.idleUntil { name.text.toString() == "观众小王" } // UPDATE_USERHEADER reloaded the tab
        val head = headUrl()
        // The stored head URL points into the server's upload path and ends in .jpg although a PNG
        // was picked; the first argument prints the URL on failure.
        assertTrue(head, head.startsWith(BackendServer.baseUrl + "upload/") && head.endsWith(".jpg"))
    }

    @Test
    fun theCameraIsAskedForPermissionFirstAndItsPhotoIsUploaded() {
        val (_, _, info) = pickPicture(0)
        // Before permission, tapping the camera only asks for CAMERA, and no capture intent is
        // started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(info).lastRequestedPermission.requestedPermissions.single())
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(info).nextStartedActivityForResult?.intent?.action)
        // Robolectric shows no system dialog, so the grant is set on the shadow application and
        // onRequestPermissionsResult is called by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        info.onRequestPermissionsResult(shadowOf(info).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val shot = shadowOf(info).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // Only the last path segment of EXTRA_OUTPUT is used; the photo is written at that name
        // under getExternalFilesDir(null).
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        picture(File(info.getExternalFilesDir(null), output.lastPathSegment!!).outputStream()) // the camera app writes there
        // The result carries no data, so the screen has to take the photo from the file it named
        // in EXTRA_OUTPUT.
        shadowOf(info).receiveResult(shot.intent, Activity.RESULT_OK, null)
        awaitToast("修改成功")
        assertTrue(headUrl().startsWith(BackendServer.baseUrl + "upload/"))
    }

    @Test
    fun basicInfoClosedBeforeItsAnswersStillSavesTheUploadedPicture() {
        AppHost.login("13800000004")
        // closed before the user's details arrive
        Robolectric.buildActivity(UserBasicInfoActivity::class.java).setup().pause().stop().destroy()
        // Answers arriving for the destroyed screen must be handled without a crash for the test
        // to go on.
        AppHost.idleUntilAnswered()
        // closed while the picture is uploading
        val controller = Robolectric.buildActivity(UserBasicInfoActivity::class.java).setup()
        val info = controller.get()
        // This time the details arrive before the picture is tapped.
        AppHost.idleUntilAnswered()
        click(info, R.id.ivHead)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val file = File(RuntimeEnvironment.getApplication().filesDir, "gallery.png")
        picture(file.outputStream())
        shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The screen is destroyed right after the result, so the upload and save finish without
        // it; the toast and the stored URL show both still complete.
        controller.pause().stop().destroy()
        awaitToast("修改成功")
        assertTrue(headUrl().startsWith(BackendServer.baseUrl + "upload/"))
    }

    @Test
    fun logOutClearsTheStoredUserAndOpensLogin() {
        val (main, my) = myTab("13800000004")
        my.requireView().findViewById<View>(R.id.btn_exit).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The exit button asks for confirmation first, and the logout runs when the positive
        // button is clicked.
        assertEquals("是否退出登录", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { ConfigKeep.token.isEmpty() }
        // The stored password, user ID and anchor flag are cleared along with the token, and the
        // main screen finishes after starting the login screen.
        assertEquals("", ConfigKeep.passWord)
        assertEquals("", ConfigKeep.userID)
        assertFalse(ConfigKeep.isAnthor)
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(main))
    }
}
