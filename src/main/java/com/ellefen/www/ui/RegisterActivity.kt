/*
 * Shows a registration form, checks the input on the device and sends it to the server with
 * Retrofit. getViewLayoutId supplies the layout, and initView makes this activity the click
 * listener for both buttons. onClick either closes the screen or validates the phone and password
 * fields and enqueues the register call. That call's callback shows the server's message and
 * closes the screen only when the reply reports success.
 */
package com.ellefen.www.ui

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.textfield.TextInputEditText
import com.ellefen.www.R
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity(), View.OnClickListener {
    override fun getViewLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        findViewById<AppCompatButton>(R.id.btn_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLogin).setOnClickListener(this)
    }

    /**
     * Each tapped view is compared by identity with a fresh findViewById lookup. The login link
     * just finishes this screen, the register button runs the checks and the request, and any
     * other view does nothing.
     */
    override fun onClick(v: View) {
        if (v == findViewById<TextView>(R.id.tvLogin)) finish() else if (v == findViewById<AppCompatButton>(
                R.id.btn_register
            )
        ) {
            val account = findViewById<TextInputEditText>(R.id.input_tel).editableText.toString()
            val password =
                findViewById<TextInputEditText>(R.id.input_password).editableText.toString()
            val passwordAgain =
                findViewById<TextInputEditText>(R.id.input_password_again).editableText.toString()
            // An empty account or password stops here with a toast. Input of only spaces is not
            // empty and passes. The repeat field gets no emptiness check of its own, but the
            // comparison below catches it whenever the password is non-empty.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                ToastUtils.showShort("账号/密码不能为空")
                return
            }
            if (password != passwordAgain) {
                ToastUtils.showShort("两次密码输入不一致")
                return
            }
            val registerByUser = RetrofitService.getInstance()
                .registerByUser(
                    account, account, password,
                    ""
                )
            // Retrofit runs the request off the main thread and calls back onResponse or onFailure
            // later, so the screen stays usable while waiting.
            registerByUser.enqueue(object : Callback<CommonResponse> {
                override fun onResponse(
                    call: Call<CommonResponse?>,
                    response: Response<CommonResponse>
                ) {
                    // body() is null for a non-2xx HTTP status, so such replies show nothing. A
                    // parsed reply always has its errorMsg shown, success or not, and only success
                    // closes the screen.
                    val body = response.body()
                    if (body != null) {
                        ToastUtils.showShort(body.errorMsg)
                        if (body.success) {
                            finish()
                        }
                    }
                }

                override fun onFailure(
                    call: Call<CommonResponse?>,
                    t: Throwable
                ) {

                }
            })
        }
    }
}
