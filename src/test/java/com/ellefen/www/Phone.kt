package com.ellefen.www

import com.ellefen.www.data.LiveMessage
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
import standin.backend.BackendServer
import java.net.URL
import java.net.URLEncoder

/**
 * Another user's phone, acting outside the app under test: signed in to the backend (its own token; the seeded
 * password) and to IM on a second client, a member of [roomId]'s group (if any) that keeps the texts it hears.
 */
class Phone(phone: String, roomId: String = "") {
    private var token = ""
    val im = V2TIMManager()
    val texts = mutableListOf<String>()
    val userId: String

    /** The group [say] sends to: the one joined last. */
    var room = ""
        private set

    init {
        val me = get("login/userLogin", "phone" to phone, "password" to "123456")["data"].asJsonObject
        token = me["Authentication"].asString
        userId = me["userId"].asString
        im.addSimpleMsgListener(object : V2TIMSimpleMsgListener() {
            override fun onRecvGroupTextMessage(msgID: String, groupID: String, sender: V2TIMGroupMemberInfo, text: String) {
                texts += text
            }
        })
        im.login(userId, ImServer.userSig(userId), Ok)
        if (roomId.isNotEmpty()) join(roomId)
    }

    fun join(roomId: String) {
        room = roomId
        im.joinGroup(roomId, "", Ok)
        AppHost.idleFor(0)
    }

    /** A backend call as this user, with [query] (and any in [path]); answers its JSON, which must be a success. */
    fun get(path: String, vararg query: Pair<String, String>): JsonObject {
        val q = (query.toList() + ("Authentication" to token)).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val answer = Gson().fromJson(URL(BackendServer.baseUrl + path + (if ('?' in path) "&" else "?") + q).readText(), JsonObject::class.java)
        assertEquals(answer.toString(), "0000", answer["errorCode"].asString)
        return answer
    }

    /** Sends [text] to the group; a refusal's code goes to [refused] (by default it fails the test). */
    fun say(text: String, refused: (Int) -> Unit = { error("IM refused: $it") }) {
        im.sendGroupTextMessage(text, room, 1, object : V2TIMValueCallback<V2TIMMessage> {
            override fun onSuccess(t: V2TIMMessage?) {}
            override fun onError(code: Int, desc: String?) = refused(code)
        })
        AppHost.idleFor(0)
    }

    /** The texts heard, read as the app reads room messages. */
    val messages get() = texts.map { Gson().fromJson(it, LiveMessage::class.java) }

    fun heard(action: String, message: String) = messages.any { it.action == action && it.message == message }

    fun saw(action: String) = messages.lastOrNull { it.action == action }

    fun await(action: String): LiveMessage {
        AppHost.idleUntil { saw(action) != null }
        return saw(action)!!
    }

    private object Ok : V2TIMCallback {
        override fun onSuccess() {}
        override fun onError(code: Int, desc: String?) = error("IM: $code $desc")
    }
}
