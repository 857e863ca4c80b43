/*
 * Holds the server and page addresses that requests and links are built from, plus two shared
 * Glide option sets. The base, sns, MQTT and image-folder values are read from system properties
 * once, when the object is first used, and each has a local default. Every H5 page link is a
 * prefix built on BASE_URL, and callers append an id or query value to it.
 */
package com.ellefen.www

import com.bumptech.glide.request.RequestOptions

/**
 * 服务器地址与公共配置。地址都是设置（系统属性），默认指向本机。
 */
object Config {

    /** 后台接口地址（以 / 结尾），设置项 ellefen.base.url */
    @JvmField
    val BASE_URL: String = System.getProperty("ellefen.base.url", "http://127.0.0.1:8080/")

    /** 微信开放平台 sns 接口地址，设置项 ellefen.weixin.url */
    @JvmField
    val WEIXIN_URL: String = System.getProperty("ellefen.weixin.url", BASE_URL + "sns/")

    /** 直播间消息的 MQTT 服务器，设置项 ellefen.mqtt.url */
    @JvmField
    val MQTT_URL: String = System.getProperty("ellefen.mqtt.url", "tcp://127.0.0.1:1883")

    /** H5 页面 */
    @JvmField
    val BASE_HTML_URL: String = BASE_URL + "h5"
    /**
     * Property initializers run top-down, so these prefixes see BASE_HTML_URL already set. Each
     * ends at a query key, so callers append only the value: BASE_HTML_URL_PRODUCT + "12" ends in
     * "product_detail?type=0&id=12".
     */
    @JvmField
    val BASE_HTML_URL_PRODUCT = "$BASE_HTML_URL/#/pages/product_detail/product_detail?type=0&id="
    @JvmField
    val BASE_HTML_URL_PRODUCTCOMMIT = "$BASE_HTML_URL/#/pages/order/commit?ids="
    @JvmField
    val BASE_HTML_URL_CLIENT_PRODUCTDETAIL = "$BASE_HTML_URL/#/pages/product_detail/product_detail?type=1&id="
    @JvmField
    val BASE_HTML_URL_CLIENT_PRODUCTBUY = "$BASE_HTML_URL/#/pages/order/buy?product="
    @JvmField
    val BASE_HTML_URL_FORGETPSD = "$BASE_HTML_URL/#/pages/forget/forget?type=1"
    @JvmField
    val BASE_HTML_URL_MYORDER = "$BASE_HTML_URL/#/pages/my_order/my_order?type=0"

    /** 直播分享页与分享海报 */
    @JvmField
    val BASESHARE_URL = "$BASE_HTML_URL/#/pages/live/live?roomId="
    /**
     * Unlike the page links, the poster comes from a backend path on BASE_URL, not under h5.
     */
    @JvmField
    val BASESHARE_MODELURL = BASE_URL + "live/getSharePoster?roomId="

    /** 礼物图标与直播封面的下载目录，设置项 ellefen.img.dir */
    @JvmField
    val IMG_DOWN_PATH: String = System.getProperty("ellefen.img.dir", "/sdcard/LiveDemo/gift")

    /**
     * These instances are shared and reused: options centre-crops ordinary images, and
     * optionHeadUrl circle-crops avatars.
     */
    @JvmField
    val options: RequestOptions = RequestOptions().centerCrop()
    @JvmField
    val optionHeadUrl: RequestOptions = RequestOptions().circleCrop()

    fun getOptionHeadUrl(): RequestOptions {
        return optionHeadUrl
    }
}
