// Stand-in for the Alipay SDK's PayTask (billing, so plain): every payment answers unpaid, as Alipay's
// "cancelled by the user" answer (resultStatus 6001). Only a test may replace `answer`.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity?) {
    fun payV2(orderInfo: String?, showLoading: Boolean): Map<String, String> = answer(orderInfo)

    fun pay(orderInfo: String?, showLoading: Boolean): String {
        val r = payV2(orderInfo, showLoading)
        return "resultStatus={${r["resultStatus"]}};memo={${r["memo"]}};result={${r["result"]}}"
    }

    companion object {
        /** Test hook: the answer to an order. The default is unpaid. */
        var answer: (orderInfo: String?) -> Map<String, String> =
            { mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "") }
    }
}
