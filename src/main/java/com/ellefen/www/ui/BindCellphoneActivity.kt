/*
 * Completes a WeChat sign-in by binding a phone number. The four WeChat identity fields arrive as
 * intent extras, and the user requests an SMS code and then submits the number with that code.
 * btnSend checks the number, starts the countdown and calls sendCode. btnSubmit checks both
 * fields, shows the loader and calls fetchWxLogin, whose callbacks stop it. After a successful
 * bind, the returned user is copied field by field into ConfigKeep, the IM SDK session is logged
 * out, a LOGIN_SUC event is posted and the main tab screen opens.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.ellefen.www.R
import com.ellefen.www.data.User
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.SendMessageResponse
import com.ellefen.www.http.UserWXResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.ellefen.www.view.CountdownView
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindCellphoneActivity : BaseActivity(), View.OnClickListener{

    override fun getViewLayoutId(): Int {
        return R.layout.activity_bind_cellphone
    }

    private var mEntry: Int = 0
    /**
     * This field and mCode are read from the inputs on each click, so they hold whatever was typed
     * at that moment.
     */
    private var mTeleNumber = ""
    private var mCode = ""

    override fun initView() {
        val tvToolbarTitle = findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        tvToolbarTitle?.setText("绑定手机号")
        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.visibility = View.VISIBLE

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        findViewById<CountdownView>(R.id.btnSend).setOnClickListener(this)

        // The extras are read with !!, so this screen expects to be opened through show(), which
        // puts all four strings.
        if (intent != null) {
            mEntry = intent.getIntExtra(ENTRY, ENTRY_SETTING)
            mOpenID = intent.getStringExtra("openId")!!
            mNickName = intent.getStringExtra("nickName")!!
            mHeadUrl = intent.getStringExtra("headUrl")!!
            mUnionid = intent.getStringExtra("unionid")!!
        }
    }

    override fun onClick(v: View?) {
        // vid is null when v is null; that matches neither branch, so the click is ignored.
        val vid: Int? = v?.id
        if (vid == R.id.btnSubmit) {
            val inputTel = findViewById<TextInputEditText>(R.id.input_tel)
            mTeleNumber = inputTel.text.toString()
            val inputCode = findViewById<TextInputEditText>(R.id.inputCode)
            mCode = inputCode.text.toString()
            // Only empty strings are rejected here; the number's format is not checked on the
            // client.
            if (mTeleNumber == "") {
                Utils.showToast(this, "请输入手机号")
                return
            }
            if (mCode == "") {
                Utils.showToast(this, "请输入验证码")
                return
            }
            // The loader shown here is stopped in fetchWxLogin's callbacks.
            LatteLoader.showLoading(this)
            fetchWxLogin()
        } else if (vid == R.id.btnSend) {
            if (KeyboardUtils.isSoftInputVisible(this)) {
                KeyboardUtils.hideSoftInput(this)
            }
            val inputTel = findViewById<TextInputEditText>(R.id.input_tel)
            mTeleNumber = inputTel.text.toString()
            if (mTeleNumber == "") {
                Utils.showToast(this, "请输入手机号")
                return
            }
            // The countdown starts before the request is sent and is not reset by the sendCode
            // callbacks.
            findViewById<CountdownView>(R.id.btnSend).start()
            sendCode()
        }
    }

    fun sendCode() {
        LatteLoader.showLoading(this)
        RetrofitService.getInstance()?.sendCode(mTeleNumber)
            ?.enqueue(object: Callback<SendMessageResponse> {
                override fun onFailure(call: Call<SendMessageResponse>, t: Throwable) {
                    LatteLoader.stopLoading()
                }

                override fun onResponse(
                    call: Call<SendMessageResponse>,
                    response: Response<SendMessageResponse>
                ) {
                    LatteLoader.stopLoading()
                    // The server's errorMsg is toasted whatever the response reports; a null body
                    // shows nothing.
                    val msg = response.body()
                    if (msg != null) {
                        ToastUtils.showShort(msg.errorMsg)
                    }
                }
            })
    }

    private fun fetchWxLogin() {
        RetrofitService.getInstance()
            ?.wxOAuthAndBind(mOpenID, mNickName, mHeadUrl, mUnionid, mTeleNumber, mCode)
            ?.enqueue(object : Callback<UserWXResponse> {
                override fun onResponse(call: Call<UserWXResponse>, response: Response<UserWXResponse>) {
                    LatteLoader.stopLoading()
                    val userWXResponse = response.body()
                    if (userWXResponse != null) {
                        // A false success flag toasts errorMsg. A true flag with null data does
                        // nothing beyond stopping the loader.
                        if (userWXResponse.success) {
                            if (userWXResponse.data != null) {
                                // The untyped data is turned back into JSON and parsed as User.
                                val user = Gson().fromJson(
                                    Gson().toJson(userWXResponse.data),
                                    User::class.java
                                )
                                if (user != null) {
                                    ConfigKeep.imSign = user.userSig
                                    ConfigKeep.token = user.Authentication
                                    ConfigKeep.userName = user.userName
                                    // Example: with nickName null or "" and userName "abc", the
                                    // stored nickName becomes "abc".
                                    if (TextUtils.isEmpty(user.nickName)) {
                                        ConfigKeep.nickName = user.userName;
                                    } else {
                                        ConfigKeep.nickName = user.nickName;
                                    }
                                    ConfigKeep.passWord = user.mqttSign
                                    ConfigKeep.userID = user.userId
                                    ConfigKeep.isAnthor = user.isAnchor
                                    // Reset to false first, so only a role whose id equals "37" in
                                    // this user's roles sets admin. A null or empty role list
                                    // keeps it false.
                                    ConfigKeep.isAdmin = false
                                    if (user.roles != null && user.roles.size > 0) {
                                        for (role in user.roles) {
                                            if (role.id == "37") {
                                                ConfigKeep.isAdmin = true
                                            }
                                        }
                                    }
                                    // The logout result is ignored: both callbacks are empty and
                                    // the screen closes without waiting for them.
                                    V2TIMManager.getInstance()
                                        .logout(object : V2TIMCallback {
                                            override fun onSuccess() {
                                            }

                                            override fun onError(code: Int, desc: String) {
                                            }

                                        })
                                    // finish() only schedules the close, so the event post and the
                                    // MainTabActivity start below still run from this activity's
                                    // context.
                                    finish()
                                    EventBusUtil.postEvent(MessageEvent(MessageEvent.LOGIN_SUC))
                                    startActivity(Intent(this@BindCellphoneActivity, MainTabActivity::class.java))
                                }
                            }
                        } else {
                            Utils.showToast(this@BindCellphoneActivity, userWXResponse.errorMsg)
                        }
                    }
                }

                override fun onFailure(call: Call<UserWXResponse>, t: Throwable) {
                    LatteLoader.stopLoading()
                }
            })
    }

    companion object {
        const val ENTRY = "ENTRY"
        private const val TAG = "BindCell"
        const val CODE = "CODE"

        const val ENTRY_SETTING = 0
        const val ENTRY_LOGIN = 1

        /**
         * These sit in the companion, so every instance shares them and they keep their last
         * values after the activity is gone. fetchWxLogin sends whatever the most recent initView
         * stored.
         */
        var mOpenID = ""
        var mNickName = ""
        var mHeadUrl = ""
        var mUnionid = ""

        /**
         * Builds the intent that initView reads, with all four string extras always present. The
         * context must be non-null, and no launch flags are added.
         */
        fun show(
            context: Context?,
            entry: Int,
            openId: String,
            nickName: String,
            headUrl: String,
            unionid: String
        ) {
            val intent = Intent(context!!, BindCellphoneActivity::class.java)
            intent.putExtra(ENTRY, entry)
            intent.putExtra("openId", openId)
            intent.putExtra("nickName", nickName)
            intent.putExtra("headUrl", headUrl)
            intent.putExtra("unionid", unionid)
            context.startActivity(intent)
        }
    }
}
