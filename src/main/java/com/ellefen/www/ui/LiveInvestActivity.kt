/*
 * Shows a three-column grid of recharge options loaded from the server, lets the user pick one and
 * a payment method, then requests a recharge order and hands its fields to the WeChat or Alipay
 * SDK. Selection state lives in selectPosition, which the adapter writes on tap and onClick reads
 * to copy the chosen item into selectInvest before the pay dialog opens. The dialog writes payType
 * and only then calls recharge, which branches on that same field. Alipay results return through
 * mHandler, and a success posts an event that this activity itself receives, closing the screen.
 */
package com.ellefen.www.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.R
import com.ellefen.www.data.Invest
import com.ellefen.www.http.InvestResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.WalletRechargeResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_live_invest.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveInvestActivity : BaseActivity(), View.OnClickListener {
    override fun initView() {
        // Paired with the unregister in onDestroy; without this call onMessageEvent never fires.
        EventBusUtil.register(this)
        ivBack.visibility = View.VISIBLE
        tv_toolbar_title.text = "充值"
        ivBack.setOnClickListener(this)
        btn_Invest.setOnClickListener(this)
        // Starts empty and is filled by coinCategoryList once the request returns.
        adapter = InvestAdapter(ArrayList<Invest>())
        investView.layoutManager = GridLayoutManager(this, 3)
        investView.adapter = adapter
        coinCategoryList()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    /**
     * Runs on the main thread; mHandler posts this event after an Alipay success, so a successful
     * payment closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS -> finish()
        }
    }

    /**
     * Touching outside does not dismiss, so the dialog closes only through the close icon or one
     * of the two pay options, each of which calls dismiss itself.
     */
    fun showPayStyle() {
        var dialog = AlertDialog.Builder(this).create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Allow the dialog content to receive input method focus
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        var window = dialog.getWindow()
        window.setContentView(R.layout.dialog_live_invest_style)
        window.setBackgroundDrawableResource(android.R.color.transparent)


        var close = dialog.findViewById<ImageView>(R.id.close)
        var wx = dialog.findViewById<TextView>(R.id.tvWx)
        var zhifubao = dialog.findViewById<TextView>(R.id.tvZhifubao)

        wx.setOnClickListener { v ->
            payType = "wechatapp"
            dialog.dismiss()
            recharge()
        }

        zhifubao.setOnClickListener { v ->
            payType = "alipayapp"
            dialog.dismiss()
            recharge()
        }
        close.setOnClickListener { v ->
            dialog.dismiss()
        }
    }

    fun coinCategoryList() {
        // On failure or a null body the grid stays as it was, since onFailure is empty.
        RetrofitService.getInstance().coinCategoryList().enqueue(object : Callback<InvestResponse> {

            override fun onResponse(call: Call<InvestResponse>, response: Response<InvestResponse>) {
                response.body()?.let {
                    adapter.setNewData(it.data)
                }
            }

            override fun onFailure(call: Call<InvestResponse>, t: Throwable) {
            }
        })
    }

    fun recharge() {
        // Sends the item copied in onClick together with payType; the response is routed by
        // payType, so any value other than the two known ones does nothing.
        RetrofitService.getInstance().recharge(selectInvest.money, selectInvest.coin, payType).enqueue(object : Callback<WalletRechargeResponse> {

            override fun onResponse(call: Call<WalletRechargeResponse>, response: Response<WalletRechargeResponse>) {
                // A null body or null data skips both payment branches without any message.
                var data = response.body()?.data
                data?.let {
                    when (payType) {
                        "wechatapp" -> {
                            val req = PayReq()
                            req.appId = data?.appid
                            req.partnerId = data?.partnerid
                            req.prepayId = data?.prepayid
                            // Fixed value, not taken from the server response.
                            req.packageValue = "Sign=WXPay"
                            req.nonceStr = data?.noncestr
                            req.timeStamp = data?.timestamp
                            req.sign = data?.sign
                            // The API object is built with the appid from this order response.
                            var api = WXAPIFactory.createWXAPI(this@LiveInvestActivity, data?.appid)
                            api.sendReq(req)
                        }
                        "alipayapp" ->
                            // The Alipay SDK blocks, so the payment runs off the main thread
                            object : Thread() {
                                override fun run() {
                                    val alipay = PayTask(this@LiveInvestActivity)
                                    // The order string comes from data.body; the map payV2 returns
                                    // is passed back to mHandler instead of being handled on this
                                    // thread.
                                    val result: Map<String, String> = alipay.payV2(data?.body, true)
                                    val msg = Message()
                                    // Tags the message so handleMessage can recognise it among
                                    // others.
                                    msg.what = ALIPAY_SDK_PAY_FLAG
                                    msg.obj = result
                                    mHandler.sendMessage(msg)
                                }
                            }.start()
                        else -> {}
                    }
                }
            }

            override fun onFailure(call: Call<WalletRechargeResponse>, t: Throwable) {
            }
        })
    }

    override fun onClick(v: View) {
        // Compares against the same view references whose listeners were set in initView.
        if (v == ivBack) {
            finish()
        } else if (v == btn_Invest) {
            // -1 is the initial no-selection value until a grid cell is tapped.
            if (selectPosition == -1) {
                ToastUtils.showShort("请先选择充值金额")
            } else {
                // Snapshot read later by recharge; for example tapping the third cell sets
                // selectPosition to 2 and copies data[2] here.
                selectInvest = adapter.getData().get(selectPosition)
                showPayStyle()
            }
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_live_invest
    }

    /**
     * Inner class so each bind can read and write the activity's selectPosition; item.coin is
     * shown in tvMum and item.money in tvCoin.
     */
    inner class InvestAdapter(list: ArrayList<Invest>) : BaseQuickAdapter<Invest, BaseViewHolder>(R.layout.item_live_invest, list) {
        override fun convert(helper: BaseViewHolder, item: Invest) {
            val tvMum: TextView = helper.getView<View>(R.id.tvMum) as TextView
            val tvMumText: TextView = helper.getView<View>(R.id.tvMumText) as TextView
            val tvCoin: TextView = helper.getView<View>(R.id.tvCoin) as TextView
            tvMum.setText(item.coin)
            tvCoin.setText(item.money)

            val linInfo = helper.getView<LinearLayout>(R.id.linInfo)
            // Only the row whose adapter position equals selectPosition gets the orange background
            // and white text; all others get the white stroked background with black and gray
            // text.
            if (selectPosition === helper.getAdapterPosition()) {
                linInfo.setBackgroundResource(R.drawable.drawable_common_text_orange1)
                tvMum.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                tvMumText.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                tvCoin.setTextColor(ContextCompat.getColor(mContext, R.color.white))
            } else {
                linInfo.setBackgroundResource(R.drawable.drawable_white_stroke_corner)
                tvMum.setTextColor(ContextCompat.getColor(mContext, R.color.black))
                tvMumText.setTextColor(ContextCompat.getColor(mContext, R.color.black))
                tvCoin.setTextColor(ContextCompat.getColor(mContext, R.color.gray))
            }
            linInfo.setOnClickListener { v ->
                selectPosition = helper.getAdapterPosition()
                notifyDataSetChanged()
            }
        }
    }
    lateinit var adapter: InvestAdapter
    /**
     * Shared by the payment thread and handleMessage to tag the Alipay result.
     */
    private val ALIPAY_SDK_PAY_FLAG = 1
    // Receives the Alipay result posted from the payment thread
    private val mHandler = @SuppressLint("HandlerLeak")
    /**
     * Created with no Looper argument while the activity is built, so it handles messages on the
     * main thread, where the toasts and event posting run.
     */
    object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg?.what == ALIPAY_SDK_PAY_FLAG) {
                @Suppress("UNCHECKED_CAST")
                val result = msg.obj as Map<String, String>
                // Only a resultStatus of "9000" takes the success branch; any other value,
                // including a missing key, shows the failure toast.
                if (result.get("resultStatus") == "9000") {
                    ToastUtils.showShort("支付成功")
                    EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS))
                } else {
                    ToastUtils.showShort("支付失败")
                }
            }
        }
    }
    /**
     * -1 means no option chosen; written by the adapter and read by onClick.
     */
    var selectPosition = -1
    /**
     * Empty until a pay option in the dialog is tapped.
     */
    var payType = ""
    /**
     * Holds a default Invest until onClick copies the selected item.
     */
    var selectInvest = Invest()
}
