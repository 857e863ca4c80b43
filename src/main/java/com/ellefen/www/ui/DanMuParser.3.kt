package com.ellefen.www.ui

import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser

/**
 * Returns an empty danmaku list, so the view starts with no items.
 */
class DanMuParser:BaseDanmakuParser() {
    override fun parse(): IDanmakus {
        return Danmakus()
    }
}
