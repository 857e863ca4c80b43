// Stand-in for FileChooserWebChromeClient: on a page's file input it asks the activity to start the system
// file chooser (ACTION_GET_CONTENT) and hands the chosen file back to the page from onActivityResult.
package com.shuhao.webchromeclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class FileChooserWebChromeClient private constructor(private val callBack: ActivityCallBack) : WebChromeClient() {
    interface ActivityCallBack {
        fun FileChooserBack(intent: Intent)
    }

    val uploadMessage = UploadMessage()

    class UploadMessage {
        internal var pending: ValueCallback<Array<Uri>>? = null

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            pending?.onReceiveValue(uri?.let { arrayOf(it) })
            pending = null
        }
    }

    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
    ): Boolean {
        uploadMessage.pending?.onReceiveValue(null)
        uploadMessage.pending = filePathCallback
        val type = fileChooserParams?.acceptTypes?.firstOrNull { it.isNotEmpty() } ?: "*/*"
        callBack.FileChooserBack(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type))
        return true
    }

    companion object {
        @JvmStatic
        fun createBuild(callBack: ActivityCallBack) = FileChooserWebChromeClient(callBack)
    }
}
