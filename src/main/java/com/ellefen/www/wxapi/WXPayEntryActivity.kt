/*
 * Receives the WeChat SDK's payment callback intent, passes it to this activity as the handler and
 * finishes right after; onResp turns the result into either an EventBus event or a short toast.
 */
package com.ellefen.www.wxapi

import android.app.Activity
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调：成功发 INTENT_SCHEDUL_EPAY_SUCCESS，否则提示支付失败
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID").handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Only ERR_OK counts as paid; cancellation and every other error code show the failure
        // toast, and the response type is not checked here.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBusUtil.postEvent(MessageEvent(MessageEvent.INTENT_SCHEDUL_EPAY_SUCCESS))
        } else {
            ToastUtils.showShort("支付失败")
        }
    }
}
