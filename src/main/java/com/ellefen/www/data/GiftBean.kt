/*
 * Data model for a gift list. Each entry keeps its name, picture and price as strings that default
 * to empty.
 */
package com.ellefen.www.data

/**
 * assets/gift.json 的礼物列表
 */
class GiftBean {

    @JvmField
    var giftList: List<GiftListBean> = ArrayList()

    fun getGiftList(): List<GiftListBean> {
        return giftList
    }

    class GiftListBean {
        var giftName: String = ""
        var giftPic: String = ""
        var giftPrice: String = ""
    }
}
