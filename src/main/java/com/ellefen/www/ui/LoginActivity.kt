/*
 * Signs a user in either with a phone number and password or through a WeChat authorization, then
 * stores the returned session fields in ConfigKeep and opens MainTabActivity. The WeChat path is a
 * chain. A click sends an auth request, the code arrives later as a MessageEvent on the EventBus,
 * and getWeixinaccessToken, getWeixinUserInfo and fetchWxLogin each start the next step from their
 * success callback. Both paths write the same ConfigKeep fields, derive isAdmin from the role list
 * and log out of the IM SDK before switching screens. The activity is registered with the EventBus
 * from initView until onDestroy, so events reach it only in that window.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.textfield.TextInputEditText
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.User
import com.ellefen.www.http.AccessTokenResponse
import com.ellefen.www.http.MyWeixinService
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.UserResponse
import com.ellefen.www.http.UserWXResponse
import com.ellefen.www.http.WeixinUserInfoResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for all four tappable views and tells them apart inside onClick.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {


    /**
     * Passed as the state field of each WeChat SendAuth request built in onClick.
     */
    private val WEIXIN_STATE = "wechat_sdk_demo_test"

    /**
     * Besides supplying the layout, this acts as an early gate. A non-empty stored token means a
     * session already exists, so the user goes straight to MainTabActivity and this activity
     * finishes. The layout id is returned either way.
     */
    override fun getViewLayoutId(): Int {
        if (!TextUtils.isEmpty(ConfigKeep.token)) {
            startActivity(Intent(this@LoginActivity, MainTabActivity::class.java))
            finish()
        }
        return R.layout.activity_login
    }

    /**
     * This registration pairs with the unregister in onDestroy. Without it, the WeChat code event
     * and LOGIN_SUC would never reach onMessageEvent.
     */
    override fun initView() {
        EventBusUtil.register(this)
        findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRegister).setOnClickListener(this)
        findViewById<TextView>(R.id.tvForget).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivWXLogin).setOnClickListener(this)
    }

    /**
     * Compares the clicked view with a fresh findViewById lookup for each candidate in turn; a
     * view that matches none is ignored.
     */
    override fun onClick(v: View) {
        if (v == findViewById<AppCompatButton>(R.id.btn_login)) {
            userLogin()
        } else if (v == findViewById<TextView>(R.id.tvRegister)) {
            startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
        } else if (v == findViewById<TextView>(R.id.tvForget)) {
            WebMyActivity.show(this@LoginActivity, Config.BASE_HTML_URL_FORGETPSD)
        } else if (v == findViewById<ImageView>(R.id.ivWXLogin)) {
            // Requests a user-info scoped WeChat authorization. No result returns here: the code
            // is picked up by onMessageEvent when a BA_ON_WEIXIN_CODE event carrying it arrives.
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = WEIXIN_STATE
            val wxapi = WXAPIFactory.createWXAPI(this@LoginActivity, "YOUR_WECHAT_APP_ID")
            wxapi.sendReq(req)
        }
    }

    fun userLogin() {
        // The field text is read without trimming, so a value of only spaces passes the empty
        // check below and is sent as is.
        val tel = findViewById<TextInputEditText>(R.id.input_tel).editableText.toString()
        val password = findViewById<TextInputEditText>(R.id.input_password).editableText.toString()
        if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(password)) {
            ToastUtils.showShort("账号/密码不能为空")
            return
        }
        // Both callbacks stop this loader, so it closes whether the request fails, returns no body
        // or is rejected.
        LatteLoader.showLoading(this)
        // The device's Android id is sent along with the credentials.
        RetrofitService.getInstance().userLogin(tel, password, Utils.getAndroidId(this@LoginActivity))
                .enqueue(object : Callback<UserResponse> {
                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        LatteLoader.stopLoading()
                    }

                    override fun onResponse(
                            call: Call<UserResponse>,
                            response: Response<UserResponse>,
                    ) {
                        LatteLoader.stopLoading()
                        // Retrofit gives a null body for a non-2xx status, which ends the callback
                        // silently with no toast.
                        val body = response.body() ?: return
                        if (body.success) {
                            // On success the data field is required; the non-null assertion throws
                            // if it is absent.
                            val user = body.data!!
                            ConfigKeep.imSign = user.userSig
                            ConfigKeep.token = user.Authentication
                            ConfigKeep.userName = user.userName
                            // Example: an empty nickName with userName "u1" stores "u1" as
                            // ConfigKeep.nickName.
                            if (TextUtils.isEmpty(user.nickName)) {
                                ConfigKeep.nickName = user.userName
                            } else {
                                ConfigKeep.nickName = user.nickName
                            }
                            ConfigKeep.passWord = user.mqttSign
                            ConfigKeep.userID = user.userId
                            ConfigKeep.isAnthor = user.isAnchor
                            // This is reset before the scan so a previous session's admin flag
                            // never carries over. Any matching role sets it to true, and later
                            // roles cannot unset it.
                            ConfigKeep.isAdmin = false
                            // role id "37" marks an administrator
                            if (user.roles != null && user.roles.size > 0) {
                                for (role in user.roles) {
                                    if (role.id == "37") {
                                        ConfigKeep.isAdmin = true
                                    }
                                }
                            }

                            // Both IM callbacks are empty, so the screen switch does not wait for
                            // the logout, and a logout error is ignored.
                            V2TIMManager.getInstance().logout(object : V2TIMCallback {
                                override fun onError(code: Int, desc: String?) {}
                                override fun onSuccess() {}
                            })
                            startActivity(Intent(this@LoginActivity, MainTabActivity::class.java))
                            finish()
                        } else {
                            // A rejected login shows the server's errorMsg and leaves the user on
                            // this screen.
                            ToastUtils.showShort(body.errorMsg)
                        }
                    }
                })
    }

    /**
     * 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.type)
        // Runs on the main thread because of the subscription mode, so it can show the loader and
        // finish the activity directly. Event types other than these two fall through with no
        // action.
        when (event.type) {
            MessageEvent.BA_ON_WEIXIN_CODE -> {
                val code = event.code
                // A null or empty code is dropped; otherwise the loader is shown and the token
                // exchange begins.
                if (!TextUtils.isEmpty(code)) {
                    LatteLoader.showLoading(this@LoginActivity)
                    getWeixinaccessToken(code)
                }
            }
            MessageEvent.LOGIN_SUC -> {
                // Closes this screen whenever any sender posts LOGIN_SUC.
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * First step of the WeChat chain: exchanges the authorization code for an access token and
     * openid. The safe calls mean no request is sent when getInstance returns null.
     */
    private fun getWeixinaccessToken(code: String) {
        MyWeixinService.getInstance()?.accessToken(code)?.enqueue(object :
                Callback<AccessTokenResponse> {
            override fun onResponse(
                    call: Call<AccessTokenResponse>,
                    response: Response<AccessTokenResponse>,
            ) {
                // Stops the loader from onMessageEvent, then shows it again only if there is a
                // next request to make.
                LatteLoader.stopLoading()
                val accessTokenResponse = response.body() ?: return
                println("openid==" + accessTokenResponse.openid)
                // Proceeds only with a non-empty openid; a missing access_token is still passed on
                // as an empty string.
                if (!TextUtils.isEmpty(accessTokenResponse.openid)) {
                    LatteLoader.showLoading(this@LoginActivity)
                    getWeixinUserInfo(accessTokenResponse.access_token ?: "", accessTokenResponse.openid ?: "")
                }
            }

            override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }
        })
    }

    /**
     * Second step: fetches the WeChat profile for this token and openid, then hands nickname,
     * avatar URL and unionid to fetchWxLogin, turning null fields into empty strings.
     */
    private fun getWeixinUserInfo(accessToken: String, openId: String) {
        MyWeixinService.getInstance()?.userInfo(accessToken, openId)?.enqueue(object :
                Callback<WeixinUserInfoResponse> {
            override fun onResponse(
                    call: Call<WeixinUserInfoResponse>,
                    response: Response<WeixinUserInfoResponse>,
            ) {
                LatteLoader.stopLoading()
                val userInfo = response.body()
                if (userInfo != null) {
                    println("nickname==" + userInfo.nickname)
                    // openId comes from the token step, not from this profile response.
                    fetchWxLogin(openId, userInfo.nickname ?: "", userInfo.headimgurl ?: "",
                            userInfo.unionid ?: "")
                }
            }

            override fun onFailure(call: Call<WeixinUserInfoResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }
        })
    }

    /**
     * Final step: sends the WeChat identity to the app's backend. A success that carries data logs
     * in the same way userLogin does, while a failure can route to phone binding instead.
     */
    private fun fetchWxLogin(openId: String, nickName: String, headUrl: String, unionId: String) {

        RetrofitService.getInstance()?.wxOAuth(openId, nickName, headUrl, unionId)
                ?.enqueue(object : Callback<UserWXResponse> {
                    override fun onFailure(call: Call<UserWXResponse>, t: Throwable) {

                    }

                    override fun onResponse(
                            call: Call<UserWXResponse>,
                            response: Response<UserWXResponse>,
                    ) {
                        LatteLoader.stopLoading()
                        val userWXResponse = response.body() ?: return
                        if (userWXResponse.success) {
                            if (userWXResponse.data == null) {
                                return
                            }
                            // data is turned into a User by serializing it to a JSON string and
                            // parsing that string back.
                            val user = JSON.parseObject(
                                    JSONObject.toJSONString(userWXResponse.data),
                                    User::class.java)
                            if (user == null) {
                                return
                            }
                            ConfigKeep.imSign = user.userSig
                            ConfigKeep.token = user.Authentication
                            ConfigKeep.userName = user.userName
                            if (TextUtils.isEmpty(user.nickName)) {
                                ConfigKeep.nickName = user.userName
                            } else {
                                ConfigKeep.nickName = user.nickName
                            }
                            ConfigKeep.passWord = user.mqttSign
                            ConfigKeep.userID = user.userId
                            ConfigKeep.isAnthor = user.isAnchor
                            // Same reset-then-scan admin rule as in userLogin.
                            ConfigKeep.isAdmin = false
                            // role id "37" marks an administrator
                            if (user.roles != null && user.roles.size > 0) {
                                for (role in user.roles) {
                                    if (role.id == "37") {
                                        ConfigKeep.isAdmin = true
                                    }
                                }
                            }

                            V2TIMManager.getInstance().logout(object : V2TIMCallback {
                                override fun onError(code: Int, desc: String?) {}
                                override fun onSuccess() {}
                            })
                            startActivity(Intent(this@LoginActivity, MainTabActivity::class.java))
                            finish()
                        } else {
                            // Unlike userLogin, the error is shown through Utils.showToast with
                            // this activity as context.
                            Utils.showToast(this@LoginActivity, userWXResponse.errorMsg)
                            // data of 1 means the WeChat account still has to be bound to a phone number
                            if (userWXResponse.data != null) {
                                // Two string forms are checked because data can come back as the
                                // integer 1 or as the floating value 1.0, whose toString is "1.0".
                                // Either one opens BindCellphoneActivity with flag 1 and the three
                                // WeChat fields.
                                if (userWXResponse.data!!.toString() == "1" || userWXResponse.data!!.toString() == "1.0") {
                                    BindCellphoneActivity.show(this@LoginActivity, 1, openId,
                                            nickName, headUrl, unionId)
                                }
                            }
                        }
                    }

                })
    }
}
