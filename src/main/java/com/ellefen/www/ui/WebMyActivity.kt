/*
 * Shows a web page in a WebView with the stored token added to its URL, and exposes a JavaScript
 * bridge named "control" that lets the page close the screen, navigate, start checkout, open a
 * poster, request WeChat login and pay through WeChat or Alipay. WeChat login is a chain:
 * getElsePlatform sends the auth request, the code comes back as a BA_ON_WEIXIN_CODE event,
 * getWeixinaccessToken and then getWeixinUserInfo run, and the result is pushed back to the page
 * through mobileCallBack. An Alipay payment runs on a worker thread and reports to mHandler, whose
 * success event comes back to onMessageEvent and closes this screen. EventBus registration in
 * initView is paired with unregistering in onDestroy.
 */
package com.ellefen.www.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.AccessTokenResponse
import com.ellefen.www.http.MyWeixinService
import com.ellefen.www.http.WeixinUserInfoResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.JSTool
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.view.MyWebView
import com.shuhao.webchromeclient.FileChooserWebChromeClient
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_web.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebMyActivity : BaseActivity() {
    /**
     * The exact URL loaded: the page URL from the intent with "&Authentication=" and the token
     * appended.
     */
    var url = ""
    var id = ""

    override fun getViewLayoutId(): Int {
        return R.layout.activity_web
    }

    companion object {
        /**
         * Puts the page URL in the "url" extra, which initView reads.
         */
        fun show(context: Context, url: String) {
            val intent = Intent(context, WebMyActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    /**
     * Set in initView; getWeixinUserInfo dereferences it with !!, so it relies on initView having
     * run.
     */
    private var bridge: JSBridgeInterface? = null

    override fun initView() {
        EventBusUtil.register(this)
        val pageUrl = intent.getStringExtra("url")
        // The token is joined with "&", so the page URL is expected to carry a query already, e.g.
        // "...?x=1" becomes "...?x=1&Authentication=<token>".
        url = pageUrl + "&Authentication" + "=" + ConfigKeep.token
        println("loadUri==" + pageUrl)
        bridge = JSBridgeInterface(this@WebMyActivity, webView)
        // The page calls these as control.goLogin() and so on; only the @JavascriptInterface
        // methods are reachable from script.
        webView.addJavascriptInterface(bridge!!, "control") //控制

        // Starts the picker with request code 10000, which onActivityResult matches to hand the
        // chosen file back to the chooser client.
        fileChooserWebChromeClient = FileChooserWebChromeClient.createBuild(object : FileChooserWebChromeClient.ActivityCallBack {
            override fun FileChooserBack(intent: Intent) {
                /**
                 * 1、打开Activity
                 * 2、回调到Activity
                 */
                startActivityForResult(intent, 10000)
            }
        })
        webView.setWebChromeClient(fileChooserWebChromeClient)
        val webSettings: WebSettings = webView.getSettings()
        // 不使用缓存
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE;
        // Loads only after the bridge and chrome client are in place, so the page can use them
        // from its first load.
        webView.loadUrl(url)
    }

    var fileChooserWebChromeClient: FileChooserWebChromeClient? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        println("event==Home" + event.type)
        when (event.type) {
            // An empty code is ignored and no loading indicator is shown.
            MessageEvent.BA_ON_WEIXIN_CODE -> {
                if (!TextUtils.isEmpty(event.code)) {
                    LatteLoader.showLoading(this@WebMyActivity)
                    getWeixinaccessToken(event.code)
                }
            }
            // Posted by mHandler after an Alipay success, so the page closes once payment
            // succeeds.
            MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS -> {
                finish()
            }
        }

    }

    /**
     * First login step: trades the auth code for an access token and openid; a failure, a null
     * body or an empty openid ends the chain after stopping the loading shown by onMessageEvent.
     */
    private fun getWeixinaccessToken(code: String) {
        MyWeixinService.getInstance()?.accessToken(code)?.enqueue(object : Callback<AccessTokenResponse> {
            override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

            override fun onResponse(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>?) {
                LatteLoader.stopLoading()
                if (response?.body() != null) {
                    val bean = response?.body()
                    println("openid==" + bean?.openid)
                    if (!TextUtils.isEmpty(bean?.openid)) {
                        // A second loading indicator for the user-info request, stopped in its
                        // callbacks.
                        LatteLoader.showLoading(this@WebMyActivity)
                        getWeixinUserInfo(bean?.access_token ?: "", bean?.openid ?: "")
                    }
                }
            }
        })

    }
    /**
     * Second login step: the page is called back only when the returned nickname is not empty.
     */
    private fun getWeixinUserInfo(access_token: String, open_id: String) {
        MyWeixinService.getInstance()?.userInfo(access_token, open_id)?.enqueue(object : Callback<WeixinUserInfoResponse> {
            override fun onFailure(call: Call<WeixinUserInfoResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

            override fun onResponse(call: Call<WeixinUserInfoResponse>, response: Response<WeixinUserInfoResponse>?) {
                LatteLoader.stopLoading()
                if (response?.body() != null) {
                    val bean = response?.body()
                    println("nickname==" + bean?.nickname)
                    if (!TextUtils.isEmpty(bean?.nickname)) {
                        // The openid comes from the token step, not from this response; a missing
                        // avatar is passed as "".
                        bridge!!.mobileCallBack(open_id, bean?.nickname ?: "", bean?.headimgurl ?: "")
                    }
                }
            }
        })

    }


    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10000) {
            // Only request 10000 is forwarded, handing the picker result to the chooser's pending
            // upload callback.
            fileChooserWebChromeClient!!.uploadMessage.onActivityResult(requestCode, resultCode, data)
        }
    }


    //内部类
    inner class JSBridgeInterface(activity: Activity, web: WebView) : JSTool(activity, web) {

        /**
         * Not callable from script; it serializes the map to JSON, e.g.
         * {"openId":"o1","nickName":"A","headUrl":""}, and passes it to the page's mobileCallBack
         * function through invokeJs.
         */
        fun mobileCallBack(openId: String, nickName: String, headUrl: String) {
            var map = HashMap<String, String>()
            map.put("openId", openId)
            map.put("nickName", nickName)
            map.put("headUrl", headUrl)
            println("mobileCallBack==" + Gson().toJson(map))
            invokeJs("mobileCallBack", Gson().toJson(map))
        }

        @JavascriptInterface
        fun goLogin() {
            // The screen always closes; the login screen opens only when no token is stored.
            finish()
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(Intent(this@WebMyActivity, LoginActivity::class.java))
            }

        }

        @JavascriptInterface
        fun goSubmitOrder(json: String) {
            println("json==" + json)
            // Expects string fields "orderId" and "pirce"; a missing field makes getString throw a
            // JSONException.
            val jsonObject = JSONObject(json)
            val orderId = jsonObject.getString("orderId")
            val pirce = jsonObject.getString("pirce")
            PayStyleActivity.show(this@WebMyActivity, orderId, pirce)
        }

        @JavascriptInterface
        fun showPoster(json: String) {
            println("json==" + json)
            val jsonObject = JSONObject(json)
            val productId = jsonObject.getString("productId")
            // The poster URL carries the product id, the token and remoteType=Android, and is
            // opened in PhotoViewActivity with image_type 2.
            val showUrl = Config.BASE_URL + "/product/getPoster?productId=" + productId + "&Authentication" + "=" + ConfigKeep.token + "&remoteType=Android"
            val intent = Intent(this@WebMyActivity, PhotoViewActivity::class.java)
            intent.putExtra("image_path", showUrl)
            intent.putExtra("image_type", 2)
            startActivity(intent)
        }

        @JavascriptInterface
        fun jsGoMapVC() {
        }

        @JavascriptInterface
        fun goCart() {
            // Closes this page and leaves moving to the cart to whichever subscriber handles
            // GOTO_SHOPCAR.
            finish()
            EventBusUtil.postEvent(MessageEvent(MessageEvent.GOTO_SHOPCAR));
        }

        @JavascriptInterface
        fun gotoMy() {
            finish()
            EventBusUtil.postEvent(MessageEvent(MessageEvent.GOTO_MY));
        }

        @JavascriptInterface
        fun goback() {
            finish()
        }
        /**
         * Sent as the state of the auth request.
         */
        private val WEIXIN_STATE = "wechat_sdk_demo_test"
        /**
         * Requests WeChat login with the snsapi_userinfo scope; the code it yields is handled in
         * onMessageEvent.
         */
        @JavascriptInterface
        fun getElsePlatform() {
            // 发送授权登录信息
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = WEIXIN_STATE
            WXAPIFactory.createWXAPI(this@WebMyActivity, "YOUR_WECHAT_APP_ID").sendReq(req)
        }
        @JavascriptInterface
        fun rechargeMoney(json: String) {
            println("json==" + json)
            val jsonObject = JSONObject(json)
            // A "wxpay" request carries a JSON object in "data", while an "alipay" request carries
            // the order string there; any other remoteType is ignored.
            when (jsonObject.getString("remoteType")) {
                "wxpay" -> {
                    val data = jsonObject.getJSONObject("data")
                    val req = PayReq()
                    req.appId = data.getString("appid")
                    req.partnerId = data.getString("partnerid")//微信支付分配的商户号
                    req.prepayId = data.getString("prepayid")//预支付交易会话ID
                    req.packageValue = "Sign=WXPay"//扩展字段,暂填写固定值Sign=WXPay
                    req.nonceStr = data.getString("noncestr")//随机字符串
                    req.timeStamp = data.getString("timestamp")
                    req.sign = data.getString("sign")
                    // The WeChat API is built with the appid from the payload, the same value put
                    // in the request.
                    val api = WXAPIFactory.createWXAPI(
                        this@WebMyActivity,
                        data.getString("appid")
                    )
                    api.sendReq(req)
                }

                "alipay" -> {
                    val orderInfo = jsonObject.getString("data")
                    // payV2 blocks until the payment ends, so it runs off the main thread and
                    // hands its result to mHandler.
                    object : Thread() {
                        override fun run() {
                            val alipay = PayTask(this@WebMyActivity)
                            val result = alipay.payV2(orderInfo, true)
                            val msg = Message()
                            msg.what = ALIPAY_SDK_PAY_FLAG
                            msg.obj = result
                            mHandler.sendMessage(msg)
                        }
                    }.start()

                }
            }

        }


    }

    /**
     * The what value that marks Alipay results in mHandler.
     */
    val ALIPAY_SDK_PAY_FLAG = 1

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages are handled on the main thread.
     */
    val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            when (msg?.what) {
                ALIPAY_SDK_PAY_FLAG -> {
                    // Only a resultStatus of "9000" counts as success; any other value, or none,
                    // shows the failure toast.
                    val obj = msg?.obj as Map<String, String>
                    val payResult = obj.get("resultStatus")
                    if ("9000" == payResult) {
                        ToastUtils.showShort("支付成功")
                        // This activity receives this event itself and finishes.
                        EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS));
                    } else {
                        ToastUtils.showShort("支付失败")
                    }
                }
            }
        }
    }
}
