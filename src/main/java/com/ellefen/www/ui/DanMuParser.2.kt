package com.ellefen.www.ui

import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser

/**
 * Supplies no preloaded danmaku, so the view starts with an empty collection.
 */
class DanMuParser : BaseDanmakuParser() {

    /**
     * 返回空的弹幕集合
     */
    override fun parse(): IDanmakus? {
        return Danmakus()
    }
}
