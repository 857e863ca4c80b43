// Stand-in for giftlibrary's GiftModel: a gift bean, with fields and chained setters.
package org.dync.giftlibrary.widget

/**
 * A plain gift bean of public fields, whose setters each return the same object, so calls can be
 * chained.
 */
class GiftModel {
    @JvmField var giftId: String? = null
    @JvmField var giftName: String? = null
    @JvmField var giftPic: String? = null
    @JvmField var giftPrice: String? = null
    @JvmField var giftCount: Int = 0
    @JvmField var sendUserId: String? = null
    @JvmField var sendUserName: String? = null
    @JvmField var sendUserPic: String? = null
    @JvmField var sendGiftTime: Long = 0
    @JvmField var currentStart: Boolean = false
    @JvmField var hitCombo: Int = 0

    fun setGiftId(v: String?) = apply { giftId = v }
    fun setGiftName(v: String?) = apply { giftName = v }
    fun setGiftPic(v: String?) = apply { giftPic = v }
    fun setGiftPrice(v: String?) = apply { giftPrice = v }
    fun setGiftCount(v: Int) = apply { giftCount = v }
    fun setSendUserId(v: String?) = apply { sendUserId = v }
    fun setSendUserName(v: String?) = apply { sendUserName = v }
    fun setSendUserPic(v: String?) = apply { sendUserPic = v }
    fun setSendGiftTime(v: Long) = apply { sendGiftTime = v }
    fun setCurrentStart(v: Boolean) = apply { currentStart = v }
    fun setHitCombo(v: Int) = apply { hitCombo = v }
}
