/*
 * Lets the user pick a payment method for an order passed in through show, then asks the server to
 * pay it and finishes the payment in the chosen channel. onClick stores the choice in payType and
 * keeps the three checkboxes mutually exclusive. The pay button calls orderPay, which sends
 * orderId and payType to RetrofitService. A wallet payment is done once the server reports
 * success. An Alipay payment runs PayTask on a worker thread and hands its result map back to the
 * main thread through mHandler. A WeChat payment builds a PayReq from the server data and sends it
 * to the WeChat app. Success is broadcast as an INTENT_SCHEDUL_EPAY_SUCCESS event, which
 * onMessageEvent receives while registered between initView and onDestroy.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.WalletRechargeResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.ellefen.www.view.PriceTextView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayStyleActivity : BaseActivity() , View.OnClickListener {

    companion object {
        /**
         * Starts the screen with the extras "orderId" and "price", the same keys initView reads
         * back.
         */
        fun show(context: Context, orderId: String, price: String) {
            val intent = Intent(context, PayStyleActivity::class.java)
            intent.putExtra("orderId", orderId)
            intent.putExtra("price", price)

            context.startActivity(intent)
        }
    }

    var orderId = ""
    var price = ""


    /**
     * Holds "wechatapp", "alipayapp" or "wallet", sent unchanged to the server; it stays empty
     * until a method is clicked.
     */
    var payType = ""

    //支持支付宝 alipayapp，微信 wechatapp
    private val ALIPAY_SDK_PAY_FLAG = 1

    /**
     * Handles messages on the thread that created the activity, so the Alipay result posted from
     * the worker thread is shown and broadcast from the main thread.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg?.what) {
                ALIPAY_SDK_PAY_FLAG -> {
                    val map = msg.obj as Map<String, String>
                    val resultStatus: String? = map["resultStatus"]
                    // Only a resultStatus of "9000" counts as success; any other value, including
                    // a missing key, shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShort("支付成功")
                        // Posting the event sends Alipay success down the same path as wallet
                        // success, through onMessageEvent.
                        EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS))
                    } else {
                        ToastUtils.showShort("支付失败")
                    }
                }
            }
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_pay_style
    }

    override fun initView() {
        // Registered here and unregistered in onDestroy, so success events reach this screen only
        // while it exists.
        EventBusUtil.register(this)
        orderId=intent.getStringExtra("orderId")
        price=intent.getStringExtra("price")
        findViewById<PriceTextView>(R.id.tvPrice).setPrice(price)

        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = "收银台"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)

        findViewById<CheckBox>(R.id.tvWeixinPay).setOnClickListener(this)
        findViewById<CheckBox>(R.id.tvZhiFuPay).setOnClickListener(this)
        findViewById<CheckBox>(R.id.tvWalletPay).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPay).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, whether it was posted from the
     * Retrofit callback or from the handler, so finish and starting an activity run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessageEvent(event: MessageEvent) {
        if (event.type == MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS) {
            // finish only marks the activity to close, so the order page can still be started from
            // this context right after.
            finish()
            WebMyActivity.show(this, Config.BASE_HTML_URL_MYORDER)
        }
    }

    fun orderPay() {
        // Uses the payType set at call time; onClick calls this only after checking that payType
        // is non-empty.
        RetrofitService.getInstance().orderPay(orderId, payType)
            .enqueue(object : Callback<WalletRechargeResponse> {
                override fun onResponse(
                    call: Call<WalletRechargeResponse>,
                    response: Response<WalletRechargeResponse>
                ) {
                    val bean = response.body()
                    bean?.apply {
                        // When success is false, the server's errorMsg is shown and no payment SDK
                        // is started.
                        if (success) {
                            // Wallet payments need no further step on the device, so server
                            // success alone is the final result here.
                            if (payType == "wallet") {
                                ToastUtils.showShort("支付成功")
                                EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS))
                            } else {
                                // For the two app channels, the response data carries the SDK
                                // parameters; when it is null, nothing further happens.
                                if (data != null) {
                                    val walletData = data
                                    when (payType) {
                                        "alipayapp" -> {
                                            // PayTask.payV2 blocks until the Alipay flow ends, so
                                            // it runs on a new thread. Its result map goes back
                                            // through mHandler with what set to
                                            // ALIPAY_SDK_PAY_FLAG.
                                            val payRunnable = Runnable {
                                                val alipay =
                                                    PayTask(this@PayStyleActivity)
                                                val result: Map<String, String> =
                                                    alipay.payV2(walletData?.body, true)
                                                val msg = Message()
                                                msg.what = ALIPAY_SDK_PAY_FLAG
                                                msg.obj = result
                                                mHandler.sendMessage(msg)
                                            }
                                            // 必须异步调用
                                            val payThread = Thread(payRunnable)
                                            payThread.start()
                                        }
                                        "wechatapp" -> {
                                            // Every field is copied from the server data except
                                            // packageValue, which is the fixed "Sign=WXPay".
                                            val request = PayReq().apply {
                                                appId = walletData?.appid
                                                partnerId = walletData?.partnerid
                                                prepayId = walletData?.prepayid
                                                packageValue = "Sign=WXPay"
                                                nonceStr = walletData?.noncestr
                                                timeStamp = walletData?.timestamp
                                                sign = walletData?.sign
                                            }
                                            // Only hands the request to the WeChat app; this
                                            // method sets no result and posts no event for this
                                            // channel.
                                            WXAPIFactory.createWXAPI(
                                                this@PayStyleActivity,
                                                walletData?.appid
                                            ).sendReq(request)
                                        }
                                    }
                                }
                            }
                        } else {
                            ToastUtils.showShort(errorMsg)
                        }
                    }
                }

                override fun onFailure(call: Call<WalletRechargeResponse>, t: Throwable) {
                }
            })
    }


    override fun onClick(v: View) {
        // Each branch compares v with a fresh findViewById lookup, so matching is by view
        // identity.
        when (v) {
            findViewById<ImageView>(R.id.ivBack) -> {
                finish()
            }
            // Each checkbox branch sets payType and checks only its own box. This keeps exactly
            // one method shown as selected, even though the three CheckBoxes are independent
            // widgets.
            findViewById<CheckBox>(R.id.tvWeixinPay) -> {
                payType = "wechatapp"
                findViewById<CheckBox>(R.id.tvWeixinPay).isChecked = true
                findViewById<CheckBox>(R.id.tvZhiFuPay).isChecked = false
                findViewById<CheckBox>(R.id.tvWalletPay).isChecked = false
            }
            findViewById<CheckBox>(R.id.tvZhiFuPay) -> {
                payType = "alipayapp"
                findViewById<CheckBox>(R.id.tvWeixinPay).isChecked = false
                findViewById<CheckBox>(R.id.tvZhiFuPay).isChecked = true
                findViewById<CheckBox>(R.id.tvWalletPay).isChecked = false
            }
            findViewById<CheckBox>(R.id.tvWalletPay) -> {
                payType = "wallet"
                findViewById<CheckBox>(R.id.tvWeixinPay).isChecked = false
                findViewById<CheckBox>(R.id.tvZhiFuPay).isChecked = false
                findViewById<CheckBox>(R.id.tvWalletPay).isChecked = true
            }
            findViewById<TextView>(R.id.tvPay) -> {
                // Stops the payment when no method has been chosen, since payType starts empty.
                if (TextUtils.isEmpty(payType)) {
                    ToastUtils.showShort("支付方式不能为空")
                    return
                }
                orderPay()
            }
        }
    }
}
