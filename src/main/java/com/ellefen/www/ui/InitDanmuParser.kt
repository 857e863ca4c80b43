/*
 * Gives the danmaku view a parser that yields an empty collection, so it starts with no preloaded
 * comments.
 */
package com.ellefen.www.ui

import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.Danmakus
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser

/**
 * 什么都不干的解析器
 */
class InitDanmuParser : BaseDanmakuParser() {
    override fun parse(): IDanmakus {
        return Danmakus()
    }
}
