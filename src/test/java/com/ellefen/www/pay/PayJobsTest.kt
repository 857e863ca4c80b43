/*
 * Robolectric tests cover payment and the "my pages" web bridge with anchor-side and viewer-side
 * screens as user 13800000004. The cashier is reached the way the web page reaches it, through
 * bridge() and goSubmitOrder for order 50001 at 79.80. Alipay outcomes are scripted through the
 * static PayTask.answer, which tearDown restores after each test. WeChat results are produced by
 * opening WXPayEntryActivity. Balances and coin counts are read back from the backend or from the
 * screens.
 */
package com.ellefen.www.pay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.GiftDialogFragment
import com.ellefen.www.ui.LiveInvestActivity
import com.ellefen.www.ui.LivePlayerMainActivity
import com.ellefen.www.ui.MainTabActivity
import com.ellefen.www.ui.MyBanlanceActivity
import com.ellefen.www.ui.PayStyleActivity
import com.ellefen.www.ui.PhotoViewActivity
import com.ellefen.www.ui.WebMyActivity
import com.ellefen.www.util.ConfigKeep
import com.ellefen.www.wxapi.WXEntryActivity
import com.ellefen.www.wxapi.WXPayEntryActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class PayJobsTest {
    /**
     * The starting answer is kept so that tearDown can put it back and one test's scripted answer
     * does not reach the next.
     */
    private val unpaid = PayTask.answer

    @Before
    fun setUp() {
        AppHost.start()
        AppHost.login("13800000004")
    }

    @After
    fun tearDown() {
        PayTask.answer = unpaid
    }

    /**
     * Builds the web screen for the given page URL, by default the order page, and runs it through
     * setup().
     */
    private fun myPages(url: String = Config.BASE_HTML_URL_MYORDER) =
        Robolectric.buildActivity(WebMyActivity::class.java, Intent().putExtra("url", url)).setup().get()

    /**
     * The bridge is the JavaScript interface the WebView registers under the name "control".
     */
    private fun bridge(web: WebMyActivity) =
        shadowOf(web.findViewById<WebView>(R.id.webView)).getJavascriptInterface("control") as WebMyActivity.JSBridgeInterface

    /** The cashier as the my pages open it for an order. */
    private fun cashier(orderId: String = "50001"): PayStyleActivity {
        val web = myPages()
        // The JSON uses the key "pirce" as the bridge receives it; the started cashier is taken
        // from the web screen's next activity.
        bridge(web).goSubmitOrder("""{"orderId":"$orderId","pirce":"79.80"}""")
        return AppHost.next(web, PayStyleActivity::class.java)
    }

    /**
     * The ids are clicked in the given order, so a pay-type choice lands before the pay button.
     */
    private fun click(a: Activity, vararg ids: Int) = ids.forEach { a.findViewById<View>(it).performClick() }

    private fun balance(): String = AppHost.call(RetrofitService.getInstance().getUserById()).data!!.balance

    @Test
    fun walletPaysTheOrderFromTheBalanceAndOpensMyOrders() {
        val pay = cashier()
        click(pay, R.id.tvWalletPay, R.id.tvPay)
        AppHost.idleUntil { pay.isFinishing }
        assertEquals("支付成功", AppHost.toast())
        val orders = shadowOf(pay).nextStartedActivity
        assertEquals(WebMyActivity::class.java.name, orders.component!!.className)
        assertEquals(Config.BASE_HTML_URL_MYORDER, orders.getStringExtra("url"))
        // The wallet pays 79.80 from 1000.00, leaving 920.20.
        assertEquals("920.20", balance())
    }

    @Test
    fun alipayAnsweredUnpaidLeavesTheCashierOpen() {
        var order: String? = null
        // The order string is recorded and then answered as the saved unpaid answer would.
        PayTask.answer = { order = it; unpaid(it) }
        val pay = cashier()
        click(pay, R.id.tvZhiFuPay, R.id.tvPay)
        AppHost.idleUntil { AppHost.toast() == "支付失败" }
        // The order string is URL-encoded; once decoded it carries out_trade_no 50001, the
        // cashier's order id.
        assertTrue(URLDecoder.decode(order, "UTF-8").contains("\"out_trade_no\":\"50001\""))
        assertFalse(pay.isFinishing)
        // An unpaid answer leaves the balance at 1000.00.
        assertEquals("1000.00", balance())
    }

    @Test
    fun wechatAnsweredUnpaidLeavesTheCashierOpen() {
        val pay = cashier()
        click(pay, R.id.tvWeixinPay, R.id.tvPay)
        AppHost.idleUntil { shadowOf(pay).peekNextStartedActivity() != null }
        // Opening WXPayEntryActivity yields "支付失败" and the cashier stays open.
        AppHost.next(pay, WXPayEntryActivity::class.java)
        assertEquals("支付失败", AppHost.toast())
        assertFalse(pay.isFinishing)
    }

    @Test
    fun oneCheckedPayTypeIsRequiredAndTheLastChoiceIsSent() {
        val pay = cashier()
        click(pay, R.id.tvPay)
        assertEquals("支付方式不能为空", AppHost.toast())
        click(pay, R.id.tvWalletPay, R.id.tvZhiFuPay, R.id.tvWeixinPay)
        assertEquals(listOf(true, false, false),
            listOf(R.id.tvWeixinPay, R.id.tvZhiFuPay, R.id.tvWalletPay).map { pay.findViewById<CheckBox>(it).isChecked })
        click(pay, R.id.tvPay)
        AppHost.idleUntil { shadowOf(pay).peekNextStartedActivity() != null }
        assertEquals(WXPayEntryActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        // The WeChat path starts WXPayEntryActivity and leaves the balance at 1000.00.
        assertEquals("1000.00", balance())
    }

    @Test
    fun payHandlerToastsEachAlipayStatusButSuccess() {
        val handler = PayHandler(cashier())
        // The expected texts for 6002 and 4000 begin with a space; each status is answered in turn
        // and its toast awaited.
        for ((status, text) in listOf("8000" to "支付结果确认中", "6001" to "取消支付", "6002" to " 网络连接出错", "4000" to " 订单支付失败")) {
            PayTask.answer = { mapOf("resultStatus" to status, "memo" to "a;b={c}", "result" to "") }
            handler.payZHifubao("order")
            AppHost.idleUntil { AppHost.toast() == text }
        }
        // Toasts are cleared so the null check concerns only the 9000 answer.
        ShadowToast.reset()
        PayTask.answer = { mapOf("resultStatus" to "9000", "memo" to "", "result" to "") }
        handler.payZHifubao("order")
        AppHost.idleFor(300)
        assertNull(AppHost.toast())
    }

    @Test
    fun rechargePaidRaisesTheCoinsTheGiftPanelShows() {
        val room = Robolectric.buildActivity(LivePlayerMainActivity::class.java, Intent().putExtra("anchor", "")
            .putExtra("mRoomId", "20001").putExtra("anchorId", "10001").putExtra("title", "t").putExtra("isAssistant", false))
            .setup().get()
        // Waits for the room's coin count to load, opens the gift panel tagged "GF" and waits for
        // its view.
        fun panel(): GiftDialogFragment {
            AppHost.idleUntil { room.virtualCurrency.isNotEmpty() }
            click(room, R.id.btGift)
            AppHost.idleUntil { room.supportFragmentManager.findFragmentByTag("GF")?.view != null }
            return room.supportFragmentManager.findFragmentByTag("GF") as GiftDialogFragment
        }
        val gifts = panel()
        assertEquals("500兰币", gifts.view!!.findViewById<TextView>(R.id.toolbox_tv_num).text.toString())
        gifts.view!!.findViewById<View>(R.id.tvInvest).performClick()
        val invest = AppHost.next(room, LiveInvestActivity::class.java)
        // The panel is dismissed so that panel() can open a fresh one later.
        gifts.dismiss()
        click(invest, R.id.btn_Invest)
        assertEquals("请先选择充值金额", AppHost.toast())
        val cells = invest.findViewById<RecyclerView>(R.id.investView)
        AppHost.idleUntil { cells.childCount == 3 }
        // Of three amount cells, the second offers 300.
        assertEquals("300", cells.getChildAt(1).findViewById<TextView>(R.id.tvMum).text.toString())
        cells.getChildAt(1).findViewById<View>(R.id.linInfo).performClick()
        click(invest, R.id.btn_Invest)
        // the paid answer: the provider notifies the backend at the order's notify address, then answers 9000
        PayTask.answer = { info ->
            val q = info!!.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            URL(q["notify_url"] + "&out_trade_no=" + JSONObject(q["biz_content"]!!).getString("out_trade_no")).readText()
            mapOf("resultStatus" to "9000", "memo" to "", "result" to "")
        }
        // Alipay is chosen in the pay dialog, which runs the scripted answer above.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvZhifubao).performClick()
        AppHost.idleUntil { invest.isFinishing }
        assertEquals("支付成功", AppHost.toast())
        // 500 coins plus the 300 recharge gives 800.
        AppHost.idleUntil { room.virtualCurrency == "800" }
        assertEquals("800兰币", panel().view!!.findViewById<TextView>(R.id.toolbox_tv_num).text.toString())
    }

    @Test
    fun balanceScreenFromTheMyTabChecksTheWithdrawAmount() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // The tab screen idles 500 ms before the My tab is tapped.
        AppHost.idleFor(500)
        main.findViewById<View>(R.id.tabMy).performClick()
        main.findViewById<View>(R.id.tvBalance).performClick()
        val balance = AppHost.next(main, MyBanlanceActivity::class.java)
        click(balance, R.id.ivWithDraw)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnCommit).performClick()
        assertEquals("提现金额不能为空", AppHost.toast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.etAmount).text = "10"
        dialog.findViewById<View>(R.id.btnCommit).performClick()
        // An empty amount keeps the dialog open; 10 closes it.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun myPagesCarryTheTokenAndHandWechatSignInBackToThePage() {
        val web = myPages()
        assertTrue(web.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled)
        val page = shadowOf(web.findViewById<WebView>(R.id.webView))
        // The page URL is loaded with the stored token appended as Authentication.
        assertEquals(Config.BASE_HTML_URL_MYORDER + "&Authentication=" + ConfigKeep.token, page.lastLoadedUrl)
        bridge(web).getElsePlatform()
        // getElsePlatform starts WXEntryActivity; opening it passes the sign-in result back to the
        // page as JavaScript.
        AppHost.next(web, WXEntryActivity::class.java)
        AppHost.idleUntil { page.lastEvaluatedJavascript != null }
        val js = page.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("javascript:mobileCallBack({"))
        // The user JSON is the text between the first "(" and the last ")" of the mobileCallBack
        // call.
        val user = JSONObject(js.substringAfter("(").substringBeforeLast(")"))
        assertEquals("wxuser", user.getString("nickName"))
        assertTrue(user.getString("openId").startsWith("o"))
        assertTrue(user.getString("headUrl").endsWith(".png"))
    }

    @Test
    fun myPagesBridgeShowsPostersChoosesFilesAndLeavesForTheCart() {
        val web = myPages()
        val page = web.findViewById<WebView>(R.id.webView)
        var chosen: Array<Uri>? = null
        shadowOf(page).webChromeClient!!.onShowFileChooser(page, { chosen = it }, null)
        val choose = shadowOf(web).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.action)
        // The chooser result is delivered with one content URI, which the file callback receives
        // as a one-item array.
        shadowOf(web).receiveResult(choose.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", chosen!!.single().toString())

        bridge(web).showPoster("""{"productId":"101"}""")
        val poster = AppHost.next(web, PhotoViewActivity::class.java)
        // The poster URL carries Authentication first and remoteType last.
        assertEquals(Config.BASE_URL + "/product/getPoster?productId=101&Authentication=" + ConfigKeep.token + "&remoteType=Android",
            poster.intent.getStringExtra("image_path"))
        AppHost.idleUntil { poster.findViewById<ImageView>(R.id.ivPhoto).drawable != null }

        bridge(web).goCart()
        // goCart finishes the web screen.
        assertTrue(web.isFinishing)
    }

    @Test
    fun myPagesRechargeGoesToWechatOrAlipay() {
        val web = myPages()
        // A wxpay payload starts WXPayEntryActivity, which reports failure here.
        bridge(web).rechargeMoney("""{"remoteType":"wxpay","data":{"appid":"wx1","partnerid":"p","prepayid":"wx2","noncestr":"n","timestamp":"1","sign":"s"}}""")
        AppHost.next(web, WXPayEntryActivity::class.java)
        assertEquals("支付失败", AppHost.toast())
        var order: String? = null
        PayTask.answer = { order = it; mapOf("resultStatus" to "9000") }
        bridge(web).rechargeMoney("""{"remoteType":"alipay","data":"app_id=1&biz_content=x"}""")
        AppHost.idleUntil { web.isFinishing }
        assertEquals("支付成功", AppHost.toast())
        // An Alipay payload's data string reaches PayTask unchanged, and status 9000 finishes the
        // screen.
        assertEquals("app_id=1&biz_content=x", order)
    }
}
