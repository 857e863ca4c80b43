/*
 * Exercises the shopping side under Robolectric. It covers the home tab's banners and categories;
 * ProductFragment's search, category and price filters, sorts and paging; the product web page,
 * with its token-bearing URL and JavaScript bridge; sharing through OnekeyShare; and the cart,
 * both in the main tab and in the room's cart screen. Every main screen is built through main(),
 * which records its controller in opened, so that tearDown can first let outstanding answers
 * arrive and then destroy each screen. Fragments inside the pager are reached with tab(), and list
 * rows with row(), which idles briefly so that the RecyclerView has laid out before a holder is
 * looked up. Some tests make a request fail, go offline, or remove a fragment before answers come
 * back; their final steps pass as long as nothing is thrown.
 */
package com.ellefen.www.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.sharesdk.onekeyshare.OnekeyShare
import com.bigkoo.convenientbanner.ConvenientBanner
import com.ellefen.www.AppHost
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.bridge
import com.ellefen.www.data.ShopCar
import com.ellefen.www.util.ConfigKeep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendServer
import standin.backend.Product

/** The shopping jobs: home tab, product browsing, the product page and its bridge, sharing, the cart. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * The controllers of the main screens built in the current test, destroyed in tearDown.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() {
        AppHost.idleUntilAnswered() // answers arriving after a screen is destroyed would find no views
        opened.forEach { it.pause().stop().destroy() } // leaves no subscriber on the EventBus
    }

    private fun main(): MainTabActivity =
        Robolectric.buildActivity(MainTabActivity::class.java).also { opened += it }.setup().get()

    private inline fun <reified T : Fragment> MainTabActivity.tab(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().first()

    private fun row(list: RecyclerView, position: Int): View {
        // The short idle lets pending layout run. A position that is still not laid out gives a
        // null holder, and the !! throws, which is why tests scroll to a row first.
        AppHost.idleFor(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun ids(f: ProductFragment) = f.adapter.data.map { it.id }

    private fun price(root: View, id: Int): String = root.findViewById<View>(id).let {
        // Joins the two price text views found under the given view, so that a total is compared
        // as one string such as 104.80.
        it.findViewById<TextView>(R.id.tvIntPrice).text.toString() + it.findViewById<TextView>(R.id.tvPointPrice).text
    }

    private fun <T : Activity> started(from: Activity, type: Class<T>): Intent {
        // nextStartedActivity takes the next intent off the shadow's queue, so each intent can be
        // checked only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    @Test
    fun homeTabShowsBannersAndACategoryOpensProductsFilteredByIt() {
        val main = main()
        val home = main.tab<HomeFragment>()
        val rvCate = home.requireView().findViewById<RecyclerView>(R.id.rvCate)
        // Both the two category rows and the banner's adapter come from asynchronous answers, so
        // the wait covers both.
        AppHost.idleUntil { home.cateAdapter.data.size == 2 && home.requireView().findViewById<ConvenientBanner>(R.id.banner).viewPager.adapter != null }
        assertEquals(2, home.requireView().findViewById<ConvenientBanner>(R.id.banner).viewPager.adapter!!.count)
        val beauty = row(rvCate, 1) as TextView
        assertEquals("美妆个护", beauty.text)
        beauty.performClick()
        val products = main.tab<ProductFragment>()
        // Clicking the second category sets category 14 on the product tab, and its list narrows
        // to products 104–106.
        AppHost.idleUntil { products.categoryId == "14" && ids(products) == listOf("104", "105", "106") }
        // The category click also turns the pager to the product tab at position 1.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp_main_container).currentItem)
    }

    @Test
    fun categoryTreeAnsweredWithoutDataLeavesTheProductTabWorking() {
        val tree = AppHost.routes["productCategory/getTree"]!!
        AppHost.routes["productCategory/getTree"] = { null }
        try {
            val products = main().tab<ProductFragment>()
            AppHost.idleUntilAnswered()
            // With no category tree answered, the category list stays empty while all six products
            // still load.
            assertEquals(0, products.cateList.size)
            assertEquals(6, products.adapter.data.size)
        } finally {
            AppHost.routes["productCategory/getTree"] = tree
        }
    }

    @Test
    fun browseSearchFilterByCategoryAndPriceThenOpenAProduct() {
        val main = main()
        val f = main.tab<ProductFragment>()
        // The product list and the category list are loaded by separate requests, so the wait
        // needs both.
        AppHost.idleUntil { f.adapter.data.size == 6 && f.cateList.size == 7 }
        // the keyboard's search action
        val search = f.requireView().findViewById<EditText>(R.id.etSearch)
        search.setText("芒果")
        // Calling onEditorAction with the search action triggers the search, as the keyboard's
        // search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppHost.idleUntil { ids(f) == listOf("102") }
        search.setText("")
        // Searching with empty text brings back the full list before the category filter is tried.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // category pop-up: "全部商品" first, then the tree
        f.requireView().findViewById<View>(R.id.ivCate).performClick()
        val cateView = f.selectCateWindow!!.contentView.findViewById<RecyclerView>(R.id.cateView)
        assertEquals("全部商品", (row(cateView, 0) as TextView).text)
        row(cateView, 1).performClick() // 生鲜水果
        // Choosing a category also dismisses its pop-up.
        assertFalse(f.selectCateWindow!!.isShowing)
        AppHost.idleUntil { ids(f) == listOf("101", "102", "103") }
        // price pop-up
        f.requireView().findViewById<View>(R.id.ivList).performClick()
        val pop = f.selectPriceWindow!!.contentView
        pop.findViewById<EditText>(R.id.et_min).setText("20")
        pop.findViewById<EditText>(R.id.et_max).setText("30")
        pop.findViewById<View>(R.id.tvSure).performClick()
        // Bounds of 20 and 30 keep only product 102 within the chosen category.
        AppHost.idleUntil { ids(f) == listOf("102") }
        pop.findViewById<EditText>(R.id.et_min).setText("1000")
        f.requireView().findViewById<View>(R.id.ivList).performClick()
        // The pop-up is opened again before sure is clicked. A minimum of 1000 against a maximum
        // of 30 matches nothing, so the list empties.
        pop.findViewById<View>(R.id.tvSure).performClick()
        AppHost.idleUntil { f.adapter.data.isEmpty() }
        // An empty list still shows one placeholder row carrying the empty-data text.
        assertEquals("暂无数据", (row(f.requireView().findViewById(R.id.productView), 0) as TextView).text)
        pop.findViewById<View>(R.id.tvReset).performClick()
        // Reset clears the price bounds but keeps the category, so the three products of that
        // category come back.
        AppHost.idleUntil { f.adapter.data.size == 3 }
        // a row opens the product page
        row(f.requireView().findViewById(R.id.productView), 0).performClick()
        val intent = started(main, WebProducActivity::class.java)
        // The product page is opened on BASE_HTML_URL_PRODUCT with the product id appended.
        assertEquals(Config.BASE_HTML_URL_PRODUCT + "101", intent.getStringExtra("url"))
    }

    @Test
    fun sortsToggleBetweenTheirTwoCodes() {
        val main = main()
        val f = main.tab<ProductFragment>()
        AppHost.idleUntil { f.adapter.data.size == 6 }
        // Each column is clicked twice. The first click sets the first code and the second click
        // switches to the other code, for example 4 and then 3 for sales.
        val cases = listOf(R.id.tvSale to listOf("4", "3"), R.id.tvNew to listOf("6", "5"), R.id.tvPrice to listOf("2", "1"))
        for ((id, codes) in cases) for (code in codes) {
            f.requireView().findViewById<View>(id).performClick()
            assertEquals(code, f.sortType)
            // Waiting for each answer before the next click keeps the final list that of the last
            // sort.
            AppHost.idleUntilAnswered()
        }
        assertEquals("103", ids(f).first()) // price ascending: 12.80 first
        f.requireView().findViewById<View>(R.id.tvSale).performClick()
        assertEquals("4", f.sortType) // another column starts again at its first code
        AppHost.idleUntilAnswered()
        assertEquals("104", ids(f).first()) // most sold
        f.requireView().findViewById<View>(R.id.tvZonghe).performClick()
        // The default column clears the sort code to an empty string.
        assertEquals("", f.sortType)
    }

    @Test
    fun aPageLostOnTheNetworkIsAskedAgainAndAnAnswerAfterTheListIsGoneIsDropped() {
        val store = AppHost.store
        // Twenty products are added to the six in the store, 26 in all, so with 20 rows per page a
        // second page holds 6.
        repeat(20) { store.products["9$it"] = Product("9$it", "好物$it", price = "9.90") } // 26 products: two pages
        val main = main()
        val f = main.tab<ProductFragment>()
        AppHost.idleUntil { f.adapter.data.size == 20 }
        val list = f.requireView().findViewById<RecyclerView>(R.id.productView)
        AppHost.offline {
            // Scrolling first lets row 19 be laid out, so that row() finds its holder.
            list.scrollToPosition(19)
            row(list, 19) // the last row asks for page 2
            AppHost.idleUntilAnswered()
        }
        for (position in listOf(0, 10, 19)) { // scrolling up and back down to the last row asks again
            list.scrollToPosition(position)
            row(list, position)
        }
        AppHost.idleUntil { f.adapter.data.size == 26 }
        // the list's view is gone before a search is answered
        val search = f.requireView().findViewById<EditText>(R.id.etSearch)
        search.setText("芒果")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The fragment is removed before the search is answered. The answer must then be dropped,
        // and the test passes as long as handling it throws nothing.
        main.supportFragmentManager.beginTransaction().remove(f).commitNow()
        AppHost.idleUntilAnswered()
    }

    @Test
    fun productPageAddsTheTokenAndSubmitsAnOrderThroughTheBridge() {
        AppHost.login("13800000004")
        val page = Robolectric.buildActivity(WebProducActivity::class.java,
            Intent().putExtra("id", "101").putExtra("url", Config.BASE_HTML_URL_PRODUCT + "101")).setup().get()
        // The page's url is the intent's URL with Authentication and the stored token appended.
        assertEquals(Config.BASE_HTML_URL_PRODUCT + "101&Authentication=" + ConfigKeep.token, page.url)
        assertTrue(page.findViewById<android.webkit.WebView>(R.id.webView).settings.javaScriptEnabled)
        // bridge() returns the object the page's scripts call, so its methods can be invoked
        // directly.
        val bridge = page.bridge()
        // The order is placed directly on the backend with a count of 2, as the page's own
        // checkout would place it.
        val orderId = BackendServer.createOrder("10004", "101", 2) // the page's checkout places it
        // The bridge reads the price from the key pirce as it is spelled here, and passes it on as
        // the price extra.
        bridge.goSubmitOrder("{\"orderId\":\"$orderId\",\"pirce\":\"79.80\"}")
        val pay = started(page, PayStyleActivity::class.java)
        assertEquals(orderId, pay.getStringExtra("orderId"))
        assertEquals("79.80", pay.getStringExtra("price"))
        // the page's share button shares the product under its own name
        bridge.shareProduct("{\"productId\":\"101\",\"productName\":\"苹果\"}")
        assertShared("苹果", "https://static.mall.example/app-api/9.png",
            Config.BASE_HTML_URL + "/#/pages/product_detail/product_detail?type=0&id=101&recommenderId=10004")
        // goCart closes the page and turns the main screen to the cart
        val main = main()
        bridge.goCart()
        // Position 3 of the pager is the cart tab.
        AppHost.idleUntil { main.findViewById<ViewPager>(R.id.vp_main_container).currentItem == 3 }
        assertTrue(page.isFinishing)
    }

    @Test
    fun tokenIsAddedOnlyToTheAppsOwnPages() {
        ConfigKeep.token = "tok-9"
        // A URL from another site is left as it is, while the app's order-commit page gets the
        // token appended.
        for ((url, expected) in listOf("https://shop.example.net/p?id=1" to "https://shop.example.net/p?id=1",
                Config.BASE_HTML_URL_PRODUCTCOMMIT + "3" to Config.BASE_HTML_URL_PRODUCTCOMMIT + "3&Authentication=tok-9")) {
            val page = Robolectric.buildActivity(WebProducActivity::class.java,
                Intent().putExtra("id", "1").putExtra("url", url)).setup().get()
            assertEquals(expected, page.url)
        }
    }

    @Test
    fun productPageAnswersItsScriptsAlert() {
        val page = Robolectric.buildActivity(WebProducActivity::class.java,
            Intent().putExtra("id", "101").putExtra("url", Config.BASE_HTML_URL_PRODUCT + "101")).setup().get()
        val webView = page.findViewById<android.webkit.WebView>(R.id.webView)
        var answered = false
        // The receiver records that the alert was answered; onJsResultComplete is called when the
        // result is confirmed or cancelled.
        val result = android.webkit.JsResult(object : android.webkit.JsResult.ResultReceiver {
            override fun onJsResultComplete(result: android.webkit.JsResult) {
                answered = true
            }
        })
        // the page's script calls alert(); it waits until the alert is answered
        assertTrue(webView.webChromeClient!!.onJsAlert(webView, page.url, "已加入购物车", result))
        // The client answers the alert during the call itself, so the page's script would not be
        // left waiting.
        assertTrue(answered)
    }

    @Test
    fun shareAProductOrTheShopNeedsALoginThenSharesItsLink() {
        val main = main()
        val f = main.tab<ProductFragment>()
        AppHost.idleUntil { f.adapter.data.size == 6 }
        // Sharing a product before logging in starts LoginActivity instead.
        row(f.requireView().findViewById(R.id.productView), 0).findViewById<View>(R.id.ivShare).performClick()
        started(main, LoginActivity::class.java)
        AppHost.login("13800000004")
        // Clearing the last share makes the check below see only the share made after login.
        OnekeyShare.lastShared = null
        row(f.requireView().findViewById(R.id.productView), 1).findViewById<View>(R.id.ivShare).performClick()
        assertShared("海南金煌芒果 3斤装", BackendServer.baseUrl + "img/p102a.png",
            Config.BASE_HTML_URL + "/#/pages/product_detail/product_detail?type=0&id=102&recommenderId=10004")
        f.requireView().findViewById<View>(R.id.ivShare).performClick() // the shop's, above the list
        assertShared("示例商店", "https://images.example/app-api/9.png",
            "http://m.shop.example/#/pages/product/product?type=-1&recommenderId=10004")
    }

    private fun assertShared(name: String, image: String, url: String) {
        val shared = OnekeyShare.lastShared!!
        // The shared title and text are both the product or shop name.
        assertEquals(listOf(name, name, image, url), listOf(shared.title, shared.text, shared.imageUrl, shared.url))
    }

    @Test
    fun cartChangesACountDeletesARowAndChecksOut() {
        AppHost.login("13800000004")
        val main = main()
        val f = main.tab<ShopCarFragment>()
        // Once logged in, the cart tab switches the pager directly to position 3.
        main.findViewById<View>(R.id.tabPCar).performClick()
        assertEquals(3, main.findViewById<ViewPager>(R.id.vp_main_container).currentItem)
        // The cart's two rows and the four recommendations arrive in separate answers.
        AppHost.idleUntil { f.carAdapter.data.size == 2 && f.recomAdapter.data.size == 4 }
        assertEquals("购物车(2)", main.findViewById<TextView>(R.id.tabPCar).text)
        val carView = f.requireView().findViewById<RecyclerView>(R.id.carView)
        val mango = f.carAdapter.data[0]
        assertEquals("40001", mango.id)
        row(carView, 0).findViewById<View>(R.id.ll_add).performClick()
        AppHost.idleUntil { mango.count == 3 }
        // The add button raised the count from 2 to 3 through the backend, and the row shows the
        // new count.
        assertEquals("3", (row(carView, 0).findViewById<TextView>(R.id.tv_count)).text)
        row(carView, 0).findViewById<View>(R.id.cb_shop).performClick()
        // Only the mango row is selected: 3 × 29.90 = 89.70.
        assertEquals("89.70", price(f.requireView(), R.id.tvTotal))
        // checkout opens the commit page with the selected ids
        f.requireView().findViewById<View>(R.id.tvPay).performClick()
        // Checkout opens the commit page with the selected cart ids appended, here the single id
        // 40001.
        assertEquals(Config.BASE_HTML_URL_PRODUCTCOMMIT + "40001", started(main, WebProducActivity::class.java).getStringExtra("url"))
        // edit mode deletes after a confirmation
        f.requireView().findViewById<View>(R.id.tvEdit).performClick()
        // In edit mode the pay button deletes the selected rows, but only after the dialog's
        // positive button is pressed.
        f.requireView().findViewById<View>(R.id.tvPay).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { f.carAdapter.data.size == 1 && main.findViewById<TextView>(R.id.tabPCar).text == "购物车(1)" }
        // Deleting 40001 leaves 40002, and the tab label drops to one item.
        assertEquals("40002", f.carAdapter.data[0].id)
    }

    @Test
    fun cartCountChangeWithAnErrorStatusAndAnswersAfterTheCartIsGoneChangeNothing() {
        AppHost.login("13800000004")
        val main = main()
        val f = main.tab<ShopCarFragment>()
        AppHost.idleUntil { f.carAdapter.data.size == 2 }
        val carView = f.requireView().findViewById<RecyclerView>(R.id.carView)
        val rows = listOf(row(carView, 0), row(carView, 1))
        val mango = f.carAdapter.data[0]
        AppHost.serverError("shoppingCart/updateCount") {
            rows[0].findViewById<View>(R.id.ll_add).performClick()
            AppHost.idleUntilAnswered()
        }
        // The server error leaves the count at 2; the row is not changed on the device.
        assertEquals(2, mango.count)
        // a count change, a delete and a reload of the cart (leaving and coming back), answered after the cart's view is gone
        rows[0].findViewById<View>(R.id.ll_add).performClick()
        f.requireView().findViewById<View>(R.id.tvEdit).performClick()
        rows[1].findViewById<View>(R.id.cb_shop).performClick()
        f.requireView().findViewById<View>(R.id.tvPay).performClick()
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Pausing and resuming the main screen reloads the cart, adding a third pending answer.
        opened.last().pause().resume()
        main.supportFragmentManager.beginTransaction().remove(f).commitNow()
        // All three answers arrive after the fragment is gone, and handling them must throw
        // nothing.
        AppHost.idleUntilAnswered()
    }

    @Test
    fun cartTotalsTheSelectedRowsKeepsTheCountFloorAndNeedsASelection() {
        AppHost.login("13800000004")
        val main = main()
        val f = main.tab<ShopCarFragment>()
        AppHost.idleUntil { f.carAdapter.data.size == 2 }
        val v = f.requireView()
        v.findViewById<View>(R.id.tvPay).performClick()
        // Paying with nothing selected is refused with a toast.
        assertEquals("未选择商品", AppHost.toast())
        v.findViewById<View>(R.id.checkAll).performClick() // 2 × 29.90 + 45.00
        assertEquals("104.80", price(v, R.id.tvTotal))
        assertTrue(f.carAdapter.data.all { it.isSelect })
        val carView = v.findViewById<RecyclerView>(R.id.carView)
        row(carView, 0).findViewById<View>(R.id.cb_shop).performClick()
        // Deselecting the mango row leaves only the cleanser: 45.00.
        assertEquals("45.00", price(v, R.id.tvTotal))
        // Once one row is deselected, the select-all box no longer shows as checked.
        assertFalse((v.findViewById<View>(R.id.cb_shopAll) as android.widget.CheckBox).isChecked)
        // the cleanser has count 1: − is refused on the device and nothing reaches the backend
        val cleanser: ShopCar = f.carAdapter.data[1]
        row(carView, 1).findViewById<View>(R.id.ll_reduce).performClick()
        assertEquals("商品数量最低为1哦~", AppHost.toast())
        // The idle gives any request time to be answered; the count still reads 1.
        AppHost.idleFor(200)
        assertEquals(1, cleanser.count)
    }

    @Test
    fun roomCartButtonOpensTheRoomCartScreen() {
        val main = main()
        val dialog = ProductDialogFragment()
        dialog.show(main.supportFragmentManager, "SF")
        AppHost.idleFor(50)
        // The room's cart button in the product dialog starts ShopCarActivity from the main
        // screen.
        dialog.requireView().findViewById<View>(R.id.tvMyCar).performClick()
        val car = AppHost.next(main, ShopCarActivity::class.java)
        assertEquals("青禾直播间购物车", car.findViewById<TextView>(R.id.tv_toolbar_title).text)
        // The room cart screen lists four rows.
        assertEquals(4, car.findViewById<RecyclerView>(R.id.carRecycleView).adapter!!.itemCount)
    }
}
