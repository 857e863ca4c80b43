// Stand-in for the WeChat open SDK's WXAPIFactory (sign-in and billing, so plain). sendReq hands the request
// back to the app's own <package>.wxapi activity as the WeChat app would: a SendAuth.Req gets errCode 0 and the
// auth code "<account>.<random hex>" of the account signed in on this device (system property wechat.account,
// default wxuser), which the backend stand-in turns into an openid; a PayReq gets errCode -2 (user cancelled).
package com.tencent.mm.opensdk.openapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID

object WXAPIFactory {
    @JvmStatic
    @JvmOverloads
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean = false): IWXAPI = LocalWXAPI(context)
}

private class LocalWXAPI(private val context: Context) : IWXAPI {
    override fun registerApp(appId: String?) = true

    override fun sendReq(req: BaseReq?): Boolean {
        val intent = Intent()
        val activity = when (req) {
            is SendAuth.Req -> {
                val account = System.getProperty("wechat.account", "wxuser")
                val nonce = UUID.randomUUID().toString().replace("-", "")
                intent.putExtra(CODE, "$account.$nonce").putExtra(STATE, req.state).putExtra(ERR, BaseResp.ErrCode.ERR_OK)
                "WXEntryActivity"
            }
            is PayReq -> {
                intent.putExtra(PREPAY_ID, req.prepayId).putExtra(ERR, BaseResp.ErrCode.ERR_USER_CANCEL)
                "WXPayEntryActivity"
            }
            else -> return false
        }
        intent.putExtra(TYPE, req.type)
        intent.setClassName(context.packageName, "${context.packageName}.wxapi.$activity")
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean {
        val resp: BaseResp = when (intent?.getIntExtra(TYPE, 0)) {
            ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp().apply {
                code = intent.getStringExtra(CODE)
                state = intent.getStringExtra(STATE)
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> PayResp().apply { prepayId = intent.getStringExtra(PREPAY_ID) }
            else -> return false
        }
        resp.errCode = intent.getIntExtra(ERR, 0)
        handler?.onResp(resp)
        return true
    }

    companion object {
        const val TYPE = "wxapi_resp_type"
        const val ERR = "wxapi_errcode"
        const val CODE = "wxapi_auth_code"
        const val STATE = "wxapi_auth_state"
        const val PREPAY_ID = "wxapi_prepay_id"
    }
}
