package com.ellefen.www

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ellefen.www.ui.LoginActivity
import com.ellefen.www.ui.MainTabActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer

/**
 * The host of the tests and of the start: the backend stand-in in this JVM, on a free port, with the
 * app's address setting pointing at it, and the main looper run until an answer has arrived.
 */
object AppHost {

    /** Starts (or resets to its seed) the backend stand-in; call before the app's first request. */
    fun start() {
        // Retrofit hands its callbacks to the main thread only on Dalvik, as on a device
        System.setProperty("java.vm.name", "Dalvik")
        val port = BackendServer.start(0)
        System.setProperty("ellefen.base.url", "http://127.0.0.1:$port/")
        BackendServer.reset()
        // a fresh process has a fresh EventBus: the last test's subscribers and its main-thread poster (whose
        // pending message Robolectric dropped with the old looper queue) go with it
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // and no loading dialogs of the last test's screens
        (LatteLoader::class.java.getDeclaredField("LOADERS").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        // a device has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** Runs the main looper until [done] holds (answers from the backend arrive on it). */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] of app time and real time, for work posted with a delay. */
    fun idleFor(ms: Long) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Logs in through the app's own LoginActivity, as a user would (the seeded accounts' password is 123456),
     * and opens the main screen it starts, which logs in to IM.
     */
    fun login(phone: String, password: String = "123456"): MainTabActivity {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<TextView>(R.id.input_tel).text = phone
        login.findViewById<TextView>(R.id.input_password).text = password
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil { ConfigKeep.token.isNotEmpty() }
        val main = next(login, MainTabActivity::class.java)
        // the host destroys the finished login screen, which unregisters it from the bus
        controller.pause().stop().destroy()
        // the main screen's permission request is the system's dialog, not an activity of the app
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    /** The text of the latest toast: utilcode's ToastUtils shows it in a view of its own. */
    fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getLatestToast() ?: return null
        return ShadowToast.getTextOfLatestToast() ?: toast.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** The activity that [from] started last, as the host would create it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
