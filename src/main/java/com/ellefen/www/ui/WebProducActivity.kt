/*
 * Shows a web page in a WebView and lets the page's script call back into the app through a bridge
 * registered under the name "control". initView reads the "id" and "url" extras that show() puts
 * into the intent. It adds the login token to the address only for pages on the same scheme and
 * host as Config.BASE_HTML_URL, then loads the page with caching off. The bridge methods open
 * login, sharing or payment, or close the page, and some of them post EventBus events for other
 * subscribers. The activity registers with EventBus in initView, unregisters in onDestroy, and
 * closes itself when a payment-success event arrives.
 */
package com.ellefen.www.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import cn.sharesdk.onekeyshare.OnekeyShare

import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.JSTool
import com.ellefen.www.util.MessageEvent

import kotlinx.android.synthetic.main.activity_web.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class WebProducActivity : BaseActivity() {
    var url: String = ""
    var id: String = ""
    private var bridge: JSBridgeInterface? = null

    override fun initView() {
        EventBusUtil.register(this)
        id = intent.getStringExtra("id")
        val pageUrl: String? = intent.getStringExtra("url")
        // A null url extra fails isAppPage and leaves url empty; for a matching page the token is
        // appended as an Authentication parameter after an ampersand.
        url = if (isAppPage(pageUrl)) pageUrl + "&Authentication=" + ConfigKeep.token else pageUrl ?: ""
        // The token is left out of the log
        System.out.println("url==" + intent.getStringExtra("url"))

        // The bridge is kept in a field and added before loadUrl, so the page's script can reach
        // it as soon as it runs.
        bridge = JSBridgeInterface(this, webView)

        webView.addJavascriptInterface(bridge!!, "control")
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.loadUrl(url)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * Scheme and host are compared ignoring case; a relative path has no host and returns false,
     * and an "http" page against an "https" base also returns false.
     */
    private fun isAppPage(target: String?): Boolean {
        if (target == null) return false
        val base = Uri.parse(Config.BASE_HTML_URL)
        val page = Uri.parse(target)
        return page.host != null && page.scheme.equals(base.scheme, true) && page.host.equals(base.host, true)
    }

    companion object {
        fun show(context: Context, id: String, url: String) {
            val intent = Intent(context, WebProducActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }

    }

    /**
     * Only methods marked JavascriptInterface are callable from the page, as
     * control.methodName(...).
     */
    inner class JSBridgeInterface(activity: Activity, web: WebView) : JSTool(activity, web) {
        @JavascriptInterface
        fun shareProduct(json: String) {
            System.out.println("json==" + json)
            // Without a token, sharing opens login instead; with one, productId and productName
            // must both be present in the JSON or getString throws.
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(Intent(this@WebProducActivity, LoginActivity::class.java))
            } else {
                val jsonObject = JSONObject(json)
                val productId = jsonObject.getString("productId")
                val productName = jsonObject.getString("productName")
                // The share link is built from the base page address, the product ID and the
                // current user's ID as recommenderId, and the launcher icon is set as the image
                // data.
                val url = Config.BASE_HTML_URL + "/#/pages/product_detail/product_detail?type=0&id=" + "${productId}&recommenderId=${ConfigKeep.userID}";
                val oks = OnekeyShare()
                System.out.println("shareUrl==" + url)
                oks.setImageData(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

                oks.setTitle(productName)
                oks.setText(productName)
                oks.setImageUrl("https://static.mall.example/app-api/9.png")
                oks.setUrl(url)
                oks.setDisappearShareToast(true)
                oks.show(this@WebProducActivity)
            }


        }

        @JavascriptInterface
        fun goLogin() {
            System.out.println("goLogin==" + "goLogin")
            finish()
            // The page is closed in both cases, and login opens only when no token is stored.
            if (TextUtils.isEmpty(ConfigKeep.token)) {
                startActivity(Intent(this@WebProducActivity, LoginActivity::class.java))

            }
        }

        @JavascriptInterface
        fun goSubmitOrder(json: String) {
            System.out.println("json==" + json)
            val jsonObject = JSONObject(json)
            val orderId = jsonObject.getString("orderId")
            // The price is read from the "pirce" key and passed to the payment screen as a string
            // along with orderId.
            val price = jsonObject.getString("pirce")
            PayStyleActivity.show(this@WebProducActivity, orderId, price)
        }

        @JavascriptInterface
        fun jsGoMapVC() {

        }

        @JavascriptInterface
        fun goCart() {
            finish()
            // Closes this page and posts GOTO_SHOPCAR for whichever subscriber handles it.
            EventBusUtil.postEvent(MessageEvent(MessageEvent.GOTO_SHOPCAR))
        }

        @JavascriptInterface
        fun gotoMy() {
            finish()
            EventBusUtil.postEvent(MessageEvent(MessageEvent.GOTO_MY))
        }


        @JavascriptInterface
        fun goback() {
            finish()
        }


    }


    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Other event types are ignored.
        if (event.type == MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS) {
            finish()
        }
    }
}
