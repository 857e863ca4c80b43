// Stand-in for giftlibrary's GiftControl (gift animations, so plain): loadGift keeps each gift (gifts)
// instead of animating it in the gift layout.
package org.dync.giftlibrary

import android.content.Context
import android.widget.LinearLayout
import org.dync.giftlibrary.widget.CustormAnim
import org.dync.giftlibrary.widget.GiftModel

class GiftControl(private val context: Context?) {
    val gifts = mutableListOf<GiftModel>()

    fun setGiftLayout(layout: LinearLayout?, maxCount: Int) = this
    fun setHideMode(hide: Boolean) = this
    fun setCustormAnim(anim: CustormAnim?) = this

    fun loadGift(model: GiftModel?) {
        if (model != null) gifts.add(model)
    }
}
