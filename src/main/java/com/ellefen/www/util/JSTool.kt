package com.ellefen.www.util

import android.app.Activity
import android.webkit.WebView

/**
 * H5 与原生交互的基类，子类以 addJavascriptInterface 注册
 */
open class JSTool(val activity: Activity, val web: WebView) {

    /**
     * 调用页面的 js 方法，参数为 json
     */
    fun invokeJs(function: String, json: String) {
        activity.runOnUiThread {
            web.evaluateJavascript("javascript:$function($json)", null)
        }
    }
}
