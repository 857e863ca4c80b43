/*
 * Holds stateless helpers used across the app: device id lookup, toasts, sp-to-pixel conversion,
 * time formatting, currency symbol handling, a one-key share and a RecyclerView divider. The two
 * shared formatters are object fields reused by changeTime and changeTimeNoSeconds. getTwoPrice,
 * the moneyFlag property and PriceTextView all get the currency symbol from getMoneyFlag.
 */
package com.ellefen.www.util

import android.content.Context
import android.provider.Settings
import android.text.Html
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

object Utils {
    fun getAndroidId(context: Context): String {
        return try {
            // Any exception while reading ANDROID_ID is logged and turned into an empty string, so
            // callers never see the exception.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun showToast(context: Context?, message: String?) {
        Toast.makeText(context, message , Toast.LENGTH_LONG).show()
    }

    fun sp2px(context: Context, spValue: Float): Float {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // Scaled density includes the user's font size setting, so 14sp at scaledDensity 2.0
        // returns 28.5, kept as a Float.
        return spValue * fontScale + 0.5f
    }

    /**
     * 获取当前日期时间
     * */
    fun getCurrentTime():String{
        return SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(System.currentTimeMillis()))
    }

    /**
     * 时间转换
     * */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
        Locale.CHINA)
    private val dateFormatNoSeconds = SimpleDateFormat("yyyy-MM-dd HH:mm",
        Locale.CHINA)
    /**
     * Keeps only the hour and minute of a yyyy-MM-dd HH:mm:ss timestamp, so a time part of
     * 09:30:15 yields "09:30". Empty input returns an empty string, and input in another pattern
     * makes parse throw ParseException.
     */
    fun changeTime(day:String):String{
        if(TextUtils.isEmpty(day)){
            return ""
        }
        val resultDate= dateFormat.parse(day)
        val sd = SimpleDateFormat("HH:mm", Locale(Locale.CHINA.country))
        return sd.format(resultDate)
    }
    /**
     * Same as changeTime, but it parses with the minute-precision pattern.
     */
    fun changeTimeNoSeconds(day:String):String{
        if(TextUtils.isEmpty(day)){
            return ""
        }
        val resultDate= dateFormatNoSeconds.parse(day)
        val sd = SimpleDateFormat("HH:mm", Locale(Locale.CHINA.country))
        return sd.format(resultDate)
    }

    /**
     * 价格处理
     * */
    fun getTwoPrice(freight: String): String {
        if(TextUtils.isEmpty(freight)){
            return "0.00"
        }
        // Only the full-width yen character is replaced. The rest of the string is returned as
        // given, with no rounding or padding.
        return freight.replace("￥",getMoneyFlag())
    }

    /**
     * 获取金额标识
     * */
    fun getMoneyFlag():String{
        // Parses the entity markup with Html.fromHtml and drops the spans, so each call builds a
        // new string.
        return Html.fromHtml("&yen").toString()
    }

    /**
     * The JvmName stops this getter from clashing on the JVM with the getMoneyFlag() function.
     */
    @get:JvmName("moneyFlag")
    val moneyFlag: String get() = getMoneyFlag()

    fun share(poster: String, title: String, shareUrl: String, context: Context) {
        val oks = OnekeyShare()
        oks.setTitle("星河优选")
        oks.setText("正在直播，快来看~")
        oks.setUrl(shareUrl)
        //关闭sso授权
        oks.disableSSOWhenAuthorize()
        // Runs for the chosen platform before sending. It overrides the title and text set above
        // and turns the share into an image share of the poster URL.
        oks.setShareContentCustomizeCallback(object : ShareContentCustomizeCallback {
            override fun onShare(
                platform: Platform?,
                params: Platform.ShareParams
            ) {
                params.title = "星河优选"
                params.text = "正在直播，快来看~"
                params.shareType = Platform.SHARE_IMAGE
                //设置分享图片地址
                params.imageUrl = poster
            }
        })

        oks.setDisappearShareToast(true)
        // Only a completed share posts LIVE_SHARE_SUC through EventBusUtil, while cancel and error
        // just show a short toast.
        oks.setCallback(object:PlatformActionListener{
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功")
                EventBusUtil.postEvent(MessageEvent(MessageEvent.LIVE_SHARE_SUC))
            }

            override fun onCancel(platform: Platform?, action: Int) {
                ToastUtils.showShort("分享取消")
            }

            override fun onError(platform: Platform?, action: Int, t: Throwable?) {
                ToastUtils.showShort("分享失败")
            }

        })
        // 启动分享GUI
        oks.show(context)
    }

    /**
     * 添加分割线
     * */
    fun showDividerLine(mContext: Context,recycleView: RecyclerView) {
        val dividerItemDecoration =
            DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_divider_line)
        dividerItemDecoration.setDrawable(drawable!!)
        // Each call adds another decoration, so calling it twice on one list stacks two dividers.
        // A missing drawable throws at the !! above.
        recycleView.addItemDecoration(dividerItemDecoration)
    }
}
