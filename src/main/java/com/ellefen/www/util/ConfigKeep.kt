/*
 * Keeps app settings in one private SharedPreferences file named "config", shared by the whole
 * process. init must run before any other member, because both lateinit fields are set only there
 * and every read or write goes through them. Each put method writes through the one shared editor
 * and commits at once, so the value is on disk before the call returns. The typed properties map
 * fixed keys to string or boolean entries, and return an empty string or false when nothing was
 * stored.
 */
package com.ellefen.www.util

import android.content.Context
import android.content.SharedPreferences

/**
 * desc   : 本地配置信息
 */
object ConfigKeep {

    lateinit var preferences: SharedPreferences
    /**
     * Created once in init and reused for every write, so each put stages its value on this same
     * editor before committing.
     */
    lateinit var editor: SharedPreferences.Editor

    fun init(appContext: Context) {
        preferences = appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    fun putString(key: String, value: String) {
        editor.putString(key, value)
        // commit writes synchronously on the calling thread, so a read right after this call sees
        // the new value.
        editor.commit()
    }

    fun getString(key: String, defalutValue: String): String? {
        return preferences.getString(key, defalutValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun putInt(key: String, value: Int) {
        editor.putInt(key, value)
        editor.commit()
    }

    fun getInt(key: String, defalutValue: Int): Int {
        return preferences.getInt(key, defalutValue)
    }

    fun getBoolean(key: String, defalutValue: Boolean): Boolean {
        return preferences.getBoolean(key, defalutValue)
    }

    /**
     * This key is a var, unlike the others, so assigning it changes which entry passWord reads and
     * writes.
     */
    var KEY_PASSWORD = "password"
    var passWord: String
        set(password) {
            putString(KEY_PASSWORD, password)
        }
        get() {
            // The default "" stops a missing key from giving null, so the non-null assertion holds
            // for keys only ever written through putString.
            return getString(KEY_PASSWORD, "")!!
        }

    val KEY_USERNAME = "userName"
    var userName: String
        set(userName) {
            putString(KEY_USERNAME, userName)
        }
        get() {
            return getString(KEY_USERNAME, "")!!
        }

    val KEY_NICKNAME = "nickName"
    var nickName: String
        set(nickName) {
            putString(KEY_NICKNAME, nickName)
        }
        get() {
            return getString(KEY_NICKNAME, "")!!
        }

    val KEY_TOKEN = "token"
    var token: String
        set(token) {
            putString(KEY_TOKEN, token)
        }
        get() {
            return getString(KEY_TOKEN, "")!!
        }

    val KEY_IMSIGN = "imSign"
    var imSign: String
        set(imSign) {
            putString(KEY_IMSIGN, imSign)
        }
        get() {
            return getString(KEY_IMSIGN, "")!!
        }

    val KEY_ROOMID = "roomID"
    var roomID: String
        set(roomId) {
            putString(KEY_ROOMID, roomId)
        }
        get() {
            return getString(KEY_ROOMID, "")!!
        }
    val KEY_USERID = "userID"
    var userID: String
        set(userId) {
            putString(KEY_USERID, userId)
        }
        get() {
            return getString(KEY_USERID, "")!!
        }
    val KEY_ISANTHOR = "isAnchor"
    /**
     * Without these names, Kotlin would expose the accessors to Java as isAnthor and setAnthor;
     * these names make them getIsAnthor and setIsAnthor.
     */
    @get:JvmName("getIsAnthor")
    @set:JvmName("setIsAnthor")
    var isAnthor: Boolean
        set(isAnchor) {
            putBoolean(KEY_ISANTHOR, isAnchor)
        }
        get() {
            return getBoolean(KEY_ISANTHOR, false)
        }
    val KEY_ISADMIN = "isAdmin"
    @get:JvmName("getIsAdmin")
    @set:JvmName("setIsAdmin")
    var isAdmin: Boolean
        set(isAdmin) {
            putBoolean(KEY_ISADMIN, isAdmin)
        }
        get() {
            return getBoolean(KEY_ISADMIN, false)
        }

}
