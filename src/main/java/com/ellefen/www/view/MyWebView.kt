/*
 * Configures a WebView for mobile pages in its constructor and keeps link navigation inside the
 * same view. The chrome client answers JavaScript alerts without showing them and swallows console
 * messages, and long presses are consumed. Pages come in either as a URL through displayUrl or as
 * an HTML fragment that displayHtml wraps in a full document.
 */
package com.ellefen.www.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebView : WebView {
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        this.settings.builtInZoomControls = true
        this.setInitialScale(150)
        this.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        this.requestFocus()
        this.isEnabled = true
        this.settings.javaScriptEnabled = true
        this.settings.useWideViewPort = true // 关键点
        this.settings.loadWithOverviewMode = true // 关键点
        this.settings.setSupportZoom(true) // 支持缩放
        this.settings.displayZoomControls = false
        this.settings.domStorageEnabled = true // 开启 DOM storage API 功能
        this.webViewClient = MyWebViewClient()
        this.webChromeClient = MyWebChromeClient()

        // https页面不加载http内容
        if (Build.VERSION.SDK_INT >= 21) {
            // The mixed content setting only exists from API 21, hence the version check.
            this.getSettings().mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        //长按事件监听(禁止长按事件)
        setOnLongClickListener(View.OnLongClickListener { true })
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view!!.loadUrl(request!!.url.toString())
            } else {
                view!!.loadUrl(request.toString())
            }
            // Returning true tells the WebView the host handled the navigation, and the target is
            // loaded into this same view.
            return true
        }
    }

    /**
     * 当webview中截取alert和console信息，进行拦截
     * WebChromeClient webChromeClient 必须加setWebChromeClient()，否则不会进入该内部类
     */
    inner class MyWebChromeClient : WebChromeClient() {

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Confirming releases the page's alert() call at once, and returning true suppresses
            // the default dialog, so alerts never appear.
            result?.confirm()
            return true
        }
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Returning true marks the message as handled, so the default console logging is
            // skipped.
            return true
        }
    }

    /**
     * 链接
     * */
    fun displayUrl(url: String) {
        loadUrl(url)
    }

    /**
     * 内容
     * */
    fun displayHtml(content: String) {
        // The content is inserted as raw markup, so it must already be HTML. The style block caps
        // image width at the screen width and clears paragraph indents.
        var html = """
            <!DOCTYPE html>
            <html>
                <head>
                    <meta charset="UTF-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                    <title></title>
                    <style>
                        p {
                            text-indent: 0px !important;
                        }

                        img {
				            max-width: 100%;
                        }
                    </style>
                </head>
                <body>
                    $content
                </body>
            </html>
        """.trimIndent()
        // With a null base URL, relative links and images in the fragment have no page address to
        // resolve against.
        loadDataWithBaseURL(
            null,
            html,
            "text/html",
            "utf-8",
            null
        )
    }
}
