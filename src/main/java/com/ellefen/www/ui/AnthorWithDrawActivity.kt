/*
 * Withdraws the balance passed in at launch to the user's WeChat account. The submit button only
 * starts a WeChat authorization request. The authorization code comes back later as a
 * MessageEvent, which starts three chained asynchronous calls: exchange the code for an access
 * token and openid, fetch the WeChat profile, then post the withdrawal with the amount, openid,
 * nickname and avatar URL. Each step runs only when the previous one returned a non-null body. The
 * EventBus registration in initView is paired with unregistration in onDestroy.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.R
import com.ellefen.www.http.AccessTokenResponse
import com.ellefen.www.http.CommonResponse
import com.ellefen.www.http.MyWeixinService
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.WeixinUserInfoResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.util.Utils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnthorWithDrawActivity  : BaseActivity() {

    /**
     * Sent as the state field of every authorization request made from this screen.
     */
    private val WEIXIN_STATE = "wechat_sdk_demo_test"
    /**
     * Raw balance string from the launch intent, empty when the extra is missing; it is formatted
     * for display but used unformatted by "withdraw all".
     */
    var giftMoney = ""

    companion object {
        /**
         * Puts the balance under the "giftMoney" key, which initView reads back.
         */
        fun show(context: Context, giftMoney:String){
            val intent = Intent(context, AnthorWithDrawActivity::class.java)
            intent.putExtra("giftMoney",giftMoney)
            context.startActivity(intent)
        }
    }
    override fun getViewLayoutId(): Int {
        return  R.layout.activity_withdraw
    }

    override fun initView() {
        // Must happen before any authorization starts, or the returning code event would not reach
        // onMessageEvent.
        EventBusUtil.register(this)
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).setText("提现")
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        giftMoney = intent.getStringExtra("giftMoney")?:""
        findViewById<TextView>(R.id.txtBalance).setText("余额"+ Utils.moneyFlag+Utils.getTwoPrice(giftMoney))
        findViewById<TextView>(R.id.txtWithdrawAll).setOnClickListener {
            // Fills in the raw string rather than the two-decimal display form, so the amount
            // submitted is exactly the intent value.
            findViewById<EditText>(R.id.inputAmount).setText(giftMoney)
        }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // Only emptiness is checked here; liveAnchorWith reads the field again when it sends,
            // so edits made during authorization change the submitted amount.
            val text = findViewById<EditText>(R.id.inputAmount).editableText.toString()
            if(!TextUtils.isEmpty(text)){
                // WeChat login is used to obtain the openid the withdrawal is paid to
                var req = SendAuth.Req()
                // The userinfo scope is what lets getWeixinUserInfo later fetch the nickname and
                // avatar.
                req.scope = "snsapi_userinfo"
                req.state = WEIXIN_STATE
                var api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                api.sendReq(req)
            }else{
                ToastUtils.showShort("请输入提现金额")
            }

        }

    }

    /**
     * Delivered on the main thread, which the loader and the later view reads rely on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent){
        System.out.println("event=="+"Home"+event.type)
        // Other event types and empty codes are ignored, so no loader is shown for them.
        if(event.type == MessageEvent.BA_ON_WEIXIN_CODE){
            val code = event.code
            if(!TextUtils.isEmpty(code)){
                LatteLoader.showLoading(this)
                getWeixinaccessToken(code)
            }
        }
    }

    /**
     * First step: a null response, null body, empty openid or network failure just stops the
     * loader with no message, and the chain ends there.
     */
    private fun getWeixinaccessToken(code:String) {
        MyWeixinService.getInstance().accessToken(code)
            .enqueue(object : Callback<AccessTokenResponse> {
                override fun onResponse(
                    call: Call<AccessTokenResponse>,
                    response: Response<AccessTokenResponse>?
                ) {
                    // Stopped before being shown again for the next step, so only one loader is up
                    // per request.
                    LatteLoader.stopLoading()
                    response?.let {
                        val accessTokenResponse = it.body()
                        if (accessTokenResponse != null) {
                            System.out.println("openid=="+accessTokenResponse.openid)
                            if(!TextUtils.isEmpty(accessTokenResponse.openid)){
                                LatteLoader.showLoading(this@AnthorWithDrawActivity)
                                // A null access token is passed on as an empty string rather than
                                // stopping the chain.
                                getWeixinUserInfo(accessTokenResponse.access_token?:"",accessTokenResponse.openid?:"")
                            }
                        }
                    }
                }

                override fun onFailure(
                    call: Call<AccessTokenResponse>,
                    t: Throwable?
                ) {
                    LatteLoader.stopLoading()
                }

            })
    }

    /**
     * Second step: the openid from the token step is passed through to liveAnchorWith, not taken
     * from this response.
     */
    private fun getWeixinUserInfo(accessToken: String,openId: String) {
        MyWeixinService.getInstance().userInfo(accessToken,openId)
            .enqueue(object : Callback<WeixinUserInfoResponse> {
                override fun onResponse(
                    call: Call<WeixinUserInfoResponse>,
                    response: Response<WeixinUserInfoResponse>?
                ) {
                    LatteLoader.stopLoading()
                    response?.let {
                        val userInfoResponse = it.body()
                        if (userInfoResponse != null) {
                            System.out.println("nickname=="+userInfoResponse.nickname)
                            // A missing nickname or avatar becomes an empty string.
                            liveAnchorWith(openId,userInfoResponse.nickname?:"",userInfoResponse.headimgurl?:"")
                        }
                    }
                }

                override fun onFailure(
                    call: Call<WeixinUserInfoResponse>,
                    t: Throwable?
                ) {
                    LatteLoader.stopLoading()
                }

            })
    }

    /**
     * Final step, with no loader: the server's errorMsg is shown whether or not it succeeded, and
     * only success closes the screen.
     */
    fun liveAnchorWith(openId:String,nickName:String,headUrl: String){
        val withdrawAmount = findViewById<EditText>(R.id.inputAmount).editableText.toString()
        RetrofitService.getInstance().liveAnchorWith(withdrawAmount,openId,nickName,headUrl).enqueue(object : Callback<CommonResponse>{
            override fun onResponse(
                call: Call<CommonResponse>,
                response: Response<CommonResponse>
            ) {
                response.body().apply {
                    this?.let {
                        ToastUtils.showShort(it.errorMsg)
                        if(it.success){
                            finish()
                        }
                    }

                }
            }

            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                // A network failure shows the throwable's text as the toast.
                ToastUtils.showShort(t.toString())
            }

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }
}
