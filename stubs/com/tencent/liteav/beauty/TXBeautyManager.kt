// Stand-in for Tencent LiteAV's TXBeautyManager: with no camera image here the beauty settings are accepted
// and nothing reads them back.
package com.tencent.liteav.beauty

class TXBeautyManager {
    fun setBeautyStyle(style: Int) {}
    fun setBeautyLevel(level: Float) {}
    fun setWhitenessLevel(level: Float) {}
    fun setRuddyLevel(level: Float) {}

    companion object {
        const val TXBeautyStyleNature = 1
    }
}
