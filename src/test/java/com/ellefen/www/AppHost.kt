package com.ellefen.www

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ellefen.www.http.MyRetrofit
import com.ellefen.www.ui.LoginActivity
import com.ellefen.www.ui.MainTabActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.sun.net.httpserver.HttpServer
import standin.backend.BackendServer
import standin.backend.Req
import standin.backend.Store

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

    /** Runs the main looper until every request the app has sent to the backend has been answered. */
    fun idleUntilAnswered() {
        val dispatcher = (MyRetrofit.instance.callFactory() as OkHttpClient).dispatcher()
        idleUntil { dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper for [ms] of app time and real time, for work posted with a delay. */
    fun idleFor(ms: Long) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Logs in through the app's own LoginActivity, as a user would (the seeded accounts' password is 123456),
     * and opens the main screen it starts, which logs in to IM (or hands it to the stopped [running] one).
     */
    fun login(phone: String, password: String = "123456", running: ActivityController<MainTabActivity>? = null): MainTabActivity {
        // a user who logs in has no token stored (with one, the login screen skips to the main screen)
        ConfigKeep.token = ""
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<TextView>(R.id.input_tel).text = phone
        login.findViewById<TextView>(R.id.input_password).text = password
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil { ConfigKeep.token.isNotEmpty() }
        // a main screen already there (stopped) gets the intent, as its singleTask launch mode has it
        val main = running?.let { it.restart().newIntent(shadowOf(login).nextStartedActivity).resume().get() }
            ?: next(login, MainTabActivity::class.java)
        // the host destroys the finished login screen, which unregisters it from the bus
        controller.pause().stop().destroy()
        // the main screen's permission request is the system's dialog, not an activity of the app
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    /**
     * Creates and starts the services [from] asked for, as the host would (Robolectric only records them): a room
     * screen's MQTTService, which connects to the broker of Config.MQTT_URL.
     */
    fun runServices(from: Activity) {
        while (true) {
            val intent = shadowOf(from).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** The text of the latest toast: utilcode's ToastUtils shows it in a view of its own. */
    fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getLatestToast() ?: return null
        return ShadowToast.getTextOfLatestToast() ?: toast.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Runs one of the app's own requests (for a test's set-up or check) and gives its answer. */
    fun <T> call(c: Call<T>): T {
        var body: T? = null
        c.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                body = response.body()
            }

            override fun onFailure(call: Call<T>, t: Throwable) = throw t
        })
        idleUntil { body != null }
        return body!!
    }

    /** The backend's answer to each call path, which a test may replace for a while (and puts back). */
    @Suppress("UNCHECKED_CAST")
    val routes get() = backendField("routes").get(null) as MutableMap<String, Req.() -> Any?>

    /** The backend's state, for a test that adds to its seed. */
    val store get() = backendField("store").get(null) as Store

    /** While [block] runs, the backend answers [path] with HTTP 500, an error status: the app's response has no body. */
    fun <T> serverError(path: String, block: () -> T): T {
        val route = routes.put(path) { error("server error") }!!
        try {
            return block()
        } finally {
            routes[path] = route
        }
    }

    /** While [block] runs, the backend is down: the app's requests fail as on a lost network. Its state is kept. */
    fun <T> offline(block: () -> T): T {
        val server = backendField("server")
        val kept = store
        val port = BackendServer.start(0)
        (server.get(null) as HttpServer).stop(0)
        server.set(null, null)
        try {
            return block()
        } finally {
            BackendServer.start(port)
            backendField("store").set(null, kept)
        }
    }

    private fun backendField(name: String) = BackendServer::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** The activity that [from] started last, as the host would create it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
