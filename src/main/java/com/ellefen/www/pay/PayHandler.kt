/*
 * Starts Alipay and WeChat payments from a BaseActivity context. For Alipay, payZHifubao stores
 * the order string in a companion field. zhifuB_Pay then runs PayTask.pay on a new thread and
 * posts the result string to mHandler. mHandler shows a toast for every status except 9000. For
 * WeChat, payWx copies JSON order fields into the shared PayReq, and sendPayReq registers APP_ID
 * and sends the request.
 */
package com.ellefen.www.pay

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.ellefen.www.ui.common.BaseActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class PayHandler(private val mContext: Context) {
    private val activity: BaseActivity
    private val msgApi: IWXAPI
    private val req = PayReq()
    /**
     * Holds the last Alipay status code; each result message overwrites it.
     */
    private var resultStatus: String? = null
    /**
     * 支付宝支付
     */
    fun zhifuB_Pay() {
        val runnable = Runnable {
            val alipay = PayTask(activity)
            val orderinfo = alipay_url
            /**
             * 完整的符合支付宝参数规范的订单信息
             */
            val payInfo = orderinfo
            // pay blocks until Alipay returns, which is why this runs on its own thread and not
            // the caller's.
            val result = alipay.pay(payInfo, true)
            val message = Message()
            message.what = SDK_PAY_FLAG
            message.obj = result
            // The result crosses back through mHandler, so the toasts run on the thread that built
            // this PayHandler.
            mHandler.sendMessage(message)
        }
        val payThread = Thread(runnable)
        payThread.start()
    }

    /**
     * 支付宝回调
     */
    private val mHandler: Handler = object : Handler() {
        // Handler() binds to the Looper of the thread that builds the PayHandler, so construction
        // must happen on a thread that has one, such as the main thread.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    val payResult = PayResult(msg.obj as String)
                    resultStatus = payResult.getResultStatus()
                    // 判断resultStatus 为9000则代表支付成功
                    if (!TextUtils.equals(resultStatus, "9000")) {
                        // Success (9000) shows nothing. Any code not listed here falls through to
                        // the generic failure toast.
                        if (TextUtils.equals(resultStatus, "8000")) {
                            showToast("支付结果确认中")
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            showToast("取消支付")
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            showToast(" 网络连接出错")
                        } else {
                            showToast(" 订单支付失败")
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * 向微信发送订单。
     */
    private fun sendPayReq() {
        // APP_ID is read at send time, and it is registered again before every request.
        msgApi.registerApp(APP_ID)
        // A false result is only logged, and the user sees no toast.
        val isSuccess = msgApi.sendReq(req)
        if (!isSuccess) {
            println("微信支付请求发送失败！")
        } else {
            println("微信支付请求发送成功！")
        }
    }

    init {
        // This throws ClassCastException unless the context is a BaseActivity; PayTask runs
        // against this activity.
        activity = mContext as BaseActivity
        msgApi = WXAPIFactory.createWXAPI(mContext, null)
    }

    fun payZHifubao(requestData: String) {
        // alipay_url is a companion field, so every PayHandler shares the last order string passed
        // in.
        alipay_url = requestData
        zhifuB_Pay()
    }

    fun payWx(statement: String) {
        // A missing key or malformed JSON throws inside this try. The error is printed and no
        // request is sent.
        try {
            val jsonObject = JSONObject(statement)
            val Appid = jsonObject.getString("appid")
            val PartnerId = jsonObject.getString("partnerid")
            val Prepayid = jsonObject.getString("prepayid")
            val Noncestr = jsonObject.getString("noncestr")
            val Timestamp = jsonObject.getString("timestamp")
            val Sign = jsonObject.getString("sign")
            val sb = "APP_ID==" + Appid + "partnerId==" + PartnerId + "prepayid==" +
                    Prepayid + "noncestr==" + Noncestr + "timestamp==" + Timestamp + "sign==" + Sign
            println(sb)
            req.appId = Appid
            req.nonceStr = Noncestr
            // This value is fixed here, not read from the JSON.
            req.packageValue = "Sign=WXPay"
            req.partnerId = PartnerId
            req.prepayId = Prepayid
            req.timeStamp = Timestamp
            req.sign = Sign
            sendPayReq()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showToast(message: String) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        var APP_ID = "YOUR_WEIXIN_APP_ID"
        /**
         * 支付宝支付业务：订单网址
         */
        var alipay_url: String = ""
        /**
         * 支付宝支付业务
         */
        private var SDK_PAY_FLAG = 1

        /**
         * 获取网址中的参数值
         */
        fun getValueByName(url: String, name: String): String {
            // Example: for "a?x=1&y=2" and name "y", the text after "?" is "x=1&y=2", "y=2" is the
            // first match, and the result is "2". With no "?", indexOf gives -1, so the whole
            // string is kept. If no pair contains name, the result is "".
            var url = url
            url = url.substring(url.indexOf("?") + 1)
            var pair = url.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (param in pair) {
                if (param.contains(name)) {
                    return param.replace("$name=", "")
                }
            }
            return ""
        }
    }
}
