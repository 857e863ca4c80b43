package com.ellefen.www.anchor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ellefen.www.AppHost
import com.ellefen.www.R
import com.ellefen.www.data.LiveMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.imsdk.v2.ImServer
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendServer
import java.net.URL

/**
 * Another user's phone: signed in to the backend (its own token) and to IM (a second client), a member
 * of [roomId]'s group (if any) that keeps the room messages it receives.
 */
class Phone(phone: String, val userId: String, roomId: String = "") {
    val im = V2TIMManager()
    val got = mutableListOf<LiveMessage>()
    private var token = ""

    init {
        token = get("login/userLogin?phone=$phone&password=123456")["data"].asJsonObject["Authentication"].asString
        im.login(userId, ImServer.userSig(userId), Ok)
        im.addSimpleMsgListener(object : V2TIMSimpleMsgListener() {
            override fun onRecvGroupTextMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
                got += Gson().fromJson(text, LiveMessage::class.java)
            }
        })
        if (roomId.isNotEmpty()) join(roomId)
    }

    fun join(roomId: String) {
        im.joinGroup(roomId, "", Ok)
        AppHost.idleFor(0)
    }

    /** A backend call as this user; answers the JSON. */
    fun get(path: String): JsonObject = JsonParser().parse(
        URL(BackendServer.baseUrl + path + (if (path.contains('?')) "&" else "?") + "Authentication=" + token).readText()
    ).asJsonObject

    fun say(roomId: String, text: String) = im.sendGroupTextMessage(text, roomId, 1, object : V2TIMValueCallback<V2TIMMessage> {
        override fun onSuccess(t: V2TIMMessage?) {}
        override fun onError(code: Int, desc: String?) = error("IM: $desc")
    })

    fun saw(action: String) = got.lastOrNull { it.action == action }

    fun await(action: String): LiveMessage {
        AppHost.idleUntil { saw(action) != null }
        return saw(action)!!
    }

    private object Ok : V2TIMCallback {
        override fun onSuccess() {}
        override fun onError(code: Int, desc: String?) = error("IM: $desc")
    }
}

/** Starts an anchor screen with the intent its show() builds, as the app's room lists do. */
fun <T : Activity> open(type: Class<T>, roomId: String, show: (Activity, String, String) -> Unit): T {
    val from = Robolectric.buildActivity(Activity::class.java).setup().get()
    show(from, "1", roomId)
    return AppHost.next(from, type)
}

/** The first row of a dialog fragment's list, laid out. */
fun firstRow(activity: FragmentActivity, tag: String): View {
    AppHost.idleFor(0)
    val f = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    val rv = f.requireView().findViewById<RecyclerView>(R.id.recycleView)
    AppHost.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
    rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 720, 1280)
    return rv.getChildAt(0)
}

fun click(activity: Activity, id: Int) {
    activity.findViewById<View>(id).performClick()
    AppHost.idleFor(0)
}

/** The alert dialog that shows [message], once it shows. */
fun alert(message: String): AlertDialog {
    AppHost.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == message } == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}

fun confirm(message: String) {
    alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppHost.idleFor(0)
}
