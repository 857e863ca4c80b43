/*
 * Receives the WeChat SDK's callback intent, passes it to this activity as the event handler and
 * finishes right after. A successful login authorization is posted on EventBus as a
 * BA_ON_WEIXIN_CODE event carrying the code and the state.
 */
package com.ellefen.www.wxapi

import android.app.Activity
import android.os.Bundle
import com.ellefen.www.util.EventBusUtil
import com.ellefen.www.util.MessageEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录回调：把授权 code 交给等待它的页面
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Failed or cancelled authorizations and any other response type post nothing.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBusUtil.postEvent(MessageEvent(MessageEvent.BA_ON_WEIXIN_CODE, resp.code, resp.state))
        }
    }
}
